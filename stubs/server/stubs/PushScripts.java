// Stand-in for the shop server (the real one can't be had): its scripts for the notifications and the home-screen widget.
package stubs;

import static stubs.ShopServer.*;

import java.time.LocalTime;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The shop server's scripts for the notifications (push.txt) and the home-screen widget (the [special] and [sunday]
 * tables of offers.txt, read only); ShopServer registers them. The widget's scripts answer on its own host.
 */
public final class PushScripts {

	static void register() {
		SCRIPTS.put("push_read.php", PushScripts::read);
		SCRIPTS.put("push_update.php", p -> {
			Map<String, String> push = find("push", "id", p.getOrDefault("id", ""));
			if (push != null) push.put("read", "1");
			return "<result>" + (push == null ? 0 : 1) + "</result>";
		});
		SCRIPTS.put("store.example/specials.php", p -> specials(special()));
		SCRIPTS.put("store.example/sundays.php", p -> {
			StringBuilder x = new StringBuilder("<d>").append(el("banner_url", setting("sundays_banner")));
			for (Map<String, String> s : rows("sunday")) x.append(deal(s.get("product"), s.get("price")));
			return x.append("</d>").toString();
		});
	}

	/** The push data of notification id (keys a, message, c, i), as the shop's push sender hands it to the push service. */
	public static Map<String, String> message(String id) {
		synchronized (DB) {
			Map<String, String> push = find("push", "id", id), m = new LinkedHashMap<>();
			m.put("a", id);
			if (push == null) return m;
			m.put("message", push.get("message"));
			m.put("c", push.get("category"));
			m.put("i", push.get("type").equals("image") ? "1" : "0");
			return m;
		}
	}

	/** Whether notification id was marked read (push_update.php). */
	public static boolean isRead(String id) {
		synchronized (DB) {
			Map<String, String> push = find("push", "id", id);
			return push != null && push.get("read").equals("1");
		}
	}

	/** push_read.php: the notification of id as the app's NotificationObject.parse reads it. */
	static String read(Map<String, String> p) {
		Map<String, String> push = find("push", "id", p.getOrDefault("id", ""));
		if (push == null) return "<error>no notification " + esc(p.getOrDefault("id", "")) + "</error>";
		StringBuilder x = new StringBuilder("<notification>");
		for (String k : new String[] { "id", "category", "action", "title", "message", "type" }) x.append(el(k, push.get(k)));
		x.append(el("ticker", push.get("title"))).append(el("small_icon", push.get("icon"))).append(el("large_icon", push.get("icon")));
		if (push.get("type").equals("image")) x.append(el("image_url", "push_message_" + push.get("id") + ".png"));
		for (Map<String, String> l : rows("push_line")) {
			if (!l.get("push").equals(push.get("id"))) continue;
			if (!l.get("name").matches("showcase\\d")) {
				x.append(el(l.get("name"), l.get("value")));
				continue;
			}
			Map<String, String> pr = find("product", "id", l.get("value")), sunday = find("sunday", "product", l.get("value"));
			x.append(el(l.get("name") + "_image", productImage(pr.get("id")))).append(el(l.get("name") + "_text", pr.get("title")))
					.append(el(l.get("name") + "_price", (sunday != null ? sunday : pr).get("price").replace('.', ',') + " €"))
					.append(el(l.get("name") + "_action", "eshopgr://product/id=" + pr.get("id")));
		}
		return x.append("</notification>").toString();
	}

	/** specials.php: the offer of the day, at its offer price until midnight. */
	static String specials(Map<String, String> s) {
		Map<String, String> pr = find("product", "id", s.get("product"));
		String id = pr.get("id");
		return "<s>" + el("id", id) + el("title", pr.get("title")) + el("developer", pr.get("developer")) + el("category", find("category", "id", pr.get("category")).get("title"))
				+ el("price", s.get("price")) + el("price_old", pr.get("price")) + el("price30", pr.get("price30"))
				+ el("timeleft", String.valueOf(86400 - LocalTime.now().toSecondOfDay())) + el("descr1", pr.get("descr")) + el("imageproduct", productImage(id))
				+ el("imagebig", productImage(id).replace("/", "/BIG/")) + el("max_quantity", String.valueOf(Math.min(Integer.parseInt(pr.get("stock")), 5)))
				+ el("banner_url", s.get("banner")) + "</s>";
	}

	/** A product at an offer price, with its usual price as the old one, as the product lists give it. */
	static String deal(String id, String price) {
		Map<String, String> pr = find("product", "id", id), cat = find("category", "id", pr.get("category"));
		int stock = Integer.parseInt(pr.get("stock"));
		return "<item>" + el("id", id) + el("title", pr.get("title")) + el("developer", pr.get("developer")) + el("category", cat.get("title"))
				+ el("price", price) + el("price_old", pr.get("price")) + el("price30", pr.get("price30"))
				+ el("avail", setting(stock == 0 ? "avail_none" : stock < 5 ? "avail_few" : "avail_in_stock")) + el("rating_number", pr.get("rating"))
				+ el("max_quantity", String.valueOf(Math.min(stock, 5))) + el("link", "eshopgr://product/id=" + id) + el("image", productImage(id)) + "</item>";
	}
}
