// Stand-in for the update server (which can't be had): a small working server over the JDK's HTTP server,
// serving the revisions kept in a data folder to the update client (UpdateClient) over HTTP on localhost.
package updateserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jalvirix.utils.Hash;
import org.jalvirix.utils.IO;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class UpdateServer {
    /** the updater's own app id: a client whose &urev is behind its newest revision is told to SELFUPDATE */
    public static final String  UPDATER_ID = "JDU";

    private final File          dataDir;
    private final int           requestedPort;
    private final ObjectMapper  mapper     = new ObjectMapper();
    /** package builds by request key; a build runs once and its result is kept while the server runs */
    private final Map<String, Future<File>> builds     = new HashMap<String, Future<File>>();
    private final Map<String, Long>         buildStart = new HashMap<String, Long>();
    private HttpServer          server;
    private ExecutorService     requestPool;
    private ExecutorService     buildPool;
    private PrivateKey          privateKey;
    private String              publicKeyBase64;

    public UpdateServer(final File dataDir, final int port) {
        this.dataDir = dataDir;
        this.requestedPort = port;
    }

    public static void main(final String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java -cp FenreTo.jar updateserver.UpdateServer <dataDir> <port>");
            System.exit(2);
        }
        final UpdateServer s = new UpdateServer(new File(args[0]), Integer.parseInt(args[1]));
        s.start();
        System.out.println("Update server stand-in on " + s.getBaseURL() + " serving " + s.dataDir.getAbsolutePath());
        System.out.println("publicKey (for cfg/updateclient/Setup.json): " + s.getPublicKeyBase64());
    }

    public void start() throws Exception {
        loadOrCreateKeys();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), requestedPort), 0);
        requestPool = Executors.newCachedThreadPool();
        buildPool = Executors.newSingleThreadExecutor();
        server.setExecutor(requestPool);
        server.createContext("/", new HttpHandler() {
            public void handle(final HttpExchange ex) throws IOException {
                try {
                    dispatch(ex);
                } catch (final NumberFormatException e) {
                    send(ex, 400, "text/plain", ("Bad request: " + e.getMessage()).getBytes("UTF-8"));
                } catch (final Throwable e) {
                    e.printStackTrace();
                    send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
                } finally {
                    ex.close();
                }
            }
        });
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            requestPool.shutdownNow();
            buildPool.shutdownNow();
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseURL() {
        return "http://localhost:" + getPort() + "/";
    }

    public String getPublicKeyBase64() {
        return publicKeyBase64;
    }

    /** data/keys/private.key and public.key: Base64 PKCS8 / X.509 RSA 2048, made on the first start */
    private void loadOrCreateKeys() throws Exception {
        final File keys = new File(dataDir, "keys");
        final File priv = new File(keys, "private.key");
        final File pub = new File(keys, "public.key");
        if (!priv.isFile() || !pub.isFile()) {
            final KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            final KeyPair pair = gen.generateKeyPair();
            IO.writeStringToFile(priv, Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
            IO.writeStringToFile(pub, Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
        }
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(IO.readFileToTrimmedString(priv))));
        publicKeyBase64 = IO.readFileToTrimmedString(pub);
    }

    private void dispatch(final HttpExchange ex) throws Exception {
        final String path = ex.getRequestURI().getPath();
        final Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
        final String name = safeName(path.substring(path.indexOf('/', 1) + 1));
        if (path.startsWith("/download/")) {
            serveFile(ex, name == null ? null : new File(packageDir(), name));
        } else if (path.startsWith("/lastchancejar/")) {
            serveFile(ex, name == null ? null : lastChanceFile(name));
        } else if ("/batch".equals(path) && "POST".equals(ex.getRequestMethod())) {
            batch(ex);
        } else if (("/check".equals(path) || "/package".equals(path) || "/lastchance".equals(path)) && q.get("app") != null) {
            final String app = safeName(q.get("app"));
            final int newest = app == null ? -1 : newestRevision(app);
            if (newest < 0) {
                final Map<String, Object> r = reply("ERROR");
                r.put("message", "Unknown app: " + q.get("app"));
                reply(ex, r);
            } else if ("/lastchance".equals(path)) {
                lastChance(ex, app);
            } else {
                final int rev = Integer.parseInt(q.containsKey("rev") ? q.get("rev") : "-1");
                if ("/check".equals(path)) {
                    check(ex, q, app, rev, newest);
                } else {
                    pack(ex, q, app, rev, q.containsKey("dest") ? Integer.parseInt(q.get("dest")) : newest);
                }
            }
        } else {
            // an action this server does not know: like an incompatible server version
            send(ex, 400, "text/plain", ("Bad request: " + path).getBytes("UTF-8"));
        }
    }

    private void check(final HttpExchange ex, final Map<String, String> q, final String app, final int rev, final int newest) throws IOException {
        final int updater = newestRevision(UPDATER_ID);
        final String status;
        if (!UPDATER_ID.equals(app) && q.get("urev") != null && updater >= 0 && Integer.parseInt(q.get("urev")) < updater) {
            status = "SELFUPDATE";
        } else if (rev < newest) {
            status = "UPDATE";
        } else {
            // same revision: an update only when the wanted extensions differ from the installed ones
            final File revDir = new File(new File(dataDir, app), String.valueOf(newest));
            final TreeSet<String> installed = list(q.get("eid"));
            status = PackageBuilder.wantedExtensions(revDir, installed, list(q.get("eip")), list(q.get("eir"))).equals(PackageBuilder.existing(revDir, installed)) ? "OK" : "UPDATE";
        }
        final Map<String, Object> r = reply(status);
        r.put("destRevision", newest);
        reply(ex, r);
    }

    private void pack(final HttpExchange ex, final Map<String, String> q, final String app, final int rev, final int dest) throws Exception {
        final File appDir = new File(dataDir, app);
        final File destDir = new File(appDir, String.valueOf(dest));
        if (!destDir.isDirectory()) {
            final Map<String, Object> r = reply("ERROR");
            r.put("message", "Unknown revision: " + dest);
            reply(ex, r);
            return;
        }
        final PackageBuilder builder = new PackageBuilder(appDir, app, rev, dest, list(q.get("eid")), list(q.get("eip")), list(q.get("eir")), "true".equals(q.get("jd")), privateKey);
        final String key = builder.getKey();
        final Future<File> job;
        final long started;
        synchronized (builds) {
            Future<File> f = builds.get(key);
            if (f == null) {
                // the build runs in the background; this first request is always answered with WAIT
                f = buildPool.submit(builder.toCallable(new File(packageDir(), app + "_" + rev + "_" + dest + "_" + Integer.toHexString(key.hashCode()) + ".awf")));
                builds.put(key, f);
                buildStart.put(key, System.currentTimeMillis());
            }
            job = f;
            started = buildStart.get(key);
        }
        if (!job.isDone()) {
            final Map<String, Object> r = reply("WAIT");
            // rough estimate: 20 MB/s over the destination revision plus a fixed start-up part
            final long estimate = 300 + PackageBuilder.size(destDir) / 20000;
            r.put("eta", Math.max(100, estimate - (System.currentTimeMillis() - started)));
            r.put("destRevision", dest);
            reply(ex, r);
            return;
        }
        final File file;
        try {
            file = job.get();
        } catch (final Exception e) {
            synchronized (builds) {
                // a failed build is retried on the next request
                builds.remove(key);
            }
            final Map<String, Object> r = reply("ERROR");
            r.put("message", "Package build failed: " + e.getCause());
            reply(ex, r);
            return;
        }
        final Map<String, Object> r = reply("PACKAGE");
        r.put("destRevision", dest);
        putFile(r, file, getBaseURL() + "download/" + file.getName());
        reply(ex, r);
    }

    private void lastChance(final HttpExchange ex, final String app) throws Exception {
        final File enc = lastChanceFile(app);
        if (enc == null) {
            reply(ex, reply("OK"));
        } else {
            final Map<String, Object> r = reply("LASTCHANCE");
            putFile(r, enc, getBaseURL() + "lastchancejar/" + app);
            reply(ex, r);
        }
    }

    /**
     * The published rescue jar data/<app>/lastchance.jar encrypted for the client (null when none):
     * 256 bytes AES key and 256 bytes IV, each RSA-wrapped with the private key, 32 bytes SHA-256 of the plain
     * jar, then the jar in AES/CBC/PKCS5Padding. Made again when the plain jar changes.
     */
    private synchronized File lastChanceFile(final String app) throws Exception {
        final File plain = new File(new File(dataDir, app), "lastchance.jar");
        final File enc = new File(packageDir(), "lastchance_" + app + ".bin");
        if (!plain.isFile()) {
            return null;
        }
        if (enc.isFile() && enc.lastModified() >= plain.lastModified()) {
            return enc;
        }
        final SecureRandom random = new SecureRandom();
        final byte[] key = new byte[16];
        final byte[] iv = new byte[16];
        random.nextBytes(key);
        random.nextBytes(iv);
        final Cipher rsa = Cipher.getInstance("RSA");
        rsa.init(Cipher.ENCRYPT_MODE, privateKey);
        final byte[] wrappedKey = rsa.doFinal(key);
        rsa.init(Cipher.ENCRYPT_MODE, privateKey);
        final byte[] wrappedIV = rsa.doFinal(iv);
        final byte[] jar = IO.readFile(plain);
        final Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        enc.getParentFile().mkdirs();
        final File tmp = new File(enc.getPath() + ".tmp");
        final FileOutputStream fos = new FileOutputStream(tmp);
        try {
            fos.write(wrappedKey);
            fos.write(wrappedIV);
            fos.write(MessageDigest.getInstance("SHA-256").digest(jar));
            final CipherOutputStream cos = new CipherOutputStream(fos, aes);
            cos.write(jar);
            cos.close();
        } finally {
            fos.close();
        }
        enc.delete();
        if (!tmp.renameTo(enc)) {
            throw new IOException("Could not rename " + tmp);
        }
        return enc;
    }

    /** stores every job under data/_batch/<type>/<ms>-<id>.json and answers TRUE for it */
    private void batch(final HttpExchange ex) throws IOException {
        final List<Object> jobs;
        try {
            jobs = mapper.readValue(ex.getRequestBody(), List.class);
        } catch (final IOException e) {
            send(ex, 400, "text/plain", ("Bad batch: " + e.getMessage()).getBytes("UTF-8"));
            return;
        }
        final List<Map<String, Object>> answers = new ArrayList<Map<String, Object>>();
        for (final Object o : jobs) {
            final Object type = o instanceof Map ? ((Map<?, ?>) o).get("type") : null;
            final Object id = o instanceof Map ? ((Map<?, ?>) o).get("id") : null;
            if (type == null || id == null || safeName(String.valueOf(type)) == null || safeName(String.valueOf(id)) == null) {
                send(ex, 400, "text/plain", "Bad batch job".getBytes("UTF-8"));
                return;
            }
            final File dir = new File(new File(dataDir, "_batch"), String.valueOf(type));
            IO.writeToFile(new File(dir, System.currentTimeMillis() + "-" + id + ".json"), mapper.writeValueAsBytes(o));
            final Map<String, Object> a = new LinkedHashMap<String, Object>();
            a.put("id", id);
            a.put("parameter", Boolean.TRUE);
            answers.add(a);
        }
        send(ex, 200, "application/json", mapper.writeValueAsBytes(answers));
    }

    private void putFile(final Map<String, Object> r, final File file, final String url) throws Exception {
        r.put("size", file.length());
        r.put("hash", Hash.getSHA256(file));
        r.put("encrypted", false);
        r.put("urls", Collections.singletonList(url));
    }

    private void serveFile(final HttpExchange ex, final File file) throws IOException {
        if (file == null || !file.isFile()) {
            send(ex, 404, "text/plain", "Not found".getBytes("UTF-8"));
        } else {
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, file.length());
            final OutputStream os = ex.getResponseBody();
            try {
                IO.readStreamToOutputStream(-1, new FileInputStream(file), os, true);
            } finally {
                os.close();
            }
        }
    }

    private Map<String, Object> reply(final String status) {
        final Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("status", status);
        r.put("time", System.currentTimeMillis());
        return r;
    }

    private void reply(final HttpExchange ex, final Map<String, Object> r) throws IOException {
        send(ex, 200, "application/json", mapper.writeValueAsBytes(r));
    }

    private static void send(final HttpExchange ex, final int code, final String type, final byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        final OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    /** newest int-named revision folder of the app, -1 for an unknown app */
    private int newestRevision(final String app) {
        int newest = -1;
        final String[] names = new File(dataDir, app).list();
        for (final String n : names == null ? new String[0] : names) {
            if (n.matches("\\d+") && new File(new File(dataDir, app), n).isDirectory()) {
                newest = Math.max(newest, Integer.parseInt(n));
            }
        }
        return newest;
    }

    private File packageDir() {
        return new File(dataDir, "_packages");
    }

    /** a single path segment made only of plain characters, else null */
    private static String safeName(final String s) {
        return s != null && s.matches("[A-Za-z0-9_.\\-]+") && !s.startsWith(".") ? s : null;
    }

    private static TreeSet<String> list(final String csv) {
        final TreeSet<String> ret = new TreeSet<String>();
        if (csv != null) {
            for (final String s : csv.split(",")) {
                if (s.trim().length() > 0) {
                    ret.add(s.trim());
                }
            }
        }
        return ret;
    }

    private static Map<String, String> parseQuery(final String raw) throws IOException {
        final Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (final String p : raw.split("&")) {
                final int i = p.indexOf('=');
                if (i > 0) {
                    q.put(URLDecoder.decode(p.substring(0, i), "UTF-8"), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
                }
            }
        }
        return q;
    }
}
