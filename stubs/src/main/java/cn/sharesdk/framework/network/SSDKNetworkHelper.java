// Stand-in for the host framework's network helper: the calls that name an API path and a
// platform log the event, then hand on to NetworkHelper.
package cn.sharesdk.framework.network;

import cn.sharesdk.framework.ShareSDK;

import com.mob.tools.network.KVPair;
import com.mob.tools.network.NetworkHelper;
import com.mob.tools.network.RawNetworkCallback;
import com.mob.tools.network.StringPart;

import java.util.ArrayList;

public class SSDKNetworkHelper extends NetworkHelper {
	private static final SSDKNetworkHelper instance = new SSDKNetworkHelper();

	public static SSDKNetworkHelper getInstance() {
		return instance;
	}

	public String httpGet(String url, ArrayList<KVPair<String>> values, ArrayList<KVPair<String>> headers,
			NetworkTimeOut timeOut, String api, int platformId) throws Throwable {
		ShareSDK.logApiEvent(api, platformId);
		return httpGet(url, values, headers, timeOut);
	}

	public String httpPost(String url, ArrayList<KVPair<String>> values, String api, int platformId) throws Throwable {
		ShareSDK.logApiEvent(api, platformId);
		return httpPost(url, values, null, null, null);
	}

	public String httpPost(String url, ArrayList<KVPair<String>> values, KVPair<String> file,
			ArrayList<KVPair<String>> headers, NetworkTimeOut timeOut, String api, int platformId) throws Throwable {
		ShareSDK.logApiEvent(api, platformId);
		return httpPost(url, values, file, headers, timeOut);
	}

	public void rawPost(String url, ArrayList<KVPair<String>> headers, StringPart body,
			RawNetworkCallback callback, String api, int platformId) throws Throwable {
		ShareSDK.logApiEvent(api, platformId);
		rawPost(url, headers, body, callback, null);
	}
}
