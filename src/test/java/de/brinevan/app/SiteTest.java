/*
 * Checks Site's URL helpers trusted, fresh and safeReader on fixed inputs.
 */
package de.brinevan.app;

import static org.junit.Assert.*;

import org.junit.Test;

public class SiteTest {
    @Test
    public void trustedTakesOnlyPlainHttpsOnTheOwnHost() {
        // trusted takes https on the site's host in any case, even with port 443 written out;
        // other schemes or ports, user info, look-alike hosts, blob wrappers, embedded addresses
        // and spaces are refused.
        assertTrue(Site.trusted("https://verses.example/buhari/"));
        assertTrue(Site.trusted("HTTPS://VERSES.example:443/?sohbet=1"));
        for (String url : new String[] {null, "http://verses.example/", "https://verses.example:8443/",
                "https://user@verses.example/", "https://verses.example.evil.example/", "https://verses.example\\@evil.example/",
                "blob:https://verses.example/1", "https://evil.example/?https://verses.example/", "https://verses.example/ a"}) {
            assertFalse(url, Site.trusted(url));
        }
    }

    @Test
    public void freshAddsItsMarkerBeforeTheFragmentAndFallsBackToHome() {
        // The counter goes in base 36 before the fragment, so 35 gives "z" and 36 gives "10";
        // off-site input falls back to HOME.
        assertEquals("https://verses.example/buhari/?_ka_fresh=apkz#ayet", Site.fresh("https://verses.example/buhari/#ayet", 35));
        assertEquals("https://verses.example/?sohbet=1&_ka_fresh=apk10", Site.fresh("https://verses.example/?sohbet=1", 36));
        assertEquals(Site.HOME + "?_ka_fresh=apk0", Site.fresh("https://evil.example/", 0));
    }

    @Test
    public void safeReaderTakesOnlyQueryFreePublicFolders() {
        // Only query-free folder addresses ending in "/" pass; uyelik, WP-admin in any case and
        // encoded dot segments do not.
        assertTrue(Site.safeReader(Site.HOME));
        assertTrue(Site.safeReader("https://verses.example/buhari/"));
        assertTrue(Site.safeReader("https://verses.example/kuran-ateist-meali/fatiha/"));
        for (String url : new String[] {"https://verses.example/buhari", "https://verses.example/a/b.html",
                "https://verses.example/buhari/?s=1", "https://verses.example/uyelik/", "https://verses.example/WP-admin/",
                "https://verses.example/a/%2e%2e/", "http://verses.example/buhari/"}) {
            assertFalse(url, Site.safeReader(url));
        }
    }
}
