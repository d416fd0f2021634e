// Stand-in for the shop server (the real one can't be had): its scripts for the product page, reviews, send to a friend and search.
package stubs;

import static stubs.ShopServer.el;
import static stubs.ShopServer.esc;
import static stubs.ShopServer.find;
import static stubs.ShopServer.images;
import static stubs.ShopServer.productImage;
import static stubs.ShopServer.rows;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The shop server's scripts for the product page, reviews, send to a friend and search; ShopServer registers them.
 * Products come from catalogue.txt ([product], [category], [review]); products.txt adds warranty, related items and
 * more reviews ([product_page], [product_review]); comments_add.php adds its reviews to [product_review].
 */
final class ProductScripts {
	/** Reviews on a page; the page's reply carries one more when a next page exists. */
	static final int REVIEWS_PAGE = 5;
	/** The server's marker for a sold-out price (the app's R.string.exhausted). */
	static final String EXHAUSTED = "εξαντλημένο";
	static final String EMAIL = "[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}";

	static void register() {
		ShopServer.SCRIPTS.put("itemx.php", ProductScripts::itemx);
		ShopServer.SCRIPTS.put("comments.php", p -> {
			int page = Math.max(0, number(p.get("p")));
			StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><items><item><reviews><users_rating>");
			Map<String, String> r = product(p.get("id"));
			if (r != null) for (String c : comments(r.get("id"), page)) x.append(el("comment", c));
			return x.append("</users_rating></reviews></item></items>").toString();
		});
		ShopServer.SCRIPTS.put("comments_add.php", ProductScripts::addReview);
		ShopServer.SCRIPTS.put("suggest.phtml", ProductScripts::suggest);
		ShopServer.SCRIPTS.put("sort_search_group.phtml", ProductScripts::quickSearch);
		ShopServer.SCRIPTS.put("search.php", p -> {
			StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><s>");
			for (Map<String, String> r : matches(p.getOrDefault("q", ""))) {
				Map<String, String> sub = category(r.get("category"));
				x.append("<p>").append(el("k", r.get("id"))).append(el("t", r.get("title"))).append(el("d", r.get("developer")))
						.append(el("c", sub.get("title"))).append(el("s", sub.get("group"))).append(el("e", price(r)))
						.append(el("o", r.get("price_old"))).append(el("la", r.get("price30"))).append(el("i", productImage(r.get("id"))))
						.append(el("r", r.get("rating"))).append(el("q", r.get("stock"))).append(el("b", "0")).append("</p>");
			}
			return x.append("</s>").toString();
		});
	}

	// region Product page

	/** itemx.php: the product of id with its gallery, prices, stock, description, warranty, first reviews and related items. */
	static String itemx(Map<String, String> p) {
		Map<String, String> r = product(p.get("id"));
		// No price and no image: the app's "product not found"
		if (r == null) return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><item>" + el("id", p.get("id")) + "</item>";
		Map<String, String> page = find("product_page", "id", r.get("id")), sub = category(r.get("category"));
		Map<String, String> special = ShopServer.special();
		String id = r.get("id");
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><item>");
		x.append(el("pagetitle", r.get("title"))).append(el("id", id)).append(el("title", r.get("title"))).append(el("developer", r.get("developer")))
				.append(el("category", sub.get("title"))).append(el("subcat2", sub.get("group"))).append(el("price", r.get("price")))
				.append(el("price_old", r.get("price_old"))).append(el("price30", r.get("price30"))).append(el("avail", availability(r)))
				.append(el("max_quantity", r.get("stock"))).append(el("url", "https://www.store.example/product?id=" + id))
				.append("<descr1><![CDATA[<p>").append(esc(r.get("descr"))).append("</p><p>").append(esc(r.get("developer")))
				.append(" &middot; ").append(esc(sub.get("title"))).append("</p>]]></descr1>")
				.append(el("warranty_banner", page == null ? "" : page.get("warranty")))
				.append(el("in_special", special != null && special.get("product").equals(id) ? "1" : ""))
				.append(el("in_crazy", find("sunday", "product", id) != null ? "1" : ""));
		int n = Math.max(1, number(r.get("images")));
		for (int i = 0; i < n; i++) x.append(el("image", gallery(id, i, false)));
		for (int i = 0; i < n; i++) x.append(el("imagebig", gallery(id, i, true)));
		List<Map<String, String>> reviews = reviews(id);
		x.append("<reviews>").append(el("rating_number", r.get("rating"))).append(el("users_rating_header", reviews.size() + " reviews")).append("<users_rating>");
		for (String c : comments(id, 0)) x.append(el("comment", c));
		x.append("</users_rating></reviews>");
		if (page != null && !page.get("related").isEmpty())
			for (String rid : page.get("related").split(",")) {
				Map<String, String> a = find("product", "id", rid.trim());
				if (a == null) continue;
				x.append("<alsoitem>").append(el("alsoid", a.get("id"))).append(el("alsotitle", a.get("title")))
						.append(el("alsocategory", category(a.get("category")).get("title"))).append(el("alsoprice", a.get("price")))
						.append(el("alsopriceold", a.get("price_old"))).append(el("alsoprice30", a.get("price30"))).append(el("alsoavail", availability(a)))
						.append(el("rating_number", a.get("rating"))).append(el("alsomax_quantity", a.get("stock"))).append(el("alsoimage", productImage(a.get("id"))))
						.append("</alsoitem>");
			}
		return x.append("</item>").toString();
	}

