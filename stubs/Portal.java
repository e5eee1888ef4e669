// Stand-in for the Library portal (https://portal.example/library/) and its update server
// (https://app-server.example/library/app-version.php), which these machines cannot reach: one
// HTTPS server on 127.0.0.1:443 for both names, keeping sessions, notices and push tokens and
// answering from them. The names reach it through stubs/hosts (-Djdk.net.hosts.file) and its
// certificate, stubs/portal.p12, is trusted through javax.net.ssl.trustStore; pom.xml sets both.
// It runs inside the Robolectric JVM, so its TLS comes from the sandbox's own SSLContext.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers HTTPS requests under /library/ from in-memory state shared across threads: a POST to
 * login.php with a non-empty user opens a session keyed by a random vl_session cookie, holding the
 * user and a random CSRF token, and sets a device cookie when none was sent. On app-v7.php,
 * requests without a known session are redirected to login.php. There, action=feed returns the
 * notices with the session's token, and a POST with action=token stores the push token only when
 * csrf_token matches. A POST to notices.php appends a notice and replies with its key, notice:1
 * for the first, while app-version.php reports latestVersion for app=student and other requests
 * get 404.
 */
public final class Portal {
    private static Portal running;
    /** Settings: the latest app version and package the update server names, and the Firebase settings the feed hands out (none when null). */
    public volatile int latestVersion = 17; public volatile String packageName = "in.bravaro.visionlibrary.student"; public volatile Map<String, String> firebase;
    /** The push token each user's app uploaded. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    private final List<String[]> notices = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    /** Starts the server once for this JVM, or returns the running one. */
    public static synchronized Portal start() throws Exception {
        if (running != null) return running;
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { store.load(in, "portal".toCharArray()); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); keys.init(store, "portal".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS"); tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0); server.setHttpsConfigurator(new HttpsConfigurator(tls));
        Portal portal = new Portal(); server.createContext("/library/", portal::handle); server.start();
        return running = portal;
    }

    private void handle(HttpExchange x) {
        try {
            Map<String, String> in = form(x.getRequestURI().getRawQuery()); boolean post = "POST".equals(x.getRequestMethod());
            if (post) in.putAll(form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String[] session = sessions.get(String.valueOf(cookie(x, "vl_session")));
            switch (x.getRequestURI().getPath()) {
                case "/library/login.php": {
                    String user = in.getOrDefault("user", "");
                    if (!post || user.isEmpty()) { reply(x, 403, "text/plain", "Enter your Library account."); return; }
                    String id = hex(16); sessions.put(id, new String[]{user, hex(16)});
                    x.getResponseHeaders().add("Set-Cookie", "vl_session=" + id + "; Path=/library; Secure; HttpOnly");
                    if (cookie(x, "vl_student_device_v2") == null) x.getResponseHeaders().add("Set-Cookie", "vl_student_device_v2=" + hex(16) + "." + hex(32) + "; Path=/library; Max-Age=34560000; Secure; HttpOnly");
                    reply(x, 200, "text/html", "<p>Signed in as " + user + "</p>"); return;
                }
                case "/library/api/app-v7.php":
                    if (session == null) { x.getResponseHeaders().add("Location", "/library/login.php"); reply(x, 302, "text/plain", ""); return; }
                    if ("feed".equals(in.get("action"))) {
                        JSONArray list = new JSONArray();
                        synchronized (notices) { for (int i = 0; i < notices.size(); i++) list.put(new JSONObject().put("item_key", "notice:" + (i + 1)).put("title", notices.get(i)[0]).put("body", notices.get(i)[1])); }
                        JSONObject feed = new JSONObject().put("ok", true).put("actor", session[0]).put("csrf", session[1]).put("notices", list);
                        Map<String, String> settings = firebase; if (settings != null) feed.put("firebase", new JSONObject(settings));
                        reply(x, 200, "application/json", feed.toString()); return;
                    }
                    if (post && "token".equals(in.get("action")) && session[1].equals(in.get("csrf_token")) && in.get("token") != null) {
                        tokens.put(session[0], in.get("token")); System.out.println("Portal: push token for " + session[0] + ": " + in.get("token"));
                        reply(x, 200, "application/json", "{\"ok\":true}"); return;
                    }
                    reply(x, 403, "application/json", "{\"ok\":false}"); return;
                case "/library/notices.php":
                    if (post) { int n; synchronized (notices) { notices.add(new String[]{in.getOrDefault("title", ""), in.getOrDefault("body", "")}); n = notices.size(); } reply(x, 200, "text/plain", "notice:" + n); return; }
                    break;
                case "/library/app-version.php":
                    if ("student".equals(in.get("app"))) { reply(x, 200, "application/json", new JSONObject().put("app", "student").put("package_name", packageName).put("version_code", latestVersion).put("download_path", "/library/downloads/Vision-Library-Student-V" + latestVersion + ".apk").toString()); return; }
                    break;
            }
            reply(x, 404, "text/plain", "Not found");
        } catch (Exception e) {
            e.printStackTrace(); x.close();
        }
    }

    private static void reply(HttpExchange x, int status, String type, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8); x.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length); try (OutputStream out = x.getResponseBody()) { out.write(bytes); }
    }
    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>(); if (text == null) return map;
        for (String pair : text.split("&")) { int eq = pair.indexOf('='); if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8)); }
        return map;
    }
    private static String cookie(HttpExchange x, String name) {
        for (String header : x.getRequestHeaders().getOrDefault("Cookie", List.of())) for (String part : header.split(";")) if (part.trim().startsWith(name + "=")) return part.trim().substring(name.length() + 1);
        return null;
    }
    private String hex(int bytes) { byte[] b = new byte[bytes]; random.nextBytes(b); StringBuilder s = new StringBuilder(); for (byte one : b) s.append(String.format("%02x", one)); return s.toString(); }
}
