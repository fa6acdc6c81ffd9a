/*
 * Receives the status of a PackageInstaller session started by Dl.install. When the system needs
 * confirmation, it starts the confirmation intent directly if MainActivity is resumed, otherwise
 * posts a notification with fixed id 4242 that opens it. Success and failure are shown as toasts,
 * the failure toast including the installer's message.
 */
package store.almasdar;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

/** يلتقط نتيجة جلسة التثبيت.
 *  STATUS_PENDING_USER_ACTION = النظام عايز تأكيد المستخدم → بنفتح شاشة
 *  التأكيد أو نبعت إشعار بيها. */
public class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent i) {
        // Loads the saved language first, since tr may run here before MainActivity has started.
        MainActivity.ensureLang(ctx);
        int st = i.getIntExtra(PackageInstaller.EXTRA_STATUS, -1);
        if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent conf = i.getParcelableExtra(Intent.EXTRA_INTENT);
            // Without the confirmation intent there is nothing to show, so nothing happens.
            if (conf == null) return;
            // A receiver context has no task of its own, so NEW_TASK is required to start an
            // activity.
            conf.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Dl.live != null && Dl.live.resumed) {
                ctx.startActivity(conf);
            } else {
                /* التطبيق مش ظاهر: إشعار بدل ما شاشة التأكيد تفتح لوحدها */
                Dl.notifyUser(ctx, 4242,
                    MainActivity.tr("تأكيد تثبيت تطبيق"),
                    MainActivity.tr("اضغط لتأكيد التثبيت"),
                    PendingIntent.getActivity(ctx, 4242, conf,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            }
        } else if (st == PackageInstaller.STATUS_SUCCESS) {
            Toast.makeText(ctx, MainActivity.tr("تم التثبيت بنجاح ✅"), Toast.LENGTH_LONG).show();
        } else {
            String m = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            Toast.makeText(ctx, MainActivity.tr("فشل التثبيت: ") + m, Toast.LENGTH_LONG).show();
        }
    }
}
