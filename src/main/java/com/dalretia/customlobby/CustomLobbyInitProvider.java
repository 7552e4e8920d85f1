/*
 * A content provider with no data, used as an early startup hook. In onCreate it ensures the
 * custom_lobby folder exists, runs the update manager's pre-game initialization, and installs the
 * lobby video entry twice: once immediately and once more from the main looper. All query and
 * modification methods return null or 0.
 */
package com.dalretia.customlobby;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;

public final class CustomLobbyInitProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        Context context = getContext();
        // With no context there is nothing to set up, so the provider reports that it failed to
        // start.
        if (context == null) return false;
        File configDirectory = new File(context.getFilesDir(), "custom_lobby");
        // If the folder can't be created the error is only logged, and startup continues.
        if (!configDirectory.isDirectory() && !configDirectory.mkdirs()) {
            Log.e("CustomLobby", "无法创建皮肤配置更新目录");
        }
        UpdateManager.initializeBeforeGame(context);
        install(context);
        // The second attempt is queued and runs after the work already pending on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> install(context));
        return true;
    }

    private static void install(Context context) {
        try {
            Context application = context.getApplicationContext();
            if (application instanceof Application) {
                LobbyVideoEntry.install((Application) application);
            }
        } catch (RuntimeException error) {
            Log.e("CustomLobby", "安装自定义视频入口失败", error);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
