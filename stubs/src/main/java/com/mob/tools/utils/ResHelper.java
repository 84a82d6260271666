// Stand-in for the host framework's tools: a URL's query as a Bundle.
package com.mob.tools.utils;

import android.net.Uri;
import android.os.Bundle;

public class ResHelper {
	public static Bundle urlToBundle(String url) {
		Bundle values = new Bundle();
		Uri uri = Uri.parse(url);
		for (String name : uri.getQueryParameterNames()) {
			values.putString(name, uri.getQueryParameter(name));
		}
		return values;
	}
}
