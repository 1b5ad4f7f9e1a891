// Stand-in for the news site (its RSS feeds, article pages and images), which can't be reached
// here: a small HTTP server that serves the files of a folder. A proxy-style request
// ("GET http://host/path", as Java sends it through -Dhttp.proxyHost/-Dhttp.proxyPort) is
// answered from FOLDER/host/path, a plain one ("GET /path") from FOLDER/path.
// Run alone: java -cp target/classes feedserver.FeedServer PORT FOLDER
package feedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public class FeedServer {
	private final HttpServer server;

	/**
	 * Starts serving folder on the loopback port; port 0 takes a free one.
	 */
	public FeedServer(int port, final File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				URI uri = exchange.getRequestURI();
				String path = uri.getHost() == null ? uri.getPath() : uri.getHost() + uri.getPath();
				File file = new File(folder, path);
				if (!file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				String type = URLConnection.guessContentTypeFromName(file.getName());
				exchange.getResponseHeaders().set("Content-Type",
						type == null ? "application/octet-stream" : type);
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		FeedServer server = new FeedServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("serving " + args[1] + " on 127.0.0.1:" + server.getPort());
	}
}
