// A plain stand-in of the assistant's server (http://assistant.example/), not the real one:
// only what HeaderFetchTask and QueryTask read. Run as root: java stubs/AssistantServer.java
// stubs/hosts points assistant.example at 127.0.0.1.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class AssistantServer {

	static final String SITE = "http://assistant.example/";
	static final Set<String> sessions = ConcurrentHashMap.newKeySet();
	static final Pattern ALARM = Pattern.compile("разбуди в (\\d{1,2}):(\\d{2})");

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/api/", AssistantServer::api);
		server.createContext("/img/", AssistantServer::image);
		server.start();
		System.out.println("Assistant server stand-in on http://127.0.0.1:80/");
	}

	// GET /api/?platform=android&q=Q opens a session; with view=json it answers Q within one
	static void api(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] nameValue = pair.split("=", 2);
			query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		String q = query.getOrDefault("q", "").trim();
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		if (!query.containsKey("view")) {
			String session = UUID.randomUUID().toString();
			sessions.add(session);
			exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
			send(exchange, 200, "text/plain; charset=utf-8", (q + "! Я Лана, спрашивайте.\n").getBytes(StandardCharsets.UTF_8));
		} else if (cookie == null || !sessions.contains(cookie.replaceFirst("^session=", ""))) {
			send(exchange, 403, "text/plain", new byte[0]);
		} else {
			send(exchange, 200, "application/json; charset=utf-8", (answer(q) + "\n").getBytes(StandardCharsets.UTF_8));
		}
	}

	static String answer(String q) {
		String lower = q.toLowerCase();
		Matcher alarm = ALARM.matcher(lower);
		if (lower.startsWith("включи ")) {
			String title = q.substring(7).trim();
			return "{\"command\":\"audio\",\"params\":{\"url\":" + json(SITE + "music/" + encode(title) + ".mp3") + ",\"title\":" + json(title) + "}}";
		} else if (lower.startsWith("что такое ")) {
			String title = q.substring(10).trim();
			return "{\"command\":\"wikipedia\",\"params\":{\"title\":" + json(title) + ",\"url\":" + json(SITE + "wiki/" + encode(title))
					+ ",\"descToSpeak\":" + json(title + " — статья энциклопедии.") + ",\"img\":" + json(SITE + "img/" + encode(title) + ".png") + "}}";
		} else if (alarm.matches()) {
			ZonedDateTime now = ZonedDateTime.now();
			ZonedDateTime time = now.with(LocalTime.of(Integer.parseInt(alarm.group(1)), Integer.parseInt(alarm.group(2))));
			if (!time.isAfter(now)) time = time.plusDays(1);
			return "{\"command\":\"alarm\",\"params\":{\"time\":" + time.toInstant().toEpochMilli() + "}}";
		} else if (lower.equals("пока")) {
			return "{\"command\":\"exit\",\"params\":{\"text\":\"До свидания!\"}}";
		}
		return "{\"text\":" + json("Вы спросили: <b>" + q + "</b>") + "}";
	}

	// GET /img/...: a small solid-colour PNG
	static void image(HttpExchange exchange) throws IOException {
		BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 160; x++)
			for (int y = 0; y < 120; y++) image.setRGB(x, y, 0xFF8F00);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(exchange, 200, "image/png", png.toByteArray());
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
	}

	static String json(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
