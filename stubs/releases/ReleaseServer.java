/*
 * Stand-in for the releases origin (https://clinicly.example/releases/), used by the tests and
 * runnable by hand. It signs the index and manifest with the stand-in release key in
 * stubs/release-signing-key.b64 (line 1: PKCS#8 private key, line 2: its SubjectPublicKeyInfo,
 * the key ShellPolicy lists), builds the stored zip, and serves the files over HTTPS on port 443
 * of this machine, answering "Range: bytes=N-" with 206. The TLS certificate, the trust store and
 * the hosts file that point clinicly.example at this machine are made under target/stub; the
 * test JVM is started with them (see pom.xml). Binding port 443 needs root.
 */
package releases;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReleaseServer implements Closeable {

    public static final String HOST = "clinicly.example";
    static final File TLS_DIR = new File("target/stub");

    /** One published bundle and the index that offers it. */
    public static final class Release {
        public String bundleId = "1.0.0-b2";
        public long bundleSeq = 2;
        public final Map<String, byte[]> files = new TreeMap<>();
        public long indexSeq = 1;
        public long minShell = 0;
        public boolean otaDisabled;
        public final List<String> revoked = new ArrayList<>();
        public long expiresAt = System.currentTimeMillis() / 1000L + 86400L;
    }

    private final File root;
    private final HttpsServer server;
    /** Requests seen, as "METHOD path [range]". */
    public final List<String> requests = new ArrayList<>();

    private ReleaseServer(File root) throws Exception {
        this.root = root;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        server.createContext("/releases/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring("/releases/".length());
            String range = exchange.getRequestHeaders().getFirst("Range");
            synchronized (requests) {
                requests.add(exchange.getRequestMethod() + " " + path + (range == null ? "" : " " + range));
            }
            File f = new File(root, path);
            if (path.contains("..") || !f.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(f.toPath());
            int status = 200;
            if (range != null && range.matches("bytes=\\d+-")) {
                int from = Integer.parseInt(range.substring(6, range.length() - 1));
                if (from < body.length) {
                    exchange.getResponseHeaders().set("Content-Range",
                            "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                    byte[] rest = new byte[body.length - from];
                    System.arraycopy(body, from, rest, 0, rest.length);
                    body = rest;
                    status = 206;
                }
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Serves root (which holds bundles/...) until closed. */
    public static ReleaseServer start(File root) throws Exception {
        return new ReleaseServer(root);
    }

    public File root() {
        return root;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Writes the zip, the signed manifest and the signed index that offers the release. */
    public void publish(Release r) throws Exception {
        String dir = "bundles/" + r.bundleId + "/";
        byte[] zip = zip(r.files);
        StringBuilder files = new StringBuilder();
        long total = 0;
        for (Map.Entry<String, byte[]> e : r.files.entrySet()) {
            if (files.length() > 0) files.append(',');
            files.append("{\"path\":").append(quote(e.getKey()))
                    .append(",\"sha256\":\"").append(sha256(e.getValue()))
                    .append("\",\"bytes\":").append(e.getValue().length).append('}');
            total += e.getValue().length;
        }
        String manifest = "{\"type\":\"manifest\",\"format\":1,\"bundle_id\":" + quote(r.bundleId)
                + ",\"bundle_seq\":" + r.bundleSeq + ",\"idb_schema\":1,\"min_shell\":{\"android\":"
                + r.minShell + "},\"zip_sha256\":\"" + sha256(zip) + "\",\"zip_bytes\":" + zip.length
                + ",\"files\":[" + files + "],\"file_count\":" + r.files.size()
                + ",\"total_bytes\":" + total + "}";
        byte[] manifestEnvelope = sign(manifest);
        write(dir + "bundle.zip", zip);
        write(dir + "manifest.signed.json", manifestEnvelope);
        StringBuilder revoked = new StringBuilder();
        for (String id : r.revoked) revoked.append(revoked.length() > 0 ? "," : "").append(quote(id));
        long now = System.currentTimeMillis() / 1000L;
        String index = "{\"type\":\"index\",\"format\":1,\"seq\":" + r.indexSeq + ",\"issued_at\":" + now
                + ",\"expires_at\":" + r.expiresAt + ",\"ota_disabled\":" + r.otaDisabled
                + ",\"revoked\":[" + revoked + "],\"platforms\":{\"android\":{\"bundle_id\":"
                + quote(r.bundleId) + ",\"bundle_seq\":" + r.bundleSeq + ",\"manifest_path\":\""
                + dir + "manifest.signed.json\",\"manifest_sha256\":\"" + sha256(manifestEnvelope)
                + "\",\"zip_path\":\"" + dir + "bundle.zip\",\"zip_sha256\":\"" + sha256(zip)
                + "\",\"zip_bytes\":" + zip.length + ",\"min_shell\":" + r.minShell + "}}}";
        write("bundles/index.signed.json", sign(index));
    }

    private void write(String path, byte[] data) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    /** A stored zip: sizes and CRC set up front, so no data descriptors are written. */
    static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(buf)) {
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                CRC32 crc = new CRC32();
                crc.update(e.getValue());
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(e.getValue().length);
                entry.setCompressedSize(e.getValue().length);
                entry.setCrc(crc.getValue());
                z.putNextEntry(entry);
                z.write(e.getValue());
                z.closeEntry();
            }
        }
        return buf.toByteArray();
    }

    /** The signed envelope: payload in base64 and one ECDSA P-256 signature over it. */
    static byte[] sign(String payload) throws Exception {
        List<String> key = Files.readAllLines(new File("stubs/release-signing-key.b64").toPath());
        PrivateKey priv = KeyFactory.getInstance("EC")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key.get(0).trim())));
        byte[] spki = Base64.getDecoder().decode(key.get(1).trim());
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(priv);
        s.update(bytes);
        String env = "{\"format\":\"vallavo-signed/1\",\"payload\":\""
                + Base64.getEncoder().encodeToString(bytes) + "\",\"sigs\":[{\"kid\":\""
                + sha256(spki).substring(0, 16) + "\",\"alg\":\"ecdsa-p256-sha256-der\",\"sig\":\""
                + Base64.getEncoder().encodeToString(s.sign()) + "\"}]}";
        return env.getBytes(StandardCharsets.UTF_8);
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Makes the server's certificate for clinicly.example, a trust store holding it, and a hosts
     * file naming this machine for clinicly.example and localhost, once; the test JVM's
     * javax.net.ssl.trustStore and jdk.net.hosts.file point at the last two.
     */
    public static synchronized void prepareTls() throws Exception {
        File ks = new File(TLS_DIR, "server.p12");
        File trust = new File(TLS_DIR, "trust.p12");
        File hosts = new File(TLS_DIR, "hosts");
        TLS_DIR.mkdirs();
        if (!hosts.isFile()) {
            Files.write(hosts.toPath(), ("127.0.0.1 " + HOST + "\n127.0.0.1 localhost\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        if (ks.isFile() && trust.isFile()) return;
        ks.delete();
        trust.delete();
        File cert = new File(TLS_DIR, "server.cer");
        keytool("-genkeypair", "-alias", "stub", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-validity", "3650",
                "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "changeit");
        keytool("-exportcert", "-alias", "stub", "-keystore", ks.getPath(), "-storepass", "changeit",
                "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.getPath(),
                "-keystore", trust.getPath(), "-storetype", "PKCS12", "-storepass", "changeit");
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + "/bin/keytool");
        for (String a : args) cmd.add(a);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) throw new IOException("keytool: " + new String(out, StandardCharsets.UTF_8));
    }

    private static SSLContext serverContext() throws Exception {
        prepareTls();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(TLS_DIR, "server.p12"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** By hand: ReleaseServer DIR publishes DIR/public as bundle 1.0.0-b2 under DIR and serves it. */
    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        Release r = new Release();
        File pub = new File(dir, "public");
        for (File f : pub.listFiles()) if (f.isFile()) r.files.put(f.getName(), Files.readAllBytes(f.toPath()));
        ReleaseServer s = start(dir);
        s.publish(r);
        System.out.println("serving https://" + HOST + "/releases/ from " + dir);
    }
}
