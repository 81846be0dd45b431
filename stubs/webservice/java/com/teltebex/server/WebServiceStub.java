/*
 * Replacement for the app's loyalty-card web service, for tests and local runs: a small HTTP
 * server on 127.0.0.1 (the JDK's com.sun.net.httpserver) that answers the actions
 * WebServiceCvetko posts, keeping customers, memberships and stamp counts in memory. Shops and
 * their offers come from webservice/shops.json on the classpath (stubs/webservice/resources).
 *
 * GET  /config/config.cnf       {"server": "<base>/ws"}, the file the app reads from the
 *                                "teltebex.config" system property, which start() sets
 * GET  /logo/placeholder.png    the logo every shop points to
 * POST /ws/<action>             form fields in, {"success", "data", "errorcode"} out
 *
 * Error codes: "3" e-mail already registered, "4" missing or malformed parameter, "5" unknown
 * e-mail or wrong password, "Nepravilni IDji" unknown customer, shop or offer (or removing a shop
 * the customer does not hold). Stamping: "500" unreadable code, "1" unknown shop or offer, "2"
 * offer not of that shop, "20" offer expired, "22" one-time code already used. Redeeming: "20"
 * offer expired, "21" fewer stamps than the goal.
 */
package com.teltebex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WebServiceStub {

	private static final String CONFIG_PROPERTY = "teltebex.config";
	private static final int PAGE_SIZE = 10;

	private final HttpServer server;
	private final String base;
	private final byte[] logo;
	private final Map<Integer, JSONObject> shops = new LinkedHashMap<>();
	private final Map<Integer, JSONObject> offers = new HashMap<>();
	private final Map<Integer, Integer> shopOfOffer = new HashMap<>();
	private final List<Customer> customers = new ArrayList<>();
	/** "offer id#transaction id" of every one-time code already stamped. */
	private final Set<String> usedOneTimeCodes = new HashSet<>();
	private final Random random = new Random();

	private static final class Customer {
		final int id;
		String email; // null for a customer known only by phone
		String passwordHash; // null unless registered with a password
		String phoneId;
		boolean facebook;
		final Set<Integer> shops = new LinkedHashSet<>();
		final Map<Integer, Integer> counts = new HashMap<>(); // offer id -> stamps
		final List<Integer> redemptionCodes = new ArrayList<>();

		Customer(int id) {
			this.id = id;
		}
	}

	/** A refused request: answered with success false and this error code. */
	private static final class Refusal extends Exception {
		private static final long serialVersionUID = 1L;
		final String code;

		Refusal(String code) {
			super(code);
			this.code = code;
		}
	}

	/** Starts a stub on a free port of 127.0.0.1 and points the app's config property at it. */
	public static WebServiceStub start() throws IOException {
		WebServiceStub stub = new WebServiceStub();
		stub.server.start();
		System.setProperty(CONFIG_PROPERTY, stub.configUrl());
		return stub;
	}

	/** Runs the stub alone until the process is stopped. */
	public static void main(String[] args) throws IOException {
		WebServiceStub stub = start();
		System.out.println("Web service stub at " + stub.baseUrl() + ", config " + stub.configUrl());
	}

	public String baseUrl() {
		return base;
	}

	public void stop() {
		server.stop(0);
		if (configUrl().equals(System.getProperty(CONFIG_PROPERTY)))
			System.clearProperty(CONFIG_PROPERTY);
	}

	private String configUrl() {
		return base + "/config/config.cnf";
	}

	private WebServiceStub() throws IOException {
		logo = read("/webservice/placeholder.png");
		try {
			JSONArray data = new JSONArray(new String(read("/webservice/shops.json"), StandardCharsets.UTF_8));
			for (int i = 0; i < data.length(); i++) {
				JSONObject shop = data.getJSONObject(i);
				int shopId = shop.getInt("IDPOSLOVALNICA");
				shops.put(shopId, shop);
				JSONArray shopOffers = shop.getJSONArray("akcije");
				for (int j = 0; j < shopOffers.length(); j++) {
					JSONObject offer = shopOffers.getJSONObject(j);
					offers.put(offer.getInt("IDAKCIJA"), offer);
					shopOfOffer.put(offer.getInt("IDAKCIJA"), shopId);
				}
			}
		} catch (JSONException e) {
			throw new IOException("webservice/shops.json is not valid", e);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/config/config.cnf", exchange -> {
			try {
				send(exchange, 200, "application/json", ascii(new JSONObject().put("server", base + "/ws")));
			} catch (JSONException e) {
				send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		server.createContext("/logo/", exchange -> {
			if (exchange.getRequestURI().getPath().equals("/logo/placeholder.png"))
				// not image/png: for that type the host JVM's URL.getContent() decodes the image
				// instead of giving BitmapManager the stream, as Android does
				send(exchange, 200, "application/octet-stream", logo);
			else
				send(exchange, 404, "text/plain", "no such logo".getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/ws/", this::handleAction);
	}

	private static byte[] read(String resource) throws IOException {
		try (InputStream in = WebServiceStub.class.getResourceAsStream(resource)) {
			if (in == null)
				throw new IOException("missing resource " + resource);
			return in.readAllBytes();
		}
	}

	private void handleAction(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String action = path.substring(path.lastIndexOf('/') + 1);
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (!"POST".equals(exchange.getRequestMethod())) {
			send(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
			return;
		}
		try {
			Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
			JSONObject answer = new JSONObject();
			synchronized (this) {
				try {
					Object data = dispatch(action, form);
					if (data == null) {
						send(exchange, 404, "text/plain", ("unknown action " + action).getBytes(StandardCharsets.UTF_8));
						return;
					}
					answer.put("success", true).put("data", data).put("errorcode", JSONObject.NULL);
				} catch (Refusal r) {
					answer.put("success", false).put("data", JSONObject.NULL).put("errorcode", r.code);
				}
			}
			send(exchange, 200, "application/json", ascii(answer));
		} catch (JSONException | RuntimeException e) {
			send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Returns the answer's data, or null for an action this stub does not know. */
	private Object dispatch(String action, Map<String, String> p) throws Refusal, JSONException {
		switch (action) {
		case "RegistracijaUporabnika":
			return register(p.get("email"), p.get("geslo"), p.get("phoneIdStr"));
		case "GetKupecByEmail":
			return customerJson(login(p.get("email"), p.get("geslo")));
		case "GetKupecByFB":
			return customerJson(facebook(p.get("email"), p.get("phoneIdStr")));
		case "GetKupecByPhone":
			return customerJson(phone(p.get("phoneIdStr")));
		case "ResetirajGeslo":
			if (byEmail(required(p.get("email"))) == null)
				throw new Refusal("5");
			return new JSONObject(); // no mail is sent here
		case "GetNajbljizjeProdajalcePage":
			return nearest(p.get("latitudeStr"), p.get("longtitudeStr"), p.get("page"));
		case "DodajClanstvoKupcaProdajalcu":
			return join(p.get("idKupcaStr"), p.get("idPoslovalniceStr"));
		case "OdstraniClanstvoKupcaProdajalcu":
			return leave(p.get("idKupcaStr"), p.get("idPoslovalniceStr"));
		case "Stemplaj":
			return stamp(p.get("idKupcaStr"), p.get("scanDataStr"), System.currentTimeMillis(), false);
		case "StemplajPotrditev":
			return stamp(p.get("idKupcaStr"), p.get("scanDataStr"), time(p.get("dateMS")), true);
		case "sprostiBrezSkeniranja":
			return redeem(p.get("idKupcaStr"), p.get("idAkcijeStr"));
		default:
			return null;
		}
	}

	// ---- customers ----

	private JSONObject register(String email, String hash, String phoneId) throws Refusal, JSONException {
		required(email);
		required(hash);
		if (byEmail(email) != null)
			throw new Refusal("3");
		Customer c = newCustomer();
		c.email = email.trim();
		c.passwordHash = hash; // the app sends the SHA-256 hex, and logs in with the same hex
		c.phoneId = phoneId;
		return new JSONObject().put("idkupec", c.id);
	}

	private Customer login(String email, String hash) throws Refusal {
		Customer c = byEmail(required(email));
		if (c == null || c.passwordHash == null || !c.passwordHash.equalsIgnoreCase(required(hash)))
			throw new Refusal("5");
		return c;
	}

	private Customer facebook(String email, String phoneId) throws Refusal {
		Customer c = byEmail(required(email));
		if (c == null) {
			c = newCustomer();
			c.email = email.trim();
			c.phoneId = phoneId;
			c.facebook = true;
		}
		return c;
	}

	private Customer phone(String phoneId) throws Refusal {
		required(phoneId);
		for (Customer c : customers)
			if (c.email == null && phoneId.equals(c.phoneId))
				return c;
		Customer c = newCustomer();
		c.phoneId = phoneId;
		return c;
	}

	private Customer newCustomer() {
		Customer c = new Customer(customers.size() + 1);
		customers.add(c);
		return c;
	}

	private Customer byEmail(String email) {
		String wanted = email.trim().toLowerCase(Locale.ROOT);
		for (Customer c : customers)
			if (c.email != null && c.email.toLowerCase(Locale.ROOT).equals(wanted))
				return c;
		return null;
	}

	private Customer customer(String id) throws Refusal {
		int index = number(id, "Nepravilni IDji") - 1;
		if (index < 0 || index >= customers.size())
			throw new Refusal("Nepravilni IDji");
		return customers.get(index);
	}

	private JSONObject customerJson(Customer c) throws JSONException {
		JSONArray held = new JSONArray();
		for (int shopId : c.shops)
			held.put(shopJson(shopId, c));
		return new JSONObject().put("IDKUPEC", c.id).put("EMAIL", c.email == null ? "" : c.email)
				.put("poslovalnice", held);
	}

	// ---- shops and memberships ----

	/** The shop as the app reads it: absolute logo URL, and each offer with the customer's count. */
	private JSONObject shopJson(int shopId, Customer c) throws JSONException {
		JSONObject shop = new JSONObject(shops.get(shopId).toString());
		shop.put("LOGOURL", base + shop.getString("LOGOURL"));
		JSONArray shopOffers = shop.getJSONArray("akcije");
		for (int i = 0; i < shopOffers.length(); i++) {
			JSONObject offer = shopOffers.getJSONObject(i);
			Integer count = c == null ? null : c.counts.get(offer.getInt("IDAKCIJA"));
			offer.put("stTock", count == null ? 0 : count);
		}
		return shop;
	}

	private JSONArray nearest(String latitude, String longitude, String page) throws Refusal, JSONException {
		double lat, lon;
		try {
			lat = Double.parseDouble(required(latitude));
			lon = Double.parseDouble(required(longitude));
		} catch (NumberFormatException e) {
			throw new Refusal("4");
		}
		int pageNumber = number(page, "4");
		if (pageNumber < 1)
			throw new Refusal("4");
		List<Integer> ids = new ArrayList<>(shops.keySet());
		Map<Integer, Double> distance = new HashMap<>();
		for (int id : ids)
			distance.put(id, kilometres(lat, lon, shops.get(id).getDouble("LATITUDE"), shops.get(id).getDouble("LONGITUDE")));
		ids.sort((a, b) -> Double.compare(distance.get(a), distance.get(b)));
		JSONArray answer = new JSONArray();
		for (int i = (pageNumber - 1) * PAGE_SIZE; i < Math.min(ids.size(), pageNumber * PAGE_SIZE); i++)
			answer.put(shopJson(ids.get(i), null));
		return answer;
	}

	/** Great-circle distance (haversine). */
	private static double kilometres(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	private JSONObject join(String customerId, String shopId) throws Refusal, JSONException {
		Customer c = customer(customerId);
		int id = number(shopId, "Nepravilni IDji");
		if (!shops.containsKey(id))
			throw new Refusal("Nepravilni IDji");
		c.shops.add(id);
		return shopJson(id, c);
	}

	private JSONObject leave(String customerId, String shopId) throws Refusal {
		Customer c = customer(customerId);
		if (!c.shops.remove(number(shopId, "Nepravilni IDji")))
			throw new Refusal("Nepravilni IDji");
		return new JSONObject();
	}

	// ---- stamps and rewards ----

	/**
	 * Adds the stamps of a shop's code "shop id#offer id#one-time flag#transaction id#shop
	 * name#goal#stamps" (Base64 of it when it holds no '#') to the customer's card. Expiry is judged
	 * at {@code at}: now for Stemplaj, the scan time (dateMS) for StemplajPotrditev.
	 */
	private JSONObject stamp(String customerId, String scan, long at, boolean confirmation) throws Refusal, JSONException {
		Customer c = customer(customerId);
		String[] code = readCode(scan);
		int shopId, offerId, stamps;
		try {
			shopId = Integer.parseInt(code[0].trim());
			offerId = Integer.parseInt(code[1].trim());
			stamps = Integer.parseInt(code[6].trim());
		} catch (NumberFormatException e) {
			throw new Refusal("500");
		}
		if (stamps < 1)
			throw new Refusal("500");
		if (!shops.containsKey(shopId) || !offers.containsKey(offerId))
			throw new Refusal("1");
		if (shopOfOffer.get(offerId) != shopId)
			throw new Refusal("2");
		if (expired(offers.get(offerId), at))
			throw new Refusal("20");
		if (code[2].trim().equals("0") && !usedOneTimeCodes.add(offerId + "#" + code[3].trim()))
			throw new Refusal("22");
		c.shops.add(shopId);
		int count = c.counts.merge(offerId, stamps, Integer::sum);
		JSONObject shop = shopJson(shopId, c);
		if (confirmation)
			return new JSONObject().put("idposlovalnice", shopId).put("idakcija", offerId).put("stevilotock", count)
					.put("prodajalec", shop);
		return new JSONObject().put("idposlovalnice", shopId).put("idakcija", offerId).put("stevilotock", count)
				.put("poslovalnica", shop);
	}

	private static String[] readCode(String scan) throws Refusal {
		String text = scan == null ? "" : scan.trim();
		if (!text.contains("#")) {
			try {
				text = new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				throw new Refusal("500");
			}
		}
		String[] fields = text.split("#", -1);
		if (fields.length < 7)
			throw new Refusal("500");
		return fields;
	}

	private JSONObject redeem(String customerId, String offerId) throws Refusal, JSONException {
		Customer c = customer(customerId);
		int id = number(offerId, "Nepravilni IDji");
		JSONObject offer = offers.get(id);
		if (offer == null)
			throw new Refusal("Nepravilni IDji");
		if (expired(offer, System.currentTimeMillis()))
			throw new Refusal("20");
		int goal = offer.getInt("CILJNAKOLICINATOCK");
		int have = c.counts.getOrDefault(id, 0);
		if (have < goal)
			throw new Refusal("21");
		c.counts.put(id, have - goal);
		int code;
		do
			code = 100 + random.nextInt(900);
		while (c.redemptionCodes.contains(code));
		c.redemptionCodes.add(code);
		return new JSONObject().put("idposlovalnice", shopOfOffer.get(id)).put("idakcija", id)
				.put("stevilotock", have - goal).put("kodaunovcitve", code);
	}

	/** DATUMKONCAVELJAVNOSTI is "/Date(epoch ms)/"; the offer is valid until that moment. */
	private static boolean expired(JSONObject offer, long at) throws JSONException {
		return Long.parseLong(offer.getString("DATUMKONCAVELJAVNOSTI").replaceAll("\\D+", "")) < at;
	}

	// ---- helpers ----

	private static long time(String ms) {
		try {
			return Long.parseLong(ms.trim());
		} catch (RuntimeException e) {
			return System.currentTimeMillis(); // no usable scan time: judge by now
		}
	}

	private static String required(String value) throws Refusal {
		if (value == null || value.trim().isEmpty())
			throw new Refusal("4");
		return value;
	}

	private static int number(String value, String errorCode) throws Refusal {
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			throw new Refusal(errorCode);
		}
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return form;
	}

	/** JSON text with every non-ASCII character escaped, so any reader charset gets it right. */
	private static byte[] ascii(JSONObject json) {
		String text = json.toString();
		StringBuilder out = new StringBuilder(text.length());
		for (char ch : text.toCharArray()) {
			if (ch < 0x80)
				out.append(ch);
			else
				out.append(String.format("\\u%04x", (int) ch));
		}
		return out.toString().getBytes(StandardCharsets.US_ASCII);
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
