/*
 * Lets the user pick an image or a video as the background for one target and keeps a converted
 * copy of it. The UI thread starts work and a single worker thread runs imports and restores. An
 * import copies the picked document into the store directory, turns it into an EXIF-corrected PNG
 * of at most 2048 px or into a silent H.264 MP4 that is checked by decoding a frame, renames it to
 * its final name and then publishes it through VideoStateStore. Cancellation uses the cancelled
 * flag and the committing flag, both guarded by publicationLock. Once beginPublication has set
 * committing, back presses and onDestroy no longer cancel the work. progress and complete carry
 * results back to the UI thread.
 */
package com.dalretia.customlobby;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.system.Os;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Local background settings. Source files are copied first and are never modified. */
public final class VideoSettingsPage extends SettingsPage {
    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell image
     * picks from video picks and to ignore any other result.
     */
    private static final int PICK_VIDEO = 7241;
    private static final int PICK_IMAGE = 7242;
    /**
     * Cap in pixels on the longer edge of a saved image; previews decode at 1024 instead.
     */
    private static final int MAX_IMAGE_EDGE = 2048;
    /**
     * A single thread, so only one import or restore runs at a time; onDestroy interrupts it with
     * shutdownNow.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set from the UI thread by a back press or by onDestroy and polled by the worker in
     * checkCancelled and by VideoTranscoder; setBusy clears it when a new operation starts.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Guards committing together with the cancel decision, so a cancel cannot land between the
     * worker's last cancel check and the start of publication.
     */
    private final Object publicationLock = new Object();
    private VideoStateStore store;
    private TextView status;
    private Button preview, chooseImage, chooseVideo, restore, details, back;
    private RadioGroup targets;
    private AlertDialog previewDialog;
    private VideoView previewView;
    /**
     * True once the worker has passed beginPublication; from then on a back press only shows a
     * message and onDestroy does not cancel.
     */
    private boolean committing;
    private String target = "lobby";
    /**
     * Target that was selected when the picker opened; it is saved across recreation so the result
     * applies to that target even if the activity was rebuilt meanwhile.
     */
    private String pickingTarget;
    /**
     * Volatile because the worker's posted runnables and the UI handlers both read it; while true,
     * every button handler and the radio listener return early.
     */
    private volatile boolean busy;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // A saved target wins over the launch URI's target, which is read later only when state is
        // null.
        if (state != null && VideoStateStore.validTarget(state.getString("target"))) {
            target = state.getString("target");
            pickingTarget = state.getString("picking_target");
        }
        ScrollView scroll = new ScrollView(context());
        LinearLayout page = new LinearLayout(context());
        page.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(7);
        page.setPadding(padding, padding, padding, padding);
        scroll.addView(page);
        TextView title = new TextView(context());
        title.setText("背景画面");
        title.setTextSize(18);
        page.addView(title);
        TextView hint = new TextView(context());
        hint.setText("为登录、入场和大厅分别选择图片或视频。只保存副本，原文件不变。\n"
                + "入场图片展示三秒；视频静音播放，结束后回到大厅背景。");
        hint.setTextSize(11);
        hint.setPadding(0, padding / 2, 0, padding / 2);
        page.addView(hint);
        targets = new RadioGroup(context());
        targets.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < VideoStateStore.TARGETS.length; i++) {
            RadioButton button = new RadioButton(context());
            // Radio ids are 100 plus the index into TARGETS; the listener and other loops subtract
            // or add 100 to map between them, e.g. the third target gets id 102.
            button.setId(100 + i);
            button.setText(VideoStateStore.LABELS[i]);
            button.setTextSize(12);
            targets.addView(button, new RadioGroup.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (VideoStateStore.TARGETS[i].equals(target)) targets.check(button.getId());
        }
        page.addView(targets);
        LinearLayout sourceRow = new LinearLayout(context());
        page.addView(sourceRow);
        chooseImage = button(sourceRow, "选择图片", v -> selectMedia(true));
        chooseVideo = button(sourceRow, "选择视频", v -> selectMedia(false));
        LinearLayout actionRow = new LinearLayout(context());
        page.addView(actionRow);
        preview = button(actionRow, "预览画面", v -> previewMedia());
        restore = button(actionRow, "恢复原画面", v -> restoreBackground());
        details = button(actionRow, "保存状态", v -> showDetails());
        back = button(page, "取消导入", v -> onBackPressed());
        back.setVisibility(View.GONE);
        status = new TextView(context());
        status.setTextSize(11);
        status.setTextIsSelectable(true);
        page.addView(status);
        setContentView(scroll);
        // Any failure here, such as a wrong scheme or host or a store that cannot be created,
        // leaves store null and disables every action, so the handlers that check store do
        // nothing.
        try {
            android.net.Uri launch = getIntent().getData();
            String root = null;
            if (launch != null) {
                if (!"dalretia-lobby-video".equals(launch.getScheme())
                        || !"settings".equals(launch.getHost())) {
                    throw new IOException("画面设置入口地址无效。");
                }
                // root may stay null when there is no launch URI; it is handed to VideoStateStore
                // as is.
                root = launch.getQueryParameter("root");
                String launchTarget = launch.getQueryParameter("target");
                if (state == null && VideoStateStore.validTarget(launchTarget)) {
                    target = launchTarget;
                }
            }
            store = new VideoStateStore(context(), root);
            // Checks the radio button again because target may have changed from the launch URI.
            // The listener is attached only afterwards, so these checks do not call refreshStatus
            // a second time.
            for (int i = 0; i < VideoStateStore.TARGETS.length; i++) {
                if (VideoStateStore.TARGETS[i].equals(target)) targets.check(100 + i);
            }
            targets.setOnCheckedChangeListener((group, id) -> {
                int which = id - 100;
                // Ignores ids outside the TARGETS range and any change made while an operation is
                // busy.
                if (which < 0 || which >= VideoStateStore.TARGETS.length || busy) return;
                target = VideoStateStore.TARGETS[which];
                refreshStatus();
            });
            refreshStatus();
        } catch (Exception e) {
            preview.setEnabled(false);
            chooseImage.setEnabled(false);
            chooseVideo.setEnabled(false);
            restore.setEnabled(false);
            details.setEnabled(false);
            status.setText("无法初始化画面设置：\n" + e.getMessage());
        }
    }

    private int dp(int value) {
        // Converts density-independent units to pixels and rounds, e.g. dp(7) at density 2.75
        // gives 19.25, which rounds to 19.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private String targetLabel() {
        for (int i = 0; i < VideoStateStore.TARGETS.length; i++) {
            if (target.equals(VideoStateStore.TARGETS[i])) return VideoStateStore.LABELS[i];
        }
        // Falls back to the raw target name when it is not in TARGETS.
        return target;
    }

    private Button button(LinearLayout row, String text, View.OnClickListener listener) {
        Button button = new Button(context());
        button.setText(text);
        button.setOnClickListener(listener);
        // In a horizontal row the buttons share the width equally through weight 1; in the
        // vertical page the button fills the width.
        row.addView(button, row.getOrientation() == LinearLayout.HORIZONTAL
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    private void refreshStatus() {
        // Skips while busy so that a running import's progress text is not overwritten; complete
        // clears busy before calling this.
        if (store == null || busy) return;
        try {
            File file = store.media(target);
            preview.setEnabled(file != null);
            // Any stored media type other than "image" is shown as video.
            String type = "image".equals(store.mediaType(target)) ? "图片" : "视频";
            // The size shown is whole KB by integer division, e.g. 1536 bytes shows as 1 KB.
            status.setText(file == null ? targetLabel() + "：使用原画面。"
                    : targetLabel() + "：已保存" + type + "（" + (file.length() / 1024) + " KB）。\n"
                    + "可以预览；游戏是否已使用该画面，请返回对应场景确认。");
        } catch (IOException e) {
            preview.setEnabled(false);
            status.setText(e.getMessage());
        }
    }

    private void selectMedia(boolean image) {
        if (busy || store == null) return;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType(image ? "image/*" : "video/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // Remembers the target before the picker opens, since the activity may be recreated
            // before the result arrives.
            pickingTarget = target;
            startActivityForResult(intent, image ? PICK_IMAGE : PICK_VIDEO);
        } catch (RuntimeException e) {
            status.setText("无法打开系统文件选择器：" + e.getMessage());
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores cancelled picks, other request codes and results without a URI.
        if ((request != PICK_VIDEO && request != PICK_IMAGE)
                || result != android.app.Activity.RESULT_OK || data == null || data.getData() == null) return;
        if (busy || store == null) return;
        if (VideoStateStore.validTarget(pickingTarget)) target = pickingTarget;
        // The radio checks run before setBusy(true), so the change listener still accepts them and
        // updates status for the restored target.
        for (int i = 0; i < VideoStateStore.TARGETS.length; i++) {
            if (target.equals(VideoStateStore.TARGETS[i])) targets.check(100 + i);
        }
        Uri uri = data.getData();
        setBusy(true);
        progress("正在导入所选文件……");
        // The URI is read on the worker; FLAG_GRANT_READ_URI_PERMISSION was requested when the
        // picker was opened.
        worker.execute(() -> importMedia(uri, request == PICK_IMAGE));
    }

    private void setBusy(boolean value) {
        synchronized (publicationLock) {
            // Every start and every end of an operation clears committing. Only a start clears
            // cancelled, so a cancel from a finished run does not carry over.
            committing = false;
            if (value) cancelled.set(false);
        }
        busy = value;
        chooseImage.setEnabled(!value);
        chooseVideo.setEnabled(!value);
        restore.setEnabled(!value);
        details.setEnabled(!value);
        preview.setEnabled(!value);
        for (int i = 0; i < targets.getChildCount(); i++) targets.getChildAt(i).setEnabled(!value);
        // Resets the label that beginPublication may have changed; the button shows only while
        // busy and acts as the cancel control through onBackPressed.
        back.setText("取消导入");
        back.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    private void importMedia(Uri uri, boolean image) {
        // Each run uses fresh UUID names in the store directory, so a leftover or concurrent file
        // never clashes with this run's temporaries or final file.
        File source = new File(store.directory, "import-" + UUID.randomUUID() + ".tmp");
        File converted = new File(store.directory, "converted-" + UUID.randomUUID() + ".tmp");
        File media = new File(store.directory, (image ? "image-" : "video-")
                + UUID.randomUUID() + (image ? ".png" : ".mp4"));
        // Set once the final file is in place and publication is about to start.
        boolean finalFileCreated = false;
        // Set once the store has accepted the new file; it must then be kept.
        boolean published = false;
        try {
            // total counts bytes copied; reported holds the total at the last progress message.
            long total = 0;
            long reported = 0;
            try (InputStream input = getContentResolver().openInputStream(uri);
                    FileOutputStream output = new FileOutputStream(source)) {
                // openInputStream can return null for some providers; that case is treated as a
                // read failure.
                if (input == null) throw new IOException("无法读取所选文件。");
                byte[] buffer = new byte[256 * 1024];
                for (int count; (count = input.read(buffer)) != -1;) {
                    // Checks for cancellation before each chunk is written, so a cancel stops the
                    // copy within one 256 KiB chunk.
                    checkCancelled();
                    output.write(buffer, 0, count);
                    total += count;
                    // Reports at most once per MiB copied, e.g. with full 256 KiB reads a message
                    // follows every fourth read, showing 1 MB, 2 MB and so on.
                    if (total - reported >= 1024 * 1024) {
                        reported = total;
                        progress("正在导入：" + (total / (1024 * 1024)) + " MB");
                    }
                }
                // Flushes the copy to disk before it is decoded or transcoded.
                output.getFD().sync();
            }
            if (total == 0) throw new IOException("所选文件为空。");
            VideoTranscoder.Result videoResult = null;
            String prepared;
            if (image) {
                progress("正在解码图片并转换为适合游戏的 PNG……");
                normalizeImage(source, converted);
                // Images carry an empty detail string; videos record the transcoder's input,
                // codecs, profile, size, frame count and duration.
                prepared = "";
            } else {
                videoResult = VideoTranscoder.transcode(source, converted, cancelled, (percent,
                        message) -> progress("正在转换兼容视频："
                        + percent + "%\n" + message));
                progress("转码完成，正在检查输出视频的解码画面……");
                validateVideo(converted);
                prepared = "输入=" + videoResult.inputMime + "；解码器=" + videoResult.decoderName
                        + "；编码器=" + videoResult.encoderName + "；输出=H.264 "
                        + videoResult.profile + " " + videoResult.width + "×" + videoResult.height
                        + "；帧数=" + videoResult.frameCount
                        + "；时长=" + videoResult.durationUs / 1000 + "ms；静音";
            }
            // Last cancel point before the converted file gets its final name.
            checkCancelled();
            // Renaming within the same directory puts the finished file in place in one step;
            // until then only temporary names hold partial output.
            Os.rename(converted.getPath(), media.getPath());
            // The current value is read before publishing so that discardPrevious can later drop
            // the replaced media.
            String previous = store.read(target);
            finalFileCreated = true;
            beginPublication();
            String warning = store.publish(target, media, prepared);
            published = true;
            // The previous media is discarded only when publication raised no warning, since a
            // partly synced configuration may still refer to it.
            if (warning.isEmpty()) store.discardPrevious(previous, media);
            complete("已保存“" + targetLabel() + "”的" + (image ? "图片" : "视频")
                    + "配置，可点击“预览当前画面”。\n"
                    + (image ? "图片已解码并转换为 PNG；" : "已在本机转为兼容 H.264，"
                    + "并解码检查输出画面；")
                    + "游戏中的实际效果仍需返回对应场景确认。"
                    + (warning.isEmpty() ? "" : "\n部分配置未同步，游戏可能仍读取旧配置：" + warning));
        } catch (Exception e) {
            // The message depends on how far the run got: already published, final file created
            // but not confirmed, cancelled, or failed with the original configuration kept.
            complete(published ? "配置已保存，但后续处理发生错误：\n" + e.getMessage()
                    : finalFileCreated ? "保存操作未能正常完成，请查看当前保存状态。\n" + e.getMessage()
                    : cancelled.get() ? "已取消导入，原配置保留。"
                    : "导入失败，原配置保留。\n" + e.getMessage());
        } catch (OutOfMemoryError e) {
            complete(finalFileCreated
                    ? "手机内存不足，保存过程未能正常结束，请查看当前保存状态。"
                    : "导入失败，手机内存不足，原配置保留。请尝试较小的图片或视频。");
        } finally {
            // Temporaries are always deleted. The final file is kept only once published;
            // otherwise it goes to store.discardUnreferenced.
            source.delete();
            converted.delete();
            if (!published) store.discardUnreferenced(media);
        }
    }

    private static BitmapFactory.Options imageOptions(File file, int maxEdge) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the dimensions; an unreadable image leaves outWidth or
        // outHeight at zero or below.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("手机无法读取此图片，请尝试 JPEG、PNG 或 WebP。");
        }
        options.inSampleSize = 1;
        int longEdge = Math.max(options.outWidth, options.outHeight);
        // Doubles the sample size until the ceiling of longEdge divided by the sample size fits
        // maxEdge. For 5000×3000 and 2048, size 2 gives 2500 and size 4 gives 1250, so 4 is used.
        // The long cast keeps the sum from overflowing.
        while (((long) longEdge + options.inSampleSize - 1) / options.inSampleSize > maxEdge) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return options;
    }

    private void normalizeImage(File source, File output) throws Exception {
        BitmapFactory.Options options = imageOptions(source, MAX_IMAGE_EDGE);
        Bitmap decoded = null;
        Bitmap normalized = null;
        try {
            checkCancelled();
            // Decodes with the sample size chosen by imageOptions into ARGB_8888.
            decoded = BitmapFactory.decodeFile(source.getPath(), options);
            if (decoded == null) throw new IOException("图片解码失败，文件可能损坏。");
            checkCancelled();
            // A missing or unreadable EXIF orientation gives an identity matrix, in which case the
            // decoded bitmap is used as is.
            Matrix matrix = imageOrientation(source);
            normalized = matrix.isIdentity() ? decoded
                    : Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(),
                    decoded.getHeight(), matrix, true);
            int edge = Math.max(normalized.getWidth(), normalized.getHeight());
            // Catches any oriented result whose long edge is still over the cap, e.g. an edge of
            // 2500 gets scale 0.8192 and becomes 2048. Each side is kept at least 1 px.
            if (edge > MAX_IMAGE_EDGE) {
                float scale = MAX_IMAGE_EDGE / (float) edge;
                Bitmap smaller = Bitmap.createScaledBitmap(normalized,
                        Math.max(1, Math.round(normalized.getWidth() * scale)),
                        Math.max(1, Math.round(normalized.getHeight() * scale)), true);
                // Frees the rotated copy but never the decoded bitmap it may alias; the finally
                // block frees that one.
                if (normalized != decoded) normalized.recycle();
                normalized = smaller;
            }
            checkCancelled();
            try (FileOutputStream out = new FileOutputStream(output)) {
                // PNG is lossless, so the quality value does not reduce the saved image.
                if (!normalized.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new IOException("图片转换为 PNG 失败。");
                }
                out.getFD().sync();
            }
            checkCancelled();
        } finally {
            // The comparison with decoded avoids recycling the same bitmap twice when no rotation
            // or scaling made a copy.
            if (normalized != null && normalized != decoded) normalized.recycle();
            if (decoded != null) decoded.recycle();
        }
    }

    private static Matrix imageOrientation(File file) {
        Matrix matrix = new Matrix();
        try {
            ExifInterface exif = new ExifInterface(file.getPath());
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90);
                case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180);
                case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90);
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1, 1);
                case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1, -1);
                // Transpose is a 90° rotation followed by a horizontal mirror; transverse uses
                // -90° with the same mirror.
                case ExifInterface.ORIENTATION_TRANSPOSE -> {
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                }
                case ExifInterface.ORIENTATION_TRANSVERSE -> {
                    matrix.setRotate(-90);
                    matrix.postScale(-1, 1);
                }
                default -> {
                }
            }
        } catch (IOException ignored) {
        }
        return matrix;
    }

    private void validateVideo(File file) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap frame = null;
        try {
            checkCancelled();
            retriever.setDataSource(file.getPath());
            // A negative time lets the retriever choose a representative frame. Failing to get any
            // frame rejects the transcoded output before it is published.
            frame = retriever.getFrameAtTime(-1);
            checkCancelled();
            if (frame == null || frame.getWidth() <= 0 || frame.getHeight() <= 0) {
                throw new IOException("未能解码出视频画面，请尝试 H.264 编码的 MP4。");
            }
        } finally {
            if (frame != null) frame.recycle();
            // Released in finally so the native retriever is freed even when decoding throws or
            // the run is cancelled.
            retriever.release();
        }
    }

    private void restoreBackground() {
        if (busy || store == null) return;
        setBusy(true);
        // Follows the same publish-then-discard order as an import, but with no media file. The
        // only cancel point is inside beginPublication.
        worker.execute(() -> {
            try {
                String previous = store.read(target);
                beginPublication();
                String warning = store.publish(target, null);
                // Keeps the previous media whenever publication warns.
                if (warning.isEmpty()) store.discardPrevious(previous, null);
                complete("已保存“" + targetLabel() + "”恢复原画面的设置，返回对应场景查看。"
                        + (warning.isEmpty() ? "" : "\n部分配置未同步：" + warning));
            } catch (Exception e) {
                complete("保存恢复设置失败：" + e.getMessage());
            }
        });
    }

    private void previewMedia() {
        if (busy || store == null) return;
        try {
            File value = store.media(target);
            // With no stored file, this refreshes status and shows no dialog.
            if (value == null) { refreshStatus(); return; }
            if ("image".equals(store.mediaType(target))) {
                previewImage(value);
                return;
            }
            LinearLayout layout = new LinearLayout(context());
            layout.setOrientation(LinearLayout.VERTICAL);
            TextView hint = new TextView(context());
            hint.setText("正在准备预览……");
            hint.setPadding(dp(16), dp(8), dp(16), dp(8));
            layout.addView(hint);
            VideoView video = new VideoView(context());
            layout.addView(video, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(280)));
            // Set from player callbacks and read by the watchdog, which warns only if neither the
            // first frame nor an error was reported.
            AtomicBoolean rendered = new AtomicBoolean();
            AtomicBoolean failed = new AtomicBoolean();
            Runnable frameWatchdog = () -> {
                // The previewView comparison makes a watchdog left from an earlier dialog do
                // nothing.
                if (previewView == video && !rendered.get() && !failed.get()) {
                    hint.setText("尚未收到首帧显示回调，不能确认预览成功；"
                            + "若画面持续黑屏，请尝试其他视频。");
                }
            };
            previewView = video;
            previewDialog = new AlertDialog.Builder(context())
                    .setTitle(targetLabel() + " · 视频预览")
                    .setView(layout)
                    .setPositiveButton("关闭", (d, which) -> d.dismiss())
                    .create();
            // Stops playback and the watchdog on every dismissal. It clears the fields only if no
            // newer preview has replaced them.
            previewDialog.setOnDismissListener(d -> {
                video.removeCallbacks(frameWatchdog);
                video.stopPlayback();
                if (previewView == video) {
                    previewView = null;
                    previewDialog = null;
                }
            });
            video.setOnPreparedListener(player -> {
                // Muted and looping, which matches how the game plays the video.
                player.setVolume(0, 0);
                player.setLooping(true);
                hint.setText("视频已准备，正在等待首帧画面……");
                video.start();
            });
            video.setOnInfoListener((player, what, extra) -> {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    rendered.set(true);
                    hint.setText("播放器已报告首帧显示，当前静音循环预览。"
                            + "游戏内效果请返回对应场景确认。");
                }
                // Returning false leaves other info handling in place; the error listener returns
                // true so that VideoView shows no dialog of its own.
                return false;
            });
            video.setOnErrorListener((player, what, extra) -> {
                failed.set(true);
                hint.setText("预览失败，请更换此手机支持的视频。（" + what + " / " + extra + "）");
                return true;
            });
            previewDialog.show();
            AnyModUi.dialog(previewDialog);
            // The path is set only after the dialog is shown; playback starts in the prepared
            // listener, and the watchdog fires 15 seconds later.
            video.setVideoPath(value.getPath());
            video.postDelayed(frameWatchdog, 15_000);
        } catch (Exception e) {
            if (previewDialog != null) previewDialog.dismiss();
            status.setText("无法预览：" + e.getMessage());
        } catch (OutOfMemoryError e) {
            if (previewDialog != null) previewDialog.dismiss();
            status.setText("手机内存不足，无法预览此文件。");
        }
    }

    private void previewImage(File file) throws IOException {
        // Previews decode at a long edge of at most 1024 to keep memory use low.
        BitmapFactory.Options options = imageOptions(file, 1024);
        // Read before decoding, because the full decode overwrites outWidth and outHeight with the
        // sampled size; the hint therefore shows the saved file's full dimensions.
        int width = options.outWidth;
        int height = options.outHeight;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) throw new IOException("已保存的图片无法解码，请重新选择。");
        try {
            ImageView image = new ImageView(context());
            image.setAdjustViewBounds(true);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageBitmap(bitmap);
            LinearLayout layout = new LinearLayout(context());
            layout.setOrientation(LinearLayout.VERTICAL);
            TextView hint = new TextView(context());
            hint.setText("图片副本：" + width + " × " + height + "。游戏内效果请返回对应场景确认。");
            hint.setPadding(dp(16), dp(8), dp(16), dp(8));
            layout.addView(hint);
            layout.addView(image, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(280)));
            AlertDialog dialog = new AlertDialog.Builder(context())
                    .setTitle(targetLabel() + " · 图片预览")
                    .setView(layout)
                    .setPositiveButton("关闭", (d, which) -> d.dismiss())
                    .create();
            // Recycles the preview bitmap when the dialog closes and clears previewDialog only if
            // it still points at this dialog.
            dialog.setOnDismissListener(d -> {
                image.setImageDrawable(null);
                if (!bitmap.isRecycled()) bitmap.recycle();
                if (previewDialog == dialog) previewDialog = null;
            });
            previewDialog = dialog;
            dialog.show();
            AnyModUi.dialog(dialog);
        } catch (Throwable e) {
            // If building or showing the dialog fails, the bitmap is freed here and the error is
            // passed on to previewMedia.
            if (!bitmap.isRecycled()) bitmap.recycle();
            throw e;
        }
    }

    private void showDetails() {
        if (busy || store == null) return;
        TextView text = new TextView(context());
        text.setText(store.details(target));
        text.setTextIsSelectable(true);
        text.setPadding(dp(16), dp(12), dp(16), dp(12));
        ScrollView scroll = new ScrollView(context());
        scroll.addView(text);
        showDialog(new AlertDialog.Builder(context())
                .setTitle(targetLabel() + " · 保存与运行状态")
                .setView(scroll)
                .setPositiveButton("关闭", null));
    }

    private void checkCancelled() throws IOException {
        // Also honours thread interruption, which shutdownNow in onDestroy causes.
        if (cancelled.get() || Thread.currentThread().isInterrupted()) {
            throw new IOException("已取消操作。");
        }
    }

    private void beginPublication() throws IOException {
        // Checking for cancellation and setting committing under one lock means a back press
        // either cancels before this point or sees committing and leaves the work running.
        synchronized (publicationLock) {
            checkCancelled();
            committing = true;
        }
        runOnUiThread(() -> {
            // Skips the label change if the activity is gone or the operation has already ended.
            if (isDestroyed() || isFinishing() || !busy) return;
            back.setText("正在保存配置……");
            status.setText("正在保存配置，请稍候……");
        });
    }

    private void progress(String message) {
        runOnUiThread(() -> {
            // Posted from the worker; it is dropped if the activity is finishing or destroyed.
            if (isDestroyed() || isFinishing()) return;
            status.setText(message);
        });
    }

    private void complete(String message) {
        runOnUiThread(() -> {
            if (isDestroyed() || isFinishing()) return;
            // busy must be cleared before refreshStatus, which returns early while busy. The final
            // message then replaces the status text.
            setBusy(false);
            refreshStatus();
            status.setText(message);
        });
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        out.putString("target", target);
        out.putString("picking_target", pickingTarget);
        super.onSaveInstanceState(out);
    }

    @Override
    public void onBackPressed() {
        if (busy) {
            synchronized (publicationLock) {
                // During publication a cancel is refused and the save is left to finish; before
                // that, setting cancelled makes the worker stop at its next check.
                if (committing) {
                    status.setText("正在保存配置，请稍候……");
                } else {
                    cancelled.set(true);
                    status.setText("正在取消操作……");
                }
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        // Dismissing runs the dialog's listener, which stops video playback or frees the preview
        // bitmap.
        if (previewDialog != null) previewDialog.dismiss();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        synchronized (publicationLock) {
            // A run that is already publishing is not cancelled. shutdownNow still interrupts the
            // worker thread, and that run's complete message is dropped because the activity is
            // destroyed.
            if (!committing) cancelled.set(true);
        }
        worker.shutdownNow();
        if (previewView != null) previewView.stopPlayback();
        super.onDestroy();
    }
}
