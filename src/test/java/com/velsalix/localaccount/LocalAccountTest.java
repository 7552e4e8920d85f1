/*
 * Tests the local account screen against a GameServer started for each test with release 1 of two
 * package files. Helpers find views by text or EditText hint, type credentials, and click a button
 * then run the main looper until the screen is finishing or the button is enabled again. A
 * successful login or registration writes login-session.json, remembers the account in the
 * activity's preferences and starts GameActivity. Before that, a newer release is fetched,
 * verified and cached under hot-update. The tests cover field checks, server errors, remembered
 * sessions, refused releases and a login outside a cold start.
 */
package com.velsalix.localaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import host.GameServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The account screen and the release update at login. */
@RunWith(RobolectricTestRunner.class)
public class LocalAccountTest {
    /**
     * files() changes only ALPHA between releases, so the tests can check that only the changed
     * file is downloaded.
     */
    private static final String ALPHA = "package/alpha.png";
    private static final String BETA = "package/beta.png";
    private GameServer server;
    private LocalAccountActivity screen;

    @Before
    public void startServer() throws Exception {
        server = new GameServer();
        // With only this release served, login downloads nothing: the first test counts no
        // /release/prepared/ request.
        server.release(1, 1, files("alpha r1\n"));
    }

    @After
    public void stopServer() {
        server.close();
    }

    private static Map<String, byte[]> files(String alpha) {
        // Insertion order is kept, ALPHA before BETA.
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put(ALPHA, alpha.getBytes(StandardCharsets.UTF_8));
        files.put(BETA, "beta r1\n".getBytes(StandardCharsets.UTF_8));
        return files;
    }

    private LocalAccountActivity open(boolean taskRoot) {
        ActivityController<LocalAccountActivity> controller =
                Robolectric.buildActivity(LocalAccountActivity.class);
        // Set before setup() so the screen sees it from its creation on; false is the login
        // outside a cold start.
        shadowOf(controller.get()).setIsTaskRoot(taskRoot);
        screen = controller.setup().get();
        return screen;
    }

