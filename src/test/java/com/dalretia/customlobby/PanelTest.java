/*
 * Tests the settings panel that AnyModDialog.open attaches to a plain Activity, opened on its
 * media page before each test. Tabs are clicked in the dialog's decor view, and each check reads
 * the shown page through Host.page. The tests cover tab switching, closing by the × button or an
 * outside touch, the cloud update dialog, keeping the tab across activity recreation, and back
 * presses while a page is still loading.
 */
package com.dalretia.customlobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The settings panel. */
@RunWith(RobolectricTestRunner.class)
public class PanelTest {
    /**
     * The controller is kept rather than the activity so that recreatedPanelKeepsItsTab can call
     * recreate().
     */
    private ActivityController<Activity> host;

    @Before
    public void openPanel() {
        host = Robolectric.buildActivity(Activity.class).setup();
        AnyModDialog.open(host.get(), "media");
        Host.idle();
    }

    private Dialog dialog() {
        // Looked up anew on each call, because after reopening or recreation the panel and its
        // dialog are different instances.
        return Host.panel(host.get()).getDialog();
    }

    private void tab(String label) {
        Host.text(dialog().getWindow().getDecorView(), label).performClick();
        Host.idle();
    }

    @Test
    public void eachTabShowsItsPage() {
        // Each pair is a tab label and a text found on that tab's page; the label also serves as
        // the assertion message.
        String[][] pages = {{"背景音乐", "背景音乐"}, {"外显战力", "修改战力"}, {"人物星级", "人物星级"},
                {"佩戴称号", "替换称号"}, {"主页称号", "主页称号修改"}, {"头像框", "替换头像框"},
                {"人物皮肤", "替换人物皮肤"}, {"背景画面", "背景画面"}};
        for (String[] page : pages) {
            tab(page[0]);
            assertNotNull(page[0], Host.text(Host.page(host.get()), page[1]));
        }
    }

    @Test
    public void closeButtonAndTouchOutsideDismiss() {
        Host.text(dialog().getWindow().getDecorView(), "×").performClick();
        Host.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        AnyModDialog.open(host.get(), "media");
        Host.idle();
        Dialog reopened = dialog();
        // ACTION_OUTSIDE at negative coordinates lands outside the window, which must dismiss the
        // reopened dialog.
        Host.touch(reopened.getWindow().getDecorView(), MotionEvent.ACTION_OUTSIDE, -10, -10);
        Host.idle();
        assertFalse(reopened.isShowing());
    }

    @Test
    public void updateButtonOpensTheCloudUpdateDialog() {
        Host.text(dialog().getWindow().getDecorView(), "更新").performClick();
        Host.idle();
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(update.isShowing());
        assertEquals("anymod 云端更新", org.robolectric.Shadows.shadowOf(update).getTitle());
    }

    @Test
    public void recreatedPanelKeepsItsTab() {
        tab("头像框");
        host.recreate();
        Host.idle();
        assertNotNull(Host.text(Host.page(host.get()), "替换头像框"));
    }

    @Test
    public void backDismissesAnIdlePageButNotALoadingOne() {
        AnyModDialog panel = Host.panel(host.get());
        Host.text(dialog().getWindow().getDecorView(), "佩戴称号").performClick();
        // Attaching the page without idling leaves it still loading, and back must not dismiss the
        // dialog then.
        panel.getChildFragmentManager().executePendingTransactions();
        dialog().onBackPressed();
        assertTrue(dialog().isShowing());

        // Once the save button is enabled, loading has finished and back must close the dialog.
        Host.idleUntil(() -> Host.text(Host.page(host.get()), "保存状态").isEnabled());
        Dialog shown = dialog();
        shown.onBackPressed();
        Host.idle();
        assertFalse(shown.isShowing());
    }
}
