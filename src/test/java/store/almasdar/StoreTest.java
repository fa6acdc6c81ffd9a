package store.almasdar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    static Process cat; static String base;
    /** the catalog stand-in, made and served once for all tests */
    @BeforeClass public static void catalog() throws Exception {
        int port; try(ServerSocket s=new ServerSocket(0)){ port=s.getLocalPort(); }
        base="http://127.0.0.1:"+port+"/";
        cat=new ProcessBuilder("python3","stubs/catalog/catalog.py",Files.createTempDirectory("cat").toString(),base).inheritIO().start();
        for(int i=0;;i++) try{ new URL(base+"v2/index.json").openStream().close(); break; }catch(Exception e){ if(i>300) throw e; Thread.sleep(100); }
    }
    @AfterClass public static void stopCatalog(){ cat.destroy(); }

    Application app; Host host;
    @Before public void setUp(){
        app=RuntimeEnvironment.getApplication(); host=new Host(app);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        app.getSharedPreferences("s",0).edit().putString("cat",base+"v1/").putString("bcast","127.255.255.255").commit();
    }
    MainActivity open(){ return Robolectric.buildActivity(MainActivity.class).setup().get(); }
    MainActivity.Rec rec(MainActivity a,String key) throws Exception { host.until(()->{ MainActivity.Rec r=a.recs.get(key); return r!=null&&!a.downloading.contains(key); }); return a.recs.get(key); }

    @Test public void browseDownloadReviewInstall() throws Exception {
        MainActivity a=open();
        assertTrue(host.until(()->Host.show(a).contains("النوتة")));
        Host.tap(a,"النوتة"); Host.tap(a,"⬇ نزّل");
        assertEquals(2,rec(a,"fdroid_org.kanz.notes").state);
        assertTrue(Host.show(a).contains("مفيش أذونات خطرة جديدة."));
        Host.tap(a,"ثبّت"); host.step();
        assertEquals("تم التثبيت بنجاح ✅",ShadowToast.getTextOfLatestToast());
        assertNotNull(app.getPackageManager().getPackageInfo("org.kanz.notes",0));
    }
}
