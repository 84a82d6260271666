// Stand-in for the host framework's HTTP helper, doing real HTTP with HttpURLConnection. The
// system property stubs.server (for example http://localhost:8080) sends every request to that
// address in place of the URL's scheme and host; unset, the URL is used as it is.
package com.mob.tools.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.UUID;

public class NetworkHelper {
	/**
	 * This class carries nothing, and every method here ignores its timeOut argument, so the
	 * default timeouts of HttpURLConnection apply; in MobTools it holds read and connection
	 * timeouts that the helper sets on the connection.
	 */
	public static class NetworkTimeOut {
	}

	public String httpGet(String url, ArrayList<KVPair<String>> values, ArrayList<KVPair<String>> headers,
			NetworkTimeOut timeOut) throws Throwable {
		String query = form(values);
		HttpURLConnection conn = open(query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query, headers);
		return new String(read(conn), StandardCharsets.UTF_8);
	}

	/** A form post, or a multipart one with the file as part "file" when a file is given. */
	public String httpPost(String url, ArrayList<KVPair<String>> values, KVPair<String> file,
			ArrayList<KVPair<String>> headers, NetworkTimeOut timeOut) throws Throwable {
		HttpURLConnection conn = open(url, headers);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (file == null) {
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			body.write(form(values).getBytes(StandardCharsets.UTF_8));
		} else {
			String boundary = UUID.randomUUID().toString();
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			StringPart fields = new StringPart();
			if (values != null) {
				for (KVPair<String> kv : values) {
					fields.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + kv.name
							+ "\"\r\n\r\n" + kv.value + "\r\n");
				}
			}
			fields.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.name
					+ "\"; filename=\"" + Paths.get(file.value).getFileName()
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
			body.write(fields.toString().getBytes(StandardCharsets.UTF_8));
			body.write(Files.readAllBytes(Paths.get(file.value)));
			body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		}
		send(conn, body.toByteArray());
		return new String(read(conn), StandardCharsets.UTF_8);
	}

	/** Posts the body's text with the given headers and hands the reply to the callback. */
	public void rawPost(String url, ArrayList<KVPair<String>> headers, StringPart body,
			RawNetworkCallback callback, NetworkTimeOut timeOut) throws Throwable {
		HttpURLConnection conn = open(url, headers);
		send(conn, body.toString().getBytes(StandardCharsets.UTF_8));
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		try {
			callback.onResponse(in);
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	private static HttpURLConnection open(String url, ArrayList<KVPair<String>> headers) throws Throwable {
		String server = System.getProperty("stubs.server");
		if (server != null) {
			url = url.replaceFirst("^[a-zA-Z]+://[^/?#]+", server);
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (headers != null) {
			for (KVPair<String> kv : headers) {
				conn.setRequestProperty(kv.name, kv.value);
			}
		}
		return conn;
	}

	private static void send(HttpURLConnection conn, byte[] body) throws Throwable {
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body);
		}
	}

	/** The reply body, whatever the status. */
	private static byte[] read(HttpURLConnection conn) throws Throwable {
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		if (in == null) {
			return new byte[0];
		}
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	private static String form(ArrayList<KVPair<String>> values) throws Throwable {
		StringBuilder sb = new StringBuilder();
		if (values != null) {
			for (KVPair<String> kv : values) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(kv.name, "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(kv.value), "UTF-8"));
			}
		}
		return sb.toString();
	}
}
