/*
 * A plain stand-in for SDL's Java glue and the native game it runs: an engine that is not rebuilt
 * here. It keeps the game's environment, runs main() on a thread of its own as SDL does, and
 * reports under log tag SDL what reaches the game.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Map;
import java.util.TreeMap;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";
    private static final Map<String, String> environment = new TreeMap<>();
    protected static ViewGroup mLayout;
    private Thread sdlThread;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SDL loads the game's library here; the stand-in's holds the native mount.
        System.loadLibrary("main");
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
    }

    @Override protected void onResume() {
        super.onResume();
        if (sdlThread == null) {
            sdlThread = new Thread(this::main, "SDLThread");
            sdlThread.start();
        }
    }

    /** The game's main: here it only reports the environment it starts with. */
    protected void main() {
        synchronized (environment) {
            Log.i(TAG, "main " + environment);
        }
    }

    public static void nativeSetenv(String name, String value) {
        synchronized (environment) {
            environment.put(name, value);
        }
        Log.i(TAG, "setenv " + name + "=" + value);
    }

    public static void onNativeKeyDown(int keycode) {
        Log.i(TAG, "keyDown " + keycode);
    }

    public static void onNativeKeyUp(int keycode) {
        Log.i(TAG, "keyUp " + keycode);
    }

    public static void onNativeTouch(int touchDevId, int pointerFingerId, int action, float x,
            float y, float p) {
        Log.i(TAG, "touch " + pointerFingerId + " " + action + " " + x + " " + y + " " + p);
    }
}
