/*
 * Stand-in for the app's backend web service (the host in HelperRequest.SERVER), which cannot be
 * had. A small HTTP server on 127.0.0.1 that answers the paths the app calls (shared/PROTOCOL.md)
 * from its own data: accounts, photos, likes, comments, complaints, photo requests, notifications,
 * and the cities of cities.tsv with their weather. Everything is kept in memory; mail it would send
 * (confirmation codes, password recovery) is written to its log (standard output) instead.
 */
package stubserver;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BackendServer {
	static final int PHOTO_PAGE = 15, PROFILE_PAGE = 20, FIRST_COMMENTS = 10;
	static final double CITY_REACH_KM = 300;
	static final int[] RADII_KM = {50, 100, 200, 500, 1000, 2000, 5000, 20000};
	static final String[] WEATHER_EN = {"sun", "Clear", "clouddark", "Cloudy", "overcast", "Overcast", "rain", "Rain", "snow", "Snow", "flash", "Thunderstorm", "fog", "Fog"};
	static final String[] WEATHER_RU = {"sun", "Ясно", "clouddark", "Облачно", "overcast", "Пасмурно", "rain", "Дождь", "snow", "Снег", "flash", "Гроза", "fog", "Туман"};
	static final String[][] SEASONS = {{"winter", "spring", "summer", "autumn"}, {"зима", "весна", "лето", "осень"}};

	static class Day { String weather, dir; int day, night, humidity, pressure, wind; }

	static class City {
		int id, tz;
		String[] name, country;
		String cc, sunrise, sunset;
		double lat, lng;
		boolean capital, major;
		Day[] days;
	}

	static class User {
		int id, cityId;
		String login, email, password, name = "", code, imai;
		boolean confirmed, emailNotify = true;
		byte[] avatar;
		List<Long> failures = new ArrayList<Long>();
		List<JSONObject> notes = new ArrayList<JSONObject>();
	}

	static class Photo {
		int item, userId, cityId;
		String id;
		double lat, lng;
		long time;
		byte[] jpeg;
		Map<Integer, byte[]> sizes = new HashMap<Integer, byte[]>();
		Set<Integer> complainers = new LinkedHashSet<Integer>();
	}

	/** A like, a comment (text set) or a photo request (cityId set). */
	static class Act {
		int item, userId, cityId;
		String photoId, text;
		long time;
		boolean open = true;
	}

	private final HttpServer http;
	private final ExecutorService pool;
	private final Random random = new Random();
	private final Map<Integer, City> cities = new LinkedHashMap<Integer, City>();
	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final List<Photo> photos = new ArrayList<Photo>();
	private final List<Act> likes = new ArrayList<Act>(), comments = new ArrayList<Act>(), requests = new ArrayList<Act>();
	private final Map<String, String> mails = new HashMap<String, String>();
	private final Map<String, Integer> hits = new HashMap<String, Integer>();
	private final Map<String, Map<String, String>> lastParams = new HashMap<String, Map<String, String>>();
	private int seq, noteSeq;
	private long clockShift;
	private String version = "1.0";

	private BackendServer(HttpServer http) throws IOException {
		this.http = http;
		loadCities();
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::serve);
	}

	/** Starts the server on 127.0.0.1; port 0 takes a free one. */
	public static BackendServer start(int port) {
		try {
			System.setProperty("java.awt.headless", "true");
			BackendServer server = new BackendServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
			server.http.start();
			return server;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) {
		BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Backend stand-in at " + server.url());
	}

	// ---------------------------------------------------------------- seeding and inspection

	/** Adds an account; a confirmed one can sign in at once. Returns its user id. */
	public synchronized int addUser(String login, String email, String password, boolean confirmed) {
		User u = new User();
		u.id = users.size() + 1;
		u.login = login;
		u.email = email;
		u.password = password;
		u.confirmed = confirmed;
		u.code = String.valueOf(10000 + random.nextInt(90000));
		users.put(u.id, u);
		return u.id;
	}

	/** Stores a photo taken by the user in the city now; returns its public id. */
	public synchronized String addPhoto(int userId, int cityId, byte[] jpeg) {
		City c = cities.get(cityId);
		return upload(users.get(userId), c, c.lat, c.lng, jpeg).id;
	}

	/** The confirmation code of the account with this e-mail (the one registration mailed), or null. */
	public synchronized String lastCode(String email) {
		User u = byName(email);
		return u == null ? null : u.code;
	}

	/** The last mail the server would have sent to this address (its log line), or null. */
	public synchronized String lastMail(String email) { return mails.get(email.toLowerCase(Locale.ROOT)); }

	/** The version /get_version/ reports (1.0 at start). */
	public synchronized void setVersion(String version) { this.version = version; }

	/** The id of the data file's city with this English name, or 0. */
	public synchronized int cityId(String nameEn) {
		for (City c : cities.values()) if (c.name[0].equalsIgnoreCase(nameEn)) return c.id;
		return 0;
	}

	public synchronized boolean hasPhoto(String photoId) { return photo(photoId) != null; }

	/** Public ids of the user's photos, newest first. */
	public synchronized List<String> photosOf(int userId) {
		List<String> ids = new ArrayList<String>();
		for (Photo p : feed("user", userId, 0, "", 0)) ids.add(p.id);
		return ids;
	}

	/** Sets the avatar of a user (null removes it). */
	public synchronized void setAvatar(int userId, byte[] jpeg) { users.get(userId).avatar = jpeg; }

	public synchronized byte[] avatar(int userId) { return users.get(userId).avatar; }

	/** The stored credential of a user (the plain password). */
	public synchronized String password(int userId) { return users.get(userId).password; }

	public synchronized String name(int userId) { return users.get(userId).name; }

	public synchronized boolean confirmed(int userId) { return users.get(userId).confirmed; }

	/** The user id of this login or e-mail, or 0. */
	public synchronized int userId(String loginOrEmail) {
		User u = byName(loginOrEmail);
		return u == null ? 0 : u.id;
	}

	/** Toggles the user's like of a photo, as /set_like/ does. */
	public synchronized void like(int userId, String photoId) { toggleLike(users.get(userId), photo(photoId)); }

	public synchronized int likes(String photoId) { return likesOf(photoId).size(); }

	public synchronized void addComment(int userId, String photoId, String text) { comment(users.get(userId), photo(photoId), text); }

	/** The comment texts of a photo, oldest first. */
	public synchronized List<String> comments(String photoId) {
		List<String> texts = new ArrayList<String>();
		for (Act a : comments) if (a.photoId.equals(photoId)) texts.add(a.text);
		return texts;
	}

	public synchronized int complaints(String photoId) { return photo(photoId).complainers.size(); }

	/** Records that the user asks for photos of the city now. */
	public synchronized void addRequest(int userId, int cityId) { request(users.get(userId), cityId); }

	/** Open requests for the city (not yet answered by a photo). */
	public synchronized int requests(int cityId) { return openRequests(cityId).size(); }

	/** Moves the server's clock (seconds, added to the real time), e.g. to let 30 minutes pass. */
	public synchronized void shiftClock(long seconds) { clockShift += seconds; }

	/** Sets when a photo was taken (Unix seconds), for the date and period feeds. */
	public synchronized void setPhotoTime(String photoId, long unixSeconds) { photo(photoId).time = unixSeconds; }

	/** How many requests reached this path (e.g. "/get_photos/"). */
	public synchronized int hits(String path) {
		Integer n = hits.get(path);
		return n == null ? 0 : n;
	}

	/** Query and form parameters of the last request to this path, or null. */
	public synchronized Map<String, String> lastParams(String path) { return lastParams.get(path); }

	// ---------------------------------------------------------------- HTTP

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> p = new HashMap<String, String>();
			parse(ex.getRequestURI().getRawQuery(), p, false);
			if ("POST".equals(ex.getRequestMethod())) parse(new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1), p, true);
			Object answer;
			synchronized (this) {
				Integer n = hits.get(path);
				hits.put(path, n == null ? 1 : n + 1);
				lastParams.put(path, p);
				answer = answer(path, p);
			}
			if (answer instanceof byte[]) send(ex, 200, "image/jpeg", (byte[]) answer);
			else if (answer == null) send(ex, 404, "text/plain", new byte[0]);
			else send(ex, 200, answer instanceof String ? "text/plain" : "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", new byte[0]);
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		return out.toByteArray();
	}

	/** Query values are percent-decoded with '+' as a space (so "zone" arrives as " 0300"), form values URL-encoded; the first of a repeated key wins. */
	private static void parse(String raw, Map<String, String> into, boolean form) throws IOException {
		if (raw == null) return;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
			if (form) into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			else if (!into.containsKey(key)) into.put(key, percentDecode(value));
		}
	}

	private static String percentDecode(String s) {
		byte[] in = s.getBytes(StandardCharsets.ISO_8859_1.newEncoder().canEncode(s) ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < in.length; i++) {
			if (in[i] == '%' && i + 2 < in.length && Character.digit(in[i + 1], 16) >= 0 && Character.digit(in[i + 2], 16) >= 0) {
				out.write(Character.digit(in[i + 1], 16) * 16 + Character.digit(in[i + 2], 16));
				i += 2;
			} else out.write(in[i] == '+' ? ' ' : in[i]);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	// ---------------------------------------------------------------- paths

	private Object answer(String path, Map<String, String> p) throws JSONException {
		if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
		int lang = str(p, "language").equals("ru") ? 1 : 0;
		int zone = zoneMinutes(str(p, "zone"));
		User me = signedIn(p);
		switch (path) {
		case "/get_version": return ok(new JSONObject().put("version", version));
		case "/verify": return "false"; // no store key to check a purchase signature against
		case "/get_photo_v2": {
			Photo ph = photo(str(p, "photo_id"));
			int quality = num(p, "quality");
			return ph == null ? null : sized(ph, quality == 1 ? 300 : quality == 2 ? 150 : 0);
		}
		case "/get_photo_profile_v2": {
			User u = users.get(num(p, "user_id"));
			return u == null ? null : u.avatar;
		}
		case "/get_name_to_ll_google": return position(p, lang);
		case "/get_weather_forecast": return forecast(p, lang);
		case "/get_weather_to_id_city": {
			City c = cities.get(num(p, "city_id"));
			if (c == null) return error(30);
			Day d = today(c);
			return ok(new JSONObject().put("temperature", temperature(c)).put("temp_day", d.day).put("temp_night", d.night)
					.put("humidity", d.humidity).put("wind_speed", d.wind).put("wind_text", wind(d.dir, lang))
					.put("weather", weather(c)).put("lat", c.lat).put("lng", c.lng));
		}
		case "/get_name_to_id_city": {
			City c = cities.get(num(p, "city_id"));
			return c == null ? error(30) : ok(new JSONObject().put("city_id", c.id).put("city_name", c.name[lang]).put("lat", c.lat).put("lng", c.lng));
		}
		case "/get_city_google": {
			String typed = folded(str(p, "city").replace('+', ' '));
			JSONArray found = new JSONArray();
			for (City c : cities.values()) {
				if (typed.isEmpty() || !(folded(c.name[0]).startsWith(typed) || folded(c.name[1]).startsWith(typed))) continue;
				found.put(new JSONObject().put("description", c.name[lang] + ", " + c.country[lang]).put("reference", "place-" + c.id));
			}
			return new JSONObject().put("status", "OK").put("result", found);
		}
		case "/get_info_place": {
			String ref = str(p, "reference");
			City c = ref.startsWith("place-") ? cities.get(toInt(ref.substring(6))) : null;
			return c == null ? error(30) : ok(new JSONObject().put("city_id", c.id).put("city_name", c.name[lang]));
		}
		case "/get_city_markers": return markers(p, lang);
		case "/get_photos": return photosPage(p, zone);
		case "/get_big_photo_v2": return bigPhoto(p, me, lang, zone);
		case "/get_comments": return commentsOf(p);
		case "/set_comment": {
			Photo ph = photo(str(p, "photo_id"));
			if (me == null) return error(10);
			if (ph == null || str(p, "text").trim().isEmpty()) return error(30);
			comment(me, ph, str(p, "text"));
			return ok(new JSONObject());
		}
		case "/set_like": {
			Photo ph = photo(str(p, "photo_id"));
			if (me == null) return error(10);
			if (ph == null || ph.userId == me.id) return error(30);
			boolean liked = toggleLike(me, ph);
			return ok(new JSONObject().put("status_like", liked ? 1 : 0).put("photo_likes", likesOf(ph.id).size()));
		}
		case "/set_complaint": {
			Photo ph = photo(str(p, "photo_id"));
			if (me == null) return error(10);
			if (ph == null) return error(30);
			if (!ph.complainers.add(me.id)) return error(32);
			log("complaint #" + num(p, "complaint_item_id") + " on photo " + ph.id + " by " + me.login);
			return ok(new JSONObject());
		}
		case "/delete_photo": {
			Photo ph = photo(str(p, "photo_id"));
			if (me == null) return error(10);
			if (ph == null || ph.userId != me.id) return error(30);
			photos.remove(ph);
			removeActs(likes, ph.id);
			removeActs(comments, ph.id);
			return ok(new JSONObject());
		}
		case "/set_request": {
			if (me == null) return error(10);
			int cityId = num(p, "city_id");
			if (!cities.containsKey(cityId)) return error(30);
			for (Act r : requests) if (r.userId == me.id && r.cityId == cityId && now() - r.time < 30 * 60) return error(31);
			request(me, cityId);
			return ok(new JSONObject());
		}
		case "/get_profiles": return profiles(p, lang, zone);
		case "/profile_get": return profile(p, lang);
		case "/upload_photo_v2": {
			if (me == null) return error(10);
			byte[] jpeg = Base64.getMimeDecoder().decode(str(p, "data"));
			double lat = dbl(p, "lat"), lng = dbl(p, "lng");
			City c = cities.get(num(p, "city_id"));
			if (c == null) c = nearest(lat, lng, Double.MAX_VALUE);
			Photo ph = upload(me, c, lat, lng, jpeg);
			return ok(new JSONObject().put("photo_id", ph.id).put("item_id", ph.item));
		}
		case "/notification_get_v2": {
			if (me == null) return error(10);
			if (str(p, "update_email_notification1").equals("1")) me.emailNotify = str(p, "email_notification1").equals("1");
			JSONArray notes = new JSONArray();
			for (JSONObject n : me.notes) notes.put(n);
			me.notes.clear();
			return ok(new JSONObject().put("count_requests", openRequests(me.cityId).size()).put("email_notification1", me.emailNotify ? 1 : 0).put("notifications", notes));
		}
		case "/authorization": return authorization(p);
		case "/registration": {
			String login = str(p, "login").trim(), email = str(p, "email").trim(), password = str(p, "password");
			if (login.isEmpty() || password.isEmpty() || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error(30);
			if (byName(email) != null) return error(21);
			if (byName(login) != null) return error(22);
			int fromDevice = 0;
			for (User u : users.values()) if (str(p, "imai").equals(u.imai)) fromDevice++;
			if (fromDevice >= 3) return error(23);
			User u = users.get(addUser(login, email, password, false));
			u.imai = str(p, "imai");
			mail(email, "confirmation code for " + login + ": " + u.code);
			return ok(new JSONObject().put("user_id", u.id));
		}
		case "/check_code": {
			User u = byName(str(p, "email"));
			if (u == null || !u.email.equalsIgnoreCase(str(p, "email")) || !u.code.equals(str(p, "code").trim())) return error(24);
			u.confirmed = true;
			return ok(new JSONObject().put("user_id", u.id).put("login", u.login).put("password", u.password));
		}
		case "/resend_code": {
			User u = byName(str(p, "user_email"));
			if (u == null || !u.login.equals(str(p, "user_login")) || !u.password.equals(str(p, "user_password"))) return error(20);
			if (u.confirmed) return error(30);
			mail(u.email, "confirmation code for " + u.login + ": " + u.code);
			return ok(new JSONObject());
		}
		case "/password_recovery": {
			User u = byName(str(p, "email").trim());
			if (u == null) return error(30);
			mail(u.email, "password of " + u.login + ": " + u.password);
			return ok(new JSONObject());
		}
		case "/profile_edit": {
			if (me == null) return error(10);
			String data = str(p, "data");
			if (data.equals("null")) me.avatar = null;
			else if (!data.isEmpty()) me.avatar = Base64.getMimeDecoder().decode(data);
			me.name = str(p, "name").trim();
			return ok(new JSONObject());
		}
		case "/change_password": {
			User u = byName(str(p, "user_login"));
			if (u == null) return error(10);
			if (!u.password.equals(str(p, "user_password"))) return error(33);
			if (str(p, "user_password_new").isEmpty()) return error(30);
			u.password = str(p, "user_password_new");
			return ok(new JSONObject().put("set_password", u.password));
		}
		default: return error(30);
		}
	}

	private JSONObject authorization(Map<String, String> p) throws JSONException {
		User u = byName(str(p, "user_login").trim());
		if (u == null) return error(20);
		long now = now();
		while (!u.failures.isEmpty() && now - u.failures.get(0) > 15 * 60) u.failures.remove(0);
		if (u.failures.size() >= 5) return error(25);
		if (!u.password.equals(str(p, "user_password"))) {
			u.failures.add(now);
			return error(20);
		}
		u.failures.clear();
		return ok(new JSONObject().put("verification_code", u.confirmed ? 1 : 0).put("email", u.email).put("login", u.login)
				.put("user_id", u.id).put("password", u.password).put("data_profile", base64(u.avatar)));
	}

	private JSONObject position(Map<String, String> p, int lang) throws JSONException {
		City c = nearest(dbl(p, "lat"), dbl(p, "lng"), CITY_REACH_KM);
		JSONObject r = new JSONObject();
		if (c == null) return ok(r.put("city_id", 0).put("city_name", "").put("country_name", "").put("city_name_en", "")
				.put("country_name_en", "").put("country_shortname", "").put("update_coord", false));
		User u = users.get(num(p, "auth_user_id"));
		int received = 0;
		if (u != null) {
			u.cityId = c.id;
			for (Act a : likes) if (photo(a.photoId).userId == u.id) received++;
		}
		Day d = today(c);
		int month = local(c).get(java.util.Calendar.MONTH), season = (month + 1) % 12 / 3;
		if (c.lat < 0) season = (season + 2) % 4;
		String weather = weather(c);
		return ok(r.put("city_id", c.id).put("city_name", c.name[lang]).put("country_name", c.country[lang]).put("city_name_en", c.name[0])
				.put("country_name_en", c.country[0]).put("country_shortname", c.cc).put("count_requests", openRequests(c.id).size())
				.put("temperature", temperature(c)).put("humidity", d.humidity).put("pressure", d.pressure).put("wind_speed", d.wind)
				.put("likes", received).put("weather", weather).put("weather_viewtext", lookup(lang == 1 ? WEATHER_RU : WEATHER_EN, weather.replace("_night", "")))
				.put("sunrise", c.sunrise).put("sunset", c.sunset).put("wind_text", wind(d.dir, lang)).put("season", SEASONS[lang][season])
				.put("update_coord", true));
	}

	private JSONObject forecast(Map<String, String> p, int lang) throws JSONException {
		City c = cities.get(num(p, "city_id"));
		if (c == null) c = nearest(dbl(p, "lat"), dbl(p, "lng"), CITY_REACH_KM);
		if (c == null) return error(30);
		Locale locale = new Locale(lang == 1 ? "ru" : "en");
		java.util.Calendar day = local(c);
		JSONArray days = new JSONArray();
		for (int i = 0; i < 7; i++) {
			Day d = dayAt(c, day.getTimeInMillis());
			SimpleDateFormat f = new SimpleDateFormat("EEE|d|MMM", locale);
			f.setTimeZone(day.getTimeZone());
			String[] parts = f.format(day.getTime()).split("\\|");
			days.put(new JSONObject().put("temperature_day", d.day).put("temperature_night", d.night).put("wind_speed", d.wind)
					.put("day_week", parts[0]).put("day", parts[1]).put("month", parts[2]).put("weather", d.weather)
					.put("wind_text", wind(d.dir, lang)).put("humidity", String.valueOf(d.humidity)).put("pressure", String.valueOf(d.pressure)));
			day.add(java.util.Calendar.DAY_OF_MONTH, 1);
		}
		return ok(new JSONObject().put("weather_forecast", days));
	}

	private JSONObject markers(Map<String, String> p, int lang) throws JSONException {
		double cLat = dbl(p, "center_lat"), cLng = dbl(p, "center_lng");
		double dLat = Math.abs(dbl(p, "lat1") - cLat), dLng = Math.abs(dbl(p, "lng1") - cLng);
		Set<String> placed = new LinkedHashSet<String>();
		Collections.addAll(placed, str(p, "cities_loading").split(","));
		JSONArray found = new JSONArray();
		for (City c : cities.values()) {
			if (placed.contains(String.valueOf(c.id)) || Math.abs(c.lat - cLat) > dLat || Math.abs(c.lng - cLng) > dLng) continue;
			if (str(p, "is_capital").equals("1") && !c.capital || str(p, "is_global").equals("1") && !c.major) continue;
			List<Photo> own = feed("city_all", c.id, 0, "", 0);
			found.put(new JSONObject().put("id", c.id).put("city_name", c.name[lang]).put("lat", c.lat).put("lng", c.lng)
					.put("photo", own.isEmpty() ? "" : base64(sized(own.get(0), 100))));
		}
		return ok(new JSONObject().put("cities", found));
	}

	private JSONObject photosPage(Map<String, String> p, int zone) throws JSONException {
		String location = str(p, "location");
		int rid = num(p, "request_id"), radius = num(p, "radius"), countOther = 0;
		List<Photo> list = feed(location, rid, radius, str(p, "date"), zone);
		City c = cities.get(rid);
		if (location.equals("city_all") && list.isEmpty() && c != null) {
			for (int r : RADII_KM) {
				List<Photo> near = feed("distance", rid, r, str(p, "date"), zone);
				if (!near.isEmpty()) {
					radius = r;
					countOther = near.size();
					break;
				}
			}
		}
		JSONArray items = new JSONArray();
		List<Photo> page = page(list, num(p, "last_photo_id"), PHOTO_PAGE);
		for (Photo ph : page) items.put(new JSONObject().put("id", ph.id).put("count_comments", commentsOf(ph.id).size()));
		int base = list.isEmpty() ? 0 : list.get(list.size() - 1).item;
		return ok(new JSONObject().put("photos", items).put("last_photo", page.isEmpty() ? base : page.get(page.size() - 1).item)
				.put("last_photo_base", base).put("radius", radius).put("count_other", countOther));
	}

	private JSONObject bigPhoto(Map<String, String> p, User me, int lang, int zone) throws JSONException {
		Photo ph = photo(str(p, "photo_id"));
		if (ph == null) return error(30);
		User author = users.get(ph.userId);
		City c = cities.get(ph.cityId);
		List<Photo> list = feed(str(p, "location"), num(p, "request_id"), num(p, "radius"), "", zone);
		int at = list.indexOf(ph);
		int photoCount = feed("user", author.id, 0, "", 0).size();
		boolean liked = false;
		for (Act a : likesOf(ph.id)) liked |= me != null && a.userId == me.id;
		return ok(new JSONObject().put("date_time", String.valueOf(ph.time)).put("lat", ph.lat).put("lng", ph.lng).put("user_id", author.id)
				.put("user_login", author.login).put("level", String.valueOf(1 + photoCount / 10)).put("city_name", c.name[lang])
				.put("country_name", c.country[lang]).put("date_insert", format("dd.MM.yyyy", ph.time, zone))
				.put("time_insert", format("HH:mm", ph.time, zone)).put("photo_likes", String.valueOf(likesOf(ph.id).size()))
				.put("photo_comments", commentsOf(ph.id).size()).put("status_like", liked ? 1 : 0)
				.put("prev_photo", neighbour(list, at, -1)).put("prev_prev_photo", neighbour(list, at, -2))
				.put("next_photo", neighbour(list, at, 1)).put("next_next_photo", neighbour(list, at, 2)));
	}

	private static Object neighbour(List<Photo> list, int at, int step) {
		return at < 0 || at + step < 0 || at + step >= list.size() ? JSONObject.NULL : list.get(at + step).id;
	}

	private JSONObject commentsOf(Map<String, String> p) throws JSONException {
		if (photo(str(p, "photo_id")) == null) return error(30);
		List<Act> all = commentsOf(str(p, "photo_id"));
		List<Act> shown = new ArrayList<Act>();
		if (p.containsKey("prev_comment")) {
			int before = num(p, "prev_comment");
			for (Act a : all) if (a.item < before) shown.add(0, a);
		} else shown.addAll(all.subList(Math.max(0, all.size() - FIRST_COMMENTS), all.size()));
		JSONArray items = new JSONArray();
		int oldest = 0;
		for (Act a : shown) {
			items.put(new JSONObject().put("user_id", a.userId).put("login", users.get(a.userId).login).put("text", a.text));
			oldest = oldest == 0 ? a.item : Math.min(oldest, a.item);
		}
		return ok(new JSONObject().put("comments", items).put("prev_comment", oldest).put("count_comments", all.size()));
	}

	private JSONObject profile(Map<String, String> p, int lang) throws JSONException {
		User u = users.get(num(p, "user_id"));
		if (u == null) return error(30);
		int received = 0;
		for (Act a : likes) if (photo(a.photoId).userId == u.id) received++;
		int photoCount = feed("user", u.id, 0, "", 0).size();
		City c = cities.get(u.cityId);
		boolean withPhoto = str(p, "get_photo").equals("1") || u.avatar != null && u.avatar.length != num(p, "photo_size");
		return ok(new JSONObject().put("login", u.login).put("name", u.name).put("email", num(p, "auth_user_id") == u.id ? u.email : "")
				.put("level", String.valueOf(1 + photoCount / 10)).put("count_photos", String.valueOf(photoCount))
				.put("count_likes", String.valueOf(received)).put("city_id", String.valueOf(u.cityId))
				.put("city_name", c == null ? "" : c.name[lang]).put("country_name", c == null ? "" : c.country[lang])
				.put("data_profile", withPhoto ? base64(u.avatar) : ""));
	}

	/** The people lists: one row per user, city, like, comment or request, each with a numeric key. */
	private JSONObject profiles(Map<String, String> p, int lang, int zone) throws JSONException {
		String location = str(p, "location"), rid = str(p, "request_id");
		int id = toInt(rid);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		if (location.equals("request")) {
			List<Act> open = openRequests(id);
			for (int i = open.size() - 1; i >= 0; i--) rows.add(userRow(users.get(open.get(i).userId), open.get(i), "request", lang, zone, -1));
		} else if (location.equals("city")) {
			Map<Integer, Integer> counts = new LinkedHashMap<Integer, Integer>();
			for (Photo ph : feed("city_all", id, 0, "", 0)) counts.put(ph.userId, counts.containsKey(ph.userId) ? counts.get(ph.userId) + 1 : 1);
			for (Map.Entry<Integer, Integer> e : counts.entrySet()) rows.add(userRow(users.get(e.getKey()), null, "user", lang, zone, e.getValue()));
		} else if (location.equals("city_list")) {
			List<City> withPhotos = new ArrayList<City>();
			for (City c : cities.values()) if (!feed("city_all", c.id, 0, "", 0).isEmpty()) withPhotos.add(c);
			Collections.sort(withPhotos, (a, b) -> feed("city_all", b.id, 0, "", 0).size() - feed("city_all", a.id, 0, "", 0).size());
			for (City c : withPhotos) {
				List<Photo> own = feed("city_all", c.id, 0, "", 0);
				rows.add(row(c.id, "", "", "", c, own.size(), "city", own.get(0).id, c.id, "", lang));
			}
		} else if (location.equals("like")) {
			List<Act> all = likesOf(rid);
			for (int i = all.size() - 1; i >= 0; i--) rows.add(userRow(users.get(all.get(i).userId), all.get(i), "like", lang, zone, -1));
		} else if (location.equals("comment")) {
			for (int i = comments.size() - 1; i >= 0; i--) rows.add(userRow(users.get(comments.get(i).userId), comments.get(i), "comment", lang, zone, -1));
		} else if (location.equals("my_like_comment") || location.equals("my_like") || location.equals("my_comment")) {
			List<Act> acts = new ArrayList<Act>();
			if (!location.equals("my_comment")) acts.addAll(likes);
			if (!location.equals("my_like")) acts.addAll(comments);
			Collections.sort(acts, (a, b) -> b.item - a.item);
			for (Act a : acts) {
				if (photo(a.photoId).userId == id && a.userId != id) rows.add(userRow(users.get(a.userId), a, a.text == null ? "like" : "comment", lang, zone, -1));
			}
		} else if (location.equals("mylike")) {
			Set<Integer> likers = new LinkedHashSet<Integer>();
			for (int i = likes.size() - 1; i >= 0; i--) if (photo(likes.get(i).photoId).userId == id) likers.add(likes.get(i).userId);
			for (int u : likers) rows.add(userRow(users.get(u), null, "user", lang, zone, -1));
		}
		List<Integer> keys = new ArrayList<Integer>();
		for (JSONObject r : rows) keys.add(r.getInt("item_id"));
		int cursor = num(p, "last_photo_id"), from = cursor == 0 ? 0 : keys.indexOf(cursor) + 1;
		if (cursor != 0 && from == 0) from = rows.size();
		JSONArray page = new JSONArray();
		for (int i = from; i < Math.min(rows.size(), from + PROFILE_PAGE); i++) page.put(rows.get(i));
		int base = keys.isEmpty() ? 0 : keys.get(keys.size() - 1);
		return ok(new JSONObject().put("profiles", page).put("info", new JSONObject().put("count", rows.size()))
				.put("last_profile", page.length() == 0 ? base : keys.get(from + page.length() - 1)).put("last_profile_base", base));
	}

	private JSONObject userRow(User u, Act act, String type, int lang, int zone, int countPhoto) throws JSONException {
		if (countPhoto < 0) countPhoto = feed("user", u.id, 0, "", 0).size();
		long time = act == null ? 0 : act.time;
		return row(u.id, act == null ? "" : format("dd.MM.yyyy", time, zone), act == null ? "" : format("HH:mm", time, zone), u.login,
				cities.get(u.cityId), countPhoto, type, act == null || act.photoId == null ? "" : act.photoId, act == null ? u.id : act.item,
				act == null || act.text == null ? "" : act.text, lang);
	}

	private static JSONObject row(int id, String date, String time, String login, City c, int countPhoto, String type, String photoId, int item, String other, int lang) throws JSONException {
		return new JSONObject().put("id", id).put("date_insert", date).put("time_insert", time).put("login", login)
				.put("country_name", c == null ? "" : c.country[lang]).put("city_name", c == null ? "" : c.name[lang])
				.put("count_photo", String.valueOf(countPhoto)).put("photo_size", "").put("type", type).put("photo_id", photoId)
				.put("item_id", String.valueOf(item)).put("other_info", other);
	}

	// ---------------------------------------------------------------- the rules

	private Photo upload(User u, City c, double lat, double lng, byte[] jpeg) {
		Photo ph = new Photo();
		ph.item = ++seq;
		ph.id = Long.toHexString(0x100000000L + random.nextInt(Integer.MAX_VALUE)) + ph.item;
		ph.userId = u.id;
		ph.cityId = c.id;
		ph.lat = lat;
		ph.lng = lng;
		ph.time = now();
		ph.jpeg = jpeg;
		photos.add(ph);
		u.cityId = c.id;
		for (Act r : openRequests(c.id)) {
			r.open = false;
			if (r.userId != u.id) {
				notify(users.get(r.userId), 1, "Answer to your request", u.login + " has shown the street style of " + c.name[0],
						"city_id", c.id, "city_name", c.name[0] + " (" + c.country[0] + ")");
				if (users.get(r.userId).emailNotify) mail(users.get(r.userId).email, "new photo of " + c.name[0] + " for your request: " + ph.id);
			}
		}
		return ph;
	}

	/** The photo list of a location, in display order (newest first; Top by likes). */
	private List<Photo> feed(String location, int rid, int radius, String date, int zone) {
		List<Photo> list = new ArrayList<Photo>();
		long now = now();
		City center = cities.get(rid);
		for (int i = photos.size() - 1; i >= 0; i--) {
			Photo ph = photos.get(i);
			boolean top = !likesOf(ph.id).isEmpty(), in;
			if (location.equals("last")) in = true;
			else if (location.equals("user")) in = ph.userId == rid;
			else if (location.equals("one_photo") || location.equals("null")) in = false;
			else if (location.equals("distance")) in = center != null && km(center.lat, center.lng, ph.lat, ph.lng) <= radius;
			else in = rid == -1 ? top : rid == -2 ? !top : ph.cityId == rid;
			if (location.equals("city_24")) in &= now - ph.time <= 86400;
			if (location.equals("city_week")) in &= now - ph.time <= 7 * 86400;
			if (!date.isEmpty()) in &= format("yyyy-MM-dd", ph.time, zone).equals(date);
			if (in) list.add(ph);
		}
		if (rid == -1 && !location.equals("user") && !location.equals("last")) {
			Collections.sort(list, (a, b) -> likesOf(b.id).size() - likesOf(a.id).size());
		}
		return list;
	}

	/** The items after the cursor (an item number, 0 = from the start). */
	private static List<Photo> page(List<Photo> list, int cursor, int size) {
		int from = 0;
		if (cursor != 0) {
			from = list.size();
			for (int i = 0; i < list.size(); i++) if (list.get(i).item == cursor) from = i + 1;
		}
		return list.subList(from, Math.min(list.size(), from + size));
	}

	private boolean toggleLike(User u, Photo ph) {
		for (Act a : likesOf(ph.id)) {
			if (a.userId == u.id) {
				likes.remove(a);
				return false;
			}
		}
		Act a = act(u, ph.id, null);
		likes.add(a);
		if (ph.userId != u.id) notify(users.get(ph.userId), 3, "New like", u.login + " likes your photo", "photo_id", ph.id);
		return true;
	}

	private void comment(User u, Photo ph, String text) {
		Act a = act(u, ph.id, text);
		comments.add(a);
		if (ph.userId != u.id) notify(users.get(ph.userId), 4, "New comment", u.login + ": " + text, "photo_id", ph.id);
	}

	private void request(User u, int cityId) {
		Act r = act(u, null, null);
		r.cityId = cityId;
		requests.add(r);
		City c = cities.get(cityId);
		for (User other : users.values()) {
			if (other.cityId == cityId && other.id != u.id) {
				notify(other, 2, "New photo request", u.login + " wants to see the street style of " + c.name[0], "city_id", cityId);
			}
		}
	}

	private Act act(User u, String photoId, String text) {
		Act a = new Act();
		a.item = ++seq;
		a.userId = u.id;
		a.photoId = photoId;
		a.text = text;
		a.time = now();
		return a;
	}

	private List<Act> openRequests(int cityId) {
		List<Act> open = new ArrayList<Act>();
		for (Act r : requests) if (r.open && r.cityId == cityId) open.add(r);
		return open;
	}

	private List<Act> likesOf(String photoId) {
		List<Act> found = new ArrayList<Act>();
		for (Act a : likes) if (a.photoId.equals(photoId)) found.add(a);
		return found;
	}

	private List<Act> commentsOf(String photoId) {
		List<Act> found = new ArrayList<Act>();
		for (Act a : comments) if (a.photoId.equals(photoId)) found.add(a);
		return found;
	}

	private static void removeActs(List<Act> acts, String photoId) {
		for (int i = acts.size() - 1; i >= 0; i--) if (acts.get(i).photoId.equals(photoId)) acts.remove(i);
	}

	/** Queues a notification; the app shows each one it receives, so each is delivered once. */
	private void notify(User to, int type, String title, String text, Object... data) {
		try {
			JSONObject d = new JSONObject();
			for (int i = 0; i < data.length; i += 2) d.put((String) data[i], data[i + 1]);
			int id = ++noteSeq;
			d.put("item_id", id); // the app joins id and item_id into one int: keep both small
			to.notes.add(new JSONObject().put("id", id).put("type", type).put("title_short", title).put("is_title_short", true)
					.put("title", title).put("text", text).put("data", d));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	private User signedIn(Map<String, String> p) {
		User u = byName(str(p, "user_login"));
		return u != null && u.confirmed && u.password.equals(str(p, "user_password")) ? u : null;
	}

	private User byName(String loginOrEmail) {
		for (User u : users.values()) if (u.login.equalsIgnoreCase(loginOrEmail) || u.email.equalsIgnoreCase(loginOrEmail)) return u;
		return null;
	}

	private Photo photo(String id) {
		for (Photo ph : photos) if (ph.id.equals(id)) return ph;
		return null;
	}

	private void mail(String to, String text) {
		mails.put(to.toLowerCase(Locale.ROOT), text);
		log("mail to " + to + ": " + text);
	}

	private static void log(String line) { System.out.println("[backend] " + line); }

	private long now() { return System.currentTimeMillis() / 1000 + clockShift; }

	// ---------------------------------------------------------------- cities and weather

	private void loadCities() throws IOException {
		InputStream in = BackendServer.class.getResourceAsStream("cities.tsv");
		if (in == null) throw new IOException("stubserver/cities.tsv is not on the class path");
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		for (String line; (line = reader.readLine()) != null; ) {
			if (line.startsWith("#") || line.trim().isEmpty()) continue;
			String[] f = line.split("\t");
			City c = new City();
			c.id = Integer.parseInt(f[0]);
			c.name = new String[] {f[1], f[2]};
			c.country = new String[] {f[3], f[4]};
			c.cc = f[5];
			c.lat = Double.parseDouble(f[6]);
			c.lng = Double.parseDouble(f[7]);
			c.tz = Integer.parseInt(f[8]);
			c.capital = f[9].equals("1");
			c.major = f[10].equals("1");
			c.sunrise = f[11];
			c.sunset = f[12];
			String[] days = f[13].split(" ");
			c.days = new Day[days.length];
			for (int i = 0; i < days.length; i++) {
				String[] v = days[i].split(",");
				Day d = c.days[i] = new Day();
				d.weather = v[0];
				d.day = Integer.parseInt(v[1]);
				d.night = Integer.parseInt(v[2]);
				d.humidity = Integer.parseInt(v[3]);
				d.pressure = Integer.parseInt(v[4]);
				d.wind = Integer.parseInt(v[5]);
				d.dir = v[6];
			}
			cities.put(c.id, c);
		}
		reader.close();
	}

	/** The city's local clock (its UTC offset). */
	private java.util.Calendar local(City c) {
		java.util.Calendar zoned = java.util.Calendar.getInstance(new java.util.SimpleTimeZone(c.tz * 60000, "city"), Locale.ROOT);
		zoned.setTimeInMillis(now() * 1000);
		return zoned;
	}

	/** Today's entry of the city's 7-day cycle. */
	private Day today(City c) { return dayAt(c, now() * 1000); }

	private static Day dayAt(City c, long millis) { return c.days[(int) (Math.floorDiv(millis + c.tz * 60000L, 86400000L) % 7)]; }

	private boolean night(City c) {
		java.util.Calendar cal = local(c);
		String hhmm = String.format(Locale.ROOT, "%02d:%02d", cal.get(java.util.Calendar.HOUR_OF_DAY), cal.get(java.util.Calendar.MINUTE));
		return hhmm.compareTo(c.sunrise) < 0 || hhmm.compareTo(c.sunset) >= 0;
	}

	private int temperature(City c) { return night(c) ? today(c).night : today(c).day; }

	private String weather(City c) { return today(c).weather + (night(c) ? "_night" : ""); }

	private static String wind(String dir, int lang) {
		if (lang == 0) return dir;
		StringBuilder ru = new StringBuilder();
		for (char ch : dir.toCharArray()) ru.append("NESW".indexOf(ch) < 0 ? ch : "СВЮЗ".charAt("NESW".indexOf(ch)));
		return ru.toString();
	}

	private static String lookup(String[] pairs, String key) {
		for (int i = 0; i < pairs.length; i += 2) if (pairs[i].equals(key)) return pairs[i + 1];
		return key;
	}

	private City nearest(double lat, double lng, double reachKm) {
		City best = null;
		for (City c : cities.values()) if (km(lat, lng, c.lat, c.lng) <= reachKm && (best == null || km(lat, lng, c.lat, c.lng) < km(lat, lng, best.lat, best.lng))) best = c;
		return best;
	}

	static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// ---------------------------------------------------------------- small helpers

	/** The photo at most max px wide and high (0: as stored); quality 1 (grid) is 300, 2 (rows) 150, 3 as stored. */
	private static byte[] sized(Photo ph, int max) {
		if (max == 0) return ph.jpeg;
		if (!ph.sizes.containsKey(max)) ph.sizes.put(max, scaled(ph.jpeg, max));
		return ph.sizes.get(max);
	}

	private static byte[] scaled(byte[] jpeg, int max) {
		try {
			BufferedImage src = ImageIO.read(new ByteArrayInputStream(jpeg));
			if (src == null || Math.max(src.getWidth(), src.getHeight()) <= max) return jpeg;
			double k = (double) max / Math.max(src.getWidth(), src.getHeight());
			BufferedImage dst = new BufferedImage(Math.max(1, (int) (src.getWidth() * k)), Math.max(1, (int) (src.getHeight() * k)), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = dst.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(src, 0, 0, dst.getWidth(), dst.getHeight(), null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(dst, "jpg", out);
			return out.toByteArray();
		} catch (Exception e) {
			return jpeg;
		}
	}

	/** Lower case, hyphens as spaces: "Saint-P" finds "Saint Petersburg". */
	private static String folded(String name) { return name.replace('-', ' ').trim().toLowerCase(Locale.ROOT); }

	private static String base64(byte[] bytes) { return bytes == null ? "" : Base64.getEncoder().encodeToString(bytes); }

	private static String format(String pattern, long unixSeconds, int zoneMinutes) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
		f.setTimeZone(new java.util.SimpleTimeZone(zoneMinutes * 60000, "device"));
		return f.format(new Date(unixSeconds * 1000));
	}

	/** "+0300" (its '+' decoded to a space) → 180. */
	private static int zoneMinutes(String zone) {
		if (!zone.matches("[ +-]\\d{4}")) return 0;
		int m = Integer.parseInt(zone.substring(1, 3)) * 60 + Integer.parseInt(zone.substring(3));
		return zone.charAt(0) == '-' ? -m : m;
	}

	private static JSONObject ok(JSONObject result) throws JSONException {
		return new JSONObject().put("status", "OK").put("result", result);
	}

	private static JSONObject error(int number) throws JSONException {
		return new JSONObject().put("status", "ERROR").put("error_num", number);
	}

	private static String str(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	private static int num(Map<String, String> p, String key) { return toInt(str(p, key)); }

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static double dbl(Map<String, String> p, String key) {
		try {
			return Double.parseDouble(str(p, key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
