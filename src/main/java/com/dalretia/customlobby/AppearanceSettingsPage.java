/*
 * An Android settings screen that lets the user replace a local appearance (a title, frame,
 * character skin, or one of four profile title slots) by picking from a catalog read from app
 * assets. onCreate builds the views, then a single-thread worker loads the catalog and the state
 * store and posts them back to the UI thread, where busy is cleared and refreshChoices fills the
 * list. Each save runs on the same worker with controls disabled through setBusy, then re-enables
 * them, rebuilds the list and shows the result. For title kinds a TitleChoices adapter is started
 * and stopped with the page's resume and pause.
 */
package com.dalretia.customlobby;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppearanceSettingsPage extends SettingsPage {
	/**
	 * One thread runs the initial load and every save, so store writes happen one after another
	 * and never overlap the load; it is shut down in onDestroy.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private String kind;
	private AppearanceCatalog catalog;
	private AppearanceStateStore store;
	private TitleChoices titleChoices;
	private ListView list;
	private EditText search;
	private TextView status;
	private Button restore;
	private Button details;
	/**
	 * Entries shown in list order; the click handlers index into it by row position, so it is
	 * replaced together with the adapter in refreshChoices.
	 */
	private List<AppearanceCatalog.Entry> visible = Collections.emptyList();
	/**
	 * Starts true so the list, search and save handlers ignore input until the background load has
	 * finished.
	 */
	private boolean busy = true;
	private int profileSlot = 1;
	private String selectionStatus = "";
	/**
	 * The first four buttons are the slot selectors in order, which refreshChoices reads by index
	 * slot - 1; the two profile actions are appended after them so setBusy disables them as well.
	 */
	private final List<Button> slotButtons = new ArrayList<>();

	@Override public void onCreate(Bundle saved) {
		super.onCreate(saved);
		kind = getIntent().getStringExtra("kind");
		// A missing or unknown kind falls back to "title"; "profile_title" is accepted here even
		// though the catalog check does not recognise it.
		if (!AppearanceCatalog.validKind(kind) && !"profile_title".equals(kind)) kind = "title";
		if (saved != null) {
			// Clamped to 1..4, so a saved 7 becomes 4 and a saved 0 becomes 1.
			profileSlot = Math.max(1, Math.min(4, saved.getInt("profileSlot", 1)));
		}
		LinearLayout root = new LinearLayout(context());
		root.setOrientation(LinearLayout.VERTICAL);
		// Short screens get a compact layout with the actions beside the title
		boolean landscapePhone = getResources().getConfiguration().screenHeightDp < 400;
		int outer = dp(7);
		root.setPadding(outer, outer, outer, outer);

		TextView title = new TextView(context());
		title.setText(title());
		title.setTextSize(18);
		LinearLayout topLine = new LinearLayout(context());
		topLine.setGravity(Gravity.CENTER_VERTICAL);
		topLine.addView(title, new LinearLayout.LayoutParams(
				landscapePhone ? dp(116) : ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(topLine);

		TextView hint = new TextView(context());
		hint.setText("skin".equals(kind) ? "点击皮肤保存，长按恢复该人物。目录随游戏启动更新，战斗素材由游戏下载。"
				: isProfile() ? "先选位置，再选称号。四个位置独立保存；缩略图仅在游戏素材成功导出后显示。"
				: "title".equals(kind) ? "点击称号保存；缩略图仅在游戏素材成功导出后显示。" : "点击即可替换本机外观；恢复后沿用游戏原来的设置。");
		hint.setTextSize(11);
		// On short screens the hint is cut to one line, and tapping it shows the full text in a
		// dialog.
		if (landscapePhone) {
			hint.setMaxLines(1);
			hint.setEllipsize(TextUtils.TruncateAt.END);
			hint.setContentDescription(hint.getText());
			hint.setOnClickListener(value -> showDialog(new AlertDialog.Builder(context()).setTitle(title())
					.setMessage(hint.getText()).setPositiveButton("关闭", null)));
		}
		root.addView(hint);

		LinearLayout slotRow = null;
		if (isProfile()) {
			slotRow = new LinearLayout(context());
			for (int slot = 1; slot <= 4; slot++) {
				final int number = slot;
				// Choosing a slot only switches profileSlot and redraws; nothing is saved until a
				// title row or a slot action is tapped.
				slotButtons.add(button(slotRow, "位置 " + slot, value -> {
					profileSlot = number; refreshChoices();
				}));
			}
			if (!landscapePhone) root.addView(slotRow);
		}

		search = new EditText(context());
		search.setSingleLine(true);
		search.setMinHeight(dp(34));
		search.setHint(isTitle() ? "搜索称号名称" : "搜索名称");
		if (saved != null) search.setText(saved.getString("query", ""));
		// On short screens the slot row shares a line with the search box; otherwise it was
		// already added above the search box.
		if (landscapePhone && slotRow != null) {
			LinearLayout searchLine = new LinearLayout(context());
			searchLine.setGravity(Gravity.CENTER_VERTICAL);
			searchLine.addView(search, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
			searchLine.addView(slotRow, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
			root.addView(searchLine);
		} else {
			root.addView(search);
		}

		LinearLayout actions = new LinearLayout(context());
		actions.setOrientation(LinearLayout.HORIZONTAL);
		// A null entry with saveRestore true makes save restore either all four profile slots or
		// the whole kind.
		restore = button(actions, isProfile() ? "恢复四个原展示" : "恢复原外观", value -> save(null, true));
		details = button(actions, "保存状态", value -> showDetails());
		if (isProfile()) {
			// Integer 0 leaves the slot empty while null keeps the game's original title;
			// refreshChoices shows these as selected 0 and -1.
			slotButtons.add(button(actions, "此位置留空", value -> saveProfile(Integer.valueOf(0))));
			slotButtons.add(button(actions, "沿用原展示", value -> saveProfile(null)));
		}
		if (landscapePhone) topLine.addView(actions, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		else root.addView(actions);

		status = new TextView(context());
		status.setTextSize(10);
		status.setText("正在读取当前游戏的外观目录……");
		if (landscapePhone) {
			status.setMaxLines(1);
			status.setEllipsize(TextUtils.TruncateAt.END);
		}
		status.setOnClickListener(value -> showDialog(new AlertDialog.Builder(context())
				.setTitle("外观运行状态").setMessage(status.getText()).setPositiveButton("关闭", null)));
		root.addView(status);

		list = new ListView(context());
		list.setDividerHeight(dp(2));
		root.addView(list, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		setContentView(root);

		search.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
			@Override public void onTextChanged(CharSequence value, int start, int before, int count) {
				if (store != null && !busy) refreshChoices();
			}
			@Override public void afterTextChanged(Editable value) { }
		});
		list.setOnItemClickListener((parent, view, position, id) -> {
			// Only a row that still has a matching entry in visible triggers a save.
			if (!busy && position < visible.size()) save(visible.get(position), false);
		});
		list.setOnItemLongClickListener((parent, view, position, id) -> {
			// Long press works only for skins and saves that entry with saveRestore true, which
			// stores id 0 for its owner and resets just that character.
			if (busy || !"skin".equals(kind) || position >= visible.size()) return false;
			AppearanceCatalog.Entry value = visible.get(position);
			showDialog(new AlertDialog.Builder(context()).setTitle(value.label)
					.setMessage("恢复此人物在本机显示的原皮肤，其他人物的设置保留。")
					.setPositiveButton("恢复此人物原皮肤", (dialog, choice) -> save(value, true))
					.setNegativeButton("取消", null));
			return true;
		});

		setBusy(true);
		// Catalog and saved state are read off the UI thread
		worker.execute(() -> {
			try {
				AppearanceCatalog loaded;
				try (InputStream input = getAssets().open(AppearanceCatalog.ASSET)) {
					loaded = new AppearanceCatalog(input);
				}
				VideoStateStore videos = new VideoStateStore(context(), null);
				AppearanceCatalog usable = loaded.withRuntimeSkins(videos.directory);
				AppearanceStateStore state = new AppearanceStateStore(videos, usable);
				state.details();
				runOnUiThread(() -> {
					// The page may have closed while loading; the loaded data is then dropped.
					if (isDestroyed() || isFinishing()) return;
					catalog = usable;
					store = state;
					setBusy(false);
					refreshChoices();
				});
			} catch (Exception error) {
				runOnUiThread(() -> {
					if (isDestroyed() || isFinishing()) return;
					// busy is cleared without setBusy, so the controls stay disabled and store
					// stays null, which makes every store-dependent handler return early.
					busy = false;
					status.setText("无法读取外观设置：" + error.getMessage());
				});
			}
		});
	}

	private String title() {
		return isProfile() ? "主页称号修改" : "title".equals(kind) ? "替换称号"
				: "frame".equals(kind) ? "替换头像框" : "替换人物皮肤";
	}

	private boolean isProfile() { return "profile_title".equals(kind); }

	private boolean isTitle() { return isProfile() || "title".equals(kind); }

	/**
	 * Converts density-independent units to pixels; at density 2.0, dp(7) gives 14.
	 */
	private int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	/**
	 * Weight 1 with zero width makes all buttons in a row share its width equally.
	 */
	private Button button(LinearLayout row, String label, View.OnClickListener action) {
		Button button = new Button(context());
		button.setText(label);
		button.setTextSize(11);
		button.setOnClickListener(action);
		row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		return button;
	}

	private void setBusy(boolean value) {
		busy = value;
		search.setEnabled(!busy);
		list.setEnabled(!busy);
		restore.setEnabled(!busy);
		details.setEnabled(!busy);
		for (Button button : slotButtons) button.setEnabled(!busy);
	}

	private void refreshChoices() {
		if (store == null || busy) return;
		try {
			// Profile slots hold title ids, so the catalog is filtered by "title".
			String storedKind = isProfile() ? "title" : kind;
			visible = catalog.filter(storedKind, search.getText().toString());
			List<String> rows = new ArrayList<>();
			Map<Integer, Integer> skins = "skin".equals(kind)
					? store.selectedSkins() : Collections.emptyMap();
			// Skins are checked per character through the skins map, so selected stays 0 for them;
			// title and frame read their single selection with 0 as the default.
			Integer profileChoice = isProfile()
					? store.selectedProfileTitles().get(Integer.valueOf(profileSlot)) : null;
			// -1 means the slot keeps the game's original title
			int selected = isProfile() ? (profileChoice == null ? -1 : profileChoice.intValue())
					: "skin".equals(kind) ? 0 : store.selected(kind, 0);
			if (isProfile()) {
				for (int slot = 1; slot <= 4; slot++) {
					slotButtons.get(slot - 1).setText((profileSlot == slot ? "✓ " : "") + "位置 " + slot);
				}
			}
			for (AppearanceCatalog.Entry entry : visible) {
				// skins maps a character's owner id to its chosen skin id; for other kinds the map
				// is empty and chosen is null.
				Integer chosen = skins.get(entry.ownerId);
				boolean active = "skin".equals(kind)
						? chosen != null && chosen.intValue() == entry.id
						: selected == entry.id;
				rows.add((active ? "✓ " : "") + entry.label);
			}
			// The first visible row and its pixel offset are kept so swapping the adapter does not
			// jump the list back to the top.
			int top = list.getFirstVisiblePosition();
			View topView = list.getChildAt(0);
			int offset = topView == null ? 0 : topView.getTop();
			if (isTitle()) {
				// TitleChoices is created once and then fed new entries; it is started here only
				// while resumed, since onResume and onPause start and stop it otherwise.
				if (titleChoices == null) {
					titleChoices = new TitleChoices(context());
					titleChoices.setStatusListener(this::refreshStatusText);
					list.setAdapter(titleChoices);
				}
				titleChoices.update(visible, selected);
				if (isResumed()) titleChoices.start(list);
			} else {
				// Other kinds get a fresh adapter of labels, with a check mark on the active row.
				list.setAdapter(new AnyModUi.Choices(context(), rows));
			}
			list.setSelectionFromTop(top, offset);
			// For profile slot 2, selected -1 gives "位置 2：沿用原展示" and selected 0 gives "位置 2：留空".
			selectionStatus = "找到 " + visible.size() + " 项。"
					+ ("skin".equals(kind) ? "已设置 " + skins.size() + " 位人物。\n" + catalog.refreshStatus
					: isProfile() ? "位置 " + profileSlot + "："
					+ (selected < 0 ? "沿用原展示" : selected == 0 ? "留空"
					: store.label("title", selected)) : "当前：" + store.label(kind, selected));
			refreshStatusText();
		} catch (Exception error) {
			selectionStatus = "无法读取当前选择：" + error.getMessage();
			refreshStatusText();
		}
	}

	/**
	 * Also called by the TitleChoices status listener, so it joins the latest selection text with
	 * the adapter's runtime summary.
	 */
	private void refreshStatusText() {
		if (status == null) return;
		status.setText(selectionStatus + (isTitle() && titleChoices != null
				? "\n" + titleChoices.runtimeSummary() : ""));
	}

	private void save(AppearanceCatalog.Entry entry, boolean saveRestore) {
		if (busy || store == null) return;
		setBusy(true);
		status.setText("正在保存本地外观……");
		worker.execute(() -> {
			String message;
			try {
				// Each store call returns a string that is empty on success or describes directory
				// sync problems.
				String sync = isProfile()
						? entry == null
								? store.restoreProfileTitles()
								: store.selectProfileTitle(profileSlot, entry.id)
						: entry == null ? store.restoreKind(kind)
						: store.select(kind, entry.ownerId, saveRestore ? 0 : entry.id);
				// entry is null only when saveRestore is true, so entry.label is read only for a
				// real row.
				message = saveRestore ? "已保存恢复原外观的设置。" : "已保存本地外观：" + entry.label + "。";
				message += "关闭面板查看；再次进入界面会继续使用此设置。";
				if (!sync.isEmpty()) message += "\n部分目录同步失败：" + sync;
			} catch (Exception error) {
				message = "保存失败：" + error.getMessage();
			}
			String finalMessage = message;
			runOnUiThread(() -> {
				if (isDestroyed() || isFinishing()) return;
				// busy is cleared before refreshChoices, which returns early while busy, and the
				// save message is set last because refreshChoices overwrites the status text.
				setBusy(false);
				refreshChoices();
				status.setText(finalMessage);
			});
		});
	}

	private void saveProfile(Integer titleId) {
		if (busy || store == null) return;
		// The slot is read on the UI thread so the worker uses a fixed value.
		int slotToSave = profileSlot;
		setBusy(true);
		worker.execute(() -> {
			String message;
			try {
				String sync = store.selectProfileTitle(slotToSave, titleId);
				// null reports the original title restored, 0 reports the slot left empty; any
				// sync text is appended.
				message = "位置 " + slotToSave + (titleId == null ? "已恢复原展示。" : "已设为留空。")
						+ sync;
			} catch (Exception error) {
				message = "保存失败：" + error.getMessage();
			}
			String done = message;
			runOnUiThread(() -> {
				if (isDestroyed() || isFinishing()) return;
				setBusy(false);
				refreshChoices();
				status.setText(done);
			});
		});
	}

	private void showDetails() {
		if (store == null || busy) return;
		try {
			TextView body = new TextView(context());
			body.setText(catalog.refreshStatus + "\n\n" + store.details());
			body.setTextIsSelectable(true);
			body.setPadding(dp(12), dp(12), dp(12), dp(12));
			ScrollView scroll = new ScrollView(context());
			scroll.addView(body);
			showDialog(new AlertDialog.Builder(context()).setTitle("外观保存状态")
					.setView(scroll).setPositiveButton("关闭", null));
		} catch (Exception error) {
			status.setText("无法读取保存状态：" + error.getMessage());
		}
	}

	@Override public void onSaveInstanceState(Bundle out) {
		// The query and slot are restored in onCreate.
		out.putString("query", search.getText().toString());
		out.putInt("profileSlot", profileSlot);
		super.onSaveInstanceState(out);
	}

	/**
	 * Back is ignored while loading or saving.
	 */
	@Override public void onBackPressed() { if (!busy) super.onBackPressed(); }

	@Override public void onDestroy() {
		// shutdown lets a queued task finish; its UI callback checks isDestroyed before touching
		// views.
		worker.shutdown();
		super.onDestroy();
	}

	@Override public void onResume() {
		super.onResume();
		if (titleChoices != null) titleChoices.start(list);
	}

	@Override public void onPause() {
		if (titleChoices != null) titleChoices.stop();
		super.onPause();
	}
}
