/*
 * Runs the whole story path against the camera started by CameraStandIn. setUp probes the codecs,
 * then discovers and connects to the camera over the default EventBus. share() then fetches
 * highlights and sensor data, builds a session with a speed overlay and an outro, posts a sticky
 * CreateMyStoryEvent and creates MyStoryCreatorService. Every posted event is collected in
 * mEvents, and await drives the main looper until a matching event arrives and removes it. The
 * three tests cover a finished story, a merge whose outro file has vanished, and a cancel while
 * merging.
 */
package com.obsatro.malibu.mystory.creator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.obsatro.camera.CameraService;
import com.obsatro.camera.CameraSession;
import com.obsatro.camera.CameraState;
import com.obsatro.camera.api.command.GetHighlightActionDataCommand;
import com.obsatro.camera.api.event.ActionDataEvent;
import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.model.TranscodingCapabilities;
import com.obsatro.camera.api.model.capability.VideoQualitySetting;
import com.obsatro.camera.command.GetCameraContentCommand;
import com.obsatro.camera.connection.CameraConnectionCommand;
import com.obsatro.camera.connection.CameraConnectionCommandType;
import com.obsatro.camera.discovery.CameraDiscoveryCommand;
import com.obsatro.camera.event.CameraHighlights;
import com.obsatro.camera.event.CameraStateChangedEvent;
import com.obsatro.camera.event.MyStoryCreationEvent;
import com.obsatro.camera.event.MyStoryCreationProcessingEvent;
import com.obsatro.camera.model.Camera;
import com.obsatro.malibu.mediakit.model.BasicTranscodingOptions;
import com.obsatro.malibu.mediakit.model.DeviceTranscodingOptions;
import com.obsatro.malibu.mediakit.model.ExtendedTranscodingOptions;
import com.obsatro.malibu.mediakit.model.TranscodingOption;
import com.obsatro.malibu.mediakit.model.VideoQuality;
import com.obsatro.malibu.mediakit.transcoder.render.OverlayTextureRender;
import com.obsatro.malibu.mediakit.utils.DeviceTranscodingUtil;
import com.obsatro.malibu.mystory.MyStoryUtil;
import com.obsatro.malibu.mystory.creator.overlay.OverlayFactory;
import com.obsatro.malibu.mystory.creator.video.MyStoryCreationException;
import com.obsatro.malibu.mystory.event.CancelMyStoryCreationEvent;
import com.obsatro.malibu.mystory.event.CreateMyStoryEvent;
import com.obsatro.malibu.mystory.session.MyStorySession;
import com.obsatro.malibu.mystory.session.MyStorySessionItem;
import com.obsatro.malibu.transcode.DeviceTranscodingSharedPreferences;
import com.obsatro.malibu.util.MalibuSharedPreferences;
import com.obsatro.util.security.SecureSharedPreferences;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import standin.camera.CameraStandIn;

