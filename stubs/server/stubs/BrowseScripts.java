// Stand-in for the shop server (the real one can't be had): its scripts for the catalogue, categories, lists, filters, showcase and stockhouse.
package stubs;

import static stubs.ShopServer.SCRIPTS;
import static stubs.ShopServer.el;
import static stubs.ShopServer.esc;
import static stubs.ShopServer.find;
import static stubs.ShopServer.productImage;
import static stubs.ShopServer.rows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The shop server's scripts for the catalogue, categories, lists, filters, showcase and stockhouse; ShopServer registers them.
 * A list's id is a category: a top category lists the products of its subcategories, a stockhouse subcategory its outlet items.
 * Lists page by 25, filter by the request's fid-* groups (values joined by "|": any value of a group, every group) and sort by
 * fid-sort (or sort).
 */
final class BrowseScripts {
	static final int PAGE = 25;
	static final String IN_STOCK = "Άμεσα διαθέσιμο", EXHAUSTED = "εξαντλημένο";
	/** The sort orders of the fid-sort filter: key, title, order. */
	static final String[][] SORTS = { { "price_asc", "Lowest price" }, { "price_desc", "Highest price" }, { "title", "Name" }, { "rating", "Rating" } };
	/** The price ranges of the fid-price filter: lower and upper bound. */
	static final int[][] PRICES = { { 0, 20 }, { 20, 50 }, { 50, 200 }, { 200, 500 }, { 500, 100000 } };

	static void register() {
		SCRIPTS.put("subcatsx.php", BrowseScripts::category);
		SCRIPTS.put("listx.php", p -> list(p, products(p.getOrDefault("id", ""))));
		SCRIPTS.put("filtersx.php", p -> filters(p, products(p.getOrDefault("id", ""))));
		SCRIPTS.put("linksx.php", BrowseScripts::showcase);
		SCRIPTS.put("stock_catsx.php", BrowseScripts::stockCatalogue);
		SCRIPTS.put("stock_listx.php", p -> list(p, stock(p.getOrDefault("id", ""))));
		SCRIPTS.put("stock_filtersx.php", p -> filters(p, stock(p.getOrDefault("id", ""))));
		SCRIPTS.put("stock_itemx.php", BrowseScripts::stockItem);
	}

	// region Data

	static List<Map<String, String>> subcategories(String parent) {
		return rows("category").stream().filter(c -> c.get("parent").equals(parent)).collect(Collectors.toList());
	}

	/** The products of a category: its own and those of its subcategories. */
	static List<Map<String, String>> products(String cat) {
		List<String> cats = subcategories(cat).stream().map(c -> c.get("id")).collect(Collectors.toList());
		cats.add(cat);
		return rows("product").stream().filter(r -> cats.contains(r.get("category"))).map(BrowseScripts::entry).collect(Collectors.toList());
	}

	/** The outlet items of a stockhouse subcategory, as list entries of their products at the outlet price. */
	static List<Map<String, String>> stock(String cat) {
		List<Map<String, String>> items = new ArrayList<>();
		for (Map<String, String> s : rows("stock")) {
			if (!s.get("category").equals(cat)) continue;
			Map<String, String> e = entry(find("product", "id", s.get("id")));
			e.put("oem", s.get("oem"));
			e.put("price_old", e.get("price"));
			e.put("price", s.get("price"));
			e.put("price30", "");
			e.put("stock", "1");
			e.put("condition", s.get("condition"));
			e.put("stock_descr", s.get("descr"));
			items.add(e);
		}
		return items;
	}

	/** A product row with its subcategory's title. */
	static Map<String, String> entry(Map<String, String> product) {
		Map<String, String> e = new LinkedHashMap<>(product);
		Map<String, String> c = find("category", "id", product.get("category"));
		e.put("subcat", product.get("category"));
		e.put("category", c == null ? "" : c.get("title"));
		return e;
	}

	static String title(String cat) {
		Map<String, String> c = find("category", "id", cat);
		return c == null ? "" : c.get("title");
	}

