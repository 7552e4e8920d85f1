/*
 * Persists the player's chosen title, frame, per-character skins and four profile title slots as
 * key=value lines. Reads come from the primary file, or from the first mirror location that has a
 * copy if the primary file is missing. Writes go to the primary file first and then to every other
 * location. Each selection and query holds one static lock across read, modify and publish, so
 * concurrent changes within the process don't overwrite each other. Reads reject any malformed
 * line or invalid ID. Mirror write failures are returned as text, while a failure on the primary
 * file is thrown.
 */
package com.dalretia.customlobby;

import android.system.Os;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

final class AppearanceStateStore {
    private static final String NAME = "appearance.cfg";
    /**
     * Static, so every instance in the process shares this lock rather than each store having its
     * own.
     */
    private static final Object CONFIG_LOCK = new Object();

    private final File directory;
    private final List<File> locations;
    private final AppearanceCatalog catalog;

    AppearanceStateStore(VideoStateStore videoState, AppearanceCatalog catalog) {
        directory = videoState.directory;
        // This list may include the primary directory; publish skips that entry, and read only
        // consults these locations when the primary file is absent.
        locations = videoState.configurationLocations();
        this.catalog = catalog;
    }

    File stateFile() {
        return new File(directory, NAME);
    }

    /**
     * If neither the primary file nor any mirror exists, the result is the defaults: revision 0,
     * title and frame 0, and empty maps.
     */
    private State read() throws IOException {
        File file = stateFile();
        if (!file.exists()) {
            for (File location : locations) {
                File mirror = new File(location, NAME);
                if (mirror.exists()) {
                    file = mirror;
                    break;
                }
            }
        }
        if (!file.exists()) return new State();
        String content = readFile(file);
        State state = new State();
        TreeMap<String, String> values = new TreeMap<>();
        for (String line : content.split("\n")) {
            // Limit -1 keeps empty values and exposes a second '=', so "a=b=c" splits into three
            // parts and is rejected. A repeated key is also rejected, and so is an empty file,
            // because it splits into a single empty line.
            String[] pair = line.split("=", -1);
            if (pair.length != 2 || values.put(pair[0], pair[1]) != null) {
                throw new IOException("本地外观配置格式错误。");
            }
        }
        // Version and revision are removed from the map so the loop below sees only appearance
        // fields.
        if (!"1".equals(values.remove("version"))) {
            throw new IOException("本地外观配置版本无效。");
        }
        String revision = values.remove("revision");
        // Requires 1 to 16 digits with no leading zero, so a stored revision is at least 1 and a
        // value such as "0" or "007" is rejected.
        if (revision == null || !revision.matches("[1-9][0-9]{0,15}")) {
            throw new IOException("外观配置修订号无效。");
        }
        try {
            state.revision = Long.parseLong(revision);
        } catch (NumberFormatException error) {
            throw new IOException("外观配置修订号超出范围。", error);
        }
        for (Map.Entry<String, String> entry : values.entrySet()) {
            int id = AppearanceCatalog.nonnegativeId(entry.getValue());
            String key = entry.getKey();
            if ("title".equals(key)) {
                validate("title", 0, id);
                state.title = id;
            } else if ("frame".equals(key)) {
                validate("frame", 0, id);
                state.frame = id;
            } else if (key.startsWith("skin.")) {
                int ownerId = AppearanceCatalog.positiveId(key.substring(5));
                AppearanceCatalog.Entry skin = catalog.find("skin", id);
                if (skin != null && skin.ownerId != ownerId) {
                    throw new IOException("皮肤配置不属于此人物。");
                }
                if (id != 0) state.skins.put(ownerId, id);
            } else if (key.matches("profile_title\\.[1-4]")) {
                validate("title", 0, id);
                state.profileTitles.put(Integer.parseInt(key.substring("profile_title.".length())), id);
            } else {
                throw new IOException("本地外观配置包含未知字段。");
            }
        }
        return state;
    }

