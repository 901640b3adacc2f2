/*
 * Stand-in for the Wi-Fi action camera (a device): its recording, viewfinder and preview
 * switches.
 */
package standin.camera;

import java.util.Collections;

import standin.camera.CameraStandIn.Reply;

/**
 * /api/1/recording/{start, stop, tag}, /api/1/viewfinder/{start, stop} and
 * /api/1/preview/{start, stop}. A switch to the state the camera is already in is refused with
 * 409 (busy), its body telling the state.
 */
class ControlResource {

    private final CameraState mState;

    ControlResource(CameraState state) {
        mState = state;
    }

    void addRoutes(CameraStandIn standIn) {
        standIn.route("POST", "1/recording/start",
            request -> Reply.ok(Collections.singletonMap("recording", mState.startRecording())));
        standIn.route("POST", "1/recording/stop", request -> {
            mState.stopRecording();
            return Reply.ok(Collections.singletonMap("recording", false));
        });
        standIn.route("POST", "1/recording/tag", request -> {
            mState.tagRecording();
            return Reply.empty(200);
        });
        standIn.route("POST", "1/viewfinder/start", request -> {
            mState.setViewfinderActive(true, ((Number) request.json().get("port")).intValue());
            return Reply.ok(Collections.singletonMap("active", true));
        });
        standIn.route("POST", "1/viewfinder/stop", request -> {
            mState.setViewfinderActive(false, 0);
            return Reply.ok(Collections.singletonMap("active", false));
        });
        standIn.route("POST", "1/preview/start", request -> {
            mState.setPreview(request.json());
            return Reply.ok(Collections.singletonMap("active", true));
        });
        standIn.route("POST", "1/preview/stop", request -> {
            mState.setPreview(null);
            return Reply.ok(Collections.singletonMap("active", false));
        });
    }
}
