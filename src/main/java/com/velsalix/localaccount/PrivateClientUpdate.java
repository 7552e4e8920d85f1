/*
 * Downloads a signed release manifest, checks it against the bundled config and any retained
 * earlier manifest, then caches per revision only those package images whose content differs from
 * the built-in copy. prepare drives the whole flow: it fetches the envelope with open and read,
 * and validates it with verified, which calls ReleaseSignature. It rejects downgrades, downloads
 * and hashes each changed file, and then persists the manifest and envelope with save. Progress is
 * polled for cancellation and fed percentages throughout.
 */
package com.velsalix.localaccount;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PrivateClientUpdate {
    /**
     * alive is polled on every downloaded chunk and once before anything is committed; false
     * aborts with a "cancelled" IOException. changed gets 0 to 99 while downloading, and 100 only
     * after success.
     */
    public interface Progress { boolean alive(); void changed(int percent); }
    private final JSONObject config; private final int apk; private final Progress progress; private final File root;
    public PrivateClientUpdate(Context context, JSONObject config, int apk, Progress progress) { this.config = config; this.apk = apk; this.progress = progress; this.root = new File(context.getFilesDir(), "local-account/hot-update"); }
    /**
     * Fails as soon as the accumulated size would pass limit; with limit 32, a 40-byte file throws
     * on the first read. The stream is closed in every case, so callers pass a freshly opened one.
     */
    private static String read(InputStream input, int limit) throws Exception { try { ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int length; while ((length = input.read(buffer)) != -1) { if (out.size() + length > limit) throw new IOException("manifest too large"); out.write(buffer, 0, length);} return new String(out.toByteArray(), "UTF-8"); } finally { input.close(); } }
    /**
     * Produces 64 lowercase hex characters, the same form the manifest's sha256 fields are matched
     * against.
     */
    private static String digest(File file) throws Exception { MessageDigest digest = MessageDigest.getInstance("SHA-256"); FileInputStream input = new FileInputStream(file); try { byte[] buffer = new byte[65536]; int length; while ((length = input.read(buffer)) != -1) digest.update(buffer, 0, length);} finally { input.close(); } StringBuilder text = new StringBuilder(); for (byte item : digest.digest()) text.append(String.format(Locale.US, "%02x", item & 255)); return text.toString(); }
    /**
     * A freshly fetched manifest must reach the current resourceVersion from config.
     */
    private JSONObject verified(String envelopeText) throws Exception { return verified(envelopeText, false); }
    // A retained envelope only has to be at or above the base resource version, not the current one;
    // one retained for another base (before an app update) is null and sets no floor.
    private JSONObject verified(String envelopeText, boolean retained) throws Exception { JSONObject envelope = new JSONObject(envelopeText); if (!"RSA-SHA256".equals(envelope.getString("algorithm"))) throw new IOException("unsupported signature"); byte[] payload = Base64.decode(envelope.getString("payload"), Base64.DEFAULT); if (!ReleaseSignature.verify(Base64.decode(config.getString("publicKey"), Base64.DEFAULT), payload, Base64.decode(envelope.getString("signature"), Base64.DEFAULT))) throw new IOException("release signature rejected"); JSONObject manifest = new JSONObject(new String(payload, "UTF-8")); if (retained && manifest.getInt("baseResourceVersion") != config.getInt("baseResourceVersion")) return null; if (manifest.getInt("schemaVersion") != 1 || manifest.getInt("minimumApkVersion") > apk || manifest.getInt("baseResourceVersion") != config.getInt("baseResourceVersion") || manifest.getInt("resourceVersion") < config.getInt(retained ? "baseResourceVersion" : "resourceVersion") || manifest.getInt("resourceVersion") > 999999 || manifest.getInt("revision") < 1 || manifest.getInt("revision") > 1000000 || manifest.getInt("minimumApkVersion") < 1) throw new IOException("incompatible release"); return manifest; }
    /**
     * Redirects are not followed, so a 3xx reply shows up as a non-200 code, which callers reject.
     */
    private HttpURLConnection open(String url) throws Exception { HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(8000); connection.setReadTimeout(15000); connection.setUseCaches(false); return connection; }
    /**
     * Writes and syncs a sibling .tmp file before renaming it over target, so an interrupted write
     * leaves the previous target in place.
     */
    private static void save(File target, String text) throws Exception { File parent = target.getParentFile(); if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("cache unavailable"); File part = new File(parent, target.getName() + ".tmp"); FileOutputStream output = new FileOutputStream(part); try { output.write(text.getBytes("UTF-8")); output.flush(); output.getFD().sync(); } finally { output.close(); } if (!part.renameTo(target)) throw new IOException("cache commit failed"); }
    /**
     * The remote revision must be at least the larger of builtinRevision and the revision of a
     * retained envelope that still matches this base; with built 3, retained 5 and remote 4, it
     * throws a downgrade error. The file list must name exactly the built-in paths, each once.
     * Each file must match package/<letters>.png, be sized 1 byte to 128 MiB, and carry hex md5
     * and sha256 plus at most 128 hex predecessor hashes, and all files together may total at most
     * 256 MiB.
     */
    public boolean prepare() throws Exception { HttpURLConnection manifest = open(config.getString("manifestUrl")); String envelopeText; try { if (manifest.getResponseCode() != 200) throw new IOException("release unavailable"); envelopeText = read(manifest.getInputStream(), 131072); } finally { manifest.disconnect(); } JSONObject signed = verified(envelopeText); int remote = signed.getInt("revision"), built = config.getInt("builtinRevision"); File retainedEnvelope = new File(root, "verified-envelope.json"); int retained = built; if (retainedEnvelope.isFile()) { String oldEnvelopeText = read(new FileInputStream(retainedEnvelope), 131072); JSONObject old = verified(oldEnvelopeText, true); if (old != null) retained = Math.max(built, old.getInt("revision")); } if (remote < retained) throw new IOException("release downgrade rejected"); JSONArray builtinFiles = config.getJSONArray("builtinFiles"), files = signed.getJSONArray("files"); Map<String, JSONObject> catalog = new HashMap<>(); for (int i=0; i<builtinFiles.length(); i++) { JSONObject item = builtinFiles.getJSONObject(i); catalog.put(item.getString("path"), item); } if (files.length() != catalog.size()) throw new IOException("package set differs"); Set<String> paths = new HashSet<>(); long total = 0, done = 0; for (int i=0; i<files.length(); i++) { JSONObject item = files.getJSONObject(i); String path = item.getString("path"); long bytes = item.getLong("bytes"); if (!catalog.containsKey(path) || !paths.add(path) || !path.matches("package/[a-z]+\\.png") || bytes <= 0 || bytes > 134217728 || !item.getString("md5").matches("[0-9a-f]{32}") || !item.getString("sha256").matches("[0-9a-f]{64}")) throw new IOException("package metadata differs"); JSONArray predecessors = signed.getJSONObject("predecessors").getJSONArray(path); if (predecessors.length() > 128) throw new IOException("predecessor set differs"); for (int j=0; j<predecessors.length(); j++) if (!predecessors.getString(j).matches("[0-9a-f]{32}")) throw new IOException("predecessor hash differs"); total += bytes; if (total > 268435456L) throw new IOException("release exceeds size bound"); }
        for (int i=0; i<files.length(); i++) {
            JSONObject item = files.getJSONObject(i); String path = item.getString("path"); long bytes = item.getLong("bytes"); JSONObject builtin = catalog.get(path);
            // Files identical to the built-in copy in hash and size are not cached, but their
            // bytes still count toward done so the percentage advances.
            if (item.getString("sha256").equals(builtin.getString("sha256")) && bytes == builtin.getLong("bytes")) { done += bytes; continue; }
            // Files are cached per revision: in revision 7, package/a.png lands at
            // r7/package/a.png under root.
            File destination = new File(root, "r" + remote + "/" + path);
            // An already cached file of the right length and hash is reused, so a retried prepare
            // skips files that were completed earlier.
            if (!destination.isFile() || destination.length() != bytes || !digest(destination).equals(item.getString("sha256"))) {
                File parent = destination.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("cache unavailable");
                // The download goes to a .part file that is renamed only after the length and hash
                // checks, so destination never holds a partial or mismatched file.
                File part = new File(parent, destination.getName() + ".part");
                // downloadBase is concatenated directly, so it needs its trailing slash.
                HttpURLConnection connection = open(config.getString("downloadBase") + "prepared/r" + remote + "/" + path);
                try {
                    if (connection.getResponseCode() != 200) throw new IOException("package unavailable");
                    InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(part); long local = 0;
                    // With total 200, done 100 and local 50, it reports 75. The cap of 99 holds
                    // 100 back for the end, and Math.max guards against dividing by zero. Reading
                    // past the declared size aborts at once.
                    try { byte[] buffer = new byte[65536]; int length; while ((length = input.read(buffer)) != -1) { if (!progress.alive() || Thread.currentThread().isInterrupted()) throw new IOException("cancelled"); local += length; if (local > bytes) throw new IOException("package length differs"); output.write(buffer, 0, length); progress.changed((int) Math.min(99, ((done + local) * 100) / Math.max(1, total))); } output.flush(); output.getFD().sync(); } finally { input.close(); output.close(); }
                    // A stream that ends early, with local below bytes, also fails here.
                    if (local != bytes || !digest(part).equals(item.getString("sha256"))) throw new IOException("package checksum differs"); if (!part.renameTo(destination)) throw new IOException("package commit failed");
                } finally { connection.disconnect(); }
            }
            done += bytes;
        }
        // This is the last cancellation point before any state is written.
        if (!progress.alive()) throw new IOException("cancelled");
        // The manifest and envelope are stored only above the built-in revision, and the saved
        // envelope becomes the downgrade floor for the next prepare.
        if (remote > built) {
            String payload = new JSONObject(envelopeText).getString("payload");
            save(new File(root, "verified-manifest.json"), new String(Base64.decode(payload, Base64.DEFAULT), "UTF-8"));
            save(retainedEnvelope, envelopeText);
        }
        // The watermark is the larger of builtinRevision and the number in applied-revision.txt;
        // unreadable or non-numeric content is ignored. This class only reads that file.
        int watermark = built; File applied = new File(root, "applied-revision.txt"); if (applied.isFile()) try { watermark = Math.max(watermark, Integer.parseInt(read(new FileInputStream(applied), 32).trim())); } catch (Exception ignored) {}
        // True means a revision newer than the applied one is now fully cached; with built 3,
        // applied 5 and remote 5, the cache is filled but the result is false.
        progress.changed(100); return remote > watermark;
    }
}
