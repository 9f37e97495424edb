/*
 * Stands in for the app's web service host: the PHP scripts under /api/ (answered by Service), the
 * uploaded pictures under /uploads/images/ and their timthumb.php thumbnails, and, for the book
 * lookup on the selling screen, the Google Books volumes search. Plain http, in memory.
 *
 * Run on its own:  java -Dtordalia.port=8080 com.tordalia.stub.WebServiceStub
 * (then start the app with -Dtordalia.server=http://127.0.0.1:8080); tests use start(0).
 */
package com.tordalia.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Each request is read into a Service.Req (query string, then form or multipart body) and routed:
 * /api/<name>.php to Service, which shares the image map and the push list, image paths to that
 * map, and the volumes search to books.json; anything else gets 404 and a thrown exception gets
 * 500. Resume binds the port first chosen again, so a stub started with 0 keeps one port across
 * pause and resume.
 */
public class WebServiceStub {

	/**
	 * A push the service would send to a phone: the receiver, its registration id, and the data
	 * (the intent extras GCMIntentService reads).
	 */
	public static class Push {
		public final int userId;
		public final String regId;
		public final Map<String, String> data;

		Push(int userId, String regId, Map<String, String> data) {
			this.userId = userId;
			this.regId = regId;
			this.data = data;
		}
	}

	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final Map<String, byte[]> images = new ConcurrentHashMap<>();
	private final List<Push> pushes = Collections.synchronizedList(new ArrayList<>());
	private final JsonObject bookData;
	private final Service service;
	private HttpServer server;
	private final int port;
	private final ExecutorService pool;

