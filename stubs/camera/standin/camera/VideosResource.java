/*
 * Stand-in for the Wi-Fi action camera (a device): its video, highlight and action-data
 * resources.
 */
package standin.camera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.camera.CameraStandIn.Reply;

/**
 * /api/1/videos, /api/1/videos/{id}, its tags (highlights) and the sensor data ("action data")
 * recorded with it, of the whole video or of a highlight.
 */
class VideosResource {

    private final CameraState mState;

    VideosResource(CameraState state) {
        mState = state;
    }

    void addRoutes(CameraStandIn standIn) {
        standIn.route("GET", "1/videos", request -> {
            List<Map<String, Object>> items = new ArrayList<>();
            synchronized (mState) {
                int count = Integer.parseInt(request.query.getOrDefault("count", "1024"));
                for (CameraState.Video video : mState.getVideos().subList(0, Math.min(count, mState.getVideos().size()))) {
                    items.add(video.toJson());
                }
            }
            return Reply.ok(Collections.singletonMap("items", items));
        });
        standIn.route("DELETE", "1/videos/([^/]+)", request -> {
            mState.deleteVideo(request.group(1));
            return Reply.empty(200);
        });
        standIn.route("GET", "1/videos/([^/]+)/tags", request -> {
            List<CameraState.Highlight> highlights;
            synchronized (mState) {
                highlights = new ArrayList<>(mState.getVideo(request.group(1)).highlights);
            }
            return tags(highlights);
        });
        standIn.route("POST", "1/videos/([^/]+)/tags", request -> {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> tags = (List<Map<String, Object>>) request.json().get("tags");
            return tags(mState.addHighlights(request.group(1), tags));
        });
        standIn.route("GET", "1/videos/([^/]+)/tags/([^/]+)",
            request -> Reply.ok(mState.getHighlight(request.group(1), request.group(2)).toJson()));
        standIn.route("PUT", "1/videos/([^/]+)/tags/([^/]+)", request -> {
            mState.updateHighlight(request.group(1), request.group(2), request.json());
            return Reply.empty(200);
        });
        standIn.route("DELETE", "1/videos/([^/]+)/tags/([^/]+)", request -> {
            mState.deleteHighlight(request.group(1), request.group(2));
            return Reply.empty(200);
        });
        standIn.route("GET", "1/videos/([^/]+)/actiondata", request -> {
            CameraState.Video video = mState.getVideo(request.group(1));
            float offset = Float.parseFloat(request.query.getOrDefault("offset_secs", "0"));
            float length = Float.parseFloat(request.query.getOrDefault("length_secs", String.valueOf(video.durationSecs)));
            return Reply.ok(actionData(video, offset, offset + length, request.query.get("filter")));
        });
        standIn.route("GET", "1/videos/([^/]+)/tags/([^/]+)/actiondata", request -> {
            CameraState.Highlight highlight = mState.getHighlight(request.group(1), request.group(2));
            return Reply.ok(actionData(mState.getVideo(request.group(1)), highlight.startSecs,
                highlight.startSecs + highlight.durationSecs, request.query.get("filter")));
        });
    }

    private static Reply tags(List<CameraState.Highlight> highlights) {
        List<Map<String, Object>> tags = new ArrayList<>();
        for (CameraState.Highlight highlight : highlights) {
            tags.add(highlight.toJson());
        }
        return Reply.ok(Collections.singletonMap("tags", tags));
    }

    /**
     * The samples the sensors recorded, one a second, from one time to another in the video: the
     * accelerometer (x, y, z in m/s2), GPS fixes along the ride and the heart rate. The filter
     * (comma-separated sensor names) chooses the sensors; without one all are given.
     */
    private static Map<String, Object> actionData(CameraState.Video video, float fromSecs, float toSecs, String filter) {
        List<String> sensors = filter != null ? Arrays.asList(filter.split(",")) : Arrays.asList("accel", "gnss", "heart_rate");
        int route = Integer.parseInt(video.id.replaceAll("\\D", ""));
        List<Map<String, Object>> samples = new ArrayList<>();
        for (int second = (int) Math.ceil(fromSecs); second < toSecs && second <= video.durationSecs; second++) {
            double speed = 5 + (second % 10);
            Map<String, Object> sample = new LinkedHashMap<>();
            sample.put("offset_millisecs", second * 1000);
            if (sensors.contains("accel")) {
                sample.put("accel", Collections.singletonList(Arrays.asList((float) Math.sin(second),
                    (float) Math.cos(second), (float) (9.81 + Math.sin(second / 3.0)))));
            }
            if (sensors.contains("gnss")) {
                Map<String, Object> fix = new LinkedHashMap<>();
                fix.put("mode", "3D");
                fix.put("latitude", String.format(Locale.US, "%.6f", 52.37 + route * 0.01 + second * 0.00005));
                fix.put("longitude", String.format(Locale.US, "%.6f", 4.89 + second * 0.00007));
                fix.put("track", "54.5");
                fix.put("speed_mps", String.format(Locale.US, "%.1f", speed));
                fix.put("altitude_meters", String.format(Locale.US, "%.1f", 10 + second * 0.2));
                sample.put("gnss", Collections.singletonList(fix));
            }
            if (sensors.contains("heart_rate")) {
                sample.put("heart_rate", Collections.singletonList(110 + (int) speed * 4));
            }
            samples.add(sample);
        }
        return Collections.singletonMap("data", samples);
    }
}
