package store.almasdar;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/** شغلانة شنطة الأوفلاين: أول ما يبان واي فاي (شبكة مش بفلوس) ننزّل اللي في الشنطة. */
public class BagJob extends JobService {
    static void schedule(Context c) {
        JobScheduler js=(JobScheduler)c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        js.schedule(new JobInfo.Builder(7701,new ComponentName(c,BagJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED).build());
    }
    @Override public boolean onStartJob(JobParameters p){ LiteUI.enqueueBag(this); return false; }
    @Override public boolean onStopJob(JobParameters p){ return true; }
}
