package cn.sharesdk.youdao;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.authorize.WebAuthorizeActivity;

import noteserver.NoteServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start: plays the host app's part, against the note server replacement, and runs every use
 * in turn. Run it with: mvn -q test -Dtest=YouDaoExample
 */
@RunWith(RobolectricTestRunner.class)
public class YouDaoExample {

	/** A listener that prints every result and keeps it for whoever waits on it. */
	static class Results implements PlatformActionListener {
		final LinkedBlockingQueue<Object[]> heard = new LinkedBlockingQueue<Object[]>();

		public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
			System.out.println("onComplete(" + action + ") " + res);
			heard.add(new Object[] { "onComplete", action, res });
		}

		public void onError(Platform platform, int action, Throwable t) {
			System.out.println("onError(" + action + ") " + t.getMessage());
			heard.add(new Object[] { "onError", action, t });
		}

		public void onCancel(Platform platform, int action) {
			System.out.println("onCancel(" + action + ")");
			heard.add(new Object[] { "onCancel", action, null });
		}

		/** The next result: what was heard, the action, and the reply or the error. */
		Object[] next() throws InterruptedException {
			Object[] result = heard.poll(10, TimeUnit.SECONDS);
			if (result == null) {
				throw new AssertionError("no result within 10 seconds");
			}
			return result;
		}
	}

	/** Starts the note server and gives the host its context and the plug-in's local settings. */
	static NoteServer startHost(String consumerKey) throws Exception {
		NoteServer server = new NoteServer("app-key", "app-secret", "alice");
		System.setProperty("stubs.server", server.address());
		ShareSDK.initSDK(RuntimeEnvironment.getApplication());
		HashMap<String, Object> settings = new HashMap<String, Object>();
		settings.put("ConsumerKey", consumerKey);
		settings.put("ConsumerSecret", "app-secret");
		settings.put("RedirectUri", "http://localhost/callback");
		settings.put("HostType", "sandbox");
		ShareSDK.setPlatformDevInfo(YouDao.NAME, settings);
		ShareSDK.setNetworkDevInfo(YouDao.NAME, null);
		return server;
	}

	/** The sign-in screen that the plug-in started, built and shown. */
	static WebAuthorizeActivity signInScreen() {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(WebAuthorizeActivity.class, started).setup().get();
	}

	static WebView webView(WebAuthorizeActivity screen) {
		return (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * The browser's part of sign-in (a WebView under Robolectric loads nothing): fetches the
	 * screen's loaded URL from the server and hands the redirect it answers to the WebView client.
	 */
	static void browse(WebAuthorizeActivity screen) throws Exception {
		WebView webView = webView(screen);
		String page = shadowOf(webView).getLastLoadedUrl();
		String server = System.getProperty("stubs.server");
		HttpURLConnection conn = (HttpURLConnection) new URL(page.replaceFirst("^[a-z]+://[^/]+", server)).openConnection();
		conn.setInstanceFollowRedirects(false);
		String redirect = conn.getHeaderField("Location");
		conn.disconnect();
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
	}

	@Test
	public void run() throws Exception {
		NoteServer server = startHost("app-key");
		try {
			YouDao youDao = new YouDao();
			Results results = new Results();
			youDao.setPlatformActionListener(results);

			System.out.println("== sign-in");
			youDao.authorize();
			browse(signInScreen());
			results.next();
			System.out.println("token: " + youDao.getDb().getToken());

			System.out.println("== share a note with text, title and a local image");
			File image = File.createTempFile("photo", ".png");
			Files.write(image.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
			Platform.ShareParams params = new Platform.ShareParams();
			params.setText("Hello from the plug-in");
			params.setTitle("First note");
			params.setImagePath(image.getPath());
			youDao.share(params);
			String path = String.valueOf(((HashMap<?, ?>) results.next()[2]).get("path"));

			System.out.println("== the signed-in user");
			youDao.showUser(null);
			results.next();

			System.out.println("== read the note back");
			youDao.customerProtocol("https://sandbox.note.youdao.com/yws/open/note/get.json?path=" + path,
					"GET", 20, null, null);
			results.next();

			System.out.println("== follow");
			youDao.followFriend("bob");
			results.next();
		} finally {
			server.stop();
		}
	}
}
