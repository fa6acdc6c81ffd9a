/*
 * Queues app downloads through the system DownloadManager and turns each completion into a
 * verified result. Each pending request is saved in the "dmq" JSON map in SharedPreferences, keyed
 * by download id, so it survives the process dying. onReceive passes the id to handle, which
 * claims the entry under the class lock and then checks status, digest and APK validity on a
 * worker thread; on failure it retries the next mirror through start. The result is posted to the
 * main thread into done, which hands it to the live MainActivity or stores it in "recs", then
 * notifies, installs silently through install, or opens review.
 */
package store.almasdar;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** يلتقط اكتمال التحميلات من DownloadManager. الطابور محفوظ في dmq
 *  عشان النتيجة توصل حتى لو التطبيق اتقفل أثناء التحميل. */
public class Dl extends BroadcastReceiver {

    /**
     * Not assigned in this class; done and InstallReceiver read it to choose between updating the
     * screen and posting a notification, and done copies it into a local so one call sees a single
     * value.
     */
    static MainActivity live;  // الواجهة الحالية لو شغالة، وإلا null
    /**
     * Bound to the main looper; handle's worker thread posts done through it so MainActivity
     * callbacks run on the UI thread.
     */
    static final Handler H = new Handler(Looper.getMainLooper());

    @Override
    public void onReceive(Context ctx, Intent i) {
        // Only completion broadcasts matter; a missing id extra yields -1 and is dropped.
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(i.getAction())) return;
        long id = i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (id < 0) return;
        // The application context is used because handle's thread keeps using it after this
        // receiver call returns.
        handle(ctx.getApplicationContext(), id);
    }

    /** ابدأ تحميل. الـ info: key, name(عنوان التحميل), file(مسار الحفظ),
     *  urls(JSONArray — يتجرب البديل اللي بعده عند الفشل), ui(رقم الرابط الحالي),
     *  sha(البصمة المطلوبة), gh, auto, tag, wifi(على واي فاي بس). */
    static synchronized long start(Context ctx, JSONObject info) throws Exception {
        // start is synchronized on Dl.class, the same lock handle takes, so the read-modify-write
        // of "dmq" here and there cannot overwrite each other's changes.
        SharedPreferences sp = ctx.getSharedPreferences("s", 0);
        DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        File dest = new File(info.getString("file"));
        dest.getParentFile().mkdirs();
        if (dest.exists()) dest.delete();  // نمسح القديم قبل التنزيل
        // ui picks the mirror; optInt gives 0 when absent, so the first URL is tried first, e.g.
        // ui 1 with three urls downloads the second entry, and an out-of-range ui throws to the
        // caller.
        String url = info.getJSONArray("urls").getString(info.optInt("ui"));
        DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
        r.setDestinationUri(Uri.fromFile(dest));
        r.setTitle(info.optString("name"));
        r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        /* تحميل على واي فاي بس لو مطلوب: الطابور يستنى لحد ما الواي فاي يظهر */
        if (info.optBoolean("wifi"))
            r.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        r.addRequestHeader("User-Agent", "Kanz-Store");
        // The id returned here is the one the completion broadcast carries; it is saved with
        // commit, which writes synchronously, so handle can find the entry even after a restart.
        long id = dm.enqueue(r);
        JSONObject q = new JSONObject(sp.getString("dmq", "{}"));
        // The whole info object is stored, including the current ui, so a later retry continues
        // from the next mirror.
        q.put(String.valueOf(id), info);
        sp.edit().putString("dmq", q.toString()).commit();
        return id;
    }

    /** هل في تحميل في الطابور لهذا المفتاح؟ (عشان ما تضيف مرتين) */
    static boolean queued(Context ctx, String key) {
        // Scans every queued entry; a malformed queue is treated as having nothing queued.
        try {
            JSONObject q = new JSONObject(
                ctx.getSharedPreferences("s", 0).getString("dmq", "{}"));
            Iterator<String> it = q.keys();
            while (it.hasNext()) {
                if (key.equals(q.getJSONObject(it.next()).optString("key"))) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Removes the entry before doing any work, so a second broadcast for the same id finds nothing
     * and returns without producing a duplicate result.
     */
    static void handle(final Context ctx, final long id) {
        final SharedPreferences sp = ctx.getSharedPreferences("s", 0);
        final JSONObject info;
        try {
            synchronized (Dl.class) {  // نفس قفل start عشان ما يضيعش تعديل الطابور
                JSONObject q = new JSONObject(sp.getString("dmq", "{}"));
                info = q.optJSONObject(String.valueOf(id));
                // Downloads not enqueued by start, or already claimed, have no entry and are
                // ignored.
                if (info == null) return;  // مش من طابورنا
                q.remove(String.valueOf(id));
                sp.edit().putString("dmq", q.toString()).commit();
            }
        } catch (Exception e) { return; }
        new Thread(() -> {
            /* الشغل التقيل (قراءة الحالة + SHA الـ APK + فحص PackageManager)
             * على ثريد خلفية، والنتيجة ترجع للثريد الرئيسي عبر H */
            String err = null; File f = null; String pkg = null;
            try {
                DownloadManager dm = (DownloadManager) ctx.getSystemService(
                    Context.DOWNLOAD_SERVICE);
                Cursor c = dm.query(new DownloadManager.Query().setFilterById(id));
                // status stays -1 when DownloadManager has no row for the id, which the code
                // reports as a cancelled download.
                int status = -1, reason = 0;
                if (c != null) {
                    if (c.moveToFirst()) {
                        status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                    }
                    c.close();
                }
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    f = new File(info.getString("file"));
                    /* بوابة البصمة: لو الملف مش مطابق للبصمة المطلوبة ينحذف
                     * ونقول للمستخدم بصراحة */
                    String sha = info.optString("sha");
                    // An empty sha skips the check; the comparison ignores case because sha()
                    // returns lowercase hex while the expected value may be uppercase.
                    if (!sha.isEmpty() && !sha(f).equalsIgnoreCase(sha)) {
                        f.delete();
                        throw new IOException("البصمة غير مطابقة، تم حذف الملف");
                    }
                    /* نحفظ البصمة المتحقق منها للمفتاح */
                    if (!sha.isEmpty())
                        ctx.getSharedPreferences("s", 0).edit().putString(
                            "sha:" + info.optString("key"), sha).apply();
                    // getPackageArchiveInfo returns null when the file cannot be parsed as an APK,
                    // so the file is deleted and reported as an error.
                    PackageInfo pi = ctx.getPackageManager()
                        .getPackageArchiveInfo(f.getPath(), 0);
                    if (pi == null) {
                        f.delete();
                        throw new IOException("الملف مش APK سليم");
                    }
                    pkg = pi.packageName;
                } else if (status == -1) {
                    err = "اتلغى التحميل";
                } else {
                    /* فشل: نجرب الرابط البديل اللي بعده لو موجود */
                    int next = info.optInt("ui") + 1;
                    // Example: ui 0 with two urls gives next 1, so start enqueues the second
                    // mirror and this thread returns without calling done; that download's own
                    // completion runs handle again. With ui 1, next 2 is not below 2, so the
                    // reason code is reported.
                    if (next < info.getJSONArray("urls").length()) {
                        info.put("ui", next);
                        start(ctx, info);
                        return;
                    }
                    err = "فشل التحميل (" + reason + ")";
                }
            } catch (Exception e) {
                // Any failure, including the digest or APK checks, clears f and pkg so done sees
                // only an error.
                err = String.valueOf(e.getMessage());
                f = null;
                pkg = null;
            }
            final File fFinal = f;
            final String errFinal = err;
            final String pkgFinal = pkg;
            // The results are copied into final locals because the lambda can only capture
            // effectively final values.
            H.post(() -> done(ctx, info, fFinal, pkgFinal, errFinal));
        }).start();
    }

    /**
     * Streams the file in 64 KiB chunks into SHA-256 and returns 64 lowercase hex characters.
     */
    static String sha(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        FileInputStream in = new FileInputStream(f);
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        in.close();
        StringBuilder sb = new StringBuilder();
        // %02x keeps leading zeros, e.g. byte 0x0a becomes "0a" rather than "a".
        for (byte b : md.digest()) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    static void done(Context ctx, JSONObject info, File f, String pkg, String err) {
        MainActivity a = live;
        String key = info.optString("key"), name = info.optString("name");
        // The result goes to exactly one place: the live screen, or the "recs" list for the next
        // time the app opens.
        if (a != null) a.onDlDone(info, f, pkg, err);
        else headlessRec(ctx, info, f, pkg, err);
        /* الريسفر ممكن يشتغل بدون ما MainActivity تكون اشتغلت —
         * نحمّل اللغة المحفوظة قبل نصوص الإشعارات */
        MainActivity.ensureLang(ctx);
        // Notification ids come from key.hashCode, so later outcomes for the same key replace the
        // earlier notification instead of stacking.
        if (err != null) {
            /* فشل: لو التطبيق ظاهر المستخدم عارف بالشاشة، ولو لأ إشعار */
            if (a == null || !a.resumed)
                notifyUser(ctx, key.hashCode(), MainActivity.tr("فشل تنزيل ") + name,
                    MainActivity.tr(err), null);
            return;
        }
        // Automatic installs go ahead only when newPerms finds no new risky permission; if install
        // throws, control falls through to the normal review path below.
        if (info.optBoolean("auto")) {
            List<String> npriv = newPerms(ctx, f, pkg);
            if (npriv.isEmpty()) {
                try {
                    install(ctx, f, true);  // تحديث تلقائي بدون تأكيد المستخدم لو النظام سمح (API31+)
                    notifyUser(ctx, key.hashCode(), MainActivity.tr("جاري تحديث ") + name,
                        MainActivity.tr("تحديث تلقائي على الواي فاي"), null);
                    return;
                } catch (Exception e) { /* يقع للمراجعة العادية */ }
            } else {
                /* أذونات جديدة: ما نثبتش تلقائي — إشعار يوديك للمراجعة */
                notifyUser(ctx, key.hashCode(), name + " " + MainActivity.tr("جاهز للتحديث"),
                    MainActivity.tr("فيه أذونات جديدة، اضغط للمراجعة قبل التثبيت"),
                    reviewIntent(ctx, key));
                return;
            }
        }
        // A visible screen opens review directly; otherwise a notification carries the same review
        // key.
        if (a != null && a.resumed) a.review(key);
        else notifyUser(ctx, key.hashCode(), name + " " + MainActivity.tr("جاهز للتثبيت"),
            MainActivity.tr("اضغط للمراجعة والتثبيت"), reviewIntent(ctx, key));
    }

    /**
     * The request code is key.hashCode so each key gets its own PendingIntent, and
     * FLAG_UPDATE_CURRENT refreshes the "review" extra on reuse.
     */
    static PendingIntent reviewIntent(Context ctx, String key) {
        Intent i = new Intent(ctx, MainActivity.class)
            .putExtra("review", key)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(ctx, key.hashCode(), i,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** لما الواجهة مش شغالة: نسجل نتيجة التحميل في recs عشان تظهر
     *  لما التطبيق يتفتح. */
    static void headlessRec(Context ctx, JSONObject info, File f, String pkg, String err) {
        // The loop does not stop at a match, so when keys repeat the last matching record is
        // updated; a new record is added only when none matches.
        try {
            SharedPreferences sp = ctx.getSharedPreferences("s", 0);
            String key = info.optString("key");
            JSONArray recs = new JSONArray(sp.getString("recs", "[]"));
            JSONObject r = null;
            for (int i = 0; i < recs.length(); i++)
                if (key.equals(recs.getJSONObject(i).optString("key")))
                    r = recs.getJSONObject(i);
            if (r == null) {
                r = new JSONObject();
                r.put("key", key);
                r.put("name", info.optString("name"));
                r.put("sub", "");
                r.put("gh", info.optBoolean("gh"));
                recs.put(r);
            }
            r.put("ts", System.currentTimeMillis());
            if (err != null) {
                // State 4 marks a failed download; state 2 records the file path and package for
                // later review.
                r.put("state", 4);
            } else {
                r.put("state", 2);
                r.put("file", f.getPath());
                r.put("pkg", pkg);
                /* نحفظ الإصدار اللي تحمّل */
                if (info.optString("tag").length() > 0)
                    sp.edit().putString("ghv:" + key, info.optString("tag")).apply();
            }
            // Any JSON or storage failure is swallowed, leaving "recs" unchanged.
            sp.edit().putString("recs", recs.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** الأذونات الخطرة الجديدة في الـ APK مقارنة بالنسخة المثبتة حالياً.
     *  فاضي = مفيش جديد يستاهل مراجعة. */
    static List<String> newPerms(Context ctx, File f, String pkg) {
        // Returns empty when the archive cannot be read or the package is not installed, so a
        // first install never counts as having new permissions.
        List<String> out = new ArrayList<>();
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo np = pm.getPackageArchiveInfo(f.getPath(),
                PackageManager.GET_PERMISSIONS);
            if (np == null || np.requestedPermissions == null) return out;
            Set<String> cur = new HashSet<>();
            try {
                PackageInfo ci = pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
                if (ci.requestedPermissions != null)
                    cur.addAll(Arrays.asList(ci.requestedPermissions));
            } catch (Exception e) {
                /* مش مثبت: نرجّع فاضي */
                return out;
            }
            // Example: the APK requests A and B while the installed app holds A; only B is
            // checked, and it is kept only if MainActivity labels it and marks it risky.
            for (String p : np.requestedPermissions)
                /* بس الأذونات الجديدة اللي ليها وصف ومصنفة خطرة */
                if (!cur.contains(p) && MainActivity.permLabel(p) != null
                        && MainActivity.permRisky(p)) out.add(p);
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Copies the APK into a PackageInstaller session as a single "app" entry, fsyncs it and
     * commits; a write failure abandons the session before rethrowing.
     */
    static void install(Context ctx, File f, boolean silentForUs) throws Exception {
        PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Skipping the confirmation can only be requested on API 31 and later, and only when the
        // caller asks for it.
        if (Build.VERSION.SDK_INT >= 31 && silentForUs)
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        int sid = pi.createSession(params);
        PackageInstaller.Session s = pi.openSession(sid);
        try (OutputStream o = s.openWrite("app", 0, f.length());
             FileInputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
            s.fsync(o);
        } catch (Exception e) { s.abandon(); throw e; }
        Intent cb = new Intent(ctx, InstallReceiver.class);
        // The session id is the request code, so concurrent sessions get distinct PendingIntents;
        // FLAG_MUTABLE on API 31+ lets the installer add its status extras for InstallReceiver.
        PendingIntent result = PendingIntent.getBroadcast(ctx, sid, cb,
            PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
        s.commit(result.getIntentSender());
    }

    /**
     * Builds a notification on the "kanz" channel on API 26+, with an optional tap intent; any
     * failure is swallowed so callers never see it.
     */
    static void notifyUser(Context ctx, int id, String title, String text, PendingIntent open) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(
                Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= 26)
                nm.createNotificationChannel(new NotificationChannel("kanz", "Kanz",
                    NotificationManager.IMPORTANCE_DEFAULT));
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(ctx, "kanz") : new Notification.Builder(ctx);
            b.setSmallIcon(android.R.drawable.stat_sys_download_done)
             .setContentTitle(title).setContentText(text).setAutoCancel(true);
            if (open != null) b.setContentIntent(open);
            nm.notify(id, b.build());
        } catch (Exception ignored) {}
    }
}
