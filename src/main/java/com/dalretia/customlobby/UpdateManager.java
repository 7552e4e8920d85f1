/*
 * Keeps a downloadable Lua script bundle current under the app's files directory, and separately
 * checks whether a newer base app release exists. On each game resume, beginCheck hands check to a
 * single daemon worker thread. check fetches a JSON manifest, verifies its Ed25519 signature
 * against a bundled public key, compares versions and applies the Wi-Fi or metered-data policy.
 * downloadAndInstall then streams the zip, checks its size and SHA-256, unpacks it into staging
 * and renames that to the pending directory. Only initializeBeforeGame, on the next full start,
 * promotes pending to live, keeping the old copy as a backup it can restore. Static flags guarded
 * by LOCK, plus mode and status strings in shared preferences, coordinate the UI thread, the
 * worker and the dialogs.
 */
package com.dalretia.customlobby;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.EdDSAPublicKey;

import org.json.JSONObject;

/**
 * Static-only holder; the private constructor prevents instances, and all state lives in static
 * fields and shared preferences.
 */
final class UpdateManager {
    /**
     * Compared against the release feed's base_version and shown in the settings dialog.
     */
    static final String BASE_VERSION = "2.2.0";
    static final String WEBSITE = "https://updates.example/";

    private static final String TAG = "CustomLobby.Update";
    private static final String BASE_RELEASE_ENDPOINT =
            "https://updates.example/releases/latest.json";
    /**
     * Cap on the total bytes written while unpacking, summed across every entry: 128 MiB, or
     * 134,217,728 bytes.
     */
    private static final long MAX_EXPANDED_BYTES = 128L * 1024L * 1024L;
    /**
     * Counts every zip entry, directories included, before any filtering.
     */
    private static final int MAX_PAYLOAD_ENTRIES = 512;

    private static final String PREFS = "custom_lobby_updates";
    /**
     * Holds the version of the live remote directory; recovery may store an empty string here when
     * no live copy exists.
     */
    private static final String PREF_VERSION = "installed_version";
    private static final String PREF_MODE = "network_mode";
    private static final String PREF_STATUS = "status";
    /**
     * Rewritten whole by writeText as a single key line, either version= after activation or
     * pending_version= after a download.
     */
    private static final String STATE_FILE = "update-state.properties";
    private static final String ENDPOINT_FILE = "update-endpoint.cfg";
    private static final String PUBLIC_KEY_FILE = "update-public-key.b64";
    private static final String DEFAULT_ENDPOINT = "https://updates.example/anymod/stable/manifest.json";
    /**
     * Live bundle; PENDING_DIR waits for the next start, BACKUP_DIR keeps the prior live copy
     * during a swap, and STAGING_DIR receives a fresh unpack.
     */
    private static final String REMOTE_DIR = "remote";
    private static final String PENDING_DIR = "remote.pending";
    private static final String BACKUP_DIR = "remote.previous";
    private static final String STAGING_DIR = "update-staging";

    /**
     * These values double as indices into the labels array in showSettings, and the settings
     * choice index is saved directly as the mode, so their order must match that array.
     */
    private static final int MODE_WIFI_ONLY = 0;
    private static final int MODE_ANY_NETWORK = 1;
    private static final int MODE_DISABLED = 2;
    /**
     * Six hours, or 21,600,000 ms; both the script check and the base release check use it as
     * their throttle.
     */
    private static final long CHECK_INTERVAL_MS = 6L * 60L * 60L * 1000L;
    private static final int MAX_MANIFEST_BYTES = 64 * 1024;
    private static final long MAX_PAYLOAD_BYTES = 64L * 1024L * 1024L;
    /**
     * A manifest's min_bootstrap must equal this exactly; both lower and higher values are
     * rejected.
     */
    private static final int BOOTSTRAP_VERSION = 1;

    /**
     * One thread runs all checks and downloads in submission order, so two installs never touch
     * the staging or pending directories at once; the daemon flag keeps it from holding the
     * process open.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "anymod-update");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Dialogs must be shown on the main thread, so the worker posts them through this handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Guards initialized, checking and checkingBase; the volatile fields are also written outside
     * it.
     */
    private static final Object LOCK = new Object();

