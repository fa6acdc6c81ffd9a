/*
 * Host plays the phone's system services under Robolectric so that MainActivity's real code can be
 * driven from the Start script and from StoreTest. `step` is the heart of it, and each call does
 * its work in a fixed order: it runs pending jobs, then fetches queued downloads over HTTP and
 * broadcasts their completion, then finishes committed install sessions, and last it idles the
 * main looper so the resulting broadcasts and intents are delivered. The `wifi` flag is shared by
 * all three of those phases: it holds back unmetered jobs and Wi-Fi-only downloads until it is
 * switched back on. The static helpers read the visible screen as text, tap views and type into
 * fields.
 */
package store.almasdar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageInstaller;

/** The phone's part under Robolectric, for Start and the tests: DownloadManager fetches queued requests and
 *  broadcasts DOWNLOAD_COMPLETE, PackageInstaller sessions succeed and their APK counts as installed,
 *  JobScheduler runs jobs whose network is there, Wi-Fi on/off. Everything else is the app's own code. */
final class Host {
    /**
     * `wifi` mirrors the network type most recently given to the connectivity shadow, and `step`
     * reads it. `done` holds the download ids already handled, so each request is fetched at most
     * once across steps.
     */
    final Context c; boolean wifi=true; final Set<Long> done=new HashSet<>();
    /**
     * Calling `wifi(true)` here makes every Host start with a connected Wi-Fi network rather than
     * whatever the shadow held before.
     */
    Host(Context c){ this.c=c; wifi(true); }

    /**
     * The network always stays CONNECTED and only its type switches between Wi-Fi and mobile, so
     * app code that looks at the network type sees the change.
     */
    void wifi(boolean on){
        wifi=on;
        shadowOf((ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED,on?ConnectivityManager.TYPE_WIFI:ConnectivityManager.TYPE_MOBILE,0,true,NetworkInfo.State.CONNECTED));
    }

    /** committed install sessions (written bytes, status receiver), for step to finish as Android would */
    static final Queue<Object[]> commits=new ConcurrentLinkedQueue<>();
    /**
     * This shadow replaces session writing and committing, so no install happens until `step`
     * takes the queued commit.
     */
    @Implements(PackageInstaller.Session.class)
    public static class Session extends ShadowPackageInstaller.ShadowSession {
        /**
         * Each `openWrite` replaces the buffer, so only the bytes of the last stream opened in a
         * session reach the install.
         */
        ByteArrayOutputStream out;
        @Implementation @Override protected OutputStream openWrite(String name,long off,long len) { return out=new ByteArrayOutputStream(); }
        /**
         * Commit only queues the written bytes and the status receiver in the static `commits`
         * queue, which is shared by every Host and every test; `step` later turns them into an
         * install result.
         */
        @Implementation @Override protected void commit(IntentSender back){ commits.add(new Object[]{out,back}); }
    }

    /** the showing dialog's window, else the activity's */
    static View screen(Activity a){ Dialog d=ShadowDialog.getLatestDialog(); return d!=null&&d.isShowing()?d.getWindow().getDecorView():a.getWindow().getDecorView(); }
    /**
     * This is a pre-order walk that stops at any view that is not VISIBLE, so the hidden subtree
     * of a gone or invisible parent is never read or tapped.
     */
    static void views(View v,List<View> out){ if(v.getVisibility()!=View.VISIBLE) return; out.add(v); if(v instanceof ViewGroup) for(int i=0;i<((ViewGroup)v).getChildCount();i++) views(((ViewGroup)v).getChildAt(i),out); }
    /**
     * The walk starts from `screen(a)`, so while a dialog is showing only its views count and the
     * activity behind it is ignored.
     */
    static List<View> views(Activity a){ List<View> l=new ArrayList<>(); views(screen(a),l); return l; }
    /** the screen's texts, one a line (edit fields show their hint in []) */
    static String show(Activity a){ StringBuilder b=new StringBuilder(); for(View v:views(a)) if(v instanceof TextView){ TextView t=(TextView)v;
        // An empty field with a hint shows up as "[hint]", and a view with neither text nor hint
        // adds no line.
        String s=t.getText().toString(); if(s.isEmpty()&&t.getHint()!=null) s="["+t.getHint()+"]"; if(!s.isEmpty()) b.append(s).append('\n'); } return b.toString(); }
    /** taps the first view whose text holds text, or the card that holds it */
    static void tap(Activity a,String text){
        // Views are matched by substring in screen order, so the first visible view whose text
        // contains the given text wins.
        for(View v:views(a)) if(v instanceof TextView&&((TextView)v).getText().toString().contains(text)){
            // This climbs from the matched text view through its parents to the nearest view that
            // has a click listener, clicks it, and idles the main looper so the posted work runs
            // before returning. If no ancestor is clickable, the search goes on to the next
            // matching view.
            for(View x=v;x!=null;x=x.getParent() instanceof View?(View)x.getParent():null) if(x.hasOnClickListeners()){ x.performClick(); shadowOf(Looper.getMainLooper()).idle(); return; }
        }
        // The error carries the whole screen dump, so a failed tap shows what was there to tap.
        throw new IllegalStateException("no \""+text+"\" on the screen:\n"+show(a));
    }
    /** types into the field whose hint holds hint */
    static void type(Activity a,String hint,String text){
        // `String.valueOf` turns a null hint into "null", so fields without a hint are skipped
        // instead of throwing.
        for(View v:views(a)) if(v instanceof EditText&&String.valueOf(((EditText)v).getHint()).contains(hint)){ ((EditText)v).setText(text); return; }
        throw new IllegalStateException("no field \""+hint+"\"");
    }

