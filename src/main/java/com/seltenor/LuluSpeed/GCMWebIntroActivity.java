/*
 * Loads the page from GCMCommonUtilities.getDefaultURL into a WebView that fills the screen; the
 * app opens it when it starts after a push.
 */
package com.seltenor.LuluSpeed;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * アプリ内ブラウザ（PUSHからの起動時）
 *
 */
public class GCMWebIntroActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView webView = new WebView(this);
		// リンク先もアプリ内で表示
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(GCMCommonUtilities.getDefaultURL());
	}
}