    private static boolean initialized;
    private static boolean checking;
    private static boolean checkingBase;
    /**
     * In-memory time of the last automatic check. Failure, offline and waiting-for-Wi-Fi paths
     * reset it to 0 so the next resume retries at once instead of waiting six hours.
     */
    private static volatile long lastAttempt;
    /**
     * Set when the mobile-data prompt is actually shown; a manual check clears it so the prompt
     * can appear again.
     */
    private static volatile boolean promptedThisProcess;
    private static volatile boolean promptedBaseThisProcess;

    private UpdateManager() {
    }

    /**
     * Runs its body once per process; later calls return at once. An interrupted swap from a
     * previous run is repaired first, then any pending bundle is promoted. Every failure is caught
     * and recorded as status, so startup continues with whatever live copy exists.
     */
    static void initializeBeforeGame(Context context) {
        synchronized (LOCK) {
            if (initialized) {
                return;
            }
            initialized = true;
            try {
                // Recovery must come first: it restores a backup left behind when a previous swap
                // died between its two renames, before a new swap starts.
                recoverInterruptedInstall(context);
                File root = new File(context.getFilesDir(), "custom_lobby");
                File pending = new File(root, PENDING_DIR);
                File remote = new File(root, REMOTE_DIR);
                File backup = new File(root, BACKUP_DIR);
                // A pending directory counts only if its .version file holds non-empty text, which
                // installZip writes before renaming staging to pending.
                String pendingVersion = readInstalledVersion(pending);
                if (pendingVersion.length() == 0) {
                    return;
                }
                // The backup slot must be empty before remote can be renamed into it; a leftover
                // that deleteTree could not remove aborts the swap.
                deleteTree(backup);
                if (backup.exists()) {
                    throw new IOException("cannot clear previous update");
                }
                // Two-step swap: live to backup, then pending to live. If the process dies between
                // them, recoverInterruptedInstall sees no live directory and renames the backup
                // back.
                if (remote.isDirectory() && !remote.renameTo(backup)) {
                    throw new IOException("cannot preserve current update");
                }
                if (!pending.renameTo(remote)) {
                    // Rolls the old live copy back before reporting the failure, so the game keeps
                    // a usable bundle.
                    if (backup.isDirectory()) {
                        backup.renameTo(remote);
                    }
                    throw new IOException("cannot activate pending update");
                }
                // The installed version is recorded in preferences and the state file only after
                // both renames succeeded.
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit()
                        .putString(PREF_VERSION, pendingVersion)
                        .apply();
                writeText(new File(root, STATE_FILE),
                        "version=" + pendingVersion + "\n");
                setStatus(context, "已启用版本 " + pendingVersion);
            } catch (Exception error) {
                Log.w(TAG, "update activation failed", error);
                setStatus(context, "更新启用失败，保留可用版本：" + error.getClass().getSimpleName());
            }
        }
    }

    /**
     * Called on every resume; both checks throttle themselves, so frequent resumes cost only a
     * preference read and a time comparison.
     */
    static void onGameActivityResumed(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        beginCheck(activity, false);
        beginBaseCheck(activity);
    }