    /**
     * Title and frame require owner 0, and skin requires a positive owner, so ("skin", 0, x) fails
     * here. An ID of 0 passes without any catalog lookup because it means the original appearance.
     */
    private void validate(String kind, int ownerId, int id) throws IOException {
        if (!AppearanceCatalog.validKind(kind) || ownerId < 0
                || "skin".equals(kind) != ownerId > 0) {
            throw new IOException("外观分类或人物 ID 无效。");
        }
        if (id == 0) return;
        AppearanceCatalog.Entry entry = catalog.find(kind, id);
        if (entry == null || entry.ownerId != ownerId) {
            throw new IOException("此外观不在当前游戏目录或不属于此人物。");
        }
    }

    int selected(String kind, int ownerId) throws IOException {
        synchronized (CONFIG_LOCK) {
            // Passing 0 checks only the combination of kind and owner.
            validate(kind, ownerId, 0);
            return read().selected(kind, ownerId);
        }
    }

    Map<Integer, Integer> selectedSkins() throws IOException {
        // Returns a new sorted copy on each call, so later changes to the store don't alter maps
        // that were already returned.
        synchronized (CONFIG_LOCK) { return new TreeMap<>(read().skins); }
    }

    Map<Integer, Integer> selectedProfileTitles() throws IOException {
        synchronized (CONFIG_LOCK) { return new TreeMap<>(read().profileTitles); }
    }

    /**
     * A null titleId removes the slot so the original display is kept; 0 is stored and shows as
     * blank.
     */
    String selectProfileTitle(int slot, Integer titleId) throws Exception {
        synchronized (CONFIG_LOCK) {
            if (slot < 1 || slot > 4) throw new IOException("主页称号位置必须为 1 到 4。");
            if (titleId != null) validate("title", 0, titleId);
            State state = read();
            if (titleId == null) state.profileTitles.remove(slot);
            else state.profileTitles.put(slot, titleId);
            return publish(state);
        }
    }

    String restoreProfileTitles() throws Exception {
        synchronized (CONFIG_LOCK) {
            State state = read();
            state.profileTitles.clear();
            return publish(state);
        }
    }

    String select(String kind, int ownerId, int id) throws Exception {
        synchronized (CONFIG_LOCK) {
            validate(kind, ownerId, id);
            State state = read();
            if ("title".equals(kind)) state.title = id;
            else if ("frame".equals(kind)) state.frame = id;
            else if (id == 0) state.skins.remove(ownerId);
            else state.skins.put(ownerId, id);
            return publish(state);
        }
    }

    String restoreKind(String kind) throws Exception {
        synchronized (CONFIG_LOCK) {
            if (!AppearanceCatalog.validKind(kind)) throw new IOException("未知外观分类。");
            State state = read();
            if ("title".equals(kind)) state.title = 0;
            else if ("frame".equals(kind)) state.frame = 0;
            else state.skins.clear();
            return publish(state);
        }
    }

    private String publish(State state) throws Exception {
        // The revision always increases, even if the clock goes backwards or two publishes happen
        // in the same millisecond. For example, with a stored revision of 1000 and a clock reading
        // of 900, the new revision is 1001.
        state.revision = Math.max(System.currentTimeMillis(), state.revision + 1);
        // The line layout matches what read accepts. Title and frame are written even when they
        // are 0.
        StringBuilder data = new StringBuilder()
                .append("version=1\n")
                .append("revision=").append(state.revision).append('\n')
                .append("title=").append(state.title).append('\n')
                .append("frame=").append(state.frame).append('\n');
        for (Map.Entry<Integer, Integer> skin : state.skins.entrySet()) {
            data.append("skin.").append(skin.getKey()).append('=')
                    .append(skin.getValue()).append('\n');
        }
        for (Map.Entry<Integer, Integer> title : state.profileTitles.entrySet()) {
            data.append("profile_title.").append(title.getKey()).append('=')
                    .append(title.getValue()).append('\n');
        }
        // The primary file is written first; if that write fails, the exception propagates and no
        // mirror is attempted.
        writeAtomic(stateFile(), data.toString());
        StringBuilder failures = new StringBuilder();
        for (File location : locations) {
            if (location.equals(directory)) continue;
            try {
                if (!location.isDirectory() && !location.mkdirs()) {
                    throw new IOException("无法创建镜像目录。");
                }
                writeAtomic(new File(location, NAME), data.toString());
            } catch (Exception error) {
                failures.append("\n").append(location).append("：")
                        .append(error.getMessage());
            }
        }
        // An empty string means every mirror was written; otherwise there is one line per failed
        // location.
        return failures.toString();
    }

