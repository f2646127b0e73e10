package feedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the advice site's RSS feed server, whose hosts don't exist here. It answers
 * GET /adx/Feeds/Rss.aspx?DN=<id>&l=English, whatever host the request line names, with the file
 * <folder>/<id>.xml, and 404 for an unknown id. The app's own http URLs reach it unchanged through
 * the JVM's proxy settings (useAsProxy).
 */
public class FeedServer {

	private final HttpServer server;

	public FeedServer(int port, final File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/adx/Feeds/Rss.aspx", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String id = null;
				String query = exchange.getRequestURI().getQuery();
				for (String pair : query == null ? new String[0] : query.split("&")) {
					if (pair.startsWith("DN=")) {
						id = pair.substring(3);
					}
				}
				File feed = new File(folder, id + ".xml");
				if (id == null || !id.matches("[A-Za-z0-9-]+") || !feed.isFile()) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					byte[] body = Files.readAllBytes(feed.toPath());
					exchange.getResponseHeaders().set("Content-Type", "application/rss+xml; charset=utf-8");
					exchange.sendResponseHeaders(200, body.length);
					OutputStream out = exchange.getResponseBody();
					out.write(body);
				}
				exchange.close();
			}
		});
		server.start();
	}

	/**
	 * Sends this JVM's plain-http connections, whatever their host, to this server.
	 */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		System.setProperty("http.nonProxyHosts", "");
	}

	public void stop() {
		server.stop(0);
	}
}
