/*
 * Loads a tab-separated catalog of titles, frames and skins from a UTF-8 stream and indexes the
 * entries by kind plus id. Any malformed, duplicate or oversized line rejects the whole input.
 * withRuntimeSkins lays skin records from a file in a given directory over the built-in list; if
 * that file fails to load, it keeps the current instance and records the reason in refreshStatus.
 * find looks up one exact key, and filter does substring search within one kind.
 */
package com.dalretia.customlobby;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class AppearanceCatalog {
    static final String ASSET = "custom_lobby/appearance-catalog.tsv";
    static final String RUNTIME_NAME = "runtime-skins.tsv";
    /**
     * Checked before each line is read, so the line after the 20000th accepted entry throws.
     */
    private static final int MAX_LINES = 20000;
    final static class Entry {
        final String kind;
        final int id;
        final int ownerId;
        final String label;

        Entry(String kind, int id, int ownerId, String label) {
            this.kind = kind; this.id = id; this.ownerId = ownerId; this.label = label;
        }
    }

    private final List<Entry> entries;
    private final Map<String, Entry> byId;
    String refreshStatus = "尚无启动更新记录，当前使用内置目录。进入游戏后会自动更新。";

    /**
     * Each line needs exactly five tab fields: kind, positive id, owner id, a non-blank label, and
     * a brace-wrapped fifth field that is checked but not stored.
     */
    AppearanceCatalog(InputStream input) throws IOException {
        List<Entry> next = new ArrayList<>();
        Map<String, Entry> index = new HashMap<>();
        // Closing the reader also closes the passed stream, including the runtime file's stream.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (next.size() >= MAX_LINES || line.length() > 65536) {
                    throw new IOException("外观目录过大。");
                }
                // The limit of -1 keeps trailing empty fields, so "skin\t1\t2\tX\t" yields five
                // fields and fails the brace check rather than the field count.
                String[] fields = line.split("\t", -1);
                if (fields.length != 5 || !validKind(fields[0]) || fields[3].trim().isEmpty() ||
                        !fields[4].startsWith("{") || !fields[4].endsWith("}")) {
                    throw new IOException("外观目录格式错误。");
                }
                int id = positiveId(fields[1]);
                int owner = nonnegativeId(fields[2]);
                // Skins must name an owner above zero and other kinds must use owner 0; for
                // example, a title with owner 5 is rejected.
                if ("skin".equals(fields[0]) != (owner > 0)) throw new IOException("皮肤所属人物无效。");
                Entry entry = new Entry(fields[0], id, owner, fields[3]);
                // Keys combine kind and id, so title 3 and frame 3 can both exist.
                if (index.put(key(entry.kind, id), entry) != null)
                    throw new IOException("外观目录 ID 重复。");
                next.add(entry);
            }
        }
        if (next.isEmpty()) throw new IOException("外观目录为空。");
        entries = Collections.unmodifiableList(next);
        byId = Collections.unmodifiableMap(index);
    }

    /**
     * Rebuilds the index from an already validated list; withRuntimeSkins passes merged map
     * values, so the keys are unique.
     */
    private AppearanceCatalog(List<Entry> entries, String status) {
        this.entries = Collections.unmodifiableList(entries);
        Map<String, Entry> index = new HashMap<>();
        for (Entry entry : this.entries) index.put(key(entry.kind, entry.id), entry);
        byId = Collections.unmodifiableMap(index);
        refreshStatus = status;
    }

    AppearanceCatalog withRuntimeSkins(File root) {
        File file = new File(root, RUNTIME_NAME);
        // A missing file leaves both the catalog and its status unchanged.
        if (!file.isFile()) return this;
        try {
            if (file.length() > 8 * 1024 * 1024) throw new IOException("更新目录过大");
            AppearanceCatalog runtime = new AppearanceCatalog(new FileInputStream(file));
            // Insertion order keeps the built-in ordering; a runtime skin with an existing key
            // replaces that entry in its original position, and new skins are appended.
            LinkedHashMap<String, Entry> merged = new LinkedHashMap<>();
            for (Entry entry : entries) merged.put(key(entry.kind, entry.id), entry);
            for (Entry entry : runtime.entries) {
                // One non-skin record discards the whole overlay and falls back to this instance.
                if (!"skin".equals(entry.kind))
                    throw new IOException("更新目录包含非皮肤记录");
                merged.put(key(entry.kind, entry.id), entry);
            }
            return new AppearanceCatalog(new ArrayList<>(merged.values()),
                    "已读取游戏配置更新：" + DateFormat.getDateTimeInstance().format(
                            new Date(file.lastModified())) + "，" + runtime.entries.size() +
                            " 项皮肤。素材仍需由游戏完成下载。");
        } catch (IOException exception) {
            // Sets the status on this instance before returning it, so the caller can see why the
            // built-in list was kept.
            refreshStatus = "启动更新目录不可用，保留内置目录：" + exception.getMessage();
            return this;
        }
    }

    static boolean validKind(String value) {
        return "title".equals(value) || "frame".equals(value) || "skin".equals(value);
    }

    static int positiveId(String value) throws IOException {
        int id = nonnegativeId(value);
        if (id == 0) throw new IOException("外观 ID 必须大于零。");
        return id;
    }

    static int nonnegativeId(String value) throws IOException {
        // The pattern forbids signs and leading zeros and allows up to ten digits; 9999999999
        // passes the pattern but overflows int, so it is reported as out of range.
        if (!value.matches("0|[1-9][0-9]{0,9}"))
            throw new IOException("外观 ID 格式错误。");
        try { return Integer.parseInt(value); }
        catch (NumberFormatException exception) {
            throw new IOException("外观 ID 超出范围。", exception);
        }
    }

    private static String key(String kind, int id) { return kind + ':' + id; }
    Entry find(String kind, int id) { return byId.get(key(kind, id)); }

    /**
     * Matches case-insensitively on the label, the id digits, or the owner digits for skins; a
     * blank query matches every entry of the kind, in catalog order.
     */
    List<Entry> filter(String kind, String query) {
        String needle = query.trim().toLowerCase(Locale.ROOT);
        List<Entry> result = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry.kind.equals(kind) && (entry.label.toLowerCase(Locale.ROOT).contains(needle) ||
                    Integer.toString(entry.id).contains(needle) ||
                    (entry.ownerId > 0 && Integer.toString(entry.ownerId).contains(needle)))) result.add(entry);
        }
        return result;
    }
}
