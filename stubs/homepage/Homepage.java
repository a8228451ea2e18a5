/*
 * Stand-in for the app's homepage, the vendor's web server, which can't be had: it answers
 * GET /api/serv/list with the server list in serverlist.json beside this file, and 404 to
 * anything else, over TLS with the test key that the build makes in target/homepage.p12. No
 * part of the app's build.
 *
 * Run from the project's root after a build: java stubs/homepage/Homepage.java PORT
 * and start the app with -Dysvpn.homepage=127.0.0.1:PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Homepage {
	public static void main(String[] args) throws Exception {
		final byte[] serverList = Files.readAllBytes(Paths.get("stubs",
				"homepage", "serverlist.json"));
		char[] password = "homepage".toCharArray();
		KeyStore key = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Paths.get("target", "homepage.p12"))) {
			key.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(key, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(
				"127.0.0.1", Integer.parseInt(args[0])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", (HttpExchange exchange) -> {
			boolean found = "GET".equals(exchange.getRequestMethod())
					&& "/api/serv/list".equals(exchange.getRequestURI().getPath());
			exchange.getResponseHeaders().set("Content-Type",
					"application/json; charset=utf-8");
			exchange.sendResponseHeaders(found ? 200 : 404,
					found ? serverList.length : -1);
			if (found) {
				try (OutputStream os = exchange.getResponseBody()) {
					os.write(serverList);
				}
			}
			exchange.close();
		});
		server.start();
		System.out.println("homepage stand-in on port " + args[0]);
	}
}
