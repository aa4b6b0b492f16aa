// Stand-in for the Wi-Fi portal's HTTPS JSON backend (apiMobile/v1.0): in-memory state seeded from stubs/server/seed.json.
package com.torrivia.stub;

import com.sun.net.httpserver.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Function;
import java.util.zip.*;
import javax.net.ssl.*;

public final class StubServer {
    public static final int HTTPS_PORT = 18443, HTTP_PORT = 18080;
    static final String PREFIX = "/apiMobile/v1.0", PHOTO_BASE = "https://localhost:" + HTTPS_PORT + PREFIX;
    static final String SEED = "stubs/server/seed.json", KEYSTORE = "stubs/server/keystore.p12";
    /** System-property key under which the running instance's control hook is kept, so that every
     *  class loader of the JVM (Robolectric's sandbox, plain JUnit) shares one server. */
    static final String HOOK = "torrivia.stub.control";
    static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd"), DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /** Seed rows: visit [day, hour, minutes, model, N|R, customer id or ""], customer [id, M|F, age, day], code [code, day, checked day?]. */
    static final class Visit {
        final LocalDate day; final int hour, minutes; final String model, customer; final boolean returning;
        Visit(JSONArray x, LocalDate t) throws JSONException {
            day = t.plusDays(x.getInt(0)); hour = x.getInt(1); minutes = x.getInt(2); model = x.getString(3);
            returning = "R".equals(x.getString(4)); customer = x.getString(5);
        }
    }
    static final class Customer {
        final String id; final boolean male; final int age; final LocalDate registered;
        Customer(JSONArray x, LocalDate t) throws JSONException {
            id = x.getString(0); male = "M".equals(x.getString(1)); age = x.getInt(2); registered = t.plusDays(x.getInt(3));
        }
    }
    static final class Code {
        final String code; final LocalDate downloaded; LocalDate checked;
        Code(JSONArray x, LocalDate t) throws JSONException {
            code = x.getString(0); downloaded = t.plusDays(x.getInt(1)); checked = x.length() > 2 ? t.plusDays(x.getInt(2)) : null;
        }
    }
    static final class Coupon { int id, number; String name, description, photo; LocalDate start, stop; final List<Code> codes = new ArrayList<>(); }
    static final class Account {
        JSONObject info, signin; String splashTxt, logo, img, plan;
        final List<Coupon> coupons = new ArrayList<>(); final List<Visit> visits = new ArrayList<>(); final List<Customer> customers = new ArrayList<>();
    }

    private static Function<String, String> control;
    private static final Map<String, String> tokens = new HashMap<>(); // token -> username
    private static final Map<String, byte[]> images = new HashMap<>(); // path under PREFIX -> PNG/JPEG bytes
    private static final SecureRandom random = new SecureRandom();
    private static Map<String, Account> accounts;
    private static JSONArray plans;
    private static int nextCouponId, imageSeq, days; // days: how far the API's today is moved on
    private static volatile boolean down;

    private StubServer() { }

