package com.tellalor.paintify;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Stand-in for the paint server, on this machine's loopback. The app reaches it
 * through the JVM's http.proxyHost and http.proxyPort, which start() points here.
 * GET answers, as text, the address to post pictures to: this server's own.
 * POST takes Paintify's multipart form (style, frame, apikey, message, then upfile
 * or imageid) and answers the picture's 20-byte SHA-1, then the picture as JPEG.
 * It keeps each upload under its SHA-1 in hex for later imageid requests, answers
 * an unknown imageid with 404, paints nothing and checks no key.
 */
public class PaintServerStub {

	private final HttpServer mServer;
	private final Map<String, byte[]> mPictures = new ConcurrentHashMap<String, byte[]>();
	/** The fields of the last POST, upfile as its size. */
	public volatile Map<String, String> lastRequest;

	public PaintServerStub() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::handle);
	}

	/** Starts serving and points the JVM's HTTP proxy at this server. */
	public void start() {
		mServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (exchange.getRequestMethod().equals("GET")) {
				String address = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
				System.out.println("PaintServerStub: GET " + exchange.getRequestURI() + " -> " + address);
				reply(exchange, 200, "text/plain", address.getBytes(StandardCharsets.UTF_8));
				return;
			}
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			Map<String, byte[]> fields = parse(exchange.getRequestBody().readAllBytes(),
					type.substring(type.indexOf("boundary=") + 9));
			byte[] picture = fields.containsKey("upfile") ? fields.get("upfile")
					: mPictures.get(new String(fields.getOrDefault("imageid", new byte[0]), StandardCharsets.UTF_8));
			Map<String, String> request = new LinkedHashMap<String, String>();
			for (Map.Entry<String, byte[]> field : fields.entrySet())
				request.put(field.getKey(), field.getKey().equals("upfile")
						? field.getValue().length + " bytes" : new String(field.getValue(), StandardCharsets.UTF_8));
			System.out.println("PaintServerStub: POST " + request);
			lastRequest = request;
			if (picture == null) {
				reply(exchange, 404, "text/plain", "no such picture".getBytes(StandardCharsets.UTF_8));
				return;
			}
			byte[] checksum = MessageDigest.getInstance("SHA-1").digest(picture);
			mPictures.put(String.format("%040x", new BigInteger(1, checksum)), picture);
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			answer.write(checksum);
			answer.write(picture);
			reply(exchange, 200, "application/octet-stream", answer.toByteArray());
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	/** The parts of a multipart/form-data body, by name. */
	static Map<String, byte[]> parse(byte[] body, String boundary) {
		Map<String, byte[]> fields = new LinkedHashMap<String, byte[]>();
		String[] parts = ("\r\n" + new String(body, StandardCharsets.ISO_8859_1)).split(Pattern.quote("\r\n--" + boundary));
		for (int i = 1; i < parts.length; i++) {
			int content = parts[i].indexOf("\r\n\r\n");
			if (content < 0)
				continue;
			int name = parts[i].indexOf("name=\"") + 6;
			fields.put(parts[i].substring(name, parts[i].indexOf('"', name)),
					parts[i].substring(content + 4).getBytes(StandardCharsets.ISO_8859_1));
		}
		return fields;
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
