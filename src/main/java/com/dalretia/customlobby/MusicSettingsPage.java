/*
 * Lets the user keep one ordered music list per target (login or lobby), stored through a
 * VideoStateStore, plus a play scope that only the lobby list uses. The two radio groups pick the
 * target and the scope, and each change goes through loadTargetState and refreshStatus, which
 * rebuild the queue text and the button states. Imports, removals, scope changes and restores run
 * one at a time on a single worker thread. setBusy locks the controls before each job, and
 * complete unlocks them on the UI thread and shows the result. Preview plays the saved queue in a
 * loop through a MediaPlayer inside a dialog and skips tracks that fail.
 */
package com.dalretia.customlobby;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.system.Os;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MusicSettingsPage extends SettingsPage {
    /**
     * Request code that lets onActivityResult recognise the picker opened by selectAudio.
     */
    private static final int PICK_AUDIO = 7291;
    /**
     * Lowercase extensions accepted straight from the picked name; any other name falls back to
     * the MIME type checks in extension.
     */
    private static final String[] EXTENSIONS = {"mp3", "m4a", "aac", "ogg", "opus", "wav", "flac", "3gp", "amr"};

    /**
     * Only ever assigned values from MUSIC_TARGETS or values that passed validMusicTarget.
     */
    private String target = "login";
    /**
     * Target that was active when the picker opened; it is saved in the instance state so the
     * picked file goes to that list after the page is recreated.
     */
    private String pickingTarget;
    /**
     * Either "lobby" or "global"; currentScope sends it to the store only for the lobby target.
     */
    private String scope = "lobby";
    /**
     * Set while loadTargetState checks the scope radio from code, so the scope listener returns
     * early instead of republishing.
     */
    private boolean loadingSelection;
    /**
     * A single thread, so background jobs never overlap; it is shut down in onDestroyView.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Polled by importAudio after each read; set on teardown and cleared by setBusy(false).
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * True from setBusy(true) until complete runs; every action entry point returns early while it
     * is set.
     */
    private volatile boolean busy;

    private VideoStateStore store;
    private RadioGroup targets;
    private RadioGroup lobbyScope;
    private Button choose;
    private Button preview;
    private Button restore;
    private Button remove;
    private TextView queueView;
    private TextView status;
    private MediaPlayer previewPlayer;
    /**
     * Starts as an empty list so stopPreview can clear it before any preview has run.
     */
    private List<File> previewQueue = new ArrayList<>();
    private int previewIndex;
    /**
     * Counts the tracks tried since the last track that played to the end; reaching the queue size
     * means every track failed.
     */
    private int previewAttempts;
    private AlertDialog previewDialog;
    private TextView previewLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved values are restored only when the saved target passes validMusicTarget;
        // otherwise target stays "login" and pickingTarget stays null.
        if (savedInstanceState != null && VideoStateStore.validMusicTarget(
                savedInstanceState.getString("music_target"))) {
            target = savedInstanceState.getString("music_target");
            pickingTarget = savedInstanceState.getString("picking_music_target");
        }

        ScrollView root = new ScrollView(context());
        LinearLayout page = new LinearLayout(context());
        page.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(7);
        page.setPadding(padding, padding, padding, padding);
        root.addView(page);

        TextView title = new TextView(context());
        title.setText("背景音乐");
        title.setTextSize(18);
        page.addView(title);

        TextView guide = new TextView(context());
        guide.setText("登录音乐独立播放；大厅音乐可仅在大厅播放，也可跟随全局界面。每个列表最多五首，按添加顺序循环。");
        guide.setTextSize(11);
        guide.setPadding(0, dp(7) / 2, 0, dp(7) / 2);
        page.addView(guide);

        targets = new RadioGroup(context());
        targets.setOrientation(LinearLayout.HORIZONTAL);
        for (int index = 0; index < VideoStateStore.MUSIC_TARGETS.length; index++) {
            RadioButton button = new RadioButton(context());
            // The id is 200 plus the array index, so the listener maps a checked id back to
            // MUSIC_TARGETS by subtracting 200.
            button.setId(200 + index);
            button.setText(VideoStateStore.MUSIC_LABELS[index]);
            button.setTextSize(12);
            targets.addView(button, new RadioGroup.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (VideoStateStore.MUSIC_TARGETS[index].equals(target)) {
                targets.check(200 + index);
            }
        }
        page.addView(targets);

        lobbyScope = new RadioGroup(context());
        lobbyScope.setOrientation(LinearLayout.HORIZONTAL);
        RadioButton lobby = new RadioButton(context());
        // The ids 300 (lobby) and 301 (global) are the values loadTargetState checks and the scope
        // listener reads.
        lobby.setId(300);
        lobby.setText("仅大厅");
        RadioButton global = new RadioButton(context());
        global.setId(301);
        global.setText("全局场景");
        lobbyScope.addView(lobby, new RadioGroup.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        lobbyScope.addView(global, new RadioGroup.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Checked before any listener is attached, so nothing is saved; loadTargetState then
        // checks the saved scope.
        lobbyScope.check(300);
        page.addView(lobbyScope);

        choose = button(page, "添加音乐（0/5）",
                view -> selectAudio());

        queueView = new TextView(context());
        queueView.setTextSize(11);
        queueView.setTextIsSelectable(true);
        queueView.setPadding(0, dp(7) / 2, 0, dp(7) / 2);
        page.addView(queueView);

        LinearLayout previewRow = new LinearLayout(context());
        page.addView(previewRow);
        preview = button(previewRow, "预览队列", view -> previewAudio());
        remove = button(previewRow, "移除一首", view -> removeTrack());

        LinearLayout resetRow = new LinearLayout(context());
        page.addView(resetRow);
        restore = button(resetRow, "清空并恢复原音乐", view -> restoreMusic());

        status = new TextView(context());
        status.setTextSize(11);
        status.setTextIsSelectable(true);
        page.addView(status);
        setContentView(root);

        // The controls are built first so the catch below can disable them when the link or the
        // store fails.
        try {
            Uri link = getIntent().getData();
            String expectedRoot = null;
            // Without a link the store gets a null expected root; with one, both the scheme and
            // the host must match exactly or setup stops with an error.
            if (link != null) {
                if (!"dalretia-lobby-video".equals(link.getScheme())
                        || !"settings".equals(link.getHost())) {
                    throw new IOException("音乐设置入口地址无效。");
                }
                expectedRoot = link.getQueryParameter("root");
            }
            store = new VideoStateStore(context(), expectedRoot);
            // Runs before the listeners are attached, so the checks it makes can't trigger a save.
            loadTargetState();
            // Switching is ignored while a job runs, so a running job keeps the target it started
            // with.
            targets.setOnCheckedChangeListener((group, id) -> {
                int index = id - 200;
                if (index >= 0 && index < VideoStateStore.MUSIC_TARGETS.length && !busy) {
                    target = VideoStateStore.MUSIC_TARGETS[index];
                    loadTargetState();
                }
            });
            lobbyScope.setOnCheckedChangeListener((group, id) -> {
                if (loadingSelection || busy || store == null
                        || !"lobby".equals(target)) {
                    return;
                }
                // For example, id 301 gives "global" and any other id gives "lobby".
                scope = id == 301
                        ? "global"
                        : "lobby";
                // Republishes the current queue unchanged, only with the new scope. A queue that
                // can't be read is left as saved, and the radio shows the saved scope again.
                try {
                    saveQueue(new ArrayList<>(store.musicQueue(target)), "已保存大厅音乐播放范围。");
                } catch (IOException exception) {
                    loadTargetState();
                }
            });
            refreshStatus();
        } catch (Exception exception) {
            choose.setEnabled(false);
            preview.setEnabled(false);
            restore.setEnabled(false);
            status.setText("无法初始化音乐设置：\n" + exception.getMessage());
        }
    }

    /**
     * Converts dp to whole pixels, for example 7 at density 2.0 gives 14.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * In a horizontal parent each button takes width 0 with weight 1, so the buttons split the row
     * evenly; in a vertical parent the button fills the width.
     */
    private Button button(LinearLayout parent, String text, View.OnClickListener listener) {
        Button button = new Button(context());
        button.setText(text);
        button.setOnClickListener(listener);
        parent.addView(button, parent.getOrientation() == LinearLayout.HORIZONTAL
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    private void refreshStatus() {
        // Skipped while busy because complete calls it again once the job ends.
        if (store == null || busy) {
            return;
        }
        try {
            List<File> queue = store.musicQueue(target);
            renderQueue(queue);
            // Preview and remove are enabled only when the queue has tracks; the scope radio is
            // shown only for the lobby target.
            preview.setEnabled(!queue.isEmpty());
            remove.setEnabled(!queue.isEmpty());
            lobbyScope.setVisibility("lobby".equals(target)
                    ? View.VISIBLE : View.GONE);
            status.setText(queue.isEmpty()
                    ? label() + "：使用原音乐。"
                    : label() + "：已保存 " + queue.size() + " 首，循环模式为顺序播放。\n"
                    + "文件在导入时通过 Android MediaPlayer 时长检查；游戏解码和实际播放需返回游戏确认。");
        } catch (IOException exception) {
            preview.setEnabled(false);
            remove.setEnabled(false);
            status.setText(exception.getMessage());
        }
    }

    private void loadTargetState() {
        if (store == null) {
            return;
        }
        // loadingSelection is cleared in finally so a failed read can't leave the scope listener
        // muted for good.
        loadingSelection = true;
        try {
            scope = store.musicScope(target);
            lobbyScope.check("global".equals(scope) ? 301 : 300);
            refreshStatus();
        } catch (RuntimeException exception) {
            status.setText("无法读取音乐设置：" + exception.getMessage());
        } finally {
            loadingSelection = false;
        }
    }

    /**
     * Returns a copy the caller may change; on a read error it shows the message and returns an
     * empty list, so removeTrack then does nothing.
     */
    private List<File> readQueue() {
        try {
            return new ArrayList<>(store.musicQueue(target));
        } catch (IOException exception) {
            status.setText(exception.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Sizes use integer division, so files of 2048 and 5000 bytes show as 2 KB and 4 KB.
     */
    private void renderQueue(List<File> queue) {
        choose.setText("添加音乐（" + queue.size() + "/5）");
        StringBuilder builder = new StringBuilder();
        if (queue.isEmpty()) {
            builder.append("当前列表为空");
        }
        for (int index = 0; index < queue.size(); index++) {
            File file = queue.get(index);
            if (index > 0) {
                builder.append('\n');
            }
            builder.append(index + 1).append(". ").append(file.getName())
                    .append("  ").append(file.length() / 1024).append(" KB");
        }
        queueView.setText(builder.toString());
    }

    /**
     * Every target other than "login" gets the lobby label.
     */
    private String label() {
        return "login".equals(target) ? "登录音乐" : "大厅音乐";
    }

    private void selectAudio() {
        if (busy || store == null) {
            return;
        }
        // The full check happens before the picker opens; importAudio checks again before it
        // publishes, since the list may change meanwhile.
        if (readQueue().size() >= VideoStateStore.MAX_MUSIC_TRACKS) {
            status.setText("列表已满。请先移除一首音乐。");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("audio/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // Set before the picker starts so onActivityResult can restore the target even after
            // the page is recreated.
            pickingTarget = target;
            startActivityForResult(intent, PICK_AUDIO);
        } catch (RuntimeException exception) {
            status.setText("无法打开系统文件选择器：" + exception.getMessage());
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Other request codes, a cancelled picker and results without a Uri are ignored.
        if (request != PICK_AUDIO || result != Activity.RESULT_OK
                || data == null || data.getData() == null) {
            return;
        }
        if (store == null || busy) {
            return;
        }
        if (VideoStateStore.validMusicTarget(pickingTarget)) {
            target = pickingTarget;
        }
        // Checks 200 for "login" and 201 for any other target; if the check changes, the target
        // listener reloads state before busy is set below.
        targets.check("login".equals(target) ? 200 : 201);
        setBusy(true);
        status.setText("正在导入并检查音乐……");
        Uri uri = data.getData();
        // The Uri is read on the UI thread and only the copy and checks run on the worker.
        worker.execute(() -> importAudio(uri));
    }

    /**
     * Clearing busy also clears cancelled so the next import doesn't stop at once; refreshStatus
     * later disables preview and remove again for an empty queue.
     */
    private void setBusy(boolean value) {
        busy = value;
        if (!value) {
            cancelled.set(false);
        }
        choose.setEnabled(!value);
        preview.setEnabled(!value);
        restore.setEnabled(!value);
        remove.setEnabled(!value);
        for (int index = 0; index < targets.getChildCount(); index++) {
            targets.getChildAt(index).setEnabled(!value);
        }
        for (int index = 0; index < lobbyScope.getChildCount(); index++) {
            lobbyScope.getChildAt(index).setEnabled(!value);
        }
    }

    /**
     * Takes the last path segment, keeps the part after its last slash and then the text after the
     * last dot; for example "Music/Song.MP3" gives "mp3". Names without an accepted extension fall
     * back to the MIME type, and null means the file is not accepted.
     */
    private String extension(Uri uri) {
        String name = uri.getLastPathSegment();
        if (name == null) {
            name = "";
        }
        int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        int dot = name.lastIndexOf('.');
        String value = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
        for (String extension : EXTENSIONS) {
            if (extension.equals(value)) {
                return value;
            }
        }
        String type = getContentResolver().getType(uri);
        if (type != null) {
            type = type.toLowerCase(Locale.US);
            if ("audio/mpeg".equals(type) || "audio/mp3".equals(type)) {
                return "mp3";
            }
            if ("audio/mp4".equals(type) || "audio/x-m4a".equals(type)) {
                return "m4a";
            }
            if ("audio/aac".equals(type) || "audio/aacp".equals(type)) {
                return "aac";
            }
            if ("audio/ogg".equals(type) || "application/ogg".equals(type)) {
                return "ogg";
            }
            if ("audio/opus".equals(type)) {
                return "opus";
            }
            if ("audio/wav".equals(type) || "audio/x-wav".equals(type)) {
                return "wav";
            }
            if ("audio/flac".equals(type) || "audio/x-flac".equals(type)) {
                return "flac";
            }
            if ("audio/3gpp".equals(type)) {
                return "3gp";
            }
            if ("audio/amr".equals(type)) {
                return "amr";
            }
        }
        return null;
    }

    // Copies into a temporary file, validates it, then renames it into place before publishing.
    private void importAudio(Uri uri) {
        // The temporary file sits in the same directory as the final file, so Os.rename can move
        // it in one step.
        File temporary = new File(store.directory, "music-" + UUID.randomUUID() + ".tmp");
        String extension = extension(uri);
        File configured = null;
        boolean published = false;
        try {
            // Thrown inside the try so the catch reports it and the finally block still runs.
            if (extension == null) {
                throw new IOException("暂不支持此文件扩展名。请选择 MP3、M4A/AAC、OGG/Opus、WAV 或 FLAC。 ");
            }
            long bytes = 0;
            try (InputStream input = getContentResolver().openInputStream(uri);
                 FileOutputStream output = new FileOutputStream(temporary)) {
                if (input == null) {
                    throw new IOException("无法读取所选音乐。");
                }
                // Copies in chunks of 1 << 18 bytes, which is 262144.
                byte[] buffer = new byte[1 << 18];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked after every read, so a teardown stops the copy within one chunk.
                    if (cancelled.get()) {
                        throw new IOException("已取消导入。");
                    }
                    output.write(buffer, 0, read);
                    bytes += read;
                }
                // Flushes the copy to storage before it is checked and renamed.
                output.getFD().sync();
            }
            if (bytes == 0) {
                throw new IOException("所选音乐为空。");
            }
            validateAudio(temporary);
            configured = new File(store.directory, "music-" + UUID.randomUUID() + "." + extension);
            Os.rename(temporary.getPath(), configured.getPath());
            // The previous configuration is read before publishing and passed to
            // discardPreviousMusic only when publishing returns no warning.
            String previous = store.readMusic(target);
            List<File> queue = new ArrayList<>(store.musicQueue(target));
            if (queue.size() >= VideoStateStore.MAX_MUSIC_TRACKS) {
                throw new IOException("列表已满，未修改现有配置。");
            }
            queue.add(configured);
            String warning = store.publishMusicQueue(target, queue, currentScope(),
                    "format=" + extension + "; bytes=" + bytes);
            // From here on the new file belongs to the saved list, so the finally block must not
            // delete it.
            published = true;
            if (warning.isEmpty()) {
                store.discardPreviousMusic(previous, queue);
            }
            complete("已将音乐添加到“" + label() + "”列表第 " + queue.size() + " 位。\n"
                    + "文件已通过 MediaMetadataRetriever 时长检查。"
                    + (warning.isEmpty() ? "" : "\n部分配置未同步：" + warning));
        } catch (Exception exception) {
            // The message tells whether the configuration changed before the error happened.
            complete(published
                    ? "配置已保存，但发生后续错误：\n" + exception.getMessage()
                    : "导入失败，原配置保留。\n" + exception.getMessage());
        } finally {
            // After a successful rename the temporary path no longer exists, so this delete does
            // nothing; the renamed file is deleted only when nothing was published.
            temporary.delete();
            if (!published && configured != null) {
                configured.delete();
            }
        }
    }

    /**
     * The duration is read in milliseconds; a missing, zero or negative value throws IOException,
     * and text that isn't a number throws NumberFormatException, which importAudio also catches.
     */
    private static void validateAudio(File audio) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(audio.getPath());
            String duration = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration == null || Long.parseLong(duration) <= 0) {
                throw new IOException("未能读取音乐时长。");
            }
        } finally {
            retriever.release();
        }
    }

    /**
     * Publishes an empty list with the current scope, which the status then shows as using the
     * original music.
     */
    private void restoreMusic() {
        if (busy || store == null) {
            return;
        }
        setBusy(true);
        worker.execute(() -> {
            // Read before the empty list is published, so discardPreviousMusic receives the
            // configuration that was replaced.
            String previous = store.readMusic(target);
            try {
                String warning = store.publishMusicQueue(target, new ArrayList<>(),
                        currentScope(), "");
                if (warning.isEmpty()) {
                    store.discardPreviousMusic(previous, new ArrayList<>());
                }
                complete("已清空“" + label() + "”自定义列表，将使用原音乐。"
                        + (warning.isEmpty() ? "" : "\n部分配置未同步：" + warning));
            } catch (Exception exception) {
                complete("恢复音乐失败：" + exception.getMessage());
            }
        });
    }

    /**
     * The login target always gets "lobby"; for example, if the lobby scope was set to "global"
     * and the user switches to login, login still publishes "lobby".
     */
    private String currentScope() {
        return "lobby".equals(target)
                ? scope : "lobby";
    }

    /**
     * Shared by track removal and scope changes; the caller builds the new list on the UI thread
     * and the worker only publishes it.
     */
    private void saveQueue(List<File> queue, String message) {
        if (busy || store == null) {
            return;
        }
        setBusy(true);
        worker.execute(() -> {
            try {
                String previous = store.readMusic(target);
                String warning = store.publishMusicQueue(target, queue, currentScope(), "");
                if (warning.isEmpty()) {
                    store.discardPreviousMusic(previous, queue);
                }
                complete(message + (warning.isEmpty() ? "" : "\n部分配置未同步：" + warning));
            } catch (Exception exception) {
                complete("保存音乐设置失败：" + exception.getMessage());
            }
        });
    }

    /**
     * Builds a dialog from a copy of the queue read when it opens; the chosen index is removed
     * from a new copy and saved through saveQueue.
     */
    private void removeTrack() {
        if (busy || store == null) {
            return;
        }
        List<File> queue = readQueue();
        if (queue.isEmpty()) {
            return;
        }
        String[] names = new String[queue.size()];
        for (int index = 0; index < queue.size(); index++) {
            names[index] = (index + 1) + ". " + queue.get(index).getName();
        }
        new AlertDialog.Builder(context())
                .setTitle("移除音乐")
                .setItems(names, (dialog, which) -> {
                    List<File> updated = new ArrayList<>(queue);
                    updated.remove(which);
                    saveQueue(updated, "已移除第 " + (which + 1) + " 首音乐。");
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void previewAudio() {
        if (busy || store == null) {
            return;
        }
        try {
            // Any earlier player is released first so two previews never play at once.
            stopPreview();
            previewQueue = store.musicQueue(target);
            if (previewQueue.isEmpty()) {
                return;
            }
            previewLabel = new TextView(context());
            previewLabel.setText("正在预览队列");
            previewLabel.setPadding(dp(20), dp(20), dp(20), dp(20));
            previewDialog = new AlertDialog.Builder(context())
                    .setTitle(label() + " · 预览音乐")
                    .setView(previewLabel)
                    .setNegativeButton("停止", null)
                    .create();
            // Closing the dialog in any way stops playback and clears the preview state.
            previewDialog.setOnDismissListener(dialog -> stopPreview());
            previewDialog.show();
            AnyModUi.dialog(previewDialog);
            playPreviewTrack(0);
        } catch (Exception exception) {
            stopPreview();
            status.setText("无法预览音乐：" + exception.getMessage());
        }
    }

    private void playPreviewTrack(int index) {
        // Returns once the dialog has closed, so late player callbacks do nothing after
        // stopPreview.
        if (previewQueue.isEmpty() || previewDialog == null || !previewDialog.isShowing()) {
            return;
        }
        // With three tracks that all fail, the attempts go 1, 2 and 3, and the fourth call stops
        // here with the message.
        if (previewAttempts >= previewQueue.size()) {
            if (previewLabel != null) {
                previewLabel.setText("队列中的音乐均无法预览。");
            }
            return;
        }
        previewIndex = index % previewQueue.size();
        previewAttempts++;
        File audio = previewQueue.get(previewIndex);
        if (previewLabel != null) {
            previewLabel.setText("正在预览 " + (previewIndex + 1) + "/" + previewQueue.size()
                    + "：" + audio.getName());
        }
        try {
            previewPlayer = new MediaPlayer();
            previewPlayer.setDataSource(audio.getPath());
            // prepareAsync below keeps the UI thread free, and playback starts once the track is
            // prepared.
            previewPlayer.setOnPreparedListener(MediaPlayer::start);
            previewPlayer.setOnCompletionListener(player -> {
                releasePreviewPlayer();
                // A track that plays to the end resets the count, so a working queue loops
                // forever.
                previewAttempts = 0;
                playPreviewTrack((previewIndex + 1) % previewQueue.size());
            });
            // An error doesn't reset the count, so only an unbroken run of failures across the
            // whole queue ends the loop.
            previewPlayer.setOnErrorListener((player, what, extra) -> {
                if (previewLabel != null) {
                    previewLabel.setText("预览失败，正在尝试下一首：" + audio.getName());
                }
                releasePreviewPlayer();
                playPreviewTrack((previewIndex + 1) % previewQueue.size());
                // Returning true marks the error as handled, so MediaPlayer doesn't also call the
                // completion listener.
                return true;
            });
            previewPlayer.prepareAsync();
        } catch (Exception exception) {
            if (previewLabel != null) {
                previewLabel.setText("预览失败：" + exception.getMessage());
            }
            releasePreviewPlayer();
        }
    }

    private void releasePreviewPlayer() {
        if (previewPlayer != null) {
            try {
                // stop throws IllegalStateException in states such as preparing; it is ignored so
                // that release still runs.
                previewPlayer.stop();
            } catch (IllegalStateException ignored) {
            }
            previewPlayer.release();
            previewPlayer = null;
        }
    }

    private void stopPreview() {
        releasePreviewPlayer();
        previewQueue.clear();
        previewAttempts = 0;
        // Clearing the dialog and label makes pending callbacks in playPreviewTrack return early.
        previewLabel = null;
        previewDialog = null;
    }

    private void complete(String message) {
        // Worker jobs finish through here; the message is set after refreshStatus because
        // refreshStatus rewrites the status text.
        runOnUiThread(() -> {
            setBusy(false);
            refreshStatus();
            status.setText(message);
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // onCreate reads these back only when the saved target is valid.
        outState.putString("music_target", target);
        outState.putString("picking_music_target", pickingTarget);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        stopPreview();
        // Marks the import as cancelled before shutdownNow interrupts the worker, so a copy in
        // progress stops at the next chunk.
        cancelled.set(true);
        worker.shutdownNow();
        super.onDestroyView();
    }
}