	/** A filter value's key: the text in lower case, other than letters and digits as "-". */
	static String key(String text) { return text.toLowerCase().replaceAll("[^a-z0-9]+", "-"); }

	static double price(Map<String, String> e) { return Double.parseDouble(e.get("price")); }

	/** The filter groups of a list: key, title, and the key of an entry's value in that group (null: none). */
	static Map<String[], Function<Map<String, String>, String>> groups(boolean stock) {
		Map<String[], Function<Map<String, String>, String>> g = new LinkedHashMap<>();
		g.put(new String[] { "fid-brand", "Brand" }, e -> key(e.get("developer")));
		if (stock) g.put(new String[] { "fid-cond", "Condition" }, e -> key(e.get("condition")));
		g.put(new String[] { "fid-price", "Price" }, e -> {
			for (int[] r : PRICES) if (price(e) >= r[0] && price(e) < r[1]) return "p" + r[0];
			return null;
		});
		if (!stock) g.put(new String[] { "fid-avail", "Availability" }, e -> Integer.parseInt(e.get("stock")) > 0 ? "instock" : null);
		return g;
	}

	static String valueTitle(String group, String value, List<Map<String, String>> items) {
		if (group.equals("fid-price")) for (int[] r : PRICES)
			if (value.equals("p" + r[0])) return r[1] >= 100000 ? "From " + r[0] + "€" : r[0] + "€ - " + r[1] + "€";
		if (group.equals("fid-avail")) return "In stock";
		String col = group.equals("fid-brand") ? "developer" : "condition";
		for (Map<String, String> e : items) if (key(e.get(col)).equals(value)) return e.get(col);
		return value;
	}

	// endregion

	// region Scripts

	/** subcatsx.php: the subcategories of cat, grouped by their heading, and the category's offers as banner slides. */
	static String category(Map<String, String> p) {
		String cat = p.getOrDefault("cat", "");
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><category>").append(el("pagetitle", title(cat)));
		for (Map<String, String> s : subcategories(cat))
			x.append("<subcategory>").append(el("subcat", s.get("id"))).append(el("subcatname", s.get("title"))).append(el("subcatimg", s.get("image")))
					.append(el("subcatlink", "eshopgr://list/id=" + s.get("id"))).append(el("hn", s.get("group"))).append("</subcategory>");
		return x.append(slides(cat)).append("</category>").toString();
	}

	/** Banner slides: the category's showcase, then its first four products on offer. */
	static String slides(String cat) {
		StringBuilder x = new StringBuilder();
		Map<String, String> c = find("category", "id", cat);
		if (c != null) x.append("<slide_item>").append(el("slide_id", "showcase-" + cat)).append(el("slide_image_url", c.get("image")))
				.append(el("slide_target_url", "eshopgr://showcase/id=" + cat)).append(el("slide_back_color", "#FFFFFF")).append("</slide_item>");
		for (Map<String, String> e : products(cat).stream().filter(e -> !e.get("price_old").isEmpty()).limit(4).collect(Collectors.toList())) {
			x.append("<slide_item>").append(el("slide_id", e.get("id"))).append(el("slide_image_url", productImage(e.get("id"))))
					.append(el("slide_target_url", "eshopgr://product/id=" + e.get("id"))).append(el("slide_back_color", "#FFF3E0"))
					.append(el("slide_scale_type", "fit_center")).append("</slide_item>");
		}
		return x.toString();
	}

