/*
 * A fragment base that offers activity-style helpers (context, assets, intent, runOnUiThread,
 * setContentView), so page code written that way runs inside a fragment. The view given to
 * setContentView is decorated and returned from onCreateView. Dialogs are tracked and dismissed
 * with the view, and posted callbacks are dropped once the fragment is destroyed.
 */
package com.dalretia.customlobby;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class SettingsPage extends Fragment {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Object callbackLock = new Object();
    private final List<AlertDialog> dialogs = new ArrayList<>();
    private View content;
    private Context context;
    private volatile boolean destroyed;

    /**
     * Wraps the activity in a Material theme and caches the result, so the first call must come
     * while the fragment is attached.
     */
    final Context context() {
        if (context == null)
            context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Material_NoActionBar);
        return context;
    }

    final AssetManager getAssets() { return context().getAssets(); }
    final ContentResolver getContentResolver() { return context().getContentResolver(); }

    /**
     * Builds a fresh Intent from the fragment's arguments and turns the "entry_uri" string extra
     * into its data URI.
     */
    final Intent getIntent() {
        Intent intent = new Intent();
        if (getArguments() != null) intent.putExtras(getArguments());
        String uri = intent.getStringExtra("entry_uri");
        if (uri != null) intent.setData(Uri.parse(uri));
        return intent;
    }

    final boolean isDestroyed() { return destroyed || !isAdded(); }
    final boolean isFinishing() { return getActivity() == null || getActivity().isFinishing(); }

    final void runOnUiThread(Runnable runnable) {
        // Holding the same lock as onDestroy means no task is posted after the queue has been
        // cleared; the check inside the task catches detach or finishing in the meantime.
        synchronized (callbackLock) {
            if (destroyed) return;
            main.post(() -> {
                if (!isDestroyed() && !isFinishing()) runnable.run();
            });
        }
    }

    final void setContentView(View view) { content = view; }

    final void showDialog(AlertDialog.Builder builder) {
        if (isDestroyed() || isFinishing()) return;
        AlertDialog dialog = builder.create();
        dialogs.add(dialog);
        // Dismissal removes the dialog from the list, so only dialogs still showing stay tracked.
        dialog.setOnDismissListener(ignored -> dialogs.remove(dialog));
        dialog.show();
        AnyModUi.dialog(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AnyModUi.decorate(content);
        return content;
    }

    public void onBackPressed() {
        if (getParentFragment() instanceof AnyModDialog)
            ((AnyModDialog) getParentFragment()).dismiss();
    }

    @Override
    public void onDestroyView() {
        // Iterates over a copy because each dismiss triggers the listener that removes the dialog
        // from the list.
        for (AlertDialog dialog : new ArrayList<>(dialogs)) dialog.dismiss();
        dialogs.clear();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        synchronized (callbackLock) {
            destroyed = true;
            main.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
