/*
 * Drives the YouDao plug-in through the host's entry points against a local NoteServer. Each test
 * that needs the network calls YouDaoExample.startHost, which also points the stubs.server
 * property at that server, so every request goes there. Results come back through one Results
 * queue that every YouDao here shares, and expect takes them strictly in the order they fired, so
 * a test must consume each result it triggers before it checks the next. Sign-in finishes only
 * when browse replays the server's redirect into the WebView client.
 */
package cn.sharesdk.youdao;

import static cn.sharesdk.youdao.YouDaoExample.browse;
import static cn.sharesdk.youdao.YouDaoExample.signInScreen;
import static cn.sharesdk.youdao.YouDaoExample.startHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.a.b.f;

import com.mob.tools.network.KVPair;

import noteserver.NoteServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Each use of the plug-in as the host stand-in drives it, against the note server replacement. */
@RunWith(RobolectricTestRunner.class)
public class YouDaoTest {
	/**
	 * Stays null in tests that never start the host, such as signingAndParameterOrder, which is
	 * why stopServer checks it first.
	 */
	private NoteServer server;
	private final YouDaoExample.Results results = new YouDaoExample.Results();

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * A fresh instance on each call matters because the Platform constructor reads the local and
	 * network settings only once; settings changed later reach only a YouDao built after the
	 * change.
	 */
	private YouDao platform() {
		YouDao youDao = new YouDao();
		youDao.setPlatformActionListener(results);
		return youDao;
	}

	/** The next result, checked to be what and for which action; its reply or error. */
	private Object expect(String what, int action) throws Exception {
		Object[] heard = results.next();
		// Kind and action are compared as one string, for example "onComplete(9)", so a failure
		// shows both what was expected and what was heard.
		assertEquals(what + "(" + action + ")", heard[0] + "(" + heard[1] + ")");
		return heard[2];
	}

	/**
	 * The action-1 result is consumed here, so the caller's first expect sees only what the test
	 * itself triggers.
	 */
	private YouDao signedIn() throws Exception {
		server = startHost("app-key");
		YouDao youDao = platform();
		youDao.authorize();
		browse(signInScreen());
		expect("onComplete", 1);
		return youDao;
	}

	/**
	 * Each authorize starts exactly one sign-in screen, so this must be called once after every
	 * authorize to keep screens and calls paired.
	 */
	private static String loadedUrl() {
		return shadowOf(YouDaoExample.webView(signInScreen())).getLastLoadedUrl();
	}

	@Test
	public void settingsPickKeyRedirectAndHost() throws Exception {
		server = startHost("app-key");
		platform().authorize();
		assertEquals("https://sandbox.note.youdao.com/oauth/authorize2?client_id=app-key&response_type=code"
				+ "&redirect_uri=http://localhost/callback&state=state&display=mobile", loadedUrl());

		// Network settings override the local ones key by key, and host_type "1" switches from the
		// sandbox host to the main host.
		HashMap<String, Object> network = new HashMap<String, Object>();
		network.put("consumer_key", "net-key");
		network.put("consumer_secret", "net-secret");
		network.put("oauth_callback", "http://localhost/net");
		network.put("host_type", "1");
		ShareSDK.setNetworkDevInfo(YouDao.NAME, network);
		platform().authorize();
		assertEquals("https://note.youdao.com/oauth/authorize2?client_id=net-key&response_type=code"
				+ "&redirect_uri=http://localhost/net&state=state&display=mobile", loadedUrl());

		// The stub keeps the map it was given rather than a copy, so editing it here reaches the
		// next YouDao; "0" brings back the sandbox host while the network key stays.
		network.put("host_type", "0");
		platform().authorize();
		assertTrue(loadedUrl().startsWith("https://sandbox.note.youdao.com/oauth/authorize2?client_id=net-key&"));
	}

	@Test
	public void signInStoresTheServersToken() throws Exception {
		YouDao youDao = signedIn();
		// The token is checked only by its length, which pins the form of the token the server
		// issues.
		assertEquals(36, youDao.getDb().getToken().length());
		assertTrue(youDao.isAuthValid());

		HashMap<String, Object> network = new HashMap<String, Object>();
		network.put("consumer_key", "app-key");
		network.put("consumer_secret", "app-secret");
		// This callback differs from the local redirect only in letter case, and the sign-in must
		// still complete.
		network.put("oauth_callback", "http://localhost/Callback");
		ShareSDK.setNetworkDevInfo(YouDao.NAME, network);
		platform().authorize();
		browse(signInScreen());
		expect("onComplete", 1);
	}

