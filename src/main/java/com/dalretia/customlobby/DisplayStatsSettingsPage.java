/*
 * Runs as a settings screen in one of two modes, picked by the "kind" intent extra: a numeric
 * entry for a displayed power value, or a searchable list where each character gets a star level.
 * onCreate builds the views and then uses one background worker to load the partner catalog and
 * build a DisplayStatsStateStore. Both are installed on the UI thread. Every write goes through
 * save, which runs a Change on that same worker, rereads the state and returns to the UI thread to
 * re-enable the controls and refresh. The busy flag and the null-store check together block every
 * action until loading finishes and while a save is running.
 */
package com.dalretia.customlobby;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DisplayStatsSettingsPage extends SettingsPage {
    /**
     * A store write run off the UI thread; a non-empty result is appended to the success message
     * as a partial sync-failure note.
     */
    private interface Change { String run() throws Exception; }

    /**
     * One thread runs the initial load and then every save in order, so two writes never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private String kind;
    private PartnerCatalog catalog;
    private DisplayStatsStateStore store;
    private TextView status;
    private EditText input;
    private ListView list;
    private Button savePower;
    private Button restore;
    private Button details;
    /**
     * Entries in the same order as the adapter rows, so a clicked position maps straight to an
     * entry; empty until the first star-mode refresh.
     */
    private List<PartnerCatalog.Entry> visible = java.util.Collections.emptyList();
    /**
     * Starts true so that clicks and text changes arriving before the background load completes
     * are ignored.
     */
    private boolean busy = true;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Any other extra value, including a missing one, falls back to power mode.
        kind = "star".equals(getIntent().getStringExtra("kind")) ? "star" : "power";
        LinearLayout layout = new LinearLayout(context());
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(7);
        layout.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(context());
        title.setText(isPower() ? "修改战力" : "人物星级");
        title.setTextSize(18);
        layout.addView(title);
        TextView hint = new TextView(context());
        hint.setText(isPower()
                ? "上阵五位约占 85%，助战三位约占 15%，八位战力不同且为整数。总显示省略小数，分配使用完整输入。"
                : "点击人物选择星级，最高超限五颗红星。角色目录随每次游戏启动更新。");
        hint.setTextSize(11);
        layout.addView(hint);
        input = new EditText(context());
        input.setSingleLine(true);
        input.setMinHeight(dp(34));
        input.setHint(isPower()
                ? "完整战力（至少 36），例如 842387350000"
                : "搜索人物名称或 ID");
        // Power mode accepts digits only, capped at 32 characters; the range check itself is left
        // to validatePower.
        if (isPower()) {
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        }
        if (saved != null) {
            input.setText(saved.getString("input", ""));
        }
        layout.addView(input);
        if (isPower()) {
            savePower = button(layout, "保存外显战力", v -> savePower());
        }
        LinearLayout row = new LinearLayout(context());
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Both branches write through save: power mode stores a null selection, and star mode
        // clears every star.
        restore = button(row, isPower() ? "恢复原战力" : "恢复全部星级",
                v -> {
                    if (isPower()) {
                        save(() -> store.selectPower(null), "已保存恢复原战力的设置。");
                    } else {
                        save(() -> store.restoreStars(), "已保存恢复全部星级的设置。");
                    }
                });
        details = button(row, "保存状态", v -> showDetails());
        layout.addView(row);
        status = new TextView(context());
        status.setTextSize(10);
        status.setText("正在读取展示设置……");
        layout.addView(status);
        // Power mode scrolls the whole layout, while star mode gives the list zero height and
        // weight 1 so it fills the space below the controls.
        if (isPower()) {
            ScrollView scroll = new ScrollView(context());
            scroll.addView(layout);
            setContentView(scroll);
        } else {
            list = new ListView(context());
            layout.addView(list, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            list.setOnItemClickListener((parent, view, position, id) -> {
                // Ignores clicks while busy and positions beyond the entries currently shown.
                if (!busy && position < visible.size()) chooseStar(visible.get(position));
            });
            input.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
                public void onTextChanged(CharSequence sequence, int start, int count, int after) {
                    // Each keystroke re-filters the catalog, but only after the store has loaded
                    // and while no save is running.
                    if (!busy && store != null) refresh();
                }
                public void afterTextChanged(Editable value) {}
            });
            setContentView(layout);
        }
        // Must come after restore and details exist, because setBusy disables them directly.
        setBusy(true);
        // Catalog, store and first read all happen off the UI thread; the fields are only assigned
        // inside the posted UI callback.
        worker.execute(() -> {
            try {
                PartnerCatalog loadedCatalog = PartnerCatalog.load(context());
                DisplayStatsStateStore loadedStore =
                        new DisplayStatsStateStore(new VideoStateStore(context(), null), loadedCatalog);
                DisplayStatsStateStore.State state = loadedStore.read();
                runOnUiThread(() -> {
                    // The page may have closed during the load, so its views are left untouched.
                    if (isDestroyed() || isFinishing()) return;
                    catalog = loadedCatalog;
                    store = loadedStore;
                    if (isPower() && saved == null) {
                        input.setText(state.power == null ? "" : state.power);
                    }
                    setBusy(false);
                    refresh();
                });
            } catch (Exception e) {
                // On failure store stays null and setBusy is never called, so the controls remain
                // disabled and every action keeps returning early.
                runOnUiThread(() -> {
                    if (isDestroyed() || isFinishing()) return;
                    busy = false;
                    status.setText("无法读取展示设置：" + e.getMessage());
                });
            }
        });
    }

    private boolean isPower() { return "power".equals(kind); }
    /**
     * Converts density-independent units to pixels, e.g. density 2.0 turns dp(7) into 14.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
    private Button button(
            LinearLayout parent,
            String text,
            android.view.View.OnClickListener listener) {
        Button button = new Button(context());
        button.setText(text);
        button.setTextSize(11);
        button.setOnClickListener(listener);
        // Buttons in a horizontal row get zero width and weight 1 so they share it equally; in a
        // vertical parent they span the full width.
        LinearLayout.LayoutParams params = parent.getOrientation() == LinearLayout.HORIZONTAL
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)
                : new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parent.addView(button, params);
        return button;
    }
    private void setBusy(boolean value) {
        busy = value;
        input.setEnabled(!value);
        if (list != null) list.setEnabled(!value);
        if (savePower != null) savePower.setEnabled(!value);
        restore.setEnabled(!value);
        details.setEnabled(!value);
    }

    /**
     * Rereads the store on every call; power mode only rewrites the status text, while star mode
     * rebuilds the list rows.
     */
    private void refresh() {
        if (busy || store == null) return;
        try {
            DisplayStatsStateStore.State state = store.read();
            if (isPower()) {
                status.setText("当前："
                        + (state.power == null ? "使用原战力"
                        : state.power + "（显示 "
                        + DisplayStatsStateStore.totalPowerText(state.power) + "）\n"
                        + DisplayStatsStateStore.allocationSummary(state.power)));
                return;
            }
            // visible is replaced before the adapter so click positions match the new rows.
            visible = catalog.filter(input.getText().toString());
            List<String> lines = new ArrayList<String>();
            for (PartnerCatalog.Entry entry : visible) {
                // Characters with a stored level get a check-mark prefix; unset ones show the
                // level-0 label.
                Integer value = state.stars.get(entry.id);
                lines.add((value == null ? "" : "✓ ") + entry.name + "\n"
                        + DisplayStatsStateStore.starLabel(value == null ? 0 : value));
            }
            // Keep the scroll position when the adapter is replaced.
            int oldPosition = list.getFirstVisiblePosition();
            android.view.View first = list.getChildAt(0);
            // Keeping the first child's top offset preserves a partly scrolled row; an empty list
            // restores to 0.
            int oldTop = first == null ? 0 : first.getTop();
            list.setAdapter(new AnyModUi.Choices(context(), lines));
            list.setSelectionFromTop(oldPosition, oldTop);
            status.setText("找到 " + visible.size() + " 位人物，已设置 "
                    + state.stars.size() + " 位。\n" + catalog.refreshStatus);
        } catch (Exception e) {
            status.setText("无法读取当前选择：" + e.getMessage());
        }
    }

    private void savePower() {
        if (busy || store == null) return;
        // validatePower throws for bad input, and its message goes to both the field error and the
        // status line, so only accepted values reach save.
        String value = input.getText().toString().trim();
        try {
            DisplayStatsStateStore.validatePower(value);
            save(() -> store.selectPower(value), "已保存外显战力：" + value + "。");
        } catch (Exception e) {
            input.setError(e.getMessage());
            status.setText(e.getMessage());
        }
    }

    private void chooseStar(final PartnerCatalog.Entry entry) {
        try {
            // The current level is read fresh from the store rather than from the list row, and an
            // unset character preselects level 0.
            final Integer current = store.read().stars.get(entry.id);
            // Sixteen labels cover levels 0 to 15, so the chosen index is exactly the star count
            // that gets stored.
            final String[] items = new String[16];
            for (int stars = 0; stars < items.length; stars++) {
                items[stars] = DisplayStatsStateStore.starLabel(stars);
            }
            showDialog(new AlertDialog.Builder(context())
                    .setTitle(entry.name + " · 星级")
                    .setSingleChoiceItems(items, current == null ? 0 : current,
                            (dialog, which) -> {
                                // Closing the dialog before saving leaves no choice list open
                                // while the page is busy.
                                dialog.dismiss();
                                save(() -> store.selectStar(entry.id, which),
                                        "已保存 " + entry.name + "：" + items[which] + "。");
                            })
                    .setNegativeButton("取消", null));
        } catch (Exception e) {
            status.setText("无法读取人物星级：" + e.getMessage());
        }
    }

    private void save(final Change change, final String success) {
        // Calls made while busy or before loading finishes are dropped, not queued.
        if (busy || store == null) return;
        setBusy(true);
        status.setText("正在保存展示设置……");
        worker.execute(() -> {
            boolean ok = false;
            String value = null;
            String message;
            try {
                String outcome = change.run();
                // Rereads the stored power after the change so the field shows what was actually
                // saved; after a restore it comes back null and the field empties.
                value = store.read().power;
                ok = true;
                message = success + "关闭面板查看；重新进入界面会继续使用此设置。";
                if (!outcome.isEmpty()) {
                    message += "\n部分目录同步失败：" + outcome;
                }
            } catch (Exception e) {
                message = "保存失败：" + e.getMessage();
            }
            // Copies into final locals so the UI lambda can capture them.
            final boolean finalOk = ok;
            final String finalPower = value;
            final String finalMessage = message;
            runOnUiThread(() -> {
                if (isDestroyed() || isFinishing()) return;
                setBusy(false);
                // The field is rewritten only after a successful power-mode save; after a failure
                // the typed text stays so it can be corrected.
                if (finalOk && isPower()) {
                    input.setText(finalPower == null ? "" : finalPower);
                }
                // refresh overwrites the status line, so the save result is set afterwards to stay
                // visible.
                refresh();
                status.setText(finalMessage);
            });
        });
    }

    private void showDetails() {
        if (busy || store == null) return;
        try {
            TextView view = new TextView(context());
            // Combines the catalog refresh status with the store's own details in a selectable,
            // scrollable text view.
            view.setText(catalog.refreshStatus + "\n\n" + store.details());
            view.setTextIsSelectable(true);
            view.setPadding(dp(12), dp(12), dp(12), dp(12));
            ScrollView scroll = new ScrollView(context());
            scroll.addView(view);
            showDialog(new AlertDialog.Builder(context())
                    .setTitle("展示设置保存状态")
                    .setView(scroll)
                    .setPositiveButton("关闭", null));
        } catch (Exception e) {
            status.setText("无法读取保存状态：" + e.getMessage());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the typed text under the key that onCreate reads back.
        outState.putString("input", input.getText().toString());
        super.onSaveInstanceState(outState);
    }
    @Override
    public void onBackPressed() { if (!busy) super.onBackPressed(); }
    @Override
    public void onDestroy() {
        // shutdown accepts no new tasks but lets a running one finish; its UI callback then sees
        // isDestroyed and returns.
        worker.shutdown();
        super.onDestroy();
    }
}
