/*
 * Parses tab-separated id and name lines into a read-only map ordered by id, first from a bundled
 * asset and then, if present, from a runtime file in the app's files directory. Runtime entries
 * replace bundled entries that share an id. refreshStatus holds a user-facing message about which
 * source is in use, and find and filter search the merged map.
 */
package com.dalretia.customlobby;

import android.content.Context;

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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class PartnerCatalog {
    static final String ASSET = "custom_lobby/partner-catalog.tsv";
    static final String RUNTIME_NAME = "runtime-partners.tsv";

    static final class Entry {
        final int id;
        final String name;
        Entry(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Map<Integer, Entry> entries;
    /**
     * Mutable; withRuntimePartners overwrites it on this instance when the runtime file cannot be
     * used.
     */
    String refreshStatus = "尚无启动角色更新记录，当前使用内置目录。进入游戏后自动读取本次官方已下发的角色。";

    PartnerCatalog(InputStream input) throws IOException {
        Map<Integer, Entry> parsed = new TreeMap<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Checked before each line is parsed, so a 20,001st line or any line over 4,096
                // chars fails the whole file.
                if (parsed.size() >= 20_000 || line.length() > 4_096)
                    throw new IOException("角色目录过大。");
                // A limit of -1 keeps trailing empty fields, so "12\t" yields an empty name and is
                // rejected; a third column is rejected too. The name is kept untrimmed.
                String[] fields = line.split("\t", -1);
                if (fields.length != 2 || fields[1].trim().isEmpty())
                    throw new IOException("角色目录格式错误。");
                Entry entry = new Entry(AppearanceCatalog.positiveId(fields[0]), fields[1]);
                // An id repeated within one file fails the parse, whereas ids across files are
                // merged.
                if (parsed.put(entry.id, entry) != null)
                    throw new IOException("角色目录 ID 重复。");
            }
        }
        if (parsed.isEmpty()) throw new IOException("角色目录为空。");
        entries = Collections.unmodifiableMap(parsed);
    }

    /**
     * Copies into a new TreeMap, so the result stays sorted by id.
     */
    private PartnerCatalog(Map<Integer, Entry> parsed, String refreshStatus) {
        entries = Collections.unmodifiableMap(new TreeMap<>(parsed));
        this.refreshStatus = refreshStatus;
    }

    static PartnerCatalog load(Context context) throws IOException {
        return new PartnerCatalog(context.getAssets().open(ASSET))
            .withRuntimePartners(new File(context.getFilesDir(), "custom_lobby"));
    }

    /**
     * A missing file returns this unchanged; any read or parse error keeps the bundled entries and
     * records the reason in refreshStatus.
     */
    PartnerCatalog withRuntimePartners(File directory) {
        File runtimeFile = new File(directory, RUNTIME_NAME);
        if (!runtimeFile.isFile()) return this;
        try {
            // The 8 MiB cap is checked before the file is opened.
            if (runtimeFile.length() > 8L * 1024L * 1024L)
                throw new IOException("更新目录过大");
            // The parsing constructor closes this stream through its try-with-resources reader.
            PartnerCatalog runtime = new PartnerCatalog(new FileInputStream(runtimeFile));
            Map<Integer, Entry> merged = new TreeMap<>(entries);
            merged.putAll(runtime.entries);
            return new PartnerCatalog(merged,
                "已读取游戏角色配置更新：" + DateFormat.getDateTimeInstance()
                    .format(new Date(runtimeFile.lastModified())) + "，" +
                    runtime.entries.size() + " 位角色。未下发的角色暂无法列出。");
        } catch (IOException exception) {
            refreshStatus = "启动角色更新目录不可用，保留内置目录：" + exception.getMessage();
            return this;
        }
    }

    Entry find(int partnerId) { return entries.get(partnerId); }

    /**
     * Case-insensitive substring match on the name or on the decimal id; an empty query matches
     * every entry, and results come in ascending id order.
     */
    List<Entry> filter(String query) {
        String normalized = query.trim().toLowerCase(Locale.ROOT);
        List<Entry> filtered = new ArrayList<>();
        for (Entry entry : entries.values()) {
            if (entry.name.toLowerCase(Locale.ROOT).contains(normalized) ||
                Integer.toString(entry.id).contains(normalized)) filtered.add(entry);
        }
        return filtered;
    }
}