	/** The product of id, also by its number alone ("1001" for TEL.1001); null when there is none. */
	static Map<String, String> product(String id) {
		if (id == null || id.isEmpty()) return null;
		Map<String, String> r = find("product", "id", id);
		if (r == null) for (Map<String, String> row : rows("product")) if (row.get("id").endsWith("." + id)) return row;
		return r;
	}

	/** Image path of the gallery's i-th image (big or not) of a product. */
	static String gallery(String id, int i, boolean big) {
		String table = id.substring(0, Math.max(0, id.indexOf('.')));
		return table + (big ? "/BIG/" : "/") + id + (i == 0 ? "" : "-" + (i + 1)) + ".jpg";
	}

	/** The category row of id, or one with empty columns when there is none. */
	static Map<String, String> category(String id) {
		Map<String, String> c = find("category", "id", id);
		return c != null ? c : Map.of("id", "", "parent", "", "group", "", "title", "");
	}

	static String availability(Map<String, String> r) {
		int stock = number(r.get("stock"));
		return stock <= 0 ? EXHAUSTED : stock <= 5 ? "Only " + stock + " left" : "Αμεσα διαθέσιμο για online παραγγελία";
	}

	/** The price, or the sold-out marker when none is left. */
	static String price(Map<String, String> r) { return number(r.get("stock")) <= 0 ? EXHAUSTED : r.get("price"); }

	static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	// endregion

	// region Reviews

	/** The product's reviews of both tables, newest first. */
	static List<Map<String, String>> reviews(String id) {
		List<Map<String, String>> all = new ArrayList<>(rows("review"));
		all.addAll(rows("product_review"));
		return all.stream().filter(r -> r.get("product").equals(id)).sorted(Comparator.comparing((Map<String, String> r) -> r.get("date")).reversed())
				.collect(Collectors.toList());
	}

	/** A page of reviews as the app's comment text, one more than a page when a next page exists. */
	static List<String> comments(String id, int page) {
		List<Map<String, String>> all = reviews(id);
		List<String> c = new ArrayList<>();
		for (int i = page * REVIEWS_PAGE; i < Math.min(all.size(), (page + 1) * REVIEWS_PAGE + 1); i++) {
			Map<String, String> r = all.get(i), user = find("user", "email", r.get("email"));
			String name = user != null ? user.get("name") : r.get("email").substring(0, r.get("email").indexOf('@'));
			c.add("<b>" + name + " - Βαθμολογία " + r.get("grade") + "</b><br>" + r.get("text"));
		}
		return c;
	}

	/** comments_add.php: adds the review (email, review, kodikos = product id, grade 1-10), or says why not. */
	static String addReview(Map<String, String> p) {
		String email = p.getOrDefault("email", "").trim(), text = p.getOrDefault("review", "").trim();
		Map<String, String> product = product(p.get("kodikos"));
		int grade = number(p.getOrDefault("grade", ""));
		String error = !email.matches(EMAIL) ? "The e-mail is not valid." : text.isEmpty() ? "The review is empty." : grade < 1 || grade > 10
				? "The rating must be from 1 to 10." : product == null ? "There is no such product." : null;
		if (error != null) return reply(false, error);
		Map<String, String> r = new LinkedHashMap<>();
		r.put("product", product.get("id"));
		r.put("email", email);
		r.put("grade", String.valueOf(grade));
		r.put("date", LocalDate.now().toString());
		r.put("text", text.replaceAll("<[^>]*>", ""));
		ShopServer.DB.computeIfAbsent("product_review", k -> new ArrayList<>()).add(r);
		return reply(true, "Thank you, your review of " + product.get("title") + " was added.");
	}