	@Test
	public void signInErrorsAndBackingOut() throws Exception {
		server = startHost("unknown-key");
		YouDao youDao = platform();
		youDao.authorize();
		browse(signInScreen());
		// The error message is the server's own text for a key it does not know.
		assertEquals("unknown client unknown-key", ((Throwable) expect("onError", 1)).getMessage());

		// The same instance tries again; backing out reports a cancel, and neither the failed
		// attempt nor the cancelled one leaves a token behind.
		youDao.authorize();
		signInScreen().onBackPressed();
		expect("onCancel", 1);
		assertNull(youDao.getDb().getToken());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void shareNoteWithUploadedImage() throws Exception {
		YouDao youDao = signedIn();
		File image = File.createTempFile("photo", ".png");
		Files.write(image.toPath(), new byte[] { 1, 2, 3 });
		Platform.ShareParams params = new Platform.ShareParams();
		params.setText("hello");
		params.setTitle("greeting");
		params.setNotebook("work");
		params.setImagePath(image.getPath());
		youDao.share(params);
		HashMap<String, Object> res = (HashMap<String, Object>) expect("onComplete", 9);
		// The reply carries back the very ShareParams object that was shared.
		assertEquals(params, res.get("ShareParams"));

		Map<String, String> note = server.note((String) res.get("path"));
		// After the upload the plug-in writes the server's image URL into params; the note's
		// content is the text followed by an img tag with that URL.
		assertTrue(params.getImageUrl().startsWith(server.address() + "/"));
		assertEquals("hello <img src=\"" + params.getImageUrl() + "\">", note.get("content"));
		assertEquals("greeting", note.get("title"));
		assertEquals("work", note.get("notebook"));

		// The share record maps the note path to a, the text to b, and the uploaded image URL to
		// the first entry of d.
		f.a record = youDao.filterShareContent(params, res);
		assertEquals(res.get("path"), record.a);
		assertEquals("hello", record.b);
		assertEquals(params.getImageUrl(), record.d.get(0));
	}

	@Test
	public void shareErrors() throws Exception {
		YouDao youDao = signedIn();
		youDao.share(new Platform.ShareParams());
		assertEquals("Share content is null", ((Throwable) expect("onError", 9)).getMessage());

		// A token the server never issued makes the share fail with the server's code 207 in the
		// message.
		youDao.getDb().putToken("never-given");
		Platform.ShareParams params = new Platform.ShareParams();
		params.setText("hello");
		youDao.share(params);
		assertEquals("unauthorized token ,error code (207)", ((Throwable) expect("onError", 9)).getMessage());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void shareBeforeSignInRunsAfterIt() throws Exception {
		server = startHost("app-key");
		YouDao youDao = platform();
		Platform.ShareParams params = new Platform.ShareParams();
		params.setText("queued");
		// With no token, share first opens sign-in; once browse completes it, the pending share
		// runs, and the share's result is the first one the queue receives.
		youDao.share(params);
		browse(signInScreen());
		HashMap<String, Object> res = (HashMap<String, Object>) expect("onComplete", 9);
		assertEquals("queued", server.note((String) res.get("path")).get("content"));
	}

	@Test
	public void showUserStoresTheAccount() throws Exception {
		YouDao youDao = signedIn();
		youDao.showUser(null);
		expect("onComplete", 8);
		// showUser(null) asks for the signed-in user, here the "alice" that startHost gave the
		// server, and stores it as both the user id and the nickname.
		assertEquals("alice", youDao.getDb().getUserId());
		assertEquals("alice", youDao.getDb().get("nickname"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void customerProtocolPostGetAndOtherMethods() throws Exception {
		YouDao youDao = signedIn();
		String api = "https://sandbox.note.youdao.com/yws/open/note/";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("content", "by hand");
		// The action number is the caller's choice, and results come back under that same number.
		youDao.customerProtocol(api + "create.json", "POST", 30, params, null);
		String path = (String) ((HashMap<String, Object>) expect("onComplete", 30)).get("path");

		params.clear();
		params.put("path", path);
		youDao.customerProtocol(api + "get.json", "POST", 31, params, null);
		assertEquals("by hand", ((HashMap<String, Object>) expect("onComplete", 31)).get("content"));
		// The method name is matched without regard to case, so "get" sends a GET with the query
		// already in the URL.
		youDao.customerProtocol(api + "get.json?path=" + path, "get", 32, null, null);
		assertEquals("by hand", ((HashMap<String, Object>) expect("onComplete", 32)).get("content"));
		youDao.customerProtocol(api + "get.json?path=/none", "GET", 33, null, null);
		// A failing reply's JSON body ends up in the error message.
		assertTrue(((Throwable) expect("onError", 33)).getMessage().contains("\"error\":1002"));

		youDao.customerProtocol(api + "get.json", "PUT", 34, params, null);
		// A method that is neither GET nor POST sends nothing and fails with this message, leading
		// space included.
		assertEquals(" response is null", ((Throwable) expect("onError", 34)).getMessage());
	}

	@Test
	public void unsupportedActionsCancel() throws Exception {
		server = startHost("app-key");
		YouDao youDao = platform();
		// The stored token lets checkAuthorize pass without a sign-in, so each unsupported action
		// cancels at once under its own action number.
		youDao.getDb().putToken("any");
		youDao.followFriend("bob");
		expect("onCancel", 6);
		youDao.getTimeLine("bob", 10, 1);
		expect("onCancel", 7);
		youDao.listFriend(10, 1, "bob");
		expect("onCancel", 2);
		// The friendship lookups return null rather than reporting to the listener.
		assertNull(youDao.getFollowings(10, 1, "bob"));
		assertNull(youDao.getFollowers(10, 1, "bob"));
		assertNull(youDao.getBilaterals(10, 1, "bob"));
	}

	@Test
	public void signingAndParameterOrder() throws Throwable {
		YouDaoApi api = YouDaoApi.getInstance(platform());
		api.setConsumerInfo("key", "secret");
		Mac mac = Mac.getInstance("HmacSHA1");
		// The signing key is the consumer secret followed by "&" with nothing after it, and the
		// signature is the Base64 text of the HMAC-SHA1.
		mac.init(new SecretKeySpec("secret&".getBytes("UTF-8"), "HmacSHA1"));
		String expected = Base64.getEncoder().encodeToString(mac.doFinal("POST&base".getBytes("UTF-8")));
		assertEquals(expected, api.sign("POST&base"));

		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		params.add(new KVPair<String>("q", "x y"));
		params.add(new KVPair<String>("b", "1/2~"));
		// The pairs are sorted by name and their values percent-encoded: a space becomes %20 and a
		// slash %2F, while a tilde stays as it is.
		ArrayList<KVPair<String>> sorted = api.sortParams(params);
		assertEquals("b=1%2F2~", sorted.get(0).name + "=" + sorted.get(0).value);
		assertEquals("q=x%20y", sorted.get(1).name + "=" + sorted.get(1).value);
	}
}
