// Stand-in for the in-app purchase server and the update server, which can't be had: a small HTTP server
// on 127.0.0.1 that answers each request with the body it was given for that request's path and query,
// and 404 for any other. Nothing is given to it unless its caller does so.
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {

	private final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();
	private final HttpServer server;

	/** Starts the server on a free port of 127.0.0.1 */
	public StandInServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = bodies.get(exchange.getRequestURI().toString());
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				try (OutputStream os = exchange.getResponseBody()) {
					os.write(body);
				}
			}
			exchange.close();
		});
		server.start();
	}

	/** @return http://127.0.0.1:port, to which a path and query are appended */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Answers requests for pathAndQuery with body */
	public void serve(String pathAndQuery, byte[] body) {
		bodies.put(pathAndQuery, body);
	}

	public void stop() {
		server.stop(0);
	}
}
