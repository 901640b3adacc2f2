/*
 * Drives CameraService through the default EventBus inside a Robolectric process: setUp starts
 * CameraStandIn and creates the service, each test posts commands and waits for the events the
 * service posts back, and tearDown undoes all of it. Every event posted on the bus lands in
 * mEvents through onEvent. await drains matching events from that list while idling the main
 * looper, so work queued there gets delivered. connected() must run before any command that needs
 * a session, and it leaves mEvents empty so later waits only see events from the test itself.
 */
package com.obsatro.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import com.obsatro.camera.api.command.StartRecordingCommand;
import com.obsatro.camera.api.command.StopRecordingCommand;
import com.obsatro.camera.api.download.events.CancelDownloadEvent;
import com.obsatro.camera.api.download.events.DownloadCameraFilesEvent;
import com.obsatro.camera.api.download.events.DownloadTaskCompleteEvent;
import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.model.Image;
import com.obsatro.camera.api.model.Video;
import com.obsatro.camera.api.model.capability.Framerate;
import com.obsatro.camera.api.model.capability.Resolution;
import com.obsatro.camera.api.notification.event.RecordingStartedNotificationEvent;
import com.obsatro.camera.api.notification.model.RecordingStoppedNotification;
import com.obsatro.camera.api.notification.model.TranscodingProgressNotification;
import com.obsatro.camera.command.GetCameraContentCommand;
import com.obsatro.camera.command.GetCameraPhotosCommand;
import com.obsatro.camera.command.GetHighlightsCountCommand;
import com.obsatro.camera.command.GetPhotosCountCommand;
import com.obsatro.camera.command.GetVideosCountCommand;
import com.obsatro.camera.connection.CameraConnectionCommand;
import com.obsatro.camera.connection.CameraConnectionCommandType;
import com.obsatro.camera.discovery.CameraDiscoveryCommand;
import com.obsatro.camera.event.CameraHighlights;
import com.obsatro.camera.event.CameraPhotos;
import com.obsatro.camera.event.CameraStateChangedEvent;
import com.obsatro.camera.event.CameraVideos;
import com.obsatro.camera.event.HighlightsCountEvent;
import com.obsatro.camera.event.PhotosCountEvent;
import com.obsatro.camera.event.VideosCountEvent;
import com.obsatro.camera.model.Camera;
import com.obsatro.camera.util.ImageLoader;
import com.obsatro.util.security.SecureSharedPreferences;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import standin.camera.CameraStandIn;