	static String reply(boolean ok, String message) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data>" + el("result", ok ? "1" : "0") + el("message", message) + "</data>";
	}

	// endregion

	/** suggest.phtml: sends the product (kodikos) from the sender (email) to a friend (friend_email). */
	static String suggest(Map<String, String> p) {
		String email = p.getOrDefault("email", "").trim(), friend = p.getOrDefault("friend_email", "").trim();
		Map<String, String> r = product(p.get("kodikos"));
		if (!friend.matches(EMAIL)) return reply(false, "The friend's e-mail is not valid.");
		if (!email.matches(EMAIL)) return reply(false, "Your e-mail is not valid.");
		if (r == null) return reply(false, "There is no such product.");
		return reply(true, r.get("title") + " was sent to " + friend + ".");
	}

	// region Search

	/** The products whose id, title, developer or category hold every word of the query, in catalogue order. */
	static List<Map<String, String>> matches(String query) {
		List<String> words = words(query);
		if (words.isEmpty()) return new ArrayList<>();
		return rows("product").stream().filter(r -> {
			Map<String, String> sub = category(r.get("category")), cat = category(sub.get("parent"));
			String text = String.join(" ", r.get("id"), r.get("title"), r.get("developer"), sub.get("title"), cat.get("title")).toLowerCase();
			return words.stream().allMatch(text::contains);
		}).collect(Collectors.toList());
	}

	static List<String> words(String query) {
		return Arrays.stream(query.toLowerCase().trim().split("\\s+")).filter(w -> !w.isEmpty()).collect(Collectors.toList());
	}

	/** sort_search_group.phtml (query): the matching categories and products as JSON, with the developer and category filters. */
	static String quickSearch(Map<String, String> p) {
		List<String> words = words(p.getOrDefault("query", ""));
		List<Map<String, String>> found = matches(p.getOrDefault("query", ""));
		Set<String> developers = new LinkedHashSet<>(), categories = new LinkedHashSet<>();
		StringBuilder products = new StringBuilder(), cats = new StringBuilder();
		for (Map<String, String> r : found) {
			String sub = category(r.get("category")).get("title");
			developers.add(r.get("developer"));
			categories.add(sub);
			if (products.length() > 0) products.append(",");
			products.append("{").append(json("k", r.get("id"))).append(",").append(json("t", r.get("title"))).append(",").append(json("d", r.get("developer")))
					.append(",").append(json("c", sub)).append(",").append(json("e", price(r))).append(",").append(json("o", r.get("price_old")))
					.append(",").append(json("la", r.get("price30"))).append(",").append(json("l", "")).append(",").append(json("r", r.get("rating")))
					.append(",").append(json("i", images() + "/" + productImage(r.get("id")))).append(",").append(json("q", r.get("stock")))
					.append(",").append(json("b", "0")).append("}");
		}
		for (Map<String, String> c : rows("category")) {
			if (c.get("parent").isEmpty() || c.get("parent").equals("stock") || words.isEmpty()
					|| !words.stream().allMatch(c.get("title").toLowerCase()::contains)) continue;
			if (cats.length() > 0) cats.append(",");
			cats.append("{").append(json("t", "ΚΑΤΗΓΟΡΙΕΣ:" + c.get("title"))).append(",").append(json("l", "eshopgr://list/id=" + c.get("id")))
					.append(",").append(json("i", "")).append("}");
		}
		return "{\"filters\":{\"developer\":[" + developers.stream().map(ProductScripts::quote).collect(Collectors.joining(",")) + "],\"category\":["
				+ categories.stream().map(ProductScripts::quote).collect(Collectors.joining(",")) + "]},\"results\":{\"categories\":[" + cats
				+ "],\"products\":[" + products + "]},\"suggestions\":[]}";
	}

	static String json(String key, String value) { return quote(key) + ":" + quote(value == null ? "" : value); }

	static String quote(String s) {
		StringBuilder q = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\') q.append('\\').append(ch);
			else if (ch < 0x20) q.append(String.format("\\u%04x", (int) ch));
			else q.append(ch);
		}
		return q.append('"').toString();
	}

	// endregion
}
