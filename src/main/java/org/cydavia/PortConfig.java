/*
 * Loads the manifest meta-data bundle once per process, keeps it in a static field, and offers
 * typed lookups for the archive name, checksum, executable, folder-only flag and control layout,
 * several of them with defaults.
 */
package org.cydavia;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/** Reads the port's settings from the application's manifest metadata. */
final class PortConfig {
    private static Bundle cached;

    /**
     * Synchronized so that concurrent first calls load the bundle only once. A missing meta-data
     * block becomes an empty bundle, so every lookup falls back to its default.
     */
    private static synchronized Bundle metadata(Context context) {
        if (cached != null) return cached;
        try {
            android.content.pm.ApplicationInfo info = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            cached = info.metaData == null ? Bundle.EMPTY : info.metaData;
            return cached;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application metadata unavailable", e);
        }
    }

    /**
     * archive and sha256 have no default and return null when their key is absent.
     */
    static String archive(Context c) { return metadata(c).getString("org.cydavia.ARCHIVE"); }
    static String sha256(Context c) { return metadata(c).getString("org.cydavia.SHA256"); }
    static String executable(Context c) {
        return metadata(c).getString("org.cydavia.GAME_XBE", "default.xbe");
    }
    static boolean folderOnly(Context c) {
        return metadata(c).getBoolean("org.cydavia.FOLDER_ONLY", false);
    }
    /** Optional launch-time control layout (e.g. "gun-vcop3"). */
    static String controls(Context c) { return metadata(c).getString("org.cydavia.CONTROLS", ""); }
}
