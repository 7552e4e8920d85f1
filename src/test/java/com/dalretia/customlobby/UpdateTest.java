/*
 * Tests the cloud update of the add-on's Lua scripts against a local UpdateSite, after
 * Host.startProcess and with update-endpoint.cfg naming the site's manifest. Checks start when the
 * GameActivity resumes or from the panel's 更新 dialog, and their outcome is read from the status
 * string in the custom_lobby_updates preferences. Downloads land in remote.pending and are
 * promoted to remote by the next Host.startProcess. The network type set on the
 * ConnectivityManager shadow decides whether a download starts on its own or a prompt asks first,
 * and the chosen mode is stored as network_mode.
 */
package com.dalretia.customlobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.epicgames.ue4.GameActivity;

import host.UpdateSite;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The cloud update of the add-on's scripts. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The one-file release most tests publish; its content "return 2\n" is what the tests look for
     * on disk.
     */
    private static final Map<String, String> SCRIPTS =
            Collections.singletonMap("lua/customlobby/main.lua", "return 2\n");
    private final Context app = RuntimeEnvironment.getApplication();
    private final File root = new File(app.getFilesDir(), "custom_lobby");
    /**
     * Holds the "status" string that waitStatus polls and the integer "network_mode".
     */
    private final SharedPreferences preferences =
            app.getSharedPreferences("custom_lobby_updates", Context.MODE_PRIVATE);
    private UpdateSite site;
    private ActivityController<GameActivity> game;

    @Before
    public void startSite() throws Exception {
        site = new UpdateSite();
        Host.startProcess();
        // The endpoint file gives the updater the manifest URL; one test overwrites it with
        // another URL and then restores it.
        Host.write(new File(root, "update-endpoint.cfg"), UpdateSite.MANIFEST_URL + "\n");
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void stopSite() throws Exception {
        // Checks still queued from this test finish against this test's site.
        ((java.util.concurrent.ExecutorService) org.robolectric.util.ReflectionHelpers
                .getStaticField(UpdateManager.class, "EXECUTOR")).submit(() -> { }).get();
        site.close();
    }

    private void network(int type) {
        // Reports a connected active network of the given type: Wi-Fi for every test, replaced by
        // mobile in one.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    private void resumeGame() {
        // The first call creates and resumes the game; later calls pause and resume it, and each
        // resume is what starts an automatic check in these tests.
        if (game == null) game = Robolectric.buildActivity(GameActivity.class).setup();
        else game.pause().resume();
        Host.idle();
    }

    private String waitStatus(String prefix) {
        // Waits only for the prefix but returns the whole status, so callers can assert the full
        // text.
        Host.idleUntil(() -> preferences.getString("status", "").startsWith(prefix));
        return preferences.getString("status", "");
    }

    /** The panel's 更新 button, then the dialog's button with the label. */
    private void updateDialog(Activity activity, String button) {
        // Reopens the panel on the media page on every call, since the update dialog is reached
        // only through its 更新 button.
        AnyModDialog.open(activity, "media");
        Host.idle();
        Host.text(Host.panel(activity).getDialog().getWindow().getDecorView(), "更新").performClick();
        Host.idle();
        Host.text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), button)
                .performClick();
        Host.idle();
    }

    @Test
    public void signedReleaseIsDownloadedOnWifiAndActivatedAtTheNextStart() throws Exception {
        // Empty changes publish a correctly signed release; on Wi-Fi the resume alone downloads
        // it.
        site.release("1.3.0", SCRIPTS, Collections.emptyMap());
        resumeGame();
        waitStatus("版本 1.3.0 已下载，下次完整启动启用");
        assertEquals("return 2\n", Host.read(new File(root, "remote.pending/lua/customlobby/main.lua")));
        assertEquals("1.3.0\n", Host.read(new File(root, "remote.pending/.version")));

        Host.startProcess();
        // The next process start activates it, reports that in the status and removes
        // remote.pending.
        assertEquals("已启用版本 1.3.0", preferences.getString("status", ""));
        assertEquals("return 2\n", Host.read(new File(root, "remote/lua/customlobby/main.lua")));
        assertFalse(new File(root, "remote.pending").exists());
    }

    @Test
    public void badManifestsAndPayloadsLeaveNothingPending() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each row is the release's files, changes to its manifest, and the expected status
        // prefix. Breaking the signature, the sha256 or the size fails the check; a
        // runtimehooks.lua entry, a path with "..", or no files at all fails the download.
        Object[][] cases = {
                {SCRIPTS, Collections.singletonMap("signature", "AAAA"), "更新检查失败"},
                {SCRIPTS, Collections.singletonMap("sha256", "0".repeat(64)), "更新检查失败"},
                {SCRIPTS, Collections.singletonMap("size", 7), "更新检查失败"},
                {Collections.singletonMap("lua/customlobby/runtimehooks.lua", "x"),
                        Collections.emptyMap(), "更新下载失败"},
                {Collections.singletonMap("lua/customlobby/../main.lua", "x"),
                        Collections.emptyMap(), "更新下载失败"},
                {Collections.emptyMap(), Collections.emptyMap(), "更新下载失败"}};
        for (Object[] release : cases) {
            @SuppressWarnings("unchecked")
            Map<String, String> entries = (Map<String, String>) release[0];
            @SuppressWarnings("unchecked")
            Map<String, Object> changes = (Map<String, Object>) release[1];
            site.release("1.4.0", entries, changes);
            updateDialog(activity, "检查更新");
            // The prefix 更 matches both failure statuses; the row's changes serve as the assertion
            // message.
            assertTrue(release[1].toString(), waitStatus("更").startsWith((String) release[2]));
            assertFalse(new File(root, "remote.pending").exists());
            // Clearing the status keeps the next row's wait from seeing this row's result.
            preferences.edit().putString("status", "").commit();
        }

        // With this http endpoint the check fails, and the status names the exception class.
        Host.write(new File(root, "update-endpoint.cfg"), "http://updates.example/anymod/manifest.json");
        site.release("1.4.0", SCRIPTS, Collections.emptyMap());
        updateDialog(activity, "检查更新");
        assertEquals("更新检查失败：IOException", waitStatus("更新检查失败"));

        // Marking 1.4.0 as installed and restarting makes the same release report as current, with
        // nothing pending.
        Host.write(new File(root, "remote/.version"), "1.4.0\n");
        Host.startProcess();
        Host.write(new File(root, "update-endpoint.cfg"), UpdateSite.MANIFEST_URL);
        updateDialog(activity, "检查更新");
        waitStatus("当前版本已是最新：1.4.0");
        assertFalse(new File(root, "remote.pending").exists());
    }

    @Test
    public void mobileDataAsksAndTheChosenModeIsKept() throws Exception {
        // On mobile data a new release first shows a prompt instead of downloading.
        network(ConnectivityManager.TYPE_MOBILE);
        site.release("1.5.0", SCRIPTS, Collections.emptyMap());
        resumeGame();
        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "anymod 有新版本".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // Negative and positive buttons carry the Wi-Fi-only and turn-off choices; the neutral one
        // downloads now and stores mode 1.
        assertEquals("仅 Wi-Fi 自动更新", prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertEquals("关闭自动更新", prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.idle();
        waitStatus("版本 1.5.0 已下载");
        assertEquals(1, preferences.getInt("network_mode", 0));

        // Reset to 0 so that the next release on mobile data prompts again.
        preferences.edit().putInt("network_mode", 0).commit();
        Host.startProcess();
        site.release("1.6.0", SCRIPTS, Collections.emptyMap());
        resumeGame();
        Host.idleUntil(() -> "anymod 有新版本".equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())
                && ShadowAlertDialog.getLatestAlertDialog() != prompt);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Choosing the positive button stores mode 2; after it, a resume sends no manifest
        // request.
        assertEquals(2, preferences.getInt("network_mode", 0));

        int asked = site.requests("/anymod/manifest.json");
        resumeGame();
        // The pause gives a check time to reach the site if one had been started.
        Thread.sleep(300);
        Host.idle();
        assertEquals(asked, site.requests("/anymod/manifest.json"));

        // A manual check still fetches the manifest in mode 2, exactly one more request, and shows
        // the prompt.
        updateDialog(game.get(), "检查更新");
        Host.idleUntil(() -> site.requests("/anymod/manifest.json") == asked + 1
                && "anymod 有新版本".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        updateDialog(game.get(), "网络设置");
        // Item 1 of the network settings list stores mode 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Host.idle();
        assertEquals(1, preferences.getInt("network_mode", 0));
    }

    @Test
    public void newerBaseIsOfferedOnceAndNotAskedAgainWithinSixHours() throws Exception {
        // A base version newer than the installed one; its prompt offers the download link.
        site.base("2.3.0", "https://updates.example/download/app.apk");
        resumeGame();
        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("anymod 基座需要更新", shadowOf(prompt).getTitle());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // The positive button must open the link as an ACTION_VIEW intent.
        Intent view = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://updates.example/download/app.apk", view.getDataString());
        assertEquals(1, site.requests("/releases/latest.json"));

        // A second resume must not ask latest.json again, so the count stays at 1.
        resumeGame();
        Thread.sleep(300);
        Host.idle();
        assertEquals(1, site.requests("/releases/latest.json"));
    }

    @Test
    public void equalBaseShowsNothing() throws Exception {
        site.base("2.2.0", "https://updates.example/download/app.apk");
        resumeGame();
        // An equal base version is fetched once and shows no dialog.
        Host.idleUntil(() -> site.requests("/releases/latest.json") == 1);
        Thread.sleep(300);
        Host.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
