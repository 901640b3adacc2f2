/*
 * Stand-in for the Wi-Fi action camera (a device): its photo resources.
 */
package standin.camera;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.camera.CameraStandIn.Reply;

/**
 * /api/1/images (pages: sort=filename|date, order=asc|desc, offset, count; count=0 gives only the
 * total) and /api/1/images/{id}.
 */
class ImagesResource {

    private final CameraState mState;

    ImagesResource(CameraState state) {
        mState = state;
    }

    void addRoutes(CameraStandIn standIn) {
        standIn.route("GET", "1/images", request -> {
            Comparator<CameraState.Image> order = "date".equals(request.query.get("sort"))
                ? Comparator.comparing(image -> image.dateCreated)
                : Comparator.comparing(CameraState.Image::getFileName);
            if ("desc".equals(request.query.get("order"))) {
                order = order.reversed();
            }
            List<CameraState.Image> images;
            synchronized (mState) {
                images = new ArrayList<>(mState.getImages());
            }
            images.sort(order);
            int offset = Integer.parseInt(request.query.getOrDefault("offset", "0"));
            int count = Integer.parseInt(request.query.getOrDefault("count", String.valueOf(images.size())));
            if (offset < 0 || count < 0) {
                throw new IllegalArgumentException("offset " + offset + ", count " + count);
            }
            List<Map<String, Object>> page = new ArrayList<>();
            for (CameraState.Image image : images.subList(Math.min(offset, images.size()),
                Math.min(offset + count, images.size()))) {
                page.add(image.toJson());
            }
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("images", page);
            json.put("total", images.size());
            return Reply.ok(json);
        });
        standIn.route("GET", "1/images/([^/]+)", request -> Reply.ok(mState.getImage(request.group(1)).toJson()));
        standIn.route("DELETE", "1/images/([^/]+)", request -> {
            mState.deleteImage(request.group(1));
            return Reply.empty(200);
        });
    }
}