    /** Starts the listeners once per JVM: HTTPS API and coupon photos on 18443, splash images over HTTP on 18080. */
    @SuppressWarnings("unchecked")
    public static synchronized void start() {
        if (control != null) return;
        Object shared = System.getProperties().get(HOOK);
        if (shared instanceof Function) { control = (Function<String, String>) shared; return; }
        HttpsServer https = null;
        try {
            load();
            InetAddress lo = InetAddress.getByName("127.0.0.1");
            ExecutorService pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
            https = HttpsServer.create(new InetSocketAddress(lo, HTTPS_PORT), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", ex -> handle(ex, true));
            https.setExecutor(pool);
            HttpServer http = HttpServer.create(new InetSocketAddress(lo, HTTP_PORT), 0);
            http.createContext("/", ex -> handle(ex, false));
            http.setExecutor(pool);
            HttpsServer secure = https;
            Thread starter = new Thread(() -> { secure.start(); http.start(); }); // listener threads inherit its daemon flag
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (Exception e) {
            if (https != null) https.stop(0);
            throw new IllegalStateException("stand-in server failed to start", e);
        }
        control = StubServer::command;
        System.getProperties().put(HOOK, control);
    }

    /** Invalidates every issued token: the next request answers ERR003, a new login works. */
    public static void expireTokens() { start(); control.apply("expireTokens"); }

    /** Reloads the seed state (issued tokens stay valid). */
    public static void reset() { start(); control.apply("reset"); }

    /** Takes the API down (every request answers HTTP 503) or up again, for the tests of a failed request. */
    public static void setDown(boolean down) { start(); control.apply(down ? "down" : "up"); }

    /** Moves the API's today one day on, as a request after midnight sees it; reset moves it back. */
    public static void nextDay() { start(); control.apply("nextDay"); }

    private static synchronized String command(String name) {
        try {
            if ("reset".equals(name)) { load(); days = 0; } else if ("nextDay".equals(name)) days++;
            else if ("expireTokens".equals(name)) tokens.clear(); else down = "down".equals(name);
            return "OK";
        } catch (Exception e) { throw new IllegalStateException("stand-in server: " + name + " failed", e); }
    }

    private static SSLContext sslContext() throws Exception {
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS"); // the first provider's: Conscrypt under Robolectric, where SunJSSE fails
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---------------------------------------------------------------- seed

    private static synchronized void load() throws IOException, JSONException {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8));
        LocalDate today = LocalDate.now();
        Map<String, Account> acc = new HashMap<>();
        images.clear();
        nextCouponId = 1;
        plans = seed.getJSONArray("plans");
        String defaultPlan = "";
        for (int i = 0; i < plans.length(); i++) if (plans.getJSONObject(i).optBoolean("default")) defaultPlan = plans.getJSONObject(i).getString("id");
        JSONArray list = seed.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Account a = new Account();
            a.info = o;
            a.signin = new JSONObject(o.getJSONObject("signin").toString());
            a.plan = defaultPlan;
            JSONObject s = o.getJSONObject("splash");
            a.splashTxt = s.optString("txt");
            a.logo = seedImage("/img/" + o.getString("accountId") + "/logo.png", s.optString("logo"));
            a.img = seedImage("/img/" + o.getString("accountId") + "/background.png", s.optString("img"));
            JSONArray cs = o.getJSONArray("coupons"), us = o.getJSONArray("customers"), vs = o.getJSONArray("visits");
            for (int j = 0; j < cs.length(); j++) {
                JSONObject co = cs.getJSONObject(j);
                Coupon c = new Coupon();
                c.id = co.getInt("id");
                c.name = co.getString("name");
                c.description = co.optString("description");
                c.photo = seedImage("/img/coupon-" + c.id + ".png", co.optString("photo"));
                c.start = today.plusDays(co.getInt("start"));
                c.stop = today.plusDays(co.getInt("stop"));
                c.number = co.getInt("number");
                JSONArray codes = co.getJSONArray("codes");
                for (int k = 0; k < codes.length(); k++) c.codes.add(new Code(codes.getJSONArray(k), today));
                a.coupons.add(c);
                nextCouponId = Math.max(nextCouponId, c.id + 1);
            }
            for (int j = 0; j < us.length(); j++) a.customers.add(new Customer(us.getJSONArray(j), today));
            for (int j = 0; j < vs.length(); j++) a.visits.add(new Visit(vs.getJSONArray(j), today));
            acc.put(o.getString("username"), a);
        }
        accounts = acc;
    }

    /** Stores a generated solid-colour PNG at path and returns the path, or "" for no colour. */
    private static String seedImage(String path, String colour) {
        if (colour.isEmpty()) return "";
        images.put(path, png(Integer.parseInt(colour.replace("#", ""), 16)));
        return path;
    }

    private static byte[] png(int rgb) {
        int n = 48;
        ByteArrayOutputStream raw = new ByteArrayOutputStream(), z = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        for (int y = 0; y < n; y++) {
            raw.write(0);
            for (int x = 0; x < n; x++) { raw.write(rgb >> 16); raw.write(rgb >> 8); raw.write(rgb); }
        }
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { raw.writeTo(d); } catch (IOException e) { throw new IllegalStateException(e); }
        byte[] sig = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
        out.write(sig, 0, sig.length);
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(n).putInt(n).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        byte[] len = ByteBuffer.allocate(4).putInt(data.length).array(), sum = ByteBuffer.allocate(4).putInt((int) crc.getValue()).array();
        out.write(len, 0, 4); out.write(t, 0, 4); out.write(data, 0, data.length); out.write(sum, 0, 4);
    }

    // ---------------------------------------------------------------- transport