	private WebServiceStub(int port) throws IOException {
		images.put("default_user.png", read(WebServiceStub.class.getResourceAsStream("default_user.png")));
		images.put("default_book.png", read(WebServiceStub.class.getResourceAsStream("default_book.png")));
		bookData = gson.fromJson(new InputStreamReader(WebServiceStub.class.getResourceAsStream("books.json"), StandardCharsets.UTF_8),
				JsonObject.class);
		service = new Service(images, pushes);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "web-service-stub");
			t.setDaemon(true);
			return t;
		});
		listen(port);
		this.port = server.getAddress().getPort();
	}

	private void listen(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(pool);
		server.start();
	}

	/**
	 * Starts the service on 127.0.0.1:port (0 = any free port).
	 */
	public static WebServiceStub start(int port) throws IOException {
		return new WebServiceStub(port);
	}

	public int getPort() {
		return port;
	}

	/**
	 * Stops answering, as a host that went down, until resume(), which answers again on the same
	 * port with the same data.
	 */
	public void pause() {
		server.stop(0);
	}

	public void resume() throws IOException {
		listen(port);
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/**
	 * The pushes sent so far, oldest first.
	 */
	public List<Push> pushes() {
		synchronized (pushes) {
			return new ArrayList<>(pushes);
		}
	}

	public static void main(String[] args) throws IOException {
		WebServiceStub stub = start(Integer.getInteger("tordalia.port", 8080));
		System.out.println("Web service stand-in on http://127.0.0.1:" + stub.getPort());
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Service.Req r = new Service.Req();
		String host = ex.getRequestHeaders().getFirst("Host");
		r.base = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
		try {
			parseForm(ex.getRequestURI().getRawQuery(), r.params);
			byte[] body = read(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data"))
				parseMultipart(body, type, r);
			else
				parseForm(new String(body, StandardCharsets.ISO_8859_1), r.params);

			Matcher api = Pattern.compile("/api/(\\w+)\\.php").matcher(path);
			if (api.matches()) {
				Map<String, Object> answer = service.answer(api.group(1), r);
				log(ex, r, answer == null ? "404" : "success " + answer.get("success"));
				if (answer == null)
					send(ex, 404, "text/plain", "No such script".getBytes(StandardCharsets.UTF_8));
				else
					send(ex, 200, "application/json; charset=utf-8", ascii(gson.toJson(answer)).getBytes(StandardCharsets.UTF_8));
				return;
			}
			String image = path.startsWith("/uploads/images/") ? path.substring("/uploads/images/".length())
					: path.equals("/timthumb.php") ? r.get("src").replaceFirst("^uploads/images/", "") : null;
			if (image != null && images.containsKey(image)) {
				// thumbnails are the picture itself: w, h, zc, a and ar are not applied
				log(ex, r, "image");
				send(ex, 200, image.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg", images.get(image));
				return;
			}
			if (path.equals("/books/v1/volumes")) {
				log(ex, r, "book lookup");
				send(ex, 200, "application/json; charset=utf-8", ascii(gson.toJson(lookUpBook(r.get("q"), r.base))).getBytes(StandardCharsets.UTF_8));
				return;
			}
			log(ex, r, "404");
			send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	// Google Books: q=isbn:<ISBN-10 or ISBN-13>, answered from books.json
	private Map<String, Object> lookUpBook(String q, String base) {
		// Every query is read as an ISBN: the prefix and all but digits and X are dropped, and the
		// rest is compared with isbn13 and isbn10, so a plain title or author query is not
		// searched as text, as Google Books would search it.
		String isbn = q.replaceFirst("^isbn:", "").replaceAll("[^0-9Xx]", "").toUpperCase();
		List<Object> items = new ArrayList<>();
		for (JsonElement e : bookData.getAsJsonArray("books")) {
			JsonObject book = e.getAsJsonObject();
			if (!isbn.equals(book.get("isbn13").getAsString()) && !isbn.equals(book.get("isbn10").getAsString()))
				continue;
			Map<String, Object> links = new LinkedHashMap<>();
			// Every match gets the default book picture as its thumbnail, where Google Books links
			// the volume's own cover when it has one; only title, authors and imageLinks are
			// filled in.
			links.put("thumbnail", base + "/uploads/images/default_book.png");
			Map<String, Object> info = new LinkedHashMap<>();
			info.put("title", book.get("title").getAsString());
			info.put("authors", book.get("authors"));
			info.put("imageLinks", links);
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("volumeInfo", info);
			items.add(item);
		}
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("totalItems", items.size());
		if (!items.isEmpty())
			m.put("items", items);
		return m;
	}

	private static void parseForm(String form, Map<String, String> params) {
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	// multipart/form-data: text parts go to the params, file parts to the files
	private static void parseMultipart(byte[] body, String type, Service.Req r) {
		String boundary = "--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
		String s = new String(body, StandardCharsets.ISO_8859_1);	// one char a byte
		int at = s.indexOf(boundary);
		while (at >= 0 && !s.startsWith("--", at + boundary.length())) {
			int start = s.indexOf("\r\n", at) + 2, end = s.indexOf("\r\n" + boundary, start);
			if (end < 0)
				break;
			int split = s.indexOf("\r\n\r\n", start);
			String headers = s.substring(start, split);
			byte[] content = s.substring(split + 4, end).getBytes(StandardCharsets.ISO_8859_1);
			String name = attribute(headers, "name"), filename = attribute(headers, "filename");
			if (filename != null)
				r.files.put(name, new Service.Upload(filename, content));
			else if (name != null)
				r.params.put(name, new String(content, StandardCharsets.UTF_8));
			at = end + 2;
		}
	}

	private static String attribute(String headers, String key) {
		Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	// Every character past ASCII written as \\uXXXX, so any charset the app decodes with reads it right
	private static String ascii(String json) {
		StringBuilder b = new StringBuilder();
		for (char c : json.toCharArray())
			b.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		return b.toString();
	}

	private void log(HttpExchange ex, Service.Req r, String outcome) {
		StringBuilder line = new StringBuilder(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
		for (Map.Entry<String, String> e : r.params.entrySet()) {
			String value = e.getKey().contains("password") ? "***" : e.getValue();
			line.append(' ').append(e.getKey()).append('=').append(value.length() > 60 ? value.substring(0, 40) + "...(" + value.length() + " chars)" : value);
		}
		for (Map.Entry<String, Service.Upload> e : r.files.entrySet())
			line.append(' ').append(e.getKey()).append("=<").append(e.getValue().filename).append(", ").append(e.getValue().bytes.length).append(" bytes>");
		System.out.println(line.append(" -> ").append(outcome));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}
}
