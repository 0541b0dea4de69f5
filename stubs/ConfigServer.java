// Stand-in for the game's config server: serves one file's bytes with 200 on any path, bound to localhost.
// Run: java stubs/ConfigServer.java <port> <file>   (App fetches Levels.configUrl, default http://localhost:8642/config.txt)
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ConfigServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
		String file = args.length > 1 ? args[1] : "stubs/config.txt";
		start(port, file);
		System.out.println("serving " + file + " on http://localhost:" + port + "/");
	}

	/** Starts the server; the caller stops it with stop(0). */
	public static HttpServer start(int port, final String file) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			byte[] body = Files.readAllBytes(Paths.get(file));
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}
}
