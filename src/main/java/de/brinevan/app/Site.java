/*
 * Holds the site's fixed addresses, the shortcut action names, the JavaScript snippets run inside
 * the WebView, and the URL checks that gate navigation and downloads. trusted is the base gate:
 * https on the own host only. fresh and safeReader both build on it. fresh falls back to HOME for
 * anything trusted rejects. safeReader further narrows to query-free public paths. The scripts
 * share page globals: CLEAN installs the field and submit trackers, and CHECK stores the release
 * version. STATE reads both of these when it builds its bit mask.
 */
package de.brinevan.app;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Pattern;

final class Site {
	static final String CHAT = "de.brinevan.app.CHAT";
	static final String HOME = "https://verses.example/";
	static final String LIBRARY = "de.brinevan.app.LIBRARY";
	static final String ORIGIN = "https://verses.example";
	static final String QURAN = "de.brinevan.app.QURAN";
	/**
	 * Evaluates to true when the page consumed a back press and false when the app should handle
	 * it. It tries one level at a time: an open dialog, then the chat panel's inner views before
	 * closing the panel itself, then fullscreen, then an expanded menu. Any script error also
	 * yields false.
	 */
	static final String BACK = "(function(){try{var d=document.querySelector('dialog[open]');if(d){if(d.dispatchEvent(new Event('cancel',{cancelable:true}))&&d.open)d.close();return true}var p=document.getElementById('kac-panel');if(p&&!p.hidden){var b=p.querySelector('.profile279 .x254');if(b&&b.getClientRects().length){b.click();return true;}var r=p.querySelector('.a281-host282'),s=r&&r.shadowRoot;if(s){var f=s.querySelector('.search282:not([hidden])');if(f){s.querySelector('[aria-label=\"Yorumlarda ara\"]').click();return true;}var shrink=s.querySelector('[aria-label=\"Yorumları küçült\"]');if(shrink){shrink.click();return true;}}document.dispatchEvent(new Event('ka:transition-start'));if(!p.hidden){var close=p.querySelector('.kac-close');if(close)close.click();}return true}if(document.fullscreenElement){document.exitFullscreen();return true;}var menu=document.querySelector('.ka-menu-toggle[aria-expanded=true]');if(menu){menu.click();return true;}}catch(e){}return false})()";
	/**
	 * Runs only when the page exposes a refresh config whose URL is same-origin admin-ajax and the
	 * page is visible. A reply version is kept only if it matches digits.digits.digits. It goes
	 * into window.__kaAPKRelease, which STATE prefers over the localStorage copy when setting its
	 * newer-release bit.
	 */
	static final String CHECK = "(function(){try{var cfg=window.kaReleaseRefresh;if(!cfg||!cfg.url||document.hidden)return;var u=new URL(cfg.url,location.href);if(u.origin!==location.origin||u.pathname!=='/wp-admin/admin-ajax.php')return;var opt={method:'POST',credentials:'same-origin',redirect:'error',cache:'no-store',headers:{'X-KA-Release':'1','Content-Type':'application/x-www-form-urlencoded'},body:'action=ka_release_refresh'};fetch(u.href,opt).then(function(r){if(r.ok)return r.json()}).then(function(j){var v=j&&j.success&&j.data&&j.data.version;if(typeof v==='string'&&/^\\d+\\.\\d+\\.\\d+$/.test(v))window.__kaAPKRelease=v}).catch(function(){})}catch(e){}})()";
	/**
	 * Removes the _ka_fresh parameter that fresh adds, without a reload. For non-negative nonces
	 * the base-36 suffix matches the apk[a-z0-9]+ test. The listeners are installed once per page.
	 * They record real user edits and submits, which STATE treats as busy.
	 */
	static final String CLEAN = "(function(){var u=new URL(location.href);if(/^apk[a-z0-9]+$/.test(u.searchParams.get('_ka_fresh')||'')){u.searchParams.delete('_ka_fresh');history.replaceState(history.state,'',u.href);}if(!window.__kaAndroidFields){window.__kaAndroidFields=new Set();document.addEventListener('input',function(e){var t=e.target;if(e.isTrusted&&t.matches('input:not([type=range]),textarea,select,[contenteditable=true]'))window.__kaAndroidFields.add(t)},true);document.addEventListener('submit',function(e){if(e.isTrusted&&!e.defaultPrevented)window.__kaAndroidPost=true},false);}return true;})()";
	// Returns a bit mask: 1 dark, 2 chat open, 4 voice session, 8 busy, 16 media playing, 32 newer release, 64 fullscreen.
	static final String STATE = "(function(){try{var p=document.getElementById('kac-panel'), chat=!!(p&&!p.hidden&&p.getClientRects().length),d=chat&&p.dataset.ka280Mode?p.dataset.ka280Mode:document.documentElement.dataset.mode,active=window.KALiveVoice&&window.KALiveVoice.hasSession&&window.KALiveVoice.hasSession(),media=Array.prototype.some.call(document.querySelectorAll('audio,video'),function(m){return !m.paused&&!m.ended}),busy=!!document.querySelector('dialog[open],input:focus,textarea:focus,[contenteditable=true]:focus')||!!window.__kaAndroidPost,fields=window.__kaAndroidFields;if(fields)fields.forEach(function(el){if(!el.isConnected)fields.delete(el);else if(el.value||el.isContentEditable||el.type==='file')busy=true;});var v=document.querySelector('meta[name=ka-theme-version]'),latest='';try{latest=window.__kaAPKRelease||localStorage.getItem('ka-release-version')}catch(e){}var newer=false;if(v&&latest){var a=v.content.split('.'),b=latest.split('.');for(var i=0;i<3;i++){if(+a[i]!==+b[i]){newer=+b[i]>+a[i];break}}}return (d==='dark'?1:0)|(chat?2:0)|(active?4:0)|(busy?8:0)|(media?16:0)|(newer?32:0)|(document.fullscreenElement?64:0)}catch(e){return 8}})()";
	/**
	 * Accepts only "/" or slash-terminated segments of letters, digits and . _ % ~ -, so
	 * "/buhari/" passes but "/buhari" or "/a/b.html" fails.
	 */
	private static final Pattern PUBLIC = Pattern.compile("^/(?:[\\p{L}0-9._%~-]+/)*$");

