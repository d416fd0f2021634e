// Stand-in for the shop server (the real one can't be had): its scripts for the basket validation, shipping, payment and checkout.
package stubs;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The shop server's scripts for the basket validation, shipping, payment and checkout; ShopServer registers them.
 * Rules and choices come from stubs/data/checkout.txt and home.txt, products from catalogue.txt; a checkout adds a
 * row to the [order] table (accounts.txt's shape) and takes the pieces off the stock. Web payments are kept in the
 * in-memory table "payment_session", each order's parameters in "order_param", the checkout log in "checkout_log".
 */
public final class CheckoutScripts {
	static void register() {
		ShopServer.SCRIPTS.put("productsx.php", CheckoutScripts::products);
		ShopServer.SCRIPTS.put("promocheckout.php", CheckoutScripts::promos);
		ShopServer.SCRIPTS.put("shipping.php", CheckoutScripts::shipping);
		ShopServer.SCRIPTS.put("terms.php", p -> {
			StringBuilder x = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Terms</title></head><body><h2>Terms of sale</h2>");
			for (Map<String, String> r : ShopServer.rows("terms")) x.append("<p>").append(ShopServer.esc(r.get("text"))).append("</p>");
			return x.append("</body></html>").toString();
		});
		ShopServer.SCRIPTS.put("payurl.php", CheckoutScripts::payUrl);
		ShopServer.SCRIPTS.put("paypage.php", CheckoutScripts::payPage);
		ShopServer.SCRIPTS.put("checkout.php", CheckoutScripts::checkout);
		ShopServer.SCRIPTS.put("checkout_log.php", p -> {
			ShopServer.DB.computeIfAbsent("checkout_log", k -> new ArrayList<>()).add(row("time", LocalDateTime.now().toString(), "order", p.getOrDefault("order", ""), "data", p.getOrDefault("data", "")));
			return "ok";
		});
	}

	/** The parameters that came with the order of that code but its account (which holds the card), as checkout.php kept them. */
	public static Map<String, String> OrderParams(String code) {
		synchronized (ShopServer.DB) {
			Map<String, String> params = new LinkedHashMap<>();
			for (Map<String, String> r : ShopServer.rows("order_param")) if (r.get("code").equals(code)) params.put(r.get("name"), r.get("value"));
			return params;
		}
	}

	// region Basket

	/** productsx.php: each basket line as it is now (price, stock, availability), what changed, and the choices for this basket. */
	static String products(Map<String, String> p) {
		List<String> ids = list(p.get("id"), "\\|"), promos = list(p.get("promoproducts"), ","), stock = list(p.get("stockorder"), "\\|");
		List<String> quantities = list(p.get("quantity"), "\\|");
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><basket><items>"), notes = new StringBuilder();
		double total = 0;
		for (int i = 0; i < ids.size(); i++) {
			Map<String, String> pr = ShopServer.find("product", "id", ids.get(i));
			if (pr == null) continue;
			int left = Integer.parseInt(pr.get("stock"));
			// Quantities pair with the ids only without stock lines (inventory C.15)
			int quantity = stock.isEmpty() && i < quantities.size() ? Integer.parseInt(quantities.get(i)) : 1;
			if (left > 0 && quantity > left) notes.append("Only ").append(left).append(" of ").append(pr.get("title")).append(" left: the quantity was lowered. ");
			String price = price(pr, promos.contains(pr.get("id")), offers(p.get("offer")));
			total += Double.parseDouble(price) * Math.min(quantity, left);
			x.append(line(pr, null, price, pr.get("title"), left));
		}
		for (String s : stock) {
			String[] io = s.split(" ");
			Map<String, String> st = ShopServer.find("stock", "oem", io.length > 1 ? io[1] : "");
			if (st == null || !st.get("id").equals(io[0])) continue;
			Map<String, String> pr = ShopServer.find("product", "id", io[0]);
			total += Double.parseDouble(st.get("price"));
			x.append(line(pr, st.get("oem"), st.get("price"), pr.get("title") + " (" + st.get("condition") + ")", 1));
		}
		x.append("</items>").append(ShopServer.el("message", notes.toString().trim()));
		x.append("<delivery_options>");
		for (Map<String, String> d : ShopServer.rows("delivery")) {
			x.append("<option>").append(ShopServer.el("title", d.get("text"))).append(ShopServer.el("delivery", d.get("delivery"))).append(ShopServer.el("value", d.get("value")))
					.append(ShopServer.el("option_selected", d.get("value").equals(p.get("apostoli")) ? "1" : "0")).append("<option_groups>");
			for (Map<String, String> g : ShopServer.rows("delivery_group")) if (g.get("delivery").equals(d.get("value"))) x.append(group(g, p, true));
			x.append("</option_groups></option>");
		}
		x.append("</delivery_options><order_options><option>").append(ShopServer.el("title", "Extras")).append(ShopServer.el("value", "10")).append("<option_groups>");
		for (Map<String, String> g : ShopServer.rows("order_group")) x.append(group(g, p, false));
		x.append("</option_groups></option></order_options><payment_options>");
		for (Map<String, String> m : payments(total))
			x.append("<payment_option value=\"").append(m.get("value")).append("\" method=\"").append(m.get("method")).append("\" useweb=\"").append(m.get("useweb")).append("\">")
					.append(ShopServer.esc(m.get("text"))).append("</payment_option>");
		x.append("</payment_options><basket_buttons>");
		for (Map<String, String> b : ShopServer.rows("basket_button")) x.append(ShopServer.item("basket_button", b));
		return x.append("</basket_buttons></basket>").toString();
	}

	/** One basket line: max_quantity is the stock left, and a line without stock says so in its availability. */
	static String line(Map<String, String> pr, String oem, String price, String title, int left) {
		Map<String, String> c = ShopServer.find("category", "id", pr.get("category")), w = ShopServer.find("wrap", "category", pr.get("category"));
		String avail = ShopServer.avail(left);
		return "<item>" + ShopServer.el("id", pr.get("id")) + ShopServer.el("oem", oem) + ShopServer.el("title", title) + ShopServer.el("developer", pr.get("developer"))
				+ ShopServer.el("cat", c == null ? "" : c.get("title")) + ShopServer.el("price", price) + ShopServer.el("price_old", pr.get("price_old"))
				+ ShopServer.el("price30", pr.get("price30")) + ShopServer.el("avail", avail) + ShopServer.el("rating_number", pr.get("rating"))
				+ "<max_quantity>" + left + "</max_quantity>" + ShopServer.el("wrapprice", w == null || oem != null ? "" : w.get("price"))
				+ ShopServer.el("image", ShopServer.productImage(pr.get("id"))) + "</item>";
	}

	/**
	 * An option group, its parameter's name as its unique_id (set_checkout_option's id); a child is selected when the
	 * request chose it, else the first child of a select group.
	 */
	static String group(Map<String, String> g, Map<String, String> p, boolean costs) {
		StringBuilder x = new StringBuilder("<option_group>");
		for (String k : new String[] { "title", "value", "type", "nullable", "text_type", "max_length" }) x.append(ShopServer.el(k, g.get(k)));
		x.append(ShopServer.el("unique_id", g.get("value")));
		x.append("<option_childs>");
		List<String> chosen = list(p.get(g.get("value")), ",");
		String[] children = g.get("children").isEmpty() ? new String[0] : g.get("children").split(";");
		for (int i = 0; i < children.length; i++) {
			String[] c = children[i].split(":");
			boolean selected = p.containsKey(g.get("value")) ? chosen.contains(c[1]) : i == 0 && g.get("type").equals("select");
			x.append("<option_child>").append(ShopServer.el("title", c[0])).append(ShopServer.el("value", c[1])).append(costs ? ShopServer.el("cost", c[2]) : "")
					.append(ShopServer.el("selected", selected ? "1" : "0")).append("</option_child>");
		}
		return x.append("</option_childs></option_group>").toString();
	}

	/** The payment methods for a basket worth total: home.txt's, then checkout.txt's from their minimum. */
	static List<Map<String, String>> payments(double total) {
		List<Map<String, String>> m = new ArrayList<>(ShopServer.rows("payment"));
		for (Map<String, String> r : ShopServer.rows("checkout_payment")) if (total >= Double.parseDouble(r.get("min_total"))) m.add(r);
		return m;
	}

	static Map<String, String> payment(String value) {
		Map<String, String> m = ShopServer.find("payment", "value", value);
		return m != null ? m : ShopServer.find("checkout_payment", "value", value);
	}

	/**
	 * A product's price now: its promo price when the basket holds it as a promo item, else its price as the offer of the
	 * day or a Crazy Sundays deal (as specials.php and crazysundays.php show it), else less an offer code's discount on its category.
	 */
	static String price(Map<String, String> pr, boolean promo, List<String> offers) {
		Map<String, String> r = promo ? ShopServer.find("promo", "product", pr.get("id")) : null, s = ShopServer.special();
		if (r == null) r = s != null && s.get("product").equals(pr.get("id")) ? s : ShopServer.find("sunday", "product", pr.get("id"));
		if (r != null) return r.get("price");
		for (Map<String, String> o : ShopServer.rows("offer_code"))
			if (offers.contains(o.get("code").toUpperCase()) && o.get("category").equals(pr.get("category")))
				return String.format(Locale.US, "%.2f", number(pr.get("price")) * (100 - number(o.get("percent"))) / 100);
		return pr.get("price");
	}

	/** The request's offer codes (the app's offers and the code typed at checkout), upper case. */
	static List<String> offers(String s) { return list(s == null ? null : s.toUpperCase(), ","); }

	/** promocheckout.php: the add-ons for the basket's categories that it doesn't hold yet and that are in stock. */
	static String promos(Map<String, String> p) {
		List<String> ids = list(p.get("products"), ","), promos = list(p.get("promoproducts"), ",");
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><items>");
		for (Map<String, String> r : ShopServer.rows("promo")) {
			Map<String, String> pr = ShopServer.find("product", "id", r.get("product"));
			if (ids.contains(r.get("product")) || promos.contains(r.get("product")) || Integer.parseInt(pr.get("stock")) <= 0) continue;
			if (ids.stream().map(id -> ShopServer.find("product", "id", id)).noneMatch(b -> b != null && b.get("category").equals(r.get("category")))) continue;
			x.append("<item>").append(ShopServer.el("id", pr.get("id"))).append(ShopServer.el("title", pr.get("title"))).append(ShopServer.el("developer", pr.get("developer")))
					.append(ShopServer.el("cat", ShopServer.find("category", "id", pr.get("category")).get("title"))).append(ShopServer.el("price", r.get("price")))
					.append(ShopServer.el("price_old", pr.get("price"))).append(ShopServer.el("image", ShopServer.productImage(pr.get("id"))))
					.append(ShopServer.el("avail", ShopServer.setting("avail_in_stock"))).append(ShopServer.el("rating_number", pr.get("rating"))).append(ShopServer.el("max_quantity", "1"))
					.append("</item>");
		}
		return x.append("</items>").toString();
	}

	// endregion

	// region Shipping and payment

	/** shipping.php: the delivery's cost, its chosen options' costs and the payment's cost; nothing from the free-shipping threshold on. */
	static String shipping(Map<String, String> p) {
		Map<String, String> d = ShopServer.find("delivery", "value", p.getOrDefault("apostoli", "")), m = payment(p.getOrDefault("pliromi", ""));
		double products = number(p.get("products_cost")), free = number(ShopServer.setting("free_shipping_above"));
		double cost = d == null ? 0 : number(d.get("cost"));
		for (Map<String, String> g : ShopServer.rows("delivery_group")) {
			if (d == null || !g.get("delivery").equals(d.get("value")) || g.get("children").isEmpty()) continue;
			List<String> chosen = list(p.get(g.get("value")), ",");
			for (String c : g.get("children").split(";")) if (chosen.contains(c.split(":")[1])) cost += number(c.split(":")[2]);
		}
		if (m != null) cost += number(m.get("cost"));
		if (products >= free) cost = 0;
		String msg = d == null ? "Choose a delivery method." : products >= free ? "Free delivery for this order."
				: String.format(Locale.US, "Delivery is free from %.2f€: %.2f€ to go.", free, free - products);
		int stock = list(p.get("stocklist"), ",").size();
		return "<shipping><msg>" + ShopServer.esc(msg) + "</msg><price>" + String.format(Locale.US, "%.2f", cost) + "</price><stock>" + stock + "</stock></shipping>";
	}

	/** payurl.php: opens a web payment for the order's amount; its page is paypage.php. */
	static String payUrl(Map<String, String> p) {
		List<Map<String, String>> payments = ShopServer.DB.computeIfAbsent("payment_session", k -> new ArrayList<>());
		String id = "PAY" + (1000 + payments.size());
		double amount = number(p.get("products_cost")) + number(p.get("shipping"));
		payments.add(row("id", id, "amount", String.format(Locale.US, "%.2f", amount), "paid", "0"));
		String base = "https://www.store.example" + (ShopServer.port == 443 ? "" : ":" + ShopServer.port) + "/android/paypage.php?id=" + id;
		return "<payurl><card_target_url>" + base + "</card_target_url><card_success_url>" + base.replace("paypage.php", "payok.php") + "</card_success_url></payurl>";
	}

	/** The bank's page: the amount and a pay link; once paid, the page hands the payment id to the app (GetPaymentId). */
	static String payPage(Map<String, String> p) {
		Map<String, String> s = ShopServer.find("payment_session", "id", p.getOrDefault("id", ""));
		if (s == null) return ShopServer.page("Unknown payment");
		StringBuilder x = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Card payment</title></head><body><h2>Card payment</h2><p>Amount: ")
				.append(s.get("amount")).append("€</p>");
		if (p.containsKey("pay")) s.put("paid", "1");
		if (s.get("paid").equals("1"))
			x.append("<p>Paid, thank you.</p><script>function GetPaymentId(id) { return id; } GetPaymentId(\"").append(s.get("id")).append("\");</script>");
		else x.append("<p><a id=\"pay\" href=\"paypage.php?id=").append(s.get("id")).append("&amp;pay=1\">Pay now</a></p>");
		return x.append("</body></html>").toString();
	}

	// endregion

	// region Checkout

	/** checkout.php: checks the order's fields and lines as they are now, then adds it to the orders and takes the pieces off the stock. */
	static String checkout(Map<String, String> p) {
		String[] order = p.getOrDefault("order", "").split("\\|", -1), account = p.getOrDefault("account", "").split("\\|", -1);
		if (order.length < 4 || account.length < 6) return failed("The order could not be read.");
		String[] person = (account[0] + ";;;;;").split(";", -1), place = (account[1] + ";;;;;;").split(";", -1), card = (account[4] + ";;;;;").split(";", -1);
		Map<String, String> d = ShopServer.find("delivery", "value", account[2]), m = payment(account[3]);
		List<String> errors = new ArrayList<>();
		if (person[0].isBlank()) errors.add("your name");
		if (!person[4].matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.add("a valid e-mail");
		if (person[2].isBlank()) errors.add("your phone");
		if (d == null) errors.add("a delivery method");
		else if (d.get("delivery").equals("0") && (place[0].isBlank() || place[2].isBlank() || place[4].isBlank())) errors.add("the delivery address");
		if (m == null) errors.add("a payment method");
		else if (m.get("method").equals("card") && m.get("useweb").equals("0") && (card[1].isBlank() || card[2].isBlank())) errors.add("the card details");
		for (Map<String, String> g : ShopServer.rows("delivery_group"))
			if (d != null && g.get("delivery").equals(d.get("value")) && g.get("nullable").equals("0") && p.getOrDefault(g.get("value"), "").isBlank()) errors.add(g.get("title"));
		if (!errors.isEmpty()) return failed("Please give " + String.join(", ", errors) + ".");
		// A web payment must be paid, for this order's amount, and only once
		Map<String, String> paid = ShopServer.find("payment_session", "id", p.getOrDefault("payment_id", ""));
		if (m.get("useweb").equals("1") && (paid == null || !paid.get("paid").equals("1"))) return failed("The card payment was not completed.");
		if (m.get("useweb").equals("1") && Math.abs(number(paid.get("amount")) - number(order[1]) - number(p.get("wrapping")) - number(p.get("shipping"))) > 0.005)
			return failed("The card payment does not match the order's amount.");
		// Lines "qtyxID price" (price in the phone's decimal format) and stock lines "id oem"
		List<String[]> lines = new ArrayList<>();
		List<String> promos = list(p.get("promoproducts"), ",");
		for (String l : list(order[3], ";")) {
			Matcher q = Pattern.compile("(\\d+)x(\\S+) (\\S+)").matcher(l.trim());
			Map<String, String> pr = q.matches() ? ShopServer.find("product", "id", q.group(2)) : null;
			if (pr == null) return failed("A product of the basket is no longer sold.");
			int quantity = Integer.parseInt(q.group(1)), left = Integer.parseInt(pr.get("stock"));
			if (quantity > left) return failed(pr.get("title") + ": only " + left + " left.");
			String price = price(pr, promos.contains(q.group(2)), offers(order[2]));
			if (Math.abs(number(q.group(3).replace(',', '.')) - number(price)) > 0.005) return failed(pr.get("title") + ": the price is now " + price + "€.");
			lines.add(new String[] { q.group(2), q.group(1), price, null });
		}
		for (String s : list(p.get("stockorder"), "\\|")) {
			String[] io = s.split(" ");
			Map<String, String> st = ShopServer.find("stock", "oem", io.length > 1 ? io[1] : "");
			if (st == null || !st.get("id").equals(io[0])) return failed("An outlet item of the basket has been sold.");
			lines.add(new String[] { io[0], "1", st.get("price"), st.get("oem") });
		}
		if (lines.isEmpty()) return failed("The basket is empty.");
		if (paid != null) paid.put("paid", "used");
		LocalDateTime now = LocalDateTime.now();
		String code = now.format(DateTimeFormatter.ofPattern("yyMMddHHmm"));
		for (int n = 1; ShopServer.find("order", "code", code) != null; n++) code = now.format(DateTimeFormatter.ofPattern("yyMMddHHmm")) + String.format("%02d", n);
		StringBuilder items = new StringBuilder();
		for (String[] l : lines) {
			items.append(items.length() > 0 ? ";" : "").append(l[0]).append(":").append(l[1]).append(":").append(l[2]);
			if (l[3] != null) ShopServer.rows("stock").remove(ShopServer.find("stock", "oem", l[3]));
			else {
				Map<String, String> pr = ShopServer.find("product", "id", l[0]);
				pr.put("stock", String.valueOf(Integer.parseInt(pr.get("stock")) - Integer.parseInt(l[1])));
			}
		}
		ShopServer.DB.computeIfAbsent("order", k -> new ArrayList<>()).add(row("code", code, "email", person[4], "date", now.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")),
				"state", "1", "items", items.toString(), "shipping", String.format(Locale.US, "%.2f", number(p.get("shipping"))), "apostoli", account[2], "pliromi", account[3]));
		for (Map.Entry<String, String> e : p.entrySet())
			if (!e.getKey().equals("account")) ShopServer.DB.computeIfAbsent("order_param", k -> new ArrayList<>()).add(row("code", code, "name", e.getKey(), "value", e.getValue()));
		return "<order>" + ShopServer.el("orderid", code) + "<orderresult>successful</orderresult>"
				+ ShopServer.el("thankyouextra", "We have sent the details of order " + code + " to " + person[4] + ".")
				+ "<orderids><orderitem>" + ShopServer.el("id", code) + "<visibility>1</visibility><otitle>Order code</otitle><otext>See it under My orders.</otext></orderitem></orderids></order>";
	}

	static String failed(String message) { return "<order><orderresult>failed</orderresult>" + ShopServer.el("message", message) + "</order>"; }

	// endregion

	static List<String> list(String s, String split) { return s == null || s.isBlank() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.split(split))); }

	static double number(String s) {
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			return 0;
		}
	}

	static Map<String, String> row(String... kv) {
		Map<String, String> r = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) r.put(kv[i], kv[i + 1]);
		return r;
	}
}
