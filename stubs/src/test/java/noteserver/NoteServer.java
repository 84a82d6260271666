// Replacement of the note service's open API for the example and the tests: a small working
// server on a free loopback port, with one app (consumer key and secret) and one account. All its
// state is in memory, and every answer is computed from the request.
package noteserver;

import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NoteServer extends NanoHTTPD {
	private static final Pattern OAUTH_FIELD = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private final String consumerKey;
	private final String consumerSecret;
	private final String user;
	private final long registerTime = System.currentTimeMillis();
	private final Set<String> codes = new HashSet<String>();
	private final Set<String> tokens = new HashSet<String>();
	private final Map<String, Map<String, String>> notes = new LinkedHashMap<String, Map<String, String>>();
	private final Map<String, byte[]> resources = new HashMap<String, byte[]>();

	public NoteServer(String consumerKey, String consumerSecret, String user) throws IOException {
		super("127.0.0.1", 0);
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.user = user;
		start(SOCKET_READ_TIMEOUT, true);
	}

	/** The address to give as stubs.server. */
	public String address() {
		return "http://127.0.0.1:" + getListeningPort();
	}

	/** A stored note, or null. */
	public synchronized Map<String, String> note(String path) {
		return notes.get(path);
	}

	@Override
	public synchronized Response serve(IHTTPSession session) {
		try {
			Map<String, String> files = new HashMap<String, String>();
			if (session.getMethod() == Method.POST) {
				session.parseBody(files);
			}
			Map<String, String> params = session.getParms();
			String uri = session.getUri();
			if (uri.equals("/oauth/authorize2")) {
				return signInPage(params);
			} else if (uri.equals("/oauth/access2")) {
				return accessToken(params);
			} else if (uri.equals("/yws/open/user/get.json")) {
				return tokens.contains(params.get("oauth_token")) ? userRecord() : error(Response.Status.UNAUTHORIZED, 207, "unauthorized token");
			} else if (uri.startsWith("/yws/res/") && resources.containsKey(uri.substring(9))) {
				byte[] data = resources.get(uri.substring(9));
				return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", new ByteArrayInputStream(data), data.length);
			}
			String refused = checkOAuth(session.getHeaders().get("authorization"));
			if (refused != null) {
				return error(Response.Status.UNAUTHORIZED, 207, refused);
			} else if (uri.equals("/yws/open/note/create.json") && session.getMethod() == Method.POST) {
				return createNote(params);
			} else if (uri.equals("/yws/open/resource/upload.json") && files.containsKey("file")) {
				String id = UUID.randomUUID().toString();
				resources.put(id, Files.readAllBytes(Paths.get(files.get("file"))));
				return json(Response.Status.OK, map("url", address() + "/yws/res/" + id));
			} else if (uri.equals("/yws/open/note/get.json")) {
				Map<String, String> note = notes.get(params.get("path"));
				return note != null ? json(Response.Status.OK, note) : error(Response.Status.NOT_FOUND, 1002, "no note at " + params.get("path"));
			}
			return error(Response.Status.NOT_FOUND, 404, "no such call: " + session.getMethod() + " " + uri);
		} catch (Exception e) {
			return error(Response.Status.BAD_REQUEST, 400, String.valueOf(e));
		}
	}

	/**
	 * Answers at once with a redirect to redirect_uri carrying a single-use code, with no sign-in
	 * step, whereas a real OAuth authorization endpoint first has the user sign in and approve the
	 * app.
	 */
	private Response signInPage(Map<String, String> params) {
		String redirect = params.get("redirect_uri");
		String to;
		if (!consumerKey.equals(params.get("client_id"))) {
			to = redirect + "?error=" + encode("unknown client " + params.get("client_id"));
		} else {
			String code = UUID.randomUUID().toString();
			codes.add(code);
			to = redirect + "?code=" + code + "&state=" + encode(String.valueOf(params.get("state")));
		}
		Response response = newFixedLengthResponse(Response.Status.FOUND, MIME_PLAINTEXT, to);
		response.addHeader("Location", to);
		return response;
	}

	private Response accessToken(Map<String, String> params) {
		if (!consumerKey.equals(params.get("client_id")) || !consumerSecret.equals(params.get("client_secret"))) {
			return error(Response.Status.UNAUTHORIZED, 1013, "wrong client id or secret");
		} else if (!"authorization_code".equals(params.get("grant_type"))) {
			return error(Response.Status.BAD_REQUEST, 1014, "unsupported grant_type " + params.get("grant_type"));
		} else if (!codes.remove(params.get("code"))) {
			return error(Response.Status.BAD_REQUEST, 1017, "unknown or used code");
		}
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		return json(Response.Status.OK, map("accessToken", token));
	}

	private Response userRecord() {
		Map<String, Object> record = new LinkedHashMap<String, Object>();
		record.put("id", user);
		record.put("user", user);
		record.put("register_time", registerTime);
		return json(Response.Status.OK, record);
	}

	/** Why the OAuth header is refused, or null when it is accepted. */
	private String checkOAuth(String header) {
		if (header == null || !header.startsWith("OAuth ")) {
			return "no OAuth header";
		}
		Map<String, String> fields = new HashMap<String, String>();
		Matcher m = OAUTH_FIELD.matcher(header);
		while (m.find()) {
			fields.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
		}
		if (!tokens.contains(fields.get("oauth_token"))) {
			return "unauthorized token";
		} else if (!consumerKey.equals(fields.get("oauth_consumer_key"))) {
			return "wrong consumer key";
		} else if (fields.get("oauth_signature") == null || fields.get("oauth_signature").isEmpty()) {
			return "no signature";
		}
		return null;
	}

	private Response createNote(Map<String, String> params) {
		String content = params.get("content");
		if (content == null || content.isEmpty()) {
			return error(Response.Status.BAD_REQUEST, 1001, "content is required");
		}
		String notebook = params.containsKey("notebook") ? params.get("notebook") : "default";
		String path = "/" + notebook + "/" + (notes.size() + 1);
		Map<String, String> note = new LinkedHashMap<String, String>();
		note.put("path", path);
		for (String field : new String[] { "title", "author", "source", "notebook", "content" }) {
			if (params.containsKey(field)) {
				note.put(field, params.get(field));
			}
		}
		notes.put(path, note);
		return json(Response.Status.OK, map("path", path));
	}

	private static Map<String, Object> map(String key, Object value) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put(key, value);
		return map;
	}

	private static Response error(Response.Status status, int code, String message) {
		Map<String, Object> body = map("error", code);
		body.put("message", message);
		return json(status, body);
	}

	private static Response json(Response.Status status, Object body) {
		return newFixedLengthResponse(status, "application/json", new Gson().toJson(body));
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
