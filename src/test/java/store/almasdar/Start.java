/*
 * Start replays a plain-text script against the real MainActivity, one command a line, using a
 * Host for the phone side, and prints what it sees to standard output. Each line is echoed as ">
 * line", and an Exception from a command is printed as "! message" without stopping the run. At
 * most one activity controller is tracked at a time: `open` replaces it and `close` clears it.
 * Most commands end with `host.step()`, so downloads, installs and broadcasts advance between
 * commands.
 */
package store.almasdar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts Kanz: runs the real MainActivity under Robolectric from the steps file given by -Dsteps (see README). */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * `ctl` is null while no activity is open, which makes `a` null in `step`. `toasts` counts the
     * toasts already printed, so `show` reports each toast only once.
     */
    ActivityController<MainActivity> ctl; Host host; Application app; int toasts;

    @Test public void run() throws Exception {
        app=RuntimeEnvironment.getApplication(); host=new Host(app);
        // Installs are allowed up front, so the install flow goes straight to the session instead
        // of asking for the permission.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);  // the user allowed Kanz to install apps
        for(String line:Files.readAllLines(Paths.get(System.getProperty("steps")))){
            // A limit of 3 keeps the rest of the line whole: "type Code ABC 12" gives ["type",
            // "Code", "ABC 12"], so a field hint must be one word. Blank lines and lines starting
            // with # are skipped.
            String[] w=line.trim().split(" +",3); if(w[0].isEmpty()||w[0].startsWith("#")) continue;
            System.out.println("> "+line.trim());
            // Commands that need an open activity throw when none is open, and the error is
            // printed like any other failure.
            try{ step(w); }catch(Exception e){ System.out.println("! "+e.getMessage()); }
        }
        // Closing at the end destroys the activity and runs one last host step.
        if(ctl!=null) close();
    }
    void step(String[] w) throws Exception {
        MainActivity a=ctl==null?null:ctl.get();
        switch(w[0]){
            // The values "true" and "false" are stored as booleans and anything else as a string,
            // with a missing value stored as "". Prefs go to file "s", the same file the tests
            // use.
            case "pref": { String v=w.length>2?w[2]:""; if(v.equals("true")||v.equals("false")) app.getSharedPreferences("s",0).edit().putBoolean(w[1],Boolean.parseBoolean(v)).commit();
                else app.getSharedPreferences("s",0).edit().putString(w[1],v).commit(); break; }
            // The tap text is rebuilt from every word after the command, so a label with spaces
            // works, but runs of spaces collapse to one.
            case "tap": Host.tap(a,line(w,1)); host.step(); break;
            case "type": Host.type(a,w[1],w.length>2?w[2]:""); break;
            // A showing dialog is dismissed first, and only without one does the activity get the
            // back press.
            case "back": { Dialog d=ShadowDialog.getLatestDialog(); if(d!=null&&d.isShowing()) d.dismiss(); else a.onBackPressed(); host.step(); break; }
            case "wait": host.run(Long.parseLong(w[1])); break;
            case "wifi": host.wifi(w[1].equals("on")); host.step(); break;
            case "close": close(); break;
            case "open": open(new Intent(app,MainActivity.class)); break;
            case "notes": { List<String> n=Host.notes(app); for(int i=0;i<n.size();i++) System.out.println(i+": "+n.get(i)); break; }
            // The number is an index into the posted notifications, counted as the `notes` command
            // prints them. The saved content intent either opens a fresh activity or is delivered
            // to the open one as a new intent.
            case "note": { Notification n=shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(Integer.parseInt(w[1]));
                Intent i=shadowOf(n.contentIntent).getSavedIntent();
                if(ctl==null) open(i); else { ctl.newIntent(i); host.step(); } break; }
            case "show": System.out.print(Host.show(a));
                // A toast is printed only when the shown count has grown since the last `show`,
                // and then only the newest toast's text.
                if(toasts<ShadowToast.shownToastCount()){ toasts=ShadowToast.shownToastCount(); System.out.println("(toast) "+ShadowToast.getTextOfLatestToast()); } break;
            // The screen, or the showing dialog, is measured and laid out at exactly 1080×1920
            // before drawing, so the PNG has that size whatever the default display.
            case "shot": { View v=Host.screen(a); v.measure(View.MeasureSpec.makeMeasureSpec(1080,View.MeasureSpec.EXACTLY),View.MeasureSpec.makeMeasureSpec(1920,View.MeasureSpec.EXACTLY));
                v.layout(0,0,1080,1920); Bitmap b=Bitmap.createBitmap(1080,1920,Bitmap.Config.ARGB_8888); v.draw(new Canvas(b));
                try(FileOutputStream o=new FileOutputStream(w[1])){ b.compress(Bitmap.CompressFormat.PNG,100,o); } System.out.println("wrote "+w[1]); break; }
            default: System.out.println("! unknown step "+w[0]);
        }
    }
    /**
     * This joins words from `from` onward with single spaces; for example
     * ["tap","Open","my","app"] from 1 gives "Open my app".
     */
    static String line(String[] w,int from){ StringBuilder b=new StringBuilder(); for(int i=from;i<w.length;i++) b.append(i>from?" ":"").append(w[i]); return b.toString(); }
    /**
     * `setup` takes the activity through create, start and resume; any controller already held is
     * replaced without being closed.
     */
    void open(Intent i) throws Exception { ctl=Robolectric.buildActivity(MainActivity.class,i).setup(); host.step(); }
    /**
     * `ctl` is cleared after destroy, so later commands that need an activity see none until the
     * next `open`.
     */
    void close() throws Exception { ctl.pause().stop().destroy(); ctl=null; host.step(); }
}
