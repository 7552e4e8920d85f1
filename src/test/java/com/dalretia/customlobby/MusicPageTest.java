/*
 * Tests the lobby-music page of the panel in Robolectric, on a plain Activity with the panel
 * opened on its music page and the 大厅音乐 tab selected. The add helper registers audio with
 * DeviceMedia, writes the bytes into the cache directory, clicks the add button and hands the file
 * to DocumentPicker. Every step that changes the queue ends in waitIdle, so later reads see the
 * finished result. Outcomes are read from the page's labels and from lobby-music-state.txt, taken
 * line by line by index.
 */
package com.dalretia.customlobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import host.DeviceMedia;
import host.DocumentPicker;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The music page's login and lobby lists. */
@RunWith(RobolectricTestRunner.class)
public class MusicPageTest {
    private Activity activity;
    private File directory;

    @Before
    public void openMusicPage() {
        // setup() runs the activity through to resumed, so the panel has a live window to attach
        // to.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AnyModDialog.open(activity, "music");
        Host.idle();
        // Holds lobby-music-state.txt; state() reads it only after a step has written it.
        directory = new File(activity.getFilesDir(), "custom_lobby");
        click("大厅音乐");
    }

    private View page() {
        return Host.page(activity);
    }

    private void click(String label) {
        Host.text(page(), label).performClick();
        waitIdle();
    }

    /**
     * The clear button being enabled is taken as the sign that the page has finished its
     * background work, so every action waits on it before the next read.
     */
    private void waitIdle() {
        Host.idleUntil(() -> Host.text(page(), "清空并恢复原音乐").isEnabled());
    }

    private void add(String name, String mimeType, byte[] content, long durationMs)
            throws Exception {
        // Registers the bytes with a duration; the preview test depends on it, since idling 3100
        // ms passes the first track's 3000 ms.
        DeviceMedia.audio(content, durationMs);
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), content);
        // Matched by prefix because the label carries a count suffix such as （2/5）.
        Host.containing(page(), "添加音乐").performClick();
        DocumentPicker.pick(activity, file, mimeType);
        waitIdle();
    }

    private String[] state() throws Exception {
        // Indices used below: 0 is enabled or disabled, 4 the scope, 5 the track count, and 6
        // onwards one stored track path each.
        return Host.read(new File(directory, "lobby-music-state.txt")).split("\n");
    }

    @Test
    public void tracksAreQueuedScopedPreviewedRemovedAndCleared() throws Exception {
        add("first.mp3", "audio/mpeg", new byte[] {1, 2, 3}, 3000);
        add("second", "audio/x-wav", new byte[] {4, 5, 6, 7}, 2000);
        assertNotNull(Host.text(page(), "添加音乐（2/5）"));
        assertTrue(Host.containing(page(), "1. music-").getText().toString().contains("\n2. music-"));
        // The stored copies, not the picked files; "second" had no extension and gets .wav from
        // its audio/x-wav type.
        File first = new File(state()[6]);
        File second = new File(state()[7]);
        assertTrue(first.getName().endsWith(".mp3"));
        assertTrue(second.getName().endsWith(".wav"));

        click("全局场景");
        assertEquals("global", state()[4]);
        assertEquals("2", state()[5]);

        click("预览队列");
        View preview = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertNotNull(Host.containing(preview, "正在预览 1/2"));
        // 3100 ms outlasts the first track's 3000 ms, so the preview must have moved on to track 2
        // of 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertNotNull(Host.containing(preview, "正在预览 2/2"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        Host.text(page(), "移除一首").performClick();
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 is the first track; afterwards the count drops to 1, the second path moves up to
        // index 6 and the first copy is deleted.
        shadowOf(choices).clickOnItem(0);
        waitIdle();
        assertEquals("1", state()[5]);
        assertEquals(second.getPath(), state()[6]);
        assertFalse(first.exists());

        click("清空并恢复原音乐");
        assertEquals("disabled", state()[0]);
    }

    @Test
    public void scopeChangeOnAnUnreadableQueueKeepsTheSavedTracks() throws Exception {
        add("first.mp3", "audio/mpeg", new byte[] {1, 2, 3}, 3000);
        add("second.mp3", "audio/mpeg", new byte[] {4, 5, 6}, 3000);
        File second = new File(state()[7]);
        // Deleting one stored copy makes the queue unreadable; the scope change must then leave
        // the state as it was: still enabled, still lobby, second copy kept.
        assertTrue(new File(state()[6]).delete());
        click("全局场景");
        assertEquals("enabled", state()[0]);
        assertEquals("lobby", state()[4]);
        assertTrue(second.exists());
    }

    @Test
    public void unsupportedPickAndSixthTrackAreRefused() throws Exception {
        // A text/plain pick is refused with a message; the five ogg tracks that follow then fill
        // the list to 5/5.
        add("notes.txt", "text/plain", new byte[] {9}, 1000);
        assertNotNull(Host.containing(page(), "暂不支持此文件扩展名"));
        for (int i = 0; i < 5; i++) add("track" + i + ".ogg", "audio/ogg", new byte[] {(byte) i, 1}, 1000);
        assertNotNull(Host.text(page(), "添加音乐（5/5）"));
        Host.text(page(), "添加音乐（5/5）").performClick();
        assertNotNull(Host.text(page(), "列表已满。请先移除一首音乐。"));
        // With the list full, clicking add only shows the message and starts no picker activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }
}
