/*
 * Stand-in for the app's web services (the sign-in and update servers, which are not to be had):
 * a small HTTP server on this machine. It keeps accounts in memory (create, login, password
 * reset, with the error codes the app knows), serves the service config at its own `self` URL,
 * records the device registrations sent there, and serves the firmware version XML, the firmware
 * file and the GPS and GLONASS ephemeris files, which it generates. Nothing leaves the machine.
 */
package standin.web;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The web-services stand-in. {@link #main} runs it on 127.0.0.1:8480, where the app's bundled
 * service config points; tests start one with {@link #start()} on any address and port and read
 * what it received.
 */
public class WebServicesStandIn {
    public static final String DEFAULT_ADDRESS = "127.0.0.1";
    public static final int DEFAULT_PORT = 8480;
    /** The product id the app asks firmware for. */
    public static final String PRODUCT_ID = "758B98DA";
    /** The firmware it offers: newer than the camera stand-in's 1.2.3. */
    public static final int[] FIRMWARE_VERSION = {1, 3, 0, 100};

    private static final String INVALID_REQUEST = "MAE400000";
    private static final String MISSING_FIELD = "MAE400100";
    private static final String WRONG_PASSWORD = "MAE400200";
    private static final String EMAIL_EXISTS = "MAE400300";
    private static final int FIRMWARE_SIZE = 256 * 1024;
    private static final long SIX_HOURS = 6L * 60 * 60 * 1000;

    private static final List<String> sAnswered = new ArrayList<>();

    private final String mAddress;
    private final int mPort;
    private final Map<String, JsonObject> mAccounts = new HashMap<>();
    private final List<Map<String, String>> mRegistrations = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final List<String> mPasswordResets = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer mServer;
    private ExecutorService mExecutor;

    public WebServicesStandIn(String address, int port) {
        mAddress = address;
        mPort = port;
    }

    public static void main(String[] args) throws IOException {
        WebServicesStandIn standIn = new WebServicesStandIn(args.length > 0 ? args[0] : DEFAULT_ADDRESS,
                args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
        standIn.start();
        System.out.println("Web services stand-in at " + standIn.getBaseUrl() + "/config");
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(mAddress, mPort), 0);
        mServer.createContext("/", this::handle);
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** http://address:port, with the port it really listens on. */
    public String getBaseUrl() {
        return "http://" + mAddress + ":" + mServer.getAddress().getPort();
    }

    /** The service config it serves at its self URL: every service on this stand-in. */
    public String getServiceConfigJson() {
        String base = getBaseUrl();
        Map<String, String> config = new LinkedHashMap<>();
        config.put("env", "prod");
        config.put("self", base + "/config");
        config.put("service:user_create", base + "/account/create");
        config.put("service:auth_user", base + "/account/login");
        config.put("service:start_password_reset", base + "/account/password-reset");
        config.put("service:firmware", base + "/firmware/{PRODUCT_ID}/latest.xml");
        config.put("service:ephemeris", base + "/ephemeris/gps.ee?days={DAYS}");
        config.put("service:ephemeris_glonass", base + "/ephemeris/glonass.ee?days={DAYS}");
        return new GsonBuilder().disableHtmlEscaping().create().toJson(config);
    }

    /** The query parameters of each device registration received, oldest first. */
    public List<Map<String, String>> getRegistrations() {
        synchronized (mRegistrations) {
            return new ArrayList<>(mRegistrations);
        }
    }

    /** Each request that a stand-in of this process answered, oldest first: method, URI and status. */
    public static List<String> getAnswered() {
        synchronized (sAnswered) {
            return new ArrayList<>(sAnswered);
        }
    }

    /** The e-mail addresses of the accounts a password reset was started for, oldest first. */
    public List<String> getPasswordResets() {
        synchronized (mPasswordResets) {
            return new ArrayList<>(mPasswordResets);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            boolean post = "POST".equals(exchange.getRequestMethod());
            if (path.equals("/config")) {
                if (query.containsKey("Muid")) {
                    mRegistrations.add(query);
                }
                send(exchange, 200, "application/json", getServiceConfigJson().getBytes(StandardCharsets.UTF_8));
            } else if (post && path.equals("/account/create")) {
                createAccount(exchange);
            } else if (post && path.equals("/account/login")) {
                login(exchange);
            } else if (post && path.equals("/account/password-reset")) {
                resetPassword(exchange);
            } else if (path.equals("/firmware/" + PRODUCT_ID + "/latest.xml")) {
                send(exchange, 200, "application/xml", firmwareXml().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/firmware/" + PRODUCT_ID + "/" + firmwareFileName())) {
                send(exchange, 200, "application/octet-stream", firmwareFile());
            } else if (path.equals("/ephemeris/gps.ee") || path.equals("/ephemeris/glonass.ee")) {
                int days = query.containsKey("days") ? Integer.parseInt(query.get("days")) : 3;
                send(exchange, 200, "application/octet-stream", ephemeris(path.contains("gps") ? "GPS" : "GLONASS", days));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            sendError(exchange, 400, INVALID_REQUEST, "request", INVALID_REQUEST);
        }
    }

    private void createAccount(HttpExchange exchange) throws IOException {
        JsonObject body = readJson(exchange);
        JsonObject user = body.has("user") && body.get("user").isJsonObject() ? body.getAsJsonObject("user") : new JsonObject();
        String email = text(user, "email");
        String password = text(body, "password");
        if (email == null || password == null) {
            sendError(exchange, 400, INVALID_REQUEST, email == null ? "email" : "password", MISSING_FIELD);
            return;
        }
        synchronized (mAccounts) {
            if (mAccounts.containsKey(email.toLowerCase(Locale.ROOT))) {
                sendError(exchange, 409, INVALID_REQUEST, "email", EMAIL_EXISTS);
                return;
            }
            user.addProperty("password", password);
            mAccounts.put(email.toLowerCase(Locale.ROOT), user);
        }
        JsonObject created = new JsonObject();
        created.addProperty("email", email);
        send(exchange, 201, "application/json", created.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void login(HttpExchange exchange) throws IOException {
        JsonObject body = readJson(exchange);
        String email = text(body, "email");
        String password = text(body, "password");
        if (email == null || password == null) {
            sendError(exchange, 400, INVALID_REQUEST, email == null ? "email" : "password", MISSING_FIELD);
            return;
        }
        JsonObject account;
        synchronized (mAccounts) {
            account = mAccounts.get(email.toLowerCase(Locale.ROOT));
        }
        if (account == null || !password.equals(text(account, "password"))) {
            sendError(exchange, 401, INVALID_REQUEST, "password", WRONG_PASSWORD);
            return;
        }
        JsonObject session = new JsonObject();
        session.addProperty("email", email);
        send(exchange, 200, "application/json", session.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void resetPassword(HttpExchange exchange) throws IOException {
        String email = text(readJson(exchange), "email");
        if (email == null) {
            sendError(exchange, 400, INVALID_REQUEST, "email", MISSING_FIELD);
            return;
        }
        synchronized (mAccounts) {
            if (!mAccounts.containsKey(email.toLowerCase(Locale.ROOT))) {
                sendError(exchange, 404, INVALID_REQUEST, "email", INVALID_REQUEST);
                return;
            }
        }
        mPasswordResets.add(email);
        send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
    }

    private static String firmwareFileName() {
        return "firmware-" + FIRMWARE_VERSION[0] + "." + FIRMWARE_VERSION[1] + "." + FIRMWARE_VERSION[2]
                + "." + FIRMWARE_VERSION[3] + ".bin";
    }

    private static String firmwareXml() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<FirmwareVersion>\n"
                + "  <ProductId>" + PRODUCT_ID + "</ProductId>\n  <latestVersion>\n"
                + "    <Major>" + FIRMWARE_VERSION[0] + "</Major>\n    <Minor>" + FIRMWARE_VERSION[1] + "</Minor>\n"
                + "    <Revision>" + FIRMWARE_VERSION[2] + "</Revision>\n    <BuildNumber>" + FIRMWARE_VERSION[3] + "</BuildNumber>\n"
                + "    <URL>" + firmwareFileName() + "</URL>\n  </latestVersion>\n</FirmwareVersion>\n";
    }

    /** A firmware image: a first line naming product and version, then a body made from them. */
    private static byte[] firmwareFile() {
        byte[] header = ("FIRMWARE " + PRODUCT_ID + " " + FIRMWARE_VERSION[0] + "." + FIRMWARE_VERSION[1] + "."
                + FIRMWARE_VERSION[2] + "." + FIRMWARE_VERSION[3] + "\n").getBytes(StandardCharsets.US_ASCII);
        byte[] image = new byte[FIRMWARE_SIZE];
        new Random(firmwareFileName().hashCode()).nextBytes(image);
        System.arraycopy(header, 0, image, 0, header.length);
        return image;
    }

    /**
     * Predicted orbits for each satellite of the system, one record per six hours over the given
     * days from the current six-hour slot on.
     */
    private static byte[] ephemeris(String system, int days) {
        int satellites = system.equals("GPS") ? 32 : 24;
        long issued = System.currentTimeMillis() / SIX_HOURS * SIX_HOURS;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Random random = new Random(system.hashCode() * 31L + issued);
        StringBuilder text = new StringBuilder("EPHEMERIS " + system + " issued=" + format.format(new Date(issued))
                + " days=" + days + " satellites=" + satellites + "\n");
        for (int slot = 0; slot < days * 4; slot++) {
            String time = format.format(new Date(issued + slot * SIX_HOURS));
            for (int satellite = 1; satellite <= satellites; satellite++) {
                text.append(String.format(Locale.ROOT, "%s%02d %s a=%.3f e=%.6f i=%.4f w=%.4f M=%.4f%n",
                        system.equals("GPS") ? "G" : "R", satellite, time, 26559.7 + random.nextGaussian(),
                        random.nextDouble() * 0.02, 55 + random.nextGaussian(), random.nextDouble() * 360,
                        random.nextDouble() * 360));
            }
        }
        return text.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static JsonObject readJson(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, read);
            }
        }
        JsonElement json = JsonParser.parseString(bytes.toString("UTF-8"));
        return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
    }

    /** The non-empty string value of a key, or null. */
    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && !value.getAsString().isEmpty() ? value.getAsString() : null;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                query.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static void sendError(HttpExchange exchange, int status, String code, String key, String detailCode)
            throws IOException {
        JsonObject detail = new JsonObject();
        detail.addProperty("key", key);
        detail.addProperty("code", detailCode);
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        JsonArray details = new JsonArray();
        details.add(detail);
        error.add("details", details);
        send(exchange, status, "application/json", error.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        synchronized (sAnswered) {
            sAnswered.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
