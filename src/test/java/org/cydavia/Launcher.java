package org.cydavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The launcher as the app starts it, and the user's steps on it. */
final class Launcher {
    final LauncherActivity activity =
        Robolectric.buildActivity(com.lanrafen.outrun2.LauncherActivity.class).setup().get();
    /** Title, message, status, progress, Start, import, [control modes], source. */
    final ViewGroup root =
        (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

    TextView view(int index) {
        return (TextView) root.getChildAt(index);
    }

    String status() {
        return view(2).getText().toString();
    }

    /**
     * Picks the document in the system's picker, as its result to request 1, and waits for the
     * import to end.
     */
    String importDocument(Uri document) throws Exception {
        view(5).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        if (status().equals("Preparing import…"))
            assertFalse(view(4).isEnabled() || view(5).isEnabled());
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("Chihiro-import")) thread.join();
        shadowOf(Looper.getMainLooper()).idle();
        return status();
    }

    /**
     * A 7z archive, LZMA2 as 7-Zip makes them, of "name=content" files and "name/" folders; a
     * "name->target" entry is a link.
     */
    static byte[] sevenZ(String... entries) throws Exception {
        SeekableInMemoryByteChannel channel = new SeekableInMemoryByteChannel();
        try (SevenZOutputFile out = new SevenZOutputFile(channel)) {
            for (String spec : entries) {
                SevenZArchiveEntry entry = new SevenZArchiveEntry();
                String[] parts = spec.split("=|->", 2);
                entry.setName(parts[0].replaceAll("/$", ""));
                entry.setDirectory(spec.endsWith("/"));
                if (spec.contains("->")) {
                    entry.setHasWindowsAttributes(true);
                    entry.setWindowsAttributes((0xA1FF << 16) | 0x8000);
                }
                out.putArchiveEntry(entry);
                if (parts.length > 1) out.write(parts[1].getBytes(StandardCharsets.UTF_8));
                out.closeArchiveEntry();
            }
        }
        return Arrays.copyOf(channel.array(), (int) channel.size());
    }
}
