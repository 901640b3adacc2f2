/*
 * Stand-in for the Wi-Fi action camera (a device): the camera itself, in memory. It holds the
 * camera's media (videos with highlights, photos), settings, modes, capabilities, firmware,
 * clock and status, and does the camera's work on them: recording makes a video, a photo mode
 * takes photos, settings are checked against the capabilities, a highlight asked for at another
 * quality is transcoded first. Its memory card (camera.card.mb megabytes, default 32000) fills up and
 * its battery (camera.battery percent, default 80) runs down while it records. The HTTP side is
 * CameraStandIn, the back channel BackchannelServer.
 */
package standin.camera;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One camera's state. Every method is synchronized on it; the lists are the camera's own, so a
 * caller that reads them holds the lock ({@code synchronized (state)}). Listeners hear what the
 * camera announces (the back-channel notification types, with their payloads).
 */
public class CameraState {

    /** Below this much free storage (ten minutes of video) the camera warns that memory is low. */
    static final long MEMORY_LOW_BYTES = 600 * 3125000L;
    /** At this battery level the camera shuts down. */
    static final int BATTERY_CRITICAL_PERCENTAGE = 5;
    /** Each step of transcoding a highlight takes this long; there are four, of 25 % each. */
    static final long TRANSCODING_STEP_MILLIS = 300;
    /** Bytes a second of video takes, and a photo. */
    static final long VIDEO_BYTES_PER_SEC = 3125000;
    static final long PHOTO_BYTES = 4000000;
    static final String MEDIA_FOLDER = "/DCIM/100MEDIA/";

    /**
     * Hears what the camera announces: a back-channel notification type (e.g. RECORDING_STOPPED)
     * and its payload, keyed as the camera sends it.
     */
    public interface Listener {
        void onNotification(String type, Map<String, Object> payload);
    }

    /**
     * A refusal the camera answers with: an HTTP status and a JSON body.
     */
    public static class CameraError extends RuntimeException {
        public final int status;
        public final Object body;

        CameraError(int status, Object body) {
            super("HTTP " + status);
            this.status = status;
            this.body = body;
        }
    }

    static CameraError notFound(String what) {
        return new CameraError(404, Collections.singletonMap("error", "no " + what));
    }

    static CameraError badRequest(String what) {
        return new CameraError(400, Collections.singletonMap("error", "invalid " + what));
    }

    static CameraError busy(Object body) {
        return new CameraError(409, body);
    }

    /**
     * A video on the card, with its highlights.
     */
    public static class Video {
        public final String id;
        public final String filePath;
        public final Date dateCreated;
        public final float durationSecs;
        public final String mode;
        public final String resolution;
        public final String framerate;
        public boolean muted;
        public final List<Highlight> highlights = new ArrayList<>();

        Video(String id, Date dateCreated, float durationSecs, String mode, String resolution, String framerate) {
            this.id = id;
            this.filePath = MEDIA_FOLDER + id + ".MP4";
            this.dateCreated = dateCreated;
            this.durationSecs = durationSecs;
            this.mode = mode;
            this.resolution = resolution;
            this.framerate = framerate;
        }

        public long getSize() {
            return (long) (durationSecs * VIDEO_BYTES_PER_SEC);
        }

        Map<String, Object> toJson() {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", id);
            json.put("size", getSize());
            json.put("file_path", filePath);
            json.put("date_created", formatDate(dateCreated));
            json.put("duration_secs", durationSecs);
            json.put("number_of_highlights", highlights.size());
            json.put("ratio", "16:9");
            json.put("mode", mode);
            json.put("muted", muted);
            json.put("resolution", resolution);
            json.put("framerate", framerate);
            return json;
        }
    }

    /**
     * A highlight in a video: its moment (offset) and the clip around it (start, duration).
     */
    public static class Highlight {
        public final String id;
        public final String videoId;
        public float offsetSecs;
        public float durationSecs;
        public float startSecs;
        public String type;
        public Object value;

        Highlight(String id, String videoId, float offsetSecs, float durationSecs, float startSecs, String type, Object value) {
            this.id = id;
            this.videoId = videoId;
            this.offsetSecs = offsetSecs;
            this.durationSecs = durationSecs;
            this.startSecs = startSecs;
            this.type = type;
            this.value = value;
        }

        Map<String, Object> toJson() {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", id);
            json.put("video_id", videoId);
            json.put("offset_secs", offsetSecs);
            json.put("duration_secs", durationSecs);
            json.put("start_secs", startSecs);
            json.put("type", type);
            json.put("value", value);
            return json;
        }
    }

    /**
     * A photo on the card. Burst photos are named I<session>..., continuous ones C<session>....
     */
    public static class Image {
        public final String id;
        public final String path;
        public final Date dateCreated;

