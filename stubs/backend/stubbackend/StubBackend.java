/*
 * A stand-in for the publisher's backend, because no registry serves it. A small working HTTP
 * server on 127.0.0.1 that answers the app's 13 calls (path table in BackendService), checks the
 * Dupest signatures AuthInterceptor adds, keeps customers, push tokens, purchases and used
 * promocodes in memory, and hosts issue zips and cover PNGs. Store data comes from one editable
 * JSON file (stubs/backend-data.json; its "_comment" gives the format).
 */
package stubbackend;

import com.google.gson.*;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welnebex.digitalpublishingguide.base.Config;
import com.welnebex.digitalpublishingguide.utils.PresspadVariablesUtils;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class StubBackend {

    private static final Pattern AUTH_FIELD = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final Pattern ISSUE_ROUTE = Pattern.compile("customer/issues/([^/]+)/(full|preview)");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final long DAY = 86400000L;

    private final JsonObject data;
    private final List<JsonObject> issues = new ArrayList<>();   // API form, newest first
    private final Map<String, JsonObject> issueSources = new HashMap<>();   // data-file form, by id
    private final Map<String, Customer> customers = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<String> requestLog = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    /** One registered customer and everything recorded for it. */
    private static final class Customer {
        final String id;
        final String deviceId;
        final String platformType;
        String pushToken;
        final Map<String, JsonObject> issuePurchases = new LinkedHashMap<>();   // by purchase_id
        final Map<String, JsonObject> subscriptionPurchases = new LinkedHashMap<>();
        final Set<String> usedPromocodes = new HashSet<>();

        Customer(String id, String deviceId, String platformType) {
            this.id = id;
            this.deviceId = deviceId;
            this.platformType = platformType;
        }
    }

    /** One request as the handlers need it. */
    private static final class Request {
        String method;
        String path;       // without the leading "/" and the query
        String relative;   // path plus "?query": the URL relative to the base URL, as it is signed
        String body;
        Headers headers;
        Map<String, String> query;
        Map<String, String> form;
    }

    /** An HTTP answer that ends a request early (bad signature, unknown item ...). */
    private static final class HttpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private StubBackend(JsonObject data) {
        this.data = data;
        long now = System.currentTimeMillis();
        for (JsonElement element : data.getAsJsonArray("issues")) {
            JsonObject source = element.getAsJsonObject();
            issueSources.put(str(source, "id"), source);
            issues.add(toApiIssue(source, now));
        }
        issues.sort((a, b) -> str(b, "published_at").compareTo(str(a, "published_at")));
    }

    // ------------------------------------------------------------------ Java API (tests, main)

    /** Reads dataFile and listens on 127.0.0.1:port (0 picks a free port). */
    public static StubBackend start(File dataFile, int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        String json = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        StubBackend backend = new StubBackend(JsonParser.parseString(json).getAsJsonObject());
        backend.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        backend.executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-backend");
            thread.setDaemon(true);
            return thread;
        });
        backend.server.setExecutor(backend.executor);
        backend.server.createContext("/", backend::handle);
        backend.server.start();
        return backend;
    }

    /** Args: [data file, default stubs/backend-data.json] [port, default 8080]. */
    public static void main(String[] args) throws IOException {
        File dataFile = new File(args.length > 0 ? args[0] : "stubs/backend-data.json");
        StubBackend backend = start(dataFile, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println(backend.baseUrl());
    }

    /** "http://localhost:<port>/", the value for the backend.url system property. */
    public String baseUrl() {
        return "http://localhost:" + port() + "/";
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Forgets every customer and the request log; the store data stays. */
    public synchronized void reset() {
        customers.clear();
        requestLog.clear();
    }

    /** Registered customer ids, oldest first. */
    public synchronized List<String> customerIds() {
        return new ArrayList<>(customers.keySet());
    }

    /** The device id the customer registered with; null for an unknown customer. */
    public synchronized String deviceIdOf(String customerId) {
        Customer customer = customers.get(customerId);
        return customer == null ? null : customer.deviceId;
    }

    /** The last push token stored for the customer, or null. */
    public synchronized String pushToken(String customerId) {
        Customer customer = customers.get(customerId);
        return customer == null ? null : customer.pushToken;
    }

    /** The customer's purchases as GET customer/purchases answers them; null for an unknown customer. */
    public synchronized JsonObject purchases(String customerId) {
        Customer customer = customers.get(customerId);
        return customer == null ? null : purchasesJson(customer);
    }

    /** Ids of the issues the customer owns (bought or by promocode). */
    public synchronized List<String> purchasedIssueIds(String customerId) {
        List<String> ids = new ArrayList<>();
        Customer customer = customers.get(customerId);
        if (customer != null) {
            customer.issuePurchases.values().forEach(purchase -> ids.add(str(purchase, "issue_id")));
        }
        return ids;
    }

    public synchronized Set<String> usedPromocodes(String customerId) {
        Customer customer = customers.get(customerId);
        return customer == null ? Collections.emptySet() : new HashSet<>(customer.usedPromocodes);
    }

    /** One line per request: "METHOD /path?query -> status". */
    public synchronized List<String> requestLog() {
        return new ArrayList<>(requestLog);
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getRawPath().substring(1);
        String rawQuery = exchange.getRequestURI().getRawQuery();
        request.relative = request.path + (rawQuery != null ? "?" + rawQuery : "");
        request.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        request.headers = exchange.getRequestHeaders();
        request.query = query(rawQuery);
        request.form = query(request.body);
        int status = 200;
        byte[] answer;
        String contentType = "application/json; charset=utf-8";
        try {
            synchronized (this) {
                if (request.method.equals("GET") && request.path.startsWith("files/")) {
                    answer = zipFile(request.path.substring("files/".length()));
                    contentType = "application/zip";
                } else if (request.method.equals("GET") && request.path.startsWith("covers/")) {
                    answer = cover(request.path.substring("covers/".length()), request.query);
                    contentType = "image/png";
                } else {
                    answer = GSON.toJson(route(request)).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (HttpError | RuntimeException e) {
            status = e instanceof HttpError ? ((HttpError) e).status : 500;
            answer = GSON.toJson(json("error", e instanceof HttpError ? e.getMessage() : e.toString()))
                    .getBytes(StandardCharsets.UTF_8);
        }
        synchronized (this) {
            requestLog.add(request.method + " /" + request.relative + " -> " + status);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private JsonElement route(Request request) throws HttpError, IOException {
        String route = request.method + " " + request.path;
        Matcher issueRoute = ISSUE_ROUTE.matcher(request.path);
        // Registration and the push token carry the API key, every other call the app id.
        boolean keyed = route.startsWith("POST store/customers") || route.equals("POST customer/push_token");
        if (!str(data, keyed ? "api_key" : "app_id").equals(request.headers.getFirst(keyed ? "X-Api-Key" : "X-App-Id"))) {
            throw new HttpError(keyed ? 401 : 404, keyed ? "wrong API key" : "unknown app id");
        }
        if (request.method.equals("POST") && issueRoute.matches()) {
            return downloadInfo(request, customer(request), issueRoute.group(1), issueRoute.group(2).equals("full"));
        }
        switch (route) {
            case "GET store":
                return data.get("store");
            case "GET store/issues":
                return issuesPage(Integer.parseInt(request.query.getOrDefault("offset", "0")));
            case "GET store/subscriptions":
                return data.get("subscriptions");
            case "GET customer/purchases":
                return purchasesJson(customer(request));
            case "GET customer/info": {
                Customer customer = customer(request);
                return json("customer", customer.id, "platform_type", customer.platformType);
            }
            case "POST customer/purchases":
                return consumePurchases(customer(request), request.body);
            case "POST customer/promocodes":
                return promocode(customer(request), request.form.get("code"));
            case "POST store/customers":
            case "POST store/customers/migrate": {
                // A migration (customer_id = the id the server no longer knows) also gets a new id.
                checkSignature(request, "store", Config.STORE_SECRET);
                Customer customer = new Customer("cust-" + UUID.randomUUID().toString().substring(0, 8),
                        required(request.form, "device_id"), request.form.get("platform_type"));
                customers.put(customer.id, customer);
                return json("customer", customer.id);
            }
            case "POST customer/push_token":
                customer(request).pushToken = required(request.form, "push_token");
                return json("status", "ok");
            default:
                throw new HttpError(404, "no route " + route);
        }
    }

    // ------------------------------------------------------------------ signatures

    /** The customer a customer-scope request is signed by: 403 when unknown, 401 when badly signed. */
    private Customer customer(Request request) throws HttpError {
        Customer customer = customers.get(dupest(request).get("identity"));
        if (customer == null) {
            throw new HttpError(403, "unknown customer");
        }
        checkSignature(request, "customer", sha1(customer.deviceId + PresspadVariablesUtils.getPresspoli()));
        return customer;
    }

    private static Map<String, String> dupest(Request request) throws HttpError {
        String auth = request.headers.getFirst("Authorization");
        if (auth == null || !auth.startsWith("Dupest ")) {
            throw new HttpError(401, "missing Dupest authorization");
        }
        Map<String, String> fields = new HashMap<>();
        Matcher matcher = AUTH_FIELD.matcher(auth);
        while (matcher.find()) {
            fields.put(matcher.group(1), matcher.group(2));
        }
        return fields;
    }

    /**
     * signature = HMAC-SHA256(secret, scope & timestamp & METHOD & percentEncode(relative URL) &
     * SHA1(body)), the last field empty without a body. The timestamp is not checked for age, as
     * AuthInterceptor signs every request with the time it was created.
     */
    private void checkSignature(Request request, String scope, String secret) throws HttpError {
        Map<String, String> fields = dupest(request);
        if (!scope.equals(fields.get("scope"))
                || scope.equals("store") && !str(data, "store_api_key").equals(fields.get("identity"))) {
            throw new HttpError(401, "wrong scope or identity");
        }
        String base = scope + "&" + fields.get("timestamp") + "&" + request.method + "&"
                + percentEncode(request.relative) + "&" + (request.body.isEmpty() ? "" : sha1(request.body));
        if (!hmacSha256(secret, base).equals(fields.get("signature"))) {
            throw new HttpError(401, "wrong signature");
        }
    }

    // Written again here rather than taken from the app's CryptoUtils, so each side checks the other.
    static String sha1(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hmacSha256(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // RFC 3986: A-Z a-z 0-9 - . _ ~ stay, every other UTF-8 byte becomes %XX.
    static String percentEncode(String text) {
        StringBuilder builder = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c < 128 && Character.isLetterOrDigit(c) || "-._~".indexOf(c) >= 0) {
                builder.append((char) c);
            } else {
                builder.append(String.format("%%%02X", c));
            }
        }
        return builder.toString();
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    // ------------------------------------------------------------------ store and purchases

    private JsonObject issuesPage(int offset) {
        int pageSize = data.has("page_size") ? data.get("page_size").getAsInt() : 5;
        JsonArray page = new JsonArray();
        for (int i = Math.max(offset, 0); i < Math.min(offset + pageSize, issues.size()); i++) {
            page.add(issues.get(i));
        }
        return json("total", issues.size(), "offset", offset, "issues", page);
    }

    private static JsonObject toApiIssue(JsonObject source, long now) {
        String id = str(source, "id");
        JsonObject issue = json("id", id, "title", str(source, "title"),
                "description", str(source, "description"),
                "published_at", source.has("published_at") ? str(source, "published_at")
                        : format(now - source.get("days_ago").getAsLong() * DAY),
                "has_demo", flag(source, "has_demo"),
                "covers", json("file_name", id + ".png", "width", 600, "height", 800));
        if (!flag(source, "free")) {
            issue.add("in_app", json("default", json("product_id", str(source, "product_id"))));
            issue.addProperty("price", str(source, "price"));
        }
        return issue;
    }

    private static JsonObject purchasesJson(Customer customer) {
        return json("issue_purchases", GSON.toJsonTree(customer.issuePurchases.values()),
                "subscription_purchases", GSON.toJsonTree(customer.subscriptionPurchases.values()));
    }

    /**
     * Records each purchase whose product id belongs to an issue or a subscription; others are
     * skipped. The purchase id is the store's order id (the purchase token when there is none).
     * Answers with all of the customer's purchases.
     */
    private JsonObject consumePurchases(Customer customer, String body) throws HttpError {
        JsonElement list;
        try {
            list = JsonParser.parseString(body).getAsJsonObject().get("purchases");
        } catch (RuntimeException e) {
            list = null;
        }
        if (list == null || !list.isJsonArray()) {
            throw new HttpError(400, "body must be {\"purchases\": [...]}");
        }
        long now = System.currentTimeMillis();
        for (JsonElement element : list.getAsJsonArray()) {
            JsonObject purchase = element.getAsJsonObject();
            String productId = str(purchase, "product_id");
            String purchaseId = purchase.has("order_id") ? str(purchase, "order_id") : str(purchase, "purchase_token");
            long time = purchase.has("purchase_time") && purchase.get("purchase_time").getAsLong() > 0
                    ? purchase.get("purchase_time").getAsLong() : now;
            String period = subscriptionPeriod(productId);
            for (JsonObject source : issueSources.values()) {
                if (!flag(source, "free") && str(source, "product_id").equals(productId)) {
                    customer.issuePurchases.put(purchaseId, issuePurchase(purchaseId, productId, str(source, "id"), time));
                }
            }
            if (period != null) {
                customer.subscriptionPurchases.put(purchaseId,
                        subscriptionPurchase(purchaseId, productId, time, addPeriod(time, period)));
            }
        }
        return purchasesJson(customer);
    }

    private String subscriptionPeriod(String productId) {
        for (Map.Entry<String, JsonElement> store : data.getAsJsonObject("subscriptions").entrySet()) {
            for (JsonElement element : store.getValue().getAsJsonArray()) {
                if (str(element.getAsJsonObject(), "product_id").equals(productId)) {
                    return str(element.getAsJsonObject(), "period");
                }
            }
        }
        return null;
    }

    // period is a SubscriptionPeriod name: P1W, P1M, P2M, P3M, P6M or P1Y.
    private static long addPeriod(long time, String period) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(time);
        int amount = Integer.parseInt(period.substring(1, period.length() - 1));
        calendar.add(period.endsWith("W") ? Calendar.WEEK_OF_YEAR
                : period.endsWith("Y") ? Calendar.YEAR : Calendar.MONTH, amount);
        return calendar.getTimeInMillis();
    }

    private static JsonObject issuePurchase(String purchaseId, String productId, String issueId, long time) {
        return json("purchase_id", purchaseId, "product_id", productId, "issue_id", issueId,
                "purchased_at", format(time), "created_at", format(System.currentTimeMillis()));
    }

    // A null productId marks a promocode subscription.
    private static JsonObject subscriptionPurchase(String purchaseId, String productId, long time, long expires) {
        return json("purchase_id", purchaseId, "product_id", productId,
                "created_at", format(System.currentTimeMillis()), "purchased_at", format(time),
                "expires_at", format(expires));
    }

    /** 400 for an unknown code, 404 for one this customer already used. */
    private JsonObject promocode(Customer customer, String code) throws HttpError {
        JsonObject found = null;
        for (JsonElement element : data.getAsJsonArray("promocodes")) {
            if (str(element.getAsJsonObject(), "code").equals(code)) {
                found = element.getAsJsonObject();
            }
        }
        if (found == null) {
            throw new HttpError(400, "unknown promocode");
        }
        if (!customer.usedPromocodes.add(code)) {
            throw new HttpError(404, "promocode already used");
        }
        long now = System.currentTimeMillis();
        String purchaseId = "promocode-" + code;
        JsonObject promocode = json("code", code, "type", str(found, "type"));
        if (str(found, "type").equals("subscription")) {
            long expires = found.has("expires_at") ? parse(str(found, "expires_at"))
                    : now + found.get("expires_in_days").getAsLong() * DAY;
            customer.subscriptionPurchases.put(purchaseId, subscriptionPurchase(purchaseId, null, now, expires));
            promocode.addProperty("expires_at", format(expires));
        } else {
            String issueId = str(found, "issue_id");
            JsonObject issue = issueSources.get(issueId);
            customer.issuePurchases.put(purchaseId,
                    issuePurchase(purchaseId, issue != null ? str(issue, "product_id") : null, issueId, now));
            promocode.addProperty("issue_id", issueId);
        }
        return json("promocode", promocode);
    }

    /**
     * Full: only for a free issue, one the customer owns, or while one of its subscriptions is
     * active (403 otherwise). Preview: only when the issue has a demo (404 otherwise).
     */
    private JsonObject downloadInfo(Request request, Customer customer, String issueId, boolean full)
            throws HttpError, IOException {
        JsonObject source = issueSources.get(issueId);
        if (source == null) {
            throw new HttpError(404, "unknown issue");
        }
        boolean subscribed = false;
        for (JsonObject purchase : customer.subscriptionPurchases.values()) {
            subscribed |= parse(str(purchase, "expires_at")) > System.currentTimeMillis();
        }
        if (full && !flag(source, "free") && !purchasedIssueIds(customer.id).contains(issueId) && !subscribed) {
            throw new HttpError(403, "issue not bought");
        }
        if (!full && !flag(source, "has_demo")) {
            throw new HttpError(404, "issue has no preview");
        }
        String fileName = issueId + (full ? ".zip" : "_preview.zip");
        // The URL uses the host name the app called, so it reaches this server the same way.
        return json("url", "http://" + request.headers.getFirst("Host") + "/files/" + fileName,
                "file_size", zipFile(fileName).length);
    }

    // ------------------------------------------------------------------ files

    // "<id>.zip" holds "<id>.pdf" with the issue's pages; "<id>_preview.zip" holds "<id>_preview.pdf".
    private byte[] zipFile(String fileName) throws HttpError, IOException {
        boolean preview = fileName.endsWith("_preview.zip");
        String issueId = fileName.replaceFirst("(_preview)?\\.zip$", "");
        JsonObject source = issueSources.get(issueId);
        if (!fileName.endsWith(".zip") || source == null) {
            throw new HttpError(404, "no such file");
        }
        if (!files.containsKey(fileName)) {
            int pages = preview ? 1 : source.has("pages") ? source.get("pages").getAsInt() : 3;
            List<String> texts = Collections.nCopies(pages, str(source, "title") + (preview ? " (preview)" : ""));
            files.put(fileName, StubFiles.zipWithPdf(issueId + (preview ? "_preview.pdf" : ".pdf"), texts));
        }
        return files.get(fileName);
    }

    // "<id>.png": 3:4, sized by ?height= or ?width= (default 600x800), in the issue's colour.
    private byte[] cover(String fileName, Map<String, String> query) throws HttpError, IOException {
        JsonObject source = issueSources.get(fileName.replaceFirst("\\.png$", ""));
        if (!fileName.endsWith(".png") || source == null) {
            throw new HttpError(404, "no such cover");
        }
        int height = query.containsKey("height") ? Integer.parseInt(query.get("height"))
                : query.containsKey("width") ? Integer.parseInt(query.get("width")) * 4 / 3 : 800;
        height = Math.max(4, Math.min(height, 2000));
        Color color = source.has("color") ? Color.decode(str(source, "color"))
                : new Color(str(source, "id").hashCode() & 0xffffff);
        return StubFiles.png(height * 3 / 4, height, color);
    }

    // ------------------------------------------------------------------ small helpers

    /** A JSON object from key, value pairs; null values are left out of the output. */
    private static JsonObject json(Object... keyValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object value = keyValues[i + 1];
            object.add((String) keyValues[i], value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
        }
        return object;
    }

    private static String str(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static boolean flag(JsonObject object, String key) {
        return object.has(key) && object.get(key).getAsBoolean();
    }

    private static String required(Map<String, String> form, String key) throws HttpError {
        String value = form.get(key);
        if (value == null || value.isEmpty()) {
            throw new HttpError(400, "missing " + key);
        }
        return value;
    }

    // Parses "a=1&b=x%20y" (a query string or a form body); malformed pairs are left out.
    private static Map<String, String> query(String text) {
        Map<String, String> values = new HashMap<>();
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            String[] parts = pair.split("=", 2);
            try {
                values.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            } catch (IOException | IllegalArgumentException ignored) {
                // left out
            }
        }
        return values;
    }

    // The app's date format (DateUtils): ISO-8601 in UTC.
    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static String format(long millis) {
        return dateFormat().format(new Date(millis));
    }

    static long parse(String date) {
        try {
            return dateFormat().parse(date).getTime();
        } catch (Exception e) {
            return 0L;
        }
    }
}
