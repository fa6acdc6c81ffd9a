/*
 * Offers two ways to get an app file without downloading all of it, plus an offline queue.
 * startUpdate rebuilds the new file from the installed one and a fetched binary patch, checks its
 * SHA-256, and hands it to MainActivity.onDlDone; on any failure it clears cached patches and
 * falls back to MainActivity.enqueue. The nearby pages share downloaded files with phones on the
 * same network through Nearby, serving the index that Sharer builds and receiving files piece by
 * piece through Lite.plan and Lite.assemble. The bag is a JSON array kept in preferences under
 * "bag", which enqueueBag turns into Dl download entries. Both download paths fill MainActivity's
 * downloading, dlMsg and dlProg before starting and clear them on failure.
 */
package store.almasdar;

import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class LiteUI {
    /**
     * Preference switches: lite mode counts as on until "lite" is stored as false, while nearby
     * sharing stays off until the toggle in fillNearby stores true.
     */
    static boolean on(MainActivity a){ return a.sp.getBoolean("lite",true); }
    static boolean nearbyOn(MainActivity a){ return a.sp.getBoolean("nearby",false); }

    // sanitise an id so it can be used as a file name without escaping the directory
    static String keyOf(String appId){ return appId==null?"":appId.replaceAll("[^A-Za-z0-9._-]","_"); }

    // the names an app's patches go under: the id as-is and, unless it already has one, with the fdroid_ prefix
    static String[] patchKeys(String appId){
        // Example: "org.app" gives ["org.app", "fdroid_org.app"], while "fdroid_x" gives only
        // ["fdroid_x"]; fetchPatch tries them in that order.
        String k=keyOf(appId);
        return k.startsWith("fdroid_")? new String[]{k} : new String[]{k, "fdroid_"+k};
    }

    /**
     * Both hashes must have at least 12 characters because the file name is built from their first
     * 12, e.g. "org.app-<old12>-<new12>.patch". For each key, a non-empty cached file wins;
     * otherwise the file is fetched from catBase()+"p/". An error or an empty body moves on to the
     * next key, and "no patch" is thrown once every key has failed.
     */
    static File fetchPatch(MainActivity a, String appId, String oldSha, String newSha) throws Exception {
        if(oldSha==null||oldSha.length()<12||newSha==null||newSha.length()<12) throw new IOException("no sha");
        File cache=new File(a.getCacheDir(),"patches"); cache.mkdirs();
        String suffix="-"+oldSha.substring(0,12)+"-"+newSha.substring(0,12)+".patch";
        for(String name : patchKeys(appId)) {
            File p=new File(cache,name+suffix); if(p.isFile()&&p.length()>0) return p;
            try {
                byte[] b=a.httpBytes(a.catBase()+"p/"+p.getName());
                // On a write error the partial file is deleted so the cache check never reuses it;
                // the rethrown error is then swallowed by the outer catch, which moves on to the
                // next key.
                if(b!=null&&b.length>0){ try(FileOutputStream f=new FileOutputStream(p)){ f.write(b); }catch(IOException e){ p.delete(); throw e; } return p; }
            } catch(Exception ignore) {}   // nothing for this key → try the next one
        }
        throw new IOException("no patch");
    }

    /**
     * Result of find: the peer holding a file with the wanted hash and that file's key on the
     * peer.
     */
    static final class Hit { String key; Nearby.Peer p; }
    /**
     * Catalog passed to Nearby.start. It names this device, lists shareable files as JSON and maps
     * a key back to its local file.
     */
    static final class Sharer implements Nearby.Catalog {
        final MainActivity a; Sharer(MainActivity a){this.a=a;}
        /**
         * Falls back to "Kanz" if reading the device model throws.
         */
        @Override public String name(){ try{return android.os.Build.MODEL;}catch(Throwable t){return "Kanz";} }
        /**
         * Returns null for an unknown key, a record without a path, or a path that is no longer a
         * regular file.
         */
        @Override public java.io.File file(String key){
            MainActivity.Rec r=a.recs.get(key);
            if(r==null||r.file==null) return null;
            java.io.File f=new java.io.File(r.file); return f.isFile()?f:null;
        }
        /**
         * Produces {"n": device name, "a": [{k, name, f, s, sha}]}, which is the shape that find
         * and peerPage parse from other phones. Records without a file, with state 4, or whose
         * file is gone are left out. sha comes from the "sha:"+key preference and is "" if none
         * was stored.
         */
        @Override public String json() throws Exception {
            org.json.JSONArray arr=new org.json.JSONArray();
            List<MainActivity.Rec> recs;
            // The values are copied before iterating; if copying throws, the index is sent with an
            // empty "a".
            try{ recs=new ArrayList<>(a.recs.values()); }catch(Exception e){ recs=new ArrayList<>(); }
            for(MainActivity.Rec r:recs){
                if(r.file==null||r.state==4) continue;
                java.io.File f=new java.io.File(r.file); if(!f.isFile()) continue;
                org.json.JSONObject j=new org.json.JSONObject();
                j.put("k",r.key); j.put("name",r.name); j.put("f",f.getName()); j.put("s",f.length());
                j.put("sha", a.sp.getString("sha:"+r.key,""));
                arr.put(j);
            }
            org.json.JSONObject o=new org.json.JSONObject();
            o.put("n",name()); o.put("a",arr);
            return o.toString();
        }
    }

    /**
     * Checks peers in the order Nearby.peers() returns them and gives back the first entry whose
     * sha matches, ignoring case. An unreachable peer or a malformed index is skipped. An empty
     * want returns null at once, since Sharer writes "" for files with no stored hash and they
     * would otherwise match.
     */
    static Hit find(String want) {
        if(want==null||want.isEmpty()) return null;
        List<Nearby.Peer> peers=Nearby.peers();
        for(Nearby.Peer p:peers){
            try{
                JSONArray a=new JSONObject(Nearby.index(p)).optJSONArray("a");
                for(int i=0;a!=null&&i<a.length();i++){
                    JSONObject o=a.getJSONObject(i);
                    if(want.equalsIgnoreCase(o.optString("sha"))){ Hit h=new Hit(); h.p=p; h.key=o.optString("k"); return h; }
                }
            }catch(Exception ignore){}
        }
        return null;
    }

    // returns true if a lite (patch-reuse) download was started; false → fall back to normal
    static boolean startUpdate(final MainActivity a,final String key,final String appId,final String name,
            final String sha,final String file,final List<String> urls,final boolean noClean,final String tag) {
        // Returning false from any precondition here makes the caller run the normal full
        // download.
        if (!on(a) || sha == null || sha.length() < 12 || urls == null || urls.isEmpty()) return false;
        MainActivity.Rec priorRec = a.recs.get(key);
        final File oldFile = (priorRec != null && priorRec.file != null && !priorRec.file.isEmpty()) ? new File(priorRec.file) : null;
        // The installed file must exist and be at least 64 KiB (65536 bytes) to serve as a patch
        // base.
        if (oldFile == null || !oldFile.isFile() || oldFile.length() < 65536) return false;   // not big enough / no installed file
        // Slashes become underscores so the file stays directly inside dl, e.g. "a/b.apk" becomes
        // "a_b.apk".
        final String fname = file.replace('/', '_');
        final File outDir = new File(a.getExternalFilesDir(null), "dl");
        final File out = new File(outDir, fname);
        if (out.getAbsolutePath().equals(oldFile.getAbsolutePath())) return false; // already at this exact path → already current
        // Progress is marked before the background work starts so the detail page, or the current
        // page when none is open, shows it at once.
        a.downloading.add(key); a.dlMsg.put(key, "⚡ بنجهّز التحديث الخفيف…"); a.dlProg.put(key, 0);
        a.ui.post(() -> { if (a.detailFill != null) a.detailFill.run(); else a.refreshCurrent(); });
        a.net.execute(() -> {
            File tmp = new File(outDir, fname + ".part");
            try {
                outDir.mkdirs();
                String oldSha = a.sp.getString("sha:" + key, "");
                // The stored hash is trusted only at 64 characters, the length of a hex SHA-256;
                // otherwise the installed file is hashed.
                if (oldSha.length() != 64) oldSha = Lite.sha256(oldFile);
                // Throwing here routes to the catch below, which queues a full download instead.
                if (oldSha.equalsIgnoreCase(sha)) throw new IOException("already this version");   // nothing to patch
                File patch = fetchPatch(a, appId, oldSha, sha);
                // The last argument of a.post looks like progress on a 0–1000 scale, matching
                // receiveFromPeer, so these steps show 40%, 80% and 100%.
                a.post(key, "⚡ تحميل الفرق (" + a.mb(patch.length()) + ")…", 400);
                // Clears any leftover .part file so Patch.apply writes a fresh one.
                tmp.delete();
                Patch.apply(oldFile, patch, tmp);   // integrity is checked by the sha below
                a.post(key, "⚡ بنركّب النسخة الجديدة…", 800);
                if (!Lite.sha256(tmp).equalsIgnoreCase(sha)) throw new IOException("sha mismatch");
                // out is removed first so renameTo can put the new file in its place.
                out.delete();
                if (!tmp.renameTo(out)) throw new IOException("rename");
                PackageInfo pi = a.getPackageManager().getPackageArchiveInfo(out.getPath(), 0);
                if (pi == null) throw new IOException("not an apk");
                // Adds output size minus patch size to the "saved" total, e.g. a 30 MB file from a
                // 2 MB patch adds 28 MB; a saving of zero or less is not recorded.
                long sent = patch.length(), saved = out.length() - sent; if (saved > 0) a.sp.edit().putLong("saved", a.sp.getLong("saved", 0) + saved).apply();
                a.post(key, "⚡ نزّلنا " + a.mb(sent) + " بدل " + a.mb(out.length()) + " ✅", 1000);
                // gh is true exactly when a non-empty tag was given, the same test the fallback
                // enqueue uses.
                final JSONObject e = new JSONObject(); e.put("key", key); e.put("name", name); e.put("gh", tag != null && !tag.isEmpty()); e.put("tag", tag != null ? tag : ""); e.put("file", out.getPath());
                a.ui.post(() -> a.onDlDone(e, out, pi.packageName, null));
            } catch (Exception ex) {
                // drop cached patches for this app and fall back to the full download
                try {
                    // Deletes every cached patch named with one of the app's keys followed by "-",
                    // so a bad patch is not reused. The dash keeps "org.app" from matching files
                    // of "org.app2".
                    File cache = new File(a.getCacheDir(), "patches");
                    File[] fs = cache.listFiles();
                    if (fs != null) for (File pf : fs) for (String k : patchKeys(appId)) if (pf.getName().startsWith(k + "-")) pf.delete();
                } catch (Exception ig) {}
                tmp.delete();
                // Removes the progress entries set for the lite attempt, then passes the same
                // arguments to a.enqueue on the UI thread for a full download.
                a.downloading.remove(key); a.dlMsg.remove(key); a.dlProg.remove(key);
                a.ui.post(() -> { if (a.detailFill != null) a.detailFill.run(); else a.refreshCurrent();
                    a.enqueue(key, name, "", tag != null && !tag.isEmpty(), urls, file, sha, false, noClean, tag); });
            }
        });
        // true means the background task now owns the download, whether it ends as a patch or as
        // the fallback.
        return true;
    }

    static View nearbyPage(final MainActivity a) {
        LinearLayout page=a.page();
        page.addView(a.topBar("المشاركة القريبة","نفس الواي فاي أو الهوت سبوت — من غير إنترنت",true));
        ScrollView s=new ScrollView(a); final LinearLayout body=a.vbox();
        body.setPadding(a.dp(14),a.dp(14),a.dp(14),a.dp(24)); s.addView(body);
        page.addView(s,new LinearLayout.LayoutParams(-1,0,1f));
        fillNearby(a,body);
        return page;
    }
    /**
     * Rebuilds the whole body on each call: info card, toggle, code card while sharing, peer
     * cards, and the manual-connect button.
     */
    static void fillNearby(final MainActivity a, final LinearLayout body) {
        body.removeAllViews();
        LinearLayout info=a.card();
        info.addView(a.tv("بتشارك تطبيقاتك اللي نزّلتها من كنز مع أي موبايل جنبك عليه كنز، على نفس الشبكة. مفيش إنترنت، ومفيش حساب، ومحدش يقدر ياخد حاجة من غير الكود اللي على الشاشة.",13,MainActivity.INK,false));
        body.addView(info,a.lp(-1,-2,0,0,0,10));
        Button tog=a.pbtn(Nearby.running()?"إيقاف المشاركة":"تشغيل المشاركة",Nearby.running()?MainActivity.RED:MainActivity.PRIMARY);
        tog.setOnClickListener(v->{
            // Stops both serving and listening, stores the off state and redraws.
            if(Nearby.running()){ Nearby.stop(); Nearby.stopListen(); a.sp.edit().putBoolean("nearby",false).apply(); a.mk("المشاركة اتوقفت",0).show(); fillNearby(a,body); }
            else {
                // Each start makes a fresh token, serves this device's catalog, then listens for
                // peers. If anything throws, a message is shown and the stored preference is left
                // unchanged.
                try{ Sharer sh=new Sharer(a); String code=Nearby.newToken(); Nearby.start(sh,code); Nearby.listen(); a.sp.edit().putBoolean("nearby",true).apply(); fillNearby(a,body); }
                catch(Exception e){ a.mk("مش قادر أشغّل المشاركة: "+e.getMessage(),1).show(); }
            }
        });
        body.addView(tog,a.lp(-1,52,0,0,0,10));
        if(Nearby.running()){
            LinearLayout ccard=a.card();
            ccard.addView(a.tv("الكود",12,MainActivity.SUB,false));
            // Left-to-right direction and letter spacing keep the code readable in a right-to-left
            // layout.
            TextView code=a.tv(Nearby.token(),26,MainActivity.PRIMARY,true); code.setTextDirection(android.view.View.TEXT_DIRECTION_LTR); code.setLetterSpacing(0.25f);
            ccard.addView(code);
            ccard.addView(a.tv("الكود ده هو اللي بيأكد إن اللي بياخد الملفات منك مش غريب. الموبايل التاني هيلاقيك لوحده تحت.",12,MainActivity.SUB,false));
            body.addView(ccard,a.lp(-1,-2,0,0,0,10));
        }
        LinearLayout lcard=a.card();
        lcard.addView(a.tv("موبايلات كنز قريبة",15,MainActivity.PRIMARY,true));
        List<Nearby.Peer> ps=Nearby.peers();
        if(ps.isEmpty()) lcard.addView(a.tv(Nearby.running()?"مفيش موبايلات ظاهرة دلوقتي. خلي الموبايل التاني يفتح نفس الشاشة.":"شغّل المشاركة الأول، أو افتح الشاشة دي على الموبايل التاني.",12,MainActivity.SUB,false));
        body.addView(lcard,a.lp(-1,-2,0,0,0,10));
        for(final Nearby.Peer p:ps){
            LinearLayout pc=a.card();
            pc.addView(a.tv(p.name,15,MainActivity.INK,true));
            pc.addView(a.tv(p.ip+":"+p.port,11,MainActivity.SUB,false));
            pc.setOnClickListener(v->a.push(peerPage(a,p)));
            body.addView(pc,a.lp(-1,-2,0,0,0,8));
        }
        Button manual=a.obtn("⌨ عندي عنوان موبايل مش ظاهر");
        manual.setOnClickListener(v->{
            EditText addr=a.edit(); addr.setHint("192.168.1.5:8099"); addr.setTextDirection(android.view.View.TEXT_DIRECTION_LTR);
            EditText code=a.edit(); code.setHint("الكود"); code.setTextDirection(android.view.View.TEXT_DIRECTION_LTR);
            LinearLayout col=a.vbox(); col.setPadding(a.dp(16),0,a.dp(16),0); col.addView(addr); col.addView(code);
            a.new TB(a).setTitle("اتصال يدوي").setView(col).setPositiveButton("اتصل",(d,x)->{
                try{ String t=addr.getText().toString().trim().replace("http://","").replace("/",""); String ip=t, port="8099";
                    if(t.contains(":")){ ip=t.substring(0,t.indexOf(':')); port=t.substring(t.indexOf(':')+1); }
                    Nearby.Peer p=new Nearby.Peer(); p.ip=ip; p.port=Integer.parseInt(port.trim()); p.token=code.getText().toString().trim().toUpperCase(Locale.ROOT); p.name=ip;
                    // A peer without a code is not opened; the token is compared after uppercasing
                    // with the root locale.
                    if(p.token.isEmpty()){a.mk("اكتب الكود",0).show();return;}
                    a.push(peerPage(a,p));
                }catch(Exception e){a.mk("العنوان مش مظبوط",0).show();}
            }).setNegativeButton("إلغاء",null).show();
        });
        body.addView(manual,a.lp(-1,46,0,0,0,10));
        // Only a fill made while sharing schedules the next one, so the three-second chain ends
        // when sharing stops or the body is detached.
        if(Nearby.running()){
            // refresh list every few seconds while on screen
            a.ui.postDelayed(()->{ if(body.isAttachedToWindow()){ fillNearby(a,body); } },3000);
        }
    }

    /**
     * Shows a placeholder, fetches the peer's index on the network executor, then replaces the
     * placeholder on the UI thread with one card per app or a message.
     */
    static View peerPage(final MainActivity a, final Nearby.Peer p) {
        LinearLayout page=a.page();
        page.addView(a.topBar(p.name, p.ip, true));
        ScrollView s=new ScrollView(a); final LinearLayout body=a.vbox();
        body.setPadding(a.dp(14),a.dp(14),a.dp(14),a.dp(24)); s.addView(body);
        page.addView(s,new LinearLayout.LayoutParams(-1,0,1f));
        body.addView(a.tv("بنجهّز القائمة…",13,MainActivity.SUB,false));
        a.net.execute(()->{
            String err=null; JSONArray arr=null;
            try { arr=new JSONObject(Nearby.index(p)).optJSONArray("a"); } catch(Exception e){ err=e.getMessage(); }
            final JSONArray fa=arr; final String ferr=err;
            a.ui.post(()->{
                body.removeAllViews();
                // A null array means the fetch failed, and the error text is shown; an empty array
                // means the peer shares nothing.
                if(fa==null||fa.length()==0){ body.addView(a.tv(ferr!=null?"مش قادر أوصل للموبايل ده ("+ferr+")":"الموبايل ده مش عنده تطبيقات جاهزة للمشاركة.",13,MainActivity.SUB,false)); return; }
                body.addView(a.tv(fa.length()+" تطبيق متاح",13,MainActivity.SUB,false),a.lp(-1,-2,0,0,0,8));
                for(int i=0;i<fa.length();i++){
                    final JSONObject o=fa.optJSONObject(i); if(o==null) continue;
                    LinearLayout c=a.card();
                    c.addView(a.tv(o.optString("name"),15,MainActivity.INK,true));
                    c.addView(a.tv(a.mb(o.optLong("s")),12,MainActivity.SUB,false));
                    Button g=a.obtn("استقبل من الموبايل ده");
                    g.setOnClickListener(v->receiveFromPeer(a,p,o));
                    c.addView(g,a.lp(-1,44,0,8,0,0));
                    body.addView(c,a.lp(-1,-2,0,0,0,8));
                }
            });
        });
        return page;
    }

    /**
     * Refuses when installing is not allowed or this key is already downloading, and marks it as
     * downloading before any network work.
     */
    static void receiveFromPeer(final MainActivity a, final Nearby.Peer p, final JSONObject o) {
        if(!a.canInstall()) return;
        final String key=o.optString("k"), name=o.optString("name"), wantSha=o.optString("sha");
        if(a.downloading.contains(key)){a.mk("بيتحمّل بالفعل",0).show();return;}
        a.downloading.add(key); a.dlMsg.put(key,"📶 بيستقبل من الموبايل القريب…"); a.dlProg.put(key,0);
        a.ui.post(()->{ if(a.detailFill!=null)a.detailFill.run(); else a.refreshCurrent(); });
        final File outDir=new File(a.getExternalFilesDir(null),"dl");
        // Sanitised like keyOf, e.g. key "a b" and file "x.apk" give "nearby_a_b_x.apk".
        final String fname=("nearby_"+key+"_"+o.optString("f")).replaceAll("[^A-Za-z0-9._-]","_");
        a.net.execute(()->{
            final File out=new File(outDir,fname);
            try{
                outDir.mkdirs();
                // The prior file, if any, is passed to Lite.plan as the local source, so only
                // needBytes have to come from the peer.
                MainActivity.Rec prior=a.recs.get(key); File oldF=(prior!=null&&prior.file!=null)?new File(prior.file):null;
                Lite.Man m=Nearby.manifest(p,key);
                Lite.Plan plan=Lite.plan(m,oldF);
                // total is at least 1 so the progress division never divides by zero. Progress is
                // on a 0–1000 scale, e.g. 5 MB of 20 MB gives 250.
                final long total=Math.max(1,plan.needBytes); final long[] got={0};
                Lite.RangeSource src=(off,len)->{ byte[] b=Nearby.source(p,key).get(off,len); got[0]+=len; a.post(key,"📶 "+a.mb(got[0])+" من "+a.mb(total),(int)(got[0]*1000/total)); return b; };
                File tmp=new File(outDir,fname+".part"); tmp.delete();
                Lite.assemble(plan,oldF,src,tmp);
                // The assembled file must match the manifest's hash before it replaces the output.
                if(!Lite.sha256(tmp).equalsIgnoreCase(m.sha)) throw new IOException("sha mismatch");
                out.delete();
                tmp.renameTo(out);
                // Adds file size minus fetched bytes, e.g. 40 MB with 6 MB fetched adds 34 MB.
                a.sp.edit().putLong("saved",a.sp.getLong("saved",0)+(m.size-plan.needBytes)).apply();
                PackageInfo pi=a.getPackageManager().getPackageArchiveInfo(out.getPath(),0);
                if(pi==null) throw new IOException("not an apk");
                final JSONObject ej=new JSONObject(); ej.put("key",key); ej.put("name",name); ej.put("gh",false); ej.put("tag",""); ej.put("file",out.getPath());
                a.ui.post(()->a.onDlDone(ej,out,pi.packageName,null));
            }catch(Exception ex){
                // String.valueOf turns a null message into the text "null" instead of failing
                // inside the catch.
                final String em=String.valueOf(ex.getMessage());
                out.delete();
                a.downloading.remove(key); a.dlMsg.remove(key); a.dlProg.remove(key);
                a.ui.post(()->{ a.post(key,"فشل الاستقبال: "+em,0); if(a.detailFill!=null)a.detailFill.run(); else a.refreshCurrent(); });
            }
        });
    }

    // ── offline bag: apps saved to download automatically on Wi-Fi ──────────────
    static java.util.List<org.json.JSONObject> bag(MainActivity a) {
        // Reads the "bag" preference as a JSON array and keeps only object entries; a parse
        // failure gives an empty list.
        java.util.List<org.json.JSONObject> r=new java.util.ArrayList<>();
        try { org.json.JSONArray arr=new org.json.JSONArray(a.sp.getString("bag","[]"));
            for(int i=0;i<arr.length();i++) if(arr.optJSONObject(i)!=null) r.add(arr.getJSONObject(i));
        } catch(Exception ignore){}
        return r;
    }
    /**
     * Overwrites the whole stored array, so callers pass the complete list.
     */
    static void saveBag(MainActivity a, java.util.List<org.json.JSONObject> items) {
        org.json.JSONArray arr=new org.json.JSONArray(); for(org.json.JSONObject o:items) arr.put(o);
        a.sp.edit().putString("bag",arr.toString()).apply();
    }
    /**
     * A key already in the bag is refused with a message. A null sha or tag is stored as "", and
     * BagJob is scheduled only after a successful save.
     */
    static void addToBag(MainActivity a, String key, String appId, String name, String sha, String file, java.util.List<String> urls, String tag) {
        java.util.List<org.json.JSONObject> bag=bag(a);
        for(org.json.JSONObject o:bag) if(key.equals(o.optString("key"))){ a.mk("التطبيق ده في الشنطة بالفعل",0).show(); return; }
        try {
            org.json.JSONObject o=new org.json.JSONObject();
            o.put("key",key); o.put("appId",appId); o.put("name",name); o.put("sha",sha==null?"":sha);
            o.put("file",file); o.put("tag",tag==null?"":tag); org.json.JSONArray u=new org.json.JSONArray(); for(String x:urls) u.put(x);
            o.put("urls",u); bag.add(o); saveBag(a,bag);
            a.mk("اتضافت لشنطة الأوفلاين 🎒 — هتتنزّل لوحدها لما الواي فاي يرجع",1).show();
            BagJob.schedule(a);
        } catch(Exception e){ a.mk("فشل: "+e.getMessage(),0).show(); }
    }
    static View bagPage(final MainActivity a) {
        LinearLayout page=a.page();
        page.addView(a.topBar("شنطة الأوفلاين","تطبيقات محفوظة هتتنزّل لوحدها لما الواي فاي يرجع",true));
        ScrollView s=new ScrollView(a); final LinearLayout body=a.vbox();
        body.setPadding(a.dp(14),a.dp(14),a.dp(14),a.dp(24)); s.addView(body);
        page.addView(s,new LinearLayout.LayoutParams(-1,0,1f));
        fillBag(a,body);
        return page;
    }
    /**
     * An empty bag shows only a hint card. Otherwise it shows a count card, one card per item with
     * a remove button, and a download-all button.
     */
    static void fillBag(final MainActivity a, final LinearLayout body) {
        body.removeAllViews();
        java.util.List<org.json.JSONObject> bag=bag(a);
        if(bag.isEmpty()){
            LinearLayout c=a.card();
            c.addView(a.tv("الشنطة فاضية. من صفحة أي تطبيق اضغط \"🎒 ضيفه لشنطة الأوفلاين\" وهو هيتنزّل لوحده أول ما تلاقي واي فاي.",13,MainActivity.SUB,false));
            body.addView(c); return;
        }
        LinearLayout c=a.card();
        c.addView(a.tv(bag.size()+" تطبيق في الشنطة",15,MainActivity.PRIMARY,true));
        c.addView(a.tv("هتتنزّل لوحدها على الواي فاي. تقدر تنزّلها دلوقتي برضه.",12,MainActivity.SUB,false));
        body.addView(c,a.lp(-1,-2,0,0,0,10));
        for(final org.json.JSONObject o:bag){
            LinearLayout r=a.card();
            r.addView(a.tv(o.optString("name"),15,MainActivity.INK,true));
            Button x=a.obtn("🗑 شيلها من الشنطة");
            // Re-reads the bag from preferences and removes the first entry with this key, so the
            // list captured when the page was drawn is never saved back.
            x.setOnClickListener(v->{ java.util.List<org.json.JSONObject> b=bag(a); for(int i=0;i<b.size();i++) if(o.optString("key").equals(b.get(i).optString("key"))){b.remove(i);break;} saveBag(a,b); fillBag(a,body); });
            r.addView(x,a.lp(-1,42,0,8,0,0));
            body.addView(r,a.lp(-1,-2,0,0,0,8));
        }
        Button dl=a.pbtn("نزّل كل اللي في الشنطة",MainActivity.PRIMARY);
        dl.setOnClickListener(v->{
            if(!a.canInstall()) return;
            enqueueBag(a);
            a.mk("بدأ التنزيل",0).show();
        });
        body.addView(dl,a.lp(-1,52,0,4,0,0));
    }
    // queue every bag item for download, skipping ones already queued
    static void enqueueBag(android.content.Context ctx) {
        try {
            // Takes a plain Context and opens preferences file "s" itself, so it needs no
            // MainActivity.
            android.content.SharedPreferences sp=ctx.getSharedPreferences("s",0);
            org.json.JSONArray arr=new org.json.JSONArray(sp.getString("bag","[]"));
            for(int i=0;i<arr.length();i++){
                org.json.JSONObject o=arr.optJSONObject(i); if(o==null) continue;
                org.json.JSONObject e=new org.json.JSONObject();
                e.put("key",o.optString("key")); e.put("name",o.optString("name"));
                e.put("gh",!o.optString("tag").isEmpty()); e.put("tag",o.optString("tag"));
                e.put("urls",o.optJSONArray("urls")); e.put("ui",0);
                e.put("sha",o.optString("sha")); e.put("wifi",true); e.put("auto",false);
                // Same path rule as startUpdate: the file sits in dl with slashes replaced by
                // underscores.
                e.put("file",new java.io.File(new java.io.File(ctx.getExternalFilesDir(null),"dl"),o.optString("file").replace('/','_')).getPath());
                // Keys that Dl already has queued are skipped; items stay in the bag after being
                // started.
                if(!Dl.queued(ctx,o.optString("key"))) Dl.start(ctx,e);
            }
        } catch(Exception ignore){}
    }
}
