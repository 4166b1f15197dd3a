package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the platform's router (service bus), which can't be had here. It takes the form
 * POSTs that HtmlIBaseService sends (apiCode and parameters) and answers just the calls the code
 * makes, kept in memory: log.log.saveLog (keeps and prints each record), um.user.registWeChart,
 * um.user.loginWeChart (a new token) and um.user.checkToken (the session of a token of that tenant).
 * Start: java standin.RouterServer PORT
 */
public class RouterServer {

	public final List<String> logs = new CopyOnWriteArrayList<String>();
	private final Map<String, JSONObject> users = new ConcurrentHashMap<String, JSONObject>();
	private final Map<String, JSONObject> tokens = new ConcurrentHashMap<String, JSONObject>();
	private final HttpServer server;

	public RouterServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		RouterServer router = new RouterServer(Integer.parseInt(args[0]));
		System.out.println("router stand-in on http://localhost:" + router.getPort() + "/");
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> param = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				param.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		String answer = answer(param);
		byte[] bytes = (null == answer ? "no such api: " + param.get("apiCode") : answer).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(null == answer ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String answer(Map<String, String> param) {
		switch (String.valueOf(param.get("apiCode"))) {
		case "log.log.saveLog":
			logs.add(param.get("logLogDomainBean"));
			System.out.println("log.log.saveLog " + param.get("logLogDomainBean"));
			return "";
		case "um.user.registWeChart": {
			JSONObject user = JSON.parseObject(param.get("userSession"));
			String userName = user.getString("userName");
			return null == users.putIfAbsent(user.getString("tenantCode") + "-" + userName, user) ? userName : "";
		}
		case "um.user.loginWeChart": {
			JSONObject user = users.get(param.get("tenantCode") + "-" + param.get("userName"));
			if (null == user) {
				return "";
			}
			String token = UUID.randomUUID().toString();
			JSONObject session = (JSONObject) user.clone();
			session.put("ticketTokenid", token);
			tokens.put(token, session);
			JSONObject rs = new JSONObject();
			rs.put("tokenkey", token);
			return rs.toJSONString();
		}
		case "um.user.checkToken": {
			JSONObject session = tokens.get(String.valueOf(param.get("token")));
			return null != session && session.getString("tenantCode").equals(param.get("tenantCode")) ? session.toJSONString() : "";
		}
		default:
			return null;
		}
	}
}
