/*
 * Keeps the on-disk state that says which imported video, image or music file each screen target
 * uses, and publishes it to every allowed storage location. The constructor gathers the allowed
 * roots and creates the app-private working directory. Publish methods check that a file sits in
 * that directory under an owned name, write a newline-separated state file there atomically, then
 * copy it to each other location. Readers take the first non-empty state file across the locations
 * and recheck every stored path. The discard methods delete a replaced file only when no state
 * file still names it.
 */
package com.dalretia.customlobby;

import android.content.Context;
import android.system.Os;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Atomically publishes per-target music and video/image state. */
final class VideoStateStore {
    /**
     * The screen targets and their display labels are parallel arrays, so the same index gives a
     * target and its label; the music arrays follow the same pairing.
     */
    static final String[] TARGETS = {"login", "entry", "lobby"};
    static final String[] LABELS = {"登录背景", "进入大厅动画", "大厅背景"};
    static final String[] MUSIC_TARGETS = {"login", "lobby"};
    static final String[] MUSIC_LABELS = {"登录音乐", "大厅音乐"};
    static final String MUSIC_SCOPE_LOBBY = "lobby";
    static final String MUSIC_SCOPE_GLOBAL = "global";
    /**
     * Caps both the tracks accepted on publish and the count read back from a queue-v1 file.
     */
    static final int MAX_MUSIC_TRACKS = 5;
    /**
     * Canonical custom_lobby folder under the app's internal files directory; all publishing and
     * deletion checks compare parent folders against it.
     */
    final File directory;
    /**
     * Candidate state folders, one custom_lobby folder per allowed root, in insertion order; the
     * first entry is always the same folder as directory, so readers check it first.
     */
    private final List<File> locations;

    /**
     * Allowed roots are the internal files directory and each mounted external files directory; a
     * saved or requested root is admitted only when it lies inside one of them.
     */
    VideoStateStore(Context context, String requestedRoot) throws IOException {
        Set<File> roots = new LinkedHashSet<>();
        File app = context.getFilesDir().getCanonicalFile();
        roots.add(app);
        for (File external : context.getExternalFilesDirs(null))
            if (external != null) roots.add(external.getCanonicalFile());
        String saved = context.getSharedPreferences("custom_lobby_entry", Context.MODE_PRIVATE)
                .getString("resource_root", null);
        // A saved root that no longer resolves inside an allowed root is silently dropped rather
        // than failing construction.
        if (saved != null) try { addRequestedRoot(roots, saved); } catch (IOException ignored) { }
        // A requested root that fails the check throws here, and only an accepted root is saved
        // for later constructions.
        if (requestedRoot != null && !requestedRoot.isEmpty()) {
            File root = addRequestedRoot(roots, requestedRoot);
            context.getSharedPreferences("custom_lobby_entry", Context.MODE_PRIVATE).edit()
                    .putString("resource_root", root.getPath()).apply();
        }
        directory = new File(app, "custom_lobby").getCanonicalFile();
        locations = new ArrayList<>();
        // Only the working directory is created now; the other location folders are created on
        // first publish.
        for (File root : roots) locations.add(new File(root, "custom_lobby").getCanonicalFile());
        ensureDirectory(directory);
    }

    /**
     * Returns the canonical root so the caller saves the resolved form; anything outside the
     * gathered roots throws an IOException.
     */
    private static File addRequestedRoot(Set<File> roots, String root) throws IOException {
        File resolved = new File(root).getCanonicalFile();
        boolean allowed = false;
        for (File allowedRoot : roots) if (within(resolved, allowedRoot)) { allowed = true; break; }
        if (!allowed) throw new IOException("游戏资源目录不在本应用的专用存储中。");
        roots.add(resolved);
        return resolved;
    }

    static boolean within(File candidate, File root) throws IOException {
        String rootPath = root.getCanonicalPath();
        String path = candidate.getCanonicalPath();
        // The trailing separator keeps a sibling such as /data/app2 from passing as inside
        // /data/app.
        return path.equals(rootPath) || path.startsWith(rootPath + File.separator);
    }

    static boolean validTarget(String target) {
        for (String known : TARGETS) if (known.equals(target)) return true;
        return false;
    }

    static boolean validMusicTarget(String target) {
        for (String known : MUSIC_TARGETS) if (known.equals(target)) return true;
        return false;
    }