	/** listx.php, stock_listx.php: one page of the list's entries that pass the filters, in the sort order. */
	static String list(Map<String, String> p, List<Map<String, String>> all) {
		boolean stock = all.stream().anyMatch(e -> e.containsKey("oem"));
		List<Map<String, String>> items = filtered(p, all, groups(stock), null);
		String sort = p.getOrDefault("fid-sort", p.getOrDefault("sort", "")).split("\\|")[0];
		Comparator<Map<String, String>> order = sort.equals("price_asc") ? Comparator.comparingDouble(BrowseScripts::price)
				: sort.equals("price_desc") ? Comparator.comparingDouble(BrowseScripts::price).reversed()
				: sort.equals("title") ? Comparator.comparing(e -> e.get("title"))
				: sort.equals("rating") ? Comparator.comparing((Map<String, String> e) -> Integer.parseInt(e.get("rating"))).reversed() : null;
		if (order != null) items.sort(order);
		int page = p.getOrDefault("page", "").matches("[0-9]+") ? Integer.parseInt(p.get("page")) : 0;
		String id = p.getOrDefault("id", "");
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><list>").append(el("pagetitle", title(id)))
				.append(el("typeid", all.isEmpty() ? "0" : "1")).append(el("last_page", (page + 1) * PAGE >= items.size() ? "1" : "0"));
		for (Map<String, String> e : items.subList(Math.min(items.size(), page * PAGE), Math.min(items.size(), (page + 1) * PAGE))) x.append(item(e));
		return x.append("</list>").toString();
	}

	/** The entries that pass every requested filter group but skip (any value of a group). */
	static List<Map<String, String>> filtered(Map<String, String> p, List<Map<String, String>> all, Map<String[], Function<Map<String, String>, String>> groups, String skip) {
		List<Map<String, String>> items = new ArrayList<>(all);
		groups.forEach((g, value) -> {
			String wanted = p.getOrDefault(g[0], "");
			if (wanted.isEmpty() || g[0].equals(skip)) return;
			List<String> keys = Arrays.asList(wanted.split("\\|"));
			items.removeIf(e -> !keys.contains(value.apply(e)));
		});
		return items;
	}

	/** A list entry as the list parsers read it. */
	static String item(Map<String, String> e) {
		boolean exhausted = Integer.parseInt(e.get("stock")) <= 0;
		return "<item>" + el("id", e.get("id")) + el("oem", e.getOrDefault("oem", "")) + el("title", e.get("title")) + el("developer", e.get("developer"))
				+ el("category", e.get("category")) + el("subcat2", e.get("subcat")) + el("price", e.get("price")) + el("price_old", e.get("price_old"))
				+ el("price30", e.get("price30")) + el("avail", exhausted ? EXHAUSTED : e.getOrDefault("condition", IN_STOCK))
				+ el("rating_number", e.get("rating")) + el("max_quantity", e.get("stock")) + el("image", productImage(e.get("id"))) + el("link", e.get("link")) + "</item>";
	}

	/**
	 * filtersx.php, stock_filtersx.php: the list's filter groups; each value counts the entries it would show along with the
	 * other groups' requested values. The product lists also sort.
	 */
	static String filters(Map<String, String> p, List<Map<String, String>> all) {
		boolean stock = all.stream().anyMatch(e -> e.containsKey("oem"));
		Map<String[], Function<Map<String, String>, String>> groups = groups(stock);
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><filters>");
		if (all.isEmpty()) return x.append("</filters>").toString();
		groups.forEach((g, value) -> {
			Map<String, Integer> counts = new LinkedHashMap<>();
			for (Map<String, String> e : filtered(p, all, groups, g[0])) if (value.apply(e) != null) counts.merge(value.apply(e), 1, Integer::sum);
			x.append("<filter title=\"").append(g[1]).append("\" key=\"").append(g[0]).append("\">");
			counts.forEach((k, n) -> x.append("<value key=\"").append(esc(k)).append("\">").append(esc(valueTitle(g[0], k, all))).append(" (").append(n).append(")</value>"));
			x.append("</filter>");
		});
		if (!stock) {
			x.append("<filter title=\"Sort by\" key=\"fid-sort\">");
			for (String[] s : SORTS) x.append("<value key=\"").append(s[0]).append("\">").append(s[1]).append("</value>");
			x.append("</filter>");
		}
		return x.append("</filters>").toString();
	}

