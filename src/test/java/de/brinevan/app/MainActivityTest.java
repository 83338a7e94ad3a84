package de.brinevan.app;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void openingLoadsHomeAndHidesTheCoverOnceFinished() {
        Page page = new Page(Intent.ACTION_MAIN);
        assertTrue(page.loaded().startsWith(Site.HOME + "?_ka_fresh=apk"));
        assertEquals("no-cache, no-store, max-age=0", page.shadow().getLastAdditionalHttpHeaders().get("Cache-Control"));
        assertEquals("no-cache", page.shadow().getLastAdditionalHttpHeaders().get("Pragma"));
        assertEquals(View.VISIBLE, page.cover().getVisibility());
        assertEquals(0xFF_F5_F5_F4, ((android.graphics.drawable.ColorDrawable) page.stage().getBackground()).getColor());
        page.finish(0);
        assertEquals(View.GONE, page.cover().getVisibility());
        assertEquals(Site.STATE, page.script());
    }

    @Test
    @Config(qualifiers = "night")
    public void barsStartDarkAtNight() {
        Page page = new Page(Intent.ACTION_MAIN);
        assertEquals(0xFF_11_12_14, ((android.graphics.drawable.ColorDrawable) page.stage().getBackground()).getColor());
    }
}
