// Stand-in for the shop server (the real one can't be had): its scripts for the notifications and the home-screen widget.
package stubs;

import static stubs.ShopServer.*;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The shop server's scripts for the notifications (push.txt) and the home-screen widget (specials.php and sundays.php,
 * as OfferScripts serves them to the screens); ShopServer registers them.
 */
public final class PushScripts {

	static void register() {
		SCRIPTS.put("push_read.php", PushScripts::read);
		SCRIPTS.put("push_update.php", p -> {
			Map<String, String> push = find("push", "id", p.getOrDefault("id", ""));
			if (push != null) push.put("read", "1");
			return "<result>" + (push == null ? 0 : 1) + "</result>";
		});
		// The widget reads the same offers as the specials and Crazy Sundays screens
		SCRIPTS.put("sundays.php", p -> OfferScripts.sundays());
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
}
