package org.cydavia;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The tests' own documents provider, playing the system's: a document id is a path under root,
 * and a document URI's last id is the one it names.
 */
public class TestDocuments extends ContentProvider {
    static final String AUTHORITY = "org.cydavia.test.documents";
    static File root;
    static boolean failing;
    static final List<String> listed = new ArrayList<>();

    static void setUp(File folder) {
        root = folder;
        root.mkdirs();
        failing = false;
        listed.clear();
        Robolectric.setupContentProvider(TestDocuments.class, AUTHORITY);
    }

    /** Writes a document under root and gives its URI. */
    static Uri write(String id, byte[] bytes) throws Exception {
        File file = new File(root, id);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return Uri.parse("content://" + AUTHORITY + "/document/" + Uri.encode(id));
    }

    private static String id(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.get(segments.lastIndexOf("document") + 1);
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public Cursor query(Uri uri, String[] columns, String selection, String[] arguments,
            String order) {
        if (failing) return null;
        String id = id(uri);
        if (!uri.getLastPathSegment().equals("children")) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[] { new File(id).getName() });
            return cursor;
        }
        listed.add(id);
        MatrixCursor cursor = new MatrixCursor(new String[] { Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE, Document.COLUMN_MIME_TYPE });
        String[] names = new File(root, id).list();
        Arrays.sort(names);
        for (String name : names) {
            File child = new File(new File(root, id), name);
            cursor.addRow(new Object[] { id + "/" + name, name,
                child.isDirectory() ? null : child.length(),
                child.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream" });
        }
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        File file = new File(root, id(uri));
        if (!file.isFile()) throw new FileNotFoundException("No document " + id(uri));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override public int delete(Uri uri, String selection, String[] arguments) {
        return 0;
    }

    @Override public int update(Uri uri, ContentValues values, String selection,
            String[] arguments) {
        return 0;
    }
}
