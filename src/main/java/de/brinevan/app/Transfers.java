/*
 * Saves files that the page offers, either https URLs on the own host or blob URLs created by the
 * page, into a document the user picks. onDownloadStart and requestBlob lead to begin, which
 * records the pending URL and, for blobs, starts fetching the blob into a uniquely named window
 * property. It then opens the system create-document screen with request code SAVE. saveTo takes
 * the Uri chosen there and copies the data on a single worker thread. Blobs are pulled in base64
 * blocks through readJS. finish is then posted back to the UI thread to clear state and show a
 * toast. Only one transfer runs at a time, and close stops all further work.
 */
package de.brinevan.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class Transfers implements DownloadListener {
	static final int SAVE = 16;
	/**
	 * 100 MiB, i.e. 104,857,600 bytes, enforced on declared and actual size.
	 */
	private static final long LIMIT = 100L << 20;
	/**
	 * 196,608 bytes per blob block; its base64 form is 262,144 characters.
	 */
	private static final int BLOCK = 192 * 1024;
	private final Activity host;
	private final WebView view;
	private final ExecutorService io = Executors.newSingleThreadExecutor();
	private final Handler ui = new Handler(Looper.getMainLooper());
	/**
	 * Volatile because the worker thread reads it in its copy loops.
	 */
	private volatile boolean closed;
	/**
	 * pending is non-null from begin until finish and blocks a second transfer; slot names the
	 * window property holding the fetched blob.
	 */
	private String pending, slot;

	Transfers(Activity host, WebView view) { this.host = host; this.view = view; }

	@Override
	public void onDownloadStart(String value, String agent, String disposition, String type, long size) {
		if (!Site.trusted(view.getUrl()) || closed) return;
		// A size of -1 (unknown) passes here and is checked again while copying.
		if (size > LIMIT) { info("Dosya 100 MB sınırını aşıyor."); return; }
		if (!Site.trusted(value) && !isBlob(value)) { info("Bu dosya uygulamada açılamıyor."); return; }
		begin(value, URLUtil.guessFileName(isBlob(value) ? Site.HOME + "dosya" : value, disposition, type), type);
	}

	void requestBlob(String value, String name) {
		if (!isBlob(value) || !Site.trusted(view.getUrl())) return;
		begin(value, name, "application/octet-stream");
	}

	private void begin(String value, String proposed, String type) {
		// Refuses to start while another transfer is still pending.
		if (closed || pending != null) { info("Önce devam eden indirmeyi tamamla."); return; }
		pending = value;
		if (isBlob(value)) {
			// Fetch the blob in the page now so it is ready once a target file is chosen.
			slot = "kaBlob" + Long.toHexString(System.nanoTime());
			// JSONObject.quote embeds the URL as a JS string literal. The page object ends up with
			// either b (the blob) or error.
			view.evaluateJavascript("window." + slot + "={};(function(o){fetch(" + JSONObject.quote(value) + ").then(function(r){if(!r.ok)throw Error();return r.blob()}).then(function(b){o.b=b}).catch(function(){o.error=true})})(window." + slot + ")", null);
		}
		// Replaces control characters, path and reserved characters, and the bidi
		// embedding/override marks U+202A to U+202E with underscores.
		String name = proposed.replaceAll("[\\p{Cntrl}\\\\/:*?\"<>|\\u202a-\\u202e]", "_").trim();
		if (name.isEmpty() || name.startsWith(".")) name = "dosya";
		// Keeps the last 160 characters so the extension survives; a 200-character name keeps
		// characters 40 to 199.
		if (name.length() > 160) name = name.substring(name.length() - 160);
		if (type == null || !type.matches("[a-zA-Z0-9._+-]+/[a-zA-Z0-9._+-]+")) type = "application/octet-stream";
		Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
			.setType(type).putExtra(Intent.EXTRA_TITLE, name);
		try {
			host.startActivityForResult(i, SAVE);
		} catch (ActivityNotFoundException e) {
			// finish clears pending so a later download can still start.
			finish("Dosya kaydetme ekranı açılamadı.");
		}
	}

	void saveTo(Uri output) {
		if (closed || pending == null) return;
		// A null Uri (cancelled picker) clears state silently.
		if (output == null || !"content".equals(output.getScheme())) { finish(null); return; }
		if (!Site.trusted(view.getUrl())) { finish("Dosya bağlantısının süresi doldu."); return; }
		// The cookie is read here on the calling thread for the exact URL; blobs need none.
		String value = pending, cookie = isBlob(value) ? null : CookieManager.getInstance().getCookie(value);
		String agent = view.getSettings().getUserAgentString();
		io.execute(() -> {
			String message;
			// Any exception, including a timeout or an interrupt from close, becomes the failure
			// message.
			try (OutputStream out = new BufferedOutputStream(host.getContentResolver().openOutputStream(output, "w"))) {
				if (isBlob(value)) writeBlob(out);
				else writeHTTPS(value, cookie, agent, out);
				message = "Dosya kaydedildi.";
			} catch (Exception e) {
				message = "Dosya kaydedilemedi. Lütfen yeniden dene.";
			}
			String result = message;
			// Posted so finish runs on the UI thread; close drops it if still queued.
			ui.post(() -> finish(result));
		});
	}

	private void writeHTTPS(String value, String cookie, String agent, OutputStream out) throws Exception {
		if (!Site.trusted(value)) throw new IOException();
		HttpsURLConnection connection = (HttpsURLConnection) new URL(value).openConnection();
		// Redirects are not followed, so the response must come from the checked URL.
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(15_000);
		connection.setReadTimeout(30_000);
		connection.setUseCaches(false);
		connection.setRequestProperty("User-Agent", agent);
		if (cookie != null) connection.setRequestProperty("Cookie", cookie);
		try {
			// Only a 200 is accepted; an unknown length (-1) passes and the loop below counts
			// instead.
			if (connection.getResponseCode() != 200 || connection.getContentLengthLong() > LIMIT) throw new IOException();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[32 * 1024];
				long total = 0;
				for (int n; (n = in.read(buffer)) != -1;) {
					total += n;
					// Checked per chunk so close or an oversized stream aborts mid-copy.
					if (closed || total > LIMIT) throw new IOException();
					out.write(buffer, 0, n);
				}
			}
		} finally {
			connection.disconnect();
		}
	}

	// Runs a script on the UI thread and waits for its JSON result.
	private String readJS(String script) throws Exception {
		// Must run off the UI thread; get would otherwise block the thread that has to run the
		// posted script.
		if (closed) throw new IOException();
		CompletableFuture<String> done = new CompletableFuture<>();
		ui.post(() -> {
			// Completing with "null" when closed or navigated away makes the call fail below.
			if (closed || !Site.trusted(view.getUrl())) { done.complete("null"); return; }
			view.evaluateJavascript(script, done::complete);
		});
		String value = done.get(12, TimeUnit.SECONDS);
		// evaluateJavascript returns JSON, so a JS null or undefined arrives as the string "null".
		if (value == null || "null".equals(value)) throw new IOException();
		return value;
	}

	// Copies the blob out of the page block by block as base64.
	private void writeBlob(OutputStream out) throws Exception {
		String reference = "window." + slot;
		long size = -1;
		// Polls up to 80 times, 100 ms apart. -1 means the fetch is still running; null means it
		// failed, and readJS then throws.
		for (int i = 0; i < 80 && size < 0; i++) {
			size = Long.parseLong(readJS("(function(o){return !o||o.error?null:o.b?o.b.size:-1})(" + reference + ")"));
			if (size < 0) Thread.sleep(100);
		}
		if (size < 0 || size > LIMIT) throw new IOException();
		// size is at most LIMIT, so int offsets suffice. Example: 400,000 bytes gives blocks
		// [0,196608), [196608,393216) and [393216,400000).
		for (int start = 0; start < size; start += BLOCK) {
			int end = (int) Math.min(size, start + BLOCK);
			// Clears o.data first so the poll below cannot read the previous block's data.
			readJS("(function(o){o.data=null;var r=new FileReader();r.onload=function(){o.data=r.result.split(',')[1]};r.onerror=function(){o.error=true};r.readAsDataURL(o.b.slice(" + start + "," + end + "));return 1})(" + reference + ")");
			String quoted = "";
			// The result is JSON-quoted, so an empty not-yet-ready value is the two-character
			// "\"\""; three or more characters means data arrived.
			for (int i = 0; i < 100 && quoted.length() < 3; i++) {
				Thread.sleep(22);
				quoted = readJS("(function(o){return !o||o.error?null:o.data||''})(" + reference + ")");
			}
			if (quoted.length() < 3 || quoted.length() > BLOCK * 2) throw new IOException();
			// Strips the JSON quotes and undoes the "\/" escape, the only escape base64 text can
			// get.
			byte[] block = Base64.decode(quoted.substring(1, quoted.length() - 1).replace("\\/", "/"), Base64.DEFAULT);
			// A short or long block means the read went wrong, so the copy aborts.
			if (block.length != end - start) throw new IOException();
			out.write(block);
		}
	}

	private void info(String value) {
		if (!closed) Toast.makeText(host, value, Toast.LENGTH_SHORT).show();
	}

	private void finish(String value) {
		if (closed) return;
		// Removes the page-held blob only while the page is still on the own host.
		if (slot != null && Site.trusted(view.getUrl()))
			view.evaluateJavascript("delete window." + slot, null);
		pending = null;
		slot = null;
		// A null message ends the transfer without a toast.
		if (value != null) info(value);
	}

	void close() {
		closed = true;
		// shutdownNow interrupts the worker, so a blocked readJS wait or sleep ends early.
		io.shutdownNow();
		ui.removeCallbacksAndMessages(null);
	}

	static boolean isBlob(String value) {
		// Matches only blob URLs created by pages on the home origin.
		return value != null && value.startsWith("blob:" + Site.HOME);
	}
}
