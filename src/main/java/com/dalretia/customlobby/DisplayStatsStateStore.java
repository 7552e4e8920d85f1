/*
 * Saves display overrides (a total power value and per-character star levels) in a small key=value
 * file, and turns the saved power into eight distinct per-member values and short Chinese display
 * text. Reads use the primary directory's file, or else the first configuration location that
 * holds one. Each change reads the state, edits it and publishes it while holding one static lock
 * shared by every instance. Publishing raises the revision, writes the primary file atomically,
 * then copies the same text to each other location and reports mirror failures as warning text
 * instead of failing.
 */
package com.dalretia.customlobby;

import android.system.Os;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

final class DisplayStatsStateStore {
    static final String NAME = "display-stats.cfg";
    /**
     * MIN_POWER is 8+7+…+1, the smallest sum of eight distinct positive integers; MAX_POWER is the
     * largest value the twelve-digit pattern in validateSavedPower admits.
     */
    static final long MIN_POWER = 36L, MAX_POWER = 999_999_999_999L;
    /**
     * These weights add up to 100, so each member's share of the remainder is a whole percentage,
     * and they fall from front to back so the allocation stays descending.
     */
    private static final int[] MEMBER_WEIGHTS = {22, 19, 17, 15, 12, 7, 5, 3};
    private static final Object CONFIG_LOCK = new Object();
    private final File directory; private final List<File> locations; private final PartnerCatalog catalog;
    DisplayStatsStateStore(VideoStateStore store, PartnerCatalog catalog) { directory = store.directory; locations = store.configurationLocations(); this.catalog = catalog; }
    File stateFile() { return new File(directory, NAME); }