    String details() throws IOException {
        State state;
        // Only the read happens under the lock; formatting and catalog lookups happen afterwards
        // on a private copy of the state.
        synchronized (CONFIG_LOCK) { state = read(); }
        StringBuilder message = new StringBuilder()
                .append("当前配置：\n").append(stateFile()).append('\n')
                .append("修订号：").append(state.revision).append("\n\n");
        message.append("称号：").append(label("title", state.title)).append('\n')
                .append("头像框：").append(label("frame", state.frame)).append('\n')
                .append("人物皮肤：").append(state.skins.size()).append(" 位\n");
        for (int skin : state.skins.values()) {
            message.append(" · ").append(label("skin", skin)).append('\n');
        }
        for (int slot = 1; slot <= 4; slot++) {
            Integer title = state.profileTitles.get(slot);
            message.append("主页称号 ").append(slot).append("：")
                    .append(title == null ? "沿用原展示" : title == 0 ? "留空"
                            : label("title", title))
                    .append('\n');
        }
        // Each location's appearance-runtime.txt is appended; a file over 64 KiB makes readFile
        // throw, and that fails the whole call.
        for (File directory : locations) {
            File runtime = new File(directory, "appearance-runtime.txt");
            if (!runtime.isFile()) continue;
            message.append("\n引擎历史记录（当前画面请返回游戏确认）：\n")
                    .append(runtime).append('\n').append(readFile(runtime));
        }
        return message.toString();
    }

    String label(String kind, int id) {
        AppearanceCatalog.Entry entry = catalog.find(kind, id);
        // An ID of 0 is labelled as the original appearance even though the catalog was queried.
        return id == 0 ? "使用原外观" : entry == null ? "未知外观 " + id : entry.label;
    }

    private static String readFile(File file) throws IOException {
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // The size is checked before writing, so content of exactly 65536 bytes is
                // accepted and one byte more throws.
                if (output.size() + count > 65536) {
                    throw new IOException("本地外观配置或运行记录过大。");
                }
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static void writeAtomic(File target, String content) throws Exception {
        // The temp file sits in the same directory as the target so the rename stays on one
        // filesystem and replaces the target in a single step.
        File temp = new File(target.getParentFile(),
                "appearance-" + UUID.randomUUID() + ".tmp");
        try {
            try (FileOutputStream output = new FileOutputStream(temp)) {
                output.write(content.getBytes(StandardCharsets.UTF_8));
                // Syncing before the rename ensures the renamed file's contents are on disk.
                output.getFD().sync();
            }
            Os.rename(temp.getPath(), target.getPath());
        } finally {
            // After a successful rename the temp path no longer exists; after a failure this
            // removes the partial file.
            temp.delete();
        }
    }

    private static final class State {
        long revision;
        int title;
        int frame;
        /**
         * TreeMap keeps owner IDs and slots in ascending order, which publish relies on to write
         * lines in a stable order.
         */
        final TreeMap<Integer, Integer> skins = new TreeMap<>();
        final TreeMap<Integer, Integer> profileTitles = new TreeMap<>();

        int selected(String kind, int ownerId) {
            if ("title".equals(kind)) return title;
            if ("frame".equals(kind)) return frame;
            // An owner with no entry reports 0, the original skin.
            Integer skin = skins.get(ownerId);
            return skin == null ? 0 : skin;
        }
    }
}
