// Stand-in for the shop server (the real one can't be had): see the class comment below.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the shop server, which can't be had. Plain JDK HttpsServer on 127.0.0.1 that answers every host the
 * app's code names: at start it makes (with the JDK's keytool) in dir a self-signed certificate for those hosts,
 * a truststore and a hosts file for -Djdk.net.hosts.file. Replies are worked out from the data files in
 * stubs/data and the request's parameters (query string and form body). Run alone from the project directory:
 * {@code java stubs/server/stubs/ShopServer.java <dir> [port]}; with "files" as the port it only makes the files.
 */
public class ShopServer {
	public static final String PASSWORD = "changeit";
	/** Data files and app sources (scanned for host names), relative to the project directory. */
	public static File DATA = new File("stubs/data"), SOURCES = new File("src/main/java");

	/** One server script: the reply (XML, JSON, HTML or text) to the request's parameters. */
	interface Script { String run(Map<String, String> p) throws Exception; }

	static final Map<String, Script> SCRIPTS = new HashMap<>();
	/** Tables of the data files by name; each row maps column to value. */
	static final Map<String, List<Map<String, String>>> DB = new HashMap<>();
	static int port;
	/** The loopback address that the hosts file names and the server binds (-Dshop.address). */
	static final String ADDRESS = System.getProperty("shop.address", "127.0.0.1");
	/** When the last request came (ms), for a caller that waits until the app's requests are over. */
	public static volatile long lastRequest;
	/** The parameters of each script's or page's last request, by file name, for a caller that checks what the app sent. */
	public static final Map<String, Map<String, String>> LAST_PARAMS = new ConcurrentHashMap<>();

	static {
		SCRIPTS.put("catsx.php", p -> home(p, false));
		SCRIPTS.put("catsx_options.php", p -> home(p, true));
		BrowseScripts.register();
		ProductScripts.register();
		AccountScripts.register();
		CheckoutScripts.register();
		OfferScripts.register();
		PageScripts.register();
		PushScripts.register();
	}

