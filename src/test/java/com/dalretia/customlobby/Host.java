package com.dalretia.customlobby;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Test helpers: the app's start as Android does it, waiting, files and views. */
final class Host {
    private Host() {
    }

    /** A fresh process: the manifest's provider is created as Android does at start-up. */
    static void startProcess() {
        ReflectionHelpers.setStaticField(UpdateManager.class, "initialized", false);
        ReflectionHelpers.setStaticField(UpdateManager.class, "lastAttempt", 0L);
        ReflectionHelpers.setStaticField(UpdateManager.class, "promptedThisProcess", false);
        ReflectionHelpers.setStaticField(UpdateManager.class, "promptedBaseThisProcess", false);
        Robolectric.buildContentProvider(CustomLobbyInitProvider.class).create();
        idle();
    }

    /** Idles the main looper until the condition holds, at most 10 seconds. */
    static void idleUntil(java.util.function.BooleanSupplier condition) {
        idle();
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached");
    }

    /** A panel opened on the page, once the page has loaded. */
    static Activity panelOn(String page) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AnyModDialog.open(activity, page);
        idle();
        waitPage(activity);
        return activity;
    }

    /** The first view of the type under root, or null. */
    static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static ListView list(View root) {
        return first(root, ListView.class);
    }

    /** Waits until the panel's page is idle: loaded, and done saving. */
    static void waitPage(Activity activity) {
        idleUntil(() -> text(page(activity), "保存状态").isEnabled());
    }

    static void click(Activity activity, String label) {
        text(page(activity), label).performClick();
        waitPage(activity);
    }

    /** The text of each row of the list, as its adapter binds it. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(row instanceof TextView ? ((TextView) row).getText().toString()
                    : ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString());
        }
        return rows;
    }

    static AnyModDialog panel(Activity activity) {
        return (AnyModDialog) activity.getFragmentManager().findFragmentByTag(AnyModDialog.TAG);
    }

    /** The panel's content frame, which holds the page. */
    static View page(Activity activity) {
        return panel(activity).getDialog().findViewById(79998977);
    }

    static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The first visible view under root whose text is exactly the given one, or null. */
    static <T extends TextView> T text(View root, String text) {
        return find(root, text, false);
    }

    /** The first visible view under root whose text contains the given one, or null. */
    static <T extends TextView> T containing(View root, String text) {
        return find(root, text, true);
    }

    @SuppressWarnings("unchecked")
    private static <T extends TextView> T find(View root, String text, boolean part) {
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        String shown = root instanceof TextView ? ((TextView) root).getText().toString() : null;
        if (shown != null && (part ? shown.contains(text) : shown.equals(text))) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), text, part);
                if (found != null) return found;
            }
        }
        return null;
    }
}
