/*
 * Connects the note service to the share framework as a platform. It loads the consumer key,
 * secret, redirect URI and host type, either from local developer info or from values supplied by
 * the server. Before authorizing or making calls, it copies them into the shared YouDaoApi
 * singleton. Authorization stores the returned token in db, and checkAuthorize loads that token
 * back into the API before later actions. Sharing turns the text and an optional image into an
 * HTML note body, creates the note, and reports the parsed response through listener; following,
 * timelines and friend lists only report a cancel.
 */
package cn.sharesdk.youdao;

import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDKCallback;
import cn.sharesdk.framework.a.b.f;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.utils.SSDKLog;

import com.mob.tools.utils.Hashon;

import java.util.HashMap;

/**
 * 有道 的平台
 *
 */
public class YouDao extends Platform {

	/** 有道 平台的名称 */
	public static final String NAME = YouDao.class.getSimpleName();

	/**
	 * Credentials and host choice for this platform; because the API object is a process-wide
	 * singleton, doAuthorize and checkAuthorize copy them into it again each time instead of
	 * relying on earlier state.
	 */
	private String consumerKey;
	private String consumerSecret;
	private String redirectUri;
	private String hostType;

	protected void initDevInfo(String platform) {
		consumerKey = getDevinfo("ConsumerKey");
		consumerSecret = getDevinfo("ConsumerSecret");
		redirectUri = getDevinfo("RedirectUri");
		hostType = getDevinfo("HostType");
	}

	/** 获取有道 平台的id */
	public int getPlatformId() {
		return 27;
	}

	/** 获取有道 平台的名称 */
	public String getName() {
		return NAME;
	}

	/** 获取有道 平台的版本 */
	public int getVersion() {
		return 1;
	}

	/**
	 * Server values override local ones. The host type is normalised: empty or "0" gives
	 * "sandbox", "1" or "2" gives "product", and anything else is kept as given. For example, " 2
	 * " trims to "2" and becomes "product". YouDaoApi.setHostType treats every value except
	 * "sandbox" as the production host.
	 */
	protected void setNetworkDevinfo() {
		String hostTypeTmp = getNetworkDevinfo("host_type", "HostType");
		if (TextUtils.isEmpty(hostTypeTmp) || "0".equals(hostTypeTmp.trim())) {
			this.hostType = "sandbox";
		} else if ("1".equals(hostTypeTmp.trim())
				|| "2".equals(hostTypeTmp.trim())) {
			this.hostType = "product";
		} else {
			this.hostType = hostTypeTmp;
		}
		this.consumerKey = getNetworkDevinfo("consumer_key", "ConsumerKey");
		this.consumerSecret = getNetworkDevinfo("consumer_secret",
				"ConsumerSecret");
		this.redirectUri = getNetworkDevinfo("oauth_callback", "RedirectUri");
	}

	/** 检测所用平台的合法性 */
	public void isClientValid(ShareSDKCallback<Boolean> callback) {
		// No installed client is needed for this platform, so validity is always reported as true.
		if (callback != null) {
			callback.onCallback(true);
		}
	}

	protected void doAuthorize(String[] permissions) {
		// Configuration is pushed before authorize because the authorize URL and the
		// code-for-token exchange both read the key, secret, redirect URI and base URL from the
		// singleton.
		final YouDaoApi api = YouDaoApi.getInstance(this);
		api.setHostType(hostType);
		api.setConsumerInfo(consumerKey, consumerSecret);
		api.setRedirectUri(redirectUri);
		api.authorize(new AuthorizeListener() {
			public void onError(Throwable e) {
				if (listener != null) {
					listener.onError(YouDao.this, 1, e);
				}
			}

			public void onComplete(Bundle values) {
				// The token may arrive under either spelling, matching the two keys
				// parseTokenResponse accepts; the camelCase key is tried first.
				String accessToken = values.getString("accessToken");
				if (TextUtils.isEmpty(accessToken))
					accessToken = values.getString("access_token");
				// The token is saved in db for later sessions and also set on the API so calls
				// made right after authorization are signed with it; then control passes to
				// afterRegister with action 1.
				db.putToken(accessToken);
				api.setAccessToken(accessToken);
				afterRegister(1, null);
			}

			public void onCancel() {
				if (listener != null) {
					listener.onCancel(YouDao.this, 1);
				}
			}
		});
	}

