// Stand-in for the game's server, on a free loopback port. The registration (licence) check at
// /chk/ always refuses; /sc/ takes a score; any other path sends the data pack. Unless
// http.proxyHost is already given, the JVM's HTTP proxy is pointed at it, so that the game's
// URLs reach this machine. Each request is printed with its one-byte answer.
package handset;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;

final class GameServer {
	private static final byte REFUSED = '0';
	private static final byte ACCEPTED = '1';
	private static final byte INVALID = '3';

	static void start() throws IOException {
		byte[] pack;
		try (InputStream in = GameServer.class.getResourceAsStream("/datapack.bin")) {
			pack = in.readAllBytes();
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			URI uri = exchange.getRequestURI();
			byte[] answer;
			if (uri.getPath().startsWith("/chk/")) {
				answer = new byte[] { REFUSED };
			} else if (uri.getPath().startsWith("/sc/")) {
				answer = new byte[] { score(uri.getQuery()) };
			} else {
				answer = pack;
			}
			System.out.println("server: " + exchange.getRequestMethod() + " " + uri + " -> "
					+ (answer.length == 1 ? "'" + (char) answer[0] + "'" : answer.length + " bytes"));
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		if (System.getProperty("http.proxyHost") == null) {
			System.setProperty("http.proxyHost", server.getAddress().getHostString());
			System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
		}
	}

	/** Accepts when hc1 and hc2 carry the same score: hc1 = (score + 8378) ^ 18943, hc2 = (score + 2094) ^ 10718. */
	private static byte score(String query) {
		Integer hc1 = null;
		Integer hc2 = null;
		for (String pair : query == null ? new String[0] : query.split("&")) {
			try {
				if (pair.startsWith("hc1=")) {
					hc1 = Integer.valueOf(pair.substring(4));
				} else if (pair.startsWith("hc2=")) {
					hc2 = Integer.valueOf(pair.substring(4));
				}
			} catch (NumberFormatException e) {
				return INVALID;
			}
		}
		if (hc1 == null || hc2 == null || (hc1 ^ 18943) - 8378 != (hc2 ^ 10718) - 2094) {
			return INVALID;
		}
		System.out.println("server: score " + ((hc1 ^ 18943) - 8378));
		return ACCEPTED;
	}
}
