/*
 * Builds the launcher screen in code, lets the user pick a .7z document, hands its URI to
 * ChihiroImport on a background thread, and enables the start button once the import is verified.
 * The "game" shared preferences carry state across runs: the verified7z flag read by ready() and,
 * for the gun-vcop3 layout, the chosen control mode. The importing flag is changed on the UI
 * thread. It blocks a second import and disables both buttons while one runs. update() re-reads
 * ready() so the buttons follow the flag and the executable under filesDir/assets.
 */
package org.cydavia;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

/**
 * User entry point.
 *
 * <p>It imports a .7z archive through {@link ChihiroImport} and starts the
 * separate GameActivity, looked up by name, only after the import has been
 * verified.</p>
 */
public class LauncherActivity extends Activity {
    private TextView status;
    private ProgressBar progress;
    private Button start;
    private Button choose;
    /**
     * True from when an import thread is started until its result is posted back to the UI thread.
     */
    private boolean importing;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        // Converts 24 dp to pixels. At a density of 2.0 this gives 48 px of padding, and status
        // uses half of it, 24 px, above and below.
        int pad = (int)(24 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(0xff063a59);

        TextView title = new TextView(this);
        CharSequence label = getApplicationInfo().loadLabel(getPackageManager());
        title.setText(label);
        title.setTextSize(28);
        title.setTextColor(Color.WHITE);
        root.addView(title);

        TextView message = new TextView(this);
        message.setText("Import " + PortConfig.archive(this) +
            " once, then start the game.\n" +
            "Keep the original .7z as your source. Connect a controller for gamepad controls.");
        message.setTextColor(0xffdbeff5);
        message.setGravity(Gravity.CENTER);
        root.addView(message);

        status = new TextView(this);
        status.setTextColor(Color.WHITE);
        status.setPadding(0, pad / 2, 0, pad / 2);
        root.addView(status);

        progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        root.addView(progress);

        start = new Button(this);
        start.setText("Start game");
        start.setOnClickListener(v -> launch());
        root.addView(start);

        choose = new Button(this);
        choose.setText("Import Chihiro .7z");
        choose.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, 1);
        });
        root.addView(choose);

        // The control choice appears only when the manifest sets the gun-vcop3 layout. Without
        // that entry PortConfig.controls returns an empty string and this block is skipped.
        if ("gun-vcop3".equals(PortConfig.controls(this))) {
            RadioGroup controls = new RadioGroup(this);
            controls.setOrientation(RadioGroup.HORIZONTAL);
            String savedControls = getSharedPreferences("game", MODE_PRIVATE).
                getString("controls", "mouse-controller");
            for (int i = 0; i < 2; i++) {
                String mode = i == 0 ? "mouse-controller" : "controllers";
                RadioButton option = new RadioButton(this);
                option.setText(i == 0 ? "Touch/mouse + P2 controller" : "Two controllers");
                option.setTextColor(Color.WHITE);
                // The fixed ids 100 and 101 let RadioGroup.check select the saved option. A saved
                // value matching neither mode leaves both options unchecked.
                option.setId(100 + i);
                controls.addView(option);
                if (savedControls.equals(mode)) {
                    controls.check(option.getId());
                }
                // Each listener stores the mode captured in its own iteration, so the preference
                // holds either "mouse-controller" or "controllers".
                option.setOnClickListener(v -> getSharedPreferences("game", MODE_PRIVATE).
                    edit().putString("controls", mode).apply());
            }
            root.addView(controls);
        }

        Button credits = new Button(this);
        credits.setText("Chihiro .7z source");
        credits.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://archive.org/download/extracted-sega-chihiro-roms"))));
        root.addView(credits);

        setContentView(root);
        update();
    }

    private boolean ready() {
        // Both conditions must hold, so if the executable file is gone after a verified import,
        // the game counts as not ready again.
        return getSharedPreferences("game", MODE_PRIVATE).getBoolean("verified7z", false) &&
            new File(getFilesDir(), "assets/" + PortConfig.executable(this)).isFile();
    }

    private void update() {
        start.setEnabled(!importing && ready());
        choose.setEnabled(!importing);
        if (!importing) status.setText(ready() ? "Game ready" : "Choose the supported .7z archive");
    }

    private void launch() {
        if (!ready()) return;
        try {
            // GameActivity is resolved by name relative to the package name at run time. If that
            // class is absent, the launch throws IllegalStateException.
            startActivity(new Intent(this, Class.forName(getPackageName() + ".GameActivity")));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores other request codes, cancelled or empty picks, and any pick that arrives while
        // an import is already running.
        if (request != 1 || result != Activity.RESULT_OK || data == null ||
            data.getData() == null || importing) return;
        final Uri source = data.getData();
        String name = "";
        try (Cursor cursor = getContentResolver().query(source,
                new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            // An empty or null cursor leaves name empty, which then fails the .7z check below. An
            // exception from the query stops here with a message.
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        } catch (Exception ignored) {
            status.setText("Cannot read the selected file");
            return;
        }
        // Uses Locale.ROOT so that a name such as "GAME.7Z" passes whatever the device locale is.
        if (name == null || !name.toLowerCase(Locale.ROOT).endsWith(".7z")) {
            status.setText("Choose a .7z archive");
            return;
        }
        // Set before the thread starts so that update() disables both buttons at once.
        importing = true;
        update();
        progress.setVisibility(View.VISIBLE);
        status.setText("Preparing import…");
        new Thread(() -> {
            String resultText;
            try {
                // Progress text arrives on the worker thread and is posted to the UI thread. It is
                // dropped once the activity is destroyed.
                ChihiroImport.run(this, source,
                    text -> runOnUiThread(() ->
                        { if (!isDestroyed()) status.setText(text); }));
                resultText = "Game imported and verified. Ready to play.";
            } catch (Exception e) {
                // Any exception becomes a failure message instead of ending the thread.
                resultText = "Import failed: " + e.getMessage();
            }
            final String finished = resultText;
            runOnUiThread(() -> {
                // Cleared even for a destroyed activity so the flag never stays set. The views are
                // touched only while the activity is alive.
                importing = false;
                if (isDestroyed()) return;
                progress.setVisibility(View.GONE);
                update();
                status.setText(finished);
            });
        }, "Chihiro-import").start();
    }
}
