/*
 * STAND-IN for the publisher's servers (config, channels, packages, orders, accounts, logs,
 * images), which can't be had here. It serves http on 127.0.0.1:80 and https on 127.0.0.1:443,
 * tells the hosts apart by the Host header, and keeps all state in memory. Each app's catalogue
 * is catalogue.json beside this class. Orders stay unpaid until a test calls markPaid.
 */
package com.zalvavex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PublisherServer {

    /** One order, created by the pay page's form or a store callback. */
    public static final class Order {
        public final String transId, orderId, appKey, uid, channel, currency, gross, customData,
                description, productId;
        public final int amount;
        public final long created = System.currentTimeMillis();
        public volatile long updated = created;
        public volatile boolean paid, confirmed;
        public final Map<String, String> form;

        Order(String transId, Map<String, String> f, String gross, String currency, int amount) {
            this.transId = transId;
            this.orderId = "O" + SEQ.incrementAndGet();
            this.appKey = first(f.get("app_key"), f.get("appkey"));
            this.uid = f.get("uid");
            this.channel = first(f.get("channel"), "");
            this.currency = currency;
            this.gross = gross;
            this.amount = amount;
            this.customData = first(f.get("custom_data"), f.get("custom"), "");
            this.description = f.get("description");
            this.productId = f.get("product_id");
            this.form = f;
        }
    }

    private static final AtomicLong SEQ = new AtomicLong(1000);
    private static PublisherServer running;

    private final JSONObject catalogue;
    private final List<HttpServer> servers = new ArrayList<>();
    /** Accounts by username, one map per portal: "v2" (web.gameportal) and "v3" (pay.example). */
    private final Map<String, Map<String, JSONObject>> accounts = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> fbAccounts = new HashMap<>();
    private final List<Order> orders = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, String>> records = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean confirmsRefused;

    private PublisherServer(JSONObject catalogue) throws JSONException {
        this.catalogue = catalogue;
        accounts.put("v2", new LinkedHashMap<>());
        accounts.put("v3", new LinkedHashMap<>());
        for (Iterator<String> it = catalogue.keys(); it.hasNext();) {
            JSONArray demo = catalogue.getJSONObject(it.next()).optJSONArray("accounts_v3");
            for (int i = 0; demo != null && i < demo.length(); i++) {
                JSONObject a = demo.getJSONObject(i);
                createAccount("v3", a.getString("username"), a.getString("password"), a.getString("email"), "");
            }
        }
    }

    /** Starts the server once per JVM class loader; later calls return the running one. */
    public static synchronized PublisherServer start() throws Exception {
        if (running != null) return running;
        PublisherServer s = new PublisherServer(new JSONObject(read(PublisherServer.class.getResourceAsStream("catalogue.json"))));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer h : new HttpServer[] {http, https}) {
            h.createContext("/", s::handle);
            h.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "publisher-server");
                t.setDaemon(true);
                return t;
            }));
            h.start();
            s.servers.add(h);
        }
        running = s;
        return s;
    }

    public static synchronized void stop() {
        if (running == null) return;
        for (HttpServer h : running.servers) h.stop(0);
        running = null;
    }

    private static SSLContext sslContext() throws Exception {
        String pass = System.getProperty("stubs.keystore.password", "changeit");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
            ks.load(in, pass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---- what tests read and set ----

    /** Every request recorded by the log, uset, edit and password endpoints, with its "host" and "path". */
    public List<Map<String, String>> records() {
        synchronized (records) { return new ArrayList<>(records); }
    }

    public List<Order> orders() {
        synchronized (orders) { return new ArrayList<>(orders); }
    }

    /** The billing side's word that an order was paid: only tests call this. */
    public void markPaid(String transId) {
        for (Order o : orders()) if (o.transId.equals(transId)) { o.paid = true; o.updated = System.currentTimeMillis(); }
    }

    /** The billing side failing to confirm: while refused, every confirm answers "false". Only tests call this. */
    public void refuseConfirms(boolean refuse) {
        confirmsRefused = refuse;
    }

    public JSONObject account(String portal, String username) {
        return accounts.get(portal).get(username);
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        String reply;
        int code = 200;
        String type = "application/json; charset=utf-8";
        try {
            String host = first(ex.getRequestHeaders().getFirst("Host"), "").replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex.getRequestURI().getRawQuery());
            p.putAll(params(read(ex.getRequestBody())));
            if (path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".apk")) {
                // Images, and game updates, are the placeholder file.
                byte[] img = readBytes(PublisherServer.class.getResourceAsStream("placeholder.png"));
                ex.getResponseHeaders().set("Content-Type", path.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/png");
                ex.sendResponseHeaders(200, img.length);
                try (OutputStream o = ex.getResponseBody()) { o.write(img); }
                return;
            }
            reply = route(host, path, p);
            if (reply == null) { code = 404; reply = "not found"; }
            else if (reply.startsWith("<")) type = "text/html; charset=utf-8";
        } catch (Exception e) {
            code = 500;
            reply = String.valueOf(e);
        }
        byte[] b = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    private String route(String host, String path, Map<String, String> p) throws Exception {
        String act = path.startsWith("/api/index/act/") ? path.substring("/api/index/act/".length()) : null;
        if (act != null && act.equals("mobile_get_config") && (host.equals("billing.example") || host.equals("v3.pay.example"))) {
            JSONObject app = app(p.get("appkey"));
            return app == null ? status("error").toString() : status("ok").put("val", app.getJSONObject("config")).toString();
        }
        if (host.equals("billing.example")) {
            if (act != null) return billing(act, p);
            if (path.equals("/payment/mobiledo")) return payPage(p);
        }
        if ((host.equals("pay.payments.example") || host.equals("pay.example")) && path.startsWith("/payment/callback/custom_channel_id/"))
            return storeCallback(path.substring(path.lastIndexOf('/') + 1), p);
        if (host.equals("web.sdkportal.example") || host.equals("web.paysdk.example")) {
            if (path.equals("/mobile/log")) return record(host, path, p, "ok");
        }
        if (host.equals("web.gamepay.example") && path.equals("/mobile/fblogin")) return fbLogin("v3", p);
        if (host.equals("web.gameportal.example")) return accountsV2(path.replaceFirst("^/[^/]+", ""), host, path, p);
        if (host.equals("pay.example")) return accountsV3(path.replaceFirst("^/[^/]+", ""), host, path, p);
        return null;
    }

    private String billing(String act, Map<String, String> p) throws Exception {
        JSONObject app = app(p.get("appkey"));
        switch (act) {
            case "mobile_list_channels_api_v2":
                return app == null ? status("error").toString() : status("ok").put("val", app.getJSONObject("channels_v2")).toString();
            case "mobile_list_channels_api":
                return app == null ? status("error").toString()
                        : status("ok").put("country", app.getString("country")).put("val", app.getJSONObject("channels_v3")).toString();
            case "mobile_items_show":
                return app == null ? status("error").toString()
                        : status("ok").put("val", new JSONObject().put("map", app.getJSONObject("packages")).put("iaps", app.getJSONObject("iaps"))).toString();
            case "mobile_change_currency":
                return changeCurrency(app, p.get("gross"), p.get("currency"));
            case "mobile_check_order":
                return checkOrder(p.get("appkey"), p.get("uid"));
            case "mobile_confirm_order":
                return confirmOrder(p.get("appkey"), p.get("order_id"));
            default:
                return null;
        }
    }

    // ---- catalogue ----

    /** The app of that key; without a key (v2's channel list asks with none), the first app. */
    private JSONObject app(String appkey) throws JSONException {
        if (appkey == null || appkey.isEmpty()) return catalogue.getJSONObject(catalogue.keys().next());
        return catalogue.optJSONObject(appkey);
    }

    private String changeCurrency(JSONObject app, String gross, String currency) throws JSONException {
        JSONObject rates = app == null ? null : app.getJSONObject("rates");
        if (rates == null || gross == null || !rates.has(currency)) return status("error").toString();
        BigDecimal usd = new BigDecimal(gross).divide(new BigDecimal(rates.getString(currency)), 10, RoundingMode.HALF_UP);
        JSONArray list = new JSONArray();
        for (Iterator<String> it = rates.keys(); it.hasNext();) {
            String c = it.next();
            BigDecimal g = c.equals(currency) ? new BigDecimal(gross)
                    : usd.multiply(new BigDecimal(rates.getString(c))).setScale(2, RoundingMode.HALF_UP);
            list.put(new JSONObject().put("currency", c).put("gross", g.toPlainString()));
        }
        return status("ok").put("val", new JSONObject().put("currency", list)).toString();
    }

    // ---- orders ----

    private String payPage(Map<String, String> f) {
        if (f.get("uid") == null || f.get("channel") == null) return "<html><body>Missing order fields</body></html>";
        int amount = f.get("vamount") == null ? 0 : new BigDecimal(f.get("vamount")).intValue();
        Order o = new Order("T" + SEQ.incrementAndGet(), f, first(f.get("amount"), "0"), first(f.get("currency"), ""), amount);
        orders.add(o);
        return "<html><body><p>Order " + o.transId + " for " + o.gross + " " + o.currency
                + " is waiting for payment on channel " + o.channel + ".</p></body></html>";
    }

    private String checkOrder(String appkey, String uid) throws JSONException {
        for (Order o : orders()) {
            if (o.paid && !o.confirmed && o.uid != null && o.uid.equals(uid) && (appkey == null || appkey.equals(o.appKey))) {
                JSONObject j = new JSONObject().put("trans_id", o.transId).put("order_id", o.orderId).put("gross", o.gross)
                        .put("amount", o.amount).put("app_id", o.appKey).put("user_id", o.uid).put("status", "ORDER_PAID")
                        .put("channel", o.channel).put("currency", o.currency).put("created_time", o.created)
                        .put("updated_time", o.updated).put("custom_data", o.customData);
                if (o.description != null) j.put("description", o.description);
                if (o.productId != null) j.put("product_id", o.productId);
                return j.toString();
            }
        }
        return "";
    }

    private String confirmOrder(String appkey, String orderId) {
        if (confirmsRefused) return "false";
        for (Order o : orders()) {
            if (o.orderId.equals(orderId) && o.paid && !o.confirmed && (appkey == null || appkey.equals(o.appKey))) {
                o.confirmed = true;
                return "true";
            }
        }
        return "false";
    }

    /**
     * A store's purchase report on .../custom_channel_id/CHANNEL: sign = MD5(transid + twmuid + data);
     * data = Base64("productid;iapcode").
     */
    private String storeCallback(String channel, Map<String, String> p) throws Exception {
        String transId = p.get("transid"), data = first(p.get("data"), "");
        if (transId == null || !md5(transId + first(p.get("twmuid"), "") + data).equals(p.get("sign"))) return "fail";
        for (Order o : orders()) if (o.transId.equals(transId)) return "fail";
        String gross = "0", currency = "", amount = "0", productId = null;
        String[] ids = new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8).split(";");
        JSONObject iaps = app(p.get("appkey")).getJSONObject("iaps");
        for (Iterator<String> it = iaps.keys(); it.hasNext();) {
            JSONArray list = iaps.getJSONArray(it.next());
            for (int i = 0; i < list.length(); i++) {
                JSONObject iap = list.getJSONObject(i);
                if (ids.length == 2 && iap.getString("productid").equals(ids[0]) && iap.getString("iapcode").equals(ids[1])) {
                    gross = iap.getString("gross"); currency = iap.getString("currency"); amount = iap.getString("amount"); productId = ids[0];
                }
            }
        }
        Map<String, String> f = new HashMap<>(p);
        f.put("product_id", productId);
        f.put("channel", channel);
        orders.add(new Order(transId, f, gross, currency, Integer.parseInt(amount)));
        return "success";
    }

    // ---- accounts ----

    private synchronized JSONObject createAccount(String portal, String username, String password, String email, String idPrefix) throws JSONException {
        String uid = String.valueOf(SEQ.incrementAndGet());
        JSONObject u = new JSONObject().put("uid", uid).put("identify_id", idPrefix + uid).put("username", username)
                .put("nickname", username).put("gender", "").put("birthday", "").put("avatar", "").put("level", "0")
                .put("language", "en").put("loginkey", UUID.randomUUID().toString().replace("-", ""))
                .put("session_key", UUID.randomUUID().toString().replace("-", "")).put("email", email).put("emailverify", "0");
        accounts.get(portal).put(username, u);
        passwords.put(portal + ":" + username, password);
        return u;
    }

    private JSONObject byUid(String portal, String uid, String key) throws JSONException {
        for (JSONObject u : accounts.get(portal).values())
            if (u.getString("uid").equals(uid) && (key == null || u.getString("loginkey").equals(key))) return u;
        return null;
    }

    private static String error(String code, String description) throws JSONException {
        return new JSONObject().put("error_code", code).put("error_description", description).toString();
    }

    private synchronized String login(String portal, Map<String, String> p) throws JSONException {
        JSONObject u = accounts.get(portal).get(first(p.get("username"), ""));
        if (u == null || !passwords.get(portal + ":" + u.getString("username")).equals(p.get("password")))
            return error("10001", "Wrong username or password");
        return u.toString();
    }

    private synchronized String register(String portal, Map<String, String> p) throws JSONException {
        String username = first(p.get("username"), ""), password = first(p.get("password"), ""), email = first(p.get("email"), "");
        if (username.isEmpty() || password.isEmpty() || !email.contains("@")) return error("10002", "Username, password and email are required");
        if (accounts.get(portal).containsKey(username)) return error("10003", "The username is taken");
        return createAccount(portal, username, password, email, "").toString();
    }

    private synchronized String fbLogin(String portal, Map<String, String> p) throws JSONException {
        // The Facebook stand-in's token is "<facebook user id>.<session part>": one account per user.
        String token = first(p.get("token"), "");
        int dot = token.indexOf('.');
        if (dot <= 0) return error("10004", "Invalid Facebook token");
        String fbUser = token.substring(0, dot);
        String username = fbAccounts.get(portal + ":" + fbUser);
        if (username == null) {
            username = "fb_" + fbUser;
            createAccount(portal, username, UUID.randomUUID().toString(), "", "fb_");
            fbAccounts.put(portal + ":" + fbUser, username);
        }
        return accounts.get(portal).get(username).toString();
    }

    private String record(String host, String path, Map<String, String> p, String reply) {
        Map<String, String> r = new HashMap<>(p);
        r.put("host", host);
        r.put("path", path);
        records.add(r);
        return reply;
    }

    private String accountsV2(String api, String host, String path, Map<String, String> p) throws JSONException {
        switch (api) {
            case "/user/mobilelogin": return login("v2", p);
            case "/user/mobileregister": return register("v2", p);
            case "/user/mobileucheck": {
                JSONObject u = byUid("v2", first(p.get("uid"), ""), first(p.get("key"), ""));
                return u == null ? "false" : u.toString();
            }
            case "/user/mobileuset": return record(host, path, p, "ok");
            case "/mobile/fblogin": return fbLogin("v2", p);
            case "/mobile/welcome": {
                JSONObject u = byUid("v2", first(p.get("uid"), ""), null);
                if (u == null) return new JSONObject().put("status", 0).toString();
                JSONObject w = app(null).getJSONObject("welcome");
                return new JSONObject().put("status", 1).put("data", new JSONObject().put("msg", w.getString("msg"))
                        .put("btn", w.getString("btn")).put("method", "changeUser")).toString();
            }
            default: return null;
        }
    }

    private synchronized String accountsV3(String api, String host, String path, Map<String, String> p) throws JSONException {
        switch (api) {
            case "/user/mobilelogin": return login("v3", p);
            case "/user/mobileregister": return register("v3", p);
            case "/user/mobileucheck": {
                JSONObject u = byUid("v3", first(p.get("uid"), ""), first(p.get("key"), ""));
                return u == null ? "false" : u.toString();
            }
            case "/user/mobileuset":
            case "/user/ajaxSendGetPassEmail":
                return record(host, path, p, "ok");
            case "/user/mobileedit": {
                JSONObject u = accounts.get("v3").get(first(p.get("username"), ""));
                if (u == null || !u.getString("loginkey").equals(p.get("key"))) return record(host, path, p, "false");
                for (String k : new String[] {"nickname", "email", "gender"}) if (p.get(k) != null) u.put(k, p.get(k));
                if (p.get("icon") != null) u.put("avatar", p.get("icon"));
                String pk = "v3:" + u.getString("username");
                if (p.get("newpassword") != null && passwords.get(pk).equals(p.get("oldpassword"))) passwords.put(pk, p.get("newpassword"));
                return record(host, path, p, "true");
            }
            case "/mobile/registertmp": {
                String name = "tmp" + SEQ.incrementAndGet();
                String pass = UUID.randomUUID().toString().substring(0, 8);
                createAccount("v3", name, pass, "", "elex337_");
                return new JSONObject().put("username", name).put("password", pass).toString();
            }
            case "/mobile/resetuser": {
                JSONObject u = byUid("v3", first(p.get("uid"), ""), first(p.get("key"), ""));
                if (u == null || !u.getString("identify_id").startsWith("elex337_")) return error("10005", "Not a temporary user");
                String username = first(p.get("username"), ""), password = first(p.get("password"), ""), email = first(p.get("email"), "");
                if (username.isEmpty() || password.isEmpty() || !email.contains("@")) return error("10002", "Username, password and email are required");
                if (accounts.get("v3").containsKey(username)) return error("10003", "The username is taken");
                accounts.get("v3").remove(u.getString("username"));
                passwords.remove("v3:" + u.getString("username"));
                u.put("username", username).put("nickname", username).put("email", email).put("identify_id", u.getString("uid"));
                accounts.get("v3").put(username, u);
                passwords.put("v3:" + username, password);
                return u.toString();
            }
            default: return null;
        }
    }

    // ---- helpers ----

    private static JSONObject status(String s) throws JSONException {
        return new JSONObject().put("status", s);
    }

    private static String first(String... values) {
        for (String v : values) if (v != null) return v;
        return null;
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static Map<String, String> params(String s) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static String read(InputStream in) throws IOException {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }
}
