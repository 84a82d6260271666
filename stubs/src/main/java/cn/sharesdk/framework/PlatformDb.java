// Stand-in for the host framework: a platform's stored sign-in, kept in memory.
package cn.sharesdk.framework;

import java.util.HashMap;

public class PlatformDb {
	private final HashMap<String, String> values = new HashMap<String, String>();

	public void putToken(String token) { put("token", token); }
	public String getToken() { return get("token"); }
	public void putUserId(String id) { put("userID", id); }
	public String getUserId() { return get("userID"); }
	public void put(String key, String value) { values.put(key, value); }
	public String get(String key) { return values.get(key); }
}
