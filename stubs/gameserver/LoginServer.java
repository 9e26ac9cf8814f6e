/*
 * Stand-in for the game's login server (the game's own server is not part of this SDK), on the
 * JDK's HTTP server at 127.0.0.1. It takes a POST of form-encoded params: a non-empty sid gets
 * {"code":0,"uid":...,"token":...}, the uid derived from the sid and the token new each time; an
 * empty or missing sid gets HTTP 400 with {"code":1,"msg":...}.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.UUID;

public class LoginServer {

	/**
	 * Starts the server on 127.0.0.1 at the given port and path; stop it with stop(0).
	 */
	public static HttpServer start(int port, String path) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(path, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String sid = null;
				for (String pair : read(exchange.getRequestBody()).split("&")) {
					String[] keyValue = pair.split("=", 2);
					if (keyValue.length == 2 && "sid".equals(URLDecoder.decode(keyValue[0], "UTF-8"))) {
						sid = URLDecoder.decode(keyValue[1], "UTF-8");
					}
				}
				String reply;
				int status;
				if (sid == null || sid.isEmpty()) {
					status = 400;
					reply = "{\"code\":1,\"msg\":\"sid is empty\"}";
				} else {
					status = 200;
					String uid = UUID.nameUUIDFromBytes(sid.getBytes("UTF-8")).toString().replace("-", "");
					reply = "{\"code\":0,\"uid\":\"" + uid + "\",\"token\":\"" + UUID.randomUUID() + "\"}";
				}
				byte[] body = reply.getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(status, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return server;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			body.write(buffer, 0, n);
		}
		return body.toString("UTF-8");
	}
}
