// Stand-in for the shop server (the real one can't be had): its scripts for the login, account, orders and wishlist.
package stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static stubs.ShopServer.SCRIPTS;
import static stubs.ShopServer.el;
import static stubs.ShopServer.esc;
import static stubs.ShopServer.find;
import static stubs.ShopServer.rows;
import static stubs.ShopServer.setting;

/**
 * The shop server's scripts for the login, account, orders and wishlist; ShopServer registers them. Users, orders
 * and Facebook accounts are the [user], [order] and [facebook] tables of stubs/data/accounts.txt; registering,
 * changing and deleting change those tables while the server runs. A request names its user by "email" (or
 * "username") and proves it with "password", or with provider=facebook, token and providerid. The [facebook] table
 * also stands in for Facebook's Graph API ("me" on graph.facebook.com).
 */
final class AccountScripts {
	/** E-mails logged in through login.php and not logged out since; only these may delete their account. */
	static final Set<String> SIGNED_IN = new HashSet<>();

	static void register() {
		SCRIPTS.put("login.php", AccountScripts::login);
		SCRIPTS.put("user_email.php", p -> "<data><error>" + (p.getOrDefault("email", "").isEmpty() ? 1 : 0) + "</error><account>"
				+ (user(p.getOrDefault("email", "")) != null ? 1 : 0) + "</account></data>");
		SCRIPTS.put("user_password.php", p -> user(p.getOrDefault("email", "")) == null ? result(false, "There is no account with this e-mail.")
				: result(true, "We have sent the instructions for a new password to " + p.get("email") + "."));
		SCRIPTS.put("user_register.php", AccountScripts::register);
		SCRIPTS.put("user_change.php", AccountScripts::change);
		SCRIPTS.put("user_change_email.php", AccountScripts::changeEmail);
		SCRIPTS.put("user_delete.php", AccountScripts::delete);
		SCRIPTS.put("logout.php", p -> result(SIGNED_IN.remove(p.getOrDefault("username", "").toLowerCase()), ""));
		SCRIPTS.put("orders.php", AccountScripts::orders);
		SCRIPTS.put("status.php", AccountScripts::status);
		SCRIPTS.put("wishlist.php", AccountScripts::wishlist);
		SCRIPTS.put("me", AccountScripts::graphMe);
	}

	/** The [user] row of an e-mail (any case), or null. */
	static Map<String, String> user(String email) {
		for (Map<String, String> u : rows("user")) if (u.get("email").equalsIgnoreCase(email.trim())) return u;
		return null;
	}

	/** The user that the request names and proves (password or Facebook token), or null. */
	static Map<String, String> signed(Map<String, String> p) {
		Map<String, String> u = user(p.getOrDefault("email", p.getOrDefault("username", "")));
		if (u == null) return null;
		if (p.getOrDefault("provider", "").equals("facebook")) {
			Map<String, String> fb = find("facebook", "token", p.getOrDefault("token", ""));
			return fb != null && fb.get("id").equals(p.get("providerid")) && fb.get("email").equalsIgnoreCase(u.get("email")) ? u : null;
		}
		return u.get("password").equals(p.getOrDefault("password", "")) ? u : null;
	}

	static String result(boolean ok, String message) {
		return "<data><result>" + (ok ? 1 : 0) + "</result><message>" + esc(message) + "</message></data>";
	}

	static List<Map<String, String>> orders(String email) {
		return rows("order").stream().filter(o -> o.get("email").equalsIgnoreCase(email)).collect(Collectors.toList());
	}

	/** login.php: the user's details as User.CreateFromXML reads them, or the reason in status. */
	static String login(Map<String, String> p) {
		Map<String, String> u = signed(p);
		if (u == null) {
			String reason = user(p.getOrDefault("username", "")) == null ? "There is no account with this e-mail."
					: p.getOrDefault("provider", "").equals("facebook") ? "Facebook could not confirm this account." : "Wrong password.";
			return "<data><status>" + reason + "</status></data>";
		}
		SIGNED_IN.add(u.get("email").toLowerCase());
		StringBuilder x = new StringBuilder("<data><status></status>");
		for (String k : new String[] { "name", "street", "city", "zip", "phone", "mobile", "pliromi", "apostoli", "delivinst", "timologio",
				"timepag", "timdief", "timafm", "timdoy", "timtel" })
			x.append(el(k, u.get(k)));
		return x.append(el("order_count", String.valueOf(orders(u.get("email")).size()))).append("</data>").toString();
	}

