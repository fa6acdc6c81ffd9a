package store.almasdar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** المشاركة القريبة: سيرفر HTTP صغير على سوكتس عادية بيدّي الكتالوج والملفات لمين معاه الكود،
 *  وإعلانات UDP عشان الموبايلات اللي على نفس الشبكة تلاقي بعض. */
final class Nearby {
    interface Catalog { String name(); File file(String key); String json() throws Exception; }
    static final class Peer { String name, ip, token; int port; long seen; }

    static final int UDP=8098;
    static final String ABC="ABCDEFGHIJKLMNOPQRSTUVWXYZ23456789";
    static volatile ServerSocket ss; static volatile String tok; static volatile Catalog cat;
    static volatile DatagramSocket ds;
    static final Map<String,Peer> peerMap=new LinkedHashMap<>();

    static String newToken(){ SecureRandom r=new SecureRandom(); StringBuilder b=new StringBuilder(); for(int i=0;i<6;i++) b.append(ABC.charAt(r.nextInt(ABC.length()))); return b.toString(); }
    static boolean running(){ return ss!=null&&!ss.isClosed(); }
    static String token(){ return tok; }

    static synchronized void start(Catalog c, String code) throws IOException {
        stop();
        ServerSocket s=null;
        for(int port=8099;s==null;port++){
            try{ s=new ServerSocket(port); }catch(BindException e){ if(port>=8199) throw e; }
        }
        cat=c; tok=code; ss=s;
        final ServerSocket fs=s;
        new Thread(()->{ while(!fs.isClosed()) try{ Socket k=fs.accept(); new Thread(()->serve(k)).start(); }catch(IOException ignored){} }).start();
    }
    static synchronized void stop(){ try{ if(ss!=null) ss.close(); }catch(IOException ignored){} ss=null; tok=null; }

    static void serve(Socket k){
        try(Socket s=k){
            InputStream in=s.getInputStream(); StringBuilder h=new StringBuilder(); int c;
            while(h.indexOf("\r\n\r\n")<0&&(c=in.read())>=0) h.append((char)c);
            String path=h.toString().split(" ")[1]; Map<String,String> q=new HashMap<>();
            if(path.contains("?")) for(String kv:path.substring(path.indexOf('?')+1).split("&")){ int e=kv.indexOf('='); if(e>0) q.put(kv.substring(0,e),URLDecoder.decode(kv.substring(e+1),"UTF-8")); }
            int code=200; byte[] body;
            if(tok==null||!tok.equals(q.get("t"))){ code=403; body="wrong code".getBytes(); }
            else if(path.startsWith("/i")) body=cat.json().getBytes(StandardCharsets.UTF_8);
            else {
                File f=cat.file(q.get("k"));
                if(f==null){ code=404; body="no file".getBytes(); }
                else if(path.startsWith("/m")) body=Lite.Man.of(f).json().getBytes(StandardCharsets.UTF_8);
                else try(RandomAccessFile r=new RandomAccessFile(f,"r")){
                    long off=Long.parseLong(q.get("o")); body=new byte[(int)Math.max(0,Math.min(Integer.parseInt(q.get("n")),f.length()-off))];
                    r.seek(off); r.readFully(body);
                }
            }
            OutputStream o=s.getOutputStream();
            o.write(("HTTP/1.1 "+code+" X\r\nContent-Length: "+body.length+"\r\nConnection: close\r\n\r\n").getBytes()); o.write(body); o.flush();
        }catch(Exception ignored){}
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream b=new ByteArrayOutputStream(); byte[] buf=new byte[65536]; int n;
        while((n=in.read(buf))>0) b.write(buf,0,n); in.close(); return b.toByteArray();
    }
    static byte[] get(Peer p, String q) throws Exception {
        HttpURLConnection c=(HttpURLConnection)new URL("http://"+p.ip+":"+p.port+"/"+q+(q.contains("?")?"&":"?")+"t="+URLEncoder.encode(p.token,"UTF-8")).openConnection();
        c.setConnectTimeout(5000); c.setReadTimeout(15000);
        int code=c.getResponseCode();
        if(code==403) throw new IOException("الكود غلط");
        if(code!=200) throw new IOException("HTTP "+code);
        return read(c.getInputStream());
    }
    static String index(Peer p) throws Exception { return new String(get(p,"i"),StandardCharsets.UTF_8); }
    static Lite.Man manifest(Peer p, String key) throws Exception { return Lite.Man.parse(new String(get(p,"m?k="+URLEncoder.encode(key,"UTF-8")),StandardCharsets.UTF_8)); }
    static Lite.RangeSource source(Peer p, String key){ return (off,len)->get(p,"r?k="+URLEncoder.encode(key,"UTF-8")+"&o="+off+"&n="+len); }

    /** بنسمع إعلانات الموبايلات التانية ونعلن عن نفسنا كل شوية وإحنا بنشارك */
    static synchronized void listen(){
        if(ds!=null) return;
        try{
            final DatagramSocket d=new DatagramSocket(null); d.setReuseAddress(true); d.setBroadcast(true); d.bind(new InetSocketAddress(UDP)); ds=d;
            new Thread(()->{ byte[] b=new byte[2048]; while(!d.isClosed()) try{
                DatagramPacket pk=new DatagramPacket(b,b.length); d.receive(pk);
                JSONObject o=new JSONObject(new String(b,0,pk.getLength(),StandardCharsets.UTF_8));
                Peer p=new Peer(); p.name=o.optString("n"); p.port=o.getInt("port"); p.token=o.getString("t"); p.ip=pk.getAddress().getHostAddress();
                if(!p.token.equals(tok)) seen(p);
            }catch(Exception ignored){} }).start();
            new Thread(()->{ while(!d.isClosed()) try{
                ServerSocket s=ss; Catalog c=cat;
                if(s!=null&&c!=null){ byte[] m=new JSONObject().put("n",c.name()).put("port",s.getLocalPort()).put("t",tok).toString().getBytes(StandardCharsets.UTF_8);
                    d.send(new DatagramPacket(m,m.length,InetAddress.getByName(bcast()),UDP)); }
                Thread.sleep(3000);
            }catch(InterruptedException e){ return; }catch(Exception ignored){} }).start();
        }catch(Exception ignored){}
    }
    static String bcast(){ MainActivity a=Dl.live; return a!=null?a.sp.getString("bcast","255.255.255.255"):"255.255.255.255"; }
    static synchronized void stopListen(){ if(ds!=null) ds.close(); ds=null; synchronized(peerMap){ peerMap.clear(); } }
    static void seen(Peer p){ p.seen=System.currentTimeMillis(); synchronized(peerMap){ peerMap.put(p.token,p); } }
    static List<Peer> peers(){
        List<Peer> r=new ArrayList<>(); long now=System.currentTimeMillis();
        synchronized(peerMap){ for(Peer p:peerMap.values()) if(now-p.seen<10000) r.add(p); }
        return r;
    }
}
