// Stand-in for the host framework: the sign-in screen's WebView client, with what the helper
// gives it.
package cn.sharesdk.framework.authorize;

import android.webkit.WebViewClient;

public abstract class b extends WebViewClient {
	protected WebAuthorizeActivity activity;
	protected String redirectUri;
	protected AuthorizeListener listener;

	public b(WebAuthorizeActivity activity) {
		this.activity = activity;
		this.redirectUri = activity.getHelper().getRedirectUri();
		this.listener = activity.getHelper().getAuthorizeListener();
	}

	protected abstract void onComplete(String url);
}
