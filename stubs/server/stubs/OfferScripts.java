// Stand-in for the shop server (the real one can't be had): its scripts for the specials, crazy Sundays, newsletter and wizards.
package stubs;

import static stubs.ShopServer.el;
import static stubs.ShopServer.esc;
import static stubs.ShopServer.find;
import static stubs.ShopServer.rows;
import static stubs.ShopServer.setting;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Map;

/** The shop server's scripts for the specials, crazy Sundays, newsletter and wizards; ShopServer registers them. */
final class OfferScripts {

	static void register() {
		ShopServer.SCRIPTS.put("specials.php", p -> special());
		ShopServer.SCRIPTS.put("crazysundays.php", p -> sundays());
		ShopServer.SCRIPTS.put("newsletter.php", OfferScripts::newsletter);
		ShopServer.SCRIPTS.put("wizard.php", OfferScripts::wizard);
	}

	/** The offer of the day (SpecialsParser): its product at the offer price, and the seconds left until the day ends. */
	static String special() {
		Map<String, String> s = ShopServer.special(), pr = find("product", "id", s.get("product"));
		long left = Duration.between(LocalDateTime.now(), LocalDate.now().plusDays(1).atStartOfDay()).getSeconds();
		return "<special>" + el("id", pr.get("id")) + el("title", pr.get("title")) + el("developer", pr.get("developer"))
				+ el("category", category(pr)) + el("price", pr.get("stock").equals("0") ? "" : s.get("price")) + el("price_old", pr.get("price"))
				+ el("price30", pr.get("price30")) + el("timeleft", "" + left) + "<descr1><![CDATA[<p>" + esc(pr.get("descr")) + "</p>]]></descr1>"
				+ el("imageproduct", ShopServer.productImage(pr.get("id"))) + el("imagebig", ShopServer.productImage(pr.get("id")).replace("/", "/BIG/"))
				+ el("max_quantity", pr.get("stock")) + el("banner_url", s.get("banner")) + "</special>";
	}

	/** Crazy Sundays (CrazySundaysParser): the banner and the Sunday deals as list items at their Sunday prices. */
	static String sundays() {
		StringBuilder x = new StringBuilder("<crazy>").append(el("banner_url", setting("sundays_banner")));
		for (Map<String, String> s : rows("sunday")) {
			Map<String, String> pr = find("product", "id", s.get("product"));
			int stock = Integer.parseInt(pr.get("stock"));
			x.append("<item>").append(el("id", pr.get("id"))).append(el("title", pr.get("title"))).append(el("developer", pr.get("developer")))
					.append(el("category", category(pr))).append(el("price", stock == 0 ? "" : s.get("price"))).append(el("price_old", pr.get("price")))
					.append(el("price30", pr.get("price30"))).append(el("avail", ShopServer.avail(stock)))
					.append(el("rating_number", pr.get("rating"))).append(el("max_quantity", "" + stock)).append(el("image", ShopServer.productImage(pr.get("id"))))
					.append("</item>");
		}
		return x.append("</crazy>").toString();
	}

	/**
	 * newsletter.php: the newsletter of the week as tiles, with its offer code valid for newsletter_offerdays from today;
	 * with debugoffer, the past newsletter of that offer code as a web page (its page: newsletter.php?page=id).
	 */
	static String newsletter(Map<String, String> p) {
		if (p.containsKey("page")) {
			Map<String, String> n = find("newsletter", "id", p.get("page"));
			StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><h2>" + esc(n.get("title")) + "</h2>");
			for (String id : n.get("products").split(","))
				h.append("<p><a href=\"eshopgr://product/id=").append(id).append("\">").append(esc(find("product", "id", id).get("title"))).append("</a></p>");
			return h.append("<p>Offer code ").append(esc(n.get("offercode"))).append(", until ").append(n.get("expiredate")).append("</p></body></html>").toString();
		}
		Map<String, String> old = find("newsletter", "offercode", p.getOrDefault("debugoffer", "").toUpperCase());
		if (old != null)
			return "<newsletter>" + el("newsletter_id", old.get("id")) + el("newsletter_title", old.get("title")) + el("offercode", old.get("offercode"))
					+ el("expiredate", old.get("expiredate")) + el("newsletter_url", "https://www.store.example/android/newsletter.php?page=" + old.get("id")) + "</newsletter>";
		StringBuilder x = new StringBuilder("<newsletter>").append(el("newsletter_id", setting("newsletter_id"))).append(el("newsletter_title", setting("newsletter_title")))
				.append(el("offercode", setting("newsletter_offercode"))).append(el("expiredate", LocalDate.now().plusDays(Long.parseLong(setting("newsletter_offerdays"))).toString()))
				.append(el("always_expanded", "1")).append(el("background_color", "#FFFFFF"));
		for (Map<String, String> c : rows("newsletter_category")) {
			x.append("<category>").append(el("headerimg", c.get("headerimg"))).append(el("headerlink", c.get("headerlink"))).append(el("background_color", c.get("background_color")));
			for (Map<String, String> t : rows("newsletter_item")) {
				if (!t.get("category").equals(c.get("id"))) continue;
				x.append("<item>");
				for (String k : new String[] { "id", "list", "itemimg", "itemlink", "width", "height", "text_height" }) x.append(el(k, t.get(k)));
				x.append("</item>");
			}
			x.append("</category>");
		}
		return x.append("</newsletter>").toString();
	}

	/**
	 * wizard.php: without step, the wizards with their step titles; with id and step, that step's answers, or on the last
	 * step the products, that follow the previous step's answer v ("after" empty = after any answer).
	 */
	static String wizard(Map<String, String> p) {
		StringBuilder x = new StringBuilder("<data>");
		if (!p.containsKey("step")) {
			x.append("<wizards>");
			for (Map<String, String> w : rows("wizard")) {
				String[] steps = w.get("steps").split(";");
				x.append("<wizard>").append(el("id", w.get("id"))).append(el("title", w.get("title"))).append(el("subtitle", w.get("subtitle"))).append(el("steps", "" + steps.length));
				for (int i = 0; i < steps.length; i++) x.append(el("stept" + (i + 1), steps[i]));
				x.append("</wizard>");
			}
			return x.append("</wizards></data>").toString();
		}
		x.append("<items>");
		for (Map<String, String> o : rows("wizard_option")) {
			if (!o.get("wizard").equals(p.get("id")) || !o.get("step").equals(p.get("step")) || !(o.get("after").isEmpty() || o.get("after").equals(p.get("v")))) continue;
			Map<String, String> pr = find("product", "id", o.get("key"));
			String v = pr == null ? o.get("title") : category(pr) + "|" + pr.get("title") + "|" + (pr.get("stock").equals("0") ? "" : pr.get("price"));
			x.append("<i>").append(el("k", o.get("key"))).append(el("v", v)).append("</i>");
		}
		return x.append("</items></data>").toString();
	}

	/** The title of a product's category. */
	static String category(Map<String, String> product) {
		return find("category", "id", product.get("category")).get("title");
	}
}