    /**
     * Depth-first search returning the first TextView whose text, or whose hint when it is an
     * EditText, equals the given text, and null when none does.
     */
    private static <T extends View> T find(View root, String text) {
        if (root instanceof TextView) {
            TextView view = (TextView) root;
            // && binds tighter than ||, so the hint is compared only for an EditText that has a
            // hint.
            if (text.equals(view.getText().toString()) || view instanceof EditText
                    && view.getHint() != null && text.equals(view.getHint().toString())) {
                @SuppressWarnings("unchecked") T found = (T) root;
                return found;
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private <T extends View> T view(String text) {
        return find(screen.getWindow().getDecorView(), text);
    }

    private void type(String account, String password) {
        this.<EditText>view("请输入账号").setText(account);
        this.<EditText>view("请输入密码").setText(password);
    }

    /** Clicks the label and waits until the screen is idle or closing. */
    private void click(String label) {
        TextView submit = view(label);
        submit.performClick();
        // At most 500 rounds of 20 ms, about 10 s, after which it returns without failing and
        // leaves the assertions to tell.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The button enabled again means the request ended with the screen staying open.
            if (screen.isFinishing() || submit.isEnabled()) break;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void register(String account, String password) {
        view("立即注册").performClick();
        type(account, password);
        // The confirm field exists only on the registration form that 立即注册 opened.
        this.<EditText>view("请再次输入密码").setText(password);
        click("注册并登录");
    }

    private File file(String path) {
        return new File(screen.getFilesDir(), "local-account/" + path);
    }

    private String startedGame() {
        Intent started = shadowOf(screen).getNextStartedActivity();
        // Null when no activity was started, which is what the refused-release tests expect.
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void registrationLogsInAndStartsTheGameAndServerErrorsShow() throws Exception {
        open(true);
        register("player1", "secret1");
        assertTrue(screen.isFinishing());
        assertEquals("com.epicgames.ue4.GameActivity", startedGame());
        assertTrue(new String(Files.readAllBytes(file("login-session.json").toPath()),
                StandardCharsets.UTF_8).contains("\"account\":\"player1\""));
        assertEquals("player1", screen.getPreferences(0).getString("last-account", null));
        // No newer release than 1 is served, so nothing was fetched.
        assertEquals(0, server.requests("/release/prepared/"));

        open(true);
        // The same account again on a new screen must be refused as existing.
        register("player1", "other1");
        assertEquals("账号已存在，请切换到登录", ShadowToast.getTextOfLatestToast());
        open(true);
        type("player1", "wrong1");
        click("登 录");
        assertEquals("账号或密码错误，请检查后重试", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void invalidFieldsShowTheirMessageAndSendNothing() {
        open(true);
        // Rows: an empty account and one with a space share a message, and a 3-character password
        // is below the minimum of 4.
        String[][] cases = {{"", "secret1", "请输入有效的游戏账号，不能包含空格"},
                {"play er", "secret1", "请输入有效的游戏账号，不能包含空格"},
                {"player1", "abc", "密码至少4位，最多128位"}};
        for (String[] input : cases) {
            type(input[0], input[1]);
            click("登 录");
            assertEquals(input[2], ShadowToast.getTextOfLatestToast());
        }
        view("立即注册").performClick();
        type("player1", "secret1");
        this.<EditText>view("请再次输入密码").setText("secret2");
        click("注册并登录");
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        // No invalid row or mismatched confirmation sent any request to /api/.
        assertEquals(0, server.requests("/api/"));
    }

    @Test
    public void rememberedLoginResumesUntilTheServerForgetsIt() throws Exception {
        open(true);
        register("player1", "secret1");
        open(true);
        // The remembered account is filled in, and login with no password resumes the saved
        // session.
        assertEquals("player1", this.<EditText>view("请输入账号").getText().toString());
        click("登 录");
        assertEquals("com.epicgames.ue4.GameActivity", startedGame());

        // Once the server forgets every session, login shows the expiry message and deletes the
        // session file.
        server.revokeAll();
        open(true);
        click("登 录");
        assertEquals("登录状态已失效，请重新输入密码", ShadowToast.getTextOfLatestToast());
        assertFalse(file("login-session.json").exists());
    }

    @Test
    public void switchAccountForgetHelpCloseAndBack() throws Exception {
        open(true);
        register("player1", "secret1");
        open(true);
        // Switching account must clear the field, the session file and the remembered account, and
        // send one login_check request in the background.
        int asked = server.requests("/api/login_check");
        view("切换账号").performClick();
        assertEquals("", this.<EditText>view("请输入账号").getText().toString());
        assertFalse(file("login-session.json").exists());
        assertNull(screen.getPreferences(0).getString("last-account", null));
        // Waits up to about 2 s for that background request.
        for (int i = 0; i < 100 && server.requests("/api/login_check") == asked; i++) Thread.sleep(20);
        assertEquals(asked + 1, server.requests("/api/login_check"));

        view("忘记密码").performClick();
        assertEquals("请联系服主管理员，通过本服后台重置密码", ShadowToast.getTextOfLatestToast());
        view("×").performClick();
        assertTrue(screen.isFinishing());

        open(true);
        view("立即注册").performClick();
        // The first back returns from registration to the login form; the second closes the
        // screen.
        screen.onBackPressed();
        assertTrue(view("登 录") != null && !screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void changedFileIsDownloadedAloneThenServedFromTheCache() throws Exception {
        server.release(2, 2, files("alpha r2, changed\n"));
        open(true);
        List<String> shown = new ArrayList<>();
        TextView submit = view("登 录");
        // Records each text the submit button shows; the last two must be a download percentage
        // and then the ready message.
        submit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable text) { shown.add(text.toString()); }
        });
        register("player1", "secret1");
        assertTrue(shown.toString(), shown.get(shown.size() - 2).matches("下载更新 \\d+%"));
        assertEquals("准备进入游戏", shown.get(shown.size() - 1));
        assertEquals("com.epicgames.ue4.GameActivity", startedGame());
        assertEquals("alpha r2, changed\n", new String(Files.readAllBytes(
                file("hot-update/r2/" + ALPHA).toPath()), StandardCharsets.UTF_8));
        // BETA is unchanged from release 1, so it is not downloaded into r2.
        assertFalse(file("hot-update/r2/" + BETA).exists());
        assertTrue(file("hot-update/verified-manifest.json").isFile());
        assertTrue(file("hot-update/verified-envelope.json").isFile());
        assertEquals(1, server.requests("/release/prepared/"));

        open(true);
        type("player1", "secret1");
        click("登 录");
        assertEquals("com.epicgames.ue4.GameActivity", startedGame());
        // A second login with the same release makes no further /release/prepared/ request; the
        // verified cache is used.
        assertEquals(1, server.requests("/release/prepared/"));
    }

    @Test
    public void appUpdateToANewBaseStillTakesItsReleases() throws Exception {
        server.release(2, 2, files("alpha r2\n"));
        open(true);
        register("player1", "secret1");
        assertTrue(file("hot-update/verified-envelope.json").isFile());
        // Release 3 is published with base 2, and the updater is built from the app's config with
        // base and resource version set to 2. This stands for an app whose built-in resources are
        // already release 2.
        server.baseResourceVersion = 2;
        server.release(3, 2, files("alpha r3\n"));
        JSONObject updates = new JSONObject(new String(Files.readAllBytes(
                new File("src/main/assets/local-account/config.json").toPath()),
                StandardCharsets.UTF_8)).getJSONObject("updates")
                .put("baseResourceVersion", 2).put("resourceVersion", 2);
        // alive() returning true lets the work run to the end; progress reports are ignored.
        assertTrue(new PrivateClientUpdate(screen, updates, 2, new PrivateClientUpdate.Progress() {
            @Override public boolean alive() { return true; }
            @Override public void changed(int percent) { }
        }).prepare());
        assertTrue(file("hot-update/r3/" + ALPHA).isFile());
    }

    @Test
    public void refusedReleasesStartNothing() throws Exception {
        server.release(3, 3, files("alpha r3\n"));
        open(true);
        register("player1", "secret1");
        assertEquals("com.epicgames.ue4.GameActivity", startedGame());

        // Refused cases: revision 2 after 3 is installed, a forged signature, a file served unlike
        // the manifest, and a file outside package/. Each must show the failure toast, start
        // nothing and keep the screen open.
        Runnable[] releases = {
            () -> release(2, files("alpha r2\n")),
            () -> {
                release(4, files("alpha r4\n"));
                try {
                    server.forgeSignature();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            },
            () -> {
                release(5, files("alpha r5\n"));
                server.serve(5, ALPHA, "alpha r5, longer\n".getBytes(StandardCharsets.UTF_8));
            },
            () -> {
                Map<String, byte[]> outside = new LinkedHashMap<>();
                outside.put("other/alpha.png", "alpha r6\n".getBytes(StandardCharsets.UTF_8));
                outside.put(BETA, "beta r1\n".getBytes(StandardCharsets.UTF_8));
                release(6, outside);
            }};
        for (Runnable release : releases) {
            release.run();
            open(true);
            type("player1", "secret1");
            click("登 录");
            assertEquals("本服资源检查或更新失败，请稍后重试", ShadowToast.getTextOfLatestToast());
            assertNull(startedGame());
            assertFalse(screen.isFinishing());
        }
    }

    /**
     * Wraps the checked exception so the release steps can run as Runnables.
     */
    private void release(int revision, Map<String, byte[]> files) {
        try {
            server.release(revision, revision, files);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void newerReleaseOutsideAColdStartWaitsForARestart() throws Exception {
        server.release(2, 2, files("alpha r2\n"));
        // Not the task root: release 2 is prepared, but the session is saved as pending, no game
        // starts and a completion dialog is shown instead.
        open(false);
        register("player1", "secret1");
        assertTrue(file("login-session.pending.json").isFile());
        assertFalse(file("login-session.json").exists());
        assertNull(startedGame());
        assertEquals("资源更新已完成",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
