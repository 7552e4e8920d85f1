/*
 * Shows a floating, untitled settings panel that hosts one child settings page at a time in a
 * content frame, with a scrollable tab row underneath for switching pages. The static open call
 * builds the fragment with the requested page key and, for a SettingsHostActivity, with the
 * launching intent's data URI. onCreate settles the current key from saved state or arguments,
 * onViewCreated attaches the matching page, and navigate swaps pages and refreshes the tab
 * highlight. The selected key is the state these steps share, and it is written back on save.
 * Dismissal collapses the lobby entry and finishes a SettingsHostActivity host.
 */
package com.dalretia.customlobby;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AnyModDialog extends DialogFragment {
    /**
     * Used both as the fragment-manager tag passed to show and as the lookup key in open's
     * duplicate check, so only one panel is attached to an activity's fragment manager at a time.
     */
    static final String TAG = "anymod.settings";
    /**
     * Id given to the content FrameLayout; child fragment transactions replace into it, and
     * onBackPressed and onViewCreated find the current page by it.
     */
    private static final int CONTENT_ID = 79998977;
    /**
     * KEYS and LABELS are parallel arrays where index i of each forms one tab, so both must keep
     * the same length and order; KEYS is also the set of page keys onCreate accepts.
     */
    private static final String[] KEYS = {
            "media", "music", "power", "star", "title", "profile_title", "frame", "skin"};
    private static final String[] LABELS = {
            "背景画面", "背景音乐", "外显战力", "人物星级", "佩戴称号", "主页称号", "头像框", "人物皮肤"};

    /**
     * Tab buttons keyed by page key, kept in KEYS order by the LinkedHashMap; filled in
     * onCreateView and emptied in onDestroyView.
     */
    private final Map<String, Button> navigation = new LinkedHashMap<>();
    private String selected = "media";

    /**
     * Returns without showing anything when the activity is finishing or destroyed, or when a
     * fragment with TAG already exists, so repeated calls do not stack panels; the page key is not
     * validated here but in onCreate.
     */
    static void open(Activity page, String selectedPage) {
        if (page.isFinishing() || page.isDestroyed()
                || page.getFragmentManager().findFragmentByTag(TAG) != null) {
            return;
        }
        AnyModDialog dialog = new AnyModDialog();
        Bundle args = new Bundle();
        args.putString("page", selectedPage);
        // Only a SettingsHostActivity forwards its intent data, as the "entry_uri" string that
        // navigate later copies into every page's arguments.
        if (page instanceof SettingsHostActivity && page.getIntent().getData() != null) {
            args.putString("entry_uri", page.getIntent().getData().toString());
        }
        dialog.setArguments(args);
        dialog.show(page.getFragmentManager(), TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Dialog_NoActionBar);
        // Saved state wins over arguments, so a recreated panel reopens the page last shown rather
        // than the one it was launched with; a missing value defaults to "media".
        if (savedInstanceState != null) {
            selected = savedInstanceState.getString("page", "media");
        } else if (getArguments() != null) {
            selected = getArguments().getString("page", "media");
        }
        // Fall back to the first page when the requested one is unknown.
        boolean known = false;
        // known is OR-ed across all keys: a requested "skin" matches the last key and is kept,
        // while null or an unknown string matches none and becomes "media".
        for (String key : KEYS) {
            known |= key.equals(selected);
        }
        if (!known) {
            selected = "media";
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The anonymous Dialog cancels on touches outside its window and offers Back to the
        // current child page before closing.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // ACTION_OUTSIDE only reaches this window because FLAG_WATCH_OUTSIDE_TOUCH is
                // added below.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    cancel();
                    return true;
                }
                return super.onTouchEvent(event);
            }

            @Override
            public void onBackPressed() {
                // When the child in the content frame is a SettingsPage, Back is handed to it
                // entirely and the dialog does not close here; any other child, or none, gets the
                // default Back handling.
                Fragment page = getChildFragmentManager().findFragmentById(CONTENT_ID);
                if (page instanceof SettingsPage) ((SettingsPage) page).onBackPressed();
                else super.onBackPressed();
            }
        };
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (window != null) {
            // FLAG_NOT_TOUCH_MODAL lets touches outside the panel pass to the windows behind it,
            // and FLAG_WATCH_OUTSIDE_TOUCH still reports them here as ACTION_OUTSIDE.
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
            // Outside touches are also caught on the decor view and closed with
            // dismissAllowingStateLoss, which does not throw after state has been saved; other
            // events return false so normal touch handling continues.
            window.getDecorView().setOnTouchListener((view, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
                    dismissAllowingStateLoss();
                    return true;
                }
                return false;
            });
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Activity activity = getActivity();
        // Screens under 400dp tall use compact mode, which trims the title bar and tab row padding
        // and shrinks the tab row from 46dp to 38dp.
        boolean compact = getResources().getConfiguration().screenHeightDp < 400;
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(AnyModUi.surface(activity));
        root.setPadding(dp(8), dp(6), dp(8), dp(6));

        LinearLayout titleBar = new LinearLayout(activity);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setPadding(dp(14), dp(compact ? 0 : 3), dp(8), dp(compact ? 0 : 3));
        TextView title = new TextView(activity);
        title.setText("anymod");
        title.setTextSize(18);
        AnyModUi.font(title, true);
        title.setTextColor(AnyModUi.TEXT);
        // Zero width with weight 1 gives the title all space left over after the subtitle and the
        // two buttons, which pushes them to the right edge.
        titleBar.addView(title, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView subtitle = new TextView(activity);
        subtitle.setText("点击面板外关闭");
        subtitle.setTextSize(10);
        subtitle.setTextColor(AnyModUi.MUTED);
        AnyModUi.font(subtitle, false);
        titleBar.addView(subtitle);
        Button update = new Button(activity);
        update.setText("更新");
        titleBar.addView(update, new LinearLayout.LayoutParams(dp(54), dp(32)));
        AnyModUi.button(update, false);
        update.setOnClickListener(view -> UpdateManager.showSettings(activity));
        Button close = new Button(activity);
        close.setText("×");
        close.setContentDescription("关闭 anymod");
        titleBar.addView(close, new LinearLayout.LayoutParams(dp(34), dp(32)));
        AnyModUi.button(close, false);
        close.setTextSize(18);
        close.setOnClickListener(view -> dismiss());
        root.addView(titleBar);

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        // Body has zero height and weight 1 so it fills what the title bar leaves; inside it the
        // content frame does the same beside the fixed-height tab row.
        root.addView(body, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        FrameLayout content = new FrameLayout(activity);
        content.setId(CONTENT_ID);
        body.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        HorizontalScrollView navigationScroller = new HorizontalScrollView(activity);
        navigationScroller.setHorizontalScrollBarEnabled(false);
        LinearLayout navigationBar = new LinearLayout(activity);
        navigationBar.setOrientation(LinearLayout.HORIZONTAL);
        navigationBar.setGravity(Gravity.CENTER_VERTICAL);
        navigationBar.setPadding(dp(4), dp(compact ? 2 : 6),
                dp(4), dp(compact ? 2 : 6));
        navigationScroller.addView(navigationBar);
        body.addView(navigationScroller,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        dp(compact ? 38 : 46)));
        // Each key gets one fixed 88dp button; key is a fresh local per iteration, so each click
        // listener navigates to its own page.
        for (int i = 0; i < KEYS.length; i++) {
            String key = KEYS[i];
            Button button = new Button(activity);
            button.setText(LABELS[i]);
            navigationBar.addView(button, new LinearLayout.LayoutParams(dp(88), dp(32)));
            AnyModUi.button(button, false);
            ((LinearLayout.LayoutParams) button.getLayoutParams()).setMargins(
                    dp(2), dp(1), dp(2), dp(1));
            button.setOnClickListener(view -> navigate(key));
            navigation.put(key, button);
        }
        // Runs after the whole tree is built because it walks the existing children to release
        // shadow clipping.
        AnyModUi.softLayer(root);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After recreation the child fragment manager restores the previous page into CONTENT_ID,
        // so only the highlight is refreshed; a fresh panel creates its page through navigate.
        if (getChildFragmentManager().findFragmentById(CONTENT_ID) == null) {
            navigate(selected);
        } else {
            updateNavigation();
        }
    }

    /**
     * "media" and "music" each have their own page class, "power" and "star" share one, and every
     * other key falls to the appearance page; the key goes in as "kind" so a shared class can tell
     * which variant it shows.
     */
    private void navigate(String key) {
        selected = key;
        Fragment fragment;
        if ("media".equals(key)) {
            fragment = new VideoSettingsPage();
        } else if ("music".equals(key)) {
            fragment = new MusicSettingsPage();
        } else if ("power".equals(key) || "star".equals(key)) {
            fragment = new DisplayStatsSettingsPage();
        } else {
            fragment = new AppearanceSettingsPage();
        }
        Bundle arguments = new Bundle();
        arguments.putString("kind", key);
        if (getArguments() != null) {
            // When the panel was opened without an entry URI, the page receives a null value under
            // "entry_uri".
            arguments.putString("entry_uri", getArguments().getString("entry_uri"));
        }
        fragment.setArguments(arguments);
        // replace discards whatever page is in the frame, so tapping the current tab again
        // rebuilds that page from scratch.
        getChildFragmentManager().beginTransaction()
                .replace(CONTENT_ID, fragment, "anymod.page")
                .commit();
        updateNavigation();
    }

    /**
     * Only the button whose key equals selected gets the selected state and accent text; the rest
     * get normal text. With an empty map, before onCreateView or after onDestroyView, it does
     * nothing.
     */
    private void updateNavigation() {
        for (Map.Entry<String, Button> entry : navigation.entrySet()) {
            boolean active = entry.getKey().equals(selected);
            entry.getValue().setSelected(active);
            entry.getValue().setTextColor(active ? AnyModUi.ACCENT_TEXT : AnyModUi.TEXT);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        if (window == null) {
            return;
        }
        // Size the panel relative to the host window, falling back to the display size.
        View decor = getActivity().getWindow().getDecorView();
        // The host decor view can still report 0 before its first layout, in which case the
        // display size is used.
        int anchorWidth = decor.getWidth() > 0 ? decor.getWidth()
                : getResources().getDisplayMetrics().widthPixels;
        int anchorHeight = decor.getHeight() > 0 ? decor.getHeight()
                : getResources().getDisplayMetrics().heightPixels;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0.18f);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Width is 94% of the host capped at 1120dp, height 90% of the host: at density 2 on a
        // 2400px-wide host, 94% is 2256px but the cap is 2240px, so the panel is 2240px wide.
        window.setLayout(Math.min(dp(1120), Math.round(anchorWidth * 0.94f)),
                Math.round(anchorHeight * 0.9f));
        window.setGravity(Gravity.CENTER);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate so recreation keeps the current page.
        outState.putString("page", selected);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The lobby entry is collapsed whenever an activity is still attached.
        Activity activity = getActivity();
        if (activity != null) {
            LobbyVideoEntry.collapse(activity);
        }
        // A SettingsHostActivity host is finished with the panel, except during a configuration
        // change, when the panel will be recreated on it.
        if (activity instanceof SettingsHostActivity && !activity.isChangingConfigurations()) {
            activity.finish();
        }
    }

    @Override
    public void onDestroyView() {
        // Drops the buttons of the destroyed view; onCreateView fills the map again on the next
        // view.
        navigation.clear();
        super.onDestroyView();
    }

    /**
     * Converts with the activity's density, so it needs an attached activity.
     */
    private int dp(int value) {
        return AnyModUi.dp(getActivity(), value);
    }
}