    /**
     * Returns a copy so callers cannot reorder or change the stored location list.
     */
    List<File> configurationLocations() { return new ArrayList<>(locations); }
    File stateFile(String target) {
        if (!validTarget(target)) throw new IllegalArgumentException("未知画面目标");
        return new File(directory, target + "-state.txt");
    }
    File musicStateFile(String target) {
        if (!validMusicTarget(target)) throw new IllegalArgumentException("未知音乐目标");
        return new File(directory, target + "-music-state.txt");
    }

    /**
     * Falls back to the default file path when no location has content, so callers read an empty
     * string instead of getting null.
     */
    private File stateSource(String target) {
        File selected = stateFile(target);
        for (File root : locations) {
            File candidate = new File(root, target + "-state.txt");
            if (!readText(candidate).isEmpty()) return candidate;
        }
        // The legacy single state file is only consulted for the lobby target.
        if ("lobby".equals(target)) for (File root : locations) {
            File legacy = new File(root, "state.txt");
            if (!readText(legacy).isEmpty()) return legacy;
        }
        return selected;
    }

    String read(String target) { return readText(stateSource(target)); }
    /**
     * A missing or empty fourth line defaults to video; any value other than video or image
     * throws.
     */
    String mediaType(String target) throws IOException {
        String[] lines = read(target).split("\n", -1);
        String type = lines.length > 3 && !lines[3].isEmpty() ? lines[3] : "video";
        if (!"video".equals(type) && !"image".equals(type))
            throw new IOException("配置中的媒体类型无效，请重新选择。");
        return type;
    }
    /**
     * Returns null for a disabled or short state file; an enabled file must name an absolute path
     * directly inside one of the locations, with the owned name pattern for its type, and existing
     * as a regular file.
     */
    File media(String target) throws IOException {
        String[] lines = read(target).split("\n", -1);
        if (lines.length < 3 || !"enabled".equals(lines[0])) return null;
        String type = mediaType(target);
        File file = new File(lines[2]).getCanonicalFile();
        if (!new File(lines[2]).isAbsolute()) throw new IOException("配置中的媒体路径不是绝对路径。");
        boolean allowed = false;
        for (File root : locations)
            if (file.getParentFile().equals(root) && ownedName(file, type) && file.isFile()) allowed = true;
        if (!allowed) throw new IOException("已保存的图片或视频不存在或不在允许的目录中，请重新选择。");
        return file;
    }
    /**
     * Returns null for an image target, so callers asking for a video never get an image.
     */
    File video(String target) throws IOException {
        File media = media(target);
        return "video".equals(mediaType(target)) ? media : null;
    }
    /**
     * Owned names are the generated forms: image files are image-<hex or dash>.png and video files
     * are video-<hex or dash>.mp4.
     */
    private static boolean ownedName(File file, String type) {
        return file.getName().matches("image".equals(type)
                ? "image-[a-f0-9-]+\\.png" : "video-[a-f0-9-]+\\.mp4");
    }
    private static boolean ownedMusicName(File file) {
        return file.getName().matches("music-[a-f0-9-]+\\.(mp3|m4a|aac|ogg|opus|wav|flac|3gp|amr)");
    }

    /**
     * Music has no legacy fallback; the first location with a non-empty music state file wins.
     */
    private File musicStateSource(String target) {
        File selected = musicStateFile(target);
        for (File root : locations) {
            File candidate = new File(root, target + "-music-state.txt");
            if (!readText(candidate).isEmpty()) return candidate;
        }
        return selected;
    }

    String readMusic(String target) { return readText(musicStateSource(target)); }
    /**
     * The first queue entry stands for the target's single current track.
     */
    File music(String target) throws IOException {
        List<File> queue = musicQueue(target);
        return queue.isEmpty() ? null : queue.get(0);
    }

