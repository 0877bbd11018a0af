/*
 * Stand-in server, not part of the app: it stands in for the ad server (ads.example), the
 * open-package list (cp.example) and the store (play.google.com), which cannot be had here.
 * It listens on this machine (http on port 80, https on 443 with the keystore made by the build;
 * stubs/hosts points the names here), computes each answer from the request and its data
 * (stubs/standin.properties) and prints each request with its answer.
 */
package com.pelnoza.mediaapp.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIn {

    /** The stand-in's data; a test may change it. */
    public static final Properties data = new Properties();
    /** What it remembers: article ids clicked, conversions (app id) and install requests accepted. */
    public static final List<String> clicks = Collections.synchronizedList(new ArrayList<String>());
    public static final List<String> conversions = Collections.synchronizedList(new ArrayList<String>());
    public static final List<String> installs = Collections.synchronizedList(new ArrayList<String>());
    /** Each request served, as "METHOD path?query -> status". */
    public static final List<String> served = Collections.synchronizedList(new ArrayList<String>());

    private static boolean started = false;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        try (InputStreamReader in = new InputStreamReader(new FileInputStream("stubs/standin.properties"), StandardCharsets.UTF_8)) {
            data.load(in);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", StandIn::serve);
        http.start();

        char[] pass = "standin".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", StandIn::serve);
        https.start();
        started = true;
    }

    private static void serve(HttpExchange ex) throws IOException {
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String[] answer;
        try {
            answer = answer(ex.getRequestURI().getPath(), q, ex.getRequestHeaders().getFirst("Cookie"));
        } catch (Exception e) {
            answer = new String[] { "500", "text/plain", e.toString() };
        }
        if (!answer[1].contains("charset=")) {
            answer[1] += "; charset=UTF-8";
        }
        byte[] body = answer[2].getBytes(answer[1].substring(answer[1].indexOf("charset=") + 8));
        String shown = answer[2].length() > 160 ? answer[2].substring(0, 160) + "..." : answer[2];
        String line = ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + answer[0];
        served.add(line);
        System.out.println("[stand-in] " + line + " " + shown);
        ex.getResponseHeaders().set("Content-Type", answer[1]);
        ex.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** status, content type and body for a request. */
    private static String[] answer(String path, Map<String, String> q, String cookie) throws Exception {
        String store = data.getProperty("store");
        switch (path) {
        case "/ad/p/list": {
            if (!data.getProperty("site").equals(q.get("_site")) || !store.equals(q.get("suid"))) {
                return new String[] { "404", "text/plain", "unknown site" };
            }
            // The ad server's own answers are in Shift_JIS.
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"Shift_JIS\"?>\n<alist><array>\n");
            for (String p : apps()) {
                String article = app(p, "article");
                xml.append("<article><article_id>").append(article).append("</article_id><app_id>").append(app(p, "app"))
                        .append("</app_id><package>").append(p).append("</package><title>").append(esc(app(p, "title")))
                        .append("</title><url>").append(esc("http://ads.example/ad/p/c?_article=" + article + "&suid=" + store))
                        .append("</url><icon>").append(icon(app(p, "icon"))).append("</icon></article>\n");
            }
            return new String[] { "200", "text/xml; charset=Shift_JIS", xml.append("</array></alist>\n").toString() };
        }
        case "/ad/p/c": {
            for (String p : apps()) {
                if (app(p, "article").equals(q.get("_article")) && store.equals(q.get("suid"))) {
                    clicks.add(q.get("_article"));
                    return new String[] { "200", "text/plain", "OK" };
                }
            }
            return new String[] { "200", "text/plain", "NG" };
        }
        case "/ad/p/cv": {
            String app = q.get("_app");
            boolean known = false;
            for (String p : apps()) {
                known |= app(p, "app").equals(app);
            }
            if (known && md5(app + q.get("_xevent") + q.get("_xuniq")).equals(q.get("_check"))) {
                conversions.add(app);
                return new String[] { "200", "text/plain", "OK" };
            }
            return new String[] { "400", "text/plain", "bad conversion" };
        }
        case "/ad/p/r": {
            String plist = "http://ads.example/ad/p/plist?_site=" + q.get("_site") + "&_article=" + q.get("_article");
            return new String[] { "200", "text/html", "<html><body><script>androidJSKicker.setRequestURL(\"" + plist
                    + "\");</script></body></html>" };
        }
        case "/ad/p/plist": {
            if (q.get("_site") == null || q.get("_article") == null) {
                return new String[] { "500", "text/plain", "malformed request" };
            }
            String clip = data.getProperty("clip." + q.get("_site") + "." + q.get("_article"));
            if (clip == null) {
                return new String[] { "200", "text/html; charset=Shift_JIS", "<html><body><p>このクリップは見つかりません。</p></body></html>" };
            }
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"Shift_JIS\"?>\n<plist><dict><array>\n");
            for (String entry : clip.split(";")) {
                String[] f = entry.split("\\|");
                xml.append("<dict><key>Icon</key><data>").append(icon(f[2])).append("</data><key>Label</key><string>")
                        .append(esc(f[0])).append("</string><key>URL</key><string>").append(esc(f[1])).append("</string></dict>\n");
            }
            return new String[] { "200", "text/xml; charset=Shift_JIS", xml.append("</array></dict></plist>\n").toString() };
        }
        case "/snavi/af/packages.json": {
            // cp.wait: how many milliseconds the list takes to answer (none by default).
            Thread.sleep(Long.parseLong(data.getProperty("cp.wait", "0")));
            List<String> list = new ArrayList<String>();
            for (String p : apps()) {
                list.add("{\"package\":\"" + p + "\"}");
            }
            return new String[] { "200", "application/json", "[" + String.join(",", list) + "]" };
        }
        case "/store/apps/details": {
            String p = q.get("id");
            if (!apps().contains(p)) {
                return new String[] { "404", "text/html", "<html><head><title>見つかりません</title></head></html>" };
            }
            StringBuilder html = new StringBuilder("<html><head><title>" + esc(app(p, "name")) + "-GooglePlayのAndroidアプリ</title></head><body>\n");
            for (String group : app(p, "permissions").split(";")) {
                String[] f = group.split(":", 2);
                html.append("<div><span class=\"doc-permission-group-title\">").append(esc(f[0])).append("</span>");
                if (f.length > 1) {
                    html.append("<div class=\"doc-permission-description\">").append(esc(f[1])).append("</div>");
                }
                html.append("</div>\n");
            }
            return new String[] { "200", "text/html", html.append("</body></html>\n").toString() };
        }
        case "/store/getdevicepermissions": {
            String p = q.get("id");
            boolean compatible = apps().contains(p) && Arrays.asList(app(p, "devices").split(" ")).contains(q.get("device"));
            return new String[] { "200", "application/json", "{\"compatible\":" + compatible + "}" };
        }
        case "/store/install": {
            if (apps().contains(q.get("id")) && data.getProperty("account.token").equals(q.get("token"))
                    && data.getProperty("account.device").equals(q.get("device"))
                    && data.getProperty("account.cookie").equals(cookie)) {
                installs.add(q.get("id"));
                return new String[] { "200", "application/json", "{\"result\":\"accepted\"}" };
            }
            return new String[] { "403", "application/json", "{\"result\":\"refused\"}" };
        }
        default:
            return new String[] { "404", "text/plain", "not found" };
        }
    }

    private static List<String> apps() {
        return Arrays.asList(data.getProperty("apps").split(" "));
    }

    private static String app(String pkg, String key) {
        return data.getProperty(pkg + "." + key, "");
    }

    private static String icon(String name) throws IOException {
        return Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("stubs/icons", name + ".png")));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return map;
    }
}
