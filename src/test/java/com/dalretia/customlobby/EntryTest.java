/*
 * Checks the floating entry that the app adds to the game window. Before each test the process
 * start-up is replayed and a GameActivity is set up and idled so that the entry is attached to its
 * decor view. The tests tap, drag and touch through Host.touch, then read the entry's layout size,
 * position, text and saved preferences, and whether a panel fragment exists.
 */
package com.dalretia.customlobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.epicgames.ue4.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The in-game entry on the game's window. */
@RunWith(RobolectricTestRunner.class)
public class EntryTest {
    private ActivityController<GameActivity> game;
    private View decor;

    @Before
    public void resumeGame() {
        // Resets the update state and creates the start-up provider, as a new process would,
        // before the game activity starts.
        Host.startProcess();
        game = Robolectric.buildActivity(GameActivity.class).setup();
        Host.idle();
        decor = game.get().getWindow().getDecorView();
    }

    private int dp(int value) {
        return AnyModUi.dp(game.get(), value);
    }

    /**
     * Down and up at the same point count as a tap, not a drag.
     */
    private void tap(View view) {
        Host.touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        Host.touch(view, MotionEvent.ACTION_UP, 1, 1);
        Host.idle();
    }

    @Test
    public void tapsExpandThenOpenThePanelAndPauseRemovesTheArrow() {
        Button arrow = Host.text(decor, "<");
        assertNotNull(arrow);
        View entry = (View) arrow.getParent();
        // Collapsed, the entry is 20×48 dp and shows only the arrow.
        assertEquals(dp(20), entry.getLayoutParams().width);
        assertEquals(dp(48), entry.getLayoutParams().height);

        // The first tap only expands the entry to 76×76 dp; the second tap opens the panel.
        tap(arrow);
        assertEquals("anymod", arrow.getText().toString());
        assertEquals(dp(76), entry.getLayoutParams().width);
        assertEquals(dp(76), entry.getLayoutParams().height);
        assertNull(Host.panel(game.get()));

        tap(arrow);
        assertTrue(Host.panel(game.get()).getDialog().isShowing());
        assertNotNull(Host.text(Host.page(game.get()), "背景画面"));

        // Pausing the game detaches the entry from the window.
        game.pause();
        Host.idle();
        assertNull(entry.getParent());
    }

    @Test
    public void dragSavesPositionAndSnapsToTheLeftEdge() {
        Button arrow = Host.text(decor, "<");
        View entry = (View) arrow.getParent();
        assertTrue(entry.getX() > decor.getWidth() / 2f);
        Host.touch(arrow, MotionEvent.ACTION_DOWN, 0, 100);
        // Moves the entry from the right half to near the left edge and 60 px down; on release it
        // snaps to x = 0 and saves that side and position.
        Host.touch(arrow, MotionEvent.ACTION_MOVE, -decor.getWidth() + 40, 160);
        Host.touch(arrow, MotionEvent.ACTION_UP, -decor.getWidth() + 40, 160);
        Host.idle();

        SharedPreferences preferences =
                game.get().getSharedPreferences("custom_lobby_entry", 0);
        assertFalse(preferences.getBoolean("right", true));
        assertTrue(preferences.contains("x"));
        assertTrue(preferences.getFloat("y", 0) > 0);
        assertEquals(0f, entry.getX(), 0f);
        assertEquals("<", arrow.getText().toString());
        // A drag neither expands the entry nor opens the panel.
        assertNull(Host.panel(game.get()));
    }

    @Test
    public void touchOutsideCollapsesTheExpandedEntry() {
        Button arrow = Host.text(decor, "<");
        tap(arrow);
        assertEquals("anymod", arrow.getText().toString());
        View entry = (View) arrow.getParent();
        // Picks an x on the opposite side from the entry, at the bottom row, so the touch lands
        // outside it.
        float outsideX = entry.getX() > dp(100) ? 1 : decor.getWidth() - 1;
        Host.touch(decor, MotionEvent.ACTION_DOWN, outsideX, decor.getHeight() - 1);
        assertEquals("<", arrow.getText().toString());
    }
}