	protected boolean checkAuthorize(int action, Object customObj) {
		// Without a valid token, authorization is started and false tells the caller not to run
		// the action now; otherwise the stored token and configuration are loaded into the
		// singleton.
		if (!isAuthValid()) {
			innerAuthorize(action, customObj);
			return false;
		}
		final YouDaoApi api = YouDaoApi.getInstance(this);
		api.setHostType(hostType);
		api.setConsumerInfo(consumerKey, consumerSecret);
		api.setRedirectUri(redirectUri);
		api.setAccessToken(db.getToken());
		return true;
	}

	protected void doShare(final ShareParams params) {
		final String noteContent = params.getText();
		// Text is required, since createNote always sends it as the note content; empty text fails
		// with action 9 before any network work.
		if (TextUtils.isEmpty(noteContent)) {
			if (listener != null) {
				Throwable t = new Throwable("Share content is null");
				listener.onError(YouDao.this, 9, t);
			}
			return;
		}

		final YouDaoApi api = YouDaoApi.getInstance(this);
		try {
			// The rest of the share runs inside the callback on the text returned by
			// getShortLintk, which also replaces the text in params.
			getShortLintk(noteContent, false, new ShareSDKCallback<String>() {
				@SuppressWarnings({ "unchecked", "rawtypes" })
				public void onCallback(String shortLinkContent) {
					try {
						params.setText(shortLinkContent);
						String filePath = null;
						String imgHtmlTag = "";
						// 先获取本地地址
						filePath = params.getImagePath();
						// 如果url不为空，就直接使用此图片
						if (!TextUtils.isEmpty(params.getImageUrl())) {
							// An image URL takes priority and no upload happens. For example, URL
							// "u" produces the tag ` <img src="u">`, which is appended after the
							// text.
							imgHtmlTag = " <img src=\"" + params.getImageUrl()
									+ "\">";
						} else {
							// 如果本地地址不空，就调用上传图片的接口
							if (!TextUtils.isEmpty(filePath)) {
								// A local file is used only when there is no URL. The upload's
								// "url" is written back into params so filterShareContent later
								// sees it. A missing or empty "url" leaves the note as text only.
								HashMap<String, Object> uPHashMap = api.uploadFile(filePath);
								if (uPHashMap != null && uPHashMap.containsKey("url")) {
									String resrcImgStr = String.valueOf(uPHashMap.get("url"));
									if (!TextUtils.isEmpty(resrcImgStr)) {
										params.setImageUrl(resrcImgStr);
										imgHtmlTag = " <img src=\"" + resrcImgStr	+ "\">";
									}
								}
								uPHashMap = null;
							}
						}
						SSDKLog.b().c(" upload img path == %s",imgHtmlTag);

						String title = params.getTitle();
						// The address goes into createNote's author field and the URL into its
						// source field.
						String filter = params.getAddress();
						String url = params.getUrl();
						String notebook = params.getNotebook();
						shortLinkContent += imgHtmlTag;
						HashMap hashMap = api.createNote(title, shortLinkContent,filter, url, notebook);
						// A null response and a response containing "error" both fail with action
						// 9. For example, message "bad" with error "E1" gives the text "bad ,error
						// code (E1)".
						if (hashMap == null) {
							if (listener != null) {
								listener.onError(YouDao.this, 9,
										new Throwable(" response is null"));
							}
						} else if (hashMap.containsKey("error")) {
							// 捕获服务器异常<Code>
							String reson = (String) hashMap.get("message");
							String code = String.valueOf(hashMap.get("error"));
							if (listener != null) {
								reson += " ,error code ("+ code + ")";
								listener.onError(YouDao.this, 9,
										new Throwable(reson));
							}
						} else {
							// The share parameters are added to the response map so the listener
							// gets them along with the server result.
							hashMap.put("ShareParams", params);
							if (listener != null) {
								listener.onComplete(YouDao.this, 9, hashMap);
							}
						}
					} catch (Throwable t) {
						if (listener != null) {
							listener.onError(YouDao.this, 9,t);
						}
					}
				}
			});
		} catch (Throwable t) {
			// Catches anything thrown synchronously by getShortLintk itself, rather than inside
			// its callback.
			listener.onError(this, 9, t);
		}
	}

