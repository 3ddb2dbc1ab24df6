package org.cydavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher with the manifest as shipped: no SHA256, CONTROLS driving. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File executable = new File(context.getFilesDir(), "assets/default.xbe");

    @Before public void setUp() {
        TestDocuments.setUp(new File(context.getCacheDir(), "documents"));
    }

    private void imported(boolean verified, boolean executableThere) throws Exception {
        context.getSharedPreferences("game", Context.MODE_PRIVATE).edit()
            .putBoolean("verified7z", verified).commit();
        executable.getParentFile().mkdirs();
        if (executableThere) Files.write(executable.toPath(), "old".getBytes());
        else executable.delete();
    }

    @Test public void screenAsksForTheArchiveUntilAnImportIsVerified() throws Exception {
        Launcher launcher = new Launcher();
        assertEquals("Chihiro Driving Port", launcher.view(0).getText().toString());
        assertTrue(launcher.view(1).getText().toString()
            .startsWith("Import the Chihiro driving game's .7z archive once"));
        assertEquals("Choose the supported .7z archive", launcher.status());
        assertFalse(launcher.view(4).isEnabled());
        assertEquals(7, launcher.root.getChildCount());

        imported(true, false);
        assertFalse(new Launcher().view(4).isEnabled());
        imported(false, true);
        assertFalse(new Launcher().view(4).isEnabled());
        imported(true, true);
        launcher = new Launcher();
        assertEquals("Game ready", launcher.status());
        assertTrue(launcher.view(4).isEnabled());
    }

    @Test public void startGameStartsTheGameOnlyWhenReady() throws Exception {
        imported(true, true);
        Launcher launcher = new Launcher();
        launcher.view(4).performClick();
        assertEquals("com.lanrafen.outrun2.GameActivity",
            shadowOf(launcher.activity).getNextStartedActivity().getComponent().getClassName());

        executable.delete();
        launcher.view(4).performClick();
        assertNull(shadowOf(launcher.activity).getNextStartedActivity());
    }

    @Test public void sourceLinkOpensTheArchivePage() {
        Launcher launcher = new Launcher();
        launcher.view(6).performClick();
        Intent intent = shadowOf(launcher.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https", intent.getData().getScheme());
    }

    @Test public void importRulesStopWithTheirMessageAndKeepTheEarlierGame() throws Exception {
        imported(true, true);
        Launcher launcher = new Launcher();
        String game = "game/default.xbe=xbe";
        assertEquals("Choose a .7z archive", launcher.importDocument(
            TestDocuments.write("game.zip", Launcher.sevenZ(game, "game/media/"))));
        assertEquals("Import failed: Choose a genuine .7z archive", launcher.importDocument(
            TestDocuments.write("plain.7z", "not an archive".getBytes())));
        String[][] archives = {
            { "Unsafe archive path", "../default.xbe=xbe" },
            { "Unsafe archive path", "/game/default.xbe=xbe" },
            { "Duplicate archive path: GAME/DEFAULT.XBE", game, "GAME/DEFAULT.XBE=xbe" },
            { "Archive links are unsupported", game, "game/media/link->/etc" },
            { "Archive must contain exactly one default.xbe", "game/media/" },
            { "Archive must contain exactly one default.xbe", game, "other/default.xbe=xbe" },
            { "This game revision is unsupported. Use the Chihiro driving game's .7z archive",
                game, "game/media/" },
        };
        for (String[] archive : archives) {
            String[] entries = java.util.Arrays.copyOfRange(archive, 1, archive.length);
            assertEquals("Import failed: " + archive[0], launcher.importDocument(
                TestDocuments.write("game.7z", Launcher.sevenZ(entries))));
            assertTrue(launcher.view(4).isEnabled() && launcher.view(5).isEnabled());
        }
        assertEquals("old", new String(Files.readAllBytes(executable.toPath())));
    }
}
