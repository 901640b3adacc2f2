package com.obsatro.camera.api;

import android.app.Application;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent.State;
import com.obsatro.camera.api.command.AddHighlightsCommand;
import com.obsatro.camera.api.command.DeleteHighlightsCommand;
import com.obsatro.camera.api.command.DeleteImagesCommand;
import com.obsatro.camera.api.command.DeleteVideosCommand;
import com.obsatro.camera.api.command.GetCameraLicenseCommand;
import com.obsatro.camera.api.command.GetCameraStatusCommand;
import com.obsatro.camera.api.command.GetCameraTimeCommand;
import com.obsatro.camera.api.command.GetCapabilitiesCommand;
import com.obsatro.camera.api.command.GetFirmwareCommand;
import com.obsatro.camera.api.command.GetHighlightActionDataCommand;
import com.obsatro.camera.api.command.GetHighlightCommand;
import com.obsatro.camera.api.command.GetImageCommand;
import com.obsatro.camera.api.command.GetImagesCommand;
import com.obsatro.camera.api.command.GetLogCommand;
import com.obsatro.camera.api.command.GetSettingsCommand;
import com.obsatro.camera.api.command.GetTotalImagesCountCommand;
import com.obsatro.camera.api.command.GetVideoActionDataCommand;
import com.obsatro.camera.api.command.GetVideoHighlightsCommand;
import com.obsatro.camera.api.command.GetVideosCommand;
import com.obsatro.camera.api.command.SetCameraTimeCommand;
import com.obsatro.camera.api.command.SetExternalMicStateCommand;
import com.obsatro.camera.api.command.SetGpsStatusCommand;
import com.obsatro.camera.api.command.SetImageModesCommand;
import com.obsatro.camera.api.command.SetRotationCommand;
import com.obsatro.camera.api.command.SetSceneCommand;
import com.obsatro.camera.api.command.SetVideoModesCommand;
import com.obsatro.camera.api.command.StartRecordingCommand;
import com.obsatro.camera.api.command.StartViewfinderCommand;
import com.obsatro.camera.api.command.StopRecordingCommand;
import com.obsatro.camera.api.command.StopViewfinderCommand;
import com.obsatro.camera.api.command.SwitchToImageModeCommand;
import com.obsatro.camera.api.command.SwitchToVideoModeCommand;
import com.obsatro.camera.api.command.TagRecordingVideoCommand;
import com.obsatro.camera.api.command.UpdateHighlightCommand;
import com.obsatro.camera.api.command.UpgradeFirmwareCommand;
import com.obsatro.camera.api.command.UploadEphemerisCommand;
import com.obsatro.camera.api.event.ActionDataEvent;
import com.obsatro.camera.api.event.CameraStatusEvent;
import com.obsatro.camera.api.event.CameraTimeEvent;
import com.obsatro.camera.api.event.CameraTimeSetEvent;
import com.obsatro.camera.api.event.CapabilitiesEvent;
import com.obsatro.camera.api.event.DeleteImagesEvent;
import com.obsatro.camera.api.event.EphemerisUploadCompletedEvent;
import com.obsatro.camera.api.event.ExternalMicStateSetEvent;
import com.obsatro.camera.api.event.FirmwareEvent;
import com.obsatro.camera.api.event.FirmwareUpgradeStatus;
import com.obsatro.camera.api.event.GetImageEvent;
import com.obsatro.camera.api.event.GetImagesEvent;
import com.obsatro.camera.api.event.GetTotalImagesCountEvent;
import com.obsatro.camera.api.event.GpsStateSetEvent;
import com.obsatro.camera.api.event.HighlightRecordingVideoResponse;
import com.obsatro.camera.api.event.HighlightUpdatedEvent;
import com.obsatro.camera.api.event.HighlightsAddedEvent;
import com.obsatro.camera.api.event.HiglightRetrievedEvent;
import com.obsatro.camera.api.event.ImageModeSetEvent;
import com.obsatro.camera.api.event.LicenceEvent;
import com.obsatro.camera.api.event.LogEvent;
import com.obsatro.camera.api.event.RecordingStartedEvent;
import com.obsatro.camera.api.event.RecordingStatusEvent;
import com.obsatro.camera.api.event.RotationSetEvent;
import com.obsatro.camera.api.event.SceneSetEvent;
import com.obsatro.camera.api.event.SettingsEvent;
import com.obsatro.camera.api.event.TagsDeletedEvent;
import com.obsatro.camera.api.event.VideoFileTagsRetrievedEvent;
import com.obsatro.camera.api.event.VideoModeSetEvent;
import com.obsatro.camera.api.event.VideosDeletedEvent;
import com.obsatro.camera.api.event.VideosRetrievedEvent;
import com.obsatro.camera.api.event.ViewfinderStatusEvent;
import com.obsatro.camera.api.model.CameraApiVersion;
import com.obsatro.camera.api.model.Capabilities;
import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.model.Image;
import com.obsatro.camera.api.model.ImageMode;
import com.obsatro.camera.api.model.Scene;
import com.obsatro.camera.api.model.SensorData;
import com.obsatro.camera.api.model.Settings;
import com.obsatro.camera.api.model.Video;
import com.obsatro.camera.api.model.VideoMode;
import com.obsatro.camera.api.model.capability.Framerate;
import com.obsatro.camera.api.model.capability.ImageModeSetting;
import com.obsatro.camera.api.model.capability.Resolution;
import com.obsatro.camera.api.model.capability.Sensor;
import com.obsatro.camera.api.model.capability.VideoModeSetting;
import com.obsatro.camera.api.model.capability.VideoQualitySetting;
import com.obsatro.camera.model.Camera;
import com.obsatro.malibu.model.photo.session.PhotoSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;
import standin.camera.CameraStandIn;
import standin.camera.CameraState;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every camera command, run through CameraRestClient against the camera stand-in, posts its event
 * with the camera's data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraRestClientTest {

    private final List<Object> mEvents = new ArrayList<>();
    private CameraStandIn mStandIn;
    private CameraState mCamera;

    public void onEvent(Object event) {
        synchronized (mEvents) {
            mEvents.add(event);
        }
    }

    @Before
    public void setUp() throws Exception {
        mStandIn = CameraStandIn.start();
        mCamera = mStandIn.getState();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().removeAllStickyEvents();
        mStandIn.stop();
    }

    /**
     * Runs the main looper, where the replies arrive, until an event of the type is posted.
     */
    private <T> T await(Class<T> type) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            synchronized (mEvents) {
                for (Iterator<Object> iterator = mEvents.iterator(); iterator.hasNext(); ) {
                    Object event = iterator.next();
                    if (type.isInstance(event)) {
                        iterator.remove();
                        return type.cast(event);
                    }
                }
            }
            Thread.sleep(5);
        }
        fail("no " + type.getSimpleName());
        return null;
    }

    private CameraRestClient connect() throws InterruptedException {
        final CameraApiVersion[] version = new CameraApiVersion[1];
        CameraApi.Version.getApiVersion(new CameraApiCallback<CameraApiVersion>() {
            @Override
            public void success(CameraApiVersion cameraApiVersion) {
                version[0] = cameraApiVersion;
                EventBus.getDefault().post(cameraApiVersion);
            }

            @Override
            public void error(int statusCode) {
                fail("version error " + statusCode);
            }

            @Override
            public void failure(Throwable t) {
                fail("version failure " + t);
            }
        });
        await(CameraApiVersion.class);
        assertEquals("1", version[0].getVersion());
        return new CameraRestClient(new Camera().getBaseUrl(), version[0]);
    }

    private <T> T run(CameraRestClient client, AbstractCameraCommand<?> command,
                      Class<T> eventType) throws InterruptedException {
        client.executeCommand(command);
        return await(eventType);
    }

    private static <T extends AbstractCameraApiResponseEvent> T ok(T event) {
        assertEquals(State.OK, event.getState());
        return event;
    }

    private List<Video> videos(CameraRestClient client) throws InterruptedException {
        return new ArrayList<>(ok(run(client, new GetVideosCommand(GetVideosCommand.MAX_VIDEOS_COUNT),
            VideosRetrievedEvent.class)).getVideos());
    }

    @Test
    public void handshakeReadsPostTheCameraData() throws Exception {
        CameraRestClient client = connect();

        CameraStatusEvent status = ok(run(client, new GetCameraStatusCommand(), CameraStatusEvent.class));
        assertEquals(4002, status.getCameraStatus().getBackchannelPort());
        assertEquals(4000, status.getCameraStatus().getViewFinderStreamingPort());
        assertEquals(80, status.getCameraStatus().getBatteryLevelPercentage());
        assertEquals(-1, status.getCameraStatus().getRecordingTime(TimeUnit.SECONDS));
        assertEquals(75, status.getCameraStatus().getGnssStrengthPct());
        assertTrue(status.getCameraStatus().getRemainingTime() > 0);
        assertNotNull(EventBus.getDefault().getStickyEvent(CameraStatusEvent.class));

        CameraTimeEvent time = ok(run(client, new GetCameraTimeCommand(), CameraTimeEvent.class));
        assertTrue(Math.abs(time.getCameraTime().getDate().getTime() - System.currentTimeMillis()) < 5000);

        FirmwareEvent firmware = ok(run(client, new GetFirmwareCommand(), FirmwareEvent.class));
        assertEquals("1.2.3.4", firmware.getFirmware().getCurrent());
        assertEquals(4, firmware.getFirmware().getBuild());
        assertEquals(0, firmware.getFirmware().getPendingMajor());

        Settings settings = ok(run(client, new GetSettingsCommand(), SettingsEvent.class)).getSettings();
        assertEquals("SNA1B00417", settings.getCameraSettings().getCameraSerialNumber());
        assertTrue(settings.getCameraSettings().isGpsEnabled());
        assertFalse(settings.getCameraSettings().isExternalMicEnabled());
        assertTrue(settings.getCameraSettings().isSettingSupported(2));
        assertEquals(Video.Mode.NORMAL, settings.getVideoMode().getMode());
        assertEquals(Resolution.RES_FHD, settings.getVideoMode().getResolution());
        assertEquals(Framerate.FPS_30, settings.getVideoMode().getFramerate());
        assertNull(settings.getImageMode());
        assertEquals(Scene.Mode.AUTO, settings.getSceneSettings().getSceneMode());

        Capabilities capabilities = ok(run(client, new GetCapabilitiesCommand(), CapabilitiesEvent.class)).getCapabilities();
        List<VideoModeSetting> slowMotion = capabilities.getVideoCapabilities().getSettings(Video.Mode.SLOW_MOTION);
        assertEquals(Resolution.RES_HD, slowMotion.get(1).getResolution());
        assertEquals(Arrays.asList(2, 4), slowMotion.get(1).getSlowMotionFactors());
        assertEquals(Arrays.asList(1, 2, 5, 10, 30, 60),
            capabilities.getVideoCapabilities().getSettings(Video.Mode.TIME_LAPSE).get(0).getIntervals());
        assertEquals(10, capabilities.getImageCapabilities().getModeSettings(Image.Mode.BURST).get(0).getCount());
        assertEquals(4, capabilities.getSceneCapabilities().getSceneSettings().size());
        assertEquals(Arrays.asList(new VideoQualitySetting(Resolution.RES_HD, Framerate.FPS_30),
            new VideoQualitySetting(Resolution.RES_WVGA, Framerate.FPS_30)),
            capabilities.getTranscodingCapabilities().getPossibleOutputVideoQualitySettings(
                new VideoQualitySetting(Resolution.RES_FHD, Framerate.FPS_30)));

        LicenceEvent licence = ok(run(client, new GetCameraLicenseCommand(), LicenceEvent.class));
        assertTrue(new String(licence.getCameraLicenseFile().getBytes(), StandardCharsets.UTF_8).contains("<html>"));
    }

    @Test
    public void settersChangeWhatTheNextReadShows() throws Exception {
        CameraRestClient client = connect();
        assertFalse(ok(run(client, new SetGpsStatusCommand(false), GpsStateSetEvent.class)).isEnabled());
        assertTrue(ok(run(client, new SetRotationCommand(true), RotationSetEvent.class)).isEnabled());
        assertTrue(ok(run(client, new SetExternalMicStateCommand(true), ExternalMicStateSetEvent.class)).isEnabled());
        final Scene night = new Scene() {
            @Override
            public Mode getSceneMode() {
                return Mode.NIGHT;
            }
        };
        ok(run(client, new SetSceneCommand(night), SceneSetEvent.class));
        VideoMode slowMotion = new VideoMode() {
            public Video.Mode getMode() { return Video.Mode.SLOW_MOTION; }
            public Resolution getResolution() { return Resolution.RES_HD; }
            public Framerate getFramerate() { return Framerate.FPS_120; }
            public String getFieldOfView() { return "wide"; }
            public int getIntervalSecs() { return 0; }
            public int getSlowMotionRate() { return 4; }
        };
        assertEquals(slowMotion, ok(run(client, new SetVideoModesCommand(slowMotion), VideoModeSetEvent.class)).getVideoMode());
        Date tenYearsAgo = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3652));
        ok(run(client, new SetCameraTimeCommand(tenYearsAgo), CameraTimeSetEvent.class));

        Settings settings = ok(run(client, new GetSettingsCommand(), SettingsEvent.class)).getSettings();
        assertFalse(settings.getCameraSettings().isGpsEnabled());
        assertTrue(settings.getCameraSettings().isImageRotationEnabled());
        assertTrue(settings.getCameraSettings().isExternalMicEnabled());
        assertEquals(night.getSceneMode(), settings.getSceneSettings().getSceneMode());
        assertEquals(Video.Mode.SLOW_MOTION, settings.getVideoMode().getMode());
        assertEquals(4, settings.getVideoMode().getSlowMotionRate());
        CameraTimeEvent time = ok(run(client, new GetCameraTimeCommand(), CameraTimeEvent.class));
        assertTrue(Math.abs(time.getCameraTime().getDate().getTime() - tenYearsAgo.getTime()) < 5000);

        // a photo mode: switching gives the camera's settings of it; setting one of its offers sticks
        ImageMode burst = ok(run(client, new SwitchToImageModeCommand(Image.Mode.BURST), ImageModeSetEvent.class)).getImageMode();
        assertEquals(Image.Mode.BURST, burst.getMode());
        assertEquals(10, burst.getCount());
        final ImageModeSetting continuous = ok(run(client, new GetCapabilitiesCommand(), CapabilitiesEvent.class))
            .getCapabilities().getImageCapabilities().getModeSettings(Image.Mode.CONTINUOUS).get(1);
        ImageMode continuousMode = new ImageMode() {
            public Image.Mode getMode() { return Image.Mode.CONTINUOUS; }
            public String getResolution() { return continuous.getResolution(); }
            public int getCount() { return continuous.getCount(); }
            public int getDurationSecs() { return continuous.getDurationSecs(); }
            public int getIntervalSecs() { return continuous.getIntervalSecs(); }
        };
        ok(run(client, new SetImageModesCommand(continuousMode), ImageModeSetEvent.class));
        settings = ok(run(client, new GetSettingsCommand(), SettingsEvent.class)).getSettings();
        assertNull(settings.getVideoMode());
        assertEquals("8MP", settings.getImageMode().getResolution());
        assertEquals(5, settings.getImageMode().getIntervalSecs());

        VideoMode switched = ok(run(client, new SwitchToVideoModeCommand(Video.Mode.SLOW_MOTION), VideoModeSetEvent.class))
            .getVideoMode();
        assertEquals(Framerate.FPS_120, switched.getFramerate());
    }

    @Test
    public void imagesPageAsTheCameraHoldsThem() throws Exception {
        CameraRestClient client = connect();
        int total = ok(run(client, new GetTotalImagesCountCommand(), GetTotalImagesCountEvent.class)).getTotal();
        assertEquals(12, total);

        List<Image> images = new ArrayList<>();
        while (images.size() < total) {
            Map<String, String> params = new HashMap<>();
            params.put("sort", "filename");
            params.put("order", "desc");
            params.put("offset", String.valueOf(images.size()));
            params.put("count", "5");
            GetImagesEvent page = ok(run(client, new GetImagesCommand(params), GetImagesEvent.class));
            assertEquals(Math.min(5, total - images.size()), page.getImageList().getImages().size());
            images.addAll(page.getImageList().getImages());
        }
        List<String> names = new ArrayList<>();
        int[] sessionTypes = new int[5];
        for (Image image : images) {
            names.add(image.getPath().substring(image.getPath().lastIndexOf('/') + 1));
            sessionTypes[PhotoSession.getPhotoSessionType(image)]++;
        }
        List<String> sorted = new ArrayList<>(names);
        Collections.sort(sorted, Collections.reverseOrder());
        assertEquals(sorted, names);
        assertArrayEquals(new int[] {0, 3, 0, 5, 4}, sessionTypes);
        assertEquals("001", PhotoSession.getSessionNumber(3, images.get(3)));

        GetImageEvent single = ok(run(client, new GetImageCommand(images.get(0).getFileIdentifier()), GetImageEvent.class));
        assertEquals(images.get(0), single.getImage());
        assertEquals("images/" + images.get(0).getFileIdentifier() + "/thumb", single.getImage().getThumbnailUrl());

        DeleteImagesEvent deleted = run(client, new DeleteImagesCommand(images.subList(0, 2)), DeleteImagesEvent.class);
        assertEquals(2, deleted.getEvents().size());
        assertTrue(deleted.getEvents().get(1).isSuccessful());
        assertEquals(10, ok(run(client, new GetTotalImagesCountCommand(), GetTotalImagesCountEvent.class)).getTotal());
    }

    @Test
    public void highlightsAreAddedUpdatedAndDeleted() throws Exception {
        CameraRestClient client = connect();
        Video video = videos(client).get(2);
        assertEquals(0, video.getNumberOfHighlights());

        Highlight template = ok(run(client, new GetVideoHighlightsCommand(videos(client).get(0)),
            VideoFileTagsRetrievedEvent.class)).getTagList().get(0);
        assertEquals(Highlight.Type.TAG_MAX_SPEED, template.getHighlightType());
        template.setStartSecs(20);
        template.setOffsetSecs(22);
        HighlightsAddedEvent added = ok(run(client, new AddHighlightsCommand(video, Collections.singletonList(template)),
            HighlightsAddedEvent.class));
        Highlight created = added.getHighlights().get(0);
        assertEquals(video, created.getVideo());
        assertEquals(20, created.getStartSecs(), 0.001);

        created.setDurationSecs(10);
        ok(run(client, new UpdateHighlightCommand(created), HighlightUpdatedEvent.class));
        Highlight read = ok(run(client, new GetHighlightCommand(video, created.getId()), HiglightRetrievedEvent.class))
            .getHighlight();
        assertEquals(30, read.getEndSecs(), 0.001);
        assertEquals("videos/" + video.getVideoId() + "/tags/" + created.getId() + "/thumb/", read.getThumbnailUrl());

        ActionDataEvent actionData = ok(run(client, new GetHighlightActionDataCommand(video.getVideoId(), created.getId()),
            ActionDataEvent.class));
        List<SensorData> samples = actionData.getSensorData().getSensorDataList();
        assertEquals(10, samples.size());
        assertEquals(20000, samples.get(0).getOffsetMillisecs());
        assertTrue(samples.get(0).getGps().get(0).getMode().isValidForData());
        assertEquals(3, samples.get(0).getAccelerometer().get(0).size());
        ActionDataEvent gnssOnly = ok(run(client, new GetVideoActionDataCommand(video.getVideoId(), 5, 2, Sensor.GNSS),
            ActionDataEvent.class));
        assertEquals(2, gnssOnly.getSensorData().getSensorDataList().size());
        assertNull(gnssOnly.getSensorData().getSensorDataList().get(0).getHeartRate());

        TagsDeletedEvent deleted = run(client, new DeleteHighlightsCommand(new ArrayList<>(Arrays.asList(created, created))),
            TagsDeletedEvent.class);
        assertEquals(State.OK, deleted.getEvents().get(0).getState());
        assertEquals(404, deleted.getEvents().get(1).getResponseCode());
        assertEquals(0, videos(client).get(2).getNumberOfHighlights());
    }

    @Test
    public void recordingMakesAVideoAndBusyOrUnknownRepliesAreErrors() throws Exception {
        CameraRestClient client = connect();
        assertTrue(ok(run(client, new StartRecordingCommand(), RecordingStartedEvent.class)).getRecordingStatus().isRecording());
        ok(run(client, new TagRecordingVideoCommand(), HighlightRecordingVideoResponse.class));
        RecordingStartedEvent again = run(client, new StartRecordingCommand(), RecordingStartedEvent.class);
        assertEquals(State.ERROR, again.getState());
        assertEquals(409, again.getResponseCode());
        assertEquals(409, run(client, new SetGpsStatusCommand(false), GpsStateSetEvent.class).getResponseCode());
        assertTrue(ok(run(client, new GetCameraStatusCommand(), CameraStatusEvent.class)).getCameraStatus().isRecording());
        assertFalse(ok(run(client, new StopRecordingCommand(), RecordingStatusEvent.class)).getRecordingStatus().isRecording());

        List<Video> videos = videos(client);
        assertEquals(5, videos.size());
        assertEquals(1, videos.get(4).getNumberOfHighlights());
        assertEquals(Video.Mode.NORMAL, videos.get(4).getMode());
        assertTrue(ok(run(client, new GetLogCommand(), LogEvent.class)).getLog().getBytes().length > 0);

        VideosDeletedEvent deleted = run(client, new DeleteVideosCommand(new ArrayList<>(videos.subList(3, 5))),
            VideosDeletedEvent.class);
        assertTrue(deleted.getEvents().get(1).isSuccessful());
        assertEquals(videos.get(4), deleted.getEvents().get(1).getDeletedVideoFile());
        VideoFileTagsRetrievedEvent unknown = run(client, new GetVideoHighlightsCommand(videos.get(4)),
            VideoFileTagsRetrievedEvent.class);
        assertEquals(State.ERROR, unknown.getState());
        assertEquals(404, unknown.getResponseCode());

        // the viewfinder: a second start is refused as busy, and still tells that it streams
        assertTrue(ok(run(client, new StartViewfinderCommand(4000), ViewfinderStatusEvent.class)).getViewfinderStatusObject().isActive());
        ViewfinderStatusEvent busy = run(client, new StartViewfinderCommand(4000), ViewfinderStatusEvent.class);
        assertEquals(409, busy.getResponseCode());
        assertTrue(busy.getViewfinderStatusObject().isActive());
        assertEquals(4000, mCamera.getViewfinderPort());
        assertFalse(ok(run(client, new StopViewfinderCommand(), ViewfinderStatusEvent.class)).getViewfinderStatusObject().isActive());
    }

    @Test
    public void uploadsReachTheCamera() throws Exception {
        CameraRestClient client = connect();
        File file = File.createTempFile("upload", ".bin");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        ok(run(client, new UpgradeFirmwareCommand(file), FirmwareUpgradeStatus.class));
        assertEquals(5, ok(run(client, new GetFirmwareCommand(), FirmwareEvent.class)).getFirmware().getPendingBuild());
        assertEquals(1, ok(run(client, new UploadEphemerisCommand(file, 1), EphemerisUploadCompletedEvent.class))
            .getEphemerisType());
        assertArrayEquals(new byte[] {1, 2, 3}, mCamera.getEphemeris("glonass"));
        file.delete();
    }

    @Test
    public void anOlderCameraAnswersNotSupported() throws Exception {
        mCamera.setRevision(0);
        CameraRestClient client = connect();
        CameraTimeEvent time = run(client, new GetCameraTimeCommand(), CameraTimeEvent.class);
        assertFalse(time.isSupported());
        assertEquals(-1, time.getResponseCode());
        assertEquals(State.NOT_SUPPORTED,
            run(client, new SetExternalMicStateCommand(true), ExternalMicStateSetEvent.class).getState());
        Settings settings = ok(run(client, new GetSettingsCommand(), SettingsEvent.class)).getSettings();
        try {
            settings.getSceneSettings();
            fail("scene of an older camera");
        } catch (NotSupportedException expected) {
            // an older camera has no scenes
        }
        try {
            settings.getCameraSettings().isExternalMicEnabled();
            fail("external microphone of an older camera");
        } catch (NotSupportedException expected) {
            // nor an external microphone
        }
    }
}
