/*
 * Stand-in for a Process Center server, which cannot run here. It serves only the form login
 * that TEST_PC posts to, on 127.0.0.1: POST /j_security_check answers 302 when j_username and
 * j_password match the ones it was started with, and 500 when they don't.
 *
 * java -cp "target/classes:target/lib/*" processcenter.ProcessCenterServer PORT USER PASSWORD
 */
package processcenter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class ProcessCenterServer {

	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.err.println("usage: ProcessCenterServer PORT USER PASSWORD");
			System.exit(2);
		}
		HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("Process Center stand-in on " + server.getAddress());
	}

	/** Starts serving on the port of 127.0.0.1 (0 for a free one); stop the server to end it. */
	public static HttpServer start(int port, String user, String password) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/j_security_check", exchange -> {
			Map<String, String> form = parseForm(
					new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			boolean loggedIn = "POST".equals(exchange.getRequestMethod())
					&& user.equals(form.get("j_username")) && password.equals(form.get("j_password"));
			if (loggedIn) {
				exchange.getResponseHeaders().set("Location", "/ProcessCenter");
				exchange.sendResponseHeaders(302, -1);
			} else {
				exchange.sendResponseHeaders(500, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}
}