    private static void handle(HttpExchange ex, boolean api) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod())) {
                byte[] img = null;
                if (path.startsWith(PREFIX)) synchronized (StubServer.class) { img = images.get(path.substring(PREFIX.length())); }
                if (img == null) { send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)); return; }
                send(ex, 200, img.length > 1 && img[0] == (byte) 0x89 && img[1] == 'P' ? "image/png" : "image/jpeg", img);
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[8192];
            for (int r; (r = in.read(buf)) > 0; ) body.write(buf, 0, r);
            if (down) { send(ex, 503, "text/plain", new byte[0]); return; }
            String op = path.startsWith(PREFIX + "/") ? path.substring(PREFIX.length() + 1).replaceAll("/+$", "") : "";
            String answer = "{\"result\":\"KO\",\"error\":\"ERR004\"}";
            try {
                if (api && "POST".equals(ex.getRequestMethod())) answer = api(op, new String(body.toByteArray(), StandardCharsets.UTF_8)).toString();
            } catch (Exception e) { /* malformed body: answer ERR004 */ }
            send(ex, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    /** Form bodies are split on '&' and the first '=', and each value is URL-decoded. */
    private static JSONObject parse(String body) throws JSONException, UnsupportedEncodingException {
        if (body.trim().startsWith("{")) return new JSONObject(body);
        JSONObject o = new JSONObject();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) o.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return o;
    }

    private static JSONObject ko(String error) throws JSONException { return new JSONObject().put("result", "KO").put("error", error); }

    private static JSONObject ok(Object data) throws JSONException { return new JSONObject().put("result", "OK").put("data", data); }

    // ---------------------------------------------------------------- endpoints

    private static synchronized JSONObject api(String op, String body) throws JSONException, UnsupportedEncodingException {
        JSONObject in = parse(body);
        if ("sts/login".equals(op)) return login(in.optString("username"), in.optString("password"));
        String user = tokens.get(in.optString("token"));
        Account a = user == null ? null : accounts.get(user);
        if (a == null) return ko("ERR003");
        LocalDate today = LocalDate.now().plusDays(days);
        switch (op) {
            case "sts/getAccountInfo":
                return ok(new JSONObject().put("accountStart", a.info.optString("accountStart"))
                        .put("accountStatus", a.info.optString("accountStatus")).put("hotspotNumber", a.info.optInt("hotspotNumber")));
            case "home/counters": return ok(counters(a, today));
            case "home/graphVisitsNewUsers": return ok(new JSONObject().put("graphVisitsNewUsers", dailyVisits(a, today, false)));
            case "home/graphVisitsreturningUsers": return ok(new JSONObject().put("graphVisitsReturningUsers", dailyVisits(a, today, true)));
            case "home/graphNewUsers": {
                JSONObject g = zeroDays(today.minusDays(7), today.minusDays(1));
                for (Customer u : a.customers) increment(g, u.registered);
                return ok(new JSONObject().put("graphNewUsers", g));
            }
            case "analytics/visits": return ok(analyticsVisits(a, in.optString("timeWindow"), today));
            case "analytics/customers": return ok(analyticsCustomers(a, in.optString("timeWindow"), today));
            case "campaign/getData": return ok(campaigns(a, today));
            case "coupon/getData": {
                JSONArray list = new JSONArray();
                for (Coupon c : a.coupons) list.put(new JSONObject().put("id", String.valueOf(c.id)).put("data", coupon(c, today)));
                return ok(list);
            }
            case "coupon/getCouponViewChart": {
                Coupon c = find(a, in.optString("id"));
                JSONObject dl = new JSONObject(), ck = new JSONObject();
                if (c != null) {
                    LocalDate end = c.stop.isBefore(today) ? c.stop : today;
                    dl = zeroDays(c.start, end);
                    ck = zeroDays(c.start, end);
                    for (Code k : c.codes) { increment(dl, k.downloaded); increment(ck, k.checked); }
                }
                return ok(new JSONObject().put("downloaded", dl).put("checked", ck));
            }
            case "coupon/getCouponId": {
                Coupon c = find(a, in.optString("id"));
                return c == null ? ko("ERR004") : ok(coupon(c, today));
            }
            case "coupon/couponCheck": {
                String code = in.optString("coupon").trim();
                for (Coupon c : a.coupons)
                    for (Code k : c.codes)
                        if (k.code.equals(code) && k.checked == null && !expired(c, today)) {
                            k.checked = today;
                            return ok(new JSONObject().put("name", c.name).put("description", c.description).put("photo", photoUrl(c)));
                        }
                return ko("ERR004");
            }
            case "campaign/changeCouponCampaign": return saveCoupon(a, in);
            case "campaign/deleteCouponCampaign": {
                Coupon c = find(a, in.optString("id"));
                if (c == null) return ko("ERR004");
                a.coupons.remove(c);
                if (!c.photo.isEmpty()) images.remove(c.photo);
                return new JSONObject().put("result", "OK");
            }
            case "configure/splashportal":
                return ok(new JSONObject().put("txt", a.splashTxt).put("logo", a.logo).put("img", a.img));
            case "configure/setSplashportal": {
                byte[] logo = decodeImage(in.optString("logo")), img = decodeImage(in.optString("img"));
                if (logo == null || img == null) return ko("ERR004");
                String dir = "/img/" + a.info.optString("accountId") + "/";
                a.splashTxt = in.optString("txt");
                if (logo.length > 0) a.logo = store(dir + "logo-" + (++imageSeq), logo);
                if (img.length > 0) a.img = store(dir + "background-" + (++imageSeq), img);
                return new JSONObject().put("result", "OK");
            }
            case "configure/signin": return ok(new JSONArray().put(a.signin));
            case "configure/setSignin": {
                if (!a.signin.optString("id").equals(in.optString("id"))) return ko("ERR004");
                for (String k : new String[]{"socialLoginEnabled", "facebookEnabled", "twitterEnabled", "googleEnabled", "linkedinEnabled"})
                    a.signin.put(k, in.optInt(k));
                a.signin.put("signinMethod", in.optString("signinMethod", "0"));
                return new JSONObject().put("result", "OK");
            }
            case "configure/internet": {
                JSONArray list = new JSONArray();
                for (int i = 0; i < plans.length(); i++) {
                    JSONObject p = new JSONObject(plans.getJSONObject(i).toString());
                    list.put(p.put("default", p.optString("id").equals(a.plan)));
                }
                return ok(list);
            }
            case "configure/setInternet": {
                String id = in.optString("internetId");
                a.plan = "";
                for (int i = 0; i < plans.length(); i++) if (plans.getJSONObject(i).optString("id").equals(id)) a.plan = id;
                return new JSONObject().put("result", "OK");
            }
            default: return ko("ERR004");
        }
    }

    private static JSONObject login(String username, String password) throws JSONException {
        Account a = accounts.get(username);
        if (a == null) return ko("ERR001");
        if (!a.info.optString("password").equals(password)) return ko("ERR002");
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 32; i++) token.append(ALNUM.charAt(random.nextInt(ALNUM.length())));
        tokens.put(token.toString(), username);
        JSONObject user = new JSONObject();
        for (String k : new String[]{"businessName", "firstName", "lastName", "username", "accountId"}) user.put(k, a.info.optString(k));
        return ok(new JSONObject().put("token", token.toString()).put("userInfo", user));
    }

    /** Last 7 days (yesterday back) against the 7 before: visits per day, returning share, new customers per day. */
    private static JSONObject counters(Account a, LocalDate today) throws JSONException {
        int[] visits = new int[2], returning = new int[2], customers = new int[2];
        for (Visit v : a.visits) {
            int w = week(v.day, today);
            if (w >= 0) { visits[w]++; if (v.returning) returning[w]++; }
        }
        for (Customer u : a.customers) { int w = week(u.registered, today); if (w >= 0) customers[w]++; }
        double share0 = percent(returning[0], visits[0]), share1 = percent(returning[1], visits[1]);
        return new JSONObject()
                .put("averageNumberVisits", num(visits[0] / 7.0))
                .put("averageNumberVisitsPercentageDelta", num(change(visits[0], visits[1])))
                .put("averageNumberVisitsReturningUsers", num(share0))
                .put("averageNumberVisitsReturningUsersPercentageIncrement", num(share0 - share1))
                .put("averageNumberNewUsers", num(customers[0] / 7.0))
                .put("averageNumberNewUsersPercentageIncrement", num(change(customers[0], customers[1])));
    }

    /** 0 for the last 7 days before today, 1 for the 7 before those, -1 otherwise. */
    private static int week(LocalDate d, LocalDate today) {
        long ago = today.toEpochDay() - d.toEpochDay();
        return ago >= 1 && ago <= 7 ? 0 : ago >= 8 && ago <= 14 ? 1 : -1;
    }

    private static double percent(int part, int whole) { return whole == 0 ? 0 : 100.0 * part / whole; }

    private static double change(int now, int before) { return before == 0 ? (now == 0 ? 0 : 100) : 100.0 * (now - before) / before; }

    /** A number with at most one decimal, as text. */
    private static String num(double d) {
        String s = String.format(Locale.US, "%.1f", d);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    private static JSONObject dailyVisits(Account a, LocalDate today, boolean returning) throws JSONException {
        JSONObject g = zeroDays(today.minusDays(7), today.minusDays(1));
        for (Visit v : a.visits) if (v.returning == returning) increment(g, v.day);
        return g;
    }

    private static JSONObject zeroDays(LocalDate from, LocalDate to) throws JSONException {
        JSONObject g = new JSONObject();
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) g.put(d.format(YMD), 0);
        return g;
    }

    /** Adds one to the day's entry if the day is within the graph's range. */
    private static void increment(JSONObject g, LocalDate day) throws JSONException {
        if (day != null && g.has(day.format(YMD))) g.put(day.format(YMD), g.getInt(day.format(YMD)) + 1);
    }

    /** timeWindow: "week" = the last 7 days before today, "today" = the day the app labels yesterday, else all. */
    private static boolean inWindow(LocalDate d, String window, LocalDate today) {
        long ago = today.toEpochDay() - d.toEpochDay();
        return "week".equals(window) ? ago >= 1 && ago <= 7 : !"today".equals(window) || ago == 1;
    }

    private static JSONObject analyticsVisits(Account a, String window, LocalDate today) throws JSONException {
        int count = 0, minutes = 0, returning = 0;
        int[] days = new int[8], hours = new int[24];
        for (Visit v : a.visits) {
            if (!inWindow(v.day, window, today)) continue;
            count++;
            minutes += v.minutes;
            if (v.returning) returning++;
            days[v.day.getDayOfWeek().getValue()]++;
            hours[v.hour]++;
        }
        JSONObject byDay = new JSONObject(), byHour = new JSONObject();
        for (int i = 1; i <= 7; i++) byDay.put(String.valueOf(i), days[i]);
        for (int i = 0; i < 24; i++) byHour.put(String.format(Locale.US, "%02d", i), hours[i]);
        return new JSONObject().put("counterVisits", String.valueOf(count))
                .put("counterVisitDuration", String.valueOf(count == 0 ? 0 : Math.round((double) minutes / count)))
                .put("counterReturningUsers", String.valueOf(Math.round(percent(returning, count))))
                .put("graphBusyDay", byDay).put("graphBusyHour", byHour);
    }

    private static JSONObject analyticsCustomers(Account a, String window, LocalDate today) throws JSONException {
        Map<String, Integer> visitsOf = new HashMap<>(), models = new TreeMap<>();
        int windowVisits = 0;
        for (Visit v : a.visits) {
            if (!v.customer.isEmpty()) visitsOf.put(v.customer, visitsOf.getOrDefault(v.customer, 0) + 1);
            if (inWindow(v.day, window, today)) { windowVisits++; models.put(v.model, models.getOrDefault(v.model, 0) + 1); }
        }
        int count = 0, male = 0, returning = 0;
        int[] ages = new int[5];
        for (Customer u : a.customers) {
            if (!inWindow(u.registered, window, today)) continue;
            count++;
            if (u.male) male++;
            if (visitsOf.getOrDefault(u.id, 0) > 1) returning++;
            ages[u.age < 20 ? 0 : u.age >= 50 ? 4 : u.age / 10 - 1]++;
        }
        long malePct = count == 0 ? 0 : Math.round(percent(male, count));
        JSONObject gender = new JSONObject().put("male", String.valueOf(male)).put("female", String.valueOf(count - male))
                .put("malePercentage", String.valueOf(malePct)).put("femalePercentage", String.valueOf(count == 0 ? 0 : 100 - malePct));
        JSONObject age = new JSONObject();
        String[] buckets = {"<20", "20-30", "30-40", "40-50", ">50"};
        for (int i = 0; i < 5; i++) age.put(buckets[i], ages[i]);
        JSONObject devices = new JSONObject();
        for (Map.Entry<String, Integer> e : models.entrySet()) devices.put(e.getKey(), num(percent(e.getValue(), windowVisits)));
        return new JSONObject().put("counterRegisteredUsers", String.valueOf(count))
                .put("counterPercentageReturningUsers", String.valueOf(Math.round(percent(returning, count))))
                .put("counterGender", gender).put("graphUsersAgeRange", age).put("graphPercentageVisitsDeviceModel", devices);
    }

    private static JSONObject campaigns(Account a, LocalDate today) throws JSONException {
        int active = 0, downloads = 0, total = 0;
        for (Coupon c : a.coupons) {
            if (!expired(c, today)) active++;
            downloads += c.codes.size();
            total += c.number;
        }
        return new JSONObject()
                .put("coupon", new JSONObject().put("numberCampaigns", active).put("numberCouponsDownloaded", downloads)
                        .put("numberCouponsDownloadedPercentage", total == 0 ? 0 : 100 * downloads / total))
                .put("email", zeros("numberCampaigns", "numberEmailsSent", "numberEmailsRead"))
                .put("promo", zeros("numberCampaigns", "numberImpressions"))
                .put("survey", zeros("numberCampaigns", "numberResponses"))
                .put("proximity", zeros("numberCampaigns", "numberSmsSent", "numberEmailSent"));
    }

    /** Counters of the campaign kinds the state has none of (it holds coupon campaigns only). */
    private static JSONObject zeros(String... keys) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : keys) o.put(k, 0);
        return o;
    }

    private static boolean expired(Coupon c, LocalDate today) { return today.isAfter(c.stop); }

    private static String photoUrl(Coupon c) { return c.photo.isEmpty() ? "" : PHOTO_BASE + c.photo; }

    private static JSONObject coupon(Coupon c, LocalDate today) throws JSONException {
        int checked = 0;
        for (Code k : c.codes) if (k.checked != null) checked++;
        return new JSONObject().put("name", c.name).put("description", c.description).put("photo", photoUrl(c))
                .put("start", c.start.format(YMD)).put("stop", c.stop.format(YMD)).put("expired", expired(c, today))
                .put("numberCoupons", String.valueOf(c.number)).put("numberCouponsDownloaded", String.valueOf(c.codes.size()))
                .put("numberCouponsRemaining", String.valueOf(Math.max(0, c.number - c.codes.size())))
                .put("numberCouponsChecked", String.valueOf(checked));
    }

    private static Coupon find(Account a, String id) {
        for (Coupon c : a.coupons) if (String.valueOf(c.id).equals(id.trim())) return c;
        return null;
    }

    /** Create (no "id") or edit: rangeTime "dd/MM/yyyy - dd/MM/yyyy", number, optional Base64 image. */
    private static JSONObject saveCoupon(Account a, JSONObject in) throws JSONException {
        Coupon c = in.has("id") ? find(a, in.optString("id")) : new Coupon();
        String[] range = in.optString("rangeTime").split(" - ");
        byte[] image = decodeImage(in.optString("image"));
        String name = in.optString("name").trim();
        if (c == null || range.length != 2 || image == null || name.isEmpty()) return ko("ERR004");
        LocalDate start, stop;
        int number;
        try {
            start = LocalDate.parse(range[0].trim(), DMY);
            stop = LocalDate.parse(range[1].trim(), DMY);
            number = Integer.parseInt(in.optString("number").trim());
        } catch (RuntimeException e) {
            return ko("ERR004");
        }
        if (number < 0) return ko("ERR004");
        if (!in.has("id")) {
            c.id = nextCouponId++;
            c.photo = "";
            a.coupons.add(c);
        }
        c.name = name;
        c.description = in.optString("description");
        c.start = start;
        c.stop = stop;
        c.number = number;
        if (image.length > 0) {
            if (!c.photo.isEmpty()) images.remove(c.photo);
            c.photo = store("/img/coupon-" + c.id + "-" + (++imageSeq), image);
        }
        return new JSONObject().put("result", "OK");
    }

    /** Decodes Base64 (optional data: prefix, line breaks); empty input gives an empty array, bad input null. */
    private static byte[] decodeImage(String text) {
        int prefix = text.indexOf("base64,");
        String s = (prefix >= 0 ? text.substring(prefix + 7) : text).trim();
        if (s.isEmpty()) return new byte[0];
        try {
            byte[] b = Base64.getMimeDecoder().decode(s);
            return b.length == 0 ? null : b;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String store(String path, byte[] bytes) {
        String full = path + (bytes[0] == (byte) 0x89 ? ".png" : ".jpg");
        images.put(full, bytes);
        return full;
    }
}
