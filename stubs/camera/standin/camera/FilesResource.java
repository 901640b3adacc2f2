/*
 * Stand-in for the Wi-Fi action camera (a device): its thumbnails, photos and file downloads.
 */
package standin.camera;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import javax.imageio.ImageIO;

import standin.camera.CameraStandIn.Reply;

/**
 * /api/1/videos/{id}/thumb and /photo (at offset_secs), /api/1/videos/{id}/tags/{id}/thumb/,
 * /api/1/images/{id}/thumb, and the downloads /api/1/videos/{id}/file,
 * /api/1/videos/{id}/tags/{id}/file[?resolution=720p&framerate=30fps] and /api/1/images/{id}/file.
 * Pictures are JPEGs of one colour, from the item's id and, in a video, the moment shown. Videos
 * and highlight clips are clip files of the phone's codec stand-in (standin.codec.ClipFile): an
 * AVC track at the video's quality, kept within AVC level 4.1 (larger sizes are given as 1080p,
 * frame rates halved until they fit), with one sample a frame, and an AAC track unless the video
 * is muted. A download answers 409 while the camera records or transcodes.
 */
class FilesResource {

    private static final int THUMB_WIDTH = 320;
    private static final int THUMB_HEIGHT = 180;
    private static final int PHOTO_WIDTH = 1920;
    private static final int PHOTO_HEIGHT = 1080;
    /** Macroblocks a second AVC level 4.1 decodes. */
    private static final int MAX_MACROBLOCKS_PER_SECOND = 245760;
    private static final int AUDIO_SAMPLE_RATE = 48000;
    private static final int AUDIO_FRAME_SAMPLES = 1024;

    private final CameraState mState;

    FilesResource(CameraState state) {
        mState = state;
    }

    void addRoutes(CameraStandIn standIn) {
        standIn.route("GET", "1/videos/([^/]+)/thumb", request ->
            jpeg(colour(request.group(1), videoOffset(request)), THUMB_WIDTH, THUMB_HEIGHT));
        standIn.route("GET", "1/videos/([^/]+)/photo", request ->
            jpeg(colour(request.group(1), videoOffset(request)), PHOTO_WIDTH, PHOTO_HEIGHT));
        standIn.route("GET", "1/videos/([^/]+)/tags/([^/]+)/thumb/?", request ->
            jpeg(colour(request.group(1), mState.getHighlight(request.group(1), request.group(2)).offsetSecs),
                THUMB_WIDTH, THUMB_HEIGHT));
        standIn.route("GET", "1/images/([^/]+)/thumb",
            request -> jpeg(colour(mState.getImage(request.group(1)).id, 0), THUMB_WIDTH, THUMB_HEIGHT));
        standIn.route("GET", "1/images/([^/]+)/file", request -> {
            mState.requireNotBusy();
            return jpeg(colour(mState.getImage(request.group(1)).id, 0), PHOTO_WIDTH, PHOTO_HEIGHT);
        });
        standIn.route("GET", "1/videos/([^/]+)/file", request -> {
            mState.requireNotBusy();
            CameraState.Video video = mState.getVideo(request.group(1));
            return clip(video.id, 0, video.durationSecs, video.resolution, video.framerate, video.muted);
        });
        standIn.route("GET", "1/videos/([^/]+)/tags/([^/]+)/file", request -> {
            CameraState.Video video = mState.getVideo(request.group(1));
            CameraState.Highlight highlight = mState.getHighlight(video.id, request.group(2));
            String resolution = request.query.get("resolution");
            String framerate = request.query.get("framerate");
            if (resolution == null || framerate == null) {
                mState.requireNotBusy();
                resolution = video.resolution;
                framerate = video.framerate;
            } else {
                mState.requireTranscoded(video.id, highlight.id, resolution, framerate);
            }
            return clip(video.id + "/" + highlight.id, highlight.startSecs, highlight.durationSecs, resolution, framerate,
                video.muted);
        });
    }

    private float videoOffset(CameraStandIn.Request request) {
        CameraState.Video video = mState.getVideo(request.group(1));
        float offset = Float.parseFloat(request.query.getOrDefault("offset_secs", "0"));
        if (offset < 0 || offset > video.durationSecs) {
            throw CameraState.badRequest("offset_secs " + offset);
        }
        return offset;
    }

    /**
     * A colour for the id, its hue moving on with the seconds into a video.
     */
    private static Color colour(String id, float offsetSecs) {
        float hue = (Math.floorMod(id.hashCode(), 360) + offsetSecs * 6) / 360f;
        return Color.getHSBColor(hue, 0.7f, 0.9f);
    }

    private static Reply jpeg(Color colour, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, colour.getRGB());
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return new Reply(200, "image/jpeg", jpeg.toByteArray());
    }

    /**
     * A clip file of the seconds from start on, at a resolution and frame rate (the camera's names,
     * e.g. RES_HD and FPS_30, or a request's, e.g. 720p and 30fps).
     */
    private static Reply clip(String label, float startSecs, float durationSecs, String resolution, String framerate,
                              boolean muted) {
        int width = clipWidth(resolution);
        int height = width * 9 / 16;
        int frameRate = Integer.parseInt(framerate.replaceAll("\\D", ""));
        while (((width + 15) / 16) * ((height + 15) / 16) * frameRate > MAX_MACROBLOCKS_PER_SECOND) {
            frameRate /= 2;
        }
        long durationUs = (long) (durationSecs * 1000000);
        StringBuilder clip = new StringBuilder("CLIP\n");
        clip.append(String.format(Locale.US, "track mime=video/avc width=%d height=%d frame-rate=%d durationUs=%dL\n",
            width, height, frameRate, durationUs));
        if (!muted) {
            clip.append(String.format(Locale.US, "track mime=audio/mp4a-latm sample-rate=%d channel-count=2 "
                + "max-input-size=512 durationUs=%dL\n", AUDIO_SAMPLE_RATE, durationUs));
        }
        long startUs = (long) (startSecs * 1000000);
        int frame = 0;
        int audioFrame = 0;
        while (true) {
            long frameUs = frame * 1000000L / frameRate;
            long audioUs = audioFrameUs(audioFrame);
            boolean video = frameUs < durationUs;
            boolean audio = !muted && audioUs < durationUs;
            if (video && (!audio || frameUs <= audioUs)) {
                sample(clip, 0, frameUs, label + " video " + (startUs + frameUs));
                frame++;
            } else if (audio) {
                sample(clip, 1, audioUs, audioSample(label, startUs + audioUs));
                audioFrame++;
            } else {
                break;
            }
        }
        return new Reply(200, "application/octet-stream", clip.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The time of an audio frame (AAC, 1024 samples at 48 kHz) from the start of its clip.
     */
    static long audioFrameUs(long audioFrame) {
        return audioFrame * (AUDIO_FRAME_SAMPLES * 1000000L) / AUDIO_SAMPLE_RATE;
    }

    /**
     * The AAC sample of a clip's sound at a time of its video (it tells the clip and the time).
     */
    static String audioSample(String label, long videoUs) {
        return label + " audio " + videoUs;
    }

    /**
     * 16:9 widths: 720p, 480p, else 1080p (also for the larger sizes).
     */
    private static int clipWidth(String resolution) {
        switch (resolution) {
            case "RES_HD":
            case "720p":
                return 1280;
            case "RES_WVGA":
            case "480p":
                return 854;
            default:
                return 1920;
        }
    }

    private static void sample(StringBuilder clip, int track, long timeUs, String payload) {
        clip.append("sample ").append(track).append(' ').append(timeUs).append(" 1 ")
            .append(Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8))).append('\n');
    }
}