    List<File> musicQueue(String target) throws IOException {
        String[] lines = readMusic(target).replace("\r\n", "\n").split("\n", -1);
        if (lines.length < 3 || !"enabled".equals(lines[0])) return Collections.emptyList();
        List<String> rawPaths = new ArrayList<>();
        if (lines.length > 3 && "queue-v1".equals(lines[3])) {
            int count;
            try { count = Integer.parseInt(lines[5]); }
            catch (RuntimeException failure) {
                throw new IOException("音乐队列配置无效，请重新保存。", failure);
            }
            if (count < 1 || count > MAX_MUSIC_TRACKS || lines.length < count + 6)
                throw new IOException("音乐队列数量无效，请重新保存。");
            for (int index = 0; index < count; index++) rawPaths.add(lines[index + 6]);
        } else rawPaths.add(lines[2]);
        List<File> files = new ArrayList<>();
        for (String value : rawPaths) {
            File file = new File(value);
            if (!file.isAbsolute()) throw new IOException("配置中的音乐路径不是绝对路径。");
            File canonical = file.getCanonicalFile();
            boolean allowed = false;
            for (File root : locations)
                if (canonical.getParentFile().equals(root)
                        && ownedMusicName(canonical) && canonical.isFile()) allowed = true;
            if (!allowed) throw new IOException("已保存的音乐不存在或不在允许的目录中，请重新选择。");
            files.add(canonical);
        }
        return files;
    }

    /**
     * Non-lobby targets always report the lobby scope, whatever their file contains.
     */
    String musicScope(String target) {
        if (!"lobby".equals(target)) return MUSIC_SCOPE_LOBBY;
        String[] lines = readMusic(target).replace("\r\n", "\n").split("\n", -1);
        return lines.length > 4 && "queue-v1".equals(lines[3])
                && MUSIC_SCOPE_GLOBAL.equals(lines[4]) ? MUSIC_SCOPE_GLOBAL : MUSIC_SCOPE_LOBBY;
    }

    /**
     * A null file publishes an empty queue, which writes a disabled state.
     */
    String publishMusic(String target, File file, String label) throws Exception {
        List<File> files = new ArrayList<>();
        if (file != null) files.add(file);
        return publishMusicQueue(target, files, MUSIC_SCOPE_LOBBY, label);
    }

    /**
     * Returns an empty string when every location is written, or one warning block per location
     * that could not be synced; a failure writing the working directory's own file throws instead.
     */
    String publishMusicQueue(String target, List<File> files, String scope, String label)
            throws Exception {
        // Called only for its check, so an unknown target throws before anything is written.
        musicStateFile(target);
        if (files == null || files.size() > MAX_MUSIC_TRACKS)
            throw new IOException("音乐列表最多保存五首。");
        // A global scope asked for on a target other than lobby is stored as lobby.
        String effectiveScope = "lobby".equals(target)
                && MUSIC_SCOPE_GLOBAL.equals(scope) ? MUSIC_SCOPE_GLOBAL : MUSIC_SCOPE_LOBBY;
        StringBuilder content = new StringBuilder(files.isEmpty() ? "disabled\n" : "enabled\n")
                .append(UUID.randomUUID()).append('\n');
        HashSet<String> seen = new HashSet<>();
        for (File candidate : files) {
            File file = candidate == null ? null : candidate.getCanonicalFile();
            // Each track must be a non-empty regular file directly in the working directory with
            // an owned music name, and a repeated canonical path is refused.
            if (file == null || !directory.equals(file.getParentFile()) || !ownedMusicName(file)
                    || !file.isFile() || file.length() == 0)
                throw new IOException("只能发布已导入到音乐专用目录的文件。");
            if (!seen.add(file.getPath())) throw new IOException("音乐列表中不能重复添加同一文件。");
        }
        content.append(files.isEmpty() ? "" : files.get(0).getCanonicalPath()).append('\n')
                .append("queue-v1\n").append(effectiveScope).append('\n').append(files.size()).append('\n');
        for (File file : files) content.append(file.getCanonicalPath()).append('\n');
        // Line breaks in the label become spaces so the label stays on a single last line.
        content.append(label == null ? "" : label.replace('\r', ' ').replace('\n', ' ')).append('\n');
        String published = content.toString();
        writeAtomic(musicStateFile(target), published);
        StringBuilder warnings = new StringBuilder();
        // The working directory is skipped because it is written first; a sync failure on one
        // location only adds a warning and the loop continues.
        for (File root : locations) {
            if (root.equals(directory)) continue;
            try {
                ensureDirectory(root);
                writeAtomic(new File(root, target + "-music-state.txt"), published);
            } catch (Exception failure) {
                warnings.append("\n未同步目录：").append(root).append("\n").append(failure.getMessage());
            }
        }
        return warnings.toString();
    }

