package com.obsatro.camera;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.CameraRestClient;
import com.obsatro.camera.api.command.GetVideoHighlightsCommand;
import com.obsatro.camera.api.command.GetVideosCommand;
import com.obsatro.camera.api.command.StartViewfinderCommand;
import com.obsatro.camera.api.command.StopViewfinderCommand;
import com.obsatro.camera.api.event.PreviewStartedEvent;
import com.obsatro.camera.api.event.VideoFileTagsRetrievedEvent;
import com.obsatro.camera.api.event.VideosRetrievedEvent;
import com.obsatro.camera.api.event.ViewfinderStatusEvent;
import com.obsatro.camera.api.model.CameraApiVersion;
import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.model.Playable;
import com.obsatro.camera.api.model.Video;
import com.obsatro.camera.model.Camera;
import com.obsatro.camera.preview.MalibuPreviewApiClient;
import com.obsatro.camera.preview.OnPreviewVideoListener;
import com.obsatro.camera.preview.PreviewVideo;
import com.obsatro.camera.video.AbstractVideoGLSurfaceView;
import com.obsatro.camera.viewfinder.Viewfinder;
import com.obsatro.camera.viewfinder.ViewfinderGLSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import standin.camera.CameraStandIn;
import standin.camera.CameraState;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera's two picture streams, from the camera stand-in to the app's receivers: the live
 * viewfinder with the recording time, and the preview of highlights played through PreviewVideo.
 * Commands go over the event bus to the REST client, as CameraService sends them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraStreamsTest {

    private final List<Object> mEvents = new ArrayList<>();
    private CameraStandIn mStandIn;
    private CameraState mCamera;
    private CameraRestClient mClient;
    private PreviewVideo mPreviewVideo;

    public void onEvent(AbstractCameraCommand<?> command) {
        mClient.executeCommand(command);
    }

    public void onEvent(Object event) {
        synchronized (mEvents) {
            mEvents.add(event);
        }
    }

    /** As the library screen does. */
    public void onEvent(PreviewStartedEvent previewStartedEvent) {
        EventBus.getDefault().removeStickyEvent(previewStartedEvent);
        mPreviewVideo.onCameraPreviewStarted(previewStartedEvent.isSuccessful());
    }

    @Before
    public void setUp() throws Exception {
        mStandIn = CameraStandIn.start();
        mCamera = mStandIn.getState();
        mClient = new CameraRestClient(new Camera().getBaseUrl(),
            new Gson().fromJson("{\"version\": \"1\", \"revision\": \"1\"}", CameraApiVersion.class));
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().removeAllStickyEvents();
        mStandIn.stop();
    }

    /**
     * Runs the main looper, where replies and listeners are told, until the condition holds.
     */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(5);
        }
        fail("timed out");
    }

    private <T> T post(Object command, final Class<T> eventType) throws Exception {
        EventBus.getDefault().post(command);
        final Object[] found = new Object[1];
        waitUntil(() -> {
            synchronized (mEvents) {
                for (Iterator<Object> iterator = mEvents.iterator(); iterator.hasNext(); ) {
                    Object event = iterator.next();
                    if (eventType.isInstance(event)) {
                        iterator.remove();
                        found[0] = event;
                        return true;
                    }
                }
            }
            return false;
        });
        return eventType.cast(found[0]);
    }

    private static void assertFrame(byte[] jpeg) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(320, bitmap.getWidth());
        assertEquals(180, bitmap.getHeight());
    }

    @Test
    public void viewfinderHandsOnTheCameraFramesWithTheRecordingTime() throws Exception {
        final List<Float> times = Collections.synchronizedList(new ArrayList<Float>());
        final List<byte[]> images = Collections.synchronizedList(new ArrayList<byte[]>());
        Viewfinder viewfinder = new Viewfinder();
        viewfinder.setPort(0);
        viewfinder.setOnImageReceivedListener((timeSecs, image) -> {
            times.add(timeSecs);
            images.add(image);
        });
        assertTrue(viewfinder.start());
        assertTrue(viewfinder.getPort() > 0);

        assertTrue(post(new StartViewfinderCommand(viewfinder.getPort()), ViewfinderStatusEvent.class)
            .getViewfinderStatusObject().isActive());
        waitUntil(() -> images.size() >= 3);
        assertEquals(0f, times.get(0), 0f);
        assertFrame(images.get(0));

        mCamera.startRecording();
        waitUntil(() -> times.get(times.size() - 1) >= 0.3f);
        assertFrame(images.get(images.size() - 1));

        viewfinder.stop();
        assertFalse(viewfinder.isRunning());
        assertFalse(post(new StopViewfinderCommand(), ViewfinderStatusEvent.class).getViewfinderStatusObject().isActive());
        assertFalse(mCamera.isViewfinderActive());
    }

    @Test
    public void previewPlaysTheAskedHighlightsInOrderThenStops() throws Exception {
        // two short highlights of the first video, at 9 s and 27 s
        Map<String, Object> shortClip = Collections.<String, Object>singletonMap("duration_secs", 0.3);
        mCamera.updateHighlight("V0001", "T1", shortClip);
        mCamera.updateHighlight("V0001", "T2", shortClip);
        Video video = null;
        for (Video each : post(new GetVideosCommand(GetVideosCommand.MAX_VIDEOS_COUNT), VideosRetrievedEvent.class)
            .getVideos()) {
            if (each.getVideoId().equals("V0001")) {
                video = each;
            }
        }
        List<Highlight> highlights = post(new GetVideoHighlightsCommand(video), VideoFileTagsRetrievedEvent.class)
            .getTagList();

        final List<String> told = Collections.synchronizedList(new ArrayList<String>());
        final List<Integer> pts = Collections.synchronizedList(new ArrayList<Integer>());
        final List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());
        final List<Float> aspectRatios = new ArrayList<>();
        ViewfinderGLSurfaceView surface = new ViewfinderGLSurfaceView(RuntimeEnvironment.getApplication());
        surface.setOnViewFinderChangedListener(new AbstractVideoGLSurfaceView.OnViewfinderChangedListener() {
            @Override
            public void onViewfinderResize(float newAspectRatio) {
                aspectRatios.add(newAspectRatio);
            }
        });
        mPreviewVideo = new PreviewVideo(new MalibuPreviewApiClient(), surface, new OnPreviewVideoListener() {
            @Override
            public void onPreviewStarted(int startMillis) {
                told.add("started " + startMillis);
            }

            @Override
            public void onTotalLengthSet(int millis) {
                told.add("length " + millis);
            }

            @Override
            public void onPreviewTimeProgress(int millis) {
                told.add(String.valueOf(millis));
            }

            @Override
            public void onEndReceived() {
                told.add("end");
            }
        }) {
            @Override
            public void processFrameData(byte[] frameData, int framePts, boolean isFirstFrame) {
                frames.add(frameData);
                pts.add(framePts);
                super.processFrameData(frameData, framePts, isFirstFrame);
            }
        };

        mPreviewVideo.preparePreview(highlights.toArray(new Playable[0]));
        mPreviewVideo.startPreview();
        assertTrue(mPreviewVideo.isPreviewActive());
        waitUntil(() -> told.contains("end"));
        assertEquals(Arrays.asList(9000, 9100, 9200, 27000, 27100, 27200), pts);
        assertEquals(Arrays.asList("length 600", "started 0", "0", "100", "200", "started 300", "300", "400", "500",
            "end"), told);
        assertFrame(frames.get(5));
        assertFalse(mPreviewVideo.isPreviewActive());
        waitUntil(() -> mCamera.getPreview() == null && aspectRatios.size() == 1);
        assertEquals(16f / 9, aspectRatios.get(0), 0.01f);

        // a stretch of the original video, stopped while it plays
        mPreviewVideo.preparePreview(new Playable[]{video});
        mPreviewVideo.seekPreview(2f, 30f);
        waitUntil(() -> pts.size() >= 8);
        assertEquals(Arrays.asList(2000, 2100), pts.subList(6, 8));
        assertEquals("V0001", ((Map<?, ?>) mCamera.getPreview()).get("video_id"));
        mPreviewVideo.stopPreview();
        assertFalse(mPreviewVideo.isPreviewActive());
        waitUntil(() -> mCamera.getPreview() == null);
        Thread.sleep(200);
        int played = pts.size();
        Thread.sleep(300);
        assertEquals(played, pts.size());
    }
}
