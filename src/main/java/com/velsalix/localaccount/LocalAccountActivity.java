/*
 * Shows a full-screen account card that registers or logs in against an HTTPS account service
 * whose host and port come from a bundled config asset, then starts a game activity named in that
 * config. onCreate reads the config, builds the views through build and reloads a stored session.
 * The submit button calls authenticate, which checks input on the UI thread and then runs the
 * register, login and update steps on one background executor, posting results back with
 * runOnUiThread. The saved session and the busy and destroyed flags are shared by the UI thread
 * and that worker. Sessions are kept as files in the private files directory, and a pending file
 * is used when an update needs a relaunch.
 */
package com.velsalix.localaccount;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class LocalAccountActivity extends Activity {
    /**
     * The single worker runs queued tasks one at a time in order, so a network call never overlaps
     * another from this activity.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private JSONObject config;
    private JSONObject ui;
    private JSONObject saved;
    private String loginUrl;
    private FrameLayout card;
    private EditText account;
    private EditText password;
    private EditText confirmation;
    private TextView submit;
    private TextView switchPage;
    private TextView forgotten;
    private TextView switchAccount;
    private float scale;
    /**
     * Written by the worker in request and read by onDestroy on the main thread, which disconnects
     * it to abort a call in flight.
     */
    private volatile HttpURLConnection connection;
    private boolean registering;
    /**
     * Set only through setBusy; while true, authenticate, forgetAccount, close, back and page
     * switching all return early.
     */
    private boolean busy;
    /**
     * True when this activity is the root of its task; it picks the launch target in launchGame
     * and whether a finished update asks for a relaunch.
     */
    private boolean coldStart;
    /**
     * Set only in onDestroy; worker callbacks check it before touching views, because they can run
     * after the activity is gone.
     */
    private boolean destroyed;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        coldStart = isTaskRoot();
        try {
            // The config is capped at 16 KiB by read; a parse error, a missing key or the package
            // check below all land in the catch, which shows a toast and finishes.
            config = new JSONObject(read(getAssets().open("local-account/config.json"), 16_384));
            ui = config.getJSONObject("ui");
            JSONObject target = config.getJSONObject("target");
            loginUrl = "https://" + target.getString("targetHost") + ":" + target.getInt("loginPort") + "/api/login_check";
            if (!getPackageName().equals(config.getString("packageName"))) throw new IllegalStateException("package mismatch");
            build();
            // Must follow build because the account field is filled from the loaded session,
            // overriding the last-account value build put there.
            saved = loadSession();
            if (saved != null) account.setText(saved.getString("account"));
        } catch (Exception exception) {
            Toast.makeText(this, "账号界面配置无法读取，请检查安装包", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Converts design units of the 969 by 761 card grid to pixels and never returns less than 1.
     * With scale 0.5, px(33) is round(16.5) = 17; with scale 0.3, px(1) rounds to 0 and is raised
     * to 1.
     */
    private int px(float value) {
        return Math.max(1, Math.round(value * scale));
    }

    private GradientDrawable background(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(px(radius));
        return drawable;
    }

    /**
     * Places a child at absolute design coordinates through margins on the card, so it only works
     * after build has created card.
     */
    private void place(View view, int x, int y, int width, int height) {
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(px(width), px(height));
        layout.leftMargin = px(x);
        layout.topMargin = px(y);
        card.addView(view, layout);
    }

    /**
     * The size is set in raw pixels from px, so the text scales with the card rather than with the
     * system font size setting.
     */
    private TextView label(String text, int size, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(size));
        view.setIncludeFontPadding(false);
        view.setTypeface(Typeface.SANS_SERIF);
        return view;
    }

    /**
     * Secret fields use the password variation; the others turn off suggestions. Every field asks
     * the keyboard for a Next action.
     */
    private EditText input(String placeholder, boolean secret) {
        EditText view = new EditText(this);
        view.setSingleLine(true);
        view.setHint(placeholder);
        view.setTextColor(Color.rgb(64, 64, 66));
        view.setHintTextColor(Color.rgb(90, 90, 94));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(33));
        view.setPadding(px(17), 0, px(17), 0);
        view.setBackground(background(Color.rgb(235, 235, 242), 6));
        view.setInputType(InputType.TYPE_CLASS_TEXT | (secret ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
        view.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        return view;
    }

    private void build() throws Exception {
        // Fits the card into 86% of the width and 70% of the height, using the tighter ratio. On
        // 2400 by 1080, 2064/969 is about 2.13 and 756/761 about 0.993, so scale is about 0.993
        // and the card is about 962 by 756 pixels.
        scale = Math.min(getResources().getDisplayMetrics().widthPixels * 0.86f / 969f, getResources().getDisplayMetrics().heightPixels * 0.70f / 761f);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(10, 16, 34));
        // Drawables are looked up by name; 0 means none exists, and then the backdrop is skipped
        // or a text label stands in for the logo.
        int splash = getResources().getIdentifier("splashscreen_landscape", "drawable", getPackageName());
        if (splash != 0) {
            ImageView background = new ImageView(this);
            background.setImageResource(splash);
            background.setScaleType(ImageView.ScaleType.CENTER_CROP);
            root.addView(background, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        card = new FrameLayout(this);
        card.setBackground(background(Color.rgb(249, 249, 251), 22));
        // The card joins the tree before any place call, since place adds every child to it.
        root.addView(card, new FrameLayout.LayoutParams(px(969), px(761), Gravity.CENTER));
        setContentView(root);
        int logo = getResources().getIdentifier("zl_common_sdk_logo", "drawable", getPackageName());
        if (logo != 0) {
            ImageView mark = new ImageView(this);
            mark.setImageResource(logo);
            mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
            place(mark, 319, 35, 330, 125);
        } else {
            TextView mark = label("六花公益服", 48, Color.rgb(50, 50, 52));
            place(mark, 200, 40, 569, 110);
        }
        TextView close = label("×", 52, Color.rgb(70, 70, 72));
        place(close, 892, 18, 62, 62);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!busy) finish();
            }
        });
        TextView back = label("‹", 56, Color.rgb(70, 70, 72));
        place(back, 14, 18, 62, 62);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) return;
                if (registering) setPage(false); else finish();
            }
        });
        // getString throws when a placeholder key is absent, which ends onCreate through its
        // catch.
        account = input(ui.getString("accountPlaceholder"), false);
        password = input(ui.getString("passwordPlaceholder"), true);
        confirmation = input(ui.getString("passwordConfirmationPlaceholder"), true);
        place(account, 82, 189, 804, 80);
        place(password, 82, 285, 804, 80);
        place(confirmation, 82, 381, 804, 80);
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        account.setText(preferences.getString("last-account", ""));
        submit = label("", 45, Color.WHITE);
        submit.setBackground(background(Color.rgb(177, 46, 41), 6));
        place(submit, 286, 505, 396, 94);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty password with the remembered account logs in again with the stored token.
                boolean resume = !registering && saved != null && password.getText().length() == 0 && account.getText().toString().trim().equals(saved.optString("account")) && valid(saved);
                // When resume is true, authenticate sends the stored token instead of the password
                // and skips the password length check.
                authenticate(registering, resume);
            }
        });
        switchPage = label("", 33, Color.rgb(70, 70, 72));
        place(switchPage, 160, 615, 649, 50);
        switchPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!busy) setPage(!registering);
            }
        });
        forgotten = label("忘记密码", 28, Color.rgb(70, 70, 72));
        place(forgotten, 660, 408, 226, 45);
        forgotten.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                message("请联系服主管理员，通过本服后台重置密码");
            }
        });
        switchAccount = label("切换账号", 28, Color.rgb(70, 70, 72));
        place(switchAccount, 82, 408, 226, 45);
        switchAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forgetAccount();
            }
        });
        // parseColor throws on a malformed colour, and footerLines needs at least two entries or
        // getString throws; either aborts onCreate.
        int footerColor = Color.parseColor(ui.getString("footerColor"));
        int footerSize = ui.getInt("footerFontSize");
        place(label(ui.getJSONArray("footerLines").getString(0), footerSize, footerColor), 20, 666, 929, 38);
        place(label(ui.getJSONArray("footerLines").getString(1), footerSize, footerColor), 20, 704, 929, 38);
        // The card always opens on the login page, which also hides the confirmation field.
        setPage(false);
    }

    /**
     * Each switch clears the confirmation text; the register page shows that field and hides the
     * two account links, and button labels fall back to built-in text when ui lacks them.
     */
    private void setPage(boolean register) {
        registering = register;
        confirmation.setText("");
        confirmation.setVisibility(register ? View.VISIBLE : View.GONE);
        forgotten.setVisibility(register ? View.GONE : View.VISIBLE);
        switchAccount.setVisibility(register ? View.GONE : View.VISIBLE);
        submit.setText(register ? ui.optString("registrationButton", "注册并登录") : "登 录");
        switchPage.setText(register ? ui.optString("backToLogin", "已有账号？立即登录") : "立即注册");
    }

    /**
     * Close and back are not disabled here; their handlers check busy themselves.
     */
    private void setBusy(boolean active) {
        busy = active;
        account.setEnabled(!active);
        password.setEnabled(!active);
        confirmation.setEnabled(!active);
        submit.setEnabled(!active);
        switchPage.setEnabled(!active);
        forgotten.setEnabled(!active);
        switchAccount.setEnabled(!active);
        submit.setAlpha(active ? 0.65f : 1f);
    }

    private void message(String value) {
        Toast.makeText(this, value, Toast.LENGTH_LONG).show();
    }

    /**
     * Clears the session files, the remembered account and the fields at once, then, if a session
     * existed, asks the server in the background to forget it using the old token. previous is
     * captured because saved is nulled before the task runs, and the server's answer never changes
     * local state.
     */
    private void forgetAccount() {
        if (busy || destroyed) return;
        final JSONObject previous = saved;
        saved = null;
        sessionFile().delete();
        new File(getFilesDir(), "local-account/login-session.pending.json").delete();
        getPreferences(MODE_PRIVATE).edit().remove("last-account").apply();
        account.setText("");
        password.setText("");
        confirmation.setText("");
        account.requestFocus();
        if (previous != null) executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    request(loginUrl, new JSONObject().put("account", previous.getString("account")).put("password", previous.getString("token")).put("action", "forget"));
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Maps a server error code to a message; unknown or empty codes, including connection_failed
     * and invalid_response, fall to the generic connection message.
     */
    private String errorText(String code) {
        if ("account_exists".equals(code)) return "账号已存在，请切换到登录";
        if ("invalid_account".equals(code)) return "请输入有效的游戏账号，不能包含空格";
        if ("invalid_password".equals(code)) return "密码至少4位，最多128位";
        if ("password_mismatch".equals(code)) return "两次输入的密码不一致";
        if ("invalid_credentials".equals(code)) return "账号或密码错误，请检查后重试";
        if ("registration_busy".equals(code)) return "注册服务繁忙，请稍后重试";
        if ("registration_unavailable".equals(code) || "not_found".equals(code)) return "本服注册尚未开放，请联系服主";
        if ("resource_update_failed".equals(code)) return "本服资源检查或更新失败，请稍后重试";
        return "暂时无法连接本服账号服务，请稍后重试";
    }

    private void authenticate(final boolean register, final boolean resume) {
        if (busy || destroyed) return;
        final String name = account.getText().toString().trim();
        final String value = resume && saved != null ? saved.optString("token") : password.getText().toString();
        final String confirm = confirmation.getText().toString();
        // The account must be non-empty, contain no whitespace and fit in 128 UTF-8 bytes.
        if (name.length() == 0 || name.matches(".*\\s.*") || utf8(name) > 128) {
            message("请输入有效的游戏账号，不能包含空格");
            return;
        }
        // Counts code points, so an emoji made of two UTF-16 units counts once; 密码12 is 4 code
        // points and 8 bytes and passes.
        if (!resume && (value.codePointCount(0, value.length()) < 4 || value.codePointCount(0, value.length()) > 128 || utf8(value) > 256)) {
            message("密码至少4位，最多128位");
            return;
        }
        if (register && !value.equals(confirm)) {
            message("两次输入的密码不一致");
            return;
        }
        // Set on the UI thread before queuing; each worker path then posts setBusy(false),
        // launches the game, or returns because the activity was destroyed.
        setBusy(true);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String code = "connection_failed";
                try {
                    if (register) {
                        JSONObject body = new JSONObject().put("account", name).put("password", value).put("confirmPassword", confirm);
                        // The register path is derived from the login URL; after success it falls
                        // through to an ordinary login with the same credentials.
                        JSONObject result = request(loginUrl.replace("/api/login_check", "/api/register"), body);
                        if (!result.optBoolean("ok")) throw new AccountFailure(result.optString("error"));
                    }
                    JSONObject login = new JSONObject().put("account", name).put("password", value);
                    // resume marks the password as a stored token; otherwise the request asks to
                    // be remembered and reuses the saved deviceId only when the saved account
                    // matches the typed name.
                    if (resume) {
                        login.put("resume", true);
                    } else {
                        login.put("remember", true);
                        if (saved != null && saved.optString("account").equals(name)) login.put("deviceId", saved.optString("deviceId"));
                    }
                    JSONObject result = request(loginUrl, login);
                    if (!result.optBoolean("ok")) throw new AccountFailure(result.optString("error"));
                    JSONObject session = result.getJSONObject("remembered");
                    // The new session is built only from the response, taking the account from the
                    // server's username rather than the typed name.
                    final JSONObject nextSession = new JSONObject().put("version", 1).put("endpoint", loginUrl).put("account", result.getString("username")).put("token", session.getString("token")).put("deviceId", session.getString("deviceId")).put("expiresAt", session.getLong("expiresAt"));
                    if (!valid(nextSession)) throw new AccountFailure("invalid_response");
                    if (destroyed) return;
                    boolean start;
                    try {
                        // The update step gets the updates section, the versionCode and a progress
                        // callback; any exception from it becomes resource_update_failed, and its
                        // boolean result together with coldStart picks relaunch or direct launch.
                        start = new PrivateClientUpdate(LocalAccountActivity.this, config.getJSONObject("updates"), config.getInt("versionCode"), new PrivateClientUpdate.Progress() {
                            @Override
                            public boolean alive() { return !destroyed; }

                            @Override
                            public void changed(final int percent) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 100 shows a ready label; lower values show the download
                                        // percent.
                                        if (!destroyed) submit.setText(percent == 100 ? "准备进入游戏" : "下载更新 " + percent + "%");
                                    }
                                });
                            }
                        }).prepare();
                    } catch (Exception exception) {
                        throw new AccountFailure("resource_update_failed");
                    }
                    // Updated resources need a restart; the session stays pending until the next launch.
                    if (start && !coldStart) {
                        // Only the pending file is written; loadSession reads it before the main
                        // file, so the next launch can resume from it.
                        File pending = new File(getFilesDir(), "local-account/login-session.pending.json");
                        writeSessionFile(pending, nextSession);
                        // Updated in memory too, so another attempt in this instance can resume or
                        // reuse the deviceId.
                        saved = nextSession;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (destroyed) return;
                                setBusy(false);
                                // The dialog cannot be cancelled; its only button calls
                                // finishAffinity, closing every activity in the task.
                                new AlertDialog.Builder(LocalAccountActivity.this).setTitle("资源更新已完成").setMessage("请退出后重新打开游戏，使本次更新生效。").setCancelable(false).setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) { finishAffinity(); }
                                }).show();
                            }
                        });
                        return;
                    }
                    // If writing fails, the generic catch reports connection_failed and the game
                    // is not launched.
                    writeSession(nextSession);
                    getPreferences(MODE_PRIVATE).edit().putString("last-account", nextSession.getString("account")).apply();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (destroyed) return;
                            password.setText("");
                            confirmation.setText("");
                            launchGame();
                        }
                    });
                    return;
                } catch (AccountFailure failure) {
                    code = failure.code;
                    // Only a rejected resume drops the stored session; a wrong typed password
                    // keeps it.
                    if (resume && "invalid_credentials".equals(code)) {
                        sessionFile().delete();
                        new File(getFilesDir(), "local-account/login-session.pending.json").delete();
                        saved = null;
                    }
                } catch (Exception exception) {
                    code = "connection_failed";
                }
                final String finalCode = code;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed) return;
                        setBusy(false);
                        message(resume && "invalid_credentials".equals(finalCode) ? "登录状态已失效，请重新输入密码" : errorText(finalCode));
                    }
                });
            }
        });
    }

    /**
     * An unsupported encoding yields Integer.MAX_VALUE, so every length check rejects the input.
     */
    private static int utf8(String value) {
        try {
            return value.getBytes("UTF-8").length;
        } catch (Exception exception) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Publishes the connection so onDestroy can disconnect it. Redirects are not followed, so a
     * 3xx is read from the error stream and fails. Success needs exactly status 200 and ok true: a
     * 201 with ok true is read but still rejected. A missing error field becomes
     * connection_failed.
     */
    private JSONObject request(String address, JSONObject body) throws Exception {
        HttpURLConnection currentConnection = (HttpURLConnection) new URL(address).openConnection();
        connection = currentConnection;
        try {
            currentConnection.setConnectTimeout(8_000);
            currentConnection.setReadTimeout(12_000);
            currentConnection.setRequestMethod("POST");
            currentConnection.setInstanceFollowRedirects(false);
            currentConnection.setDoOutput(true);
            currentConnection.setUseCaches(false);
            currentConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] bytes = body.toString().getBytes("UTF-8");
            // Fixed-length streaming needs the exact UTF-8 byte count, not the string length.
            currentConnection.setFixedLengthStreamingMode(bytes.length);
            OutputStream output = currentConnection.getOutputStream();
            try {
                output.write(bytes);
            } finally {
                output.close();
            }
            int code = currentConnection.getResponseCode();
            InputStream stream = code >= 200 && code < 300 ? currentConnection.getInputStream() : currentConnection.getErrorStream();
            if (stream == null) throw new AccountFailure("connection_failed");
            JSONObject result = new JSONObject(read(stream, 8_192));
            if (code != 200 || !result.optBoolean("ok")) throw new AccountFailure(result.optString("error", "connection_failed"));
            return result;
        } finally {
            currentConnection.disconnect();
            connection = null;
        }
    }

    private File sessionFile() {
        return new File(getFilesDir(), "local-account/login-session.json");
    }

    /**
     * Throws as soon as the total would pass maximum and always closes input. With maximum 2048,
     * two full 1024-byte reads reach exactly 2048 and pass; any further byte throws.
     */
    private static String read(InputStream input, int maximum) throws Exception {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (output.size() + count > maximum) throw new IllegalStateException("response too large");
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), "UTF-8");
        } finally {
            input.close();
        }
    }

    /**
     * Requires version 1, the current loginUrl as endpoint, an account of 1 to 128 bytes, a
     * 32-digit lowercase hex deviceId, a token of the drc-r1 form carrying that deviceId, and an
     * expiry in the future in milliseconds. Missing keys read as empty or 0 and fail. deviceId is
     * put into the token pattern only after its own check passed, so it brings no regex
     * metacharacters.
     */
    private boolean valid(JSONObject value) {
        String deviceId = value.optString("deviceId");
        String token = value.optString("token");
        String accountName = value.optString("account");
        return value.optInt("version") == 1 && loginUrl.equals(value.optString("endpoint")) && accountName.length() > 0 && utf8(accountName) <= 128 && deviceId.matches("[0-9a-f]{32}") && token.matches("drc-r1\\." + deviceId + "\\.[0-9a-f]{64}") && value.optLong("expiresAt") > System.currentTimeMillis();
    }

    /**
     * Tries the pending file first, then the main one; a missing, unreadable, oversized (above 2
     * KiB) or invalid file is skipped, and null means neither was usable.
     */
    private JSONObject loadSession() {
        File[] files = {new File(getFilesDir(), "local-account/login-session.pending.json"), sessionFile()};
        for (File file : files) {
            try {
                JSONObject value = new JSONObject(read(new FileInputStream(file), 2_048));
                if (valid(value)) return value;
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * The main file is replaced before the pending one is deleted, so a crash between them leaves
     * both, and loadSession still prefers the pending one.
     */
    private void writeSession(JSONObject value) throws Exception {
        writeSessionFile(sessionFile(), value);
        new File(getFilesDir(), "local-account/login-session.pending.json").delete();
    }

    private void writeSessionFile(File file, JSONObject value) throws Exception {
        File directory = file.getParentFile();
        // The directory is created on first write; mkdirs returning false here means it could not
        // be made.
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IllegalStateException("private directory unavailable");
        // Write to a temporary file first so the rename replaces the session in one step.
        File temporary = new File(directory, file.getName() + ".tmp");
        FileOutputStream output = new FileOutputStream(temporary);
        try {
            output.write(value.toString().getBytes("UTF-8"));
            output.flush();
            // Forces the bytes to storage before the rename makes them the live session.
            output.getFD().sync();
        } finally {
            output.close();
        }
        // On failure the previous session file stays in place.
        if (!temporary.renameTo(file)) throw new IllegalStateException("session replacement failed");
    }

    /**
     * A cold start goes to originalLauncher, otherwise to gameActivity; REORDER_TO_FRONT brings an
     * existing instance of that activity forward. Any startActivity failure is caught and
     * reported.
     */
    private void launchGame() {
        String nativeActivity = coldStart ? config.optString("originalLauncher") : config.optString("gameActivity");
        Intent intent = new Intent();
        intent.setClassName(getPackageName(), nativeActivity);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        try {
            startActivity(intent);
            finish();
        } catch (Exception exception) {
            setBusy(false);
            message("游戏入口无法打开，请检查安装包");
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while busy, and on the register page it returns to login instead of
        // leaving.
        if (busy) return;
        if (registering) setPage(false);
        else super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Set first so that worker checks after this point see it.
        destroyed = true;
        HttpURLConnection currentConnection = connection;
        if (currentConnection != null) currentConnection.disconnect();
        // shutdownNow interrupts the worker and drops queued tasks, such as a pending forget
        // request.
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Carries a server error code out of the worker; the code is empty when the server sent no
     * error field.
     */
    private static final class AccountFailure extends Exception {
        final String code;

        AccountFailure(String code) {
            this.code = code;
        }
    }
}
