/*
 * Drives MainActivity under Robolectric through the Page helper, which starts it from a launcher
 * or shortcut intent and plays the web page's side. Page calls the WebViewClient and
 * WebChromeClient callbacks and answers each script the activity evaluates. Most tests begin with
 * reader(), then feed state samples through page.answer and check what follows: the URL loaded or
 * replaced, the cover's title and buttons, the stage color, keep-screen-on, orientation, dialogs,
 * toasts and started intents. Timers move with ShadowLooper and ShadowSystemClock, and answer
 * resolves only the latest script's callback, so the order of answers and idles is part of each
 * test.
 */
package de.brinevan.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsetsController;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Address of the Quran shortcut; loaded URLs are checked to start with it, followed by the
     * fresh marker.
     */
    private static final String QURAN = Site.shortcut(Site.QURAN);

    /**
     * Reads the stage's plain background color, which these tests compare: 0xFFF5F5F4 on a light
     * page, 0xFF111214 on a dark page or at night.
     */
    private static int background(Page page) { return ((ColorDrawable) page.stage().getBackground()).getColor(); }
    /**
     * The cover's children are read by position: the title at index 1, retry at 3 and home at 4.
     * Reordering the cover's views breaks these casts or reads the wrong view.
     */
    private static String title(Page page) { return ((TextView) page.cover().getChildAt(1)).getText().toString(); }
    private static Button retry(Page page) { return (Button) page.cover().getChildAt(3); }
    private static Button home(Page page) { return (Button) page.cover().getChildAt(4); }

    /**
     * Opens the Quran shortcut and finishes its load with state 0, giving an idle reader page with
     * the cover gone; most tests start here.
     */
    private static Page reader() {
        Page page = new Page(Site.QURAN);
        page.finish(0);
        return page;
    }

    @Test
    public void openingLoadsHomeAndHidesTheCoverOnceFinished() {
        Page page = new Page(Intent.ACTION_MAIN);
        // HOME carries no query, so the fresh marker joins with "?"; the headers below ask that
        // nothing cached is reused for this first load.
        assertTrue(page.loaded().startsWith(Site.HOME + "?_ka_fresh=apk"));
        assertEquals("no-cache, no-store, max-age=0", page.shadow().getLastAdditionalHttpHeaders().get("Cache-Control"));
        assertEquals("no-cache", page.shadow().getLastAdditionalHttpHeaders().get("Pragma"));
        assertEquals(View.VISIBLE, page.cover().getVisibility());
        // The cover stays up in the light color until the load finishes; finish then hides it and
        // leaves the state sample Site.STATE as the last script run.
        assertEquals(0xFF_F5_F5_F4, background(page));
        page.finish(0);
        assertEquals(View.GONE, page.cover().getVisibility());
        assertEquals(Site.STATE, page.script());
    }

    @Test
    @Config(qualifiers = "night")
    public void barsStartDarkAtNight() {
        // In night mode the stage is dark from the first frame, before any page state has been
        // sampled.
        assertEquals(0xFF_11_12_14, background(new Page(Intent.ACTION_MAIN)));
    }

    @Test
    public void shortcutsOpenTheirPages() throws Exception {
        List<String> actions = new ArrayList<>();
        // Walks shortcuts.xml: every shortcut tag needs a nonzero label and icon resource, and the
        // intent actions must come in the order CHAT, QURAN, LIBRARY.
        XmlResourceParser xml = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.shortcuts);
        String android = "http://schemas.android.com/apk/res/android";
        for (int event = xml.next(); event != XmlResourceParser.END_DOCUMENT; event = xml.next()) {
            if (event == XmlResourceParser.START_TAG && "shortcut".equals(xml.getName())) {
                assertNotEquals(0, xml.getAttributeResourceValue(android, "shortcutShortLabel", 0));
                assertNotEquals(0, xml.getAttributeResourceValue(android, "icon", 0));
            }
            if (event == XmlResourceParser.START_TAG && "intent".equals(xml.getName())) {
                actions.add(xml.getAttributeValue(android, "action"));
            }
        }
        assertEquals(Arrays.asList(Site.CHAT, Site.QURAN, Site.LIBRARY), actions);

        Page page = new Page(Site.CHAT);
        // The chat shortcut address already holds a query, so the marker joins with "&", while the
        // library address below takes "?".
        assertTrue(page.loaded().startsWith(Site.shortcut(Site.CHAT) + "&_ka_fresh=apk"));
        page.finish(0);
        // Warm start: the entry waits for the next sample, which finds the page idle.
        page.controller.newIntent(Page.intent(Site.LIBRARY));
        page.answer("0");
        assertTrue(page.loaded().startsWith(Site.shortcut(Site.LIBRARY) + "?_ka_fresh=apk"));
        page.finish(0);
        // The chat entry first tries the page's own chat button.
        page.controller.newIntent(Page.intent(Site.CHAT));
        page.answer("0");
        assertTrue(page.script().contains("ka-chat-first-paint"));
        // A "false" answer means the page did not open its chat itself, so the activity falls back
        // to loading the chat shortcut address in full.
        page.answer("false");
        assertTrue(page.loaded().startsWith(Site.shortcut(Site.CHAT) + "&_ka_fresh=apk"));
    }

    @Test
    public void busyPageAsksBeforeAShortcutReplacesIt() {
        Page page = reader();
        String before = page.loaded();
        page.controller.newIntent(Page.intent(Site.LIBRARY));
        // Sample 8 marks the page busy, so the activity asks in a dialog instead of loading the
        // library. The address stays unchanged until the positive button is clicked and the looper
        // runs the posted load.
        page.answer("8");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sayfa değiştirilsin mi?", shadowOf(dialog).getTitle());
        assertEquals(before, page.loaded());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(page.loaded().startsWith(Site.shortcut(Site.LIBRARY)));
    }

    @Test
    public void onlySiteLinksLoadInsideAndOthersOpenElsewhereOnAGesture() {
        Page page = reader();
        WebViewClient client = page.client();
        ShadowActivity shadow = shadowOf(page.activity);
        // A site address returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(page.web(), Page.request(Site.HOME + "buhari/", true)));
        // An off-site address without a user gesture is swallowed: reported as handled, yet
        // nothing starts.
        assertTrue(client.shouldOverrideUrlLoading(page.web(), Page.request("https://other.example/", false)));
        assertNull(shadow.getNextStartedActivity());
        // With a gesture the same address goes out as a browsable ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(page.web(), Page.request("https://other.example/", true)));
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        // A tel: address opens the dialer with ACTION_DIAL.
        assertTrue(client.shouldOverrideUrlLoading(page.web(), Page.request("tel:123", true)));
        assertEquals(Intent.ACTION_DIAL, shadow.getNextStartedActivity().getAction());
        // An intent: address is consumed and starts nothing, even on a gesture.
        assertTrue(client.shouldOverrideUrlLoading(page.web(), Page.request("intent://x#Intent;end", true)));
        assertNull(shadow.getNextStartedActivity());
        // Request interception: an off-site request gets a 403 response, and a site request gets
        // null so the WebView fetches it normally.
        assertEquals(403, client.shouldInterceptRequest(page.web(), Page.request("https://other.example/", true)).getStatusCode());
        assertNull(client.shouldInterceptRequest(page.web(), Page.request(Site.HOME, true)));
    }

    @Test
    public void backClosesVideoThenAsksThePageThenGoesBackInHistoryThenMovesTheTaskBack() {
        Page page = reader();
        boolean[] hidden = new boolean[1];
        // A fullscreen video is up, so the first back only hides it through the callback.
        page.chrome().onShowCustomView(new View(page.activity), () -> hidden[0] = true);
        page.activity.onBackPressed();
        assertTrue(hidden[0]);
        // With no video, back asks the page through Site.BACK; the answer "true" means the page
        // handled it, so the task stays in front.
        page.activity.onBackPressed();
        assertEquals(Site.BACK, page.script());
        page.answer("true");
        assertFalse(shadowOf(page.activity).isTaskMovedToBack());
        // The page declines with "false" and history exists, so the WebView goes back once.
        page.shadow().setCanGoBack(true);
        page.activity.onBackPressed();
        page.answer("false");
        assertEquals(1, page.shadow().getGoBackInvocations());
        // With no history left, the task moves to the back instead of the activity finishing.
        page.shadow().setCanGoBack(false);
        page.activity.onBackPressed();
        page.answer("false");
        assertTrue(shadowOf(page.activity).isTaskMovedToBack());
        assertFalse(page.activity.isFinishing());
    }

    @Test
    public void backWhileLoadingFinishesAndOnTheErrorCoverGoesHomeFirst() {
        Page page = new Page(Site.QURAN);
        // A 503 during the first load puts up the error cover; back on that cover loads HOME
        // rather than leaving.
        page.client().onReceivedHttpError(page.web(), Page.request(page.loaded(), false),
                new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", Collections.emptyMap(), null));
        page.activity.onBackPressed();
        assertTrue(page.loaded().startsWith(Site.HOME + "?_ka_fresh=apk"));
        assertFalse(page.activity.isFinishing());
        // HOME is still loading because finish was never called, so this back finishes the
        // activity.
        page.activity.onBackPressed();
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void pullOnAReaderPageReplacesItWithItsFreshForm() {
        Page page = reader();
        // Touch coordinates are scaled by density: a down at 10 dp and a move to 120 dp make a 110
        // dp pull, far enough for the stage's fourth child to show the release label.
        float dp = page.activity.getResources().getDisplayMetrics().density;
        long now = SystemClock.uptimeMillis();
        page.web().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10 * dp, 0));
        page.web().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 120 * dp, 0));
        assertEquals("Yenilemek için bırak", ((TextView) page.stage().getChildAt(3)).getText().toString());
        page.web().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 120 * dp, 0));
        // After release, the refresh waits for the next sample. "0" finds the page idle, so the
        // Quran page is replaced by its fresh address, written into the script as a string with
        // escaped slashes.
        page.answer("0");
        assertTrue(page.script().startsWith("location.replace(\"https:\\/\\/verses.example\\/kuran-ateist-meali\\/?_ka_fresh=apk"));
    }

    @Test
    public void stateBitsThatBlockNavigationAlsoBlockRefresh() {
        Page page = reader();
        for (int bit : new int[] {2, 4, 8, 16, 64}) {
            // The next tick finds the page idle, so only the bit under test can block the pull.
            ShadowLooper.idleMainLooper(2250, TimeUnit.MILLISECONDS);
            page.answer("0");
            // A long pull of 990 pixels in raw coordinates.
            page.web().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            page.web().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 1000, 0));
            page.web().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 1000, 0));
            // Each blocking bit is sent together with 32, which alone leads to location.replace in
            // the state test below. Here the script stays the state sample, so the blocking bit
            // holds back both the pull and the reload.
            page.answer(String.valueOf(bit | 32));
            assertEquals(Site.STATE, page.script());
        }
        // Bit 16 also holds back a shortcut: the activity asks in a dialog instead of loading.
        page.controller.newIntent(Page.intent(Site.LIBRARY));
        page.answer("16");
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void pageStateDrivesBarsScreenOrientationReleaseCheckAndReload() {
        Page page = reader();
        // Sample 7 turns on the dark color, keep-screen-on and the portrait lock together; sample
        // 0 below turns all three off again.
        page.answer("7");
        assertEquals(0xFF_11_12_14, background(page));
        assertTrue(page.stage().getKeepScreenOn());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.activity.getRequestedOrientation());
        page.answer("0");
        assertEquals(0xFF_F5_F5_F4, background(page));
        assertFalse(page.stage().getKeepScreenOn());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, page.activity.getRequestedOrientation());
        // After 180 s the next idle sample runs the release check Site.CHECK.
        ShadowLooper.idleMainLooper(180, TimeUnit.SECONDS);
        page.answer("0");
        assertEquals(Site.CHECK, page.script());
        // Waiting 2250 ms brings the next sample; 32 on an idle page makes the activity replace
        // the page.
        ShadowLooper.idleMainLooper(2250, TimeUnit.MILLISECONDS);
        page.answer("32");
        assertTrue(page.script().startsWith("location.replace("));
    }

    @Test
    public void longTimeInTheBackgroundReloadsTheReaderPage() {
        Page page = reader();
        // The activity pauses and stops, then 61 s pass on the system clock before it comes back;
        // the first idle sample after resume replaces the reader page with a fresh load.
        page.controller.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        page.controller.restart().start().resume();
        page.answer("0");
        assertTrue(page.script().startsWith("location.replace("));
    }

    @Test
    public void errorsShowTheCoverWithRetryAndHome() {
        Page page = new Page(Site.QURAN);
        // No finish within 30 s puts up the timeout cover with both buttons.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals("Bağlantı gecikti", title(page));
        assertEquals(View.VISIBLE, retry(page).getVisibility());
        assertEquals(View.VISIBLE, home(page).getVisibility());
        // Retry reloads the same Quran address with a new marker, and the cover shows its loading
        // title again.
        retry(page).performClick();
        assertTrue(page.loaded().startsWith(QURAN + "?_ka_fresh"));
        assertEquals("Kutsal Ayet", title(page));

        // A 404 leaves the loading cover as it is, while a 429 switches it to its own title.
        page.client().onReceivedHttpError(page.web(), Page.request(page.loaded(), false),
                new WebResourceResponse("text/html", "utf-8", 404, "Not found", Collections.emptyMap(), null));
        assertEquals("Kutsal Ayet", title(page));
        page.client().onReceivedHttpError(page.web(), Page.request(page.loaded(), false),
                new WebResourceResponse("text/html", "utf-8", 429, "Too many", Collections.emptyMap(), null));
        assertEquals("Kısa bir ara", title(page));
        // Home loads the site's front page with a fresh marker.
        home(page).performClick();
        assertTrue(page.loaded().startsWith(Site.HOME + "?_ka_fresh"));

        // A host lookup failure and an SSL handshake failure each get their own title.
        page.client().onReceivedError(page.web(), Page.request(page.loaded(), false), error(WebViewClient.ERROR_HOST_LOOKUP));
        assertEquals("Siteye ulaşılamadı", title(page));
        page.controller.newIntent(Page.intent(Site.QURAN));
        page.client().onReceivedError(page.web(), Page.request(page.loaded(), false), error(WebViewClient.ERROR_FAILED_SSL_HANDSHAKE));
        assertEquals("Güvenli bağlantı kurulamadı", title(page));
        // After the shortcut intent and the SSL failure, the home button is hidden and retry loads
        // HOME.
        assertEquals(View.GONE, home(page).getVisibility());
        retry(page).performClick();
        assertTrue(page.loaded().startsWith(Site.HOME + "?_ka_fresh"));
    }

    @Test
    public void crashedRendererIsReplacedOnRetry() {
        Page page = reader();
        WebView old = page.web();
        // Returning true reports the crash as handled. The cover shows its crash title and the
        // dead WebView is destroyed, after which Page.cover() finds the cover at index 0.
        assertTrue(page.client().onRenderProcessGone(old, null));
        assertEquals("Sayfa kapandı", title(page));
        assertTrue(shadowOf(old).wasDestroyCalled());
        // Retry builds a new WebView and reloads the Quran page in it.
        retry(page).performClick();
        assertNotSame(old, page.web());
        assertTrue(page.loaded().startsWith(QURAN + "?_ka_fresh"));
    }

    /**
     * A minimal WebResourceError carrying only the code under test; the description is never
     * checked.
     */
    private static WebResourceError error(int code) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "error"; }
        };
    }

    /**
     * A fake permission request from the given origin asking for camera and microphone; grant and
     * deny only record what the activity decided.
     */
    private static final class Mic extends PermissionRequest {
        String[] granted;
        boolean denied;
        private final String origin;
        Mic(String origin) { this.origin = origin; }
        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
        public void grant(String[] resources) { granted = resources; }
        public void deny() { denied = true; }
    }

    // The system's answer to the permission request, delivered the way the system delivers it.
    private static void answer(Page page, int result) {
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.RECORD_AUDIO})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
        // The prefix routes this to the activity's onRequestPermissionsResult with request code 12
        // and these names and results, as Android reports a permission answer.
        shadowOf(page.activity).internalCallDispatchActivityResult("@android:requestPermissions:", 12, Activity.RESULT_OK, data);
    }

    @Test
    public void microphoneIsAskedForAndGranted() {
        Page page = reader();
        Mic mic = new Mic("https://verses.example");
        page.chrome().onPermissionRequest(mic);
        // Only RECORD_AUDIO is asked of Android, and the grant below passes on only audio capture,
        // dropping the camera.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, shadowOf(page.activity).getLastRequestedPermission().requestedPermissions);
        answer(page, PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, mic.granted);
    }

    @Test
    public void microphoneDenialTellsAndLastingRefusalOffersSettings() {
        Page page = reader();
        Mic offSite = new Mic("https://other.example");
        // An off-site origin is denied at once, before any system prompt.
        page.chrome().onPermissionRequest(offSite);
        assertTrue(offSite.denied);
        String[] audio = {Manifest.permission.RECORD_AUDIO};
        Mic once = new Mic("https://verses.example");
        page.chrome().onPermissionRequest(once);
        // A rationale of true after a denial marks a single refusal: the request is denied and a
        // toast explains.
        shadowOf(page.activity.getPackageManager()).setShouldShowRequestPermissionRationale(audio[0], true);
        answer(page, PackageManager.PERMISSION_DENIED);
        assertTrue(once.denied);
        assertEquals("Mikrofon kapalı. Yayını dinleyebilirsin.", ShadowToast.getTextOfLatestToast());
        Mic lasting = new Mic("https://verses.example");
        page.chrome().onPermissionRequest(lasting);
        // A rationale of false after a denial counts as a lasting refusal: a dialog offers this
        // package's details screen in Settings.
        shadowOf(page.activity.getPackageManager()).setShouldShowRequestPermissionRationale(audio[0], false);
        answer(page, PackageManager.PERMISSION_DENIED);
        assertTrue(lasting.denied);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mikrofon kapalı", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:de.brinevan.app", settings.getDataString());
        // With the permission already held, the next request is granted directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(audio);
        Mic granted = new Mic("https://verses.example");
        page.chrome().onPermissionRequest(granted);
        assertNotNull(granted.granted);
    }

    /**
     * Opens the file chooser for several files and checks that the picker is a multi-select
     * ACTION_OPEN_DOCUMENT. It then returns the given result to the picker and hands back whatever
     * reached the page's callback, or null if nothing did.
     */
    private static Uri[] choose(Page page, String[] accept, Intent result) {
        Uri[][] picked = new Uri[1][];
        page.chrome().onShowFileChooser(page.web(), value -> picked[0] = value, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return accept; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        ShadowActivity.IntentForResult picker = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        shadowOf(page.activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
        return picked[0];
    }

    @Test
    public void uploadsHandUpToSixteenContentFilesToThePage() {
        Page page = reader();
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://docs/0"));
        // Twenty items, docs/0 to docs/19; only the first 16 reach the page, in order, so the last
        // is docs/15.
        for (int i = 1; i < 20; i++) clip.addItem(new ClipData.Item(Uri.parse("content://docs/" + i)));
        Intent result = new Intent();
        result.setClipData(clip);
        Uri[] picked = choose(page, new String[] {"image/png, .PDF"}, result);
        assertEquals(16, picked.length);
        assertEquals("content://docs/15", picked[15].toString());
    }

    @Test
    public void uploadsPassOnlyOtherAppsContentUris() {
        Page page = reader();
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://de.brinevan.app.files/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://docs/2")));
        // The app's own provider URI and the file: data URI are both dropped; only the other app's
        // content URI passes.
        Intent result = new Intent().setData(Uri.parse("file:///sdcard/x"));
        result.setClipData(clip);
        Uri[] picked = choose(page, new String[] {"image/*"}, result);
        assertArrayEquals(new Uri[] {Uri.parse("content://docs/2")}, picked);
    }

    @Test
    public void fullscreenVideoFillsTheScreenAndLeavesIt() {
        Page page = reader();
        View video = new View(page.activity);
        boolean[] hidden = new boolean[1];
        // The video is added to the stage and keeps the screen on; hiding it removes it, calls the
        // callback and clears keep-screen-on.
        page.chrome().onShowCustomView(video, () -> hidden[0] = true);
        assertSame(page.stage(), video.getParent());
        assertTrue(page.stage().getKeepScreenOn());
        page.chrome().onHideCustomView();
        assertNull(video.getParent());
        assertTrue(hidden[0]);
        assertFalse(page.stage().getKeepScreenOn());
    }

    @Test
    public void readerPageAndScrollComeBackAfterRecreation() {
        Page page = reader();
        // The scroll offset 300 survives recreate. The controller now holds a new activity, which
        // reloads the fresh Quran address and restores the offset within 400 ms of its load
        // finishing.
        page.web().scrollTo(0, 300);
        page.controller.recreate();
        Page again = new Page(page.controller);
        assertTrue(again.loaded().startsWith(QURAN + "?_ka_fresh=apk"));
        again.finish(0);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(300, again.web().getScrollY());
    }

    @Test
    public void lifecycleKeepsTimersWebViewAndPendingRequestsInStep() {
        Page page = reader();
        page.answer("4");
        // Pause passes on to the WebView, and no new script runs during 10 s paused, so sampling
        // stops.
        page.controller.pause();
        assertTrue(page.shadow().wasOnPauseCalled());
        ValueCallback<String> last = page.shadow().getLastEvaluatedJavascriptCallback();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertSame(last, page.shadow().getLastEvaluatedJavascriptCallback());
        // Stop clears keep-screen-on.
        page.controller.stop();
        assertFalse(page.stage().getKeepScreenOn());
        // Resume restarts sampling: a new script is evaluated within 3 s.
        page.controller.start().resume();
        assertTrue(page.shadow().wasOnResumeCalled());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNotSame(last, page.shadow().getLastEvaluatedJavascriptCallback());
        // After sample 1, a configuration change sets the bar appearance again from the page state
        // and clears the light status-bar flag set by hand.
        page.answer("1");
        WindowInsetsController bars = page.activity.getWindow().getInsetsController();
        int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
        bars.setSystemBarsAppearance(light, light);
        page.activity.onConfigurationChanged(page.activity.getResources().getConfiguration());
        assertEquals(0, bars.getSystemBarsAppearance() & light);
        Mic mic = new Mic("https://verses.example");
        page.chrome().onPermissionRequest(mic);
        WebView web = page.web();
        // Destroy denies a microphone request that is still waiting and destroys the WebView.
        page.controller.pause().stop().destroy();
        assertTrue(mic.denied);
        assertTrue(shadowOf(web).wasDestroyCalled());
    }
}

