package org.cydavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.widget.RadioGroup;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher with meta-data set by this test before PortConfig's first read: the SHA256 of
 * its own executable, and CONTROLS gun-vcop3.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception {
        Bundle metadata = shadowOf(context.getPackageManager())
            .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData;
        File executable = new File(context.getCacheDir(), "supported.xbe");
        Files.write(executable.toPath(), "supported".getBytes());
        metadata.putString("org.cydavia.SHA256", ChihiroImport.sha256(executable));
        metadata.putString("org.cydavia.CONTROLS", "gun-vcop3");
        TestDocuments.setUp(new File(context.getCacheDir(), "documents"));
    }

    @Test public void importedGameIsVerifiedAndStarts() throws Exception {
        Launcher launcher = new Launcher();
        assertEquals("Game imported and verified. Ready to play.", launcher.importDocument(
            TestDocuments.write("game.7z", Launcher.sevenZ("Game/", "Game/default.xbe=supported",
                "Game/Media/", "Game/Media/track.bin=track"))));
        File assets = new File(context.getFilesDir(), "assets");
        assertEquals("track", new String(Files.readAllBytes(
            new File(assets, "Media/track.bin").toPath())));
        assertTrue(context.getSharedPreferences("game", Context.MODE_PRIVATE)
            .getBoolean("verified7z", false));
        launcher.view(4).performClick();
        assertEquals("com.lanrafen.outrun2.GameActivity",
            shadowOf(launcher.activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void otherRevisionOrMissingMediaFails() throws Exception {
        Launcher launcher = new Launcher();
        assertEquals("Import failed: This game revision is unsupported. "
                + "Use the Chihiro driving game's .7z archive", launcher.importDocument(
            TestDocuments.write("game.7z", Launcher.sevenZ("default.xbe=other", "media/"))));
        assertEquals("Import failed: Missing game folder: media", launcher.importDocument(
            TestDocuments.write("game.7z", Launcher.sevenZ("default.xbe=supported"))));
    }

    @Test public void controlModeShowsTheSavedOneAndSavesAClick() {
        context.getSharedPreferences("game", Context.MODE_PRIVATE).edit()
            .putString("controls", "controllers").commit();
        RadioGroup modes = (RadioGroup) new Launcher().root.getChildAt(6);
        assertEquals(2, modes.getChildCount());
        assertEquals(101, modes.getCheckedRadioButtonId());
        modes.getChildAt(0).performClick();
        assertEquals("mouse-controller", context.getSharedPreferences("game",
            Context.MODE_PRIVATE).getString("controls", null));
    }
}
