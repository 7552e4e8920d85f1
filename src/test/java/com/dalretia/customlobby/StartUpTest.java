/*
 * Tests the process start hook. With a remote and a remote.pending script tree on disk,
 * Host.startProcess must move the pending tree into remote, keep the old tree as remote.previous
 * and leave no remote.pending. A GameActivity started afterwards must show the add-on's entry,
 * found by its "<" label.
 */
package com.dalretia.customlobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.epicgames.ue4.GameActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start-up hook. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    @Test
    public void providerPromotesPendingScriptsAndRegistersTheEntry() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File root = new File(app.getFilesDir(), "custom_lobby");
        // Different versions, 1.0 installed and 1.1 pending, make it visible which tree ends up in
        // remote and which in remote.previous.
        Host.write(new File(root, "remote/.version"), "1.0\n");
        Host.write(new File(root, "remote.pending/.version"), "1.1\n");
        Host.write(new File(root, "remote.pending/lua/customlobby/main.lua"), "return 1\n");

        Host.startProcess();

        assertTrue(root.isDirectory());
        assertFalse(new File(root, "remote.pending").exists());
        assertEquals("1.1\n", Host.read(new File(root, "remote/.version")));
        assertTrue(new File(root, "remote/lua/customlobby/main.lua").isFile());
        assertEquals("1.0\n", Host.read(new File(root, "remote.previous/.version")));
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        Host.idle();
        assertNotNull(Host.text(game.getWindow().getDecorView(), "<"));
    }
}
