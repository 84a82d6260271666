// Stand-in for the host framework's authorize helper: it keeps the sign-in listener and starts
// the sign-in screen, which asks it for the URL, redirect and WebView client.
package cn.sharesdk.framework;

import android.content.Intent;

import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.WebAuthorizeActivity;

public abstract class e {
	private final Platform platform;
	private AuthorizeListener listener;

	public e(Platform platform) {
		this.platform = platform;
	}

	public Platform getPlatform() {
		return platform;
	}

	public AuthorizeListener getAuthorizeListener() {
		return listener;
	}

	/** The platform's id. */
	public int b() {
		return platform.getPlatformId();
	}

	/** Starts the sign-in screen. */
	public void b(AuthorizeListener listener) {
		this.listener = listener;
		WebAuthorizeActivity.helper = this;
		Intent intent = new Intent(ShareSDK.context, WebAuthorizeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ShareSDK.context.startActivity(intent);
	}

	public abstract String getAuthorizeUrl();

	public abstract String getRedirectUri();

	public abstract cn.sharesdk.framework.authorize.b getAuthorizeWebviewClient(WebAuthorizeActivity activity);
}
