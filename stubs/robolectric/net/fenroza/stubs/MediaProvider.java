// Stand-in for the system's MediaStore provider, and for the document provider behind the system's
// file picker: Robolectric has neither. Rows and their files are kept here, so that a run can read
// what the app saved and hand it documents to pick.
package net.fenroza.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

public class MediaProvider extends ContentProvider {
    public final Map<Uri, ContentValues> rows = new LinkedHashMap<>();

    public File file(Uri uri) {
        return new File(getContext().getFilesDir(), uri.getPath().replace('/', '_'));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, where the system provider reports each item's MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = Uri.withAppendedPath(uri, String.valueOf(rows.size() + 1));
        rows.put(row, new ContentValues(values));
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] args) {
        rows.get(uri).putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String where, String[] args) {
        return rows.remove(uri) != null ? 1 : 0;
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(columns);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : columns) row.add(rows.get(uri).get(column));
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }
}
