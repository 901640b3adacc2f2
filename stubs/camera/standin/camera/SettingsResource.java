/*
 * Stand-in for the Wi-Fi action camera (a device): its settings, modes, scene and capabilities
 * resources.
 */
package standin.camera;

import standin.camera.CameraStandIn.Reply;

/**
 * /api/1/settings, /api/1/settings/{camera, mode, video_mode, image_mode, scene} and
 * /api/1/capabilities.
 */
class SettingsResource {

    private final CameraState mState;

    SettingsResource(CameraState state) {
        mState = state;
    }

    void addRoutes(CameraStandIn standIn) {
        standIn.route("GET", "1/settings", request -> Reply.ok(mState.settingsJson()));
        standIn.route("PUT", "1/settings/camera", request -> {
            mState.setCameraSettings(request.json());
            return Reply.empty(200);
        });
        standIn.route("PUT", "1/settings/mode", request -> Reply.ok(mState.switchMode(request.json())));
        standIn.route("PUT", "1/settings/video_mode", request -> {
            mState.setVideoMode(request.json());
            return Reply.empty(200);
        });
        standIn.route("PUT", "1/settings/image_mode", request -> {
            mState.setImageMode(request.json());
            return Reply.empty(200);
        });
        standIn.route("PUT", "1/settings/scene", request -> {
            mState.setScene((String) request.json().get("mode"));
            return Reply.empty(200);
        });
        standIn.route("GET", "1/capabilities", request -> Reply.ok(mState.capabilitiesJson()));
    }
}