        Image(String id, String fileName, Date dateCreated) {
            this.id = id;
            this.path = MEDIA_FOLDER + fileName;
            this.dateCreated = dateCreated;
        }

        public String getFileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }

        Map<String, Object> toJson() {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", id);
            json.put("path", path);
            json.put("date_created", formatDate(dateCreated));
            return json;
        }
    }

    private final String mSsid = System.getProperty("camera.ssid", "BANDIT-A1B");
    private final String mPin = System.getProperty("camera.pin", "12345678");
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    private final List<String> mLog = new ArrayList<>();

    /** API revision: revision 0 is an older camera without clock, external microphone and scenes. */
    private int mRevision = 1;
    private int mBackchannelPort = 4002;
    private int mViewfinderStreamingPort = 4000;
    private int mBatteryLevelPercentage = Integer.getInteger("camera.battery", 80);
    private final long mCardCapacityBytes = Long.getLong("camera.card.mb", 32000) * 1000 * 1000;
    /** Highlight clips transcoded to another quality ("video/highlight/resolution/framerate"). */
    private final Set<String> mTranscoded = new HashSet<>();
    /** The clip being transcoded, or null. */
    private String mTranscodingClip;
    private long mClockOffsetMillis;

    private final int[] mFirmware = {1, 2, 3, 4};
    private int[] mPendingFirmware = {0, 0, 0, 0};
    private byte[] mFirmwareUpload;
    private final Map<String, byte[]> mEphemeris = new LinkedHashMap<>();

    private final String mSerialNumber = "SN" + mSsid.substring(mSsid.indexOf('-') + 1) + "00417";
    private boolean mGpsEnabled = true;
    private boolean mExternalMicEnabled;
    private boolean mImageRotationEnabled;
    private final Map<String, Map<String, Object>> mVideoModes = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> mImageModes = new LinkedHashMap<>();
    /** The current mode: a key of mVideoModes or of mImageModes. */
    private String mCurrentMode = "NORMAL";
    private String mScene = "AUTO";

    private final Map<String, List<Map<String, Object>>> mVideoCapabilities = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> mImageCapabilities = new LinkedHashMap<>();
    private final List<String> mScenes = Arrays.asList("AUTO", "BRIGHT", "NIGHT", "UNDERWATER");
    private final List<Map<String, Object>> mTranscoding = new ArrayList<>();

    private final List<Video> mVideos = new ArrayList<>();
    private final List<Image> mImages = new ArrayList<>();
    private int mNextVideo = 1;
    private int mNextHighlight = 1;
    private int mNextImage = 1;
    private int mNextPhotoSession = 1;

    private long mRecordingSince = -1;
    private final List<Float> mRecordingTags = new ArrayList<>();
    private boolean mViewfinderActive;
    private int mViewfinderPort;
    private Object mPreview;

    public CameraState() {
        addVideoCapability("NORMAL", "RES_FHD", list("FPS_30", "FPS_60"), list("wide", "normal"), list(), list());
        addVideoCapability("NORMAL", "RES_HD", list("FPS_30", "FPS_60", "FPS_120"), list("wide", "normal"), list(), list());
        addVideoCapability("NORMAL", "RES_WVGA", list("FPS_30"), list("wide"), list(), list());
        addVideoCapability("CINEMATIC", "RES_4K", list("FPS_15"), list("wide"), list(), list());
        addVideoCapability("CINEMATIC", "RES_2_7K", list("FPS_30"), list("wide", "normal"), list(), list());
        addVideoCapability("SLOW_MOTION", "RES_FHD", list("FPS_60"), list("wide"), list(2), list());
        addVideoCapability("SLOW_MOTION", "RES_HD", list("FPS_120"), list("wide"), list(2, 4), list());
        addVideoCapability("TIME_LAPSE", "RES_FHD", list("FPS_30"), list("wide", "normal"), list(), list(1, 2, 5, 10, 30, 60));
        addVideoCapability("NIGHT_LAPSE", "RES_FHD", list("FPS_30"), list("wide"), list(), list(0, 5, 10, 30, 60));
        addImageCapability("SINGLE", "16MP", 1, 0, 0);
        addImageCapability("SINGLE", "8MP", 1, 0, 0);
        addImageCapability("BURST", "16MP", 10, 1, 0);
        addImageCapability("BURST", "8MP", 10, 2, 0);
        addImageCapability("CONTINUOUS", "16MP", 5, 0, 1);
        addImageCapability("CONTINUOUS", "8MP", 10, 0, 5);
        addImageCapability("BURST", "16MP", 20, 2, 0);
        addImageCapability("CONTINUOUS", "16MP", 5, 0, 2);
        addTranscoding("RES_2_7K", "FPS_30", "RES_FHD", "FPS_30", "RES_HD", "FPS_30");
        addTranscoding("RES_FHD", "FPS_60", "RES_FHD", "FPS_30", "RES_HD", "FPS_30");
        addTranscoding("RES_FHD", "FPS_30", "RES_HD", "FPS_30", "RES_WVGA", "FPS_30");
        addTranscoding("RES_HD", "FPS_60", "RES_HD", "FPS_30", "RES_WVGA", "FPS_30");
        addTranscoding("RES_HD", "FPS_30", "RES_WVGA", "FPS_30");
        // each mode starts at its first offer
        for (Map.Entry<String, List<Map<String, Object>>> entry : mVideoCapabilities.entrySet()) {
            Map<String, Object> offer = entry.getValue().get(0);
            mVideoModes.put(entry.getKey(), videoMode(entry.getKey(), (String) offer.get("resolution"),
                first(offer, "framerates"), first(offer, "field_of_views"), first(offer, "slow_motion_factors", 0),
                first(offer, "intervals", 0)));
        }
        for (Map.Entry<String, List<Map<String, Object>>> entry : mImageCapabilities.entrySet()) {
            Map<String, Object> imageMode = new LinkedHashMap<>(entry.getValue().get(0));
            imageMode.put("mode", entry.getKey());
            mImageModes.put(entry.getKey(), imageMode);
        }

        long day = 1463043600000L; // 2016-05-12T09:00:00Z
        addVideo(new Date(day), 42.5f, "NORMAL", "RES_FHD", "FPS_30", "TAG_MAX_SPEED", 12f, "TAG_BUTTON", 30f);
        addVideo(new Date(day + 3600000), 20f, "SLOW_MOTION", "RES_HD", "FPS_120", "TAG_MAX_G_FORCE", 8f);
        addVideo(new Date(day + 7200000), 60f, "TIME_LAPSE", "RES_FHD", "FPS_30");
        addVideo(new Date(day + 10800000), 30f, "CINEMATIC", "RES_2_7K", "FPS_30", "TAG_ACCELERATION", 4f,
            "TAG_MAX_HEART_RATE", 15f, "TAG_MOBILE", 25f);
        for (int i = 1; i <= 3; i++) {
            mImages.add(new Image(nextImageId(), String.format(Locale.US, "IMG_%04d.JPG", i), new Date(day + i * 60000)));
        }
        addPhotoSession("I", 5, new Date(day + 600000));
        addPhotoSession("C", 4, new Date(day + 900000));
    }

    @SafeVarargs
    private static <T> List<T> list(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    private static Object first(Map<String, Object> offer, String key, Object... orElse) {
        List<?> values = (List<?>) offer.get(key);
        return values.isEmpty() ? orElse[0] : values.get(0);
    }

    private void addVideoCapability(String mode, String resolution, List<String> framerates, List<String> fieldOfViews,
                                    List<Integer> slowMotionFactors, List<Integer> intervals) {
        Map<String, Object> offer = new LinkedHashMap<>();
        offer.put("resolution", resolution);
        offer.put("framerates", framerates);
        offer.put("field_of_views", fieldOfViews);
        offer.put("slow_motion_factors", slowMotionFactors);
        offer.put("intervals", intervals);
        mVideoCapabilities.computeIfAbsent(mode, key -> new ArrayList<>()).add(offer);
    }

    private void addImageCapability(String mode, String resolution, int count, int durationSecs, int intervalSecs) {
        Map<String, Object> offer = new LinkedHashMap<>();
        offer.put("resolution", resolution);
        offer.put("count", count);
        offer.put("duration_secs", durationSecs);
        offer.put("interval_secs", intervalSecs);
        mImageCapabilities.computeIfAbsent(mode, key -> new ArrayList<>()).add(offer);
    }

    private void addTranscoding(String resolution, String framerate, String... outputs) {
        List<Map<String, Object>> outputList = new ArrayList<>();
        for (int i = 0; i < outputs.length; i += 2) {
            outputList.add(quality(outputs[i], outputs[i + 1]));
        }
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("input", quality(resolution, framerate));
        entry.put("outputs", outputList);
        mTranscoding.add(entry);
    }

    private static Map<String, Object> quality(String resolution, String framerate) {
        Map<String, Object> quality = new LinkedHashMap<>();
        quality.put("resolution", resolution);
        quality.put("framerate", framerate);
        return quality;
    }

    private static Map<String, Object> videoMode(String mode, String resolution, Object framerate, Object fieldOfView,
                                                 Object slowMotionRate, Object intervalSecs) {
        Map<String, Object> videoMode = new LinkedHashMap<>();
        videoMode.put("mode", mode);
        videoMode.put("resolution", resolution);
        videoMode.put("framerate", framerate);
        videoMode.put("field_of_view", fieldOfView);
        videoMode.put("interval_secs", ((Number) intervalSecs).intValue());
        videoMode.put("slow_motion_rate", ((Number) slowMotionRate).intValue());
        return videoMode;
    }

    /**
     * Adds a video; each highlight is a type and its moment (seconds), with a 6 s clip around it.
     */
    private Video addVideo(Date date, float durationSecs, String mode, String resolution, String framerate,
                           Object... highlights) {
        Video video = new Video(String.format(Locale.US, "V%04d", mNextVideo++), date, durationSecs, mode, resolution,
            framerate);
        for (int i = 0; i < highlights.length; i += 2) {
            float offset = (Float) highlights[i + 1];
            float start = Math.max(0, offset - 3);
            video.highlights.add(new Highlight(nextHighlightId(), video.id, offset, Math.min(6, durationSecs - start), start,
                (String) highlights[i], offset * 2));
        }
        video.muted = mode.endsWith("_LAPSE");
        mVideos.add(video);
        return video;
    }

    private String nextHighlightId() {
        return "T" + mNextHighlight++;
    }

    private String nextImageId() {
        return String.format(Locale.US, "P%04d", mNextImage++);
    }

    /**
     * Takes a burst ("I") or continuous ("C") session of photos: /DCIM/100MEDIA/I001A001.JPG ...
     */
    private List<Image> addPhotoSession(String prefix, int count, Date date) {
        List<Image> taken = new ArrayList<>();
        String session = String.format(Locale.US, "%s%03d", prefix, mNextPhotoSession++);
        for (int i = 1; i <= count; i++) {
            taken.add(new Image(nextImageId(), String.format(Locale.US, "%sA%03d.JPG", session, i),
                new Date(date.getTime() + i * 1000L)));
        }
        mImages.addAll(taken);
        return taken;
    }

    static String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    static Date parseDate(String text) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text);
        } catch (java.text.ParseException e) {
            throw badRequest("date " + text);
        }
    }

    // ----- listeners (the back channel hears the camera through these)

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    private void announce(String type, Object... keysAndValues) {
        Map<String, Object> payload = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            payload.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        mLog.add(formatDate(getClock()) + " " + type + " " + payload);
        for (Listener listener : mListeners) {
            listener.onNotification(type, payload);
        }
    }

    /**
     * The camera's log: one line for each announcement, with the camera's time.
     */
    public synchronized String getLog() {
        return String.join("\n", mLog) + "\n";
    }

    // ----- identity, version, status, clock, firmware

    public String getSsid() {
        return mSsid;
    }

    public String getPin() {
        return mPin;
    }

    public synchronized int getRevision() {
        return mRevision;
    }

    public synchronized void setRevision(int revision) {
        mRevision = revision;
    }

    public synchronized int getBackchannelPort() {
        return mBackchannelPort;
    }

    public synchronized void setViewfinderStreamingPort(int viewfinderStreamingPort) {
        mViewfinderStreamingPort = viewfinderStreamingPort;
    }

    public synchronized Map<String, Object> versionJson() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("version", "1");
        json.put("revision", String.valueOf(mRevision));
        json.put("supported_versions", Collections.singletonList("1"));
        return json;
    }

    private long usedBytes() {
        long used = mImages.size() * PHOTO_BYTES;
        for (Video video : mVideos) {
            used += video.getSize();
        }
        return used;
    }

    public synchronized boolean isRecording() {
        return mRecordingSince >= 0;
    }

    public synchronized Map<String, Object> statusJson() {
        long free = mCardCapacityBytes - usedBytes();
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("backchannel_port", mBackchannelPort);
        json.put("viewfinder_streaming_port", mViewfinderStreamingPort);
        json.put("battery_level_percentage", mBatteryLevelPercentage);
        json.put("recording_time_ms", isRecording() ? System.currentTimeMillis() - mRecordingSince : -1);
        json.put("remaining_time_secs", free / VIDEO_BYTES_PER_SEC);
        json.put("remaining_photos", free / PHOTO_BYTES);
        json.put("gnss_fix_available", mGpsEnabled);
        if (mRevision >= 1) {
            json.put("gnss_strength_pct", mGpsEnabled ? 75 : 0);
            json.put("heart_rate_sensor_connected", false);
        }
        json.put("recording", isRecording());
        json.put("viewfinder_active", mViewfinderActive);
        return json;
    }

    private void requireRevision(int revision, String what) {
        if (mRevision < revision) {
            throw notFound(what);
        }
    }

    public synchronized Date getTime() {
        requireRevision(1, "clock");
        return new Date(System.currentTimeMillis() + mClockOffsetMillis);
    }

    /**
     * Sets the camera's clock to the date; it keeps running from there.
     */
    public synchronized void setTime(Date date) {
        requireRevision(1, "clock");
        mClockOffsetMillis = date.getTime() - System.currentTimeMillis();
    }

    public synchronized Map<String, Object> firmwareJson() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("current", mFirmware[0] + "." + mFirmware[1] + "." + mFirmware[2] + "." + mFirmware[3]);
        json.put("pending", mPendingFirmware[0] == 0 && mPendingFirmware[1] == 0 && mPendingFirmware[2] == 0
            && mPendingFirmware[3] == 0 ? "" : mPendingFirmware[0] + "." + mPendingFirmware[1] + "." + mPendingFirmware[2]
            + "." + mPendingFirmware[3]);
        String[] keys = {"major", "minor", "revision", "build"};
        for (int i = 0; i < keys.length; i++) {
            json.put(keys[i], mFirmware[i]);
            json.put("pending_" + keys[i], mPendingFirmware[i]);
        }
        return json;
    }

    /**
     * Takes a firmware file; it is installed on the next start, so it shows as pending.
     */
    public synchronized void uploadFirmware(byte[] file) {
        if (isRecording()) {
            throw busy(Collections.singletonMap("recording", true));
        }
        if (file.length == 0) {
            throw badRequest("firmware file");
        }
        mFirmwareUpload = file;
        // The image names its version on its first line: FIRMWARE <product id> <major.minor.revision.build>
        String[] header = new String(file, 0, Math.min(file.length, 64), StandardCharsets.US_ASCII).split("\n")[0].split(" ");
        mPendingFirmware = new int[] {mFirmware[0], mFirmware[1], mFirmware[2], mFirmware[3] + 1};
        if (header.length == 3 && header[0].equals("FIRMWARE") && header[2].matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) {
            String[] version = header[2].split("\\.");
            for (int i = 0; i < 4; i++) {
                mPendingFirmware[i] = Integer.parseInt(version[i]);
            }
        }
    }

    public synchronized byte[] getFirmwareUpload() {
        return mFirmwareUpload;
    }

    /**
     * Takes an ephemeris file for "gps" or "glonass".
     */
    public synchronized void uploadEphemeris(String system, byte[] file) {
        if (file.length == 0) {
            throw badRequest("ephemeris file");
        }
        mEphemeris.put(system, file);
    }

    public synchronized byte[] getEphemeris(String system) {
        return mEphemeris.get(system);
    }

    // ----- settings, modes, scene, capabilities

    public synchronized Map<String, Object> settingsJson() {
        Map<String, Object> camera = new LinkedHashMap<>();
        camera.put("serial_number", mSerialNumber);
        camera.put("gps_enabled", mGpsEnabled);
        if (mRevision >= 1) {
            camera.put("external_mic_enabled", mExternalMicEnabled);
        }
        camera.put("image_rotation_enabled", mImageRotationEnabled);
        camera.put("supported_settings", Arrays.asList(0, 2, 6));
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("camera", camera);
        json.put("wifi", Collections.singletonMap("ssid", mSsid));
        json.put("video_mode", mVideoModes.get(mCurrentMode));
        json.put("image_mode", mImageModes.get(mCurrentMode));
        if (mRevision >= 1) {
            json.put("scene", Collections.singletonMap("mode", mScene));
        }
        return json;
    }

    private void requireIdle() {
        if (isRecording()) {
            throw busy(Collections.singletonMap("recording", true));
        }
    }

    /**
     * Changes the camera's own settings: gps_enabled, external_mic_enabled, image_rotation_enabled.
     */
    public synchronized void setCameraSettings(Map<String, Object> settings) {
        requireIdle();
        for (Map.Entry<String, Object> entry : settings.entrySet()) {
            boolean enabled = (Boolean) entry.getValue();
            switch (entry.getKey()) {
                case "gps_enabled":
                    mGpsEnabled = enabled;
                    break;
                case "external_mic_enabled":
                    if (mRevision < 1) {
                        throw badRequest(entry.getKey());
                    }
                    mExternalMicEnabled = enabled;
                    break;
                case "image_rotation_enabled":
                    mImageRotationEnabled = enabled;
                    break;
                default:
                    throw badRequest(entry.getKey());
            }
        }
    }

    /**
     * Switches to a video mode ("video_mode") or photo mode ("image_mode") with its last settings.
     *
     * @return the settings of the mode switched to
     */
    public synchronized Map<String, Object> switchMode(Map<String, Object> request) {
        requireIdle();
        Map<String, Map<String, Object>> modes = request.containsKey("video_mode") ? mVideoModes : mImageModes;
        Object mode = request.containsKey("video_mode") ? request.get("video_mode") : request.get("image_mode");
        if (!modes.containsKey(mode)) {
            throw badRequest("mode " + mode);
        }
        mCurrentMode = (String) mode;
        return modes.get(mode);
    }

    /**
     * Sets a video mode's settings and switches to it; they must be among the mode's offers.
     */
    public synchronized void setVideoMode(Map<String, Object> videoMode) {
        requireIdle();
        String mode = (String) videoMode.get("mode");
        Map<String, Object> offer = null;
        for (Map<String, Object> candidate : mVideoCapabilities.getOrDefault(mode, Collections.emptyList())) {
            if (candidate.get("resolution").equals(videoMode.get("resolution"))) {
                offer = candidate;
            }
        }
        int slowMotionRate = ((Number) videoMode.get("slow_motion_rate")).intValue();
        int intervalSecs = ((Number) videoMode.get("interval_secs")).intValue();
        if (offer == null || !((List<?>) offer.get("framerates")).contains(videoMode.get("framerate"))
            || !((List<?>) offer.get("field_of_views")).contains(videoMode.get("field_of_view"))
            || !offered(offer, "slow_motion_factors", slowMotionRate) || !offered(offer, "intervals", intervalSecs)) {
            throw badRequest("video mode " + videoMode);
        }
        mVideoModes.put(mode, videoMode(mode, (String) videoMode.get("resolution"), videoMode.get("framerate"),
            videoMode.get("field_of_view"), slowMotionRate, intervalSecs));
        mCurrentMode = mode;
    }

    private static boolean offered(Map<String, Object> offer, String key, int value) {
        List<?> values = (List<?>) offer.get(key);
        return values.isEmpty() ? value == 0 : values.contains(value);
    }

    /**
     * Sets a photo mode's settings and switches to it; they must be one of the mode's offers.
     */
    public synchronized void setImageMode(Map<String, Object> imageMode) {
        requireIdle();
        String mode = (String) imageMode.get("mode");
        for (Map<String, Object> offer : mImageCapabilities.getOrDefault(mode, Collections.emptyList())) {
            // a continuous session has no count: it takes photos until it is stopped
            if (offer.get("resolution").equals(imageMode.get("resolution"))
                && ("CONTINUOUS".equals(mode) || ((Number) imageMode.get("count")).intValue() == (Integer) offer.get("count"))
                && ((Number) imageMode.get("duration_secs")).intValue() == (Integer) offer.get("duration_secs")
                && ((Number) imageMode.get("interval_secs")).intValue() == (Integer) offer.get("interval_secs")) {
                Map<String, Object> set = new LinkedHashMap<>(offer);
                set.put("mode", mode);
                mImageModes.put(mode, set);
                mCurrentMode = mode;
                return;
            }
        }
        throw badRequest("image mode " + imageMode);
    }

    public synchronized void setScene(String scene) {
        requireIdle();
        if (mRevision < 1 || !mScenes.contains(scene)) {
            throw badRequest("scene " + scene);
        }
        mScene = scene;
    }

    public synchronized Map<String, Object> capabilitiesJson() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("video", mVideoCapabilities);
        json.put("image", mImageCapabilities);
        if (mRevision >= 1) {
            List<Map<String, Object>> scenes = new ArrayList<>();
            for (String scene : mScenes) {
                scenes.add(Collections.singletonMap("mode", scene));
            }
            json.put("scene", scenes);
        }
        json.put("transcoding", mTranscoding);
        return json;
    }

    // ----- videos and highlights

    /**
     * The videos, oldest first; the caller holds the lock while it reads them.
     */
    public List<Video> getVideos() {
        return mVideos;
    }

    public synchronized Video getVideo(String videoId) {
        for (Video video : mVideos) {
            if (video.id.equals(videoId)) {
                return video;
            }
        }
        throw notFound("video " + videoId);
    }

    public synchronized void deleteVideo(String videoId) {
        mVideos.remove(getVideo(videoId));
    }

    public synchronized Highlight getHighlight(String videoId, String highlightId) {
        for (Highlight highlight : getVideo(videoId).highlights) {
            if (highlight.id.equals(highlightId)) {
                return highlight;
            }
        }
        throw notFound("highlight " + highlightId);
    }

    /**
     * Adds highlights (offset_secs, duration_secs, start_secs, type, value) to a video.
     *
     * @return the highlights made, with their ids
     */
    public synchronized List<Highlight> addHighlights(String videoId, List<Map<String, Object>> highlights) {
        Video video = getVideo(videoId);
        List<Highlight> added = new ArrayList<>();
        for (Map<String, Object> json : highlights) {
            Highlight highlight = new Highlight(nextHighlightId(), videoId, 0, 0, 0, "TAG_MOBILE", null);
            applyHighlight(video, highlight, json);
            added.add(highlight);
        }
        video.highlights.addAll(added);
        return added;
    }

    public synchronized void updateHighlight(String videoId, String highlightId, Map<String, Object> json) {
        applyHighlight(getVideo(videoId), getHighlight(videoId, highlightId), json);
    }

    private static void applyHighlight(Video video, Highlight highlight, Map<String, Object> json) {
        float start = number(json, "start_secs", highlight.startSecs);
        float duration = number(json, "duration_secs", highlight.durationSecs);
        float offset = number(json, "offset_secs", highlight.offsetSecs);
        if (start < 0 || duration <= 0 || start + duration > video.durationSecs + 0.001f || offset < 0
            || offset > video.durationSecs) {
            throw badRequest("highlight times");
        }
        highlight.startSecs = start;
        highlight.durationSecs = duration;
        highlight.offsetSecs = offset;
        if (json.get("type") != null) {
            highlight.type = (String) json.get("type");
        }
        if (json.containsKey("value")) {
            highlight.value = json.get("value");
        }
    }

    private static float number(Map<String, Object> json, String key, float orElse) {
        return json.get(key) != null ? ((Number) json.get(key)).floatValue() : orElse;
    }

    public synchronized void deleteHighlight(String videoId, String highlightId) {
        getVideo(videoId).highlights.remove(getHighlight(videoId, highlightId));
    }

    // ----- photos

    /**
     * The photos; the caller holds the lock while it reads them.
     */
    public List<Image> getImages() {
        return mImages;
    }

    public synchronized Image getImage(String imageId) {
        for (Image image : mImages) {
            if (image.id.equals(imageId)) {
                return image;
            }
        }
        throw notFound("image " + imageId);
    }

    public synchronized void deleteImage(String imageId) {
        mImages.remove(getImage(imageId));
    }

    // ----- recording, viewfinder, preview

    /**
     * Starts recording in a video mode, or a continuous photo session that takes a photo each
     * interval until it is stopped; in the other photo modes it takes the mode's photos.
     *
     * @return whether the camera records now
     */
    public synchronized boolean startRecording() {
        if (isRecording()) {
            throw busy(Collections.singletonMap("recording", true));
        }
        Map<String, Object> imageMode = mImageModes.get(mCurrentMode);
        if (imageMode != null && !"CONTINUOUS".equals(mCurrentMode)) {
            Date now = getClock();
            int count = (Integer) imageMode.get("count");
            List<Image> taken = "SINGLE".equals(mCurrentMode)
                ? Collections.singletonList(addSingle(now))
                : addPhotoSession("I", count, now);
            List<String> ids = new ArrayList<>();
            List<Map<String, Object>> images = new ArrayList<>();
            for (Image image : taken) {
                ids.add(image.id);
                images.add(image.toJson());
            }
            announce("PHOTO_CAPTURED", "photo_ids", ids, "images", images);
            checkMemory();
            return false;
        }
        mRecordingSince = System.currentTimeMillis();
        mRecordingTags.clear();
        announce("RECORDING_STARTED", "recording_active", true);
        return true;
    }

    private Date getClock() {
        return new Date(System.currentTimeMillis() + mClockOffsetMillis);
    }

    private Image addSingle(Date date) {
        Image image = new Image(nextImageId(), String.format(Locale.US, "IMG_%04d.JPG", mNextImage), date);
        mImages.add(image);
        return image;
    }

    /**
     * Stops recording: the recording becomes a video, with a highlight for each tag made; a
     * continuous photo session ends with its photos, one at its start and one each interval.
     *
     * @return the new video, or null for a photo session
     */
    public synchronized Video stopRecording() {
        if (!isRecording()) {
            throw busy(Collections.singletonMap("recording", false));
        }
        float durationSecs = Math.max(1, (System.currentTimeMillis() - mRecordingSince) / 1000f);
        Map<String, Object> imageMode = mImageModes.get(mCurrentMode);
        if (imageMode != null) {
            int intervalSecs = Math.max(1, (Integer) imageMode.get("interval_secs"));
            List<String> ids = new ArrayList<>();
            List<Map<String, Object>> images = new ArrayList<>();
            for (Image image : addPhotoSession("C", 1 + (int) durationSecs / intervalSecs,
                new Date(getClock().getTime() - (long) (durationSecs * 1000)))) {
                ids.add(image.id);
                images.add(image.toJson());
            }
            mRecordingSince = -1;
            announce("PHOTO_CAPTURED", "photo_ids", ids, "images", images);
            announce("RECORDING_STOPPED", "videos", Collections.emptyList());
            checkMemory();
            return null;
        }
        Map<String, Object> videoMode = mVideoModes.get(mCurrentMode);
        Object[] highlights = new Object[mRecordingTags.size() * 2];
        for (int i = 0; i < mRecordingTags.size(); i++) {
            highlights[2 * i] = "TAG_MOBILE";
            highlights[2 * i + 1] = Math.min(mRecordingTags.get(i), durationSecs);
        }
        Video video = addVideo(new Date(getClock().getTime() - (long) (durationSecs * 1000)), durationSecs, mCurrentMode,
            (String) videoMode.get("resolution"), (String) videoMode.get("framerate"), highlights);
        mRecordingSince = -1;
        announce("RECORDING_STOPPED", "videos", Collections.singletonList(video.toJson()));
        checkMemory();
        // a percent a minute
        mBatteryLevelPercentage = Math.max(0, mBatteryLevelPercentage - (int) Math.ceil(durationSecs / 60));
        if (mBatteryLevelPercentage <= BATTERY_CRITICAL_PERCENTAGE) {
            shutDown(true);
        }
        return video;
    }

    /**
     * Marks the moment now in the video being recorded; it becomes a highlight when recording stops.
     */
    public synchronized void tagRecording() {
        if (!isRecording()) {
            throw busy(Collections.singletonMap("recording", false));
        }
        float offset = (System.currentTimeMillis() - mRecordingSince) / 1000f;
        mRecordingTags.add(offset);
        Map<String, Object> highlight = new Highlight("pending", "recording", offset, 0, offset, "TAG_MOBILE", null).toJson();
        announce("TAG_CREATED", "highlight", highlight);
    }

    public synchronized boolean isViewfinderActive() {
        return mViewfinderActive;
    }

    /**
     * The phone's UDP port the viewfinder streams to, while it is active.
     */
    public synchronized int getViewfinderPort() {
        return mViewfinderPort;
    }

    public synchronized void setViewfinderActive(boolean active, int port) {
        if (mViewfinderActive == active) {
            throw busy(Collections.singletonMap("active", active));
        }
        mViewfinderActive = active;
        mViewfinderPort = active ? port : 0;
        announce(active ? "VIEWFINDER_STARTED" : "VIEWFINDER_STOPPED", "viewfinder_active", active);
    }

    /**
     * The preview request (its JSON) while a preview streams, else null.
     */
    public synchronized Object getPreview() {
        return mPreview;
    }

    public synchronized void setPreview(Object previewRequest) {
        if (previewRequest != null && isRecording()) {
            throw busy(Collections.singletonMap("active", false));
        }
        mPreview = previewRequest;
    }

    // ----- memory card, power, transcoding

    private void checkMemory() {
        long free = mCardCapacityBytes - usedBytes();
        if (free < MEMORY_LOW_BYTES) {
            announce("MEMORY_LOW", "available_bytes", Math.max(0, free));
        }
    }

    /**
     * The camera shuts down, switched off by its user or for a critical battery: it says so, then
     * its Wi-Fi stops.
     */
    public synchronized void shutDown(boolean batteryCritical) {
        announce("SHUTTING_DOWN", "overheating", false, "battery_critical", batteryCritical,
            "user_initiated", !batteryCritical);
        announce("WIFI_STOPPED", "wifi_active", false);
    }

    /**
     * The camera starts again, switched on by its user: it installs the firmware sent to it, if
     * any, and its viewfinder and preview are off.
     */
    public synchronized void startUp() {
        if (!Arrays.equals(mPendingFirmware, new int[4])) {
            System.arraycopy(mPendingFirmware, 0, mFirmware, 0, mFirmware.length);
            mPendingFirmware = new int[4];
        }
        mViewfinderActive = false;
        mViewfinderPort = 0;
        mPreview = null;
    }

    /**
     * A file is read off the card only while the camera neither records nor transcodes.
     */
    public synchronized void requireNotBusy() {
        requireIdle();
        if (mTranscodingClip != null) {
            throw busy(Collections.singletonMap("transcoding", mTranscodingClip));
        }
    }

    /**
     * Makes sure a highlight's clip is ready at another resolution and frame rate. The first time
     * the camera starts transcoding it, announcing its progress, and is busy (409) until done.
     */
    public synchronized void requireTranscoded(String videoId, String highlightId, String resolution, String framerate) {
        getHighlight(videoId, highlightId);
        requireNotBusy();
        final String clip = videoId + "/" + highlightId + "/" + resolution + "/" + framerate;
        if (!mTranscoded.contains(clip)) {
            mTranscodingClip = clip;
            new Thread(() -> transcode(clip), "camera-transcoder").start();
            throw busy(Collections.singletonMap("transcoding", clip));
        }
    }

    private void transcode(String clip) {
        for (int percent = 25; percent <= 100; percent += 25) {
            try {
                Thread.sleep(TRANSCODING_STEP_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                if (percent == 100) {
                    mTranscoded.add(clip);
                    mTranscodingClip = null;
                }
                announce("TRANSCODING_PROGRESS", "progress_percent", percent);
            }
        }
    }
}