	public static void main(String[] args) throws Exception {
		File dir = new File(args.length > 0 ? args[0] : "target/shop");
		if (args.length > 1 && args[1].equals("files")) {
			load();
			makeFiles(dir);
			return;
		}
		HttpsServer s = start(dir, args.length > 1 ? Integer.parseInt(args[1]) : 443);
		System.out.println("ShopServer on " + ADDRESS + ":" + s.getAddress().getPort() + ", app JVM flags: -Djdk.net.hosts.file=" + hostsFile(dir)
				+ " -Djavax.net.ssl.trustStore=" + trustStore(dir) + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
	}

	public static File hostsFile(File dir) { return new File(dir, "hosts"); }

	public static File trustStore(File dir) { return new File(dir, "truststore.p12"); }

	/** Loads the data, makes the certificate files if missing and starts; stop with server.stop(0). */
	public static HttpsServer start(File dir, int port) throws Exception {
		load();
		makeFiles(dir);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(dir, "server.p12"))) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		// The first provider's TLS: inside Robolectric's JVM that is Conscrypt, where the JDK's own engine fails
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(ADDRESS, port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx));
		server.createContext("/", ShopServer::handle);
		server.start();
		ShopServer.port = server.getAddress().getPort();
		return server;
	}

	// region Certificate, truststore, hosts

	/** Every host name in the app's sources and the data, plus localhost. */
	static List<String> hosts() throws IOException {
		TreeSet<String> hosts = new TreeSet<>(Arrays.asList("localhost", setting("images_host")));
		Matcher m = Pattern.compile("https?://([a-z0-9-]+(?:\\.[a-z0-9-]+)+)", Pattern.CASE_INSENSITIVE).matcher("");
		for (File root : new File[] { SOURCES, DATA }) {
			if (!root.isDirectory()) continue;
			try (Stream<Path> files = Files.walk(root.toPath())) {
				for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
					m.reset(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
					while (m.find()) if (!m.group(1).matches("[0-9.]+")) hosts.add(m.group(1).toLowerCase());
				}
			}
		}
		return new ArrayList<>(hosts);
	}

	/** Remakes key, certificate and truststore when missing or when the hosts changed. */
	static synchronized void makeFiles(File dir) throws Exception {
		dir.mkdirs();
		List<String> hosts = hosts();
		String line = ADDRESS + " " + String.join(" ", hosts) + "\n";
		File ks = new File(dir, "server.p12"), crt = new File(dir, "shop.crt"), ts = trustStore(dir), hf = hostsFile(dir);
		if (!hf.exists() || !Files.readString(hf.toPath()).equals(line)) {
			ks.delete();
			crt.delete();
			ts.delete();
		}
		if (!ks.exists()) {
			String san = hosts.stream().map(h -> "dns:" + h).collect(Collectors.joining(",")) + ",ip:127.0.0.1";
			keytool("-genkeypair", "-alias", "shop", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=Stand-in shop",
					"-ext", "SAN=" + san, "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
			crt.delete();
			ts.delete();
		}
		if (!crt.exists())
			keytool("-exportcert", "-rfc", "-alias", "shop", "-keystore", ks.getPath(), "-storepass", PASSWORD, "-file", crt.getPath());
		if (!ts.exists())
			keytool("-importcert", "-noprompt", "-alias", "shop", "-file", crt.getPath(), "-keystore", ts.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
		Files.writeString(hf.toPath(), line);
	}

	static void keytool(String... a) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(a));
		cmd.add(0, System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
	}

	// endregion

	// region Requests and replies

	static void handle(HttpExchange ex) throws IOException {
		lastRequest = System.currentTimeMillis();
		String path = ex.getRequestURI().getPath(), name = path.substring(path.lastIndexOf('/') + 1);
		try {
			Map<String, String> p = params(ex);
			if (name.matches("(?i).+\\.(png|jpe?g|gif)") || path.startsWith("/images/")) {
				send(ex, 200, "image/png", png(path));
				return;
			}
			LAST_PARAMS.put(name, p);
			Script script = SCRIPTS.get(name);
			String body;
			synchronized (DB) {
				body = script != null ? script.run(p) : page(name);
			}
			String type = body.startsWith("{") ? "application/json" : body.startsWith("<!DOCTYPE") ? "text/html" : body.startsWith("<") ? "text/xml" : "text/plain";
			send(ex, 200, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Parameters of the query string and of the form body (gzipped, as the Facebook SDK sends it, or plain); the body's win. */
	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> m = new LinkedHashMap<>();
		byte[] body = ex.getRequestBody().readAllBytes();
		if (body.length > 0 && "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")))
			body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
		for (String s : new String[] { ex.getRequestURI().getRawQuery(), new String(body, StandardCharsets.UTF_8) }) {
			if (s == null) continue;
			for (String kv : s.split("&")) {
				if (kv.isEmpty()) continue;
				int i = kv.indexOf('=');
				m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(body);
		}
	}

	/** A small HTML page for any page that no script serves. */
	static String page(String name) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(name) + "</title></head><body><h2>" + esc(name)
				+ "</h2><p>Stand-in shop page.</p></body></html>";
	}

	/** A solid-colour PNG whose colour comes from the path. */
	static byte[] png(String path) throws IOException {
		int w = 96, h = 64, c = path.hashCode();
		byte[] row = new byte[w * 3 + 1], raw = new byte[row.length * h];
		for (int x = 0; x < w; x++) {
			row[1 + 3 * x] = (byte) (0x40 + (c & 0x7F));
			row[2 + 3 * x] = (byte) (0x40 + (c >> 8 & 0x7F));
			row[3 + 3 * x] = (byte) (0x40 + (c >> 16 & 0x7F));
		}
		for (int y = 0; y < h; y++) System.arraycopy(row, 0, raw, y * row.length, row.length);
		ByteArrayOutputStream z = new ByteArrayOutputStream(), o = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			d.write(raw);
		}
		o.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		chunk(o, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
		chunk(o, "IDAT", z.toByteArray());
		chunk(o, "IEND", new byte[0]);
		return o.toByteArray();
	}

	static void chunk(ByteArrayOutputStream o, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		o.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
		o.writeBytes(t);
		o.writeBytes(data);
		o.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	// endregion

	// region Data

	/** Reads every stubs/data/*.txt: "[table]", a header line of columns split by "|", then rows; "#" comments. */
	static void load() throws IOException {
		synchronized (DB) {
			DB.clear();
			File[] files = DATA.listFiles((d, n) -> n.endsWith(".txt"));
			if (files == null) throw new IOException("no data in " + DATA.getAbsolutePath());
			for (File f : files) {
				List<Map<String, String>> table = null;
				String[] cols = null;
				for (String line : Files.readAllLines(f.toPath())) {
					if (line.isBlank() || line.startsWith("#")) continue;
					if (line.startsWith("[")) {
						table = DB.computeIfAbsent(line.substring(1, line.indexOf(']')), k -> new ArrayList<>());
						cols = null;
						continue;
					}
					String[] v = line.split("\\|", -1);
					if (cols == null) {
						cols = v;
						for (int i = 0; i < v.length; i++) cols[i] = v[i].trim();
						continue;
					}
					Map<String, String> row = new LinkedHashMap<>();
					for (int i = 0; i < cols.length; i++) row.put(cols[i], i < v.length ? v[i].trim() : "");
					table.add(row);
				}
			}
		}
	}

	static List<Map<String, String>> rows(String table) { return DB.getOrDefault(table, new ArrayList<>()); }

	/** First row of table whose column col equals value, or null. */
	static Map<String, String> find(String table, String col, String value) {
		for (Map<String, String> r : rows(table)) if (r.get(col).equals(value)) return r;
		return null;
	}

	/** A setting of home.txt, "" when absent. */
	static String setting(String key) {
		Map<String, String> r = find("setting", "key", key);
		return r == null ? "" : r.get("value");
	}

	/** The availability text of a product with stock pieces left (settings avail_*). */
	static String avail(int stock) { return setting(stock <= 0 ? "avail_none" : stock <= 3 ? "avail_few" : "avail_in_stock"); }

	/** Rows without an "offer" code, or whose code is among the request's offers. */
	static List<Map<String, String>> offered(String table, Map<String, String> p) {
		List<String> offers = Arrays.asList(p.getOrDefault("offer", "").toUpperCase().split(","));
		return rows(table).stream().filter(r -> r.getOrDefault("offer", "").isEmpty() || offers.contains(r.get("offer").toUpperCase())).collect(Collectors.toList());
	}

	/** Base URL of the images, on this server. */
	static String images() { return "https://" + setting("images_host") + (port == 443 ? "" : ":" + port) + "/images"; }

	/** Image path of a product, under the images base. */
	static String productImage(String id) { return id.substring(0, Math.max(0, id.indexOf('.'))) + "/" + id + ".jpg"; }

	/** The offer of the day: one special row a day, in turn. */
	static Map<String, String> special() {
		List<Map<String, String>> s = rows("special");
		return s.isEmpty() ? null : s.get(LocalDate.now().getDayOfYear() % s.size());
	}

	static String discount(String price, String old) {
		try {
			return "-" + Math.round(100 - 100 * Double.parseDouble(price) / Double.parseDouble(old)) + "%";
		} catch (Exception e) {
			return "";
		}
	}

	// endregion

	// region XML

	static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

	/** An element with the text value (an image path becomes an image URL); nothing for an empty value. */
	static String el(String tag, String v) {
		if (v == null || v.isEmpty()) return "";
		if (v.matches("[^:]+\\.(png|jpe?g|gif)")) v = images() + "/" + v;
		return "<" + tag + ">" + esc(v) + "</" + tag + ">";
	}

	/** A row as an element whose children are its columns; "X_multilink" cells "title:link;..." become X_multilink elements. */
	static String item(String tag, Map<String, String> row) {
		StringBuilder x = new StringBuilder("<" + tag + ">");
		row.forEach((k, v) -> {
			if (k.equals("offer")) return;
			if (!k.endsWith("_multilink")) x.append(el(k, v));
			else if (!v.isEmpty()) for (String l : v.split(";")) {
				int i = l.indexOf(':');
				x.append("<").append(k).append(">").append(el(k + "_title", l.substring(0, i))).append(el(k + "_link", l.substring(i + 1))).append("</").append(k).append(">");
			}
		});
		return x.append("</").append(tag).append(">").toString();
	}

	/** Rows as elements with the given attributes and the "text" column as text, inside a list element. */
	static String attributed(String list, String tag, String table, String... attrs) {
		StringBuilder x = new StringBuilder("<" + list + ">");
		for (Map<String, String> r : rows(table)) {
			x.append("<").append(tag);
			for (String a : attrs) x.append(" ").append(a).append("=\"").append(esc(r.get(a))).append("\"");
			x.append(">").append(esc(r.get("text"))).append("</").append(tag).append(">");
		}
		return x.append("</").append(list).append(">").toString();
	}

	// endregion

	// region Scripts

	static final String[] HOME_SETTINGS = { "max_threads_images", "max_threads_xml", "servermessage", "requireupdate", "analytics_percent",
			"analytics_impressions", "webover", "logo_url", "logo_url_vertical", "logo_color", "company_phone", "company_fax",
			"company_email_sales", "company_email_service", "company_email_orders", "checkout_log" };

	/** catsx.php: settings, catalogue, checkout choices and home lists; catsx_options.php: only the home options. */
	static String home(Map<String, String> p, boolean optionsOnly) {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><catsx>");
		if (!optionsOnly) {
			x.append(el("images_domain", images()));
			for (String k : HOME_SETTINGS) x.append(el(k, setting(k)));
			for (Map<String, String> c : rows("category")) {
				if (!c.get("parent").isEmpty()) continue;
				List<Map<String, String>> subs = rows("category").stream().filter(s -> s.get("parent").equals(c.get("id"))).collect(Collectors.toList());
				String subtitle = c.get("subtitle").isEmpty() ? subs.stream().map(s -> s.get("title")).collect(Collectors.joining(", ")) : c.get("subtitle");
				x.append("<category>").append(el("cat", c.get("id"))).append(el("subcats", subs.stream().map(s -> s.get("id")).collect(Collectors.joining(","))))
						.append(el("catname", c.get("title"))).append(el("icon", c.get("icon"))).append(el("subtitle", subtitle))
						.append(el("image", c.get("image"))).append(el("link", "eshopgr://category/cat=" + c.get("id"))).append("</category>");
			}
			x.append(attributed("delivery_options", "option", "delivery", "value", "delivery"));
			x.append("<push_categories>");
			for (Map<String, String> r : rows("push_category")) x.append(item("push_category", r));
			x.append("</push_categories><home_banners>");
			for (Map<String, String> r : offered("home_banner", p)) x.append(item("home_banner", r));
			x.append("</home_banners>");
		}
		x.append("<home_options>");
		for (Map<String, String> r : offered("home_option", p)) x.append(item("home_option", option(r)));
		x.append("</home_options>");
		if (!optionsOnly) {
			x.append("<tabber>");
			for (Map<String, String> r : rows("tabber_item")) x.append(item("tabber_item", r));
			x.append("</tabber>").append(attributed("payment_options", "payment_option", "payment", "value", "method"))
					.append(attributed("credit_types", "credit_type", "credit", "value")).append("<associated_apps>");
			for (Map<String, String> r : rows("associated_app")) x.append(item("associated_app", r));
			x.append("</associated_apps>").append(attributed("payment_banks", "payment_bank", "bank", "value"));
		}
		return x.append("</catsx>").toString();
	}

	/** A home option; the specials, Crazy Sundays and newsletter tiles get their product, prices and promo from the offers. */
	static Map<String, String> option(Map<String, String> row) {
		Map<String, String> o = new LinkedHashMap<>(row);
		String id = o.get("home_option_id");
		Map<String, String> deal = null;
		if (id.equals("specials")) deal = special();
		else if (id.equals("crazysundays")) {
			// The Sunday item with the largest discount
			double best = -1;
			for (Map<String, String> s : rows("sunday")) {
				Map<String, String> pr = find("product", "id", s.get("product"));
				double off = 1 - Double.parseDouble(s.get("price")) / Double.parseDouble(pr.get("price"));
				if (off > best) {
					best = off;
					deal = s;
				}
			}
		} else if (id.equals("newsletter")) o.putIfAbsent("home_option_title", setting("newsletter_title"));
		if (deal == null) return o;
		Map<String, String> pr = find("product", "id", deal.get("product"));
		o.put("home_option_title", pr.get("title"));
		if (o.getOrDefault("home_option_image", "").isEmpty()) o.put("home_option_image", productImage(pr.get("id")));
		o.put("home_option_price", deal.get("price"));
		o.put("home_option_price_old", pr.get("price"));
		o.put("home_option_price_30", pr.get("price30"));
		if (o.getOrDefault("home_option_promo", "").isEmpty()) o.put("home_option_promo", discount(deal.get("price"), pr.get("price")));
		return o;
	}

	// endregion
}