    /** the posted notifications, "title — text" a line */
    static List<String> notes(Context c){ List<String> l=new ArrayList<>(); for(Notification n:shadowOf((NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
        l.add(n.extras.getCharSequence(Notification.EXTRA_TITLE)+" — "+n.extras.getCharSequence(Notification.EXTRA_TEXT)); return l; }

    /** one round of the host's work */
    void step() throws Exception {
        // Downloads are read back through the DownloadManager shadow, which keeps the requests the
        // app enqueued.
        DownloadManager dm=(DownloadManager)c.getSystemService(Context.DOWNLOAD_SERVICE); ShadowDownloadManager sd=shadowOf(dm);
        JobScheduler js=(JobScheduler)c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Each job is cancelled before it runs, so a job the app schedules only once runs only
        // once. A service is built fresh for each job and started with null parameters.
        for(JobInfo j:js.getAllPendingJobs()){
            // While Wi-Fi is off, jobs that need an unmetered network stay pending and are tried
            // again on a later step.
            if(!wifi&&j.getNetworkType()==JobInfo.NETWORK_TYPE_UNMETERED) continue;
            js.cancel(j.getId());
            ((JobService)Robolectric.buildService(Class.forName(j.getService().getClassName()).asSubclass(JobService.class)).create().get()).onStartJob(null);
        }
        // The bound includes the request count itself, so an id equal to the count is still
        // checked; ids with no request come back null and are skipped.
        for(long id=0;id<=sd.getRequestCount();id++){
            DownloadManager.Request r=sd.getRequest(id);
            if(r==null||done.contains(id)) continue;
            ShadowDownloadManager.ShadowRequest s=shadowOf(r);
            // Wi-Fi-only requests are left out of `done` while Wi-Fi is off, so they are fetched
            // on the first step after Wi-Fi returns.
            if(!wifi&&s.getAllowedNetworkTypes()==DownloadManager.Request.NETWORK_WIFI) continue;
            // The id is marked done before the fetch, so a failed fetch is reported once and never
            // retried.
            done.add(id);
            HttpURLConnection h=(HttpURLConnection)new URL(s.getUri().toString()).openConnection();
            boolean ok=false;
            // Only a 200 response writes the body to the request's destination, creating missing
            // parent folders and setting the sizes. Any other code, or any exception on the way,
            // leaves `ok` false.
            try{ if(h.getResponseCode()==200){ byte[] b=Nearby.read(h.getInputStream()); File f=new File(s.getDestination().getPath()); f.getParentFile().mkdirs();
                try(FileOutputStream o=new FileOutputStream(f)){ o.write(b); } s.setTotalSize(b.length); s.setBytesSoFar(b.length); ok=true; } }catch(Exception ignored){}
            // The status is set before the broadcast, so a receiver that queries this id already
            // sees success or failure.
            s.setStatus(ok?DownloadManager.STATUS_SUCCESSFUL:DownloadManager.STATUS_FAILED);
            // DOWNLOAD_COMPLETE is sent for failures too, carrying the same id the app got from
            // enqueue.
            c.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID,id));
        }
        // This drains every commit queued so far, including commits from sessions of earlier
        // Hosts, since the queue is static.
        for(Object[] x;(x=commits.poll())!=null;){
            File f=File.createTempFile("session",".apk"); try(FileOutputStream o=new FileOutputStream(f)){ o.write(((ByteArrayOutputStream)x[0]).toByteArray()); }
            // The session bytes are parsed as an APK archive from a temp file, and the file is
            // deleted at once. If parsing succeeds the package counts as installed and the
            // receiver gets STATUS_SUCCESS with an empty message; otherwise it gets
            // STATUS_FAILURE_INVALID with "not an APK".
            PackageInfo p=c.getPackageManager().getPackageArchiveInfo(f.getPath(),0); f.delete();
            if(p!=null) shadowOf(c.getPackageManager()).installPackage(p);
            ((IntentSender)x[1]).sendIntent(c,0,new Intent().putExtra(PackageInstaller.EXTRA_STATUS,p!=null?PackageInstaller.STATUS_SUCCESS:PackageInstaller.STATUS_FAILURE_INVALID)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE,p!=null?"":"not an APK"),null,null);
        }
        // Idling last delivers the completion broadcasts and install-status intents sent above
        // before `step` returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
    /** the host works until ms pass */
    void run(long ms) throws Exception { long end=System.currentTimeMillis()+ms; do{ step(); Thread.sleep(30); }while(System.currentTimeMillis()<end); }
    /** the host works until cond holds (at most 20 s) */
    boolean until(BooleanSupplier cond) throws Exception { long end=System.currentTimeMillis()+20000; while(!cond.getAsBoolean()){ if(System.currentTimeMillis()>end) return false; step(); Thread.sleep(30); } return true; }
}
