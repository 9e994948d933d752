/*
 * Stand-in for Android's media provider (authority "media"). It answers MediaStore.Files queries
 * with the image and video files under the storage root (Environment's external storage
 * directory), applying the query's projection, selection, arguments and sort order through an
 * in-memory SQLite table, and answers MediaStore.createTrashRequest's call with the PendingIntent
 * of the trash dialog.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

public class MediaProviderStandIn extends ContentProvider {
    private static final Map<String, String> MIME_TYPES = Map.of(
            "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
            "webp", "image/webp", "mp4", "video/mp4", "mkv", "video/x-matroska", "webm", "video/webm",
            "mov", "video/quicktime", "3gp", "video/3gpp");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                + " _size INTEGER, mime_type TEXT, date_modified INTEGER, media_type INTEGER)");
        add(db, Environment.getExternalStorageDirectory(), 0);
        // The database lives as long as the cursor that the caller closes.
        return new CursorWrapper(db.query("files", projection, selection, selectionArgs, null, null, sortOrder)) {
            @Override
            public void close() {
                super.close();
                db.close();
            }
        };
    }

    /* Like the media provider, leaves out the top-level Android folder and trashed or pending items. */
    private static void add(SQLiteDatabase db, File dir, int depth) {
        File[] entries = dir.listFiles();
        if (entries == null) return;
        Arrays.sort(entries);
        for (File f : entries) {
            String name = f.getName();
            if (f.isDirectory()) {
                if (depth > 0 || !name.equals("Android")) add(db, f, depth + 1);
                continue;
            }
            if (name.startsWith(".trashed-") || name.startsWith(".pending-")) continue;
            String mime = MIME_TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
            if (mime == null) continue;
            ContentValues row = new ContentValues();
            row.put("_data", f.getAbsolutePath());
            row.put("_display_name", name);
            row.put("_size", f.length());
            row.put("mime_type", mime);
            row.put("date_modified", f.lastModified() / 1000L);
            row.put("media_type", mime.startsWith("image/") ? 1 : 3);
            db.insert("files", null, row);
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"create_trash_request".equals(method)) return null;
        Intent dialog = new Intent("android.provider.action.TRASH_REQUEST");
        dialog.setClipData((ClipData) extras.getParcelable("clip_data"));
        Bundle reply = new Bundle();
        reply.putParcelable("result", PendingIntent.getActivity(getContext(), 0, dialog, PendingIntent.FLAG_IMMUTABLE));
        return reply;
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
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
