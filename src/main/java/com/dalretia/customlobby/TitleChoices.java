/*
 * Backs a ListView of title choices, showing a label and a thumbnail for each catalog entry.
 * Thumbnails come from PNG files in the app's files directory, falling back to bundled assets, and
 * are cached in memory keyed by id. Between start and stop, a one-second loop on the list's
 * message queue redraws rows whose files changed, refreshes a status text, and publishes the ids
 * that still lack any image to a request file. Another reader of the files directory produces the
 * PNGs and the status report. Only the most recently started instance, held in a static field,
 * publishes requests, and scrolling triggers an extra publish after 250 ms.
 */
package com.dalretia.customlobby;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.system.Os;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class TitleChoices extends BaseAdapter implements Runnable {
    static final String ASSET_DIRECTORY = "custom_lobby/title-thumbnails/";

    /**
     * Most recently started instance; request, run and publishVisible do nothing on any other
     * instance.
     */
    private static TitleChoices active;
    /**
     * Revision written at the head of each request file; static, so it keeps increasing across
     * instances.
     */
    private static long requestRevision;

    private final Context context;
    private final File directory;
    /**
     * Capacity and sizes are in KiB, so the cache holds about 4 MiB. A 1024×512 bitmap at 4 bytes
     * per pixel counts 2048, so two images at the largest accepted size fill it.
     */
    private final LruCache<Integer, Bitmap> images = new LruCache<Integer, Bitmap>(4096) {
        @Override protected int sizeOf(Integer id, Bitmap bitmap) {
            return Math.max(1, bitmap.getByteCount() / 1024);
        }
    };
    /**
     * Last file stamp seen for each id; a different stamp means the file was written or removed
     * since it was checked.
     */
    private final Map<Integer, String> checkedFiles = new HashMap<>();
    /**
     * Ids for which neither a file nor an asset decoded; skipped until their file stamp changes.
     */
    private final Set<Integer> unavailable = new HashSet<>();
    private final Runnable requestVisible = this::publishVisible;
    private ListView list;
    private Runnable statusListener;
    private String lastRequest;
    private List<AppearanceCatalog.Entry> entries = Collections.emptyList();
    private int selected;

    TitleChoices(Context context) {
        this.context = context;
        directory = new File(context.getFilesDir(), "custom_lobby/title-thumbnails");
        directory.mkdirs();
    }

    void start(ListView listView) {
        // A second start without stop is ignored.
        if (list != null) return;
        list = listView;
        active = this;
        // Clearing the last request forces the next publish to write the file even if its content
        // is unchanged.
        lastRequest = null;
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView absListView, int state) {}
            @Override public void onScroll(AbsListView absListView, int first, int visible, int total) { request(); }
        });
        // Posting this instance starts the periodic loop in run, which then reposts itself.
        list.post(this);
    }

    void stop() {
        if (list == null) return;
        list.removeCallbacks(this);
        list.removeCallbacks(requestVisible);
        list.setOnScrollListener(null);
        if (active == this) active = null;
        list = null;
    }

    void setStatusListener(Runnable listener) {
        statusListener = listener;
    }

    String runtimeSummary() {
        File report = new File(directory.getParentFile(), "title-thumbnail-runtime.txt");
        if (!report.isFile()) return "图片预览状态：游戏处理器尚未启动";
        try (InputStream input = new FileInputStream(report)) {
            // Only one read of up to 2048 bytes is taken.
            byte[] bytes = new byte[2048];
            int read = input.read(bytes);
            if (read <= 0) return "图片预览状态：暂无运行记录";
            // The -1 limit keeps trailing empty lines, so line positions stay fixed.
            String[] lines = new String(bytes, 0, read, StandardCharsets.UTF_8).split("\\n", -1);
            String state = lines.length > 0 ? lines[0] : "unknown";
            String loved = lines.length > 2 && !"0".equals(lines[2]) ? "，称号 ID " + lines[2] : "";
            String requested = lines.length > 3 ? lines[3] : "0";
            String detail = lines.length > 5 ? lines[5] : "";
            String text;
            switch (state) {
                case "started": text = "已启动，等待请求"; break;
                case "request_received": text = detail; break;
                case "loading_assets": text = "已生成 " + requested + " 张，正在加载官方素材" + loved; break;
                case "image_loaded": text = "已生成 " + requested + " 张，称号图片已加载" + loved; break;
                case "effect_loaded": text = "已生成 " + requested + " 张，称号特效已加载" + loved; break;
                case "rendering": text = "已生成 " + requested + " 张，正在绘制" + loved; break;
                case "generated": text = "已生成 " + requested + " 张称号图片" + loved; break;
                case "failed": text = "已生成 " + requested + " 张；" + loved + "失败：" + detail; break;
                case "invalid_request": text = "请求无效：" + detail; break;
                case "unavailable": text = detail; break;
                // Unknown states show the detail if one is present, otherwise the raw state name.
                default: text = detail.isEmpty() ? state : detail; break;
            }
            return "图片预览状态：" + text;
        } catch (Exception ignored) {
            return "图片预览状态：无法读取游戏运行记录";
        }
    }

    private void request() {
        if (list == null || active != this) return;
        // Removing and reposting means rapid scrolling produces one publish, 250 ms after the last
        // scroll event.
        list.removeCallbacks(requestVisible);
        list.postDelayed(requestVisible, 250L);
    }

    private String stamp(int id) {
        File file = new File(directory, id + ".png");
        // The stamp combines modification time and length, giving "missing" when no file exists.
        // It is compared against the stored entry in checkedFiles to detect rewrites.
        return file.isFile() ? file.lastModified() + ":" + file.length() : "missing";
    }

    @Override public void run() {
        if (list == null || active != this) return;
        boolean updated = false;
        int first = Math.max(0, list.getFirstVisiblePosition());
        // Clamped to the entry count so positions beyond the data, such as footers, are not
        // indexed.
        int last = Math.min(entries.size() - 1, list.getLastVisiblePosition());
        for (int position = first; position <= last; position++) {
            int id = entries.get(position).id;
            // Only visible rows are compared; one changed stamp is enough to redraw the whole
            // list, and getView then reloads through image.
            if (!stamp(id).equals(checkedFiles.get(id))) {
                updated = true;
                break;
            }
        }
        if (updated) notifyDataSetChanged();
        publishVisible();
        if (statusListener != null) statusListener.run();
        list.postDelayed(this, 1000L);
    }

    /**
     * Lists every entry without an image, not just visible ones, one id per line, and writes the
     * file only when that list differs from the last one written.
     */
    private void publishVisible() {
        if (active != this) return;
        StringBuilder requestText = new StringBuilder();
        for (AppearanceCatalog.Entry entry : entries) {
            if (image(entry.id) == null) requestText.append(entry.id).append('\n');
        }
        String content = requestText.toString();
        if (content.equals(lastRequest)) return;
        // Written to a temporary file and renamed so the reader never sees a partial request.
        File pending = new File(directory.getParentFile(), "title-thumbnail-requests-" + UUID.randomUUID() + ".pending");
        try {
            // Taking the larger of the clock and the previous revision plus one keeps revisions
            // strictly increasing, even for two writes in the same millisecond or a clock set
            // back.
            requestRevision = Math.max(System.currentTimeMillis(), requestRevision + 1L);
            byte[] bytes = (requestRevision + "\n" + content).getBytes(StandardCharsets.UTF_8);
            try (FileOutputStream output = new FileOutputStream(pending)) {
                output.write(bytes);
            }
            // lastRequest is updated only after the rename succeeds, so a failed write is retried
            // on the next publish.
            Os.rename(pending.getPath(), new File(directory.getParentFile(), "title-thumbnail-requests.txt").getPath());
            lastRequest = content;
        } catch (Exception ignored) {}
    }

    void update(List<AppearanceCatalog.Entry> values, int selectedId) {
        // The list is used as given; later changes to it show up only on the next notify or
        // request.
        entries = values;
        selected = selectedId;
        notifyDataSetChanged();
        request();
    }

    @Override public int getCount() { return entries.size(); }
    @Override public AppearanceCatalog.Entry getItem(int position) { return entries.get(position); }
    @Override public long getItemId(int position) { return getItem(position).id; }
    @Override public boolean hasStableIds() { return true; }

    private Bitmap image(int id) {
        String freshness = stamp(id);
        // A changed stamp drops both the cached bitmap and the unavailable mark, so a regenerated
        // file is read again.
        if (!freshness.equals(checkedFiles.get(id))) {
            images.remove(id);
            unavailable.remove(id);
        }
        Bitmap bitmap = images.get(id);
        if (bitmap != null || unavailable.contains(id)) return bitmap;
        File file = new File(directory, id + ".png");
        // Files over 2 MiB and images larger than 1024×512 are never decoded from disk; the
        // bounds-only decode reads the size without allocating pixels.
        if (file.isFile() && file.length() <= 2 * 1024 * 1024) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), bounds);
            if (bounds.outWidth > 0 && bounds.outHeight > 0 && bounds.outWidth <= 1024 && bounds.outHeight <= 512) {
                bitmap = BitmapFactory.decodeFile(file.getPath());
                // A file that decodes to no visible pixels is discarded and the asset fallback is
                // tried instead.
                if (bitmap != null && hasVisiblePixels(bitmap)) images.put(id, bitmap);
                else {
                    if (bitmap != null) bitmap.recycle();
                    bitmap = null;
                }
            }
        }
        // The stamp is recorded only after the file check, so run sees this id as up to date until
        // its file changes again.
        checkedFiles.put(id, freshness);
        if (bitmap != null) return bitmap;
        try (InputStream input = context.getAssets().open(ASSET_DIRECTORY + id + ".png")) {
            bitmap = BitmapFactory.decodeStream(input);
            if (bitmap != null) images.put(id, bitmap);
        } catch (Exception ignored) {}
        // Marking the id unavailable stops repeated asset lookups on every redraw.
        if (bitmap == null) unavailable.add(id);
        return bitmap;
    }

    private boolean hasVisiblePixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int pixel : pixels) {
            // A pixel counts as visible if its alpha is above 8 and its color bits are not all
            // zero, so fully transparent and pure black images are both rejected.
            if (pixel >>> 24 > 8 && (pixel & 0x00FFFFFF) != 0) return true;
        }
        return false;
    }

    @Override public View getView(int position, View recycled, ViewGroup parent) {
        Row row = recycled instanceof Row ? (Row) recycled : new Row(context);
        AppearanceCatalog.Entry entry = getItem(position);
        boolean current = entry.id == selected;
        row.name.setText((current ? "✓ " : "") + entry.label);
        row.name.setTextColor(current ? AnyModUi.ACCENT_TEXT : AnyModUi.TEXT);
        AnyModUi.row(row, current);
        // A recycled row may still hold another entry's image, so it is cleared before the new
        // lookup.
        row.preview.setImageDrawable(null);
        row.preview.setContentDescription(null);
        Bitmap bitmap = image(entry.id);
        row.preview.setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
        row.missing.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
        if (bitmap != null) {
            row.preview.setImageBitmap(bitmap);
            row.preview.setContentDescription(entry.label + " · 原游戏称号缩略图");
        } else {
            row.missing.setText("预览待生成");
            row.missing.setContentDescription(entry.label + " · 暂无缩略图");
        }
        return row;
    }

    private static final class Row extends LinearLayout {
        final TextView name;
        final ImageView preview;
        final TextView missing;

        Row(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            // Screens under 400dp tall get tighter padding and a 40dp rather than 56dp preview.
            boolean compact = context.getResources().getConfiguration().screenHeightDp < 400;
            setPadding(AnyModUi.dp(context, 14), AnyModUi.dp(context, compact ? 5 : 8), AnyModUi.dp(context, 14),
                AnyModUi.dp(context, compact ? 5 : 8));
            name = new TextView(context);
            name.setTextSize(12);
            AnyModUi.font(name, false);
            name.setMaxLines(2);
            name.setGravity(Gravity.CENTER_VERTICAL);
            // The label takes about a third of the row width and the preview frame the remaining
            // two thirds, by weight.
            addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.34f));
            FrameLayout previewFrame = new FrameLayout(context);
            LayoutParams frame = new LayoutParams(0, AnyModUi.dp(context, compact ? 40 : 56), 0.66f);
            frame.leftMargin = AnyModUi.dp(context, 10);
            addView(previewFrame, frame);
            preview = new ImageView(context);
            preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            previewFrame.addView(preview, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            missing = new TextView(context);
            missing.setTextSize(12);
            AnyModUi.font(missing, false);
            missing.setTextColor(AnyModUi.MUTED);
            missing.setGravity(Gravity.CENTER);
            // The placeholder text shares the frame with the image; getView shows exactly one of
            // the two.
            previewFrame.addView(missing, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }
}
