// Stand-in for the app's management server (manage.example), which can't be had here: a small HTTPS server
// on 127.0.0.1, with its own key and certificate for manage.example in target/manage.p12 (made by the JDK's
// keytool when missing; clients take that file as their trust store). The app's URLs stay as written; the JVM's
// proxy settings (https.proxyHost=127.0.0.1, https.proxyPort=PORT) send its requests to PORT, where a CONNECT
// is carried on to the HTTPS server, and they are answered by their paths.
// Run alone, from the project's root: java stubs/server/manage/ManageServer.java PORT INFOFILE
// INFOFILE: one message a line: number,package name,title,text,date,URL
package manage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ManageServer {
	public static final String KEYSTORE = "target/manage.p12";
	public static final String PASSWORD = "manage-stand-in";
	/** Each request received, as "regdevice.php {duid=..., regid=..., ...}". */
	public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	private final HttpsServer server;
	private final ServerSocket proxy;
	private final Path infoFile;

	public ManageServer(int port, Path infoFile) throws IOException, GeneralSecurityException, InterruptedException {
		this.infoFile = infoFile;
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls()));
		server.createContext("/", this::handle);
		server.start();
		proxy = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
		daemon(() -> {
			try {
				while (true) {
					Socket client = proxy.accept();
					daemon(() -> tunnel(client));
				}
			} catch (IOException e) {
				// closed by stop()
			}
		});
	}

	public int port() {
		return proxy.getLocalPort();
	}

	public void stop() throws IOException {
		proxy.close();
		server.stop(0);
	}

	private static void daemon(Runnable run) {
		Thread thread = new Thread(run);
		thread.setDaemon(true);
		thread.start();
	}

	/** The server's TLS context, with the key in KEYSTORE; keytool makes the key when the file is missing. */
	private static SSLContext tls() throws IOException, GeneralSecurityException, InterruptedException {
		Path keystore = Path.of(KEYSTORE);
		if (!Files.exists(keystore)) {
			Files.createDirectories(keystore.getParent());
			Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-keystore", KEYSTORE, "-storetype", "PKCS12", "-storepass", PASSWORD, "-alias", "manage",
					"-keyalg", "RSA", "-dname", "CN=manage.example", "-ext", "SAN=dns:manage.example", "-validity", "3650")
					.inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keystore)) {
			keys.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, PASSWORD.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		return tls;
	}

	/** Answers a client's CONNECT, then carries its bytes to the HTTPS server and back. */
	private void tunnel(Socket client) {
		try (client; Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
			InputStream in = client.getInputStream();
			StringBuilder head = new StringBuilder();
			while (head.indexOf("\r\n\r\n") < 0) {
				int c = in.read();
				if (c < 0) {
					return;
				}
				head.append((char) c);
			}
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			daemon(() -> {
				try {
					in.transferTo(target.getOutputStream());
					target.shutdownOutput();
				} catch (IOException e) {
					// either side closed
				}
			});
			target.getInputStream().transferTo(client.getOutputStream());
		} catch (IOException e) {
			// either side closed
		}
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

	public static void main(String[] args) throws Exception {
		ManageServer server = new ManageServer(Integer.parseInt(args[0]), Path.of(args[1]));
		System.out.println("manage server on 127.0.0.1:" + server.port());
	}
}
