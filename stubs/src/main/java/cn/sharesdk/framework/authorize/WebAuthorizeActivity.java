// Stand-in for the host framework's sign-in screen: a WebView with the helper's client, loading
// the helper's authorize URL; backing out of it cancels the sign-in.
package cn.sharesdk.framework.authorize;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import cn.sharesdk.framework.e;

public class WebAuthorizeActivity extends Activity {
	/** The helper that started this screen. */
	public static e helper;

	public e getHelper() {
		return helper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.setWebViewClient(helper.getAuthorizeWebviewClient(this));
		setContentView(webView);
		webView.loadUrl(helper.getAuthorizeUrl());
	}

	@Override
	public void onBackPressed() {
		helper.getAuthorizeListener().onCancel();
		finish();
	}
}
