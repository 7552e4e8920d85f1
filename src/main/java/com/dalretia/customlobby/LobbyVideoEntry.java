/*
 * Attaches a small draggable settings tab to the game's main window whenever that activity
 * resumes, and removes it again on pause or destroy. One shared lifecycle callback is registered
 * per Application, and it keeps one Entry per activity in a map. Each Entry builds the tab,
 * reposts itself to keep the tab attached and on top, and clamps it inside the window's safe area.
 * A first tap widens the collapsed edge arrow into a round button, and a tap on that button opens
 * the media page of AnyModDialog. The tab's position is kept in private preferences as fractions
 * of the free space, so it survives rotation and window resizes.
 */
package com.dalretia.customlobby;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

final class LobbyVideoEntry implements Application.ActivityLifecycleCallbacks {
    /**
     * The single callback object that every Application registers; the static collapse helper
     * reads the entries map from it.
     */
    private static final LobbyVideoEntry INSTANCE = new LobbyVideoEntry();
    /**
     * Weak keys let each Application be recorded as installed without this map keeping it
     * reachable.
     */
    private static final Map<Application, Boolean> INSTALLED = new WeakHashMap<>();

    private final Map<Activity, Entry> entries = new HashMap<>();

    /**
     * Synchronized, so two concurrent calls cannot both register; registering twice would deliver
     * every lifecycle event twice.
     */
    static synchronized void install(Application application) {
        if (INSTALLED.containsKey(application)) return;
        application.registerActivityLifecycleCallbacks(INSTANCE);
        INSTALLED.put(application, true);
        Log.i("CustomLobby", "已注册原生背景设置入口：" + application.getClass().getName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Only the activity with exactly this class name qualifies, and only while it has no
        // Entry; because pausing removes the Entry, every resume after a pause builds a fresh one.
        if (!"com.epicgames.ue4.GameActivity".equals(activity.getClass().getName()) ||
            entries.containsKey(activity)) return;
        // Runs for each qualifying resume, before the decor check, so it still runs when no tab
        // can be attached.
        UpdateManager.onGameActivityResumed(activity);
        try {
            View decor = activity.getWindow().getDecorView();
            if (!(decor instanceof ViewGroup)) return;
            Entry entry = new Entry(activity, (ViewGroup) decor);
            entries.put(activity, entry);
            // The first run is posted to the decor's queue, so the view is attached after this
            // callback has returned.
            decor.post(entry);
        } catch (RuntimeException exception) {
            // The failure is only logged, so the activity's resume carries on without the tab.
            Log.e("CustomLobby", "创建原生背景设置按钮失败", exception);
        }
    }

    @Override public void onActivityPaused(Activity activity) { detach(activity); }
    @Override public void onActivityDestroyed(Activity activity) { detach(activity); }

    /**
     * Removing the activity from the map first lets the next resume create a new Entry; an
     * activity without an Entry is ignored.
     */
    private void detach(Activity activity) {
        Entry entry = entries.remove(activity);
        if (entry != null) entry.detach();
    }

    /**
     * Static so that other code can fold the tab back to its edge; it does nothing if the activity
     * has no Entry.
     */
    static void collapse(Activity activity) {
        Entry entry = INSTANCE.entries.get(activity);
        if (entry != null) entry.collapse();
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    /**
     * Owns the overlay for one activity and doubles as its own polling task, which is posted to
     * the root view until detach.
     */
    private static final class Entry implements Runnable {
        private final Activity activity;
        private final ViewGroup root;
        private final FrameLayout entry;
        private final Button settingsButton;
        private final View.OnLayoutChangeListener layoutListener;
        private final SharedPreferences preferences;
        private final float density;
        private final int margin;
        /**
         * Touch slop in pixels; a press has to move further than this before it becomes a drag.
         */
        private final int slop;

        /**
         * Once set, this stops the polling loop and makes the layout listener do nothing.
         */
        private boolean detached;
        /**
         * True after restorePosition has placed the tab; previousWidth and previousHeight hold the
         * root size it used.
         */
        private boolean positioned;
        private boolean dragging;
        private boolean expanded;
        private boolean gestureCancelled;
        private int previousWidth;
        private int previousHeight;
        /**
         * Raw screen coordinates at ACTION_DOWN, and the tab's position in the root at that
         * moment.
         */
        private float downX;
        private float downY;
        private float startX;
        private float startY;

        Entry(Activity activity, ViewGroup root) {
            this.activity = activity;
            this.root = root;

            density = activity.getResources().getDisplayMetrics().density;
            margin = dp(6);
            slop = ViewConfiguration.get(activity).getScaledTouchSlop();
            // Preferences keys: "x" and "y" hold fractions of the free space, and "right" records
            // which edge the collapsed tab sits on.
            preferences = activity.getSharedPreferences("custom_lobby_entry", Activity.MODE_PRIVATE);

            entry = new FrameLayout(activity);
            entry.setElevation(0f);
            entry.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            entry.setClipChildren(false);
            entry.setClickable(false);

            // createButton reads the side flag, so preferences must be assigned before this call.
            settingsButton = createButton("<", 12);
            settingsButton.setContentDescription("展开 anymod 设置入口，按住可拖动位置");
            entry.addView(settingsButton, new FrameLayout.LayoutParams(dp(20), dp(48)));
            // Collapsed size is 20×48 dp, and top-left gravity makes setX and setY act as absolute
            // offsets within the root.
            entry.setLayoutParams(new FrameLayout.LayoutParams(dp(20), dp(48), Gravity.TOP | Gravity.LEFT));

            // A touch outside the expanded entry collapses it without consuming the event.
            root.setOnTouchListener((view, event) -> {
                // The tab is a direct child of the root, so its X and Y are in the same
                // coordinates as this event; returning false passes the touch on to the game.
                if (expanded && event.getActionMasked() == MotionEvent.ACTION_DOWN &&
                    (event.getX() < entry.getX() || event.getX() > entry.getX() + entry.getWidth() ||
                     event.getY() < entry.getY() || event.getY() > entry.getY() + entry.getHeight()))
                    collapse();
                return false;
            });
            // The first tap only expands the tab, and the dialog opens on a tap while it is
            // expanded; a failure is logged and shown as a toast.
            settingsButton.setOnClickListener(view -> {
                if (!expanded) {
                    expand();
                    return;
                }
                try {
                    AnyModDialog.open(activity, "media");
                } catch (RuntimeException exception) {
                    Log.e("CustomLobby", "打开 anymod 失败", exception);
                    Toast.makeText(activity, "无法打开 anymod：" + exception.getMessage(),
                        Toast.LENGTH_LONG).show();
                }
            });
            layoutListener = (view, left, top, right, bottom,
                              oldLeft, oldTop, oldRight, oldBottom) -> {
                // Only a change in the root's size triggers a restore; moves of the same size are
                // ignored.
                if (!detached && (right - left != oldRight - oldLeft ||
                                  bottom - top != oldBottom - oldTop)) restorePosition();
            };
            root.addOnLayoutChangeListener(layoutListener);
        }

        /**
         * Rounds to the nearest pixel, e.g. density 2.75 makes dp(6) = round(16.5) = 17.
         */
        private int dp(int value) { return Math.round(value * density); }

        /**
         * Expanded shows the round background with no inset; collapsed insets the edge drawable by
         * 10 dp on the side facing the screen, and pads the button the same way so the label
         * centres in the visible strip.
         */
        private void styleEntry(boolean full) {
            Drawable drawable = full ? AnyModUi.entryCircle(activity) : AnyModUi.edge(activity);
            int left = !full && isRightSide() ? dp(10) : 0;
            int right = !full && !isRightSide() ? dp(10) : 0;
            if (!full) drawable = new InsetDrawable(drawable, left, 0, right, 0);
            AnyModUi.bind(settingsButton, drawable);
            settingsButton.setPadding(left, 0, right, 0);
        }

        /**
         * Starts in the collapsed edge style, matching styleEntry(false), and routes all touches
         * through drag.
         */
        private Button createButton(String label, int textSize) {
            Button button = new Button(activity);
            button.setText(label);
            button.setTextColor(AnyModUi.TEXT);
            button.setTextSize(textSize);
            AnyModUi.font(button, true);
            button.setAllCaps(false);
            button.setSingleLine(true);
            button.setPadding(0, 0, 0, 0);
            button.setMinimumWidth(0);
            button.setMinimumHeight(0);
            button.setStateListAnimator(null);
            button.setElevation(0f);
            AnyModUi.bind(button, new InsetDrawable(AnyModUi.edge(activity),
                isRightSide() ? dp(10) : 0, 0, isRightSide() ? 0 : dp(10), 0));
            button.setPadding(isRightSide() ? dp(10) : 0, 0,
                isRightSide() ? 0 : dp(10), 0);
            // drag returns true for every action, so the click listener runs only through
            // performClick on a tap.
            button.setOnTouchListener((view, event) -> drag(view, event));
            return button;
        }

        /**
         * Sizes are 76×76 dp expanded and 20×48 dp collapsed; the button cast relies on the
         * FrameLayout params it was given when added to the entry.
         */
        private void resize(boolean full) {
            int width = dp(full ? 76 : 20);
            int height = dp(full ? 76 : 48);
            FrameLayout.LayoutParams entryParams =
                (FrameLayout.LayoutParams) entry.getLayoutParams();
            if (entryParams == null) entryParams =
                new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.LEFT);
            entryParams.width = width;
            entryParams.height = height;
            entry.setLayoutParams(entryParams);
            FrameLayout.LayoutParams buttonParams =
                (FrameLayout.LayoutParams) settingsButton.getLayoutParams();
            buttonParams.width = width;
            buttonParams.height = height;
            settingsButton.setLayoutParams(buttonParams);
            settingsButton.setText(full ? "anymod" : "<");
            settingsButton.setTextSize(full ? 11f : 12f);
            settingsButton.setContentDescription(full ? "打开 anymod 设置，按住可拖动位置" :
                "展开 anymod 设置入口，按住可拖动位置");
            styleEntry(full);
            entry.requestLayout();
        }

        /**
         * With no saved value the tab sits on the right edge.
         */
        private boolean isRightSide() { return preferences.getBoolean("right", true); }

        private void expand() {
            if (expanded) return;
            expanded = true;
            resize(true);
            // Keeps the current position but re-clamps it for the larger size and the side margin;
            // skipped until the root has been laid out.
            if (root.getWidth() > 0) moveTo(entry.getX(), entry.getY());
        }

        private void collapse() {
            if (!expanded) return;
            expanded = false;
            resize(false);
            // Snaps the tab back to its saved edge.
            if (root.getWidth() > 0) restorePosition();
        }

        /**
         * Taken from layout params rather than measured size, so the values are right as soon as
         * resize returns, before the next layout pass.
         */
        private int entryWidth() { return entry.getLayoutParams().width; }

        private int entryHeight() { return entry.getLayoutParams().height; }

        // Positions are stored as fractions of the free space; the collapsed entry snaps to a side.
        private void restorePosition() {
            // Example at density 2.75 in a 1080×2400 root: the collapsed tab is 55×132, a "y" of
            // .12 gives .12 × 2268 ≈ 272, and a right-side x is 1080 − 55 = 1025, all then clamped
            // by moveTo.
            if (root.getWidth() <= 0 || root.getHeight() <= 0) return;
            float savedY = preferences.getFloat("y", .12f) *
                Math.max(1, root.getHeight() - entryHeight());
            float savedX = preferences.getFloat("x", 1f) *
                Math.max(1, root.getWidth() - entryWidth());
            // Only the expanded tab uses the saved x; the collapsed one is pinned to the left or
            // right edge.
            float x = expanded ? savedX : (isRightSide() ? root.getWidth() - entryWidth() : 0f);
            moveTo(x, savedY);
            positioned = true;
            // Recording the size lets run re-place the tab only when the root size really changes.
            previousWidth = root.getWidth();
            previousHeight = root.getHeight();
        }

        /**
         * The inverse of restorePosition: x = 700 in a 1080-wide root with a 55-wide tab stores
         * 700/1025 ≈ .683, and "right" becomes true because 700 ≥ 540.
         */
        private void savePosition() {
            preferences.edit()
                .putFloat("y", entry.getY() / Math.max(1, root.getHeight() - entryHeight()))
                .putFloat("x", entry.getX() / Math.max(1, root.getWidth() - entryWidth()))
                .putBoolean("right", entry.getX() >= root.getWidth() / 2f)
                .apply();
        }

        @Override
        public void run() {
            // Stops the loop for good once the Entry is detached or the activity is going away.
            if (detached || activity.isFinishing() || activity.isDestroyed()) return;
            try {
                if (entry.getParent() != root) {
                    // A view that already has a parent must be removed from it before addView, or
                    // addView throws.
                    if (entry.getParent() instanceof ViewGroup)
                        ((ViewGroup) entry.getParent()).removeView(entry);
                    root.addView(entry);
                    Log.i("CustomLobby", "anymod 贴边箭头已加入游戏窗口");
                }
                entry.setVisibility(View.VISIBLE);
                entry.bringToFront();
                // Before the first layout the position is left alone, and the fast 100 ms poll
                // tries again.
                if (root.getWidth() > 0 && root.getHeight() > 0) {
                    if (!positioned || root.getWidth() != previousWidth ||
                        root.getHeight() != previousHeight) restorePosition();
                    else moveTo(entry.getX(), entry.getY());
                }
            } catch (RuntimeException exception) {
                Log.e("CustomLobby", "显示原生背景设置入口失败", exception);
            }
            // Keep the entry attached and on top; poll faster until it has been placed.
            root.postDelayed(this, positioned ? 1_000L : 100L);
        }

        /**
         * Every action is consumed; a cancelled gesture neither moves nor clicks until the next
         * ACTION_DOWN.
         */
        private boolean drag(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw coordinates keep the reference point fixed while the tab itself moves
                    // under the finger.
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startX = entry.getX();
                    startY = entry.getY();
                    dragging = false;
                    gestureCancelled = false;
                    view.setPressed(true);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (gestureCancelled) return true;
                    float dx = event.getRawX() - downX;
                    float dy = event.getRawY() - downY;
                    // Squared distances avoid a square root, e.g. with slop 24, dx 15 and dy 20
                    // give 625 > 576, so the drag starts and stays on until the next down.
                    if (dx * dx + dy * dy > slop * slop) dragging = true;
                    if (dragging) {
                        view.setPressed(false);
                        moveTo(startX + dx, startY + dy);
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                // A second finger or a cancel abandons the gesture; the tab stays where the last
                // move left it, and nothing is saved.
                case MotionEvent.ACTION_POINTER_DOWN:
                    gestureCancelled = true;
                    view.setPressed(false);
                    return true;
                case MotionEvent.ACTION_UP:
                    view.setPressed(false);
                    if (gestureCancelled) return true;
                    float endDx = event.getRawX() - downX;
                    float endDy = event.getRawY() - downY;
                    // Repeats the slop test in case no move event crossed it.
                    if (endDx * endDx + endDy * endDy > slop * slop) dragging = true;
                    if (dragging) {
                        savePosition();
                        if (!expanded) {
                            // The collapsed tab is restyled for its possibly new side and then
                            // snapped to that edge.
                            styleEntry(false);
                            restorePosition();
                        }
                    }
                    else view.performClick();
                    return true;
                default:
                    return true;
            }
        }

        // Clamps the entry inside the window, away from system bars and display cutouts.
        private void moveTo(float x, float y) {
            // The collapsed tab gets no horizontal margin, so it sits flush with the edge; the
            // vertical margin always applies.
            int edge = expanded ? margin : 0;
            int top = margin;
            int safeLeft = edge;
            int safeRight = edge;
            int safeTop = top;
            int safeBottom = top;
            WindowInsets insets = root.getRootWindowInsets();
            if (insets != null) {
                // Each safe edge is the larger of the bare margin and inset plus margin, e.g. a 66
                // px top bar with a 17 px margin gives safeTop 83.
                safeLeft = Math.max(safeLeft, insets.getSystemWindowInsetLeft() + edge);
                safeTop = Math.max(safeTop, insets.getSystemWindowInsetTop() + top);
                safeRight = Math.max(safeRight, insets.getSystemWindowInsetRight() + edge);
                safeBottom = Math.max(safeBottom, insets.getSystemWindowInsetBottom() + top);
                // Display cutout insets exist only from API 28.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    DisplayCutout cutout = insets.getDisplayCutout();
                    if (cutout != null) {
                        safeLeft = Math.max(safeLeft, cutout.getSafeInsetLeft() + edge);
                        safeTop = Math.max(safeTop, cutout.getSafeInsetTop() + margin);
                        safeRight = Math.max(safeRight, cutout.getSafeInsetRight() + edge);
                        safeBottom = Math.max(safeBottom, cutout.getSafeInsetBottom() + margin);
                    }
                }
            }
            // When the tab does not fit, the maximum falls back to the safe minimum, pinning it to
            // the left or top.
            float maxX = Math.max(safeLeft, root.getWidth() - entryWidth() - safeRight);
            float maxY = Math.max(safeTop, root.getHeight() - entryHeight() - safeBottom);
            entry.setX(Math.max(safeLeft, Math.min(x, maxX)));
            entry.setY(Math.max(safeTop, Math.min(y, maxY)));
        }

        /**
         * Undoes everything the constructor and run attached to the root, including the root's
         * touch listener.
         */
        void detach() {
            detached = true;
            root.removeCallbacks(this);
            root.removeOnLayoutChangeListener(layoutListener);
            if (entry.getParent() instanceof ViewGroup) ((ViewGroup) entry.getParent()).removeView(entry);
            root.setOnTouchListener(null);
        }
    }
}
