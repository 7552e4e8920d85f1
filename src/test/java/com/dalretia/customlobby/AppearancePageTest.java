/*
 * Drives the appearance pages of the panel through the Host helpers and checks what each action
 * writes to appearance.cfg. Each test opens a fresh panel on one page, searches, clicks or
 * long-presses list rows and buttons, waits for the save to end, and then reads the file or
 * reopens the page to see the saved value read back. Runtime catalog files and thumbnail PNGs are
 * written into the app's custom_lobby directory before the page opens, because the page reads them
 * when it loads.
 */
package com.dalretia.customlobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Titles, frames, skins, profile titles and title thumbnails. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppearancePageTest {
    /**
     * The app's data directory; the tests write inputs to it and read saved configuration from it.
     */
    private final File directory =
            new File(RuntimeEnvironment.getApplication().getFilesDir(), "custom_lobby");

    private static ListView list(Activity activity) {
        return Host.list(Host.page(activity));
    }

    /** Clicks the row that shows the label and waits for the save. */
    private static void choose(Activity activity, String label) {
        ListView list = list(activity);
        // The label must equal the row text exactly; once a row is selected its text gains a "✓ "
        // prefix and no longer matches.
        list.performItemClick(null, Host.rows(list).indexOf(label), 0);
        // Returns only after the page's save button is enabled again, so the file checks that
        // follow see the finished write.
        Host.waitPage(activity);
    }

    private String config() throws Exception {
        return Host.read(new File(directory, "appearance.cfg"));
    }

    @Test
    public void titleAndFrameAreSearchedSavedAndRestored() throws Exception {
        Activity activity = Host.panelOn("title");
        Host.first(Host.page(activity), EditText.class).setText("远行");
        // The search text narrows the list to the single title that contains it.
        assertEquals(Arrays.asList("远行者"), Host.rows(list(activity)));
        choose(activity, "远行者");
        assertEquals(Arrays.asList("✓ 远行者"), Host.rows(list(activity)));
        // The newlines on both sides make this a whole-line match, so a value such as 20021 would
        // not pass.
        assertTrue(config().contains("\ntitle=2002\n"));
        // A fresh panel reading the current title proves the choice was loaded back from the file.
        assertNotNull(Host.containing(Host.page(Host.panelOn("title")), "当前：远行者"));

        activity = Host.panelOn("frame");
        // Searching by the numeric id finds the matching frame as well as searching by name does.
        Host.first(Host.page(activity), EditText.class).setText("3002");
        choose(activity, "金色边框");
        assertEquals(Arrays.asList("✓ 金色边框"), Host.rows(list(activity)));
        assertTrue(config().contains("\nframe=3002\n"));
        Host.click(activity, "恢复原外观");
        // Restoring writes the key with 0 rather than removing it.
        assertTrue(config().contains("\nframe=0\n"));
        assertNotNull(Host.containing(Host.page(Host.panelOn("frame")), "当前：使用原外观"));
    }

    @Test
    public void runtimeSkinsMergeButATitleLineKeepsTheBuiltInCatalog() throws Exception {
        // One tab-separated skin line whose new name must appear among the skin rows.
        Host.write(new File(directory, "runtime-skins.tsv"), "skin\t4004\t103\t白露·常服\t{}\n");
        assertTrue(Host.rows(list(Host.panelOn("skin"))).contains("白露·常服"));

        Host.write(new File(directory, "runtime-skins.tsv"),
                "skin\t4004\t103\t白露·常服\t{}\ntitle\t2009\t0\t新称号\t{}\n");
        Activity activity = Host.panelOn("skin");
        // A title line in the skins file causes the whole file to be rejected, so only the three
        // built-in skins remain and the page shows why.
        assertEquals(3, Host.rows(list(activity)).size());
        assertNotNull(Host.containing(Host.page(activity), "启动更新目录不可用，保留内置目录"));
    }

    @Test
    public void skinsAreKeptPerOwnerAndRestoredOneOwnerOrAll() throws Exception {
        Activity activity = Host.panelOn("skin");
        choose(activity, "晨风·夏装");
        choose(activity, "青岚·常服");
        // The two choices are stored under separate skin.101 and skin.102 keys, so choosing the
        // second does not replace the first.
        assertTrue(config().contains("\nskin.101=4002\nskin.102=4003\n"));

        ListView list = list(activity);
        int row = Host.rows(list).indexOf("✓ 晨风·夏装");
        // A long press on one chosen row, confirmed in the dialog, removes only that key.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitPage(activity);
        assertFalse(config().contains("skin.101="));
        assertTrue(config().contains("\nskin.102=4003\n"));

        Host.click(activity, "恢复原外观");
        assertFalse(config().contains("skin."));
    }

    @Test
    public void profileSlotsTakeATitleStayEmptyOrKeepTheOriginal() throws Exception {
        Activity activity = Host.panelOn("profile_title");
        Host.click(activity, "位置 2");
        choose(activity, "守望者");
        Host.click(activity, "位置 3");
        Host.click(activity, "此位置留空");
        Host.click(activity, "位置 4");
        Host.click(activity, "沿用原展示");
        // Slot 2 stores the chosen title id, and the empty choice stores 0 for slot 3.
        assertTrue(config().contains("\nprofile_title.2=2003\nprofile_title.3=0\n"));
        // Keeping the original display writes no key at all for slot 4.
        assertFalse(config().contains("profile_title.4"));

        Host.click(activity, "恢复四个原展示");
        // Restoring all four slots removes every profile_title key.
        assertFalse(config().contains("profile_title"));
    }

    /**
     * Writes a solid 64×16 PNG named after the title id into title-thumbnails.
     */
    private void png(int id, int color) throws Exception {
        File file = new File(directory, "title-thumbnails/" + id + ".png");
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }

    /**
     * Reports whether the first child of the row's second child is visible; the test below expects
     * this for an opaque thumbnail and not for a fully transparent one.
     */
    private static boolean shown(ListView list, int position) {
        ViewGroup row = (ViewGroup) list.getAdapter().getView(position, null, list);
        return ((ViewGroup) row.getChildAt(1)).getChildAt(0).getVisibility() == View.VISIBLE;
    }

    @Test
    public void thumbnailsShowAndMissingOnesAreRequested() throws Exception {
        png(2001, Color.RED);
        // The transparent image for 2002 counts as missing, as does 2003, which has no file at
        // all.
        png(2002, Color.TRANSPARENT);
        Host.write(new File(directory, "title-thumbnail-runtime.txt"), "generated\n\n0\n2\n");
        Activity activity = Host.panelOn("title");
        // Lets the page finish loading the thumbnails before the rows are bound.
        Host.idle();
        ListView list = list(activity);
        assertTrue(shown(list, 0));
        assertFalse(shown(list, 1));
        File requests = new File(directory, "title-thumbnail-requests.txt");
        List<String> first = Arrays.asList(Host.read(requests).split("\n"));
        // Line one of the requests file is a number checked again later; the remaining lines list
        // the ids still needing an image, here 2002 and 2003.
        assertEquals(Arrays.asList("2002", "2003"), first.subList(1, first.size()));
        assertNotNull(Host.containing(Host.page(activity), "图片预览状态：已生成 2 张称号图片"));

        png(2003, Color.BLUE);
        // After 2003 gets an image and 1300 ms of looper time pass, the page rewrites the request
        // file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        String[] second = Host.read(requests).split("\n");
        assertEquals(Arrays.asList("2002"), Arrays.asList(second).subList(1, second.length));
        // Only 2002 is still requested, and the first line must grow with each rewrite.
        assertTrue(Long.parseLong(second[0]) > Long.parseLong(first.get(0)));
    }
}