    /**
     * A lenient parser for cleanup: any malformed input yields an empty or partial list and never
     * throws.
     */
    private static List<File> musicPaths(String source) {
        String[] lines = source.replace("\r\n", "\n").split("\n", -1);
        List<File> paths = new ArrayList<>();
        if (lines.length < 3 || !"enabled".equals(lines[0])) return paths;
        if (lines.length > 3 && "queue-v1".equals(lines[3])) {
            try {
                int count = Integer.parseInt(lines[5]);
                if (count < 0 || count > MAX_MUSIC_TRACKS || lines.length < count + 6)
                    return paths;
                for (int index = 0; index < count; index++) paths.add(new File(lines[index + 6]));
            } catch (RuntimeException ignored) { }
        } else if (!lines[2].isEmpty()) paths.add(new File(lines[2]));
        return paths;
    }

    /**
     * Paths named in the old state text but not in the newly published list are offered for
     * deletion; a path that cannot be resolved is skipped.
     */
    void discardPreviousMusic(String source, List<File> published) {
        HashSet<String> retained = new HashSet<>();
        if (published != null) for (File file : published) {
            try { retained.add(file.getCanonicalPath()); } catch (IOException ignored) { }
        }
        for (File path : musicPaths(source)) {
            try {
                if (!retained.contains(path.getCanonicalPath())) discardUnreferencedMusic(path);
            } catch (IOException ignored) { }
        }
    }

    void discardPreviousMusic(String source, File published) {
        List<File> retained = new ArrayList<>();
        if (published != null) retained.add(published);
        discardPreviousMusic(source, retained);
    }

    /**
     * Deletes an owned music file from the working directory only when neither music state file in
     * any location still lists it.
     */
    void discardUnreferencedMusic(File published) {
        try {
            File canonical = published.getCanonicalFile();
            if (!directory.equals(canonical.getParentFile()) || !ownedMusicName(canonical)) return;
            for (File root : locations) for (String name : new String[] {
                    "login-music-state.txt", "lobby-music-state.txt"}) {
                File state = new File(root, name);
                String content = readText(state);
                // A state file that exists but reads empty stops the deletion, so a file is kept
                // whenever a reference cannot be ruled out.
                if (content.isEmpty() && state.isFile()) return;
                for (File path : musicPaths(content))
                    if (canonical.equals(path.getCanonicalFile())) return;
            }
            canonical.delete();
        } catch (IOException | SecurityException ignored) { }
    }

    /**
     * Publishes with an empty label.
     */
    String publish(String target, File file) throws Exception { return publish(target, file, ""); }
    String publish(String target, File file, String label) throws Exception {
        // The type is image when the name matches the image pattern and video otherwise, so a name
        // matching neither then fails the video check below.
        String type = file == null ? "video" : ownedName(file, "image") ? "image" : "video";
        if (file != null && (!directory.equals(file.getCanonicalFile().getParentFile())
                || !ownedName(file, type) || !file.isFile() || file.length() == 0))
            throw new IOException("只能发布已导入到画面专用目录的文件。");
        // Layout: status, random id, canonical path (empty when disabled), type, label with line
        // breaks replaced by spaces.
        String content = (file == null ? "disabled" : "enabled") + "\n"
                + UUID.randomUUID() + "\n" + (file == null ? "" : file.getCanonicalPath())
                + "\n" + type + "\n" + label.replace('\r', ' ').replace('\n', ' ') + "\n";
        // The working directory is written first and must succeed; other locations follow as in
        // publishMusicQueue and only add warnings.
        writeAtomic(stateFile(target), content);
        StringBuilder warnings = new StringBuilder();
        for (File root : locations) {
            if (root.equals(directory)) continue;
            try {
                ensureDirectory(root);
                writeAtomic(new File(root, target + "-state.txt"), content);
            } catch (Exception failure) {
                warnings.append("\n未同步目录：").append(root).append("\n").append(failure.getMessage());
            }
        }
        return warnings.toString();
    }

    /**
     * Only an enabled previous state names a file, and that file is offered for deletion only when
     * it differs from the newly published one.
     */
    void discardPrevious(String source, File published) {
        String[] lines = source.split("\n", -1);
        if (lines.length < 3 || !"enabled".equals(lines[0])) return;
        File previous = new File(lines[2]);
        if (!previous.equals(published)) discardUnreferenced(previous);
    }