	/** linksx.php: the category's showcase: the whole list (with filters), its subcategories, its offers with their products' links and a button to the category. */
	static String showcase(Map<String, String> p) {
		String id = p.getOrDefault("id", "");
		Map<String, String> c = find("category", "id", id);
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><showcase>").append(el("pagetitle", title(id)));
		if (c == null) return x.append("</showcase>").toString();
		x.append(link(id, "1", "All: " + c.get("title"), c.get("image")));
		for (Map<String, String> s : subcategories(id)) x.append(link(s.get("id"), "0", s.get("title"), s.get("image")));
		for (Map<String, String> e : products(id)) if (!e.get("price_old").isEmpty()) {
			e.put("link", "eshopgr://product/id=" + e.get("id"));
			x.append(item(e));
		}
		x.append(slides(id));
		if (!subcategories(id).isEmpty())
			x.append("<showcase_button>").append(el("showcase_button_text", c.get("title") + " by category")).append(el("showcase_button_link", "eshopgr://category/cat=" + id))
					.append(el("showcase_button_position", "bottom")).append(el("showcase_button_back_color", "#1565C0")).append(el("showcase_button_text_color", "#FFFFFF")).append("</showcase_button>");
		return x.append("</showcase>").toString();
	}

	static String link(String id, String type, String name, String image) {
		return "<linkcategory>" + el("linkid", id) + el("linktype", type) + el("linkname", name) + el("linkimg", image) + el("linkscheme", "eshopgr://list/id=" + id) + "</linkcategory>";
	}

	/** stock_catsx.php: the stockhouse subcategories, grouped by heading (hn), with the image of the catalogue category of that name. */
	static String stockCatalogue(Map<String, String> p) {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><stockhouse>");
		for (Map<String, String> s : subcategories("stock")) {
			Map<String, String> top = rows("category").stream().filter(c -> c.get("parent").isEmpty() && c.get("title").equals(s.get("group"))).findFirst().orElse(s);
			x.append("<subcategory>").append(el("linkid", s.get("id"))).append(el("subcatname", s.get("title"))).append(el("subcatimg", s.get("image")))
					.append(el("link", "eshopgr://stockhouse_list/id=" + s.get("id"))).append(el("hn", s.get("group"))).append(el("hp", top.get("image"))).append("</subcategory>");
		}
		return x.append("</stockhouse>").toString();
	}

	/** stock_itemx.php: an outlet item (id and oem) as the product page reads itemx.php: the product at the outlet price, with its condition. */
	static String stockItem(Map<String, String> p) {
		Map<String, String> s = find("stock", "oem", p.getOrDefault("oem", ""));
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><product>");
		if (s == null || !s.get("id").equals(p.getOrDefault("id", ""))) return x.append("</product>").toString();
		Map<String, String> e = stock(s.get("category")).stream().filter(i -> i.get("oem").equals(s.get("oem"))).findFirst().get();
		x.append(el("pagetitle", e.get("title"))).append(el("id", e.get("id"))).append(el("oem", e.get("oem"))).append(el("title", e.get("title")))
				.append(el("developer", e.get("developer"))).append(el("category", e.get("category"))).append(el("subcat2", e.get("subcat")))
				.append(el("price", e.get("price"))).append(el("price_old", e.get("price_old"))).append(el("avail", e.get("condition")))
				.append("<descr1><![CDATA[<p>").append(esc(e.get("descr"))).append("</p>]]></descr1><stock_descr><![CDATA[<p><b>").append(esc(e.get("condition")))
				.append("</b>: ").append(esc(e.get("stock_descr"))).append("</p>]]></stock_descr>").append(el("max_quantity", "1"))
				.append(el("url", "https://www.store.example/outlet/" + e.get("oem")));
		String table = productImage(e.get("id")).substring(0, productImage(e.get("id")).indexOf('/'));
		for (int i = 1; i <= Integer.parseInt(e.get("images")); i++) x.append(el("image", table + "/" + e.get("id") + (i == 1 ? "" : "-" + i) + ".jpg"));
		for (int i = 1; i <= Integer.parseInt(e.get("images")); i++) x.append(el("imagebig", table + "/BIG/" + e.get("id") + (i == 1 ? "" : "-" + i) + ".jpg"));
		x.append("<reviews>").append(el("rating_number", e.get("rating"))).append("</reviews>");
		return x.append("</product>").toString();
	}

	// endregion
}
