/*
 * Drives the shown-power and star-level pages through the Host helpers and checks
 * display-stats.cfg after each save. The power tests enter a total, check how the summary splits
 * it over eight members, and check which inputs are refused without writing the file. The star
 * tests search partners by name or id, pick a level from a dialog, and load runtime partner files
 * that either extend the built-in list or are rejected.
 */
package com.dalretia.customlobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Shown power and star levels. */
@RunWith(RobolectricTestRunner.class)
public class DisplayStatsPageTest {
    private final File directory =
            new File(RuntimeEnvironment.getApplication().getFilesDir(), "custom_lobby");

    @Test
    public void powerIsSavedSplitIntoEightMembersAndRestored() throws Exception {
        Activity activity = Host.panelOn("power");
        Host.first(Host.page(activity), EditText.class).setText("842387350000");
        Host.click(activity, "保存外显战力");
        // The raw total is saved unchanged as a whole line.
        assertTrue(Host.read(new File(directory, "display-stats.cfg")).contains("\npower=842387350000\n"));

        activity = Host.panelOn("power");
        String summary = Host.containing(Host.page(activity), "当前：").getText().toString();
        // The summary shows the total and a short form in units of 亿 (10^8): 842,387,350,000 shows
        // as 8423, with the fraction dropped.
        assertTrue(summary, summary.startsWith("当前：842387350000（显示 8423亿）\n"));
        // Group 2 captures each member's exact value in parentheses.
        Matcher member = Pattern.compile("(上阵|助战) \\d：\\d+亿（(\\d+)）").matcher(summary);
        long[] members = new long[8];
        int count = 0;
        while (member.find()) members[count++] = Long.parseLong(member.group(2));
        assertEquals(8, count);
        // The eight values must be strictly decreasing and add back up to the saved total.
        for (int i = 1; i < 8; i++) assertTrue(members[i - 1] > members[i]);
        assertEquals(842387350000L, Arrays.stream(members).sum());

        Host.click(activity, "保存状态");
        assertNotNull(Host.containing(ShadowAlertDialog.getLatestAlertDialog().getWindow()
                .getDecorView(), "配置文件：" + new File(directory, "display-stats.cfg")));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        Host.click(activity, "恢复原战力");
        activity = Host.panelOn("power");
        assertNotNull(Host.text(Host.page(activity), "当前：使用原战力"));
    }

    @Test
    public void powerBelowTheMinimumOrWithALetterIsRefused() {
        Activity activity = Host.panelOn("power");
        EditText input = Host.first(Host.page(activity), EditText.class);
        // Eight distinct positive integers sum to at least 1+2+…+8 = 36, so 35 is refused with
        // that rule's message.
        input.setText("35");
        Host.click(activity, "保存外显战力");
        assertEquals("八位角色的战力须为不同正整数，总战力至少为 36。", input.getError().toString());
        // A letter fails the whole-number check first, with its own message, and neither input
        // creates the config file.
        input.setText("12a");
        Host.click(activity, "保存外显战力");
        assertTrue(input.getError().toString().startsWith("请输入 0 至 999999999999 的完整整数"));
        assertFalse(new File(directory, "display-stats.cfg").exists());
    }

    /**
     * Enters the query into the page's search box and returns the list it filters.
     */
    private static ListView search(Activity activity, String query) {
        Host.first(Host.page(activity), EditText.class).setText(query);
        return Host.list(Host.page(activity));
    }

    @Test
    public void starsAreSearchedSetAndRestored() throws Exception {
        Activity activity = Host.panelOn("star");
        assertEquals(Arrays.asList("青岚\n使用原星级"), Host.rows(search(activity, "青岚")));
        ListView list = search(activity, "101");
        assertEquals(Arrays.asList("晨风\n使用原星级"), Host.rows(list));

        list.performItemClick(null, 0, 0);
        // Dialog item 15 is chosen, and the config stores 15 for partner 101.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(15);
        Host.waitPage(activity);
        assertEquals(Arrays.asList("✓ 晨风\n超限 5 星（五红星）"), Host.rows(Host.list(Host.page(activity))));
        assertTrue(Host.read(new File(directory, "display-stats.cfg")).contains("\nstar.101=15\n"));

        Host.click(activity, "恢复全部星级");
        assertFalse(Host.read(new File(directory, "display-stats.cfg")).contains("star."));
    }

    @Test
    public void runtimePartnersAddAndRenameButAMalformedFileKeepsTheBuiltInList() throws Exception {
        // Each line holds an id and a name separated by a tab: 105 adds a partner and 102 renames
        // an existing one.
        Host.write(new File(directory, "runtime-partners.tsv"), "105\t新伙伴\n102\t青岚·改\n");
        Activity activity = Host.panelOn("star");
        assertTrue(Host.rows(search(activity, "")).containsAll(
                Arrays.asList("青岚·改\n使用原星级", "新伙伴\n使用原星级")));

        // A space instead of a tab makes the file malformed, so the four built-in rows remain and
        // the page says so.
        Host.write(new File(directory, "runtime-partners.tsv"), "105 新伙伴\n");
        activity = Host.panelOn("star");
        assertEquals(4, Host.rows(search(activity, "")).size());
        assertNotNull(Host.containing(Host.page(activity), "启动角色更新目录不可用，保留内置目录"));
    }
}
