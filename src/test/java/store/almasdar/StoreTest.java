/*
 * StoreTest exercises MainActivity end to end against a catalog served over HTTP by a Python
 * script, with Host acting as the phone. The catalog is started once for the class on a free local
 * port; `setUp` points the app's "cat" pref at its v1 path, and tests switch to v2 to exercise
 * updates. The helpers `get` and `rec` wait through `Host.until` until a record exists and its key
 * has left `a.downloading`. The nearby-sharing tests run both phones inside this one JVM over
 * loopback, and Nearby is stopped after each test because its state is static.
 */
package store.almasdar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * These are static and shared by every test: the script process, its base URL and the temp
     * directory it serves files from.
     */
    static Process cat; static String base, dir;
    /** the catalog stand-in, made and served once for all tests */
    @BeforeClass public static void catalog() throws Exception {
        // Binding port 0 picks a free port, which is closed again so the script can bind it.
        int port; try(ServerSocket s=new ServerSocket(0)){ port=s.getLocalPort(); }
        base="http://127.0.0.1:"+port+"/";
        dir=Files.createTempDirectory("cat").toString();
        // The script gets the directory and the base URL, and `inheritIO` sends its output into
        // the test log.
        cat=new ProcessBuilder("python3","stubs/catalog/catalog.py",dir,base).inheritIO().start();
        // This polls the v2 index up to 301 times, 100 ms apart (about 30 s), before rethrowing
        // the last connection error.
        for(int i=0;;i++) try{ new URL(base+"v2/index.json").openStream().close(); break; }catch(Exception e){ if(i>300) throw e; Thread.sleep(100); }
    }
    @AfterClass public static void stopCatalog(){ cat.destroy(); }

    /**
     * The record key for the notes app is "fdroid_" followed by the package. It is also used in
     * the "sha:" pref key and in the cached patch file name.
     */
    static final String NOTES="fdroid_org.kanz.notes";
    Application app; Host host;
    @Before public void setUp(){
        app=RuntimeEnvironment.getApplication(); host=new Host(app);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // `commit` writes synchronously, so the activity built afterwards reads this catalog and
        // the loopback broadcast address, which the discovery test sends to.
        app.getSharedPreferences("s",0).edit().putString("cat",base+"v1/").putString("bcast","127.255.255.255").commit();
    }
    /**
     * Nearby keeps its server and listener in static state, so both are stopped after every test
     * to keep later tests from inheriting them.
     */
    @After public void stopNearby(){ Nearby.stop(); Nearby.stopListen(); }
    MainActivity open(){ return Robolectric.buildActivity(MainActivity.class).setup().get(); }
    SharedPreferences sp(){ return app.getSharedPreferences("s",0); }
    /**
     * This is one "title — text" line per posted notification, joined with newlines.
     */
    String notes(){ return String.join("\n",Host.notes(app)); }
    /** from the home page: the app's detail page, then its button */
    MainActivity.Rec get(MainActivity a,String name,String button,String key) throws Exception { assertTrue(host.until(()->Host.show(a).contains(name))); Host.tap(a,name); Host.tap(a,button); return rec(a,key); }
    /**
     * The result of `until` is ignored, so after 20 s this returns whatever record exists, which
     * may be null.
     */
    MainActivity.Rec rec(MainActivity a,String key) throws Exception { host.until(()->{ MainActivity.Rec r=a.recs.get(key); return r!=null&&!a.downloading.contains(key); }); return a.recs.get(key); }

    @Test public void browseDownloadReviewInstall() throws Exception {
        MainActivity a=open();
        // `get` downloads the notes app and returns its record, which must end in state 2.
        assertEquals(2,get(a,"النوتة","⬇ نزّل",NOTES).state);
        assertTrue(Host.show(a).contains("مفيش أذونات خطرة جديدة."));
        // The tap commits an install session; `host.step` then finishes it, which raises the toast
        // and installs the package into the shadow package manager.
        Host.tap(a,"ثبّت"); host.step();
        assertEquals("تم التثبيت بنجاح ✅",ShadowToast.getTextOfLatestToast());
        assertNotNull(app.getPackageManager().getPackageInfo("org.kanz.notes",0));
    }

    @Test public void finishedWhileClosedOpensReviewFromNotification() throws Exception {
        ActivityController<MainActivity> c=Robolectric.buildActivity(MainActivity.class).setup(); MainActivity a=c.get();
        assertTrue(host.until(()->Host.show(a).contains("النوتة"))); Host.tap(a,"النوتة"); Host.tap(a,"⬇ نزّل");
        // The activity is destroyed right after the download starts, and `Dl.live` must be null
        // once it is gone; Host keeps fetching on its own.
        c.pause().stop().destroy(); assertNull(Dl.live);
        // With no activity, the finished download must still be saved in the "recs" pref and
        // announced by a notification.
        assertTrue(host.until(()->sp().getString("recs","").contains(NOTES)));
        assertTrue(notes().contains("جاهز للتثبيت"));
        // Opening the activity from the first notification's content intent must land on the
        // review with the record in state 2.
        Intent open=shadowOf(shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0).contentIntent).getSavedIntent();
        MainActivity b=Robolectric.buildActivity(MainActivity.class,open).setup().get(); host.step();
        assertEquals(2,b.recs.get(NOTES).state);
        assertTrue(Host.show(b).contains("مفيش أذونات خطرة جديدة."));
    }

    @Test public void autoUpdateOnWifiOnlyAsksWhenNewRiskyPermissions() throws Exception {
        File v1=new File(dir,"apk/org.kanz.notes_1.apk");
        // v1 is installed into the shadow package manager, and its hash is stored under "sha:"
        // while the catalog moves to v2, so the app sees an older installed copy.
        shadowOf(app.getPackageManager()).installPackage(app.getPackageManager().getPackageArchiveInfo(v1.getPath(),0));
        sp().edit().putString("cat",base+"v2/").putString("sha:"+NOTES,Dl.sha(v1)).commit();
        host.wifi(false);
        ActivityController<MainActivity> c=Robolectric.buildActivity(MainActivity.class).setup(); MainActivity a=c.get();
        // With Wi-Fi off, the loaded catalog must not queue an automatic update.
        assertTrue(host.until(()->a.apps!=null)); assertFalse(Dl.queued(a,NOTES));
        c.pause().stop().destroy(); host.wifi(true);
        // A fresh activity after Wi-Fi returns must queue the update.
        MainActivity b=open(); assertTrue(host.until(()->b.apps!=null)); assertTrue(Dl.queued(b,NOTES));
        // The activity is marked not resumed before the wait, and the update must then be
        // announced by a notification.
        b.resumed=false;
        assertTrue(host.until(()->notes().contains("جاهز للتحديث")));
        b.review(NOTES); assertTrue(Host.show(b).contains("⚠ الكاميرا"));
        // The review shows a risky-permission line, and no install session has been committed, so
        // nothing installs without the user.
        assertEquals(0,Host.commits.size());
    }

    @Test public void languageToggleAndInstallFailureToast() throws Exception {
        MainActivity a=open(); Host.tap(a,"🌐 English");
        assertEquals("en",sp().getString("lang",""));
        // The status broadcast goes straight to InstallReceiver with a failure status and message,
        // and the toast must come out in English after the toggle.
        a.sendBroadcast(new Intent(a,InstallReceiver.class).putExtra(PackageInstaller.EXTRA_STATUS,PackageInstaller.STATUS_FAILURE).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE,"boom"));
        host.step(); assertEquals("Install failed: boom",ShadowToast.getTextOfLatestToast());
    }

    @Test public void downloadRules() throws Exception {
        MainActivity a=open();
        MainActivity.Rec r=get(a,"المنبّه","⬇ نزّل","fdroid_org.kanz.clock");
        // The clock app's download fails the hash check: it ends in state 4 and its file is
        // deleted.
        assertEquals(4,r.state); assertEquals("❌ البصمة غير مطابقة، تم حذف الملف",a.dlMsg.get(r.key));
        assertFalse(new File(app.getExternalFilesDir(null),"dl/org.kanz.clock_1.apk").exists());
        a.onBackPressed();
        assertEquals(2,get(a,"الآلة الحاسبة","⬇ نزّل","fdroid_org.kanz.calc").state);
        // The catalog's JSON index is enqueued as if it were an APK, so the download succeeds but
        // must be rejected as not an APK.
        a.enqueue("junk","junk","",false,java.util.Arrays.asList(base+"v1/index.json"),"junk.apk","",false,false,"");
        assertEquals("❌ الملف مش APK سليم",a.dlMsg.get(rec(a,"junk").key));
        // The URL does not exist on the catalog server, so Host marks the download failed and the
        // record ends in state 4 with a failure message.
        a.enqueue("gone","gone","",false,java.util.Arrays.asList(base+"missing/1.apk"),"gone.apk","",false,false,"");
        assertEquals(4,rec(a,"gone").state); assertTrue(a.dlMsg.get("gone").startsWith("❌ فشل التحميل ("));
    }

    /** v1 of the notes downloaded, then the catalog moves to v2 and its page is open */
    MainActivity v1ThenV2() throws Exception {
        MainActivity a=open(); a.resumed=false;
        // v1 is downloaded first; the pref then moves to v2 and `loadCat` reloads until the apps
        // list mentions notes_2.
        assertEquals(2,get(a,"النوتة","⬇ نزّل",NOTES).state); a.onBackPressed(); sp().edit().putString("cat",base+"v2/").commit(); a.loadCat();
        assertTrue(host.until(()->a.apps!=null&&a.apps.toString().contains("notes_2")));
        // The test taps the version 2 entry and then the update button, and returns while the
        // update runs.
        Host.tap(a,"إصدار 2"); Host.tap(a,"⬆ حدّث للإصدار الجديد");
        return a;
    }
    /**
     * This hashes a file from the catalog's apk folder, giving the expected values.
     */
    String sha(String f) throws Exception { return Dl.sha(new File(dir,"apk/"+f)); }

    @Test public void updateByPatch() throws Exception {
        MainActivity a=v1ThenV2();
        // The patch route must end with its own message, and the rebuilt file must hash equal to
        // the catalog's v2.
        assertTrue(host.until(()->String.valueOf(a.dlMsg.get(NOTES)).startsWith("⚡ نزّلنا")));
        assertEquals(sha("org.kanz.notes_2.apk"),Dl.sha(new File(rec(a,NOTES).file)));
        // A positive "saved" pref and one file in cache/patches show that the patch was used and
        // kept.
        assertTrue(sp().getLong("saved",0)>0);
        assertEquals(1,new File(app.getCacheDir(),"patches").list().length);
    }

    @Test public void brokenPatchFallsBackToFullDownload() throws Exception {
        String v2=sha("org.kanz.notes_2.apk");
        // The cache is seeded with junk under the name the app looks for: key-first 12 hex of v1's
        // hash-first 12 of v2's hash.patch.
        File bad=new File(app.getCacheDir(),"patches/"+NOTES+"-"+sha("org.kanz.notes_1.apk").substring(0,12)+"-"+v2.substring(0,12)+".patch");
        bad.getParentFile().mkdirs(); Files.write(bad.toPath(),"junk".getBytes());
        MainActivity a=v1ThenV2();
        // The junk patch must not stop the update: the stored hash reaches v2 by a full download,
        // and the bad patch file is removed.
        assertTrue(host.until(()->v2.equals(sp().getString("sha:"+NOTES,""))));
        assertEquals(v2,Dl.sha(new File(rec(a,NOTES).file))); assertTrue(a.dlMsg.get(NOTES).startsWith("✅"));
        assertFalse(bad.exists());
    }

    @Test public void bagDownloadsOnWifi() throws Exception {
        host.wifi(false); MainActivity a=open(); assertTrue(host.until(()->a.apps!=null));
        // Notes, calculator, notes again: the third add must be refused with the already-in-bag
        // toast.
        for(String n:new String[]{"النوتة","الآلة الحاسبة","النوتة"}){ Host.tap(a,n); Host.tap(a,"🎒 ضيفه"); a.onBackPressed(); }
        assertEquals("التطبيق ده في الشنطة بالفعل",ShadowToast.getTextOfLatestToast());
        // The first delete button is tapped with Wi-Fi off, and after 300 ms the calculator must
        // still not be queued.
        Host.tap(a,"🎒 الشنطة"); Host.tap(a,"🗑"); host.run(300);
        assertFalse(Dl.queued(a,"fdroid_org.kanz.calc"));
        host.wifi(true); MainActivity.Rec r=rec(a,"fdroid_org.kanz.calc");
        // Once Wi-Fi is back, only the calculator downloads and the notes app has no record, so
        // the delete removed the notes.
        assertEquals(a.dlMsg.get(r.key),2,r.state); assertNull(a.recs.get(NOTES));
        host.wifi(false); LiteUI.enqueueBag(a); LiteUI.enqueueBag(a);
        // Filling the bag twice with Wi-Fi off must leave a single entry in the "dmq" pref.
        assertEquals(1,new org.json.JSONObject(sp().getString("dmq","{}")).length());
    }

    /**
     * This opens the nearby page and turns sharing on.
     */
    MainActivity sharing(MainActivity a){ Host.tap(a,"📶 قريب"); Host.tap(a,"تشغيل المشاركة"); return a; }
    /** "⌨ عندي عنوان موبايل مش ظاهر" with this machine's sharing port and code */
    void connect(MainActivity a,String code){ Host.tap(a,"⌨ عندي عنوان موبايل مش ظاهر"); Host.type(a,"192.168","127.0.0.1:"+Nearby.ss.getLocalPort()); Host.type(a,"الكود",code); Host.tap(a,"اتصل"); }

    @Test public void nearbyToggleAndRestartOnStart() throws Exception {
        MainActivity a=sharing(open());
        // Turning sharing on starts the server, saves the "nearby" pref and shows this phone's
        // code.
        assertTrue(Nearby.running()); assertTrue(sp().getBoolean("nearby",false)); assertTrue(Host.show(a).contains(Nearby.token()));
        // After a stop, merely opening an activity must restart sharing, because the pref is still
        // on.
        Nearby.stop(); open(); assertTrue(Nearby.running());
        Host.tap(a,"إيقاف المشاركة"); assertFalse(Nearby.running()); assertFalse(sp().getBoolean("nearby",true));
    }

    @Test public void nearbyDiscoveryAndCodes() throws Exception {
        MainActivity a=sharing(open());
        // A discovery datagram carrying name, port and code is sent to the loopback broadcast
        // address on `Nearby.UDP`.
        byte[] m=new org.json.JSONObject().put("n","phone2").put("port",1).put("t","ABC234").toString().getBytes();
        try(DatagramSocket d=new DatagramSocket()){ d.send(new DatagramPacket(m,m.length,InetAddress.getByName("127.255.255.255"),Nearby.UDP)); }
        // The main looper is idled three seconds of clock time so the screen refreshes with the
        // new peer.
        assertTrue(host.until(()->Nearby.peers().size()==1)); ShadowLooper.idleMainLooper(3,java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(Host.show(a).contains("phone2"));
        // An empty code must be refused by a toast before any connection; a wrong code connects
        // and must be rejected with an error on screen.
        connect(a,""); assertEquals("اكتب الكود",ShadowToast.getTextOfLatestToast());
        connect(a,"WRONG2"); assertTrue(host.until(()->Host.show(a).contains("الكود غلط")));
    }

    @Test public void nearbyReceiveReusesOlderCopy() throws Exception {
        // Phone a downloads v1 of the notes, goes back and turns sharing on.
        MainActivity a=open(); a.resumed=false; get(a,"النوتة","⬇ نزّل",NOTES); a.onBackPressed(); sharing(a);
        open();   // the other phone: shares the notes it has since sharing was on
        // The older copy is v1 with only its last byte flipped, so only the final block differs.
        File old=new File(dir,"older.apk"); byte[] b=Files.readAllBytes(new File(dir,"apk/org.kanz.notes_1.apk").toPath()); b[b.length-1]^=1; Files.write(old.toPath(),b);
        a.recs.get(NOTES).file=old.getPath();
        // Phone a connects to its own sharing server using its own code and receives the notes
        // from it.
        connect(a,Nearby.token()); assertTrue(host.until(()->Host.show(a).contains("النوتة"))); Host.tap(a,"استقبل من الموبايل ده");
        assertTrue(host.until(()->a.recs.get(NOTES).file.contains("nearby_")));
        // The received file must hash equal to v1. "saved" equals exactly `Lite.BLOCK`, consistent
        // with the single changed block being the only part that was fetched.
        assertEquals(sha("org.kanz.notes_1.apk"),Dl.sha(new File(a.recs.get(NOTES).file))); assertEquals(Lite.BLOCK,sp().getLong("saved",0));
    }

    @Test public void installTakesTheAppFromANearbyPhoneFirst() throws Exception {
        // Phone a downloads the calculator and shares it; phone b is opened first and stays on the
        // home page.
        MainActivity b=open(), a=open(); a.resumed=false; get(a,"الآلة الحاسبة","⬇ نزّل","fdroid_org.kanz.calc"); a.onBackPressed(); sharing(a);
        // A peer pointing at this JVM's sharing server is registered directly, instead of waiting
        // for discovery.
        Nearby.Peer p=new Nearby.Peer(); p.name="phone2"; p.ip="127.0.0.1"; p.port=Nearby.ss.getLocalPort(); p.token=Nearby.token(); Nearby.seen(p);
        get(b,"الآلة الحاسبة","⬇ نزّل","fdroid_org.kanz.calc");
        // b's download must come from the peer, shown by a "nearby_" file.
        assertTrue(b.recs.get("fdroid_org.kanz.calc").file.contains("nearby_"));
    }

    @Test public void liteRules() throws Exception {
        File old=File.createTempFile("old",".apk"), neu=File.createTempFile("new",".apk"), out=File.createTempFile("out",".apk");
        // 3×BLOCK+100 seeded random bytes make four blocks. Flipping byte BLOCK+5 changes only the
        // second block, so the plan must need exactly one block's worth of bytes.
        byte[] b=new byte[3*Lite.BLOCK+100]; new java.util.Random(1).nextBytes(b); Files.write(old.toPath(),b);
        b[Lite.BLOCK+5]^=1; Files.write(neu.toPath(),b);
        // The manifest of the new file goes through its JSON and back before planning, so parsing
        // is tested too.
        Lite.Man m=Lite.Man.parse(Lite.Man.of(neu).json()); Lite.Plan p=Lite.plan(m,old);
        assertEquals(Lite.BLOCK,p.needBytes);
        // Fetching the needed ranges from the new bytes must rebuild a file whose hash equals the
        // manifest's.
        Lite.assemble(p,old,(off,len)->java.util.Arrays.copyOfRange(b,(int)off,(int)off+len),out); assertEquals(m.sha,Lite.sha256(out));
        // Fetching zero-filled ranges instead must give a different hash.
        Lite.assemble(p,old,(off,len)->new byte[len],out); assertNotEquals(m.sha,Lite.sha256(out));
    }
}
