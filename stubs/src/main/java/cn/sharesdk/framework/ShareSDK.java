// Stand-in for the host framework's entry: the context, the platforms' settings, and the
// statistics service (it only logs).
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.framework.utils.SSDKLog;

import java.util.HashMap;

public class ShareSDK {
	static Context context;
	private static final HashMap<String, HashMap<String, Object>> devInfos = new HashMap<String, HashMap<String, Object>>();
	private static final HashMap<String, HashMap<String, Object>> networkDevInfos = new HashMap<String, HashMap<String, Object>>();

	public static void initSDK(Context context) {
		ShareSDK.context = context;
	}

	/** The local settings of a platform. */
	public static void setPlatformDevInfo(String platform, HashMap<String, Object> info) {
		devInfos.put(platform, info);
	}

	/** The settings that the server delivers for a platform; null when it delivers none. */
	public static void setNetworkDevInfo(String platform, HashMap<String, Object> info) {
		networkDevInfos.put(platform, info);
	}

	static HashMap<String, Object> devInfo(String platform) {
		return devInfos.get(platform);
	}

	static HashMap<String, Object> networkDevInfo(String platform) {
		return networkDevInfos.get(platform);
	}

	public static void logApiEvent(String api, int platformId) {
		SSDKLog.b().c("api event %s (platform %d)", api, platformId);
	}
}