	/** The account's fields that the request may set: the app's parameters, by their column names. */
	static void details(Map<String, String> u, Map<String, String> p) {
		for (String k : u.keySet()) if (!k.equals("email") && !k.equals("password") && !k.equals("wishlist") && p.containsKey(k)) u.put(k, p.get(k).trim());
	}

	/** user_register.php: a new account for a free e-mail, with a password and a name. */
	static String register(Map<String, String> p) {
		String email = p.getOrDefault("email", "").trim();
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return result(false, "Please give a valid e-mail.");
		if (user(email) != null) return result(false, "The e-mail " + email + " is already registered.");
		if (p.getOrDefault("password", "").isEmpty() || p.getOrDefault("name", "").trim().isEmpty()) return result(false, "Please give your name and a password.");
		Map<String, String> u = new LinkedHashMap<>();
		for (String k : rows("user").get(0).keySet()) u.put(k, "");
		details(u, p);
		u.put("email", email);
		u.put("password", p.get("password"));
		rows("user").add(u);
		return result(true, "Your account " + email + " has been created. You can now log in.");
	}

	/** user_change.php: the details and, with newpassword, the password of the proven user. */
	static String change(Map<String, String> p) {
		Map<String, String> u = signed(p);
		if (u == null) return result(false, "Your details were not saved: the password is wrong.");
		details(u, p);
		if (!p.getOrDefault("newpassword", "").isEmpty()) u.put("password", p.get("newpassword"));
		return result(true, p.getOrDefault("newpassword", "").isEmpty() ? "Your details have been saved." : "Your new password has been saved.");
	}

	/** user_change_email.php: the proven user's e-mail becomes newemail, with its orders and Facebook link. */
	static String changeEmail(Map<String, String> p) {
		Map<String, String> u = signed(p);
		String email = p.getOrDefault("newemail", "").trim();
		if (u == null) return result(false, "Your e-mail was not changed: the password is wrong.");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return result(false, "Please give a valid e-mail.");
		if (user(email) != null) return result(false, "The e-mail " + email + " is already registered.");
		for (Map<String, String> r : orders(u.get("email"))) r.put("email", email);
		for (Map<String, String> r : rows("facebook")) if (r.get("email").equalsIgnoreCase(u.get("email"))) r.put("email", email);
		SIGNED_IN.remove(u.get("email").toLowerCase());
		u.put("email", email);
		return result(true, "Your e-mail is now " + email + ". Please log in again.");
	}

	/** user_delete.php: the app sends only the e-mail, so only an account logged in on this server is deleted. */
	static String delete(Map<String, String> p) {
		Map<String, String> u = user(p.getOrDefault("email", ""));
		if (u == null || !SIGNED_IN.remove(u.get("email").toLowerCase())) return result(false, "Please log in to delete your account.");
		rows("user").remove(u);
		return result(true, "Your account " + u.get("email") + " has been deleted.");
	}

	/** A product's list fields (wishlist and order items) under the tags that the parsers read. */
	static String product(String tag, String id, String titleTag, String price, String quantity) {
		Map<String, String> pr = find("product", "id", id);
		if (pr == null) return "";
		int stock = Integer.parseInt(pr.get("stock"));
		Map<String, String> cat = find("category", "id", pr.get("category"));
		return "<" + tag + ">" + el(tag.equals("item") ? "code" : "id", id) + el(titleTag, pr.get("title")) + el("developer", pr.get("developer"))
				+ el("category", cat == null ? "" : cat.get("title")) + el("quantity", quantity) + el("price", price != null ? price : pr.get("price"))
				+ (price != null ? "" : el("price_old", pr.get("price_old")) + el("price30", pr.get("price30")))
				+ el("avail", ShopServer.avail(stock)) + el("image", ShopServer.productImage(id))
				+ el("rating_number", pr.get("rating")) + el("max_quantity", pr.get("stock")) + "</" + tag + ">";
	}

