/*
 * Runs Transfers' downloads against a local HTTPS server posing as the site. Each test starts with
 * HOME open and calls the WebView's download listener. Transfers checks the address and size, then
 * opens the create-document screen under Transfers.SAVE. Once that screen answers, it copies the
 * file from the site over HTTPS with the WebView's cookies, or out of a page blob through
 * evaluated scripts, and a toast ends the transfer. save() plays both the screen's answer and the
 * page's script answers, and polls until that toast appears.
 */
package de.brinevan.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TransfersTest {
    // The site's file server: stubs/hosts sends verses.example to this machine, and the JVM trusts
    // the certificate made here.
    private final MockWebServer site = new MockWebServer();
    /**
     * Started and finished at HOME before each test, so downloads come from an idle page.
     */
    private Page page;

    @Before
    public void setUp() throws Exception {
        // The certificate names verses.example and the default SSL factory trusts it, so
        // HttpsURLConnection accepts the mock server. Port 443 matches the only port Site.trusted
        // accepts.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("verses.example").build();
        site.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        site.start(InetAddress.getByName("127.0.0.1"), 443);
        page = new Page(Intent.ACTION_MAIN);
        page.finish(0);
    }

    @After
    public void tearDown() throws Exception {
        // Shutting down frees port 443 for the next test's server.
        site.shutdown();
    }

    private void download(String url, long size) {
        // The Content-Disposition value names ayet.pdf, and size is the content length that
        // Transfers' checks see.
        page.shadow().getDownloadListener().onDownloadStart(url, "agent", "attachment; filename=\"ayet.pdf\"", "application/pdf", size);
    }

    // Answers the create-document screen with the given document and returns the toast that ends the
    // transfer; meanwhile the page answers each script that Transfers runs with blob's answer.
    private String save(ByteArrayOutputStream document, Function<String, String> blob) throws Exception {
        ShadowActivity.IntentForResult screen = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(Transfers.SAVE, screen.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, screen.intent.getAction());
        Uri output = Uri.parse("content://documents/ayet.pdf");
        // The shadow resolver hands this stream to whatever opens the output URI, so the written
        // bytes land in document.
        shadowOf(page.activity.getContentResolver()).registerOutputStream(output, document);
        shadowOf(page.activity).receiveResult(screen.intent, Activity.RESULT_OK, new Intent().setData(output));
        ValueCallback<String> answered = page.shadow().getLastEvaluatedJavascriptCallback();
        // Up to 500 rounds of 10 ms, about 5 s. Each round drains the main looper and answers
        // every new script callback exactly once, comparing it by identity with the last one
        // answered.
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            ValueCallback<String> next = page.shadow().getLastEvaluatedJavascriptCallback();
            if (next != null && next != answered) {
                answered = next;
                next.onReceiveValue(blob.apply(page.script()));
            }
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void siteFileIsSavedIntoTheChosenDocument() throws Exception {
        // The cookie set for HOME must travel with the site request, as checked below.
        CookieManager.getInstance().setCookie(Site.HOME, "oturum=42");
        site.enqueue(new MockResponse().setBody("Fatiha"));
        download(Site.HOME + "dosyalar/ayet.pdf", 6);
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        assertEquals("Dosya kaydedildi.", save(document, null));
        assertEquals("Fatiha", document.toString(StandardCharsets.UTF_8));
        RecordedRequest request = site.takeRequest();
        assertEquals("/dosyalar/ayet.pdf", request.getPath());
        assertEquals("oturum=42", request.getHeader("Cookie"));
    }

    @Test
    public void oversizedOffSiteAndSecondDownloadsAreRefused() {
        // (100L << 20) + 1 is 104,857,601 bytes, one past 100 MB, so the size toast appears.
        download(Site.HOME + "buyuk.zip", (100L << 20) + 1);
        assertEquals("Dosya 100 MB sınırını aşıyor.", ShadowToast.getTextOfLatestToast());
        download("https://other.example/ayet.pdf", 6);
        assertEquals("Bu dosya uygulamada açılamıyor.", ShadowToast.getTextOfLatestToast());
        // Neither refused download opened the save screen.
        assertNull(shadowOf(page.activity).peekNextStartedActivityForResult());
        // The first download is still waiting for its save screen, so the second is refused.
        download(Site.HOME + "a.pdf", 6);
        download(Site.HOME + "b.pdf", 6);
        assertEquals("Önce devam eden indirmeyi tamamla.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void redirectFailsTheDownload() throws Exception {
        // A 302 is not followed: the site sees one request only, nothing is written and the
        // failure toast appears.
        site.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", Site.HOME + "ayet.pdf"));
        download(Site.HOME + "eski.pdf", -1);
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        assertEquals("Dosya kaydedilemedi. Lütfen yeniden dene.", save(document, null));
        assertEquals(1, site.getRequestCount());
        assertEquals(0, document.size());
    }

    @Test
    public void pageBlobIsCopiedOutOfThePage() throws Exception {
        download("blob:" + Site.HOME + "1f2e", 6);
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        // Answers by script: the size query gets 6, the sliced read gets "1", and every other
        // script gets the quoted base64 chunk that becomes the six bytes checked below.
        assertEquals("Dosya kaydedildi.", save(document, script -> script.contains("o.b.size") ? "6"
                : script.contains("readAsDataURL(o.b.slice(0,6))") ? "1" : "\"RmF0aWhh\""));
        assertEquals("Fatiha", document.toString(StandardCharsets.UTF_8));
    }

    @Test
    public void blobLinkOpenedByThePageReachesTheSaveScreen() {
        // The blob link is consumed, a fetch script naming the blob runs in the page, and the save
        // screen opens.
        assertTrue(page.client().shouldOverrideUrlLoading(page.web(), Page.request("blob:" + Site.HOME + "1f2e", true)));
        assertTrue(page.script().contains("fetch(") && page.script().contains("1f2e"));
        assertEquals(Transfers.SAVE, shadowOf(page.activity).getNextStartedActivityForResult().requestCode);
    }
}