/**
 * CameraService's rules against the camera stand-in, on the phone's Wi-Fi radio: the camera's
 * network bound while connected, the back channel's notifications, content sync across pages,
 * thumbnails, and a highlight's download while the camera transcodes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraServiceTest {
    /**
     * Read from the camera.pin system property, with the literal as the value when the property is
     * unset; connected() gives it to the camera as its pre-shared key.
     */
    private static final String PIN = System.getProperty("camera.pin", "12345678");

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards; download() aims every
     * download at its root, so one test's files never meet another's.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Events in arrival order, locked on every access because onEvent and await can run on
     * different threads.
     */
    private final List<Object> mEvents = new ArrayList<>();
    private Application mApplication;
    private CameraStandIn mStandIn;
    private ServiceController<CameraService> mService;
    /**
     * Filled in by the Picasso target's callback; the wait loop in the content test polls it until
     * it is no longer null.
     */
    private Bitmap mThumbnail;
    /** Picasso holds its targets weakly. */
    private Target mThumbnailTarget;

    /**
     * greenrobot EventBus delivers to methods named onEvent by parameter type, so an Object
     * parameter matches every posted event whatever its class.
     */
    public void onEvent(Object event) {
        synchronized (mEvents) {
            mEvents.add(event);
        }
    }

    @Before
    public void setUp() throws Exception {
        mApplication = RuntimeEnvironment.getApplication();
        // The preferences are initialised with the application before the service is built below,
        // and setUp keeps that order.
        SecureSharedPreferences.init(mApplication);
        // the phone's storage, which the downloads check
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both the internal data directory and external storage report 1,000,000 blocks in total,
        // free and available, so any free-space check made before a download sees ample room.
        for (File storage : new File[] {Environment.getDataDirectory(), Environment.getExternalStorageDirectory()}) {
            ShadowStatFs.registerStats(storage, 1000000, 1000000, 1000000);
        }
        mStandIn = CameraStandIn.start();
        // Registering before the service is created means events the service posts during onCreate
        // are captured as well.
        EventBus.getDefault().register(this);
        // Only onCreate runs; the tests reach the service through bus events rather than by
        // starting it with an intent.
        mService = Robolectric.buildService(CameraService.class).create();
    }

    @After
    public void tearDown() {
        // The service is destroyed while this test is still subscribed, so events it posts on
        // shutdown go to a live subscriber. Sticky events are then cleared because the default bus
        // is process-wide and would otherwise carry a connect command or camera state into the
        // next test.
        mService.destroy();
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().removeAllStickyEvents();
        mStandIn.stop();
    }

    /**
     * Runs the main looper until an event of the type that passes the test is posted.
     */
    private <T> T await(Class<T> type, Predicate<T> test) throws InterruptedException {
        // The deadline is 15 seconds, after which the test fails and names the missing type. Each
        // pass idles the main looper and then scans mEvents oldest first. The first match is
        // removed and returned, so a second wait for the same type gets the next one; events that
        // don't match stay in the list.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (mEvents) {
                for (Iterator<Object> iterator = mEvents.iterator(); iterator.hasNext(); ) {
                    Object event = iterator.next();
                    if (type.isInstance(event) && test.test(type.cast(event))) {
                        iterator.remove();
                        return type.cast(event);
                    }
                }
            }
            // The short sleep gives background threads, such as network replies, time to post
            // before the next scan.
            Thread.sleep(5);
        }
        fail("no " + type.getSimpleName());
        // fail always throws; this return only satisfies Java's rule that every path of a
        // value-returning method returns.
        return null;
    }

    private <T> T await(Class<T> type) throws InterruptedException {
        // Any event of the type matches.
        return await(type, event -> true);
    }

    private void awaitState(CameraState state) throws InterruptedException {
        // Waits for a change into the given state; changes into other states are left in mEvents
        // for later waits.
        await(CameraStateChangedEvent.class, event -> event.getNewState() == state);
    }

    /** Discovers the camera and connects it with its PIN, as pairing does. */
    @SuppressWarnings("unchecked")
    private void connected() throws InterruptedException {
        EventBus.getDefault().post(CameraDiscoveryCommand.START);
        // Discovery reports found cameras as a Collection, and the first one is taken; the cast is
        // unchecked because await only knows the raw Collection class.
        Camera camera = ((Collection<Camera>) await(Collection.class)).iterator().next();
        EventBus.getDefault().post(CameraDiscoveryCommand.STOP);
        // Stopping discovery comes before the key is set and the connect command is posted.
        camera.setPreSharedKey(PIN);
        CameraConnectionCommand connect = new CameraConnectionCommand(CameraConnectionCommandType.CONNECT);
        connect.setCamera(camera);
        // Posted sticky, so the command stays on the bus until tearDown's removeAllStickyEvents
        // clears it.
        EventBus.getDefault().postSticky(connect);
        awaitState(CameraState.CONNECTED);
        // Dropping the discovery and connection events here means, for example, that an earlier
        // CameraStateChangedEvent can't satisfy a later awaitState in the test.
        synchronized (mEvents) {
            mEvents.clear();
        }
    }

    private ConnectivityManager connectivityManager() {
        return (ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void theCameraNetworkIsBoundWhileConnectedAndReleasedWhenWifiGoesOff() throws Exception {
        connected();
        // A non-null bound network shows that the process was tied to a network while connected;
        // the state is also kept as a sticky CameraState.
        assertNotNull(connectivityManager().getBoundNetworkForProcess());
        assertEquals(CameraState.CONNECTED, EventBus.getDefault().getStickyEvent(CameraState.class));

        ((WifiManager) mApplication.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // Turning Wi-Fi off through the shadow WifiManager ends the connection; after DISCONNECTED
        // the session settings and the process binding are both gone.
        awaitState(CameraState.DISCONNECTED);
        assertNull(CameraSession.getSettings());
        assertNull(connectivityManager().getBoundNetworkForProcess());
    }

    @Test
    public void cameraNotificationsArriveAsTheirModels() throws Exception {
        connected();

        // Starting a recording makes the camera send a notification, which must arrive both as a
        // posted event and as the sticky one whose notification says recording is active.
        EventBus.getDefault().post(new StartRecordingCommand());
        await(RecordingStartedNotificationEvent.class);
        assertTrue(EventBus.getDefault().getStickyEvent(RecordingStartedNotificationEvent.class)
            .getRecordingStartedNotification().isRecordingActive());

        EventBus.getDefault().post(new StopRecordingCommand());
        // The stop notification lists the new video as V0005, after the four already on the card,
        // and the sticky started event is removed at the same time.
        RecordingStoppedNotification stopped = await(RecordingStoppedNotification.class);
        assertEquals("V0005", stopped.getVideos().get(0).getVideoId());
        assertNull(EventBus.getDefault().getStickyEvent(RecordingStartedNotificationEvent.class));
    }

    @Test
    public void contentSyncListsVideosHighlightsAndPhotosAcrossPages() throws Exception {
        // 20 bursts of 10 photos: with the 12 on the card, a page of 200 and one of 12
        mStandIn.getState().switchMode(Collections.singletonMap("image_mode", "BURST"));
        for (int i = 0; i < 20; i++) {
            mStandIn.getState().startRecording();
        }
        connected();

        EventBus.getDefault().post(new GetCameraContentCommand());
        // Videos are listed newest first: V0004 at index 0 down to V0001 at index 3.
        List<Video> videos = await(CameraVideos.class).getVideoList();
        assertEquals("V0004", videos.get(0).getVideoId());
        assertEquals("V0001", videos.get(3).getVideoId());
        // Highlights can arrive over several CameraHighlights events, so the wait is for the one
        // that maps all four videos: six highlights in all, three of them on the newest video.
        CameraHighlights highlights = await(CameraHighlights.class, event -> event.getVideoHighlightsMap().size() == 4);
        assertEquals(3, highlights.getHighlightsForVideo(videos.get(0)).size());
        assertEquals(6, highlights.getAllHighlights().size());

        EventBus.getDefault().post(new GetCameraPhotosCommand());
        // A CameraPhotos event can report failure, so only a successful one is taken; it holds
        // both pages, 200 + 12 = 212 photos.
        List<Image> photos = await(CameraPhotos.class, CameraPhotos::isSuccessful).getImageList();
        assertEquals(212, photos.size());

        // The three count commands are posted together and each reply is awaited by its own type,
        // so the order they arrive in doesn't matter; await leaves the other types waiting in
        // mEvents.
        EventBus.getDefault().post(new GetVideosCountCommand());
        EventBus.getDefault().post(new GetHighlightsCountCommand());
        EventBus.getDefault().post(new GetPhotosCountCommand());
        assertEquals(4, await(VideosCountEvent.class).getTotalVideos());
        assertEquals(6, await(HighlightsCountEvent.class).getTotalHighlights());
        assertEquals(212, await(PhotosCountEvent.class).getTotalPhotos());

        // a thumbnail, through the image loader on the camera's HTTP client
        mThumbnailTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                mThumbnail = bitmap;
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                // A failed load fails the test at once rather than waiting out the loop.
                fail("no thumbnail");
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // ImageLoader's shared instance fetches the newest video's thumbnail URL into the target
        // held in the field.
        ImageLoader.getInstance().loadImage(videos.get(0).getThumbnailUrl(), mThumbnailTarget);
        long end = System.currentTimeMillis() + 10000;
        while (mThumbnail == null && System.currentTimeMillis() < end) {
            // Picasso batches its results for a while
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        // The decoded thumbnail is 320 pixels wide.
        assertEquals(320, mThumbnail.getWidth());
    }

    /**
     * @return the first highlight of the oldest video, V0001 (1080p, 30 fps)
     */
    private Highlight syncedHighlight() throws InterruptedException {
        EventBus.getDefault().post(new GetCameraContentCommand());
        CameraHighlights highlights = await(CameraHighlights.class, event -> event.getVideoHighlightsMap().size() == 4);
        // With six highlights this takes index 4, the second to last in the list.
        return highlights.getAllHighlights().get(highlights.getAllHighlights().size() - 2);
    }

    @Test
    public void aHighlightDownloadWaitsWhileTheCameraTranscodesOrStopsAtACancel() throws Exception {
        connected();
        Highlight highlight = syncedHighlight();

        // An HD download at 30 fps from the 1080p source makes the camera transcode first. The
        // download waits until progress reaches 100 and then completes, and the file's first track
        // is 720 pixels high.
        EventBus.getDefault().post(download(highlight, Resolution.RES_HD));
        await(TranscodingProgressNotification.class, event -> event.getProgressPercent() == 100);
        DownloadTaskCompleteEvent complete = await(DownloadTaskCompleteEvent.class);
        assertTrue(complete.isSuccess());
        MediaExtractor extractor = new MediaExtractor();
        // MediaExtractor reads the downloaded file's container, and the format of track 0 gives
        // its height.
        extractor.setDataSource(complete.getDownloadedFilePaths()[0]);
        assertEquals(720, extractor.getTrackFormat(0).getInteger(MediaFormat.KEY_HEIGHT));
        // (the next download of it would write the same file)
        assertTrue(new File(complete.getDownloadedFilePaths()[0]).delete());

        // The second download at WVGA is cancelled once the first progress notification arrives.
        // Its completion event is then marked cancelled rather than successful, and no file is
        // left at its path.
        EventBus.getDefault().post(download(highlight, Resolution.RES_WVGA));
        await(TranscodingProgressNotification.class);
        EventBus.getDefault().post(new CancelDownloadEvent());
        complete = await(DownloadTaskCompleteEvent.class);
        assertTrue(complete.isCancelled());
        assertFalse(complete.isSuccess());
        assertFalse(new File(complete.getDownloadedFilePaths()[0]).exists());
    }

    /**
     * Each request asks for 30 fps, matching the source, and writes into the per-test temporary
     * folder.
     */
    private DownloadCameraFilesEvent download(Highlight highlight, Resolution resolution) {
        DownloadCameraFilesEvent download = new DownloadCameraFilesEvent(highlight);
        download.setRequestedResolution(resolution);
        download.setRequestedFramerate(Framerate.FPS_30);
        download.setDownloadFolderPath(mFolder.getRoot().getPath());
        return download;
    }
}