	/** orders.php: the proven user's orders with their status text and items. */
	static String orders(Map<String, String> p) {
		Map<String, String> u = signed(p);
		StringBuilder x = new StringBuilder("<orders>");
		if (u != null) for (Map<String, String> o : orders(u.get("email"))) {
			x.append("<order>").append(el("date", o.get("date"))).append(el("code", o.get("code")))
					.append(el("status", find("state", "id", o.get("state")).get("status"))).append("<items>");
			for (String i : o.get("items").split(";")) {
				String[] v = i.split(":");
				x.append(product("item", v[0], "title", v[2], v[1]));
			}
			x.append("</items></order>");
		}
		return x.append("</orders>").toString();
	}

	/** status.php: one order by number, its state, the steps done of setting order_steps, and its products. */
	static String status(Map<String, String> p) {
		Map<String, String> o = find("order", "code", p.getOrDefault("id", "").trim());
		if (o == null) return "<order><katastasi></katastasi></order>";
		Map<String, String> s = find("state", "id", o.get("state"));
		StringBuilder x = new StringBuilder("<order>").append(el("katastasi", s.get("id"))).append(el("report", s.get("report"))).append("<steps>");
		String[] steps = setting("order_steps").split(";");
		int done = Integer.parseInt(s.get("done"));
		for (int i = 0; i < steps.length; i++)
			x.append("<step>").append(el("step_title", steps[i])).append(el("step_status", i < done ? "Done" : s.get("status").equals("Cancelled") ? "Cancelled" : "Pending")).append("</step>");
		x.append("</steps><products>");
		for (String i : o.get("items").split(";")) {
			String[] v = i.split(":");
			x.append(product("product", v[0], "title", v[2], v[1]));
		}
		return x.append("</products></order>").toString();
	}

	/** wishlist.php: the proven user's wishlist after adding "ins" or removing "del" (the product page and the wishlist screen). */
	static String wishlist(Map<String, String> p) {
		Map<String, String> u = signed(p);
		if (u == null) return "<data><result>0</result><message>Please log in to see your wishlist.</message><total>0</total><products></products></data>";
		List<String> ids = new ArrayList<>(Arrays.asList(u.get("wishlist").split(",")));
		ids.remove("");
		String message = "";
		if (!p.getOrDefault("ins", "").isEmpty() && find("product", "id", p.get("ins")) != null && !ids.contains(p.get("ins"))) {
			ids.add(p.get("ins"));
			message = "Added to your wishlist.";
		}
		if (ids.remove(p.getOrDefault("del", ""))) message = "Removed from your wishlist.";
		u.put("wishlist", String.join(",", ids));
		StringBuilder x = new StringBuilder();
		double total = 0;
		for (String id : ids) {
			x.append(product("product", id, "ptitle", null, null));
			if (find("product", "id", id) != null) total += Double.parseDouble(find("product", "id", id).get("price"));
		}
		return "<data><result>1</result><message>" + esc(message) + "</message>" + el("total", String.format(java.util.Locale.ROOT, "%.2f", total))
				+ "<products>" + x + "</products></data>";
	}

	/** Graph API "me" (graph.facebook.com): the requested fields of the Facebook account whose token is access_token. */
	static String graphMe(Map<String, String> p) {
		Map<String, String> fb = find("facebook", "token", p.getOrDefault("access_token", ""));
		if (fb == null) return "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}";
		List<String> fields = new ArrayList<>();
		for (String f : ("id," + p.getOrDefault("fields", "")).split(","))
			if (fb.containsKey(f) && !fields.contains(f)) fields.add(f);
		return fields.stream().map(f -> "\"" + f + "\":\"" + fb.get(f).replace("\"", "\\\"") + "\"").collect(Collectors.joining(",", "{", "}"));
	}
}
