// Stand-in for the host framework's Platform: the members that the plug-in uses, and the host's
// entries that drive it. Written from the plug-in's calls; not the host's own code.
package cn.sharesdk.framework;

import cn.sharesdk.framework.a.b.f;
import cn.sharesdk.framework.utils.SSDKLog;

import java.util.HashMap;

public abstract class Platform {
	protected PlatformActionListener listener;
	protected final PlatformDb db = new PlatformDb();
	private int pendingAction;
	private Object pendingObject;

	public Platform() {
		initDevInfo(getName());
		if (ShareSDK.networkDevInfo(getName()) != null) {
			setNetworkDevinfo();
		}
	}

	public abstract String getName();

	public abstract int getPlatformId();

	public abstract int getVersion();

	public abstract void isClientValid(ShareSDKCallback<Boolean> callback);

	public abstract boolean hasShareCallback();

	protected abstract void initDevInfo(String platform);

	protected abstract void setNetworkDevinfo();

	protected abstract void doAuthorize(String[] permissions);

	protected abstract boolean checkAuthorize(int action, Object customObj);

	protected abstract void doShare(ShareParams params);

	protected abstract void follow(String uidOrName);

	protected abstract void timeline(int count, int page, String uidOrName);

	protected abstract void userInfor(String uid);

	protected abstract void getFriendList(int count, int page, String cursorOrName);

	protected abstract void doCustomerProtocol(String url, String method, int action,
			HashMap<String, Object> params, HashMap<String, String> files);

	protected abstract HashMap<String, Object> getFollowings(int count, int cursorOrPage, String targetAccount);

	protected abstract HashMap<String, Object> getFollowers(int count, int cursorOrPage, String targetAccount);

	protected abstract HashMap<String, Object> getBilaterals(int count, int cursorOrPage, String targetAccount);

	protected abstract HashMap<String, Object> filterFriendshipInfo(int actionID, HashMap<String, Object> res);

	protected abstract f.a filterShareContent(ShareParams s, HashMap<String, Object> res);

	public PlatformDb getDb() {
		return db;
	}

	protected String getDevinfo(String key) {
		HashMap<String, Object> info = ShareSDK.devInfo(getName());
		Object value = info == null ? null : info.get(key);
		return value == null ? null : String.valueOf(value);
	}

	protected String getNetworkDevinfo(String key, String localKey) {
		HashMap<String, Object> info = ShareSDK.networkDevInfo(getName());
		Object value = info == null ? null : info.get(key);
		return value == null ? getDevinfo(localKey) : String.valueOf(value);
	}

	/**
	 * This stub treats any stored token as valid, whereas ShareSDK's stored sign-in also lapses
	 * once its expiry time has passed.
	 */
	public boolean isAuthValid() {
		String token = db.getToken();
		return token != null && token.length() > 0;
	}

	protected void innerAuthorize(int action, Object customObj) {
		pendingAction = action;
		pendingObject = customObj;
		doAuthorize(null);
	}

	protected void afterRegister(int action, Object customObj) {
		if (checkAuthorize(pendingAction, pendingObject)) {
			run(pendingAction, pendingObject);
		}
	}

	protected void getShortLintk(String text, boolean shortLink, ShareSDKCallback<String> callback) {
		// No short-link service here: the text comes back unchanged.
		callback.onCallback(text);
	}

	// The host's entries: each checks the sign-in first, and an action asked for before it runs
	// once the sign-in completes (afterRegister).

	public void setPlatformActionListener(final PlatformActionListener l) {
		listener = new PlatformActionListener() {
			public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
				if (action == 9 && res != null) {
					f.a record = filterShareContent((ShareParams) res.get("ShareParams"), res);
					SSDKLog.b().c("share record: text=%s path=%s images=%s", record.b, record.a, record.d);
				}
				l.onComplete(platform, action, res);
			}

			public void onError(Platform platform, int action, Throwable t) {
				l.onError(platform, action, t);
			}

			public void onCancel(Platform platform, int action) {
				l.onCancel(platform, action);
			}
		};
	}

	public void authorize() {
		if (checkAuthorize(1, null)) {
			run(1, null);
		}
	}

	public void share(ShareParams params) {
		if (checkAuthorize(9, params)) {
			run(9, params);
		}
	}

	public void showUser(String uid) {
		if (checkAuthorize(8, uid)) {
			run(8, uid);
		}
	}

	public void followFriend(String uidOrName) {
		if (checkAuthorize(6, uidOrName)) {
			run(6, uidOrName);
		}
	}

	public void getTimeLine(String uidOrName, int count, int page) {
		Object[] args = { count, page, uidOrName };
		if (checkAuthorize(7, args)) {
			run(7, args);
		}
	}

	public void listFriend(int count, int page, String cursorOrName) {
		Object[] args = { count, page, cursorOrName };
		if (checkAuthorize(2, args)) {
			run(2, args);
		}
	}

	public void customerProtocol(String url, String method, int action,
			HashMap<String, Object> params, HashMap<String, String> files) {
		Object[] args = { url, method, params, files };
		if (checkAuthorize(action, args)) {
			run(action, args);
		}
	}

	@SuppressWarnings("unchecked")
	private void run(int action, Object obj) {
		Object[] a = obj instanceof Object[] ? (Object[]) obj : new Object[] { obj };
		switch (action) {
			case 1:
				if (listener != null) {
					listener.onComplete(this, 1, null);
				}
				break;
			case 2:
				getFriendList((Integer) a[0], (Integer) a[1], (String) a[2]);
				break;
			case 6:
				follow((String) a[0]);
				break;
			case 7:
				timeline((Integer) a[0], (Integer) a[1], (String) a[2]);
				break;
			case 8:
				userInfor((String) a[0]);
				break;
			case 9:
				doShare((ShareParams) a[0]);
				break;
			default:
				doCustomerProtocol((String) a[0], (String) a[1], action,
						(HashMap<String, Object>) a[2], (HashMap<String, String>) a[3]);
		}
	}

	public static class ShareParams {
		private String text;
		private String title;
		private String url;
		private String imagePath;
		private String imageUrl;
		private String address;
		private String notebook;

		public String getText() { return text; }
		public void setText(String text) { this.text = text; }
		public String getTitle() { return title; }
		public void setTitle(String title) { this.title = title; }
		public String getUrl() { return url; }
		public void setUrl(String url) { this.url = url; }
		public String getImagePath() { return imagePath; }
		public void setImagePath(String imagePath) { this.imagePath = imagePath; }
		public String getImageUrl() { return imageUrl; }
		public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
		public String getAddress() { return address; }
		public void setAddress(String address) { this.address = address; }
		public String getNotebook() { return notebook; }
		public void setNotebook(String notebook) { this.notebook = notebook; }
	}
}
