// Stand-in for the shop server (the real one can't be had): its scripts for the points, push categories, error reports and web pages.
package stubs;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The shop server's scripts for the points (KML of the [point] table), push categories (push.php keeps each device's
 * choices in the table push_setting), error reports (errors.php keeps them in the table error_report) and the web
 * pages of stubs/data/pages.txt; ShopServer registers them.
 */
public final class PageScripts {

	/** Pages served from the [page] table; the web overlay page is the one the webover setting names. */
	static final String[] PAGES = { "company_info.php", "shipping.html", "webover.html" };

	static void register() {
		ShopServer.SCRIPTS.put("eshoppoints.php", p -> points());
		ShopServer.SCRIPTS.put("push.php", PageScripts::push);
		ShopServer.SCRIPTS.put("errors.php", PageScripts::error);
		ShopServer.SCRIPTS.put("app_version_news.php", PageScripts::news);
		for (String name : PAGES) ShopServer.SCRIPTS.put(name, p -> page(name));
	}

	/** A copy of a table that the scripts keep (push_setting, error_report), for a caller outside the server. */
	public static List<Map<String, String>> Kept(String table) {
		synchronized (ShopServer.DB) {
			return ShopServer.rows(table).stream().map(LinkedHashMap::new).collect(Collectors.toList());
		}
	}

	/** eshoppoints.php: each point as a KML Placemark; tk, fax, email, contact and hours as ExtendedData. */
	static String points() {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml><Document><name>Pick-up points</name>");
		for (Map<String, String> r : ShopServer.rows("point")) {
			x.append("<Placemark id=\"").append(ShopServer.esc(r.get("id"))).append("\">").append(ShopServer.el("name", r.get("name")))
					.append(ShopServer.el("description", r.get("description"))).append(ShopServer.el("address", r.get("address") + ", " + r.get("city")))
					.append(ShopServer.el("phoneNumber", r.get("phone"))).append("<ExtendedData>");
			for (String k : new String[] { "tk", "fax", "email", "contact", "hours" })
				if (!r.get(k).isEmpty()) x.append("<Data name=\"").append(k).append("\"><value>").append(ShopServer.esc(r.get(k))).append("</value></Data>");
			x.append("</ExtendedData>");
			if (!r.get("lat").isEmpty()) x.append("<Point><coordinates>").append(r.get("lng")).append(",").append(r.get("lat")).append(",0</coordinates></Point>");
			x.append("</Placemark>");
		}
		return x.append("</Document></kml>").toString();
	}

	/** push.php: turns the device's (uuid) categories in addcat on and those in remcat off; an unknown category changes nothing. */
	static String push(Map<String, String> p) {
		String uuid = p.getOrDefault("uuid", "");
		Map<String, String> changes = new LinkedHashMap<>();
		for (String[] c : new String[][] { { "addcat", "1" }, { "remcat", "0" } })
			for (String id : p.getOrDefault(c[0], "").split(","))
				if (!id.isEmpty()) {
					if (ShopServer.find("push_category", "push_id", id) == null) return "error: unknown category " + id;
					changes.put(id, c[1]);
				}
		if (changes.isEmpty()) return "error: nothing to change";
		List<Map<String, String>> kept = ShopServer.DB.computeIfAbsent("push_setting", k -> new ArrayList<>());
		changes.forEach((id, on) -> {
			kept.removeIf(r -> r.get("uuid").equals(uuid) && r.get("push_id").equals(id));
			kept.add(new LinkedHashMap<>(Map.of("uuid", uuid, "push_id", id, "enabled", on)));
		});
		return "ok";
	}

	/** errors.php: keeps a report that has a subject and a message or a stack; "ok" and its number, else why it was refused. */
	static String error(Map<String, String> p) {
		String sub = p.getOrDefault("error_sub", "").trim(), message = p.getOrDefault("error_message", "").trim(), stack = p.getOrDefault("stack", "").trim();
		if (sub.isEmpty() || message.isEmpty() && stack.isEmpty()) return "refused: empty report";
		List<Map<String, String>> kept = ShopServer.DB.computeIfAbsent("error_report", k -> new ArrayList<>());
		Map<String, String> r = new LinkedHashMap<>();
		r.put("id", String.valueOf(kept.size() + 1));
		r.put("date", LocalDateTime.now().withNano(0).toString());
		for (String k : new String[] { "uuid", "v", "os_version", "device", "error_sub", "error_message", "stack" }) r.put(k, p.getOrDefault(k, ""));
		kept.add(r);
		return "ok " + r.get("id");
	}

	/** app_version_news.php: the notes of every version up to the app's (v), newest first. */
	static String news(Map<String, String> p) {
		int v = p.getOrDefault("v", "").matches("\\d+") ? Integer.parseInt(p.get("v")) : Integer.MAX_VALUE;
		StringBuilder body = new StringBuilder();
		ShopServer.rows("version_news").stream().filter(r -> Integer.parseInt(r.get("version")) <= v)
				.sorted((a, b) -> Integer.parseInt(b.get("version")) - Integer.parseInt(a.get("version")))
				.forEach(r -> body.append("<h3>").append(ShopServer.esc(r.get("title"))).append("</h3><p>").append(ShopServer.esc(r.get("text"))).append("</p>"));
		return html("What's new", body.toString());
	}

	/** A page of the [page] table; the company page adds the shop's contacts and stores, the shipping page the delivery costs. */
	static String page(String name) {
		Map<String, String> r = ShopServer.find("page", "name", name);
		if (r == null) return ShopServer.page(name);
		StringBuilder body = new StringBuilder(r.get("body"));
		if (name.equals("company_info.php")) {
			body.append("<h3>Contact</h3><p>");
			for (String k : new String[] { "company_phone", "company_fax", "company_email_sales", "company_email_service" })
				body.append(ShopServer.esc(k.substring(8).replace('_', ' '))).append(": ").append(ShopServer.esc(ShopServer.setting(k))).append("<br>");
			body.append("</p><h3>Stores</h3><ul>");
			for (Map<String, String> pt : ShopServer.rows("point"))
				body.append("<li>").append(ShopServer.esc(pt.get("name") + ", " + pt.get("address") + ", " + pt.get("city") + ", " + pt.get("phone"))).append("</li>");
			body.append("</ul>");
		} else if (name.equals("shipping.html")) {
			body.append("<ul>");
			for (Map<String, String> d : ShopServer.rows("delivery"))
				body.append("<li>").append(ShopServer.esc(d.get("text"))).append(": ").append(d.get("cost")).append("&euro;</li>");
			body.append("</ul><p>Free delivery above ").append(ShopServer.esc(ShopServer.setting("free_shipping_above"))).append("&euro;.</p>");
		}
		return html(r.get("title"), body.toString());
	}

	static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + ShopServer.esc(title) + "</title></head><body><h2>" + ShopServer.esc(title)
				+ "</h2>" + body + "</body></html>";
	}
}
