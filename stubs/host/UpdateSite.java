// Small working replacement of the add-on's cloud update site: HTTPS on 127.0.0.1 (port 443, the
// name updates.example is mapped to it by the test JVM's hosts file) with a self-signed
// certificate that the test JVM trusts. It zips the lua files it is given, and serves a manifest
// signed with its own Ed25519 key over version, min_bootstrap, payload_url, sha256 and size, the
// payload, and releases/latest.json.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateSite implements AutoCloseable {
    public static final String ORIGIN = "https://updates.example";
    public static final String MANIFEST_URL = ORIGIN + "/anymod/manifest.json";
    private static final String STUBS = "stubs/host/";

    private final HttpsServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();

    public UpdateSite() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls("update-site.p12")));
        server.createContext("/", this::serve);
        server.start();
    }

    /** TLS with the self-signed certificate of a keystore in stubs/host (test trust.p12 trusts it). */
    static SSLContext tls(String keystore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Paths.get(STUBS + keystore))) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        return tls;
    }

    /**
     * Publishes a release: the payload zips the given entries (name to text, normally
     * lua/customlobby/<name>.lua), and the manifest is signed over what is served. A field in
     * changes replaces the signed one afterwards, as a tampered manifest would.
     */
    public void release(String version, Map<String, String> entries, Map<String, Object> changes)
            throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream output = new ZipOutputStream(zip)) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                output.putNextEntry(new ZipEntry(entry.getKey()));
                output.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                output.closeEntry();
            }
        }
        byte[] payload = zip.toByteArray();
        String payloadUrl = ORIGIN + "/anymod/payload-" + version + ".zip";
        StringBuilder digest = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(payload)) {
            digest.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        String signed = version + "\n1\n" + payloadUrl + "\n" + digest + "\n" + payload.length;
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getMimeDecoder().decode(Files.readAllBytes(
                        Paths.get(STUBS + "update-private-key.b64"))))));
        signer.update(signed.getBytes(StandardCharsets.UTF_8));
        org.json.JSONObject manifest = new org.json.JSONObject()
                .put("version", version).put("min_bootstrap", 1).put("payload_url", payloadUrl)
                .put("sha256", digest.toString()).put("size", payload.length)
                .put("signature", Base64.getEncoder().encodeToString(signer.sign()));
        for (Map.Entry<String, Object> change : changes.entrySet()) {
            manifest.put(change.getKey(), change.getValue());
        }
        files.put("/anymod/payload-" + version + ".zip", payload);
        files.put("/anymod/manifest.json", manifest.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Publishes releases/latest.json for the base (the app itself). */
    public void base(String version, String downloadUrl) throws Exception {
        files.put("/releases/latest.json", new org.json.JSONObject().put("base_version", version)
                .put("download_url", downloadUrl).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** How many requests asked for the path. */
    public int requests(String path) {
        AtomicInteger count = requests.get(path);
        return count == null ? 0 : count.get();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.computeIfAbsent(path, ignored -> new AtomicInteger()).incrementAndGet();
        byte[] body = files.get(path);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            if (body != null) output.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
