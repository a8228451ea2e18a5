/*
 * Stand-in for the app's homepage, the vendor's web server, which can't be had: it answers
 * GET /api/serv/list with the server list in serverlist.json beside this file, and 404 to
 * anything else. No part of the app's build.
 *
 * Run from the project's root: java stubs/homepage/Homepage.java PORT
 * and start the app with -Dysvpn.homepage=127.0.0.1:PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Homepage {
	public static void main(String[] args) throws IOException {
		final byte[] serverList = Files.readAllBytes(Paths.get("stubs",
				"homepage", "serverlist.json"));
		HttpServer server = HttpServer.create(new InetSocketAddress(
				"127.0.0.1", Integer.parseInt(args[0])), 0);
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
