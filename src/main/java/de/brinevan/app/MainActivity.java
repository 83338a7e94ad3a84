/*
 * Hosts one full-screen WebView for a single site, wrapped in a native cover for loading and error
 * states, a thin top progress bar and a pull-to-refresh pill. Loads go through navigate, which
 * checks Site.trusted, sends no-cache headers and arms a 30 second timeout. The Client callbacks
 * then move the activity between loading, ready and failed, bumping generation so late async
 * callbacks can tell they are stale. While visible, tick calls sample, which reads a page-state
 * bitmask that drives bar colours, orientation, keep-screen-on, deferred shortcuts and idle
 * reloads. Back presses, microphone access, file picking and fullscreen video are bridged between
 * page and Android, with at most one pending request of each kind.
 */
package de.brinevan.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class MainActivity extends Activity {

    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Request codes for requestPermissions and startActivityForResult. onRequestPermissionsResult
     * and onActivityResult match their answers against these.
     */
    private static final int MIC = 12, FILES = 13;
    /**
     * Fallback entry page. showError with reset, and back from the error cover, return here. The
     * Home button is hidden when lastEntry already equals it.
     */
    private static final String HOME = Site.HOME;

    /**
     * All delayed work (timeout, tick, the refresh flag reset) is posted on this handler, so
     * onDestroy can drop it with one removeCallbacksAndMessages call.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Null between discardWeb and a successful createBrowser, so every use checks it first.
     */
    private Reader web;
    private Transfers transfers;
    private FrameLayout stage;
    private LinearLayout cover;
    private ProgressBar progress;
    private TextView pull, title, sub;
    private Button retry, home;
    private View video;
    private WebChromeClient.CustomViewCallback hideVideo;

    /**
     * lastEntry is the page Retry reloads and the one tracked for restore. delayedShortcut holds a
     * launcher entry until the next sample can judge page state. chooserPage is the URL that
     * opened the file chooser.
     */
    private String lastEntry = HOME, delayedShortcut, chooserPage;
    private PermissionRequest pendingMic;
    private ValueCallback<Uri[]> pendingFiles;
    /**
     * visible spans onResume to onPause. ready becomes true in onPageFinished of the current load.
     * failed is true while the error cover is up. portrait caches the requested orientation lock.
     * scrollLater asks onPageFinished to restore restoreY. switching blocks pulls and further
     * refreshes briefly after refresh. holdBack blocks a second back press while the page's answer
     * is pending.
     */
    private boolean visible, ready, failed, portrait, scrollLater, switching, holdBack;
    // Page state bits: 1 dark, 2 chat open, 4 live voice, 8 busy, 16 media playing, 32 newer release, 64 fullscreen.
    private int state, generation, restoreY, barColor;
    /**
     * Mirrors the fullscreen argument systemBars last applied; together with barColor it lets
     * systemBars skip repeated work.
     */
    private boolean immersive;
    /**
     * All are SystemClock.elapsedRealtime readings. nextVersionCheck spaces release polls 180
     * seconds apart. lastRefresh throttles idle reloads. lastTouch is set on every touch in
     * Reader. backgroundAt is set in onStop and cleared in onResume.
     */
    private long nextVersionCheck, lastRefresh, lastTouch, backgroundAt;

    /**
     * Fires 30 seconds after armTimeout unless onPageCommitVisible, onPageFinished or showError
     * removes it first. The failed check keeps it from replacing an error that is already shown.
     */
    private final Runnable timeout = () -> {
        if (!ready && !failed && web != null) {
            web.stopLoading();
            showError("Bağlantı gecikti", "İnternet bağlantını kontrol edip tekrar dene.", false);
        }
    };
    /**
     * Polls page state about every 2.25 seconds while visible. It stops once visible is false, and
     * onResume removes any earlier copy before reposting, so only one loop runs.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!visible) return;
            sample(false);
            ui.postDelayed(this, 2250L);
        }
    };

    /**
     * Converts dp to pixels with rounding; for example, 34dp at density 2.75 gives 93.5, which
     * rounds to 94.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private int color(int id) { return getColor(id); }
    private FrameLayout.LayoutParams fill() { return new FrameLayout.LayoutParams(MATCH, MATCH); }
    /**
     * False once the activity is finishing or destroyed; toasts, dialogs and microphone grants are
     * skipped then.
     */
    private boolean alive() { return !isDestroyed() && !isFinishing(); }

    private void toast(String text) {
        if (alive()) Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        Window window = getWindow();
        // From API 30 the window draws edge to edge with transparent bars. The colour seen behind
        // the bars is the stage background that systemBars sets.
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
            window.setNavigationBarContrastEnforced(false);
        }
        stage = new FrameLayout(this);
        if (Build.VERSION.SDK_INT >= 30) {
            // Pads stage by system bars, display cutout and keyboard, so the page never sits
            // beneath them. Returning CONSUMED stops child views from applying the same insets
            // again.
            stage.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
                return WindowInsets.CONSUMED;
            });
        }
        setContentView(stage);
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33+ back arrives through the dispatcher; older versions reach the same back()
            // via onBackPressed.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        }
        setupChrome();
        // Starts with bars that match the theme (the negated bright flag is the dark argument),
        // before any page state has been sampled.
        systemBars(!getResources().getBoolean(R.bool.bright), false);
        // A saved page is reused only if it still passes Site.safeReader. Scroll restoration is
        // requested only for a positive offset, and onPageFinished applies it later.
        if (saved != null && Site.safeReader(saved.getString("document"))) {
            lastEntry = saved.getString("document");
            restoreY = saved.getInt("y");
            scrollLater = restoreY > 0;
        } else {
            // Without restorable state, an intent action that Site.shortcut maps to an entry picks
            // the first page; otherwise HOME stays.
            String first = Site.shortcut(getIntent().getAction());
            if (first != null) lastEntry = first;
        }
        // If WebView creation fails, createBrowser has already shown the error cover, so no load
        // is attempted.
        if (createBrowser()) navigate(lastEntry);
    }

    /**
     * Builds a centred label and appends it to cover, so it must run after cover exists. size is
     * in sp; the top margin is in dp.
     */
    private TextView text(String value, int size, int colorId, int topDp, boolean bold) {
        TextView view = new TextView(this);
        view.setGravity(Gravity.CENTER);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color(colorId));
        view.setLineSpacing(dp(2), 1f);
        view.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP, WRAP);
        params.topMargin = dp(topDp);
        cover.addView(view, params);
        return view;
    }

    /**
     * Builds a fixed 202x50dp button and appends it to cover. Primary buttons are filled with the
     * ink colour and get a 24dp top gap; secondary ones are transparent with a 5dp gap. The ripple
     * is translucent grey over the rounded shape.
     */
    private Button action(String value, boolean primary, View.OnClickListener click) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(value);
        button.setTextSize(15);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setTextColor(color(primary ? R.color.surface : R.color.ink));
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(15));
        shape.setColor(primary ? color(R.color.ink) : Color.TRANSPARENT);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x50_88_88_88), shape, null));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(202), dp(50));
        params.topMargin = dp(primary ? 24 : 5);
        button.setElevation(0);
        button.setOnClickListener(click);
        cover.addView(button, params);
        return button;
    }

    /**
     * Children stack in stage in add order: cover, then the progress bar, then the pull pill on
     * top. createBrowser later inserts the WebView at index 0, beneath all three.
     */
    private void setupChrome() {
        cover = new LinearLayout(this);
        cover.setGravity(Gravity.CENTER);
        cover.setOrientation(LinearLayout.VERTICAL);
        cover.setPadding(dp(20), dp(8), dp(20), dp(8));
        cover.setBackgroundColor(color(R.color.surface));
        // A clickable cover absorbs touches, so they do not reach the WebView underneath while the
        // cover is shown.
        cover.setClickable(true);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.launcher);
        cover.addView(logo, new LinearLayout.LayoutParams(dp(86), dp(86)));
        title = text("Kutsal Ayet", 26, R.color.ink, 16, true);
        title.setLetterSpacing(-0.027f);
        sub = text("Din Araştırma Merkezi", 15, R.color.soft, 4, false);
        // A polite live region lets screen readers announce the detail text when showError changes
        // it.
        sub.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        // Both buttons first recreate the WebView if discardWeb removed it, for example after a
        // renderer crash. They do nothing if creation fails again.
        retry = action("Yeniden dene", true, view -> {
            if (web == null && !createBrowser()) return;
            navigate(lastEntry);
        });
        home = action("Ana sayfa", false, view -> {
            if (web == null && !createBrowser()) return;
            navigate(HOME);
        });
        retry.setVisibility(View.GONE);
        home.setVisibility(View.GONE);
        stage.addView(cover, fill());

        // The bar is a 3dp strip pinned to the top of stage. navigate and onPageStarted show it,
        // and onProgressChanged or onPageFinished hide it.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgressTintList(ColorStateList.valueOf(color(R.color.accent)));
        progress.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        stage.addView(progress, new FrameLayout.LayoutParams(MATCH, dp(3), Gravity.TOP));

        pull = new TextView(this);
        pull.setTextColor(color(R.color.surface));
        pull.setTextSize(13);
        pull.setGravity(Gravity.CENTER);
        pull.setPadding(dp(16), dp(9), dp(16), dp(9));
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(color(R.color.ink));
        pill.setCornerRadius(dp(22));
        pull.setElevation(dp(4));
        pull.setBackground(pill);
        pull.setVisibility(View.GONE);
        FrameLayout.LayoutParams pullParams =
                new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        pullParams.topMargin = dp(12);
        stage.addView(pull, pullParams);
    }

    /**
     * Settings block file and content URLs, mixed content and script-opened windows. They allow
     * pinch zoom without on-screen controls and skip the HTTP cache, matching navigate's no-cache
     * headers. Any RuntimeException or LinkageError, such as a missing WebView provider, tears
     * down partial state, shows a resetting error and returns false.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private boolean createBrowser() {
        try {
            web = new Reader(this);
            web.setBackgroundColor(color(R.color.surface));
            web.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
            web.setHorizontalScrollBarEnabled(false);

            WebSettings settings = web.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setSafeBrowsingEnabled(true);
            settings.setGeolocationEnabled(false);
            settings.setSupportMultipleWindows(false);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setTextZoom(100);
            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setUserAgentString(settings.getUserAgentString() + " BrineVanAndroid/1.0");

            CookieManager cookies = CookieManager.getInstance();
            cookies.setAcceptCookie(true);
            cookies.setAcceptThirdPartyCookies(web, false);

            web.setWebViewClient(new Client());
            web.setWebChromeClient(new Chrome());
            // Index 0 keeps the WebView under the cover, progress bar and pull pill.
            stage.addView(web, 0, fill());
            // Transfers is bound to this WebView and serves as its download listener. discardWeb
            // closes it along with the view.
            transfers = new Transfers(this, web);
            web.setDownloadListener(transfers);
            return true;
        } catch (RuntimeException | LinkageError ignored) {
            discardWeb();
            showError("WebView açılamadı", "Android System WebView ve Chrome uygulamalarını güncelleyip tekrar dene.", true);
            return false;
        }
    }

    /**
     * Bumps generation so callbacks from the old view are ignored. Before the view is detached and
     * destroyed, it denies any pending microphone request and answers a pending file chooser with
     * null.
     */
    private void discardWeb() {
        ready = false;
        generation++;
        ui.removeCallbacks(timeout);
        destroyPending();
        if (transfers != null) {
            transfers.close();
            transfers = null;
        }
        Reader old = web;
        if (old != null) {
            web = null;
            stage.removeView(old);
            old.destroy();
        }
    }

    /**
     * Ignores URLs that Site.trusted rejects, and does nothing without a WebView. A pending scroll
     * restore survives only when the same entry is reloaded. Resetting state to 0 clears the
     * previous page's flags, so confirmNavigation and refresh are not blocked by stale bits before
     * the next sample. Cover texts and buttons are reset only while the cover is still visible, as
     * after an error.
     */
    private void navigate(String value) {
        if (!Site.trusted(value) || web == null) return;
        if (!value.equals(lastEntry)) scrollLater = false;
        lastEntry = value;
        ready = false;
        failed = false;
        generation++;
        state = 0;
        if (cover.getVisibility() == View.VISIBLE) {
            title.setText("Kutsal Ayet");
            sub.setText("Din Araştırma Merkezi");
            retry.setVisibility(View.GONE);
            home.setVisibility(View.GONE);
        }
        progress.setVisibility(View.VISIBLE);
        // A small initial value shows the bar moving before the first onProgressChanged arrives.
        progress.setProgress(6);
        // Reader pages and the chat shortcut entry are loaded in the Site.fresh form stamped with
        // the current time. onPageFinished later strips the _ka_fresh parameter from the address
        // bar again.
        String loaded = Site.safeReader(value) || value.equals(Site.shortcut(Site.CHAT))
                ? Site.fresh(value, System.currentTimeMillis()) : value;
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-cache, no-store, max-age=0");
        headers.put("Pragma", "no-cache");
        web.loadUrl(loaded, headers);
        armTimeout();
    }

    /**
     * Removing before posting keeps a single pending timeout and restarts the full 30 second
     * window.
     */
    private void armTimeout() {
        ui.removeCallbacks(timeout);
        ui.postDelayed(timeout, 30000L);
    }

    /**
     * Locks portrait only when wanted and the smallest width is under 600dp, so large screens are
     * never locked. For example, a 411dp phone locks, while an 800dp tablet stays unspecified. The
     * cached portrait flag means setRequestedOrientation runs only on a change.
     */
    private void roomOrientation(boolean wanted) {
        boolean next = wanted && getResources().getConfiguration().smallestScreenWidthDp < 600;
        if (portrait == next) return;
        portrait = next;
        setRequestedOrientation(next ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Enters the failed state. It cancels the timeout, bumps generation, closes fullscreen video,
     * releases the orientation lock and keep-screen-on, restores theme bars and shows the cover
     * with Retry. With reset, the retry target becomes HOME, which also keeps the Home button
     * hidden.
     */
    private void showError(String heading, String detail, boolean reset) {
        if (!alive()) return;
        ui.removeCallbacks(timeout);
        failed = true;
        ready = false;
        generation++;
        if (reset) lastEntry = HOME;
        roomOrientation(false);
        hideFullscreen();
        systemBars(!getResources().getBoolean(R.bool.bright), false);
        stage.setKeepScreenOn(false);
        title.setText(heading);
        sub.setText(detail);
        retry.setVisibility(View.VISIBLE);
        home.setVisibility(lastEntry.equals(HOME) ? View.GONE : View.VISIBLE);
        progress.setVisibility(View.GONE);
        pull.setVisibility(View.GONE);
        cover.setVisibility(View.VISIBLE);
    }

    /**
     * Hands non-site links to other apps only for a user gesture while visible, and only for the
     * listed schemes; anything else is dropped silently. tel opens the dialer rather than calling.
     * The other schemes are sent as BROWSABLE view intents.
     */
    private void external(Uri uri, boolean gesture) {
        if (!gesture || uri == null || !visible) return;
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!Arrays.asList("https", "http", "tel", "mailto", "sms", "whatsapp", "tg").contains(scheme)) return;
        Intent intent = new Intent("tel".equals(scheme) ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, uri);
        if (!"tel".equals(scheme)) intent.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            toast("Bağlantıyı açacak uygulama bulunamadı.");
        }
    }

    /**
     * Requires both the current page and the requesting origin to pass Site.trusted, and the
     * request to include audio capture. grantMic then grants audio alone, even if other resources
     * were also asked for.
     */
    private boolean originOK(PermissionRequest request) {
        return web != null && Site.trusted(web.getUrl()) && Site.trusted(request.getOrigin().toString())
                && Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    }

    private void grantMic(PermissionRequest request) {
        request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
    }

    /**
     * The field is cleared before deny, so pendingMic never points at a request that has already
     * been answered.
     */
    private void cancelMic() {
        PermissionRequest request = pendingMic;
        if (request != null) {
            pendingMic = null;
            request.deny();
        }
    }

    /**
     * Pending WebView requests are answered rather than dropped. A null file result tells the page
     * its chooser was cancelled.
     */
    private void destroyPending() {
        cancelMic();
        ValueCallback<Uri[]> callback = pendingFiles;
        if (callback != null) {
            pendingFiles = null;
            callback.onReceiveValue(null);
        }
    }

    /**
     * Grants only if the single result is granted and the origin check still passes now, since the
     * page may have changed during the system dialog. On denial, a false rationale flag (the
     * system will not ask again) leads to a dialog with a shortcut to app settings; otherwise a
     * short toast is shown.
     */
    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request != MIC || pendingMic == null) return;
        PermissionRequest waiting = pendingMic;
        pendingMic = null;
        if (results.length == 1 && results[0] == PackageManager.PERMISSION_GRANTED
                && originOK(waiting) && alive()) {
            grantMic(waiting);
            return;
        }
        waiting.deny();
        if (!alive()) return;
        if (results.length == 1
                && !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
            new AlertDialog.Builder(this)
                    .setTitle("Mikrofon kapalı")
                    .setMessage("Dinlemeye devam edebilirsin. Konuşmak veya sesli mesaj göndermek için uygulama izinlerinden mikrofonu açabilirsin.")
                    .setNegativeButton("Kapat", null)
                    .setPositiveButton("İzinlere git", (dialog, value) -> {
                        try {
                            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + getPackageName())));
                        } catch (ActivityNotFoundException ignored) {
                        }
                    })
                    .show();
        } else {
            toast("Mikrofon kapalı. Yayını dinleyebilirsin.");
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == FILES && pendingFiles != null) {
            ValueCallback<Uri[]> callback = pendingFiles;
            pendingFiles = null;
            Set<Uri> picked = new LinkedHashSet<>();
            // Only accept picks for the page that opened the chooser.
            if (result == Activity.RESULT_OK && data != null && web != null
                    && Site.trusted(chooserPage) && chooserPage.equals(web.getUrl())) {
                if (data.getData() != null) picked.add(data.getData());
                ClipData clip = data.getClipData();
                if (clip != null) {
                    for (int i = 0; i < clip.getItemCount() && picked.size() < 16; i++) {
                        picked.add(clip.getItemAt(i).getUri());
                    }
                }
                picked.removeIf(uri -> uri == null
                        || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                        || uri.getAuthority() == null
                        || uri.getAuthority().startsWith(getPackageName()));
            }
            callback.onReceiveValue(picked.isEmpty() ? null : picked.toArray(new Uri[0]));
        } else if (request == Transfers.SAVE && transfers != null) {
            transfers.saveTo(result == Activity.RESULT_OK && data != null ? data.getData() : null);
        }
    }

    /**
     * Fields are cleared before the callback, so a re-entrant call returns early. Keep-screen-on
     * and bars go back to what the last sampled state says: bit 4 for the screen and bit 1 for
     * dark bars.
     */
    private void hideFullscreen() {
        View active = video;
        if (active == null) return;
        stage.removeView(active);
        video = null;
        WebChromeClient.CustomViewCallback callback = hideVideo;
        hideVideo = null;
        if (callback != null) callback.onCustomViewHidden();
        stage.setKeepScreenOn((state & 4) != 0);
        systemBars((state & 1) != 0, false);
    }

    /**
     * Returns early when colour and mode match what was last applied; onConfigurationChanged
     * zeroes barColor to force a reapply. Below API 30 it sets bar colours and legacy visibility
     * flags, with light-appearance flags only for light bars. From API 30 the insets controller
     * sets appearance and hides bars behind a swipe. For example, dark true gives colour
     * 0xFF111214 and clears both light-appearance bits.
     */
    private void systemBars(boolean dark, boolean fullscreen) {
        int wanted = dark ? 0xFF_11_12_14 : 0xFF_F5_F5_F4;
        if (wanted == barColor && immersive == fullscreen) return;
        barColor = wanted;
        immersive = fullscreen;
        stage.setBackgroundColor(wanted);
        Window window = getWindow();
        if (Build.VERSION.SDK_INT < 30) {
            window.setStatusBarColor(wanted);
            window.setNavigationBarColor(wanted);
            int flags = dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            if (fullscreen) flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            window.getDecorView().setSystemUiVisibility(flags);
            return;
        }
        WindowInsetsController controller = window.getInsetsController();
        if (controller == null) return;
        int mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        controller.setSystemBarsAppearance(dark ? 0 : mask, mask);
        if (fullscreen) {
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsets.Type.systemBars());
        } else {
            controller.show(WindowInsets.Type.systemBars());
        }
    }

    /**
     * Order of handling: close fullscreen video; while a page is loading, go back in history or
     * finish; once ready, let the page handle back first through script; from the error cover, go
     * to HOME once, then finish.
     */
    private void back() {
        if (video != null) {
            hideFullscreen();
            return;
        }
        if (!failed && web != null) {
            if (holdBack) return;
            if (!ready) {
                if (web.canGoBack()) web.goBack();
                else finish();
                return;
            }
            // Stays set until the script answers, so rapid presses cannot trigger a second history
            // step meanwhile.
            holdBack = true;
            // Let the page close its own dialogs, panels and menus first; it reports true if it handled back.
            web.evaluateJavascript(Site.BACK,
                    value -> {
                // If the page did not handle back, history goes back. At the first page the task
                // moves to the background instead of finishing, so the page stays loaded. When the
                // page handled it, sampling picks up the changed panel state.
                holdBack = false;
                if (alive() && web != null && !"true".equals(value)) {
                    if (web.canGoBack()) web.goBack();
                    else moveTaskToBack(true);
                } else {
                    sample(false);
                }
            });
            return;
        }
        if (!lastEntry.equals(HOME) && web != null) navigate(HOME);
        else finish();
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * While a page is live, the shortcut waits for the next sample, so fresh state bits decide
     * whether to confirm. With no WebView, or an error showing, it loads directly.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String entry = Site.shortcut(intent.getAction());
        if (entry == null) return;
        if (web == null) {
            if (createBrowser()) navigate(entry);
        } else if (failed) {
            navigate(entry);
        } else {
            delayedShortcut = entry;
            // sample returns early unless ready and visible. The entry then waits in
            // delayedShortcut for a later sample from tick, onResume or onPageFinished.
            sample(false);
        }
    }

    /**
     * If the chat entry is requested while chat is already open (bit 2), nothing happens.
     * Otherwise it clicks a page element to open chat in place, and falls back to
     * confirmNavigation when that element is missing.
     */
    private void shortcut(String entry) {
        if (Site.shortcut(Site.CHAT).equals(entry)) {
            if ((state & 2) != 0) return;
            web.evaluateJavascript("(function(){var t=document.getElementById('ka-chat-first-paint');if(!t)return false;t.click();return true;})()",
                    value -> {
                if (!"true".equals(value) && web != null) confirmNavigation(entry);
            });
        } else {
            confirmNavigation(entry);
        }
    }

    /**
     * Mask 94 is 2+4+8+16+64: chat, live voice, busy, media and fullscreen. For example, state 1
     * (dark only) navigates at once, while state 9 (dark and busy) asks first.
     */
    private void confirmNavigation(String entry) {
        if ((state & 94) == 0) navigate(entry);
        else new AlertDialog.Builder(this)
                .setTitle("Sayfa değiştirilsin mi?")
                .setMessage("Devam eden sohbetin kesilebilir veya kaydetmediğin değişiklikler kaybolabilir.")
                .setNegativeButton("Burada kal", null)
                .setPositiveButton("Devam et", (dialog, value) -> navigate(entry))
                .show();
    }

    /**
     * Reloads the current reader page via location.replace of its Site.fresh form, so no history
     * entry is added, and remembers the scroll offset for onPageFinished. onPageStarted leaves
     * lastEntry unchanged for URLs carrying the _ka_fresh=apk marker, so the clean URL set here is
     * kept.
     */
    private void refresh() {
        if (web == null || !ready || !Site.safeReader(web.getUrl()) || video != null || (state & 94) != 0) return;
        restoreY = web.getScrollY();
        lastEntry = web.getUrl();
        scrollLater = restoreY > 0;
        switching = true;
        String fresh = Site.fresh(lastEntry, System.currentTimeMillis());
        web.evaluateJavascript("location.replace(" + JSONObject.quote(fresh) + ")", null);
        // Blocks pull gestures and repeat refreshes for 1.8 seconds while the replacement load
        // begins.
        ui.postDelayed(() -> switching = false, 1800L);
    }

    /**
     * The script returns 8 (busy) on any exception, so a failed read never permits interruption.
     * The token check drops answers that arrive after a navigation or error has bumped generation.
     * The version compare checks three dotted parts until one differs; for example, page 1.4.2
     * against latest 1.5.0 differs at index 1, 5 is greater than 4, so bit 32 is set.
     */
    private void sample(boolean refreshNow) {
        if (!alive() || web == null || !ready || !visible || failed || !Site.trusted(web.getUrl())) return;
        int token = generation;
        web.evaluateJavascript(Site.STATE,
                value -> {
            if (token != generation || web == null || !visible || !ready) return;
            int next;
            try {
                // A result that is not an integer leaves the previous state untouched.
                next = Integer.parseInt(value);
            } catch (NumberFormatException ignored) {
                return;
            }
            state = next;
            boolean voice = (state & 4) != 0;
            // Portrait is locked only while live voice (4) and open chat (2) are both set. The
            // screen stays on for live voice or fullscreen video.
            roomOrientation(voice && (state & 2) != 0);
            stage.setKeepScreenOn(voice || video != null);
            if (video == null) systemBars((state & 1) != 0, (state & 64) != 0);

            // A deferred shortcut is handled with the state just read, and this round skips the
            // release poll and reload checks.
            String waiting = delayedShortcut;
            if (waiting != null) {
                delayedShortcut = null;
                shortcut(waiting);
                return;
            }
            long now = SystemClock.elapsedRealtime();
            // At most once per 180 seconds, and only on an idle reader page, the page posts a
            // same-origin request whose reply stores a three-part version. A later sample compares
            // that version and may set bit 32.
            if (now >= nextVersionCheck && Site.safeReader(web.getUrl()) && (state & 94) == 0) {
                nextVersionCheck = now + 180000L;
                web.evaluateJavascript(Site.CHECK, null);
            }
            // Reload for a newer release only after the user has been idle for a while.
            boolean releaseReload = (state & 32) != 0 && now - lastTouch > 12000L
                    && (lastRefresh == 0 || now - lastRefresh >= 180000L);
            // refreshNow (a completed pull, or a return after over a minute away) skips the idle and
            // 180 second checks but not the mask-94 or reader checks. For example, with bit 32 set
            // and a touch 5 seconds ago, the reload waits until 12 seconds have passed without
            // input.
            if (!switching && (refreshNow || releaseReload) && (state & 94) == 0 && Site.safeReader(web.getUrl())) {
                lastRefresh = now;
                refresh();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        if (web != null) web.onResume();
        // refreshNow is true only when more than 60 seconds passed since onStop. The first tick runs
        // 1.2 seconds later, after an immediate sample.
        boolean refreshNow = backgroundAt > 0 && SystemClock.elapsedRealtime() - backgroundAt > 60000L;
        backgroundAt = 0;
        ui.removeCallbacks(tick);
        ui.postDelayed(tick, 1200L);
        sample(refreshNow);
    }

    @Override
    protected void onPause() {
        visible = false;
        ui.removeCallbacks(tick);
        if (web != null) {
            web.onPause();
            // Flushing writes session cookies to persistent storage while the app may be stopped.
            CookieManager.getInstance().flush();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        backgroundAt = SystemClock.elapsedRealtime();
        // Keep-screen-on is released in the background. The next sample after returning turns it
        // back on if live voice is still active.
        stage.setKeepScreenOn(false);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Zeroing barColor defeats systemBars' unchanged-value shortcut, so appearance is
        // reapplied after changes such as a night-mode switch.
        barColor = 0;
        systemBars((state & 1) != 0, immersive);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Saves only reader pages that finished loading. onCreate checks the saved URL again with
        // safeReader before using it.
        if (web != null && ready && Site.safeReader(web.getUrl())) {
            out.putString("document", web.getUrl());
            out.putInt("y", web.getScrollY());
        }
    }

    @Override
    protected void onDestroy() {
        visible = false;
        // Posted callbacks are dropped first, so neither timeout nor tick can touch views that
        // discardWeb is tearing down.
        ui.removeCallbacksAndMessages(null);
        hideFullscreen();
        discardWeb();
        super.onDestroy();
    }

    // WebView with a pull-down-to-refresh gesture at the top of the page.
    private final class Reader extends WebView {
        /**
         * startX and startY hold the down position. eligible means this gesture may still become a
         * pull. pulling is set once the drag passes the threshold.
         */
        private float startX, startY;
        private boolean pulling, eligible;

        Reader(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            // Every touch, pull or not, restarts the idle clock that sample checks before an
            // automatic release reload.
            lastTouch = SystemClock.elapsedRealtime();
            if (action == MotionEvent.ACTION_DOWN) {
                pulling = false;
                eligible = ready && getScrollY() == 0 && event.getY() < dp(100)
                        && Site.safeReader(getUrl()) && (state & 94) == 0 && !switching;
                startX = event.getX();
                startY = event.getY();
            }
            if (event.getPointerCount() > 1) {
                eligible = false;
                pull.setVisibility(View.GONE);
            }
            if (eligible && action == MotionEvent.ACTION_MOVE) {
                float deltaY = event.getY() - startY;
                if (!pulling && (deltaY < -dp(6) || Math.abs(event.getX() - startX) > dp(34))) {
                    eligible = false;
                }
                if (eligible && deltaY > dp(34) && !pulling) {
                    pulling = true;
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (pulling) {
                    pull.setVisibility(View.VISIBLE);
                    pull.setTranslationY(Math.min(dp(55), Math.max(0, deltaY / 3f)));
                    pull.setText(deltaY >= dp(98) ? "Yenilemek için bırak" : "Yenilemek için çek");
                }
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                pull.setVisibility(View.GONE);
                if (pulling) {
                    pulling = false;
                    if (eligible && action == MotionEvent.ACTION_UP
                            && event.getY() - startY >= dp(98)) {
                        // A release past 98dp only asks sample to refresh. sample still applies
                        // its own state and page checks, so a pull on a busy page does nothing.
                        sample(true);
                    }
                    eligible = false;
                    return true;
                }
            }
            return pulling || super.onTouchEvent(event);
        }
    }

    /**
     * Keeps main-frame navigation on pages that Site.trusted accepts, and maps load events to the
     * cover, progress bar and error state.
     */
    private final class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (!request.isForMainFrame()) return false;
            Uri uri = request.getUrl();
            String text = uri.toString();
            if (Site.trusted(text)) return false;
            if (Transfers.isBlob(text) && request.hasGesture() && transfers != null) {
                transfers.requestBlob(text, "dosya");
            } else {
                external(uri, request.hasGesture());
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (!request.isForMainFrame() || Site.trusted(request.getUrl().toString())) return null;
            return new WebResourceResponse("text/plain", "utf-8", 403, "Blocked",
                    Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        }

        @Override
        public void onPageStarted(WebView view, String value, Bitmap icon) {
            if (web != view) return;
            if (!Site.trusted(value)) {
                view.stopLoading();
                showError("Bağlantı açılamadı", "Ana sayfadan devam edebilirsin.", true);
                return;
            }
            if (!value.contains("_ka_fresh=apk")) {
                lastEntry = Site.safeReader(value) ? value : HOME;
                if (!Site.safeReader(value)) scrollLater = false;
            }
            ready = false;
            failed = false;
            generation++;
            nextVersionCheck = SystemClock.elapsedRealtime() + 180000L;
            cancelMic();
            armTimeout();
            progress.setVisibility(View.VISIBLE);
            progress.setProgress(7);
        }

        @Override
        public void onPageCommitVisible(WebView view, String value) {
            if (view == web && Site.trusted(value) && !failed) {
                ui.removeCallbacks(timeout);
                cover.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String value) {
            if (web != view || failed || !Site.trusted(value) || !Site.trusted(view.getUrl())) return;
            ui.removeCallbacks(timeout);
            ready = true;
            progress.setVisibility(View.GONE);
            cover.setVisibility(View.GONE);
            // Strips the cache-busting parameter and starts tracking edited fields and form posts.
            view.evaluateJavascript(Site.CLEAN,
                    result -> {
                // Sampling after the script runs means the first state reading already has the
                // field and post tracking installed.
                if (visible && view == web) sample(false);
            });
            if (scrollLater) {
                scrollLater = false;
                int target = restoreY;
                int token = generation;
                // The 380ms delay lets layout settle first. The jump is skipped if another load
                // began or the user has already scrolled.
                view.postDelayed(() -> {
                    if (view == web && token == generation && view.getScrollY() == 0) {
                        view.scrollTo(0, target);
                    }
                }, 380);
            }
            CookieManager.getInstance().flush();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame errors of the current view count, and only while no error is shown.
            // A failed TLS handshake also resets the retry target to HOME.
            if (web != view || !request.isForMainFrame() || failed) return;
            if (error.getErrorCode() == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) {
                showError("Güvenli bağlantı kurulamadı", "Telefonun tarihini ve internet bağlantını kontrol et.", true);
            } else {
                showError("Siteye ulaşılamadı", "İnternet bağlantını kontrol edip tekrar dene.", false);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            if (web != view || !request.isForMainFrame() || failed) return;
            // Only 5xx and 429 replace the page with the cover. Other statuses, such as 404, keep
            // the site's own error page visible.
            int code = response.getStatusCode();
            if (code >= 500 || code == 429) {
                showError("Kısa bir ara", "Site şu anda yanıt veremiyor. Biraz sonra tekrar dene.", false);
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (view == web) {
                discardWeb();
                showError("Sayfa kapandı", "Sayfayı yeniden açarak devam edebilirsin.", false);
            }
            return true;
        }
    }

    private final class Chrome extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int value) {
            // Ignored while the error cover is up, so a dying load cannot make the bar reappear.
            if (view != web || failed) return;
            progress.setProgress(value);
            if (value >= 100) progress.setVisibility(View.GONE);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            if (!visible || pendingMic != null || !originOK(request)) {
                request.deny();
                return;
            }
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                grantMic(request);
            } else {
                pendingMic = request;
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MIC);
            }
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            // WebView withdrew this request, so it is only forgotten, not denied, which frees the
            // slot for the next one.
            if (pendingMic == request) pendingMic = null;
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                FileChooserParams params) {
            if (!visible || web != view || !Site.trusted(view.getUrl()) || pendingFiles != null) {
                callback.onReceiveValue(null);
                return true;
            }
            pendingFiles = callback;
            chooserPage = view.getUrl();
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
            List<String> types = new ArrayList<>();
            for (String raw : params.getAcceptTypes()) {
                for (String item : raw.toLowerCase(Locale.ROOT).split(",")) {
                    String type = item.trim();
                    if (type.startsWith(".")) {
                        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type.substring(1));
                    }
                    if (type != null && type.matches("[a-z]+/[a-z0-9.+*-]+") && !types.contains(type)) {
                        types.add(type);
                    }
                }
            }
            intent.setType(types.size() == 1 ? types.get(0) : "*/*");
            if (types.size() > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                    params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
            try {
                startActivityForResult(intent, FILES);
            } catch (ActivityNotFoundException ignored) {
                pendingFiles = null;
                callback.onReceiveValue(null);
                toast("Dosya seçici bulunamadı.");
            }
            return true;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (video != null || web == null || !Site.trusted(web.getUrl())) {
                callback.onCustomViewHidden();
                return;
            }
            video = view;
            hideVideo = callback;
            stage.addView(view, fill());
            stage.setKeepScreenOn(true);
            systemBars(true, true);
        }

        @Override
        public void onHideCustomView() {
            hideFullscreen();
        }
    }
}