	// Only plain https URLs on the own host, without user info or backslashes.
	static boolean trusted(String value) {
		// Backslashes are rejected before parsing, since URI and browsers may treat them
		// differently.
		if (value == null || value.indexOf('\\') >= 0) return false;
		try {
			URI u = new URI(value);
			String a = u.getRawAuthority();
			return !u.isOpaque() && "https".equalsIgnoreCase(u.getScheme()) &&
					("verses.example".equalsIgnoreCase(a) || "verses.example:443".equalsIgnoreCase(a)) &&
					"verses.example".equalsIgnoreCase(u.getHost()) && u.getRawUserInfo() == null;
		} catch (Exception e) {
			// Any parse error counts as untrusted.
			return false;
		}
	}

	/**
	 * Maps a shortcut intent action to its page; an unknown or null action gives null.
	 */
	static String shortcut(String action) {
		if (CHAT.equals(action)) return "https://verses.example/?sohbet=1";
		if (QURAN.equals(action)) return "https://verses.example/kuran-ateist-meali/";
		if (LIBRARY.equals(action)) return "https://verses.example/buhari/";
		return null;
	}

	// Adds a cache-busting query parameter before any fragment.
	static String fresh(String value, long nonce) {
		if (!trusted(value)) value = HOME;
		int fragment = value.indexOf('#');
		String base = fragment < 0 ? value : value.substring(0, fragment);
		String tail = fragment < 0 ? "" : value.substring(fragment);
		return base + (base.contains("?") ? "&" : "?") + "_ka_fresh=apk" + Long.toString(nonce, 36) + tail;
	}

	static boolean safeReader(String value) {
		// Checking trusted first guarantees URI.create below cannot throw.
		if (!trusted(value)) return false;
		URI u = URI.create(value);
		// getPath is decoded and lower-cased, so "%2e%2e" and upper-case prefixes are caught by
		// the checks below.
		String p = u.getPath().toLowerCase(Locale.ROOT);
		if (!PUBLIC.matcher(p).matches() || p.contains("..") || u.getRawQuery() != null) return false;
		// startsWith also blocks longer paths, e.g. "/uyelik/" via "/uye" and "/wp-admin/" via
		// "/wp-".
		for (String s : new String[] { "/wp-", "/uye", "/giris", "/profil", "/hesap", "/hesab", "/kayit", "/oturum", "/yeni-parola", "/parola", "/cikis", "/sepet", "/siparis", "/odeme", "/sifre", "/logout", "/iletisim", "/admin" }) {
			if (p.startsWith(s)) return false;
		}
		return true;
	}
}