/**
 * The story's highlight clips are downloaded from the camera, merged with their overlays and
 * the outro into one video under DCIM, which MyStoryCreationEvent names; a failed merge is an error,
 * and a story cancelled while it is merged leaves no video.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MyStoryCreatorServiceTest {
    /**
     * Every event posted on the default bus, in arrival order; it is locked on itself because
     * await reads it while posts may come from other threads.
     */
    private final List<Object> mEvents = new ArrayList<>();
    private Application mApplication;
    private CameraStandIn mStandIn;
    private ServiceController<CameraService> mCameraService;
    private ServiceController<MyStoryCreatorService> mMyStoryCreatorService;
    private File mMyStoryFolder;

    /**
     * EventBus finds this method by its name, and the Object parameter makes it receive every
     * event type.
     */
    public void onEvent(Object event) {
        synchronized (mEvents) {
            mEvents.add(event);
        }
    }

    @Before
    public void setUp() throws Exception {
        mApplication = RuntimeEnvironment.getApplication();
        SecureSharedPreferences.init(mApplication);
        // Mounted storage, with 1000000 blocks free and available on both data and external
        // storage, lets the story's storage queries see room.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (File storage : new File[] {Environment.getDataDirectory(), Environment.getExternalStorageDirectory()}) {
            ShadowStatFs.registerStats(storage, 1000000, 1000000, 1000000);
        }
        // The app's start probes the phone's codecs
        ArrayList<TranscodingOption> options = DeviceTranscodingUtil.getAvailableDeviceTranscodingOptions(new BasicTranscodingOptions());
        // Basic and extended options go into one list, from which share() later picks the best
        // option for the outro.
        options.addAll(DeviceTranscodingUtil.getAvailableDeviceTranscodingOptions(new ExtendedTranscodingOptions()));
        DeviceTranscodingSharedPreferences.setDeviceTranscodingOptions(new DeviceTranscodingOptions(options));
        // Expected story folder: DCIM plus the service's private suffix constant, read by
        // reflection.
        mMyStoryFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                ReflectionHelpers.<String>getStaticField(MyStoryCreatorService.class, "MY_STORY_FOLDER_SUFFIX"));

        mStandIn = CameraStandIn.start();
        EventBus.getDefault().register(this);
        mCameraService = Robolectric.buildService(CameraService.class).create();
        EventBus.getDefault().post(CameraDiscoveryCommand.START);
        // The first posted Collection is the discovery result, and its first camera is used.
        Camera camera = (Camera) await(Collection.class, cameras -> true).iterator().next();
        EventBus.getDefault().post(CameraDiscoveryCommand.STOP);
        // Connecting needs the PIN held in CameraStandIn's state.
        camera.setPreSharedKey(mStandIn.getState().getPin());
        CameraConnectionCommand connect = new CameraConnectionCommand(CameraConnectionCommandType.CONNECT);
        connect.setCamera(camera);
        // Posted sticky so the command stays available on the bus after posting.
        EventBus.getDefault().postSticky(connect);
        // setUp returns only once the camera reports CONNECTED, or fails after await's 30 s limit.
        await(CameraStateChangedEvent.class, event -> event.getNewState() == CameraState.CONNECTED);
    }

    @After
    public void tearDown() {
        // As Android does after the service stops itself
        mMyStoryCreatorService.destroy();
        mCameraService.destroy();
        EventBus.getDefault().unregister(this);
        // Sticky events such as the connect command and CreateMyStoryEvent would otherwise remain
        // on the shared default bus for the next test.
        EventBus.getDefault().removeAllStickyEvents();
        mStandIn.stop();
    }

    /**
     * Runs the main looper until an event of the type that passes the test is posted.
     */
    private <T> T await(Class<T> type, Predicate<T> test) throws InterruptedException {
        // 30 s deadline, checked once per pass of the loop.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Runs tasks queued on the main looper, where bus posts and AsyncTask results made on
            // the main thread are delivered.
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (mEvents) {
                for (Iterator<Object> iterator = mEvents.iterator(); iterator.hasNext(); ) {
                    Object event = iterator.next();
                    if (type.isInstance(event) && test.test(type.cast(event))) {
                        // The match is removed so a later await for the same type waits for a new
                        // event; events that don't match stay for later calls.
                        iterator.remove();
                        return type.cast(event);
                    }
                }
            }
            // The short sleep gives background threads time to post.
            Thread.sleep(5);
        }
        fail("no " + type.getSimpleName());
        // fail throws, so this return only satisfies the compiler.
        return null;
    }

    /**
     * The user's story of the first video's two highlights with the speed overlay, shared as
     * MyStoryFragment shares it: outro, service started, CreateMyStoryEvent posted.
     */
    private void share(MyStorySession session) throws InterruptedException {
        EventBus.getDefault().post(new GetCameraContentCommand());
        // Waits for a highlights event that has at least one video's highlights.
        CameraHighlights highlights = await(CameraHighlights.class, event -> !event.getVideoHighlightsMap().isEmpty());
        // Only the first video's highlights, in the map's iteration order, make up the story.
        for (Highlight highlight : highlights.getVideoHighlightsMap().values().iterator().next()) {
            session.addHighlight(highlight, true);
            EventBus.getDefault().post(new GetHighlightActionDataCommand(highlight.getVideo().getVideoId(), highlight.getId()));
            // Action data is matched to its highlight by tag id equal to the highlight id, and its
            // sensor data is stored on the highlight before the overlays are built.
            highlight.setSensorDataCollection(await(ActionDataEvent.class, event -> event.getTagId().equals(highlight.getId())).getSensorData());
        }
        // Only item 0 shows the speed overlay, at bottom left, and the session holds one render
        // for that overlay type.
        session.getItem(0).setOverlayTypeForPosition(OverlayFactory.SPEED_OVERLAY, OverlayTextureRender.BOTTOM_LEFT);
        session.addOverlayRender(OverlayFactory.SPEED_OVERLAY,
                OverlayFactory.createOverlayTextureRender(OverlayFactory.SPEED_OVERLAY, mApplication, OverlayTextureRender.BOTTOM_LEFT, session));
        // Every item gets its own speed data provider built from its own highlight.
        for (MyStorySessionItem item : session.getMyStoryItemList()) {
            item.setOverlayDataProviderForType(OverlayFactory.SPEED_OVERLAY,
                    OverlayFactory.createOverlayDataProvider(mApplication, OverlayFactory.SPEED_OVERLAY, item.getHighlight(), session));
        }

        // The outro's quality is derived in steps: the optimal setting for the items, then a
        // VideoQuality from its width, height and frame rate, then the output quality of the
        // device's best option; the story test expects this to give the 1080p outro.
        TranscodingCapabilities capabilities = CameraSession.getCapabilities().getTranscodingCapabilities();
        VideoQualitySetting optimal = MyStoryUtil.getOptimalVideoQualitySetting(session.getMyStoryItemList(),
                capabilities.getInputOutputVideoQualitySettingMultimap());
        VideoQuality quality = VideoQuality.getVideoQuality(optimal.getResolution().getWidthPx(),
                optimal.getResolution().getHeightPx(), optimal.getFramerate().intValue());
        session.setOutroFilePath(MyStoryUtil.getOutroFilePath(DeviceTranscodingUtil.getBestTranscodingOption(
                DeviceTranscodingSharedPreferences.getDeviceTranscodingOptions().getTranscodingOptions(), quality).getOutputVideoQuality(), mApplication));
        // Posted sticky before the service exists, so the event is still held on the bus when the
        // service is created.
        EventBus.getDefault().postSticky(new CreateMyStoryEvent(session, capabilities.getInputOutputVideoQualitySettingMultimap(),
                MalibuSharedPreferences.getPrefferedVideoExportQualitySetting()));
        // create() runs the service's onCreate; the service then runs on its own until it reports
        // a result.
        mMyStoryCreatorService = Robolectric.buildService(MyStoryCreatorService.class).create();
    }

    @Test
    public void mergesTheDownloadedClipsWithOverlaysAndOutroIntoTheStory() throws Exception {
        MyStorySession session = new MyStorySession();
        share(session);

        // Waits for the final event, success or failure; a failure leaves the path null and
        // assertNotNull then fails.
        String path = await(MyStoryCreationEvent.class, event -> event.getVideoPath() != null || event.getException() != null).getVideoPath();
        assertNotNull(path);
        assertEquals(mMyStoryFolder, new File(path).getParentFile());
        // The samples' labels are ASCII, so the file can be searched as UTF-8 text.
        String story = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        // Both clips at 1080p30 in story order, then the 1080p outro
        String first = session.getItem(0).getHighlight().getVideo().getVideoId() + "/" + session.getItem(0).getHighlight().getId() + " video ";
        String second = session.getItem(1).getHighlight().getVideo().getVideoId() + "/" + session.getItem(1).getHighlight().getId() + " video ";
        // The first clip must be present and come before the second.
        assertTrue(story.indexOf(first) >= 0 && story.indexOf(first) < story.indexOf(second));
        assertTrue(story.indexOf(second) < story.indexOf("outro1080-v0"));
        // The service stopped itself after finishing, and tearDown's destroy() stands in for
        // Android's part.
        assertTrue(shadowOf(mMyStoryCreatorService.get()).isStoppedBySelf());
    }

    @Test
    public void aFailedMergeIsReportedAsAnError() throws Exception {
        MyStorySession session = new MyStorySession();
        share(session);
        // The outro's copy is gone by the time the clips are merged
        assertTrue(new File(session.getOutroFilePath()).delete());

        // Waits for whichever final event comes first, as in the success test.
        MyStoryCreationEvent result = await(MyStoryCreationEvent.class, event -> event.getVideoPath() != null || event.getException() != null);
        assertTrue(result.getException() instanceof MyStoryCreationException);
        // Passes if the story folder is absent or empty.
        assertFalse(mMyStoryFolder.exists() && mMyStoryFolder.list().length > 0);
    }

    @Test
    public void aStoryCancelledWhileMergedLeavesNoVideo() throws Exception {
        share(new MyStorySession());
        // A determinate progress event means the merge is under way, so the cancel below arrives
        // mid-merge.
        await(MyStoryCreationProcessingEvent.class, event -> !event.isIsIndeterminate());

        // As the progress dialog's cancel button does
        EventBus.getDefault().post(new CancelMyStoryCreationEvent());

        // The service's private merge task, read by reflection so its end can be watched.
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(mMyStoryCreatorService.get(), "mVideoCombineTask");
        long end = System.currentTimeMillis() + 30000;
        // Idling the main looper lets the task's completion callbacks run there; the loop stops at
        // FINISHED or after 30 s.
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        // A cancelled merge must leave the story folder absent or empty.
        assertFalse(mMyStoryFolder.exists() && mMyStoryFolder.list().length > 0);
    }
}
