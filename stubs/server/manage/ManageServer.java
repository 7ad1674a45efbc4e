// Stand-in for the app's management server (manage.example), which can't be had here: a small HTTP server
// on 127.0.0.1. The app's URLs stay as written; the JVM's proxy settings (http.proxyHost=127.0.0.1,
// http.proxyPort=PORT) send its requests here, and they are answered by their paths.
// Run alone: java stubs/server/manage/ManageServer.java PORT INFOFILE
// INFOFILE: one message a line: number,package name,title,text,date,URL
package manage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ManageServer {
	/** Each request received, as "regdevice.php {duid=..., regid=..., ...}". */
	public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	private final HttpServer server;
	private final Path infoFile;

	public ManageServer(int port, Path infoFile) throws IOException {
		this.infoFile = infoFile;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		String answer;
		String type = "text/plain; charset=UTF-8";
		switch (path) {
			case "/and_manage/regdevice.php":
			case "/and_manage/logdevice.php":
				answer = "";
				break;
			case "/and_manage/getnewinfo.php":
				answer = newestInfo(form.get("pkgname"));
				break;
			case "/and_manage/defaulturl.php":
				answer = infoPage();
				type = "text/html; charset=UTF-8";
				break;
			default:
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
		}
		String record = path.substring(path.lastIndexOf('/') + 1) + " " + form;
		System.out.println(record);
		received.add(record);
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** The info file's messages, newest first, each split into its fields. */
	private List<String[]> messages() throws IOException {
		List<String[]> messages = new ArrayList<>();
		for (String line : Files.readAllLines(infoFile, StandardCharsets.UTF_8)) {
			if (!line.isBlank()) {
				messages.add(line.split(",", -1));
			}
		}
		messages.sort(Comparator.comparingInt((String[] m) -> Integer.parseInt(m[0].trim())).reversed());
		return messages;
	}

	private String newestInfo(String packageName) throws IOException {
		for (String[] message : messages()) {
			if (message[1].equals(packageName)) {
				return String.join(",", message);
			}
		}
		return "0";
	}

	private String infoPage() throws IOException {
		StringBuilder page = new StringBuilder("<html><head><meta charset=\"UTF-8\"></head><body>");
		for (String[] message : messages()) {
			page.append("<h2>").append(message[2]).append("</h2><p>").append(message[3])
					.append("</p><a href=\"").append(message[5]).append("\">").append(message[5]).append("</a>");
		}
		return page.append("</body></html>").toString();
	}

	public static void main(String[] args) throws IOException {
		ManageServer server = new ManageServer(Integer.parseInt(args[0]), Path.of(args[1]));
		System.out.println("manage server on 127.0.0.1:" + server.port());
	}
}
