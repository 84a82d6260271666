/*
 * A WebView client for the authorization page. Once a URL begins with the redirect URI, it closes
 * the activity, reads the code from the query and exchanges it for a token on a background thread.
 * The token fields are then delivered to listener as a Bundle. Navigation outside the note
 * service's oauth path is blocked.
 */
package cn.sharesdk.youdao;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;

import cn.sharesdk.framework.authorize.WebAuthorizeActivity;

import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.ResHelper;

import java.util.HashMap;
import java.util.Map;

public class YouDaoAuthorizeClient extends cn.sharesdk.framework.authorize.b {

	/**
	 * Both page callbacks can see the same redirect, and this flag ensures onComplete handles it
	 * only once.
	 */
	private boolean completed;

	public YouDaoAuthorizeClient(WebAuthorizeActivity activity) {
		super(activity);
	}

	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (url.startsWith(redirectUri)) {
			view.stopLoading();
			activity.finish();
			onComplete(url);
		} else if (!url.startsWith("https://note.youdao.com/oauth")) {
			return;
		} else {
			super.onPageStarted(view, url, favicon);
		}
	}

	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// This check ignores case, unlike onPageStarted. Returning true for other hosts stops the
		// WebView from leaving the oauth pages.
		if (url.toLowerCase().startsWith(redirectUri.toLowerCase())) {
			view.stopLoading();
			activity.finish();
			onComplete(url);
			return true;
		} else if (url.startsWith("https://note.youdao.com/oauth")) {
			return super.shouldOverrideUrlLoading(view, url);
		} else {
			return true;
		}
	}

	protected void onComplete(String url) {
		if (completed)
			return;
		completed = true;
		// 提取url参数
		final Bundle values = ResHelper.urlToBundle(url);
		// An "error" parameter or a missing "code" ends with onError and no token request.
		if (values.containsKey("error")) {
			String error = values.getString("error");
			// 取消授权的具体操作
			if (listener != null) {
				listener.onError(new Throwable(error));
			}
		} else if (!values.containsKey("code")) {
			// 数据不合理时需要进行的操作
			if (listener != null) {
				listener.onError(new Throwable());
			}
		} else {
			final String code = values.getString("code");
			// The exchange makes a blocking HTTP call, which Android does not allow on the main
			// thread, so it runs on a new thread.
			new Thread() {
				public void run() {
					YouDaoApi api = YouDaoApi.getInstance(activity.getHelper().getPlatform());
					try {
						String response = api.requestAccessToken(code);
						parseTokenResponse(response);
					} catch (Throwable e) {
						if (listener != null) {
							listener.onError(e);
						}
					}
				}
			}.start();
		}
	}

	private void parseTokenResponse(String response) {
		Hashon hashon = new Hashon();
		HashMap<String, Object> token = hashon.fromJson(response);
		// Either token key counts as success, and every field is passed on as a string.
		if (token.containsKey("accessToken") || token.containsKey("access_token")) {
			Bundle bundle = new Bundle();
			for (Map.Entry<String, Object> kv : token.entrySet()) {
				bundle.putString(kv.getKey(), String.valueOf(kv.getValue()));
			}
			if (listener != null) {
				listener.onComplete(bundle);
			}
		} else {
			// 数据不合理时需要进行的操作
			if (listener != null) {
				listener.onError(new Throwable());
			}
		}
	}

}
