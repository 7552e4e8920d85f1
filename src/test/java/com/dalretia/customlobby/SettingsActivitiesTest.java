/*
 * Starts each settings activity with a crafted Intent and checks which page of the panel it shows.
 * A dalretia-lobby-video link selects its target radio button and stores its root in preferences,
 * while a link with another scheme leaves an error status and disabled actions. A kind extra
 * chooses the page for the appearance and display-stats activities.
 */
package com.dalretia.customlobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings activities open the panel on the page they name. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivitiesTest {
    /**
     * Runs the activity to resumed and then idles, so the panel's page is in place before the
     * caller looks for texts.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Host.idle();
        return activity;
    }

    @Test
    public void linkOpensTheMediaPageOnItsTargetAndSavesItsRoot() throws Exception {
        // The canonical path is used so that it can be compared string for string with the stored
        // resource_root.
        String root = RuntimeEnvironment.getApplication().getExternalFilesDir(null)
                .getCanonicalPath();
        Activity activity = start(VideoSettingsActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("dalretia-lobby-video://settings?target=entry&root=" + root)));
        RadioButton entry = Host.text(Host.page(activity), "进入大厅动画");
        assertTrue(entry.isChecked());
        assertEquals(root, activity.getSharedPreferences("custom_lobby_entry", 0)
                .getString("resource_root", null));

        // Dismissing the panel must also finish the activity that hosts it.
        Host.panel(activity).dismiss();
        Host.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linkWithAnotherSchemeDisablesTheActions() {
        Activity activity = start(VideoSettingsActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://settings?target=entry")));
        // Matched as the whole status text, line break included.
        TextView status = Host.text(Host.page(activity), "无法初始化画面设置：\n画面设置入口地址无效。");
        assertNotNull(status);
        assertFalse(Host.text(Host.page(activity), "选择图片").isEnabled());
    }

    @Test
    public void kindExtraNamesThePage() {
        Activity skins = start(AppearanceSettingsActivity.class, new Intent().putExtra("kind", "skin"));
        assertNotNull(Host.text(Host.page(skins), "替换人物皮肤"));
        Activity stars = start(DisplayStatsSettingsActivity.class, new Intent().putExtra("kind", "star"));
        assertNotNull(Host.text(Host.page(stars), "人物星级"));
    }
}
