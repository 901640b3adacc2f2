/*
 * Builds a CameraRestClient without the service: it asks CameraApi for the camera's API version,
 * issues commands through executeCommand, and reads each result as the response event that comes
 * back on the default EventBus. onEvent collects every posted event, and await removes the first
 * event of the wanted type while idling the main looper. The tests check each event's State and
 * response code: 409 when the camera is busy, 404 for an unknown item, and NOT_SUPPORTED with code
 * -1 for calls a revision 0 camera lacks.
 */
package com.obsatro.camera.api;

import android.app.Application;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent.State;
import com.obsatro.camera.api.command.DeleteHighlightsCommand;
import com.obsatro.camera.api.command.DeleteVideosCommand;
import com.obsatro.camera.api.command.GetCameraTimeCommand;
import com.obsatro.camera.api.command.GetSettingsCommand;
import com.obsatro.camera.api.command.GetVideoHighlightsCommand;
import com.obsatro.camera.api.command.GetVideosCommand;
import com.obsatro.camera.api.command.SetExternalMicStateCommand;
import com.obsatro.camera.api.command.SetGpsStatusCommand;
import com.obsatro.camera.api.command.StartPreviewCommand;
import com.obsatro.camera.api.command.StartRecordingCommand;
import com.obsatro.camera.api.command.StartViewfinderCommand;
import com.obsatro.camera.api.command.StopPreviewCommand;
import com.obsatro.camera.api.command.StopRecordingCommand;
import com.obsatro.camera.api.command.StopViewfinderCommand;
import com.obsatro.camera.api.event.CameraTimeEvent;
import com.obsatro.camera.api.event.ExternalMicStateSetEvent;
import com.obsatro.camera.api.event.GpsStateSetEvent;
import com.obsatro.camera.api.event.PreviewStartedEvent;
import com.obsatro.camera.api.event.PreviewStoppedEvent;
import com.obsatro.camera.api.event.RecordingStartedEvent;
import com.obsatro.camera.api.event.RecordingStatusEvent;
import com.obsatro.camera.api.event.SettingsEvent;
import com.obsatro.camera.api.event.TagsDeletedEvent;
import com.obsatro.camera.api.event.VideoFileTagsRetrievedEvent;
import com.obsatro.camera.api.event.VideosDeletedEvent;
import com.obsatro.camera.api.event.VideosRetrievedEvent;
import com.obsatro.camera.api.event.ViewfinderStatusEvent;
import com.obsatro.camera.api.model.CameraApiVersion;
import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.model.Settings;
import com.obsatro.camera.api.model.Video;
import com.obsatro.camera.model.Camera;
import com.obsatro.camera.preview.AbstractPreviewVideo.PreviewCommand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;
import standin.camera.CameraStandIn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * CameraRestClient's rules, run through the camera commands against the camera stand-in: a camera's
 * refusal is an error event with its status, and an older camera's missing calls are not supported.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraRestClientTest {

    /**
     * Events in arrival order, locked on every access because posting and await can run on
     * different threads.
     */
    private final List<Object> mEvents = new ArrayList<>();
    private CameraStandIn mStandIn;

    /**
     * An Object parameter makes greenrobot EventBus deliver every posted event here, whatever its
     * type.
     */
    public void onEvent(Object event) {
        synchronized (mEvents) {
            mEvents.add(event);
        }
    }

    @Before
    public void setUp() throws Exception {
        mStandIn = CameraStandIn.start();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Sticky events are cleared because the default bus is shared by every test in the
        // process.
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().removeAllStickyEvents();
        mStandIn.stop();
    }

    /**
     * Runs the main looper, where the replies arrive, until an event of the type is posted.
     */
    private <T> T await(Class<T> type) throws InterruptedException {
        // The deadline is 10 seconds. With no predicate, the first event of the type is removed
        // and returned, and other events stay in the list for later waits.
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
        // fail always throws; this return only satisfies Java's rule that every path returns a
        // value.
        fail("no " + type.getSimpleName());
        return null;
    }

    private CameraRestClient connect() throws InterruptedException {
        // A one-element array lets the anonymous callback store the version, since it can only
        // capture effectively final locals.
        final CameraApiVersion[] version = new CameraApiVersion[1];
        CameraApi.Version.getApiVersion(new CameraApiCallback<CameraApiVersion>() {
            @Override
            public void success(CameraApiVersion cameraApiVersion) {
                version[0] = cameraApiVersion;
                // The callback reposts the version on the bus so the test waits for it the same
                // way it waits for command replies.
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
        // This check also runs in the revision 0 test, so the reported version is "1" there too.
        assertEquals("1", version[0].getVersion());
        // The client gets the base URL of a default Camera together with the version just read.
        return new CameraRestClient(new Camera().getBaseUrl(), version[0]);
    }

    /**
     * Works for one command at a time, because the first event of the type is taken as the reply.
     */
    private <T> T run(CameraRestClient client, AbstractCameraCommand<?> command,
                      Class<T> eventType) throws InterruptedException {
        client.executeCommand(command);
        return await(eventType);
    }

    /**
     * Checks for an OK state and returns the event, so a getter can follow in the same expression.
     */
    private static <T extends AbstractCameraApiResponseEvent> T ok(T event) {
        assertEquals(State.OK, event.getState());
        return event;
    }

    @Test
    public void busyOrUnknownRepliesAreErrorsWithTheirStatus() throws Exception {
        CameraRestClient client = connect();
        // The first start succeeds. A second start while recording is an ERROR event with 409, and
        // a GPS change while recording is refused with 409 as well.
        ok(run(client, new StartRecordingCommand(), RecordingStartedEvent.class));
        RecordingStartedEvent again = run(client, new StartRecordingCommand(), RecordingStartedEvent.class);
        assertEquals(State.ERROR, again.getState());
        assertEquals(409, again.getResponseCode());
        assertEquals(409, run(client, new SetGpsStatusCommand(false), GpsStateSetEvent.class).getResponseCode());
        // The reply to a stop arrives as a RecordingStatusEvent.
        ok(run(client, new StopRecordingCommand(), RecordingStatusEvent.class));

        // a delete of two reports each; the second finds the highlight gone
        Video video = ok(run(client, new GetVideosCommand(GetVideosCommand.MAX_VIDEOS_COUNT), VideosRetrievedEvent.class))
            .getVideos().iterator().next();
        // Takes the first highlight of the first video listed.
        Highlight highlight = ok(run(client, new GetVideoHighlightsCommand(video), VideoFileTagsRetrievedEvent.class))
            .getTagList().get(0);
        // The same highlight is listed twice, and the batch event holds one result per item in
        // order: OK for the first, 404 for the second.
        TagsDeletedEvent deleted = run(client, new DeleteHighlightsCommand(new ArrayList<>(Arrays.asList(highlight, highlight))),
            TagsDeletedEvent.class);
        assertEquals(State.OK, deleted.getEvents().get(0).getState());
        assertEquals(404, deleted.getEvents().get(1).getResponseCode());
        // After the video is deleted, asking for its highlights is an ERROR event with 404.
        assertTrue(run(client, new DeleteVideosCommand(new ArrayList<>(Arrays.asList(video))), VideosDeletedEvent.class)
            .getEvents().get(0).isSuccessful());
        VideoFileTagsRetrievedEvent unknown = run(client, new GetVideoHighlightsCommand(video),
            VideoFileTagsRetrievedEvent.class);
        assertEquals(State.ERROR, unknown.getState());
        assertEquals(404, unknown.getResponseCode());

        // the viewfinder: a second start is refused as busy, and still tells that it streams
        assertTrue(ok(run(client, new StartViewfinderCommand(4000), ViewfinderStatusEvent.class)).getViewfinderStatusObject().isActive());
        ViewfinderStatusEvent busy = run(client, new StartViewfinderCommand(4000), ViewfinderStatusEvent.class);
        assertEquals(409, busy.getResponseCode());
        assertTrue(busy.getViewfinderStatusObject().isActive());
        // The stop is accepted and reports the viewfinder inactive.
        assertFalse(ok(run(client, new StopViewfinderCommand(), ViewfinderStatusEvent.class)).getViewfinderStatusObject().isActive());
    }

    @Test
    public void previewStopsAndStartsReachTheCameraInTheOrderSent() throws Exception {
        CameraRestClient client = connect();
        // Twenty stop and start pairs are queued without waiting. Each request carries its own
        // number, 5000 + seek for a stop and 6000 + seek for a start, and the replies are then
        // awaited in pairs.
        int seeks = 20;
        for (int seek = 0; seek < seeks; seek++) {
            client.executeCommand(new StopPreviewCommand(new PreviewCommand(1, "V0001", 0, 10, 5000 + seek)));
            client.executeCommand(new StartPreviewCommand(new PreviewCommand(0, "V0001", seek, 10, 6000 + seek)));
        }
        for (int seek = 0; seek < seeks; seek++) {
            ok(await(PreviewStoppedEvent.class));
            ok(await(PreviewStartedEvent.class));
        }
        // If the camera received every request in the order sent, its preview state is the last
        // start, on port 6000 + 19 = 6019. A stop that arrived after its following start would
        // leave the preview null or on an earlier port.
        Map<?, ?> streaming = (Map<?, ?>) mStandIn.getState().getPreview();
        assertNotNull("a stop overtook the last start", streaming);
        assertEquals(6000 + seeks - 1, ((Number) streaming.get("port")).intValue());
    }

    @Test
    public void anOlderCameraAnswersNotSupported() throws Exception {
        // Revision 0 is set before connecting; the API version reported is still "1".
        mStandIn.getState().setRevision(0);
        CameraRestClient client = connect();
        // A call the older camera lacks never reaches it: the event is not supported and carries
        // -1 rather than an HTTP status.
        CameraTimeEvent time = run(client, new GetCameraTimeCommand(), CameraTimeEvent.class);
        assertFalse(time.isSupported());
        assertEquals(-1, time.getResponseCode());
        assertEquals(State.NOT_SUPPORTED,
            run(client, new SetExternalMicStateCommand(true), ExternalMicStateSetEvent.class).getState());
        // The settings themselves load OK, but the getters for features revision 0 lacks throw
        // NotSupportedException.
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