    /**
     * Checks every screen state file plus the legacy state.txt in each location before deleting;
     * an unreadable existing file keeps the media.
     */
    void discardUnreferenced(File published) {
        try {
            File canonical = published.getCanonicalFile();
            if (!directory.equals(canonical.getParentFile())
                    || (!ownedName(canonical, "video") && !ownedName(canonical, "image"))) return;
            for (File root : locations) for (String name : new String[] {
                    "login-state.txt", "entry-state.txt", "lobby-state.txt", "state.txt" }) {
                File state = new File(root, name);
                String text = readText(state);
                if (text.isEmpty() && state.isFile()) return;
                String[] lines = text.split("\n", -1);
                if (lines.length >= 3 && "enabled".equals(lines[0])
                        && canonical.equals(new File(lines[2]).getCanonicalFile())) return;
            }
            canonical.delete();
        } catch (IOException | SecurityException ignored) { }
    }

    /**
     * Builds a diagnostic report for the target: which state file was read, its content, and for
     * each location any runtime record, last error and event log.
     */
    String details(String target) {
        String config = read(target);
        String currentId = config.split("\n", -1).length > 1 ? config.split("\n", -1)[1] : "";
        StringBuilder builder = new StringBuilder(
                "扩展版本：2026.10.01 视频兼容修订\n\n")
                .append("当前读取配置：\n").append(stateSource(target))
                .append("\n默认保存配置：\n").append(stateFile(target)).append("\n\n");
        builder.append(config.isEmpty() ? "尚未设置图片或视频。\n" : "配置内容：\n" + config);
        boolean matchedRuntime = false;
        for (File root : locations) {
            File runtime = new File(root, target + "-runtime.txt");
            String content = readText(runtime);
            if (content.isEmpty()) continue;
            matchedRuntime = true;
            String[] runtimeFields = content.split("\n", 4);
            String runtimeId = runtimeFields.length > 1 ? runtimeFields[1] : "";
            builder.append("\n引擎记录：\n").append(runtime).append("\n");
            if (runtimeFields.length > 1 && !currentId.isEmpty()
                    && currentId.equals(runtimeId)) {
                builder.append("记录对应当前配置；这是历史运行记录，当前画面请返回游戏确认。\n");
            } else {
                builder.append("记录未对应当前配置，不能据此确认当前图片或视频已生效。\n");
            }
            builder.append(content);
            String lastError = readText(new File(root, target + "-last-error.txt"));
            if (!lastError.isEmpty()) {
                String[] errorFields = lastError.split("\n", 4);
                builder.append("\n最近一次失败（进入设置页不会覆盖此记录）：\n");
                if (errorFields.length > 1 && !currentId.equals(errorFields[1])) {
                    builder.append("这是旧配置的失败记录。\n");
                }
                builder.append(lastError);
            }
            String events = readText(new File(root, target + "-events.log"));
            if (!events.isEmpty()) builder.append("\n近期播放过程：\n").append(events);
        }
        if (!matchedRuntime) builder.append(
                "\n尚未读取到引擎运行记录，不能确认游戏画面已替换。\n");
        return builder.toString();
    }

    /**
     * An existing directory passes; otherwise creation must succeed or this throws.
     */
    private static void ensureDirectory(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("无法创建目录：" + dir);
    }

    /**
     * Any read failure, including a missing file, gives an empty string, which callers treat as no
     * state; a single read of at most 8192 bytes is decoded.
     */
    static String readText(File file) {
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] bytes = new byte[8192];
            int read = input.read(bytes);
            return read > 0 ? new String(bytes, 0, read, StandardCharsets.UTF_8) : "";
        } catch (IOException ignored) { return ""; }
    }

    /**
     * The temporary file shares the target's folder so the rename stays on one filesystem and
     * replaces the target in one step.
     */
    private static void writeAtomic(File file, String text) throws Exception {
        File temporary = new File(file.getParentFile(), "state-" + UUID.randomUUID() + ".tmp");
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(text.getBytes(StandardCharsets.UTF_8)); output.getFD().sync();
            }
            // After a successful rename the temporary name no longer exists, so the delete in the
            // finally block only clears a temporary left by a failed write or rename.
            Os.rename(temporary.getPath(), file.getPath());
        } finally { temporary.delete(); }
    }
}
