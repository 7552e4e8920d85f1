/*
 * Tests the media page's background image and video imports through a panel opened on a plain
 * activity before each test. pick presses a page button, supplies a file with DocumentPicker and
 * waits until that button is enabled again, which marks the end of the import. The tests then
 * check the single saved file in custom_lobby, the lines of the state file and the page messages,
 * and also cover restoring, empty input and a cancelled video import that must leave the old
 * configuration in place.
 */
package com.dalretia.customlobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.view.View;

import host.DeviceMedia;
import host.DocumentPicker;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The media page's background image and video. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaPageTest {
    private Activity activity;
    private File directory;

    @Before
    public void openMediaPage() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AnyModDialog.open(activity, "media");
        Host.idle();
        directory = new File(activity.getFilesDir(), "custom_lobby");
    }

    private View page() {
        return Host.page(activity);
    }

    private void click(String label) {
        Host.text(page(), label).performClick();
        Host.idle();
    }

    /** Picks the file with the page's button and waits until the import has ended. */
    private void pick(String button, File file, String mimeType) {
        click(button);
        DocumentPicker.pick(activity, file, mimeType);
        Host.idleUntil(() -> Host.text(page(), button).isEnabled());
    }

    private File made(String name, byte[] content) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    /**
     * Asserts that exactly one file starts with the prefix, so a leftover or duplicate file fails
     * the test.
     */
    private File saved(String prefix) {
        File[] files = directory.listFiles((dir, name) -> name.startsWith(prefix));
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void pickedImageIsSavedRotatedAsPngAndRestored() throws Exception {
        File jpeg = new File(activity.getCacheDir(), "photo.jpg");
        // A 3000×1500 JPEG whose EXIF orientation 6 requires a 90° turn to display upright.
        ImageIO.write(new BufferedImage(3000, 1500, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        click("大厅背景");

        pick("选择图片", jpeg, "image/jpeg");

        File png = saved("image-");
        assertTrue(png.getName().matches("image-[0-9a-f-]+\\.png"));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(png.getPath(), size);
        // Decoded at half size (the long edge fits 2048), then turned upright.
        assertEquals(750, size.outWidth);
        assertEquals(1500, size.outHeight);
        String[] state = Host.read(new File(directory, "lobby-state.txt")).split("\n");
        assertEquals("enabled", state[0]);
        assertEquals(png.getCanonicalPath(), state[2]);
        assertEquals("image", state[3]);
        File mirror = new File(activity.getExternalFilesDir(null), "custom_lobby/lobby-state.txt");
        // A copy of the state file under the external files directory must match the internal one
        // byte for byte.
        assertEquals(Host.read(new File(directory, "lobby-state.txt")), Host.read(mirror));
        assertNotNull(Host.containing(page(), "已保存“大厅背景”的图片配置"));

        click("预览画面");
        assertNotNull(Host.containing(ShadowAlertDialog.getLatestAlertDialog().getWindow()
                .getDecorView(), size.outWidth + " × " + size.outHeight));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        click("恢复原画面");
        Host.idleUntil(() -> Host.text(page(), "恢复原画面").isEnabled());
        assertTrue(Host.read(new File(directory, "lobby-state.txt")).startsWith("disabled\n"));
        // Restoring marks the state disabled and deletes the saved PNG.
        assertFalse(png.exists());
    }

    @Test
    public void emptyPickKeepsTheConfiguration() throws Exception {
        // A zero-byte file is refused before any state file is written or any temporary file is
        // left behind.
        pick("选择图片", made("empty.jpg", new byte[0]), "image/jpeg");
        assertNotNull(Host.containing(page(), "所选文件为空"));
        assertFalse(new File(directory, "lobby-state.txt").exists());
        assertEquals(0, directory.listFiles((dir, name) -> name.endsWith(".tmp")).length);
    }

    @Test
    public void pickedVideoIsTranscodedCheckedAndPublished() throws Exception {
        byte[] content = new byte[200_000];
        // 200,000 bytes from a fixed seed, described to DeviceMedia as a 640×360 mp4v-es video of
        // 4,000,000 µs, which is the source of the 4000ms in the summary.
        new java.util.Random(6).nextBytes(content);
        DeviceMedia.video(content, "video/mp4v-es", 640, 360, 4_000_000);
        click("进入大厅动画");

        pick("选择视频", made("clip.mp4", content), "video/mp4");

        File video = saved("video-");
        assertTrue(video.getName().matches("video-[0-9a-f-]+\\.mp4"));
        // The saved video has the same length as the content described here.
        assertEquals(content.length, video.length());
        String[] state = Host.read(new File(directory, "entry-state.txt")).split("\n");
        assertEquals(video.getCanonicalPath(), state[2]);
        assertEquals("video", state[3]);
        assertTrue(state[4], state[4].startsWith("输入=video/mp4v-es；"));
        assertTrue(state[4], state[4].contains("；输出=H.264 Baseline 640×360；"));
        assertTrue(state[4], state[4].endsWith("时长=4000ms；静音"));

        click("预览画面");
        assertEquals("进入大厅动画 · 视频预览",
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void cancelledVideoImportKeepsTheOldConfiguration() throws Exception {
        byte[] content = new byte[16 * 1024 * 1024];
        DeviceMedia.video(content, "video/avc", 320, 240, 1_000_000);
        click("选择视频");
        // The cancel button is clicked straight after the pick, without idling, so it lands while
        // the 16 MiB import is still running.
        DocumentPicker.pick(activity, made("long.mp4", content), "video/mp4");
        Host.text(page(), "取消导入").performClick();
        Host.idleUntil(() -> Host.text(page(), "选择视频").isEnabled());
        assertNotNull(Host.containing(page(), "已取消导入，原配置保留"));
        assertFalse(new File(directory, "entry-state.txt").exists());
        // After cancelling, the page reports that the old configuration is kept, and neither a
        // state file nor any video- file exists.
        assertEquals(0, directory.listFiles((dir, name) -> name.startsWith("video-")).length);
    }
}
