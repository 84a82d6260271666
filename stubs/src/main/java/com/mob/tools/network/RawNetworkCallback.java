// Stand-in for the host framework's tools: what reads a raw reply.
package com.mob.tools.network;

import java.io.InputStream;

public interface RawNetworkCallback {
	void onResponse(InputStream input) throws Throwable;
}
