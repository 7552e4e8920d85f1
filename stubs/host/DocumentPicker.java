// Stand-in for the system's document picker under Robolectric: answers a page's
// ACTION_OPEN_DOCUMENT with RESULT_OK and a content Uri that this provider serves, holding the
// bytes and the MIME type of a file made for the run.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class DocumentPicker extends ContentProvider {
    private static final String AUTHORITY = "host.documents";
    private static final Map<String, File> FILES = new ConcurrentHashMap<>();
    private static final Map<String, String> TYPES = new ConcurrentHashMap<>();

    /** Answers the activity's open document request with the file, shown under its name. */
    public static void pick(Activity activity, File file, String mimeType) {
        if (activity.getContentResolver().acquireContentProviderClient(AUTHORITY) == null) {
            Robolectric.setupContentProvider(DocumentPicker.class, AUTHORITY);
        }
        FILES.put(file.getName(), file);
        TYPES.put(file.getName(), mimeType);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null || !Intent.ACTION_OPEN_DOCUMENT.equals(request.intent.getAction())) {
            throw new IllegalStateException("no document was asked for");
        }
        Uri uri = new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(file.getName()).build();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(uri));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return TYPES.get(uri.getLastPathSegment());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = FILES.get(uri.getLastPathSegment());
        if (file == null) throw new FileNotFoundException(uri.toString());
        // The mode is ignored and the file always opens read-only, where a real provider may
        // honour a write mode.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Unlike a real document provider, which answers a query on a picked Uri with a cursor of
        // OpenableColumns such as its display name and size, this stub gives null, so
        // ContentResolver.query returns null.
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
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
