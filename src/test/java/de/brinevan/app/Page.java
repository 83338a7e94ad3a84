/*
 * Test helper: starts MainActivity as the manifest does and plays the page where the browser engine
 * would, calling the Client and Chrome callbacks and answering the scripts MainActivity runs.
 */
package de.brinevan.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

final class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    Page(String action) {
        this(Robolectric.buildActivity(MainActivity.class, intent(action)).setup());
    }

    Page(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
    }

    // The launcher's intent: MAIN with the LAUNCHER category, or a shortcut's action.
    static Intent intent(String action) {
        Intent intent = new Intent(action).setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        return Intent.ACTION_MAIN.equals(action) ? intent.addCategory(Intent.CATEGORY_LAUNCHER) : intent;
    }

    ViewGroup stage() { return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }
    WebView web() { return (WebView) stage().getChildAt(0); }
    ShadowWebView shadow() { return shadowOf(web()); }
    // The WebView sits beneath the cover, unless a crashed renderer took it away.
    ViewGroup cover() { return (ViewGroup) stage().getChildAt(stage().getChildAt(0) instanceof WebView ? 1 : 0); }
    WebViewClient client() { return shadow().getWebViewClient(); }
    WebChromeClient chrome() { return shadow().getWebChromeClient(); }
    String loaded() { return shadow().getLastLoadedUrl(); }
    String script() { return shadow().getLastEvaluatedJavascript(); }

    // Answers the last script MainActivity ran.
    void answer(String value) {
        shadow().getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        ShadowLooper.idleMainLooper();
    }

    // The last load starts and finishes; the page's clean-up script drops _ka_fresh from the address,
    // and the first state sample reads the given bit mask.
    void finish(int state) {
        String value = loaded();
        client().onPageStarted(web(), value, null);
        client().onPageCommitVisible(web(), value);
        client().onPageFinished(web(), value);
        shadow().pushEntryToHistory(value.replaceFirst("[?&]_ka_fresh=apk[a-z0-9]+", ""));
        answer("true");
        answer(String.valueOf(state));
    }

    static WebResourceRequest request(String url, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
