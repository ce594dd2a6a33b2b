/*
 * Stand-in for the MailChimp API v3: HTTPS on localhost (stubs/localhost.p12), serving
 * POST /3.0/lists/{list}/members, members kept in memory. Arguments: port apikey
 */
package com.braleto.mailchimp.stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class MailChimpApiStub implements HttpHandler {

	/** The members kept, by list id, then by address. */
	public Map<String, Map<String, JsonObject>> lists = new HashMap<String, Map<String, JsonObject>>();

	protected String apikey;

	public MailChimpApiStub(String apikey) {
		this.apikey = apikey;
	}

	public static void main(String[] args) throws Exception {
		new MailChimpApiStub(args[1]).start(Integer.parseInt(args[0]));
	}

	/** Serves on the given port, 0 for a free one. */
	public HttpsServer start(int port) throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try(FileInputStream in = new FileInputStream("stubs/localhost.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/3.0/lists/", this);
		server.start();
		return server;
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		if(!exchange.getRequestMethod().equals("POST") || path.length != 5 || !path[4].equals("members")) {
			answer(exchange, 404, "no such resource");
			return;
		}
		if(!("apikey " + apikey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			answer(exchange, 401, "wrong Authorization");
			return;
		}
		JsonObject member;
		String address;
		try {
			member = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), "UTF-8")).getAsJsonObject();
			address = member.has("email_address") ? member.get("email_address").getAsString() : "";
		} catch(RuntimeException e) {
			answer(exchange, 400, "body is no JSON member");
			return;
		}
		// Only a missing or empty email_address is refused here; the MailChimp API also rejects a
		// malformed address or a missing status.
		if(address.isEmpty()) {
			answer(exchange, 400, "empty email_address");
			return;
		}
		// Any list id is created on first use, and a repeated address is overwritten with 200,
		// whereas the MailChimp API answers an unknown list with 404 and an existing member with
		// 400.
		lists.computeIfAbsent(path[3], list -> new HashMap<String, JsonObject>()).put(address, member);
		answer(exchange, 200, member.toString());
	}

	protected void answer(HttpExchange exchange, int status, String body) throws IOException {
		System.out.println((status == 200 ? "kept in " : "refused " + status + ", ") + exchange.getRequestURI() + ": " + body);
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
