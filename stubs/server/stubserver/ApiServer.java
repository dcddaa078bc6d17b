// Stand-in for the shop's API server, for local runs and tests of the Android app.
// It is NOT the real server: state lives in memory, loaded from a JSON data file that is never written.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves POST /api/{login,get,update-security,update-pin,update-password,reset-password,register},
 * GET of other paths (small HTML pages) and GET /images/NAME.png (generated PNGs).
 * All state (users, tokens, PINs, security choices, pending OTP codes, setting values) is guarded by
 * {@code this}; HTTP handlers run on a small fixed thread pool.
 */
public final class ApiServer {
    private static final String SESSION_EXPIRED = "Session expired, please log in again";
    private static final List<String> PIN_SWITCHES = List.of("pref_use_pin_trx", "pref_use_pin_app");
    private static final Pattern REQUEST_KEY = Pattern.compile("requests\\[([^\\]]*)\\](?:\\[([^\\]]*)\\])?");

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(8);
    private final List<String> log = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    private final Map<String, Object> config;
    private final Map<String, Object> defaults;
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();      // token -> username
    private final Map<String, String> pendingOtp = new HashMap<>();  // username -> 5-digit code

    private ApiServer(int port, Map<String, Object> data) throws IOException {
        config = map(data.get("config"));
        defaults = map(data.get("defaults"));
        for (Map.Entry<String, Object> e : map(data.get("users")).entrySet()) {
            Map<String, Object> user = map(e.getValue());
            user.put("username", e.getKey());
            users.put(e.getKey(), user);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) with the state loaded from dataFile. */
    public static ApiServer start(int port, Path dataFile) throws IOException {
        Object data = Json.parse(Files.readString(dataFile, StandardCharsets.UTF_8));
        ApiServer server = new ApiServer(port, map(data));
        server.http.start();
        return server;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** A copy of the log lines so far (OTP codes, reset passwords, requests). */
    public List<String> log() {
        synchronized (log) { return new ArrayList<>(log); }
    }

    private void log(String line) {
        synchronized (log) { log.add(line); }
        System.err.println(line);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server-data.json");
        ApiServer server = start(port, data);
        System.out.println("Stand-in API server on http://127.0.0.1:" + server.port());
        Thread.currentThread().join(); // runs until killed
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        int status = 500;
        try {
            if (method.equals("POST") && path.startsWith("/api/")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Map<String, Object> reply = api(path.substring("/api/".length()), parseForm(body));
                status = reply == null ? notFound(ex) : send(ex, 200, "application/json; charset=utf-8",
                        Json.write(reply).getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && path.matches("/images/[^/]+\\.png")) {
                status = send(ex, 200, "image/png", png(path.substring(8, path.length() - 4)));
            } else if (method.equals("GET") && !path.startsWith("/api/") && !path.startsWith("/images/")) {
                // the site's pages: help, customer service, popups, terms
                status = send(ex, 200, "text/html; charset=utf-8", page(path).getBytes(StandardCharsets.UTF_8));
            } else {
                status = notFound(ex);
            }
        } catch (Exception e) {
            boolean badRequest = e instanceof IllegalArgumentException; // e.g. a malformed %-escape in the body
            log("Error handling " + method + " " + path + ": " + e);
            status = badRequest ? 400 : 500;
            try {
                send(ex, status, "text/plain; charset=utf-8",
                        (badRequest ? "Bad request" : "Internal error").getBytes(StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException ignored) {
                // headers were already sent; the exchange is closed below
            }
        } finally {
            log(method + " " + path + " -> " + status);
            ex.close();
        }
    }

    private static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        return status;
    }

    private static int notFound(HttpExchange ex) throws IOException {
        return send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String page(String path) {
        String p = escapeHtml(path);
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + p + "</title></head>\n"
                + "<body><h1>Page " + p + "</h1>\n<p>Stand-in page served for " + p + ".</p>\n<ul>"
                + "<li><a href=\"/pages/help/login\">Help</a></li>"
                + "<li><a href=\"/pages/customer-service\">Customer service</a></li>"
                + "<li><a href=\"/pages/promo\">Promo</a></li>"
                + "<li><a href=\"/pages/terms\">Terms</a></li></ul></body></html>\n";
    }

    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A 48x48 PNG in one colour derived from the name. */
    private static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(name.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, 48, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- API

    /** Returns the JSON reply, or null for an unknown endpoint (404). */
    private synchronized Map<String, Object> api(String endpoint, Map<String, String> f) {
        switch (endpoint) {
            case "login": return login(f.getOrDefault("username", ""), f.getOrDefault("password", ""));
            case "register": return register(f);
            case "reset-password": return resetPassword(f.getOrDefault("username", ""));
            case "get": return get(f);
            case "update-security": case "update-pin": case "update-password": break;
            default: return null;
        }
        Map<String, Object> user = authUser(f);
        if (user == null) return fail(SESSION_EXPIRED);
        if (endpoint.equals("update-security")) return updateSecurity(user, f);
        if (endpoint.equals("update-pin")) return updatePin(user, f.getOrDefault("pin", ""));
        return updatePassword(user, f.getOrDefault("old_password", ""), f.getOrDefault("new_password", ""));
    }

    private Map<String, Object> authUser(Map<String, String> f) {
        String username = f.get("auth_username"), token = f.get("auth_token");
        if (username == null || token == null || !username.equals(tokens.get(token))) return null;
        return users.get(username);
    }

    private Map<String, Object> login(String username, String password) {
        Map<String, Object> user = users.get(username);
        if (user == null) return fail("Wrong username or password");
        String pending = pendingOtp.get(username);
        if (pending != null && pending.equals(password)) return loggedIn(username); // consumes the code
        if (!password.equals(user.get("password"))) {
            return fail(pending != null ? "Wrong OTP code" : "Wrong username or password");
        }
        String otp = str(map(user.get("security")).get("otp"));
        if (!otp.equals("email") && !otp.equals("sms")) return loggedIn(username);
        String code = String.format("%05d", random.nextInt(100_000));
        pendingOtp.put(username, code);
        log("OTP for " + username + ": " + code);
        String destination = str(user.get(otp.equals("sms") ? "phone" : "email"));
        return ok("OTP sent", obj("otp", otp, "otp_value", destination, "token", ""));
    }

    private Map<String, Object> loggedIn(String username) {
        pendingOtp.remove(username);
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        tokens.put(token.toString(), username);
        return ok("Login successful", obj("otp", "", "otp_value", "", "token", token.toString()));
    }

    private Map<String, Object> register(Map<String, String> f) {
        String name = f.getOrDefault("name", "").trim(), username = f.getOrDefault("username", ""),
                email = f.getOrDefault("email", "").trim(), phone = f.getOrDefault("phone", "").trim(),
                password = f.getOrDefault("password", "");
        if (name.isEmpty() || name.length() > 64) return fail("name is invalid");
        if (!username.matches("[A-Za-z0-9_]{4,16}")) return fail("username is invalid");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("email is invalid");
        if (!phone.matches("\\+?[0-9]{8,15}")) return fail("phone is invalid");
        if (password.length() < 5 || password.length() > 32) return fail("password is invalid");
        if (users.containsKey(username)) return fail("Username already taken");
        Map<String, Object> user = new LinkedHashMap<>(map(Json.copy(defaults.getOrDefault("account", Map.of()))));
        user.putAll(obj("username", username, "name", name, "email", email, "phone", phone,
                "password", password, "pin", "",
                "security", obj("otp", "none", "login_notify", false, "order_verify", false),
                "payments", Json.copy(defaults.getOrDefault("payments", List.of())),
                "settings", Json.copy(defaults.getOrDefault("settings", List.of()))));
        users.put(username, user);
        log("Registered " + username);
        return ok("Registration successful", null);
    }

    private Map<String, Object> resetPassword(String nameOrEmail) {
        for (Map<String, Object> user : users.values()) {
            if (nameOrEmail.isEmpty() || !(nameOrEmail.equals(user.get("username"))
                    || nameOrEmail.equalsIgnoreCase(str(user.get("email"))))) continue;
            String alphabet = "abcdefghijkmnpqrstuvwxyz23456789";
            StringBuilder pw = new StringBuilder();
            for (int k = 0; k < 8; k++) pw.append(alphabet.charAt(random.nextInt(alphabet.length())));
            user.put("password", pw.toString());
            log("Password reset for " + user.get("username") + ": " + pw);
            return ok("A new password was sent to " + user.get("email"), null);
        }
        return fail("Account not found");
    }

    private Map<String, Object> updateSecurity(Map<String, Object> user, Map<String, String> f) {
        String otp = f.getOrDefault("otp", ""), notify = f.getOrDefault("login_notify", ""),
                verify = f.getOrDefault("password_verify", "");
        if (!List.of("email", "sms", "none").contains(otp) || !List.of("1", "0").contains(notify)
                || !List.of("yes", "no").contains(verify)) return fail("Invalid value");
        if (otp.equals("none")) pendingOtp.remove(str(user.get("username")));
        user.put("security", obj("otp", otp, "login_notify", notify.equals("1"), "order_verify", verify.equals("yes")));
        return ok("Security settings saved", null);
    }

    private Map<String, Object> updatePin(Map<String, Object> user, String pin) {
        if (!pin.matches("[0-9]{6}")) return fail("PIN must be 6 digits");
        user.put("pin", pin);
        return ok("PIN saved", null);
    }

    private Map<String, Object> updatePassword(Map<String, Object> user, String oldPassword, String newPassword) {
        if (!oldPassword.equals(user.get("password"))) return fail("Wrong current password");
        if (newPassword.length() < 5 || newPassword.length() > 32) return fail("Password must be 5 to 32 characters");
        user.put("password", newPassword);
        return ok("Password changed", null);
    }

    // ---------------------------------------------------------------- /api/get

    private Map<String, Object> get(Map<String, String> f) {
        Map<String, Map<String, String>> requests = new LinkedHashMap<>(); // name -> its [field] values
        for (Map.Entry<String, String> e : f.entrySet()) {
            Matcher m = REQUEST_KEY.matcher(e.getKey());
            if (!m.matches()) continue;
            if (m.group(2) == null) {
                if (!e.getValue().isEmpty()) requests.computeIfAbsent(e.getValue(), k -> new LinkedHashMap<>());
            } else {
                requests.computeIfAbsent(m.group(1), k -> new LinkedHashMap<>()).put(m.group(2), e.getValue());
            }
        }
        Map<String, Object> user = authUser(f);
        boolean onlyConfig = requests.size() == 1 && requests.containsKey("config");
        if (user == null && !onlyConfig) return fail(SESSION_EXPIRED);
        Map<String, Object> reply = obj("success", true);
        for (Map.Entry<String, Map<String, String>> r : requests.entrySet()) {
            Object answer = answer(user, r.getKey(), r.getValue());
            if (answer != null) reply.put(r.getKey(), answer);
        }
        return reply;
    }

    /** One member of a get reply; null leaves the key out. user is null only for a config-only request. */
    private Object answer(Map<String, Object> user, String name, Map<String, String> fields) {
        switch (name) {
            case "config":
                return obj("success", true, "results", config);
            case "account":
                return obj("success", true, "results", account(user));
            case "account_details": {
                Map<String, Object> results = account(user);
                Map<String, Object> sec = map(user.get("security"));
                results.put("security", obj("otp", sec.get("otp"), "login_notify", sec.get("login_notify"),
                        "order_verify", sec.get("order_verify")));
                return obj("success", true, "results", results);
            }
            case "toolbar_button":
                // The app reads "results" without checking "success", so a user without a button gets no key.
                return user.containsKey("toolbar_button") ? obj("success", true, "results", user.get("toolbar_button")) : null;
            case "unread_notification_count": {
                long unread = list(user.get("notifications")).stream()
                        .filter(n -> !Boolean.TRUE.equals(map(n).get("read"))).count();
                return obj("success", true, "result", unread);
            }
            case "top_menu": case "bottom_menu": {
                List<Object> items = list(user.get(name));
                return items.isEmpty() ? fail("No menu items") : obj("success", true, "results", obj("items", items));
            }
            case "popup":
                return user.containsKey("popup") ? obj("success", true, "results", user.get("popup")) : fail("No popup");
            case "navigation_menu": {
                Map<String, Object> nav = map(user.get("navigation_menu"));
                List<Object> items = list(nav.get("items"));
                return items.isEmpty() ? fail("No navigation menu")
                        : obj("success", true, "override", Boolean.TRUE.equals(nav.get("override")), "results", items);
            }
            case "payments":
                return obj("success", true, "results", list(user.get("payments")));
            case "privacy_policy": {
                String policy = str(user.get("privacy_policy"));
                return policy.isEmpty() ? null : obj("success", true, "content", policy);
            }
            case "settings":
                return "set".equals(fields.get("action")) ? setSetting(user, fields)
                        : obj("success", true, "results", list(user.get("settings")));
            default:
                return fail("Unknown request");
        }
    }

    private static Map<String, Object> account(Map<String, Object> user) {
        long balance = user.get("balance") instanceof Number ? ((Number) user.get("balance")).longValue() : 0;
        String balanceStr = user.containsKey("balance_str") ? str(user.get("balance_str"))
                : "Rp " + String.format("%,d", balance).replace(',', '.');
        return obj("username", user.get("username"), "name", str(user.get("name")), "email", str(user.get("email")),
                "phone", str(user.get("phone")), "balance", balance, "balance_str", balanceStr);
    }

    private Map<String, Object> setSetting(Map<String, Object> user, Map<String, String> f) {
        String key = f.getOrDefault("key", ""), value = f.getOrDefault("value", ""), pin = f.getOrDefault("pin", "");
        String userPin = str(user.get("pin"));
        boolean pinOk = !userPin.isEmpty() && userPin.equals(pin);
        List<Object> settings = list(user.get("settings"));
        if (PIN_SWITCHES.contains(key)) {
            if (!pinOk) return fail("Wrong PIN");
            if (!value.equals("1") && !value.equals("0")) return fail("Invalid value");
            user.put(key, value.equals("1"));
        } else {
            Map<String, Object> item = findItem(settings, key);
            if (item == null || "url".equals(item.get("type"))) return fail("Unknown setting");
            if (Boolean.TRUE.equals(item.get("pinVerification")) && !pinOk) return fail("Wrong PIN");
            Object stored = checkValue(item, value);
            if (stored == null) return fail("Invalid value");
            item.put("defaultValue", stored);
        }
        log("Setting " + key + " = " + value + " for " + user.get("username"));
        return ok("Setting saved", settings);
    }

    private static Map<String, Object> findItem(List<Object> settings, String key) {
        for (Object entry : settings) {
            if (!(entry instanceof Map)) continue;
            for (Object item : list(map(entry).get("items"))) {
                if (key.equals(map(item).get("key"))) return map(item);
            }
        }
        return null;
    }

    /** The value to store for an item, or null when the value does not fit the item's type. */
    private static Object checkValue(Map<String, Object> item, String value) {
        List<String> allowed = new ArrayList<>();
        for (Object option : list(item.get("items"))) allowed.add(str(map(option).get("value")));
        switch (str(item.get("type"))) {
            case "switch": case "checkbox":
                return value.equals("true") || value.equals("false") ? (Object) Boolean.valueOf(value) : null;
            case "list": case "dropDown":
                return allowed.contains(value) ? value : null;
            case "multiSelectList":
                return value.isEmpty() || allowed.containsAll(Arrays.asList(value.split(",", -1))) ? value : null;
            case "editText":
                return value.length() <= 64 ? value : null;
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, Object> ok(String message, Object results) {
        Map<String, Object> m = obj("success", true, "message", message);
        if (results != null) m.put("results", results);
        return m;
    }

    private static Map<String, Object> fail(String message) { return obj("success", false, "message", message); }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < keysAndValues.length; k += 2) m.put((String) keysAndValues[k], keysAndValues[k + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }

    private static String str(Object o) { return o == null ? "" : String.valueOf(o); }
}
