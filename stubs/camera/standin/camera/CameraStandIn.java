/*
 * Stand-in for the Wi-Fi action camera (a device): a small HTTP server that does the camera's
 * work on an in-memory camera (CameraState). It answers the camera's REST API under /api on port
 * 80 of the address in the system property camera.address: the unversioned /api/version, then
 * /api/1/... (status, time, firmware and ephemeris uploads, settings, modes, scene, capabilities,
 * videos, highlights, action data, images, recording, viewfinder and preview switches, licence,
 * log, thumbnails, photos and file downloads), and sends its notifications on the back-channel
 * port. Its Wi-Fi SSID and PIN come from camera.ssid and camera.pin. CameraStreams sends the
 * viewfinder and preview streams. When it shuts down (switched off, or its battery empty) it stops
 * answering and its Wi-Fi network leaves the phone's range until it is switched on again.
 */
package standin.camera;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obsatro.camera.model.Camera;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The camera stand-in's server. Each resource class adds its routes; a route is an HTTP method and
 * a path pattern relative to /api (e.g. "1/videos/([^/]+)/tags"), whose groups the action reads.
 * Start it with {@link #start()} (or main) and stop it with {@link #stop()}; {@link #switchOn()}
 * starts it again.
 */
public class CameraStandIn {

    public static final int PORT = 80;

    /** Bytes a second of a video download over the camera's Wi-Fi (the property camera.download.kbps). */
    private static final int DOWNLOAD_RATE = Integer.getInteger("camera.download.kbps", 64) * 1024;
    static final Gson GSON = new GsonBuilder().serializeNulls().create();
    /** The camera near the phone: the last one started. */
    private static volatile CameraStandIn sNearby;
    /** What the phone's Wi-Fi radio does when the camera's network leaves the air. */
    private static volatile Runnable sWifiLostListener;

    private final CameraState mState;
    private final List<Route> mRoutes = new ArrayList<>();
    private final CameraStreams mStreams;
    private volatile HttpServer mServer;
    private String mAddress;
    private int mPort;
    private final BackchannelServer mBackchannel = new BackchannelServer();
    private ExecutorService mExecutor;

    /**
     * One request: its path groups, query parameters and body.
     */
    public static class Request {
        public final String method;
        public final List<String> groups;
        public final Map<String, String> query;
        public final byte[] body;

        Request(String method, List<String> groups, Map<String, String> query, byte[] body) {
            this.method = method;
            this.groups = groups;
            this.query = query;
            this.body = body;
        }

        public String group(int index) {
            return groups.get(index - 1);
        }

        /**
         * @return the body as a JSON object
         */
        @SuppressWarnings("unchecked")
        public Map<String, Object> json() {
            Map<String, Object> json = GSON.fromJson(new String(body, StandardCharsets.UTF_8), Map.class);
            if (json == null) {
                throw new IllegalArgumentException("no JSON body");
            }
            return json;
        }
    }

    /**
     * One reply: status, content type and bytes.
     */
    public static class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(int status, Object json) {
            return new Reply(status, "application/json", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        }

        public static Reply ok(Object json) {
            return json(200, json);
        }

        public static Reply empty(int status) {
            return new Reply(status, "application/json", new byte[0]);
        }
    }

    /**
     * What a route does with its request.
     */
    public interface Action {
        Reply handle(Request request) throws IOException;
    }

    private static class Route {
        final String mMethod;
        final Pattern mPattern;
        final Action mAction;

        Route(String method, Pattern pattern, Action action) {
            mMethod = method;
            mPattern = pattern;
            mAction = action;
        }
    }

    public CameraStandIn(CameraState state) {
        mState = state;
        new SystemResource(state).addRoutes(this);
        new SettingsResource(state).addRoutes(this);
        new VideosResource(state).addRoutes(this);
        new ImagesResource(state).addRoutes(this);
        new ControlResource(state).addRoutes(this);
        mStreams = new CameraStreams(state);
        new FilesResource(state).addRoutes(this);
        state.addListener(mBackchannel);
        // Its Wi-Fi stopped, the camera powers off once the request that shut it down is answered
        state.addListener((type, payload) -> {
            if (type.equals("WIFI_STOPPED")) {
                new Thread(this::powerOff, "camera-power-off").start();
            }
        });
    }

    /**
     * Adds a route; the path pattern is relative to /api and matches the whole path.
     */
    public void route(String method, String pathPattern, Action action) {
        mRoutes.add(new Route(method, Pattern.compile(pathPattern), action));
    }

    public CameraState getState() {
        return mState;
    }

    /**
     * Starts a stand-in with a new camera on port 80 of the camera's address (camera.address).
     */
    public static CameraStandIn start() throws IOException {
        CameraStandIn standIn = new CameraStandIn(new CameraState());
        standIn.listen(new Camera().getHostAddress(), PORT);
        return standIn;
    }

    /**
     * @return the camera near the phone (the last one started), or null
     */
    public static CameraStandIn nearby() {
        return sNearby;
    }

    /**
     * @return whether the camera near the phone is on, its Wi-Fi network in the phone's range
     */
    public static boolean isWifiInRange() {
        CameraStandIn camera = sNearby;
        return camera != null && camera.mServer != null;
    }

    /**
     * Sets what the phone's Wi-Fi radio (one phone at a time) does when the camera's network leaves
     * the air.
     */
    public static void setWifiLostListener(Runnable listener) {
        sWifiLostListener = listener;
    }

    public synchronized void listen(String address, int port) throws IOException {
        mAddress = address;
        mPort = port;
        sNearby = this;
        mServer = HttpServer.create(new InetSocketAddress(address, port), 0);
        mServer.createContext("/", this::handle);
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.start();
        mStreams.start();
        mBackchannel.listen(address, mState.getBackchannelPort());
    }

    /**
     * Switches the camera off: it announces that it shuts down, then stops serving.
     */
    public void stop() {
        if (mServer != null) {
            mState.shutDown(false);
            powerOff();
        }
    }

    /**
     * Switches the camera on again: it installs a firmware sent to it and serves as before.
     */
    public synchronized void switchOn() throws IOException {
        if (mServer == null) {
            mState.startUp();
            listen(mAddress, mPort);
        }
    }

    /**
     * Stops serving (a request being answered gets its reply) and takes the camera's network off
     * the air.
     */
    private synchronized void powerOff() {
        if (mServer != null) {
            try {
                mBackchannel.stop();
            } catch (IOException e) {
                // closed
            }
            mServer.stop(1);
            mStreams.stop();
            mExecutor.shutdownNow();
            mServer = null;
            Runnable wifiLostListener = sWifiLostListener;
            if (wifiLostListener != null) {
                wifiLostListener.run();
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (CameraState.CameraError e) {
            reply = Reply.json(e.status, e.body);
        } catch (IllegalArgumentException | ClassCastException | com.google.gson.JsonParseException e) {
            reply = Reply.json(400, Collections.singletonMap("error", String.valueOf(e.getMessage())));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        // a fixed length, so the body is sent with Content-Length rather than chunked
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                // a clip goes over the camera's Wi-Fi at camera.download.kbps, so that a download takes a while
                int chunk = reply.contentType.equals("application/octet-stream") ? DOWNLOAD_RATE / 4 : reply.body.length;
                for (int sent = 0; sent < reply.body.length; sent += chunk) {
                    out.write(reply.body, sent, Math.min(chunk, reply.body.length - sent));
                    out.flush();
                    if (chunk < reply.body.length) {
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                    }
                }
            }
        }
        exchange.close();
    }

    private Reply dispatch(HttpExchange exchange) throws IOException {
        // the phone the streams go to
        mStreams.setPhoneAddress(exchange.getRemoteAddress().getAddress());
        // percent-decoded, with repeated slashes collapsed: "/api/1//videos%2FV1%2Fthumb" is
        // "/api/1/videos/V1/thumb"
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8").replaceAll("/{2,}", "/");
        if (!path.startsWith("/api/")) {
            return Reply.empty(404);
        }
        path = path.substring("/api/".length());
        boolean pathKnown = false;
        for (Route route : mRoutes) {
            Matcher matcher = route.mPattern.matcher(path);
            if (matcher.matches()) {
                pathKnown = true;
                if (route.mMethod.equals(exchange.getRequestMethod())) {
                    List<String> groups = new ArrayList<>();
                    for (int i = 1; i <= matcher.groupCount(); i++) {
                        groups.add(matcher.group(i));
                    }
                    return route.mAction.handle(new Request(exchange.getRequestMethod(), groups,
                        parseQuery(exchange.getRequestURI().getRawQuery()), readAll(exchange.getRequestBody())));
                }
            }
        }
        return Reply.empty(pathKnown ? 405 : 404);
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * Starts the stand-in and serves until the process ends.
     */
    public static void main(String[] args) throws Exception {
        CameraStandIn standIn = start();
        System.out.println("Camera stand-in " + standIn.getState().getSsid() + " (PIN " + standIn.getState().getPin()
            + ") on " + new Camera().getBaseUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        Thread.currentThread().join();
    }
}
