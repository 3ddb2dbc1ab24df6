/*
 * Imports a chosen 7z archive into the app's private assets folder. The archive is first copied
 * from the content URI into a temporary directory, where its header and entry list are checked
 * before anything is extracted. After extraction, the single expected executable is hashed and
 * compared with the configured revision, and the required sibling folders are checked. Only then
 * is the game root swapped in for the current assets, and the old copy is kept as assets.previous
 * until the verified flag is saved. The temporary directory is deleted on every exit, whether the
 * import succeeds or fails.
 */
package org.cydavia;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

final class ChihiroImport {
    interface Progress { void update(String text); }

    static void run(Context context, Uri source, Progress progress) throws Exception {
        // The temp directory sits inside the files dir, on the same filesystem as assets, which
        // the atomic moves below need.
        Path temp = Files.createTempDirectory(context.getFilesDir().toPath(), "import-");
        File previous = new File(context.getFilesDir(), "assets.previous");
        File assets = new File(context.getFilesDir(), "assets");
        try {
            File archive = new File(temp.toFile(), "source.7z");
            progress.update("Copying archive…");
            try (InputStream in = context.getContentResolver().openInputStream(source);
                 FileOutputStream out = new FileOutputStream(archive)) {
                if (in == null) throw new IOException("Cannot read the selected archive");
                byte[] buffer = new byte[1 << 20];
                for (int n; (n = in.read(buffer)) != -1;) out.write(buffer, 0, n);
            }
            byte[] header = new byte[6];
            try (InputStream in = new FileInputStream(archive)) {
                // A short read or any mismatch in the six header bytes rejects the file before the
                // 7z parser opens it.
                if (in.read(header) != 6 || !java.util.Arrays.equals(header, new byte[] { '7', 'z', (byte)0xBC, (byte)0xAF, 0x27, 0x1C }))
                    throw new IOException("Choose a genuine .7z archive");
            }
            File extractDir = new File(temp.toFile(), "unpacked");
            extractDir.mkdir();
            long totalSize = 0;
            int files = 0;
            // Paths are compared in lowercase, so Media/a.bin and media/A.BIN count as duplicates.
            Set<String> seenPaths = new HashSet<>();
            try (SevenZFile sevenZ = new SevenZFile(archive)) {
                // This first pass checks every entry before any data is written, so a bad entry
                // late in the list leaves nothing extracted.
                for (SevenZArchiveEntry entry : sevenZ.getEntries()) {
                    String name = entry.getName();
                    // Absolute paths, backslashes, colons and . or .. components are refused.
                    if (name == null || name.isEmpty() || name.startsWith("/") || name.contains("\\") || name.contains(":")) throw new IOException("Unsafe archive path");
                    for (String component : name.split("/")) if (component.equals("..") || component.equals(".")) throw new IOException("Unsafe archive path");
                    if (!seenPaths.add(name.toLowerCase(Locale.ROOT))) throw new IOException("Duplicate archive path: " + name);
                    // For example, attributes 0xA1ED0000 give 0xA1ED after the shift and 0xA000
                    // after the mask, so that entry is rejected.
                    int windowsAttributes = entry.getWindowsAttributes();
                    // Unix symlink mode stored in the upper attribute bits
                    if (((windowsAttributes >>> 16) & 0xF000) == 0xA000) throw new IOException("Archive links are unsupported");
                    // Directories are exempt. Each file counts toward caps of 100000 files and 12
                    // GiB (12 << 30 bytes) of declared size, and a negative size fails at once.
                    if (!entry.isDirectory() && (entry.getSize() < 0 || ++files > 100000 || (totalSize += entry.getSize()) > 12L << 30))
                        throw new IOException("Archive exceeds the supported size");
                }
                byte[] buffer = new byte[1 << 20];
                // This second pass streams entries in archive order, and sevenZ.read returns the
                // bytes of the current entry.
                for (SevenZArchiveEntry entry; (entry = sevenZ.getNextEntry()) != null;) {
                    File target = new File(extractDir, entry.getName());
                    String canonicalParent = extractDir.getCanonicalPath() + File.separator;
                    // The canonical comparison rejects any target that resolves outside
                    // extractDir, which the name rules alone do not cover.
                    if (!target.getCanonicalPath().startsWith(canonicalParent)) throw new IOException("Unsafe archive path");
                    if (entry.isDirectory()) { target.mkdirs(); continue; }
                    progress.update("Extracting " + entry.getName());
                    target.getParentFile().mkdirs();
                    long extracted = 0;
                    try (FileOutputStream out = new FileOutputStream(target)) {
                        for (int n; (n = sevenZ.read(buffer)) != -1;) {
                            out.write(buffer, 0, n);
                            extracted += n;
                        }
                        // The bytes written must equal the size counted in the first pass.
                        if (extracted != entry.getSize()) throw new IOException("Incomplete archive entry");
                    }
                }
            }
            ArrayList<File> executables = new ArrayList<>();
            // The name match is exact and case-sensitive across the whole tree. The one file found
            // decides which directory becomes the game root.
            find(extractDir, PortConfig.executable(context), executables);
            if (executables.size() != 1)
                throw new IOException("Archive must contain exactly one " + PortConfig.executable(context));
            File executable = executables.get(0);
            progress.update("Verifying game revision…");
            if (!sha256(executable).equals(PortConfig.sha256(context)))
                throw new IOException("This game revision is unsupported. Use " + PortConfig.archive(context));
            File root = executable.getParentFile();
            // hod3xb.xbe needs FS and MVI beside it, and any other executable needs media. Each
            // folder is matched without regard to case and must appear exactly once.
            for (String folder : PortConfig.executable(context).equals("hod3xb.xbe") ? new String[] { "FS", "MVI" } : new String[] { "media" }) {
                File[] matches = root.listFiles(f -> f.isDirectory() && f.getName().equalsIgnoreCase(folder));
                if (matches == null || matches.length != 1)
                    throw new IOException("Missing game folder: " + folder);
            }
            delete(previous);
            if (assets.exists()) Files.move(assets.toPath(), previous.toPath(), StandardCopyOption.ATOMIC_MOVE);
            try {
                Files.move(root.toPath(), assets.toPath(), StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception error) {
                // If installing the new root fails, the old assets are moved back before the error
                // propagates.
                if (previous.exists()) Files.move(previous.toPath(), assets.toPath(), StandardCopyOption.ATOMIC_MOVE);
                throw error;
            }
            if (!context.getSharedPreferences("game", Context.MODE_PRIVATE).edit().putBoolean("verified7z", true).commit()) {
                throw new IOException("Cannot save import status");
            }
            // The backup is deleted only after the flag commits, so an earlier failure leaves it
            // on disk.
            delete(previous);
        } finally {
            delete(temp.toFile());
        }
    }

    /**
     * Reads the file in 1 MiB chunks and returns 64 lowercase hex characters, the form compared
     * with PortConfig.sha256.
     */
    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[1 << 20];
            for (int n; (n = in.read(buffer)) != -1;) digest.update(buffer, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
        return hex.toString();
    }

    /**
     * Walks depth first. Directories whose listFiles returns null are skipped.
     */
    private static void find(File directory, String name, List<File> results) {
        File[] children = directory.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) find(child, name, results);
            else if (child.getName().equals(name)) results.add(child);
        }
    }

    /**
     * Children are deleted before their directory. Any failing Files.delete aborts with an
     * IOException.
     */
    private static void delete(File path) throws IOException {
        if (!path.exists()) return;
        if (path.isDirectory()) {
            File[] children = path.listFiles();
            if (children != null) for (File child : children) delete(child);
        }
        Files.delete(path.toPath());
    }
}
