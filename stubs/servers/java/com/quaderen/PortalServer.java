// Small working replacement of the CMCC and ChinaNet captive portals, for tests and the start:
// 127.0.0.1, a free port. Written from what PortalParser reads; the portal accounts it accepts come
// from stubs/servers/data/portal.json ("cmcc" and "chinanet": [{n, p}]), ApiServer hands out the same.
// - GET /probe: the Baidu page when the psid cookie is logged in (or always in open mode), else a
//   302 to /cmcc/login with a WISPr Redirect.
// - GET /{cmcc|chinanet}/login: sets a psid cookie; the page carries cmcccs|login_req and the form
//   "loginform" (USER, PWD and hidden fields) that submits to auth.
// - GET /{portal}/auth?USER=&PWD=&...: checks the account and password of that portal; the
//   reply carries cmcccs|login_res|code|message|account|sl (code 0: online; sl: the portal's detail
//   address), a WISPr AuthenticationReply with the LogoffURL, and a link back to the probe.
// - GET /{portal}/logout?key=: cmcccs|offline_res|0 when that login was online (else code 1) and a
//   WISPr LogoffReply.
// - GET /{portal}/detail?n=&p=&y=&m=&s=&e=: cmcccs|detail_res|0|count and one line
//   "start|end|minutes" per login of that account that started on those days (code 1 for a wrong
//   password).
package com.quaderen;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalServer {
	private final HttpServer server;
	private final JSONObject accounts;
	/** Logged-in portal sessions by logout key: [portal, account, psid, login millis]. */
	private final Map<String, Object[]> online = new HashMap<String, Object[]>();
	/** Ended logins: [account, login millis, logout millis]. */
	private final List<Object[]> history = new ArrayList<Object[]>();
	/** Open mode: no portal, the probe always shows the Baidu page. */
	public volatile boolean open;

	public PortalServer() throws IOException, JSONException {
		accounts = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/servers/data/portal.json")),
				StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public String probeUrl() {
		return url() + "/probe";
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized boolean isOnline(String account) {
		for (Object[] s : online.values()) {
			if (s[1].equals(account)) {
				return true;
			}
		}
		return false;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		Matcher m = Pattern.compile("psid=(\\w+)").matcher(cookie == null ? "" : cookie);
		String psid = m.find() ? m.group(1) : "";
		String[] parts = path.split("/");
		String body;
		synchronized (this) {
			if ("/probe".equals(path)) {
				if (open || onlineByPsid(psid)) {
					body = "<html><head><title>百度一下，你就知道</title></head><body><a href=\"http://news.baidu.com/\">新闻</a>"
							+ " <a href=\"http://map.baidu.com/\">地 图</a> 百 度 www.baidu.com</body></html>";
				} else {
					String login = url() + "/cmcc/login";
					ex.getResponseHeaders().set("Location", login);
					send(ex, 302, "<html><body><!--<?xml version=\"1.0\" encoding=\"UTF-8\"?><WISPAccessGatewayParam><Redirect>"
							+ "<MessageType>100</MessageType><ResponseCode>0</ResponseCode><LoginURL>" + login
							+ "</LoginURL></Redirect></WISPAccessGatewayParam>--></body></html>");
					return;
				}
			} else if (parts.length == 3 && accounts.has(parts[1])) {
				body = portal(ex, parts[1], parts[2], q, psid);
				if (body == null) {
					send(ex, 404, "not found");
					return;
				}
			} else {
				send(ex, 404, "not found");
				return;
			}
		}
		send(ex, 200, body);
	}

	private String portal(HttpExchange ex, String portal, String page, Map<String, String> q, String psid) {
		String base = url() + "/" + portal;
		if ("login".equals(page)) {
			ex.getResponseHeaders().set("Set-Cookie", "psid=" + UUID.randomUUID().toString().replace("-", ""));
			return "<html><head><title>WLAN</title></head><body>\n<!--cmcccs|login_req|0|-->\n"
					+ "<form name=\"loginform\" method=\"post\" action=\"/" + portal + "/auth\">"
					+ "<input type=\"text\" name=\"USER\" value=\"\"/><input type=\"password\" name=\"PWD\" value=\"\"/>"
					+ "<input type=\"hidden\" name=\"actiontype\" value=\"LOGIN\"/>"
					+ "<input type=\"hidden\" name=\"wlanacname\" value=\"" + portal + "-ac\"/>"
					+ "<input type=\"submit\" value=\"登录\"/></form></body></html>";
		} else if ("auth".equals(page)) {
			String account = q.get("USER");
			if (!"LOGIN".equals(q.get("actiontype")) || !password(portal, account, q.get("PWD"))) {
				return "<html><body>\n<!--cmcccs|login_res|1|用户名或密码错误|" + account + "|-->\n"
						+ "<!--<?xml version=\"1.0\" encoding=\"UTF-8\"?><WISPAccessGatewayParam><AuthenticationReply>"
						+ "<MessageType>120</MessageType><ResponseCode>100</ResponseCode>"
						+ "<ReplyMessage>用户名或密码错误</ReplyMessage></AuthenticationReply></WISPAccessGatewayParam>-->"
						+ "</body></html>";
			}
			String key = UUID.randomUUID().toString().replace("-", "");
			online.put(key, new Object[] { portal, account, psid, System.currentTimeMillis() });
			return "<html><body>\n<!--cmcccs|login_res|0|登录成功|" + account + "|" + base + "/detail-->\n"
					+ "<!--<?xml version=\"1.0\" encoding=\"UTF-8\"?><WISPAccessGatewayParam><AuthenticationReply>"
					+ "<MessageType>120</MessageType><ResponseCode>50</ResponseCode><ReplyMessage>登录成功</ReplyMessage>"
					+ "<LogoffURL>" + base + "/logout?key=" + key + "</LogoffURL></AuthenticationReply>"
					+ "</WISPAccessGatewayParam>-->\n<a href=\"" + probeUrl() + "\">继续访问</a></body></html>";
		} else if ("logout".equals(page)) {
			Object[] s = online.remove(q.get("key"));
			if (s == null) {
				return "<html><body>\n<!--cmcccs|offline_res|1|用户不在线-->\n</body></html>";
			}
			history.add(new Object[] { s[1], s[3], System.currentTimeMillis() });
			return "<html><body>\n<!--cmcccs|offline_res|0|下线成功-->\n"
					+ "<!--<?xml version=\"1.0\" encoding=\"UTF-8\"?><WISPAccessGatewayParam><LogoffReply>"
					+ "<MessageType>130</MessageType><ResponseCode>150</ResponseCode></LogoffReply>"
					+ "</WISPAccessGatewayParam>-->\n</body></html>";
		} else if ("detail".equals(page)) {
			String account = q.get("n");
			if (!password(portal, account, q.get("p"))) {
				return "<html><body>\n<!--cmcccs|detail_res|1|用户名或密码错误-->\n</body></html>";
			}
			StringBuilder rows = new StringBuilder();
			int count = 0;
			Calendar cal = Calendar.getInstance();
			for (Object[] h : history) {
				cal.setTimeInMillis((Long) h[1]);
				int day = cal.get(Calendar.DAY_OF_MONTH);
				if (h[0].equals(account) && cal.get(Calendar.YEAR) == Integer.parseInt(q.get("y"))
						&& cal.get(Calendar.MONTH) + 1 == Integer.parseInt(q.get("m"))
						&& day >= Integer.parseInt(q.get("s")) && day <= Integer.parseInt(q.get("e"))) {
					long minutes = ((Long) h[2] - (Long) h[1] + 59999) / 60000;
					rows.append(h[1]).append('|').append(h[2]).append('|').append(minutes).append('\n');
					count++;
				}
			}
			return "<html><body>\n<!--cmcccs|detail_res|0|" + count + "-->\n<pre>" + rows + "</pre></body></html>";
		}
		return null;
	}

	private boolean onlineByPsid(String psid) {
		for (Object[] s : online.values()) {
			if (!psid.isEmpty() && s[2].equals(psid)) {
				return true;
			}
		}
		return false;
	}

	private boolean password(String portal, String account, String password) {
		JSONArray list = accounts.optJSONArray(portal);
		for (int i = 0; i < list.length(); i++) {
			JSONObject a = list.optJSONObject(i);
			if (a.optString("n").equals(account) && a.optString("p").equals(password)) {
				return true;
			}
		}
		return false;
	}

	static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] out = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		ex.sendResponseHeaders(status, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}
}
