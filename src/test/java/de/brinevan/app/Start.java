/*
 * The host's part for a start by hand, not a test of the suite: Robolectric stands in for Android
 * and launches MainActivity as the launcher does (MAIN/LAUNCHER, or the shortcut action given as
 * -Daction=...), then prints the page the WebView was sent to and what the cover shows.
 */
package de.brinevan.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() {
        Intent intent = new Intent(System.getProperty("action", Intent.ACTION_MAIN))
                .addCategory(Intent.CATEGORY_LAUNCHER).setClassName("de.brinevan.app", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ViewGroup stage = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("page: " + shadowOf((WebView) stage.getChildAt(0)).getLastLoadedUrl());
        ViewGroup cover = (ViewGroup) stage.getChildAt(1);
        for (int i = 0; i < cover.getChildCount(); i++) {
            View view = cover.getChildAt(i);
            if (view.getVisibility() != View.VISIBLE) continue;
            System.out.println("cover: " + (view instanceof TextView ? ((TextView) view).getText() : "launcher icon"));
        }
    }
}
