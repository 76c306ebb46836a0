// Stand-in for WeChat's and GitHub's sign-in servers, which are sign-in services and not rebuilt: a plain
// server on this machine that plays both. Start: java stubs/SignInServer.java PORT CLIENT_ID:SECRET ...
// Paths: /weixin/authorize, /weixin/token, /weixin/user and the same under /github. The user signed in at
// authorize is named by its "login" parameter ("user" where there is none).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class SignInServer {
	static final Map<String, String> secrets = new HashMap<>();
	/** code or access token: {provider, client id, user} */
	static final Map<String, String[]> codes = new HashMap<>(), tokens = new HashMap<>();
	/** WeChat's openid per app and user, GitHub's id per user */
	static final Map<String, String> ids = new HashMap<>();

	public static void main(String[] args) throws IOException {
		for (int i = 1; i < args.length; i++) {
			String[] client = args[i].split(":", 2);
			secrets.put(client[0], client[1]);
		}
		// the default executor handles one exchange at a time, so the plain maps need no lock
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (RuntimeException e) {
				send(exchange, 400, "text/plain", String.valueOf(e));
			}
		});
		server.start();
		System.out.println("sign-in stand-in listening on port " + args[0]);
	}

	static void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		String provider = path[1];
		boolean weixin = provider.equals("weixin");
		String type = weixin ? "text/plain" : "application/json";
		Map<String, String> p = params(exchange.getRequestURI().getRawQuery());
		p.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String auth = Objects.toString(exchange.getRequestHeaders().getFirst("Authorization"), "");
		switch (path[2]) {
		case "authorize": {
			String code = UUID.randomUUID().toString();
			// Client id and redirect_uri go unchecked here, unlike GitHub, which refuses an
			// unknown client_id or a redirect_uri outside the app's callback at this step.
			codes.put(code, new String[] {provider, p.get(weixin ? "appid" : "client_id"), p.getOrDefault("login", "user")});
			String uri = p.get("redirect_uri");
			String state = p.containsKey("state") ? "&state=" + URLEncoder.encode(p.get("state"), StandardCharsets.UTF_8) : "";
			exchange.getResponseHeaders().add("Location", uri + (uri.contains("?") ? "&" : "?") + "code=" + code + state);
			send(exchange, 302, type, "");
			return;
		}
		case "token": {
			if (auth.startsWith("Basic ")) {
				String[] basic = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
				p.put("client_id", URLDecoder.decode(basic[0], StandardCharsets.UTF_8));
				p.put("client_secret", URLDecoder.decode(basic[1], StandardCharsets.UTF_8));
			}
			String client = p.get(weixin ? "appid" : "client_id");
			String[] grant = codes.remove(Objects.toString(p.get("code")));
			if (grant == null || !grant[0].equals(provider) || !grant[1].equals(client)
					|| secrets.get(client) == null || !secrets.get(client).equals(p.get(weixin ? "secret" : "client_secret"))) {
				if (weixin) {
					send(exchange, 200, type, json("errcode", 40029, "errmsg", "invalid code"));
				} else {
					send(exchange, 400, type, json("error", "bad_verification_code"));
				}
				return;
			}
			String token = UUID.randomUUID().toString();
			// Tokens never lapse while the process runs, though WeChat's answer says expires_in
			// 7200, after which WeChat's own tokens stop working.
			tokens.put(token, grant);
			send(exchange, 200, type, weixin
					? json("access_token", token, "expires_in", 7200, "openid", id(grant), "scope", p.getOrDefault("scope", ""))
					: json("access_token", token, "token_type", "bearer", "scope", ""));
			return;
		}
		case "user": {
			String[] user = tokens.get(auth.startsWith("Bearer ") ? auth.substring(7) : Objects.toString(p.get("access_token")));
			if (weixin) {
				send(exchange, 200, type, user == null || !user[0].equals(provider) || !id(user).equals(p.get("openid"))
						? json("errcode", 40001, "errmsg", "invalid credential")
						: json("openid", id(user), "nickname", user[2]));
			} else if (user == null || !user[0].equals(provider)) {
				send(exchange, 401, type, json("message", "Bad credentials"));
			} else {
				send(exchange, 200, type, json("id", Long.parseLong(id(user)), "login", user[2], "name", user[2]));
			}
			return;
		}
		default:
			send(exchange, 404, type, "");
		}
	}

	/** WeChat's openid is the user's within one app; GitHub's id is the user's alone. */
	static String id(String[] grant) {
		boolean weixin = grant[0].equals("weixin");
		// GitHub ids here come in order of first sign-in, from 1000 up, and last only while the
		// process runs, unlike the fixed id of a real GitHub account.
		return ids.computeIfAbsent(weixin ? "weixin " + grant[1] + " " + grant[2] : "github " + grant[2],
				key -> weixin ? UUID.randomUUID().toString().replace("-", "") : String.valueOf(1000 + ids.size()));
	}

	static Map<String, String> params(String text) {
		Map<String, String> params = new HashMap<>();
		for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return params;
	}

	/** JSON object of name, value pairs: strings quoted, numbers as they are. */
	static String json(Object... pairs) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < pairs.length; i += 2) {
			Object value = pairs[i + 1];
			sb.append(i == 0 ? "" : ",").append('"').append(pairs[i]).append("\":")
					.append(value instanceof String ? "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : value);
		}
		return sb.append('}').toString();
	}

	static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", type + ";charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
