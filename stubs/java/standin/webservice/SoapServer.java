// Stand-in for the app's web service: a small SOAP server on 127.0.0.1 that works for real on the
// seed data /standin/seed.json and the accounts it keeps in memory. Each answer is a JSON string.
package standin.webservice;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SoapServer {

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final int PAGE_SIZE = 10;

	private HttpServer server;
	private JSONObject seed;
	private long startTime;
	private HashMap<Integer, String> categoryNames = new HashMap<Integer, String>();
	private HashMap<String, Account> accounts = new HashMap<String, Account>();

	private static class Account {
		String login, email, password, firstName, lastName, phone, device, token;
		ArrayList<Integer> categories = new ArrayList<Integer>();
		boolean paid;
	}

	/** Starts on the given port, or a free one for 0. Item dates are counted back from now. */
	public void start(int port) throws IOException {
		InputStream in = SoapServer.class.getResourceAsStream("/standin/seed.json");
		try {
			seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			JSONArray categories = seed.getJSONArray("categories");
			for (int i = 0; i < categories.length(); i++) {
				categoryNames.put(categories.getJSONObject(i).getInt("id"), categories.getJSONObject(i).getString("name"));
			}
			JSONArray seedAccounts = seed.getJSONArray("accounts");
			for (int i = 0; i < seedAccounts.length(); i++) {
				JSONObject a = seedAccounts.getJSONObject(i);
				addAccount(a.getString("login"), a.getString("email"), a.getString("password"), a.getString("first_name"),
						a.getString("last_name"), a.getString("phone"), a.getJSONArray("categories"), null);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
		startTime = System.currentTimeMillis() / 1000 * 1000;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The address to give the app as the system property webservice.url. */
	public String getUrl() {
		return base() + "/services";
	}

	public void stop() {
		server.stop(0);
	}

	/** Marks the account's service paid: its alerts answer active 1 and activation succeeds. */
	public synchronized void markPaid(String login) {
		accounts.get(login).paid = true;
	}

	private String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>";
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/img/")) {
				send(exchange, 200, "image/png", png(path.substring(5)));
				return;
			}
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(exchange.getRequestBody(), "UTF-8");
			String method = null, namespace = null;
			HashMap<String, String> params = new HashMap<String, String>();
			// Envelope, Body, the method's element, its parameters
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getDepth() == 3) {
					method = parser.getName();
					namespace = parser.getNamespace();
				} else if (event == XmlPullParser.START_TAG && parser.getDepth() == 4) {
					params.put(parser.getName(), parser.nextText());
				}
			}
			String result = answer(method, params);
			envelope += "<n:" + method + "Response xmlns:n=\"" + escape(namespace) + "\"><return>" + escape(result)
					+ "</return></n:" + method + "Response></S:Body></S:Envelope>";
			send(exchange, 200, "text/xml;charset=utf-8", envelope.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			envelope += "<S:Fault><faultcode>S:Server</faultcode><faultstring>" + escape(String.valueOf(e))
					+ "</faultstring></S:Fault></S:Body></S:Envelope>";
			send(exchange, 500, "text/xml;charset=utf-8", envelope.getBytes(StandardCharsets.UTF_8));
		}
	}

	private synchronized String answer(String method, HashMap<String, String> p) throws Exception {
		Account account = accounts.get(p.get("login"));
		boolean authorized = account != null && account.token != null && account.token.equals(p.get("token"));
		JSONObject result = new JSONObject().put("status", account == null ? 1 : 0);
		switch (method) {
		case "getCategoriesList":
			JSONArray categories = seed.getJSONArray("categories");
			JSONArray list = new JSONArray();
			for (int i = 0; i < categories.length(); i++) {
				JSONObject category = categories.getJSONObject(i);
				list.put(new JSONObject().put("id", category.getInt("id")).put("name", category.getString("name"))
						.put("foto", image(category.getString("foto"))));
			}
			return list.toString();
		case "login":
			if (account == null || !account.password.equals(p.get("password"))) {
				result.put("status", 1);
			} else if (account.device != null && !account.device.equals(p.get("device_id"))) {
				result.put("status", 2);
			} else {
				account.device = p.get("device_id");
				account.token = newToken();
				result.put("token", account.token);
			}
			return result.toString();
		case "registerUser":
			JSONObject errors = new JSONObject();
			for (String field : new String[] { "login", "email", "password", "first_name", "last_name", "phone" }) {
				if (p.get(field) == null || p.get(field).trim().isEmpty()) {
					errors.put(field, new JSONArray().put("Pole nie może być puste"));
				}
			}
			String email = p.get("email");
			if (!errors.has("email") && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
				errors.put("email", new JSONArray().put("Niepoprawny adres e-mail"));
			}
			for (Account other : accounts.values()) {
				if (!errors.has("email") && other.email.equalsIgnoreCase(email)) {
					errors.put("email", new JSONArray().put("Ten adres e-mail jest już zajęty"));
				}
			}
			if (!errors.has("login") && account != null) {
				errors.put("login", new JSONArray().put("Ten login jest już zajęty"));
			}
			if (errors.length() > 0) {
				return result.put("status", 1).put("errors", errors).toString();
			}
			account = addAccount(p.get("login"), email, p.get("password"), p.get("first_name"), p.get("last_name"),
					p.get("phone"), new JSONArray(p.get("categories")), p.get("device_id"));
			account.token = newToken();
			return result.put("status", 0).put("token", account.token).toString();
		case "userCategories":
			if (!authorized) {
				return result.put("status", 1).toString();
			}
			return result.put("categories", new JSONArray(account.categories)).toString();
		case "updateUserCategories":
			if (!authorized) {
				return result.put("status", 1).toString();
			}
			account.categories = ids(new JSONArray(p.get("categories")));
			return result.toString();
		case "getLastNotification":
			result.put("active", account != null && account.paid ? 1 : 0);
			if (!authorized) {
				return result.put("status", 1).toString();
			}
			return result.put("notification", items("alerts", account, parseDate(p.get("date")))).toString();
		case "getLastNews":
			if (account == null) {
				return result.toString();
			}
			JSONArray news = items("news", account, 0);
			JSONArray page = new JSONArray();
			for (int i = (Integer.parseInt(p.get("page")) - 1) * PAGE_SIZE, n = 0; i < news.length() && n < PAGE_SIZE; i++, n++) {
				page.put(news.get(i));
			}
			return result.put("news", page).toString();
		case "getNotificationNews":
			if (account == null) {
				return result.toString();
			}
			JSONArray newer = items("news", account, parseDate(p.get("last_checked")));
			result.put("count_news", newer.length());
			return result.put("newest_title", newer.length() > 0 ? newer.getJSONObject(0).getString("title") : "").toString();
		case "getBaner":
			if (account == null) {
				return result.toString();
			}
			JSONArray banners = seed.getJSONArray("banners");
			JSONArray bannerList = new JSONArray();
			for (int i = 0; i < banners.length(); i++) {
				JSONObject banner = banners.getJSONObject(i);
				bannerList.put(new JSONObject().put("path_img", image(banner.getString("foto")))
						.put("click_baner_link", banner.getString("link")));
			}
			return result.put("banner", bannerList).toString();
		case "activateService":
			// An unpaid service is refused with 2; only markPaid lets it through.
			if (account != null && !account.paid) {
				return result.put("status", 2).toString();
			}
			if (account != null) {
				account.phone = p.get("phone");
			}
			return result.toString();
		default:
			throw new IllegalArgumentException("Unknown method " + method);
		}
	}

	/** The seed's alerts or news in the account's categories published after the given time, newest first. */
	private JSONArray items(String kind, Account account, long after) throws JSONException {
		JSONArray seedItems = seed.getJSONArray(kind);
		ArrayList<JSONObject> found = new ArrayList<JSONObject>();
		for (int i = 0; i < seedItems.length(); i++) {
			JSONObject item = seedItems.getJSONObject(i);
			String age = item.getString("age");
			long time = startTime - Long.parseLong(age.substring(0, age.length() - 1))
					* (age.endsWith("m") ? 60000L : age.endsWith("h") ? 3600000L : 86400000L);
			JSONArray categories = new JSONArray();
			for (int id : ids(item.getJSONArray("categories"))) {
				if (account.categories.contains(id)) {
					JSONObject category = new JSONObject().put("name", categoryNames.get(id));
					categories.put(kind.equals("news") ? category.put("id", id) : category);
				}
			}
			if (categories.length() == 0 || time <= after) {
				continue;
			}
			JSONObject out = new JSONObject().put("title", item.getString("title"))
					.put("publish_date", new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date(time))).put("category", categories);
			if (kind.equals("news")) {
				out.put("content", item.getString("content")).put("link", item.getString("link")).put("foto_url", image(item.getString("foto")));
			} else {
				out.put("symbol", item.getString("symbol")).put("description", item.getString("description")).put("foto", image(item.getString("foto")));
			}
			found.add(out);
		}
		found.sort((a, b) -> b.optString("publish_date").compareTo(a.optString("publish_date")));
		return new JSONArray(found);
	}

	private Account addAccount(String login, String email, String password, String firstName, String lastName, String phone,
			JSONArray categories, String device) throws JSONException {
		Account account = new Account();
		account.login = login;
		account.email = email;
		account.password = password;
		account.firstName = firstName;
		account.lastName = lastName;
		account.phone = phone;
		account.categories = ids(categories);
		account.device = device;
		// The app's login screen signs in with the e-mail, registration with the login
		accounts.put(login, account);
		accounts.put(email, account);
		return account;
	}

	private static ArrayList<Integer> ids(JSONArray array) throws JSONException {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < array.length(); i++) {
			ids.add(Integer.parseInt(array.getString(i)));
		}
		return ids;
	}

	/** Epoch milliseconds of a date sent by the app ("yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"); 0 if none. */
	private static long parseDate(String text) {
		for (String pattern : new String[] { DATE_FORMAT, "yyyy-MM-dd" }) {
			try {
				return new SimpleDateFormat(pattern, Locale.US).parse(text).getTime();
			} catch (Exception e) {
			}
		}
		return 0;
	}

	private static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private String image(String name) {
		return base() + "/img/" + name + ".png";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** A plain placeholder PNG in a colour taken from its name; banners are wide. */
	private static byte[] png(String name) throws IOException {
		boolean banner = name.startsWith("baner");
		int width = banner ? 480 : 96, height = banner ? 80 : 96;
		int colour = name.hashCode() & 0x7f7f7f | 0x404040;
		byte[] row = new byte[1 + width * 3];
		for (int x = 0; x < width; x++) {
			row[1 + x * 3] = (byte)(colour >> 16);
			row[2 + x * 3] = (byte)(colour >> 8);
			row[3 + x * 3] = (byte)colour;
		}
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
		for (int y = 0; y < height; y++) {
			deflater.write(row);
		}
		deflater.close();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte)0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte)8).put((byte)2).array());
		chunk(png, "IDAT", pixels.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		DataOutputStream out = new DataOutputStream(png);
		out.writeInt(data.length);
		out.writeBytes(type);
		out.write(data);
		out.writeInt((int)crc.getValue());
	}
}
