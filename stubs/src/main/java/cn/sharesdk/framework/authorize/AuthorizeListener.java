// Stand-in for the host framework: what the sign-in screen reports.
package cn.sharesdk.framework.authorize;

import android.os.Bundle;

public interface AuthorizeListener {
	void onComplete(Bundle values);

	void onError(Throwable e);

	void onCancel();
}