    /**
     * Null passes through and means "use the original power"; otherwise the value must be well
     * formed and at least MIN_POWER before it may be saved.
     */
    static String validatePower(String value) throws IOException {
        value = validateSavedPower(value);
        if (value != null && Long.parseLong(value) < MIN_POWER)
            throw new IOException("八位角色的战力须为不同正整数，总战力至少为 " + MIN_POWER + "。");
        return value;
    }
    /**
     * Unlike validatePower, this accepts values below MIN_POWER, so an old file holding a small
     * value still loads and is reported by allocationSummary.
     */
    private static String validateSavedPower(String value) throws IOException {
        if (value == null) return null;
        if (!value.matches("0|[1-9][0-9]{0,11}"))
            throw new IOException("请输入 0 至 " + MAX_POWER + " 的完整整数，不含单位、小数或空格。");
        return value;
    }
    static long[] allocatePower(String value) throws IOException {
        value = validateSavedPower(value);
        if (value == null || Long.parseLong(value) < MIN_POWER) return null;
        // Long arithmetic cannot overflow here: at most 22 × MAX_POWER, about 2.2e13.
        long total = Long.parseLong(value), remainder = total - MIN_POWER, assigned = 0L;
        long[] result = new long[8];
        // Base values 8..1 keep members distinct; the rest is split by weight and leftovers go to the front.
        for (int i = 0; i < result.length; i++) {
            result[i] = (result.length - i) + MEMBER_WEIGHTS[i] * remainder / 100L;
            assigned += result[i];
        }
        // Each of the eight floor divisions loses less than 1, so at most 7 units are left and
        // they land on distinct front slots; e.g. 37 gives 9,7,6,5,4,3,2,1, while 136 gives
        // 30,26,23,20,16,10,7,4 with nothing left over.
        for (int i = 0; i < total - assigned; i++) result[i]++;
        return result;
    }
    static String totalPowerText(String value) throws IOException {
        value = validateSavedPower(value);
        if (value == null) return "使用原战力";
        long total = Long.parseLong(value);
        // Truncates rather than rounds: 25,000,000,000 shows as "250亿" and 1,234,567 as "123万";
        // values under 1,000,000 are shown in full.
        if (total >= 1_0000_0000_00L) return (total / 1_0000_0000L) + "亿";
        if (total >= 10_000_00L) return (total / 10_000L) + "万";
        return value;
    }
    static String[] memberPowerTexts(String value) throws IOException {
        long[] allocation = allocatePower(value);
        if (allocation == null) return null;
        // Use the largest unit under which every member value stays positive and distinct.
        long unit = 1L; for (long candidate : new long[] {1_0000_0000L, 10_000L}) {
            // Because the allocation is strictly descending, allocation[7] is the smallest value
            // and only neighbours need comparing for equal quotients; for 136 both candidates
            // fail, so plain integers are used.
            boolean positive = allocation[7] >= candidate;
            for (int i = 1; i < allocation.length; i++) if (allocation[i - 1] / candidate == allocation[i] / candidate) positive = false;
            if (positive) { unit = candidate; break; }
        }
        String suffix = unit == 1_0000_0000L ? "亿" : unit == 10_000L ? "万" : "";
        String[] text = new String[allocation.length]; for (int i = 0; i < text.length; i++) text[i] = (allocation[i] / unit) + suffix;
        return text;
    }
    static String allocationSummary(String value) throws IOException {
        // allocatePower already returns null for a null value, so the null check must come first
        // to tell "unset" apart from "too small".
        long[] allocation = allocatePower(value); if (value == null) return "上阵与助战：使用原战力";
        if (allocation == null) return "原设置低于 " + MIN_POWER + "，无法分成八个不同正整数；角色战力保持原值，请重新设置。";
        String[] text = memberPowerTexts(value); StringBuilder summary = new StringBuilder();
        // The first five members are labelled as line-up slots 1–5 and the last three as support
        // slots 1–3; the exact integer is added in parentheses only when the text was scaled to a
        // unit.
        for (int i = 0; i < allocation.length; i++) { if (i > 0) summary.append('\n'); summary.append(i < 5 ? "上阵 " + (i + 1) : "助战 " + (i - 4)).append("：").append(text[i]); if (!text[i].equals(Long.toString(allocation[i]))) summary.append("（").append(allocation[i]).append("）"); }
        return summary.append("\n完整整数合计：").append(value).toString();
    }
    private void validateStar(int id, int stars) throws IOException {
        if (id <= 0) throw new IOException("角色 ID 必须为正整数。");
        if (stars < 0 || stars > 15) throw new IOException("星级必须在普通一星至超限五之间。");
        // Zero means "clear the override", so the catalog lookup is skipped for it.
        if (stars != 0 && catalog.find(id) == null) throw new IOException("此角色不在当前游戏目录中。");
    }
    /**
     * The lock is the object's monitor and is reentrant, so the select methods can call read while
     * already holding it.
     */
    State read() throws IOException { synchronized (CONFIG_LOCK) { return readLocked(); } }
    private State readLocked() throws IOException {
        File file = stateFile(); if (!file.exists()) for (File location : locations) { if (new File(location, NAME).exists()) { file = new File(location, NAME); break; } }
        State state = new State(); if (!file.exists()) return state;
        Map<String, String> values = new TreeMap<>();
        // A limit of -1 keeps an empty value, and a line holding a second '=' or repeating a key
        // is rejected; an empty file also fails here, since its single empty line has no '='.
        for (String line : readFile(file).split("\n")) { String[] pair = line.split("=", -1); if (pair.length != 2 || values.put(pair[0], pair[1]) != null) throw new IOException("本地展示配置格式错误。"); }
        if (!"1".equals(values.remove("version"))) throw new IOException("本地展示配置版本无效。");
        String revision = values.remove("revision");
        if (revision == null || !revision.matches("[1-9][0-9]{0,15}")) throw new IOException("展示配置修订号无效。");
        state.revision = Long.parseLong(revision);
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if ("power".equals(entry.getKey())) state.power = validateSavedPower(entry.getValue());
            else if (entry.getKey().startsWith("star.")) { int id = AppearanceCatalog.positiveId(entry.getKey().substring(5)); int stars = AppearanceCatalog.positiveId(entry.getValue()); if (stars > 15) throw new IOException("星级必须在普通一星至超限五之间。"); state.stars.put(id, stars); }
            else throw new IOException("本地展示配置包含未知字段。");
        }
        return state;
    }
    String selectPower(String power) throws Exception { synchronized (CONFIG_LOCK) { validatePower(power); State state = read(); state.power = power; return publish(state); } }
    String selectStar(int id, int stars) throws Exception { synchronized (CONFIG_LOCK) { validateStar(id, stars); State state = read(); if (stars == 0) state.stars.remove(id); else state.stars.put(id, stars); return publish(state); } }
    String restoreStars() throws Exception { synchronized (CONFIG_LOCK) { State state = read(); state.stars.clear(); return publish(state); } }
    private String publish(State state) throws Exception {
        // Taking the larger of the clock and the previous revision plus one keeps revisions
        // strictly increasing even if the clock goes backwards.
        state.revision = Math.max(System.currentTimeMillis(), state.revision + 1L);
        StringBuilder canonical = new StringBuilder("version=1\nrevision=").append(state.revision).append('\n');
        if (state.power != null) canonical.append("power=").append(state.power).append('\n');
        // The TreeMap writes stars in ascending id order, so equal states always give
        // byte-identical text.
        for (Map.Entry<Integer, Integer> entry : state.stars.entrySet()) canonical.append("star.").append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        writeAtomic(stateFile(), canonical.toString()); StringBuilder warnings = new StringBuilder();
        // A mirror failure is appended as a newline-prefixed line naming the location; an empty
        // result means every mirror was written.
        for (File location : locations) { if (location.equals(directory)) continue; try { if (!location.isDirectory() && !location.mkdirs()) throw new IOException("无法创建镜像目录。"); writeAtomic(new File(location, NAME), canonical.toString()); } catch (Exception error) { warnings.append('\n').append(location).append("：").append(error.getMessage()); } }
        return warnings.toString();
    }
    static String starLabel(int stars) {
        if (stars == 0) return "使用原星级";
        if (stars <= 5) return "普通 " + stars + " 星";
        if (stars <= 10) return "觉醒 " + (stars - 5) + " 星";
        // 1–5 are normal stars, 6–10 awakened 1–5, 11–15 over-limit 1–5; for example 13 gives "超限
        // 3 星".
        return "超限 " + (stars - 10) + " 星" + (stars == 15 ? "（五红星）" : "");
    }
    String details() throws IOException {
        State state = read(); StringBuilder result = new StringBuilder("已保存设置：\n战力：").append(state.power == null ? "使用原战力" : state.power).append("\n显示战力：").append(totalPowerText(state.power)).append('\n').append(allocationSummary(state.power)).append("\n人物星级：").append(state.stars.size()).append(" 位\n");
        for (Map.Entry<Integer, Integer> entry : state.stars.entrySet()) { PartnerCatalog.Entry partner = catalog.find(entry.getKey()); result.append(" · ").append(partner == null ? ("角色 " + entry.getKey() + "（未在当前目录）") : partner.name).append("：").append(starLabel(entry.getValue())).append('\n'); }
        result.append("\n配置文件：").append(stateFile()).append("\n修订号：").append(state.revision).append('\n');
        // Each location's runtime log, if present, is appended in full, subject to readFile's size
        // cap.
        for (File location : locations) { File log = new File(location, "display-stats-runtime.txt"); if (log.isFile()) result.append("\n引擎历史记录（当前画面请返回游戏确认）：\n").append(log).append('\n').append(readFile(log)); }
        return result.toString();
    }
    /**
     * Throws as soon as the data would pass 64 KiB, before that chunk is kept, so oversized files
     * are never fully loaded.
     */
    private static String readFile(File file) throws IOException { try (FileInputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] buffer = new byte[4096]; for (int count; (count = input.read(buffer)) != -1; ) { if (output.size() + count > 64 * 1024) throw new IOException("本地展示配置或记录过大。"); output.write(buffer, 0, count); } return new String(output.toByteArray(), StandardCharsets.UTF_8); } }
    private static void writeAtomic(File target, String value) throws Exception {
        // The temporary file sits in the target's own directory so the rename stays on one file
        // system, and the random name keeps concurrent writers apart.
        File temp = new File(target.getParentFile(), NAME.replace(".cfg", "-" + UUID.randomUUID() + ".tmp"));
        try {
            // Syncing before the rename ensures the new contents are on disk before they replace
            // the target.
            try (FileOutputStream output = new FileOutputStream(temp)) { output.write(value.getBytes(StandardCharsets.UTF_8)); output.getFD().sync(); }
            // The rename replaces the target in one step, so readers see either the old file or
            // the new one, never a partial write; afterwards the finally's delete finds nothing,
            // and on failure it removes the partial temp file.
            Os.rename(temp.getPath(), target.getPath());
        } finally { temp.delete(); }
    }
    /**
     * A null power means the original power is used; stars maps character id to a level from 1 to
     * 15, kept sorted by id.
     */
    static final class State { String power; long revision; final Map<Integer, Integer> stars = new TreeMap<>(); }
}
