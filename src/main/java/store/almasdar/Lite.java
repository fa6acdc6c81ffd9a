package store.almasdar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** النقل الخفيف: الملف متقسم بلوكات ليها بصمات، واللي عندنا منها في نسخة قديمة
 *  بناخده منها ونجيب الباقي بس. */
final class Lite {
    static final int BLOCK=65536;
    interface RangeSource { byte[] get(long off, int len) throws Exception; }

    static final class Man {
        String sha; long size; int block; List<String> hashes=new ArrayList<>();
        static Man of(File f) throws Exception {
            Man m=new Man(); m.sha=sha256(f); m.size=f.length(); m.block=BLOCK;
            eachBlock(f,BLOCK,(off,h)->m.hashes.add(h));
            return m;
        }
        String json() throws Exception { return new JSONObject().put("sha",sha).put("size",size).put("block",block).put("hashes",new JSONArray(hashes)).toString(); }
        static Man parse(String s) throws Exception {
            JSONObject o=new JSONObject(s); Man m=new Man(); m.sha=o.getString("sha"); m.size=o.getLong("size"); m.block=o.getInt("block");
            JSONArray h=o.getJSONArray("hashes"); for(int i=0;i<h.length();i++) m.hashes.add(h.getString(i));
            return m;
        }
    }
    /** from[i] = مكان البلوك i في الملف القديم، أو -1 لو لازم يتجاب */
    static final class Plan { Man man; long[] from; long needBytes; }

    interface BlockFn { void on(long off, String hash) throws Exception; }
    static void eachBlock(File f, int block, BlockFn fn) throws Exception {
        try(FileInputStream in=new FileInputStream(f)){
            byte[] b=new byte[block]; long off=0; int n;
            do { n=0; for(int k;n<block&&(k=in.read(b,n,block-n))>0;) n+=k; if(n>0) fn.on(off,hash(b,n)); off+=n; } while(n==block);
        }
    }
    static String hash(byte[] b, int n) throws Exception {
        MessageDigest md=MessageDigest.getInstance("SHA-256"); md.update(b,0,n);
        StringBuilder sb=new StringBuilder(); for(byte x:md.digest()) sb.append(String.format("%02x",x)); return sb.toString();
    }
    static int len(Man m, int i){ return (int)Math.min(m.block, m.size-(long)i*m.block); }

    static Plan plan(Man m, File old) throws Exception {
        Plan p=new Plan(); p.man=m; p.from=new long[m.hashes.size()]; Arrays.fill(p.from,-1);
        Map<String,Long> have=new HashMap<>();
        if(old!=null&&old.isFile()) eachBlock(old,m.block,(off,h)->have.putIfAbsent(h,off));
        for(int i=0;i<p.from.length;i++){
            Long o=have.get(m.hashes.get(i));
            if(o!=null) p.from[i]=o; else p.needBytes+=len(m,i);
        }
        return p;
    }
    static void assemble(Plan p, File old, RangeSource src, File out) throws Exception {
        try(FileOutputStream o=new FileOutputStream(out); RandomAccessFile r=p.needBytes<p.man.size?new RandomAccessFile(old,"r"):null){
            for(int i=0;i<p.from.length;i++){
                int n=len(p.man,i); byte[] b;
                if(p.from[i]>=0){ b=new byte[n]; r.seek(p.from[i]); r.readFully(b); }
                else b=src.get((long)i*p.man.block,n);
                o.write(b);
            }
        }
    }
    static String sha256(File f) throws Exception { return Dl.sha(f); }
}
