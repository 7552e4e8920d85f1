// Stand-ins for the game's own server on 127.0.0.1 at the port of local-account/config.json, over
// HTTPS with a self-signed certificate for 127.0.0.1 (game-server.p12) that the test JVM trusts:
// - /api/register and /api/login_check: a plain stand-in of the account service (sign-in is not
//   rebuilt): accounts and passwords in memory, remembered logins as tokens it issues and revokes.
// - /release/: a small working replacement of the release server: it builds a release from the
//   files it is given, signs the payload with RSA-SHA256 with its own key
//   (release-private-key.b64) and serves the envelope and the prepared files.
// main() starts it on its own: mvn -q test-compile exec:exec -Dstart.main=host.GameServer
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GameServer implements AutoCloseable {
    public static final int PORT = 18080;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpsServer server;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, List<String>> history = new HashMap<>();
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    private String envelope;
    /** The base resource version that the next release is signed for. */
    public volatile int baseResourceVersion = 1;

    public GameServer() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(UpdateSite.tls("game-server.p12")));
        server.createContext("/", this::serve);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer();
        Map<String, byte[]> builtin = new LinkedHashMap<>();
        builtin.put("package/alpha.png", "alpha r1\n".getBytes(StandardCharsets.UTF_8));
        builtin.put("package/beta.png", "beta r1\n".getBytes(StandardCharsets.UTF_8));
        server.release(1, 1, builtin);
        System.out.println("game server on 127.0.0.1:" + PORT + "; Ctrl-C stops it");
        Thread.currentThread().join();
    }

    /**
     * Publishes a release of the files (path to bytes): each file's length, md5 and sha256, and
     * the md5 of the versions that earlier releases gave it as its predecessors.
     */
    public synchronized void release(int revision, int resourceVersion, Map<String, byte[]> content)
            throws Exception {
        JSONArray list = new JSONArray();
        JSONObject predecessors = new JSONObject();
        for (Map.Entry<String, byte[]> file : content.entrySet()) {
            String md5 = hex("MD5", file.getValue());
            list.put(new JSONObject().put("path", file.getKey())
                    .put("bytes", file.getValue().length).put("md5", md5)
                    .put("sha256", hex("SHA-256", file.getValue())));
            List<String> earlier = history.computeIfAbsent(file.getKey(), key -> new ArrayList<>());
            List<String> before = new ArrayList<>(earlier);
            before.remove(md5);
            predecessors.put(file.getKey(), new JSONArray(before));
            if (!earlier.contains(md5)) earlier.add(md5);
            files.put("/release/prepared/r" + revision + "/" + file.getKey(), file.getValue());
        }
        byte[] payload = new JSONObject().put("schemaVersion", 1).put("minimumApkVersion", 1)
                .put("baseResourceVersion", baseResourceVersion).put("resourceVersion", resourceVersion)
                .put("revision", revision).put("files", list).put("predecessors", predecessors)
                .toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getMimeDecoder().decode(Files.readAllBytes(
                        Paths.get("stubs/host/release-private-key.b64"))))));
        signer.update(payload);
        envelope = new JSONObject().put("algorithm", "RSA-SHA256")
                .put("payload", Base64.getEncoder().encodeToString(payload))
                .put("signature", Base64.getEncoder().encodeToString(signer.sign())).toString();
    }

    /** Serves other bytes for a prepared file than the release declares. */
    public void serve(int revision, String path, byte[] content) {
        files.put("/release/prepared/r" + revision + "/" + path, content);
    }

    /** Replaces the envelope's signature with one over other bytes. */
    public synchronized void forgeSignature() throws Exception {
        JSONObject forged = new JSONObject(envelope);
        byte[] signature = Base64.getDecoder().decode(forged.getString("signature"));
        signature[0] ^= 1;
        envelope = forged.put("signature", Base64.getEncoder().encodeToString(signature)).toString();
    }

    /** Forgets every remembered login, as a server restart or expiry would. */
    public void revokeAll() {
        tokens.clear();
    }

    /** How many requests asked for paths starting with the prefix. */
    public int requests(String prefix) {
        int count = 0;
        for (Map.Entry<String, AtomicInteger> entry : requests.entrySet()) {
            if (entry.getKey().startsWith(prefix)) count += entry.getValue().get();
        }
        return count;
    }

    private static String hex(String algorithm, byte[] value) throws Exception {
        StringBuilder text = new StringBuilder();
        for (byte item : MessageDigest.getInstance(algorithm).digest(value)) {
            text.append(String.format(Locale.US, "%02x", item & 0xff));
        }
        return text.toString();
    }

    private static String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        StringBuilder text = new StringBuilder();
        for (byte item : value) text.append(String.format(Locale.US, "%02x", item & 0xff));
        return text.toString();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.computeIfAbsent(path, key -> new AtomicInteger()).incrementAndGet();
        int status = 200;
        byte[] answer;
        try {
            if ("/release/envelope.json".equals(path)) {
                answer = envelope == null ? null : envelope.getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/release/")) {
                answer = files.get(path);
            } else if ("/api/register".equals(path) || "/api/login_check".equals(path)) {
                JSONObject result = account(path, new JSONObject(body));
                if (!result.getBoolean("ok")) status = 400;
                answer = result.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                answer = null;
            }
        } catch (Exception error) {
            status = 400;
            answer = "{\"ok\":false,\"error\":\"bad_request\"}".getBytes(StandardCharsets.UTF_8);
        }
        if (answer == null) status = 404;
        exchange.sendResponseHeaders(status, answer == null ? -1 : answer.length);
        try (OutputStream output = exchange.getResponseBody()) {
            if (answer != null) output.write(answer);
        }
    }

    private JSONObject account(String path, JSONObject request) throws Exception {
        String account = request.getString("account");
        String password = request.getString("password");
        if (path.endsWith("/register")) {
            if (passwords.putIfAbsent(account, password) != null) return failure("account_exists");
            return new JSONObject().put("ok", true);
        }
        if ("forget".equals(request.optString("action"))) {
            tokens.remove(password);
            return new JSONObject().put("ok", true);
        }
        boolean known = request.optBoolean("resume")
                ? account.equals(tokens.get(password))
                : password.equals(passwords.get(account));
        if (!known) return failure("invalid_credentials");
        String deviceId = request.optBoolean("resume") ? password.split("\\.")[1]
                : request.optString("deviceId");
        if (!deviceId.matches("[0-9a-f]{32}")) deviceId = randomHex(16);
        String token = request.optBoolean("resume") ? password
                : "drc-r1." + deviceId + "." + randomHex(32);
        tokens.put(token, account);
        return new JSONObject().put("ok", true).put("username", account)
                .put("remembered", new JSONObject().put("token", token).put("deviceId", deviceId)
                        .put("expiresAt", System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
    }

    private static JSONObject failure(String code) throws Exception {
        return new JSONObject().put("ok", false).put("error", code);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
