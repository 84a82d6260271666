// Stand-in for the host framework's log.
package cn.sharesdk.framework.utils;

public class SSDKLog {
	private static final SSDKLog log = new SSDKLog();

	public static SSDKLog b() {
		return log;
	}

	public void c(String format, Object... args) {
		System.out.println(String.format(format, args));
	}
}
