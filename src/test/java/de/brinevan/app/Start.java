/*
 * The host's part for a start by hand, not a test of the suite: Robolectric stands in for Android
 * and launches MainActivity as the launcher does (MAIN/LAUNCHER, or the shortcut action given as
 * -Daction=...), then prints the page the WebView was sent to and what the cover shows.
 */
package de.brinevan.app;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() {
        Page page = new Page(System.getProperty("action", Intent.ACTION_MAIN));
        System.out.println("page: " + page.loaded());
        for (int i = 0; i < page.cover().getChildCount(); i++) {
            View view = page.cover().getChildAt(i);
            if (view.getVisibility() != View.VISIBLE) continue;
            System.out.println("cover: " + (view instanceof TextView ? ((TextView) view).getText() : "launcher icon"));
        }
    }
}
