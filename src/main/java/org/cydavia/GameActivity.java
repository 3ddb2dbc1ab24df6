/*
 * Runs the SDL game with an optional touch overlay and prepares the native side before the SDL
 * main starts. main reads the saved selection and then does one of three things: mounts a folder,
 * exports an open file descriptor for a disc image, or starts with no disc. Settings are passed
 * through environment variables. A session service is started once the window gains focus and
 * stopped on destroy. The process is killed on destroy, so each launch starts in a new process.
 */
package org.cydavia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;

import org.libsdl.app.SDLActivity;

public class GameActivity extends SDLActivity {
    private ArcadeControls arcadeControls;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String controls = PortConfig.controls(this);
        // The overlay is added only when a control kind is configured and SDL has built its
        // layout, and it covers the whole screen.
        if (!controls.isEmpty() && mLayout != null) {
            arcadeControls = new ArcadeControls(this, controls);
            mLayout.addView(arcadeControls, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
        }
    }

    @Override protected void onPause() {
        // Releasing before super sends key-ups and touch cancels while the game still takes input,
        // so no control stays pressed through the pause.
        if (arcadeControls != null) arcadeControls.releaseAll();
        super.onPause();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // The right stick click maps to F10, the key the overlay's Settings button also sends.
        // Repeats are dropped, so holding the stick sends one press.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_THUMBR) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
                onNativeKeyDown(KeyEvent.KEYCODE_F10);
            else if (event.getAction() == KeyEvent.ACTION_UP)
                onNativeKeyUp(KeyEvent.KEYCODE_F10);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus && arcadeControls != null) arcadeControls.releaseAll();
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // The start is posted to run after the focus change. If Android refuses to start the
            // service and throws IllegalStateException, the error is only logged.
            getWindow().getDecorView().post(() -> {
                if (isFinishing() || isDestroyed()) return;
                try {
                    startService(new Intent(this, GameSessionService.class));
                } catch (IllegalStateException error) {
                    Log.i("XbeSession", "Session guard deferred until foreground");
                }
            });
        }
    }

    // Leaving the game ends the task unless the activity is only being recreated.
    @Override protected void onStop() {
        super.onStop();
        if (!isChangingConfigurations()) finishAndRemoveTask();
    }

    @Override protected void onDestroy() {
        try {
            stopService(new Intent(this, GameSessionService.class));
            super.onDestroy();
        } finally {
            Log.i("XbeSession", "Releasing game process " + android.os.Process.myPid());
            // This runs in finally, so the process dies even if stopping the service or
            // super.onDestroy throws.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override protected void main() {
        // Saved values fall back to these defaults when nothing was stored. Errors below are shown
        // through runOnUiThread because main does not run on the UI thread.
        nativeSetenv("VCOP3_CONTROLS",
                getSharedPreferences("game", MODE_PRIVATE).getString("controls", "mouse-controller"));
        nativeSetenv("SEGAGOLF_LANGUAGE", "en");
        String uriText = getSharedPreferences("game", MODE_PRIVATE).getString("uri", "");
        String kind = getSharedPreferences("game", MODE_PRIVATE).getString("kind", "iso");
        if (!uriText.isEmpty() && kind.equals("folder")) {
            try {
                // If mounting fails, super.main is skipped, so the game never starts and only the
                // toast appears.
                new NativeFiles(this, Uri.parse(uriText)).mount(
                        getSharedPreferences("game", MODE_PRIVATE).getString("name", "Game folder"));
                super.main();
            } catch (Exception error) {
                runOnUiThread(() -> Toast.makeText(this,
                        "Cannot read game folder: " + error.getMessage(), Toast.LENGTH_LONG).show());
            }
            return;
        }
        if (uriText.isEmpty()) {
            // With no saved selection, both disc variables are cleared so the native side starts
            // without a disc.
            nativeSetenv("XBE_DISC_FD", "");
            nativeSetenv("XBE_DISC_IMAGE", "");
            super.main();
            return;
        }
        // The descriptor stays open for the whole of super.main, because the game reads the image
        // through its number. It is closed only when the try exits.
        try (ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(Uri.parse(uriText), "r")) {
            if (descriptor == null) throw new IOException("Cannot open the selected game image");
            nativeSetenv("XBE_DISC_FD", Integer.toString(descriptor.getFd()));
            nativeSetenv("XBE_DISC_IMAGE", getSharedPreferences("game", MODE_PRIVATE)
                    .getString("name", "Selected SD card image"));
            super.main();
        } catch (Exception error) {
            runOnUiThread(() -> Toast.makeText(this,
                    "Choose your game image again: " + error.getMessage(), Toast.LENGTH_LONG).show());
        } finally {
            // Cleared afterwards so the number of the closed descriptor is not left in the
            // environment.
            nativeSetenv("XBE_DISC_FD", "");
            nativeSetenv("XBE_DISC_IMAGE", "");
        }
    }
}
