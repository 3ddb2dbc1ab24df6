package com.lanrafen.outrun2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start, not a test: starts the manifest's MAIN/LAUNCHER activity as Android does,
 * resolved through the package manager, and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void launcher() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager()
            .getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(
            intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        System.out.println("Screen of " + activity.getClass().getName() + ":");
        print(activity.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            System.out.println("  " + view.getClass().getSimpleName() + " \""
                + ((TextView) view).getText() + "\"" + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
