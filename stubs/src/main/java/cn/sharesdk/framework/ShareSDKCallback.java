// Stand-in for the host framework: a callback with one value.
package cn.sharesdk.framework;

public interface ShareSDKCallback<T> {
	void onCallback(T value);
}
