package org.cydavia;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Storage Access Framework access for native code: lists and opens the
 * documents of a tree URI.
 */
public final class NativeFiles {
    private final ContentResolver resolver;
    private final Uri tree;

    /**
     * Holds the application context's resolver, so no activity is kept alive by this object.
     */
    NativeFiles(Context context, Uri tree) {
        this.resolver = context.getApplicationContext().getContentResolver();
        this.tree = tree;
    }

    /**
     * Returns { id, name, size, type } quadruplets, where type is "d" for a
     * directory and "f" otherwise.
     */
    public String[] children(String documentId) throws IOException {
        ArrayList<String> values = new ArrayList<>();
        String[] columns = new String[] {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_SIZE,
            DocumentsContract.Document.COLUMN_MIME_TYPE
        };
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, documentId);
        try (Cursor cursor = resolver.query(children, columns, null, null, null)) {
            if (cursor == null) throw new IOException("Cannot read the game folder");
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
                values.add(cursor.getString(1));
                // A null size is reported as "0". Sizes are passed to native code as strings.
                values.add(cursor.isNull(2) ? "0" : cursor.getString(2));
                // Any MIME type other than the directory type, including null, is reported as a
                // file.
                values.add(DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(3)) ?
                    "d" : "f");
            }
        }
        // Flat array of length 4 × child count. An empty folder gives an empty array.
        return values.toArray(new String[0]);
    }

    /** Returns an owned detached descriptor for a read-only document. */
    public int open(String documentId) throws IOException {
        Uri document = DocumentsContract.buildDocumentUriUsingTree(tree, documentId);
        try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(document, "r")) {
            if (descriptor == null) throw new IOException("Cannot open a game file");
            // After detachFd, closing the ParcelFileDescriptor leaves the descriptor open; the
            // caller owns it and must close it.
            return descriptor.detachFd();
        }
    }

    /** Mounts the tree through native code, which returns an error message or null. */
    void mount(String letter) throws IOException {
        // Native code returns null on success, and any other value becomes the IOException
        // message.
        String error = mountTree(DocumentsContract.getTreeDocumentId(tree), letter);
        if (error != null) throw new IOException(error);
    }

    private native String mountTree(String treeDocumentId, String letter);
}
