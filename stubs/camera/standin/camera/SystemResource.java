/*
 * Stand-in for the Wi-Fi action camera (a device): its version, status, clock, firmware, GPS
 * ephemeris, licence and log resources.
 */
package standin.camera;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import standin.camera.CameraStandIn.Reply;

/**
 * /api/version and /api/1/{status, time, firmware, gps/ephemeris/*, license, log}.
 */
class SystemResource {

    private static final String LICENSE_HTML = "<html><body><h1>Open source software in this camera</h1>"
        + "<p>Linux kernel: GNU General Public License, version 2.</p>"
        + "<p>BusyBox: GNU General Public License, version 2.</p>"
        + "<p>zlib: zlib License.</p></body></html>";

    private final CameraState mState;

    SystemResource(CameraState state) {
        mState = state;
    }

    void addRoutes(CameraStandIn standIn) {
        standIn.route("GET", "version", request -> Reply.ok(mState.versionJson()));
        standIn.route("GET", "1/status", request -> Reply.ok(mState.statusJson()));
        standIn.route("GET", "1/time",
            request -> Reply.ok(Collections.singletonMap("date", CameraState.formatDate(mState.getTime()))));
        standIn.route("PUT", "1/time", request -> {
            mState.setTime(CameraState.parseDate((String) request.json().get("date")));
            return Reply.empty(200);
        });
        standIn.route("GET", "1/firmware", request -> Reply.ok(mState.firmwareJson()));
        standIn.route("POST", "1/firmware", request -> {
            mState.uploadFirmware(request.body);
            return Reply.empty(200);
        });
        standIn.route("POST", "1/gps/ephemeris/(gps|glonass)", request -> {
            mState.uploadEphemeris(request.group(1), request.body);
            return Reply.empty(200);
        });
        standIn.route("GET", "1/license",
            request -> new Reply(200, "text/html", LICENSE_HTML.getBytes(StandardCharsets.UTF_8)));
        standIn.route("GET", "1/log",
            request -> new Reply(200, "text/plain", mState.getLog().getBytes(StandardCharsets.UTF_8)));
    }
}
