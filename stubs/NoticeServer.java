// Stand-in for the notice server https://app-notice.example, which can't be had here.
// Run from the project root: java stubs/NoticeServer.java 8765   (listens on 127.0.0.1 at that port)
// - GET /<file>: that file from this folder (the notices, Tallefen/libversion.json); 404 if none.
// - GET /Tallefen/visit/<server>: that notice's visit count as number text, 0 for one not seen.
// - POST /Tallefen/visit/visit.php, form fields view and views: stores views as view's count.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NoticeServer {
	
	private static final String VISIT = "/Tallefen/visit/";
	private static final Path ROOT = Path.of("stubs");
	private static final Map<String, String> visits = new ConcurrentHashMap<>();
	
	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", NoticeServer::handle);
		server.start();
		System.out.println("notice server on http://127.0.0.1:" + args[0] + ", serving " + ROOT.toAbsolutePath());
	}
	
	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		byte[] body;
		if (exchange.getRequestMethod().equals("POST") && path.equals(VISIT + "visit.php")) {
			Map<String, String> form = new HashMap<>();
			for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] pair = field.split("=", 2);
				form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
			}
			visits.put(form.get("view"), form.get("views"));
			System.out.println("visits of " + form.get("view") + ": " + form.get("views"));
			body = "ok".getBytes(StandardCharsets.UTF_8);
		} else if (path.startsWith(VISIT)) {
			body = visits.getOrDefault(path.substring(VISIT.length()), "0").getBytes(StandardCharsets.UTF_8);
		} else {
			Path file = ROOT.resolve(path.substring(1));
			if (Files.isRegularFile(file)) {
				body = Files.readAllBytes(file);
			} else {
				status = 404;
				body = "Not Found".getBytes(StandardCharsets.UTF_8);
			}
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