    /**
     * Unlike the script check, this throttle is stored in preferences and so survives restarts.
     * The timestamp is written before the request, so even a failed check waits the full six
     * hours. For example, with base_check_at at 10:00, a resume at 15:59 returns and one at 16:01
     * proceeds.
     */
    private static void beginBaseCheck(Activity activity) {
        SharedPreferences prefs = activity.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long last = prefs.getLong("base_check_at", 0L);
        if (System.currentTimeMillis() - last < CHECK_INTERVAL_MS) {
            return;
        }
        synchronized (LOCK) {
            if (checkingBase) {
                return;
            }
            checkingBase = true;
        }
        prefs.edit().putLong("base_check_at", System.currentTimeMillis()).apply();
        EXECUTOR.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(
                        BASE_RELEASE_ENDPOINT).openConnection();
                // Redirects are not followed, so a 3xx answer is just a non-200 response and is
                // ignored silently.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(10000);
                connection.setRequestProperty("Accept", "application/json");
                try {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return;
                    }
                    // The release document is capped at 32 KiB; a larger body throws and is logged
                    // below.
                    byte[] bytes = readLimited(connection.getInputStream(), 32 * 1024);
                    JSONObject release = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                    String version = release.optString("base_version", "");
                    String url = release.optString("download_url", "");
                    // The version must be one to six dot-separated numbers, so "2.3" passes and
                    // "2.3-beta" fails. The download link must use HTTPS and be strictly newer:
                    // "2.2.1" against 2.2.0 compares as 1 and prompts, while "2.2.0" compares as 0
                    // and returns.
                    if (!version.matches("[0-9]{1,9}(\\.[0-9]{1,9}){0,5}")
                            || !url.startsWith("https://")
                            || compareVersions(version, BASE_VERSION) <= 0) {
                        return;
                    }
                    // Checked and set on the single worker thread, so the base prompt is posted at
                    // most once per process.
                    if (!promptedBaseThisProcess) {
                        promptedBaseThisProcess = true;
                        MAIN.post(() -> promptBaseUpdate(activity, version, url));
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Throwable error) {
                Log.w(TAG, "base release check failed", error);
            } finally {
                synchronized (LOCK) {
                    checkingBase = false;
                }
            }
        });
    }

    /**
     * Runs on the main thread and re-checks the activity, because it may have finished while the
     * request ran.
     */
    private static void promptBaseUpdate(Activity activity, String version, String url) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        showStyledDialog(new AlertDialog.Builder(activity)
                .setTitle("anymod 基座需要更新")
                .setMessage("官网检测到基座 v" + version
                        + "。基座更新包含原生界面、选择器或新入口，不能由 Lua 云更新替代。\n\n"
                        + "官网：" + WEBSITE)
                .setNegativeButton("稍后", null)
                .setPositiveButton("打开官网", (dialog, which) -> {
                    // ACTION_VIEW hands the URL to whatever app handles it. A missing handler
                    // surfaces as a RuntimeException, which is logged instead of crashing the
                    // game.
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (RuntimeException error) {
                        Log.w(TAG, "open base download failed", error);
                    }
                }));
    }

    /**
     * A manual check ignores the disabled mode and the six-hour throttle, but never starts while
     * another check is running. The condition groups as checking || (!manual && throttled).
     */
    private static void beginCheck(Activity activity, boolean manual) {
        Context context = activity.getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int mode = preferences.getInt(PREF_MODE, MODE_WIFI_ONLY);
        if (!manual && mode == MODE_DISABLED) {
            return;
        }
        synchronized (LOCK) {
            if (checking || !manual && System.currentTimeMillis() - lastAttempt < CHECK_INTERVAL_MS) {
                return;
            }
            if (manual) {
                // A manual check clears the flag so the mobile-data prompt can appear again in
                // this process.
                promptedThisProcess = false;
            }
            checking = true;
            // The time is stamped inside the lock, before the work is queued, so a second resume
            // right after this one is throttled.
            lastAttempt = System.currentTimeMillis();
        }
        setStatus(context, "正在检查更新");
        // Background work uses the application context; the activity is kept only for showing
        // dialogs.
        EXECUTOR.execute(() -> check(context, activity));
    }

    /**
     * Runs on the worker and always clears checking in finally. A missing or invalid manifest
     * becomes an exception caught below, which records the exception class as status and resets
     * the throttle.
     */
    private static void check(Context context, Activity activity) {
        try {
            NetworkKind networkKind = network(context);
            if (networkKind == NetworkKind.OFFLINE) {
                // Offline is not counted as an attempt, so the next resume tries again.
                lastAttempt = 0L;
                setStatus(context, "当前没有网络，稍后重试");
                return;
            }
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            int mode = prefs.getInt(PREF_MODE, MODE_WIFI_ONLY);
            JSONObject manifest = fetchManifest(context);
            if (manifest == null) {
                throw new IOException("manifest unavailable");
            }
            // The baseline is the newer of the downloaded-but-inactive version and the live one.
            // For example, pending "1.4" and live "1.3" give 1.4, so a manifest for 1.4 is not
            // downloaded twice. An empty pending string compares as 0 and loses to any live
            // version.
            String pendingVersion = readInstalledVersion(new File(
                    new File(context.getFilesDir(), "custom_lobby"), PENDING_DIR));
            String preparedVersion = prefs.getString(PREF_VERSION, "0");
            String currentVersion = compareVersions(pendingVersion, preparedVersion) > 0
                    ? pendingVersion : preparedVersion;
            if (!isNewer(manifest, currentVersion)) {
                setStatus(context, pendingVersion.length() > 0
                        ? "版本 " + pendingVersion + " 已下载，下次完整启动启用"
                        : "当前版本已是最新：" + preparedVersion);
                return;
            }
            long size = manifest.optLong("size", -1);
            String version = manifest.optString("version", "");
            if (version.length() == 0 || size < 0 || size > MAX_PAYLOAD_BYTES) {
                return;
            }
            // Unless mobile data is allowed, only a WIFI result may download. On a manual check
            // with the disabled mode, Wi-Fi still proceeds to the download.
            if (mode != MODE_ANY_NETWORK && networkKind != NetworkKind.WIFI) {
                lastAttempt = 0L;
                setStatus(context, "发现版本 " + version + "，等待 Wi-Fi 或允许使用流量");
                if (!promptedThisProcess) {
                    promptMobile(activity, manifest);
                }
                return;
            }
            // Runs synchronously on this worker, so checking stays true until the install finishes
            // or fails.
            downloadAndInstall(context, manifest);
        } catch (Throwable error) {
            Log.w(TAG, "update check failed", error);
            lastAttempt = 0L;
            setStatus(context, "更新检查失败：" + error.getClass().getSimpleName());
        } finally {
            synchronized (LOCK) {
                checking = false;
            }
        }
    }

    /**
     * Returns null for any non-200 status, which check turns into an exception. A body over 64 KiB
     * or a bad signature throws instead.
     */
    private static JSONObject fetchManifest(Context context) throws Exception {
        String endpoint = endpoint(context);
        if (!endpoint.startsWith("https://")) {
            throw new IOException("update endpoint must use HTTPS");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            byte[] bytes = readLimited(connection.getInputStream(), MAX_MANIFEST_BYTES);
            JSONObject manifest = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            if (!verifyManifest(context, manifest)) {
                throw new SecurityException("manifest signature invalid");
            }
            return manifest;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A missing or blank override file falls back to the default endpoint; surrounding whitespace
     * is trimmed.
     */
    private static String endpoint(Context context) throws IOException {
        File file = new File(new File(context.getFilesDir(), "custom_lobby"), ENDPOINT_FILE);
        if (!file.isFile()) {
            return DEFAULT_ENDPOINT;
        }
        String configured = readText(file).trim();
        return configured.length() != 0 ? configured : DEFAULT_ENDPOINT;
    }

    /**
     * Returns false if any field is missing or out of range, or if the signature does not match.
     * The digest is lowercased before both the format check and the signed text, so the signer
     * must sign lowercase hex.
     */
    private static boolean verifyManifest(Context context, JSONObject manifest) throws Exception {
        String version = manifest.optString("version", "");
        String payloadUrl = manifest.optString("payload_url", "");
        String sha256 = manifest.optString("sha256", "").toLowerCase(Locale.US);
        long size = manifest.optLong("size", -1);
        String signature = manifest.optString("signature", "");
        // An absent min_bootstrap defaults to 1 and is still part of the signed text.
        int bootstrap = manifest.optInt("min_bootstrap", BOOTSTRAP_VERSION);
        if (!version.matches("[0-9]{1,9}(\\.[0-9]{1,9}){0,5}")
                || payloadUrl.length() == 0
                || !payloadUrl.startsWith("https://")
                || !sha256.matches("[0-9a-f]{64}")
                || size < 0
                || signature.length() == 0
                || size > MAX_PAYLOAD_BYTES
                || bootstrap < BOOTSTRAP_VERSION
                || bootstrap > BOOTSTRAP_VERSION) {
            return false;
        }
        PublicKey key = readPublicKey(context);
        if (key == null) {
            return false;
        }
        // Signed text: version, min_bootstrap, payload URL, digest and size, one per line.
        String signed = version + "\n" +
                manifest.optInt("min_bootstrap", BOOTSTRAP_VERSION) + "\n" +
                payloadUrl + "\n" + sha256 + "\n" + size;
        // Ed25519 verification through the EdDSA library uses a SHA-512 digest. The signature is
        // decoded from Base64; malformed Base64 throws rather than returning false.
        EdDSAEngine engine = new EdDSAEngine(MessageDigest.getInstance("SHA-512"));
        engine.initVerify(key);
        engine.update(signed.getBytes(StandardCharsets.UTF_8));
        return engine.verify(Base64.decode(signature, Base64.DEFAULT));
    }

    /**
     * The asset holds Base64 text of an X.509-encoded public key, capped at 4 KiB before decoding.
     * A missing asset makes AssetManager.open throw, and that propagates to the caller.
     */
    private static PublicKey readPublicKey(Context context) throws Exception {
        byte[] encoded;
        try (InputStream input = context.getAssets().open("custom_lobby/" + PUBLIC_KEY_FILE)) {
            encoded = Base64.decode(readLimited(input, 4096), Base64.DEFAULT);
        }
        return new EdDSAPublicKey(new X509EncodedKeySpec(encoded));
    }

    /**
     * The dialog offers three choices: keep Wi-Fi only, allow mobile data and start the download
     * now, or turn automatic updates off. The download path runs downloadAndInstall on the worker
     * with this manifest, which verifies it again.
     */
    private static void promptMobile(Activity activity, JSONObject manifest) {
        MAIN.post(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // Set only when the dialog really shows, so a prompt dropped because the activity
            // finished can appear on a later check.
            promptedThisProcess = true;
            String version = manifest.optString("version", "未知");
            long size = manifest.optLong("size", 0);
            showStyledDialog(new AlertDialog.Builder(activity)
                    .setTitle("anymod 有新版本")
                    .setMessage("检测到版本 " + version + "（" + readable(size) + "）。"
                            + "当前使用移动数据。\n\n官网：" + WEBSITE)
                    .setNegativeButton("仅 Wi-Fi 自动更新",
                            (dialog, which) -> saveMode(activity, MODE_WIFI_ONLY))
                    .setNeutralButton("允许流量更新", (dialog, which) -> {
                        saveMode(activity, MODE_ANY_NETWORK);
                        EXECUTOR.execute(() -> downloadAndInstall(
                                activity.getApplicationContext(), manifest));
                    })
                    .setPositiveButton("关闭自动更新",
                            (dialog, which) -> saveMode(activity, MODE_DISABLED)));
        });
    }

    /**
     * apply writes asynchronously; later preference reads in this process already see the new
     * value.
     */
    private static void saveMode(Context context, int mode) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putInt(PREF_MODE, mode)
                .apply();
    }

    /**
     * Shows the last status, the current policy and the base version. The stored mode indexes
     * labels directly, so it must stay within 0 to 2.
     */
    static void showSettings(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String[] labels = new String[]{"仅 Wi-Fi 自动更新", "允许流量自动更新", "关闭自动更新"};
        String status = prefs.getString(PREF_STATUS, "尚未检查更新");
        showStyledDialog(new AlertDialog.Builder(activity)
                .setTitle("anymod 云端更新")
                .setMessage(status + "\n\n当前策略："
                        + labels[prefs.getInt(PREF_MODE, MODE_WIFI_ONLY)]
                        + "\n当前基座：v" + BASE_VERSION
                        + "\n官网：" + WEBSITE
                        + "\n更新下载完成后，下次完整启动游戏启用。")
                .setPositiveButton("检查更新", (dialog, which) -> beginCheck(activity, true))
                .setNeutralButton("网络设置", (dialog, which) -> showStyledDialog(new AlertDialog.Builder(activity)
                        .setTitle("启动更新策略")
                        .setSingleChoiceItems(labels, prefs.getInt(PREF_MODE, MODE_WIFI_ONLY),
                                (choiceDialog, choice) -> {
                                    // The list position is saved as the mode, matching
                                    // MODE_WIFI_ONLY, MODE_ANY_NETWORK and MODE_DISABLED in that
                                    // order.
                                    saveMode(activity, choice);
                                    choiceDialog.dismiss();
                                })
                        .setNegativeButton("取消", null)))
                .setNegativeButton("关闭", null));
    }

    /**
     * The dialog is shown first, and only then is the live dialog passed to AnyModUi.dialog.
     */
    private static void showStyledDialog(AlertDialog.Builder builder) {
        AnyModUi.dialog(builder.show());
    }

    /**
     * The single status line that showSettings displays; each call replaces the previous text.
     */
    private static void setStatus(Context context, String status) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(PREF_STATUS, status).apply();
    }

    /**
     * Reachable both from check and from the mobile-data prompt, so it re-verifies the manifest
     * and the network policy itself. Any error, including a missing JSON field, is caught, logged
     * and turned into status text, and lastAttempt is reset.
     */
    private static void downloadAndInstall(Context context, JSONObject manifest) {
        try {
            if (!verifyManifest(context, manifest)) {
                throw new SecurityException("manifest signature invalid");
            }
            if (network(context) != NetworkKind.WIFI
                    && context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                            .getInt(PREF_MODE, MODE_WIFI_ONLY) != MODE_ANY_NETWORK) {
                setStatus(context, "等待 Wi-Fi 后更新");
                lastAttempt = 0L;
                return;
            }
            String payloadUrl = manifest.getString("payload_url");
            if (!payloadUrl.startsWith("https://")) {
                throw new IOException("payload must use HTTPS");
            }
            long declaredSize = manifest.getLong("size");
            File temp = new File(new File(context.getFilesDir(), "custom_lobby"),
                    "update-payload.tmp");
            // The temporary payload is deleted whether the install succeeds or fails.
            try {
                String sha256 = download(context, payloadUrl, declaredSize, temp);
                // download returns lowercase hex; the comparison ignores case against the manifest
                // value.
                if (!sha256.equalsIgnoreCase(manifest.getString("sha256"))) {
                    throw new SecurityException("payload digest invalid");
                }
                installZip(context, temp, manifest.getString("version"));
            } finally {
                if (temp.exists() && !temp.delete()) {
                    Log.w(TAG, "cannot delete temporary payload");
                }
            }
        } catch (Throwable error) {
            Log.w(TAG, "update install failed", error);
            lastAttempt = 0L;
            setStatus(context, "更新下载失败，保留当前版本：" + error.getClass().getSimpleName());
        }
    }

    /**
     * Streams the body into temp while hashing it, and returns the SHA-256 as lowercase hex. The
     * policy is re-checked on every chunk, so losing Wi-Fi mid-transfer aborts unless mobile data
     * is allowed.
     */
    private static String download(Context context, String payloadUrl, long declaredSize, File temp)
            throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(payloadUrl).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            File parent = temp.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("cannot create payload directory");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long downloaded = 0L;
            try (InputStream input = new BufferedInputStream(connection.getInputStream());
                    OutputStream output = new BufferedOutputStream(new FileOutputStream(temp))) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Stop if the network or the user's policy no longer allows the download.
                    if (network(context) != NetworkKind.WIFI
                            && context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                                    .getInt(PREF_MODE, MODE_WIFI_ONLY) != MODE_ANY_NETWORK) {
                        throw new IOException("network policy changed during download");
                    }
                    downloaded += count;
                    // Stops as soon as the byte count passes the declared size. For example, with
                    // 1000 declared, byte 1001 throws here, while a body of 900 bytes fails the
                    // equality check after the loop.
                    if (downloaded > MAX_PAYLOAD_BYTES || downloaded > declaredSize) {
                        throw new IOException("payload too large");
                    }
                    digest.update(buffer, 0, count);
                    output.write(buffer, 0, count);
                }
            }
            if (downloaded != declaredSize) {
                throw new IOException("payload size mismatch");
            }
            // The digest covers exactly the bytes written to temp.
            return hex(digest.digest());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Unpacks into a fresh staging directory, writes its .version, then renames staging over
     * pending. A half-written unpack therefore never looks pending, and a newer download replaces
     * an older pending one.
     */
    private static void installZip(Context context, File zip, String version) throws Exception {
        File root = new File(context.getFilesDir(), "custom_lobby");
        File staging = new File(root, STAGING_DIR);
        File pending = new File(root, PENDING_DIR);
        deleteTree(staging);
        // mkdirs returns false when the directory already exists, hence the isDirectory fallback.
        if (!staging.mkdirs() && !staging.isDirectory()) {
            throw new IOException("cannot create staging");
        }
        unpack(zip, staging);
        // Entry names must start with lua/customlobby/, so the zip itself can never supply this
        // top-level .version file.
        writeText(new File(staging, ".version"), version + "\n");
        deleteTree(pending);
        // If pending still exists after deleteTree, its deletion failed and the rename would not
        // be safe.
        if (pending.exists() || !staging.renameTo(pending)) {
            throw new IOException("cannot prepare update");
        }
        writeText(new File(root, STATE_FILE), "pending_version=" + version + "\n");
        setStatus(context, "版本 " + version + " 已下载，下次完整启动启用");
    }

    /**
     * If the live directory is missing but a backup exists, the backup becomes live again.
     * Leftover staging is removed, and the recorded version is re-read from the live directory, so
     * an empty string results when none exists.
     */
    private static void recoverInterruptedInstall(Context context) {
        File root = new File(context.getFilesDir(), "custom_lobby");
        File staging = new File(root, STAGING_DIR);
        File remote = new File(root, REMOTE_DIR);
        File backup = new File(root, BACKUP_DIR);
        if (!remote.isDirectory() && backup.isDirectory() && !backup.renameTo(remote)) {
            Log.w(TAG, "cannot restore previous update");
        }
        if (staging.exists()) {
            deleteTree(staging);
        }
        String remoteVersion = readInstalledVersion(remote);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(PREF_VERSION, remoteVersion)
                .apply();
    }

    /**
     * Accepts only flat lowercase Lua files under lua/customlobby/. For example,
     * lua/customlobby/menu_ui.lua passes, while Menu.lua, a subfolder, runtimehooks.lua or a
     * repeated name throw. Backslashes are turned into slashes before matching. Any rejection
     * aborts the whole package; files already written stay in staging, which the next install or
     * recovery deletes.
     */
    private static void unpack(File zip, File target) throws IOException {
        ZipInputStream input = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
        try {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            long total = 0L;
            HashSet<String> seen = new HashSet<>();
            int entries = 0;
            while ((entry = input.getNextEntry()) != null) {
                entries += 1;
                if (entries > MAX_PAYLOAD_ENTRIES) {
                    throw new IOException("too many update entries");
                }
                if (entry.isDirectory()) {
                    continue;
                }
                String name = entry.getName().replace('\\', '/');
                if (!name.matches("lua/customlobby/[a-z0-9_]+\\.lua")
                        || name.endsWith("/runtimehooks.lua")
                        || !seen.add(name)) {
                    throw new IOException("unsupported update entry");
                }
                if (name.length() == 0
                        || name.startsWith("/")
                        || name.contains("../")
                        || name.contains("\\")
                        || name.equals(".")
                        || name.startsWith("META-INF/")) {
                    throw new IOException("unsafe update path");
                }
                // Resolves the canonical target and requires it to lie inside the staging
                // directory.
                File output = new File(target, name).getCanonicalFile();
                if (!output.getPath()
                        .startsWith(target.getCanonicalPath() + File.separator)) {
                    throw new IOException("unsafe update path");
                }
                File parent = output.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("cannot create update directory");
                }
                try (OutputStream writer = new BufferedOutputStream(new FileOutputStream(output))) {
                    int count;
                    // The size counter runs across all files, so the 128 MiB cap applies to the
                    // package as a whole.
                    while ((count = input.read(buffer)) != -1) {
                        total += count;
                        if (total > MAX_EXPANDED_BYTES) {
                            throw new IOException("expanded update too large");
                        }
                        writer.write(buffer, 0, count);
                    }
                }
            }
            // A zip with only directories, or no entries at all, is refused.
            if (seen.isEmpty()) {
                throw new IOException("empty update package");
            }
        } finally {
            input.close();
        }
    }

    /**
     * Returns false when the manifest has no version at all.
     */
    private static boolean isNewer(JSONObject manifest, String current) {
        String version = manifest.optString("version", "");
        return version.length() > 0 && compareVersions(version, current) > 0;
    }

    /**
     * Splits on dots and hyphens and treats missing parts as 0, so "1.2" equals "1.2.0" and "1.10"
     * beats "1.9". A null second argument acts like "0".
     */
    private static int compareVersions(String first, String second) {
        String[] left = first.split("[.-]");
        String[] right = second == null ? new String[0] : second.split("[.-]");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int a = i < left.length ? number(left[i]) : 0;
            int b = i < right.length ? number(right[i]) : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Keeps the leading digits only, so "3beta" reads as 3. Text with no leading digit, or digits
     * beyond int range, reads as 0.
     */
    private static int number(String value) {
        try {
            return Integer.parseInt(value.replaceAll("[^0-9].*", ""));
        } catch (RuntimeException error) {
            return 0;
        }
    }

    /**
     * WIFI means an unmetered Wi-Fi or Ethernet connection; metered Wi-Fi and every other
     * connected type count as MOBILE.
     */
    private static NetworkKind network(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return NetworkKind.OFFLINE;
        }
        NetworkInfo active = manager.getActiveNetworkInfo();
        if (active == null || !active.isConnected()) {
            return NetworkKind.OFFLINE;
        }
        return !manager.isActiveNetworkMetered() && (active.getType() == ConnectivityManager.TYPE_WIFI
                || active.getType() == ConnectivityManager.TYPE_ETHERNET)
                        ? NetworkKind.WIFI : NetworkKind.MOBILE;
    }

    /**
     * Binary units with one decimal: 1536 gives "1.5 KB", 5,242,880 gives "5.0 MB".
     */
    private static String readable(long bytes) {
        if (bytes < 1024L) {
            return bytes + " B";
        }
        if (bytes < 1024L * 1024L) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        }
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * Reads to end of stream, and throws as soon as the total exceeds limit; a body exactly at the
     * limit is accepted. The stream is not closed here.
     */
    private static byte[] readLimited(InputStream input, long limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        long total = 0L;
        while ((count = input.read(buffer)) != -1) {
            total += count;
            if (total > limit) {
                throw new IOException("response too large");
            }
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * Reads the whole file as UTF-8 text, up to 64 KiB.
     */
    private static String readText(File file) throws IOException {
        try (FileInputStream input = new FileInputStream(file)) {
            return new String(readLimited(input, 64 * 1024), StandardCharsets.UTF_8);
        }
    }

    /**
     * Writes a .tmp sibling first, then removes the old file and renames the temporary file into
     * place. The delete comes first because File.renameTo is not guaranteed to replace an existing
     * target.
     */
    private static void writeText(File file, String text) throws IOException {
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(tmp)) {
            output.write(text.getBytes(StandardCharsets.UTF_8));
        }
        if (file.exists() && !file.delete()) {
            throw new IOException("cannot replace " + file);
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("cannot publish " + file);
        }
    }

    /**
     * Deletes depth-first, children before their parent. Failures are only logged, so callers that
     * depend on removal check exists afterwards.
     */
    private static void deleteTree(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        if (!file.delete()) {
            Log.w(TAG, "cannot delete " + file);
        }
    }

    /**
     * Returns the trimmed .version text, or an empty string when the file is missing or cannot be
     * read.
     */
    private static String readInstalledVersion(File directory) {
        File version = new File(directory, ".version");
        if (!version.isFile()) {
            return "";
        }
        try {
            return readText(version).trim();
        } catch (IOException error) {
            return "";
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Masking with 0xff stops sign extension, so byte -1 becomes "ff" rather than a longer
            // negative hex form.
            result.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return result.toString();
    }

    /**
     * Result of network; WIFI also covers unmetered Ethernet.
     */
    private enum NetworkKind {
        OFFLINE,
        WIFI,
        MOBILE
    }
}