	/**
	 * Following is not supported here; it reports a cancel for action 6 instead of an error.
	 */
	protected void follow(String uidOrName) {
		if (listener != null) {
			listener.onCancel(this, 6);
		}
	}

	/**
	 * Timelines are not supported; reports a cancel for action 7.
	 */
	protected void timeline(int count, int page, String uidOrName) {
		if (listener != null) {
			listener.onCancel(this, 7);
		}
	}

	protected void userInfor(String uid) {
		try {
			// getUserInfo does not send uid; the server returns the account that owns the current
			// access token.
			HashMap<String, Object> user = YouDaoApi.getInstance(this).getUserInfo(uid);
			if (user == null) {
				if (listener != null) {
					listener.onError(this, 8,new Throwable(" response is null"));
				}
			} else if (user.containsKey("error")) {
				// 捕获服务器异常<Code>
				String reson = (String) user.get("message");
				String code = String.valueOf(user.get("error"));
				if (listener != null) {
					reson += ",error code (" + code +")";
					listener.onError(this, 8,new Throwable(reson));
				}
			} else {
				// The profile is cached in db only when no uid was asked for, that is, when the
				// caller wanted its own account.
				if (uid == null) {
					db.putUserId(String.valueOf(user.get("id")));
					db.put("nickname", String.valueOf(user.get("user")));
					db.put("snsregat", String.valueOf(user.get("register_time")));
				}
				if (listener != null) {
					listener.onComplete(this, 8, user);
				}
			}
		} catch (Throwable t) {
			if (listener != null) {
				listener.onError(this, 8, t);
			}
		}
	}

	/**
	 * Friend lists are not supported; reports a cancel for action 2.
	 */
	protected void getFriendList(int count, int page, String cursorOrName) {
		if (listener != null) {
			listener.onCancel(this, 2);
		}
	}

	protected void doCustomerProtocol(String url, String method, int action,
			HashMap<String, Object> params, HashMap<String, String> files) {
		HashMap<String, Object> res = null;
		YouDaoApi api = YouDaoApi.getInstance(this);
		try {
			// A transport failure is reported with the caller's action code and ends the method. A
			// null or empty map becomes " response is null". A map with "error" is serialised back
			// to JSON as the error message.
			res = api.request(url, method, params, files);
		} catch (Throwable t) {
			if (listener != null) {
				listener.onError(this, action, t);
			}
			return;
		}

		if (res == null || res.size() <= 0) {
			if (listener != null) {
				listener.onError(this, action, new Throwable(" response is null"));
			}
		} else {
			if (res.containsKey("error")) {
				// 捕获服务器异常<Code>
				if (listener != null) {
					String reson = new Hashon().fromHashMap(res);
					listener.onError(this, action, new Throwable(reson));
				}
			} else {
				if (listener != null) {
					listener.onComplete(this, action, res);
				}
			}
		}
	}

	/**
	 * Friendship queries are not supported; each of these four overrides returns null.
	 */
	@Override
	protected HashMap<String, Object> getFollowings(int count,
			int cursorOrPage, String targetAccount) {
		return null;
	}

	@Override
	protected HashMap<String, Object> getFollowers(int count,
			int cursorOrPage, String targetAccount) {
		return null;
	}

	@Override
	protected HashMap<String, Object> getBilaterals(int count,
			int cursorOrPage, String targetAccount) {
		return null;
	}

	@Override
	protected HashMap<String, Object> filterFriendshipInfo(int actionID,
			HashMap<String, Object> res) {
		return null;
	}

	/**
	 * Builds the share record from the text. Only when a response exists does it add the
	 * response's "path" (String.valueOf turns a missing key into "null"), the image URL (possibly
	 * the uploaded one written back in doShare) and the response itself.
	 */
	protected f.a filterShareContent(Platform.ShareParams s, HashMap<String, Object> res) {
		f.a sc = new f.a();
		sc.b = s.getText();
		if (res != null) {
			sc.a = String.valueOf(res.get("path"));
			sc.d.add(s.getImageUrl());
			sc.g = res;
		}
		return sc;
	}

	/**
	 * doShare reports success and failure through listener itself.
	 */
	public boolean hasShareCallback() {
		return true;
	}
}
