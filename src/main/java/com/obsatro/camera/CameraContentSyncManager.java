/*
 * Keeps an in-memory copy of the camera's video list and of each video's highlights, built by an
 * event-driven sync and then patched as changes are reported. syncContent posts a
 * GetVideosCommand; the VideosRetrievedEvent handler filters and sorts the videos, and highlights
 * are then requested one video at a time until mVideoTagMap holds an entry for every listed video.
 * Later events for added, updated or deleted highlights, newly recorded videos and deleted videos
 * edit the list and map in place. ContentSyncState decides which responses are accepted, and every
 * onEventAsync handler is synchronized on the instance because all of them share the two
 * collections and mRetryCount. Results reach listeners as CameraVideos and CameraHighlights events
 * on the default EventBus, built from the fields themselves.
 */
package com.obsatro.camera;

import android.os.Handler;
import android.os.Looper;

import com.obsatro.camera.api.command.GetVideoHighlightsCommand;
import com.obsatro.camera.api.command.GetVideosCommand;
import com.obsatro.camera.api.event.HighlightDeletedEvent;
import com.obsatro.camera.api.event.HighlightUpdatedEvent;
import com.obsatro.camera.api.event.HighlightsAddedEvent;
import com.obsatro.camera.api.event.TagsDeletedEvent;
import com.obsatro.camera.api.event.VideoDeletedEvent;
import com.obsatro.camera.api.event.VideoFileTagsRetrievedEvent;
import com.obsatro.camera.api.event.VideosDeletedEvent;
import com.obsatro.camera.api.event.VideosRetrievedEvent;
import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.model.Video;
import com.obsatro.camera.api.notification.model.RecordingStoppedNotification;
import com.obsatro.camera.event.CameraHighlights;
import com.obsatro.camera.event.CameraVideos;
import com.obsatro.camera.util.DateUtil;
import com.obsatro.logger.Logger;
import com.obsatro.util.eventbus.EventBusHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class CameraContentSyncManager {
    private static final String TAG = "CamContentSyncMan";
    /**
     * Applies to tag retrieval for a single video and to the video list retry.
     */
    private static final int MAX_RETRIES = 10;
    /**
     * Starts at CLEANED so the first syncContent call begins a sync. A normal run moves CLEANED,
     * STARTED, GETTING_VIDEOS, GETTING_TAGS, SYNCED, and clean() puts it back to CLEANED from any
     * state.
     */
    private ContentSyncState mContentSyncState = ContentSyncState.CLEANED;
    /**
     * Holds only videos that passed isValid, newest first after a sync. Its order decides which
     * video gets its tags requested first, and it is the target count that mVideoTagMap must reach
     * before the state becomes SYNCED.
     */
    private ArrayList<Video> mVideoList = new ArrayList<Video>();
    /**
     * Keyed by Video objects, so lookups depend on Video equality and hashing. An entry appears
     * only once that video's tag response has been handled, so the map's size counts finished
     * videos during GETTING_TAGS.
     */
    private LinkedHashMap<Video, ArrayList<Highlight>> mVideoTagMap = new LinkedHashMap<Video, ArrayList<Highlight>>();
    /**
     * Counts consecutive failed responses and is reset on success or when the retries run out. With MAX_RETRIES at
     * 10, failures 1 to 9 each re-request the same video, and the 10th stores an empty tag list
     * for it so the sync can move on.
     */
    private int mRetryCount;

    /**
     * After registering, the onEventAsync methods receive events, and the greenrobot EventBus
     * delivers them on background threads. syncContent, cancelSync and the event handlers are
     * synchronized.
     */
    public CameraContentSyncManager() {
        EventBusHelper.registerSafe(this);
    }

    /**
     * Start retrieving video files for camera.
     */
    public synchronized void syncContent() {
        // In SYNCED nothing is requested from the camera; both events are posted again from the
        // data already held, so a late listener still receives the full state.
        if (mContentSyncState == ContentSyncState.SYNCED) {
            Logger.debug(TAG, "Sync complete, nothing has changed, proceed");
            onVideoSyncFinished();
            onTagSyncFinished();
        }
        // If we want to sync we have to be cleaned.
        else if (mContentSyncState == ContentSyncState.CLEANED) {
            Logger.debug(TAG, "Sync triggered...");
            startSync();
        } else {
            // In STARTED, GETTING_VIDEOS or GETTING_TAGS the call does nothing. To force a fresh
            // sync, cancelSync must run first, because it leaves the state at CLEANED.
            Logger.debug(TAG, "Trying to sync while " + mContentSyncState.name());
        }
    }

    private void startSync() {
        Logger.debug(TAG, "Sync started...");
        // STARTED lasts only until retrieveVideos replaces it with GETTING_VIDEOS on the next
        // step.
        mContentSyncState = ContentSyncState.STARTED;

        // First get the videos, once that is finished we will retrieve the tags for each video.
        retrieveVideos();
    }

    private void retrieveVideos() {
        Logger.debug(TAG, "Retrieving videos...");
        mContentSyncState = ContentSyncState.GETTING_VIDEOS;
        // The failure branch of the VideosRetrievedEvent handler re-posts the command with the
        // same argument.
        EventBus.getDefault().post(new GetVideosCommand(1024));
    }

    /**
     * Listen for events from retrieving video files.
     * 
     * @param videosRetrievedEvent
     */
    public synchronized void onEventAsync(VideosRetrievedEvent videosRetrievedEvent) {
        Logger.debug(TAG, "Retrieved video files while " + mContentSyncState.name());
        // Responses that arrive in any other state are ignored. One example is a response arriving
        // after cancelSync has already reset the state to CLEANED.
        if (mContentSyncState == ContentSyncState.GETTING_VIDEOS) {
            if (videosRetrievedEvent.isSuccessful()) {
                Logger.debug(TAG, "Got " + videosRetrievedEvent.getVideos().size() + " videos");
                mRetryCount = 0;

                // Check the videos if they are valid to keep them for us to work with.
                mVideoList = new ArrayList<Video>(videosRetrievedEvent.getVideos());
                // Removing through the iterator lets entries be dropped while the list is being
                // walked, without a ConcurrentModificationException.
                Iterator<Video> videoListIterator = mVideoList.listIterator();
                while (videoListIterator.hasNext()) {
                    Video video = videoListIterator.next();
                    if (!video.isValid()) {
                        videoListIterator.remove();
                    }
                }
                // Sort them so newest video is shown first.
                CameraFileSorter.sortByNewestFirst(mVideoList);

                // The video list is posted before any tag requests, so listeners can show the
                // videos while their highlights are still loading.
                onVideoSyncFinished();

                // Retrieve the tags now.
                retrieveTags();
            } else {
                Logger.exception(new Exception("Error while getting videos. Response code: "
                        + videosRetrievedEvent.getResponseCode() + " State: " + videosRetrievedEvent.getState()));
                // Failures 1 to 9 re-post the video request. The 10th failure resets the counter
                // and calls clean(), which posts empty events and leaves the state at CLEANED, so
                // a later syncContent can start over.
                mRetryCount++;
                if (mRetryCount < MAX_RETRIES) {
                    // Retry.
                    EventBus.getDefault().post(new GetVideosCommand(1024));
                    Logger.warning(TAG, "Retrying to get highlights for video...");
                } else {
                    mRetryCount = 0;
                    clean();
                }
            }
        } else {
            Logger.warning(TAG, "Got videos while " + mContentSyncState.name());
        }
    }

    /**
     * Starts the per-video tag chain, but only from GETTING_VIDEOS; callers in any other state
     * only get a log line. The next video is taken at index mVideoTagMap.size(). After a clean the
     * map is empty, so index 0 is requested first, which is the newest video.
     */
    private void retrieveTags() {
        Logger.debug(TAG, "Retrieving tags while " + mContentSyncState.name());
        if (mContentSyncState == ContentSyncState.GETTING_VIDEOS) {
            mContentSyncState = ContentSyncState.GETTING_TAGS;

            // When no valid videos remain, no request is sent. The state jumps straight to SYNCED,
            // and an empty highlights event is posted.
            if (mVideoList.size() == 0) {
                Logger.debug(TAG, "No files on camera, we're finished...");
                mContentSyncState = ContentSyncState.SYNCED;
                onTagSyncFinished();
            } else {
                Logger.debug(TAG,
                        "Getting tags for " + mVideoTagMap.size() + " of " + mVideoList.size() + " videos");

                // Get the tags for this videoFile.
                EventBus.getDefault().post(new GetVideoHighlightsCommand(mVideoList.get(mVideoTagMap.size())));
            }
        } else {
            Logger.debug(TAG, "Trying to get tags while " + mContentSyncState.name());
        }
    }

    /**
     * Cancel the current sync procedure.
     */
    public synchronized void cancelSync() {
        Logger.debug(TAG, "Cancelling sync...");
        clean();
    }

    /**
     * Clear all current data we have for the tags and video files of the camera.
     */
    public void clean() {
        Logger.debug(TAG, "Clearing content...");
        mContentSyncState = ContentSyncState.CLEANED;
        // Clear the lists.
        mVideoList.clear();
        mVideoTagMap.clear();

        // Inform the Ui that everything is cleared.
        EventBus.getDefault().post(new CameraVideos(mVideoList));
        EventBus.getDefault().post(new CameraHighlights(mVideoTagMap, mVideoList));
    }

    /**
     * Get all current Videos of the camera.
     * 
     * @return The list of Videos of the camera or an empty list if no sync is done.
     */
    ArrayList<Video> getVideoFiles() {
        // Returns the field itself, so callers see later edits made by the handlers.
        return mVideoList;
    }

    /**
     * Return all tags for specifed Video file.
     * 
     * @param videoFile The Video we want to get the tags from.
     * @return The list of tags for given file. This list can be empty.
     */
    ArrayList<Highlight> getTagsForVideo(Video videoFile) {
        // Returns null for a video with no entry yet, for example one whose tag response has not
        // been handled.
        return mVideoTagMap.get(videoFile);
    }

    /**
     * Return all tags for all Videos.
     * 
     * @return Map of VideoFile to tag list.
     */
    HashMap<Video, ArrayList<Highlight>> getAllTags() {
        // Returns the LinkedHashMap field, typed as its HashMap supertype. Its iteration order is
        // the order in which the videos first received their tags.
        return mVideoTagMap;
    }

    private void onTagSyncFinished() {
        Logger.debug(TAG, "Tag Sync finished...Everything is synced.");
        // Inform the Ui.
        EventBus.getDefault().post(new CameraHighlights(mVideoTagMap, mVideoList));
    }

    private void onVideoSyncFinished() {
        // Inform the Ui.
        EventBus.getDefault().post(new CameraVideos(mVideoList));
    }

    /**
     * Listen for event of a new tag adde to given Video file.
     * 
     * @param tagEvent It should atleast contain the Video file of the newly created tag.
     */
    public synchronized void onEventAsync(HighlightsAddedEvent tagEvent) {
        boolean hasChanged = false;
        // Failed events, a null highlight list and an empty highlight list all skip the update, so
        // hasChanged stays false and nothing is posted.
        if (tagEvent.isSuccessful() && tagEvent.getHighlights() != null && tagEvent.getHighlights().size() > 0) {
            Highlight createdTag = (Highlight) tagEvent.getHighlights().get(0); // Get the first tag created.
            Video videoFile = createdTag.getVideo();

            // Update video list
            int videoFileListSize = mVideoList.size();
            for (int i = 0; i < videoFileListSize; i++) {
                if (videoFile.getVideoId().equals(mVideoList.get(i).getVideoId())) {
                    hasChanged = true;
                    Video vf = mVideoList.get(i);
                    vf.incrementNumberOfHighlights();
                    break;
                }
            }

            // Update highlights of video
            ArrayList<Highlight> videoTagList = mVideoTagMap.get(videoFile);
            if (videoTagList != null) {
                videoTagList.add(createdTag);
                mVideoTagMap.put(videoFile, videoTagList);
                EventBus.getDefault().post(new CameraHighlights(mVideoTagMap, mVideoList));
            }
        }

        // CameraVideos is posted only when a listed video matched by id. The highlights event was
        // already posted above if the map changed.
        if (hasChanged) {
            CameraVideos cameraVideos = new CameraVideos(mVideoList);
            cameraVideos.setChanged(hasChanged);
            EventBus.getDefault().post(cameraVideos);
        }
    }

    /**
     * Listen for tags got for single Video file.
     * 
     * @param videoFileTagsRetrievedEvent
     */
    public synchronized void onEventAsync(VideoFileTagsRetrievedEvent videoFileTagsRetrievedEvent) {
        // SYNCED is accepted as well as GETTING_TAGS, because the recording-stopped handler
        // requests tags for new videos after the sync has finished.
        Logger.debug(TAG, "Retrieved tags while " + mContentSyncState.name());
        if (mContentSyncState == ContentSyncState.GETTING_TAGS || mContentSyncState == ContentSyncState.SYNCED) {
            if (videoFileTagsRetrievedEvent.isSuccessful()) {
                mRetryCount = 0; // On success reset the retry count.
                Logger.debug(TAG, "Got " + videoFileTagsRetrievedEvent.getTagList().size() + " tags");

                ArrayList<Highlight> videoTagList = videoFileTagsRetrievedEvent.getTagList();
                // Highlights are sorted by offset before they are stored, so every stored list is
                // in the order produced by sortTagsByOffset.
                sortTagsByOffset(videoTagList);
                Video currentVideoFile = videoFileTagsRetrievedEvent.getVideoFile();
                onVideoHighlightRetrieveSuccess(currentVideoFile, videoTagList);
            } else {
                // A failed response re-requests the same video until 10 failures in a row have
                // been counted.
                mRetryCount++;
                if (mRetryCount < MAX_RETRIES) {
                    Logger.debug(TAG, "Retry count " + mRetryCount);
                    Logger.exception(new Exception("Error while getting tags for video. Response code: "
                            + videoFileTagsRetrievedEvent.getResponseCode() + " State: "
                            + videoFileTagsRetrievedEvent.getState()));
                    // Try again for same video file.
                    EventBus.getDefault().post(new GetVideoHighlightsCommand(videoFileTagsRetrievedEvent.getVideoFile()));
                    Logger.warning(TAG, "Retrying to get highlights for video...");
                } else {
                    Logger.exception(new Exception(
                            "Max retries for get highlight reached. Moving on to next. Error code: "
                                    + videoFileTagsRetrievedEvent.getResponseCode()));
                    mRetryCount = 0;
                    Video currentVideoFile = videoFileTagsRetrievedEvent.getVideoFile();
                    // Once the retries run out, an empty list goes through the normal success
                    // path. The video then counts as done, and the chain moves on to the next
                    // video.
                    onVideoHighlightRetrieveSuccess(currentVideoFile, new ArrayList<Highlight>());
                }
            }
        } else {
            Logger.warning(TAG, "Got video tags while " + mContentSyncState.name());
        }
    }

    /**
     * Stores one video's tags and either requests the next video or finishes the sync. Example:
     * the list is [A, B, C] and the map holds A. B's response stores B, giving a size of 2, which
     * is not 3, so the loop finds C and requests it. C's response makes the sizes 3 and 3, so the
     * state becomes SYNCED and highlights are posted.
     */
    private void onVideoHighlightRetrieveSuccess(Video currentVideoFile, ArrayList<Highlight> videoTagList) {
        // Add the retrieved tags to the map, unless the video has been removed from the list.
        if (mVideoList.contains(currentVideoFile)) {
            mVideoTagMap.put(currentVideoFile, videoTagList);
        }

        // If not all video files have their tags yet, get the next one.
        if (mVideoTagMap.size() != mVideoList.size()) {
            Logger.debug(TAG, "Got tags for " + mVideoTagMap.size() + " of " + mVideoList.size() + " videos");

            // Find the video file that has no tags yet and retrieve its tags.
            for (Video video : mVideoList) {
                if (!mVideoTagMap.containsKey(video)) {
                    Logger.debug(TAG, "Getting tags for + " + video.getVideoId());
                    // Get the tags for this videoFile.
                    EventBus.getDefault().post(new GetVideoHighlightsCommand(video));
                    return;
                }
            }
            // Reached when the sizes differ but every listed video already has an entry, which
            // means the map holds keys that are not in the list. The state is left unchanged.
            Logger.exception(new Exception("Got all tags for all videos but tried to get more."));
        } else {
            Logger.debug(TAG, "Retrieved all tags.");
            mContentSyncState = ContentSyncState.SYNCED;
            onTagSyncFinished();
        }
    }

    /**
     * Listen for notify of recording stopped.
     * 
     * @param recordingStoppedNotification
     */
    public synchronized void onEventAsync(RecordingStoppedNotification recordingStoppedNotification) {
        Logger.info(TAG, "Recording stopped. Adding video.");
        if (recordingStoppedNotification.getVideos() != null && recordingStoppedNotification.getVideos().size() > 0) {
            ArrayList<Video> recordedVideoFileList = (ArrayList<Video>) recordingStoppedNotification.getVideos();
            int recordedVideoFileListSize = recordedVideoFileList.size();

            // Add each recorded video at the front of the list.
            for (int i = 0; i < recordedVideoFileListSize; i++) {
                mVideoList.add(0, recordedVideoFileList.get(i));
            }

            // Safety check
            DateTime recordingDate = new DateTime(mVideoList.get(0).getDateCreated());
            // The whole list is re-sorted only when DateUtil.isValidDate rejects the creation date
            // of the front video. Otherwise the front-insertion order is kept.
            if (!DateUtil.isValidDate(recordingDate)) {
                CameraFileSorter.sortByNewestFirst(mVideoList);
            }

            // Update Ui
            EventBus.getDefault().post(new CameraVideos(mVideoList));

            // If only one new video added, or the sync has finished, get the tags within this method; the tag
            // handler then requests any other video that still has no tags.
            if (recordedVideoFileListSize == 1 || mContentSyncState == ContentSyncState.SYNCED) {
                EventBus.getDefault().post(new GetVideoHighlightsCommand(mVideoList.get(0)));
            } else {
                // Otherwise we need all tags including this new one.
                retrieveTags();
            }
        }
    }

    /**
     * Listen for tags updated event.
     * 
     * @param tagUpdatedEvent Should at least contain the updated tag.
     */
    public synchronized void onEventAsync(HighlightUpdatedEvent tagUpdatedEvent) {
        if (tagUpdatedEvent.isSuccessful()) {
            if (mContentSyncState == ContentSyncState.SYNCED) {
                Logger.info(TAG, "Got tag updated while we're synced. Update video file only.");
                Highlight tag = tagUpdatedEvent.getUpdatedHighlight();
                Video tagFile = tag.getVideo();
                ArrayList<Highlight> videoTagList = mVideoTagMap.get(tagFile);
                // A video without an entry gives a size of 0, so the loop is skipped and clean()
                // runs.
                int size = (videoTagList != null) ? videoTagList.size() : 0;
                for (int i = 0; i < size; i++) {
                    // Find the tag with same ID.
                    if (tag.getId().equals(videoTagList.get(i).getId())) {
                        Logger.debug(TAG, "Found tag, setting it to new value");
                        videoTagList.set(i, tag);
                        mVideoTagMap.put(tagFile, videoTagList);
                        Logger.info(TAG, "Updated tags map.");

                        CameraHighlights cameraHighlights = new CameraHighlights(mVideoTagMap, mVideoList);
                        cameraHighlights.setChanged(true);
                        EventBus.getDefault().post(cameraHighlights);
                        return;
                    }
                }
                Logger.error(TAG, "Cannot find tags for given video file, invalidating whole sync.");
                clean();
            } else if (mContentSyncState == ContentSyncState.GETTING_TAGS
                    && mVideoTagMap.containsKey(tagUpdatedEvent.getUpdatedHighlight().getVideo())) {
                Highlight tag = tagUpdatedEvent.getUpdatedHighlight();
                Video tagFile = tag.getVideo();
                ArrayList<Highlight> videoTagList = mVideoTagMap.get(tagFile);
                int size = videoTagList.size();
                for (int i = 0; i < size; i++) {
                    if (tag.getId().equals(videoTagList.get(i).getId())) {
                        Logger.debug(TAG, "Found tag, setting it to new value");
                        videoTagList.set(i, tag);
                        mVideoTagMap.put(tagFile, videoTagList);
                        Logger.info(TAG, "Updated tags map.");
                        return;
                    }
                }
            }
            // Reached in GETTING_TAGS when the highlight was not found, or in any state other than
            // SYNCED and GETTING_TAGS.
            Logger.error(TAG, "Succesfully updated tag while sync state: " + mContentSyncState.name());
        } else {
            Logger.error(TAG, "Got tag update state: " + tagUpdatedEvent.getState().name() + " Sync state: "
                    + mContentSyncState.name());
        }
    }

    /**
     * Listen for Highlight deleted event.
     * 
     * @param tagDeletedEvent
     */
    public synchronized void onEventAsync(HighlightDeletedEvent tagDeletedEvent) {
        // Only successful deletions change state. hasChanged is fixed to true because the posts
        // below run only after an actual removal.
        if (tagDeletedEvent.isSuccessful()) {
            boolean hasChanged = true;
            if (mContentSyncState == ContentSyncState.SYNCED) {
                Logger.info(TAG, "Got tag updated while we're synced. Update video file only.");
                Highlight tag = tagDeletedEvent.getDeletedTag();
                Video tagFile = tag.getVideo();

                // In SYNCED the highlight is matched by id. A video with no entry, or a highlight
                // that is not found, clears the whole sync.
                ArrayList<Highlight> videoTagList = mVideoTagMap.get(tagFile);
                int size = (videoTagList != null) ? videoTagList.size() : 0;
                int deleteIndex = -1;
                for (int i = 0; i < size; i++) {
                    if (tag.getId().equals(videoTagList.get(i).getId())) {
                        Logger.debug(TAG, "Found tag, removing it from list");
                        deleteIndex = i;
                        break;
                    }
                }
                if (deleteIndex != -1) {
                    videoTagList.remove(deleteIndex);
                    mVideoTagMap.put(tagFile, videoTagList);

                    // Update number of highlights for video
                    int videoFileListSize = mVideoList.size();
                    // Every listed video with the same id has its highlight count lowered by one,
                    // so the counts stay in step with the stored lists.
                    for (int j = 0; j < videoFileListSize; j++) {
                        if (mVideoList.get(j).getVideoId().equals(tagFile.getVideoId())) {
                            Video vF = mVideoList.get(j);
                            vF.decrementNumberOfHighlights();
                            mVideoList.set(j, vF);
                            Logger.info(TAG, "Decremented highlights number for video file");
                        }
                    }
                    Logger.info(TAG, "Updated tags map and video file list.");

                    CameraVideos cameraVideos = new CameraVideos(mVideoList);
                    cameraVideos.setChanged(hasChanged);
                    EventBus.getDefault().post(cameraVideos);
                    CameraHighlights cameraHighlights = new CameraHighlights(mVideoTagMap, mVideoList);
                    cameraHighlights.setChanged(hasChanged);
                    EventBus.getDefault().post(cameraHighlights);

                    return;
                }
                Logger.error(TAG, "Cannot find tags for given video file, invalidating whole sync.");
                clean();
            } else if (mContentSyncState == ContentSyncState.GETTING_TAGS
                    && mVideoTagMap.containsKey(tagDeletedEvent.getDeletedTag().getVideo())) {
                Highlight tag = tagDeletedEvent.getDeletedTag();
                Video tagFile = tag.getVideo();
                ArrayList<Highlight> videoTagList = mVideoTagMap.get(tagFile);
                int size = videoTagList.size();
                int deleteIndex = -1;
                // Here the highlight is matched with equals rather than by id, and the loop does
                // not break, so the last matching index is the one removed.
                for (int i = 0; i < size; i++) {
                    if (tag.equals(videoTagList.get(i))) {
                        Logger.debug(TAG, "Found tag, setting it to new value");
                        deleteIndex = i;
                    }
                }
                if (deleteIndex != -1) {
                    videoTagList.remove(deleteIndex);
                    mVideoTagMap.put(tagFile, videoTagList);
                    Logger.info(TAG, "Updated tags map.");

                    // Update number of highlights for video
                    int videoFileListSize = mVideoList.size();
                    for (int j = 0; j < videoFileListSize; j++) {
                        if (mVideoList.get(j).getVideoId().equals(tagFile.getVideoId())) {
                            Video vF = mVideoList.get(j);
                            vF.decrementNumberOfHighlights();
                            mVideoList.set(j, vF);
                            Logger.info(TAG, "Decremented highlights number for video file");
                        }
                    }
                    Logger.info(TAG, "Updated tags map and video file list.");

                    return;
                }
            }
            // Reached when the GETTING_TAGS branch finds nothing, when the video has no entry, or
            // in any state other than SYNCED and GETTING_TAGS.
            Logger.error(TAG, "Succesfully updated tag while sync state: " + mContentSyncState.name());
        } else {
            Logger.error(TAG, "Got tag update state: " + tagDeletedEvent.getState().name() + " Sync state: "
                    + mContentSyncState.name());
        }
    }

    /**
     * Listen for multiple tag deleted.
     * 
     * @param tagsDeletedEvent
     */
    public synchronized void onEventAsync(TagsDeletedEvent tagsDeletedEvent) {
        // Handles a batch of highlight deletions in order and sends a single pair of events at the
        // end instead of one pair per deletion.
        Highlight deletedTag;
        Highlight tag;
        Video deletedTagFile;
        Video tagFile;
        ArrayList<Highlight> videoTagList;
        int videoTagListSize;
        boolean hasChanged = false;

        for (HighlightDeletedEvent tagDeletedEvent : tagsDeletedEvent.getEvents()) {
            if (tagDeletedEvent.isSuccessful()) {
                // hasChanged is set by any successful deletion, even when the state matches
                // neither branch, so the final events are posted in that case too.
                hasChanged = true;
                if (mContentSyncState == ContentSyncState.SYNCED) {
                    Logger.info(TAG, "Got tags deleted while we're synced. Update video file only.");
                    deletedTag = tagDeletedEvent.getDeletedTag();
                    deletedTagFile = deletedTag.getVideo();

                    videoTagList = mVideoTagMap.get(deletedTagFile);
                    videoTagListSize = videoTagList.size();
                    int videoFileListSize = mVideoList.size();
                    int deleteIndex = -1;

                    for (int i = 0; i < videoTagListSize; i++) {
                        if (deletedTag.equals(videoTagList.get(i))) {
                            Logger.debug(TAG, "Found tag, setting it to new value");
                            deleteIndex = i;
                            break;
                        }
                    }
                    // In SYNCED a highlight that is not found clears everything and returns at
                    // once. The remaining deletions are skipped, and the final posts are skipped
                    // too, because clean() has already posted empty events.
                    if (deleteIndex == -1) {
                        Logger.error(TAG, "Cannot find tags for given video file, invalidating whole sync.");
                        clean();
                        return;
                    } else {
                        videoTagList.remove(deleteIndex);
                        mVideoTagMap.put(deletedTagFile, videoTagList);
                        Logger.info(TAG, "Updated tags map.");

                        // Update number of highlights for video
                        for (int j = 0; j < videoFileListSize; j++) {
                            if (mVideoList.get(j).getVideoId().equals(deletedTagFile.getVideoId())) {
                                Video vF = mVideoList.get(j);
                                vF.decrementNumberOfHighlights();
                                mVideoList.set(j, vF);
                                Logger.info(TAG, "Decremented highlights number for video file");
                            }
                        }
                    }
                } else if (mContentSyncState == ContentSyncState.GETTING_TAGS
                        && mVideoTagMap.containsKey(tagDeletedEvent.getDeletedTag().getVideo())) {
                    tag = tagDeletedEvent.getDeletedTag();
                    tagFile = tag.getVideo();
                    videoTagList = mVideoTagMap.get(tagFile);
                    int size = videoTagList.size();
                    int deleteIndex = -1;
                    for (int i = 0; i < size; i++) {
                        if (tag.equals(videoTagList.get(i))) {
                            Logger.debug(TAG, "Found tag, deleting it");
                            deleteIndex = i;
                            break;
                        }
                    }
                    if (deleteIndex != -1) {
                        videoTagList.remove(deleteIndex);
                        mVideoTagMap.put(tagFile, videoTagList);
                        Logger.info(TAG, "Updated tags map.");

                        // Update number of highlights for video
                        int videoFileListSize = mVideoList.size();
                        for (int j = 0; j < videoFileListSize; j++) {
                            if (mVideoList.get(j).getVideoId().equals(tagFile.getVideoId())) {
                                Video vF = mVideoList.get(j);
                                vF.decrementNumberOfHighlights();
                                mVideoList.set(j, vF);
                                Logger.info(TAG, "Decremented highlights number for video file");
                            }
                        }
                    }
                }
                Logger.error(TAG, "Succesfully updated tag while sync state: " + mContentSyncState.name());
            } else {
                Logger.error(TAG, "Got tag update state: " + tagDeletedEvent.getState().name() + " Sync state: "
                        + mContentSyncState.name());
            }
        }

        Logger.info(TAG, "Updated tags map and video file list.");

        // Both events are marked as changed, so listeners can tell a batch edit apart from the
        // initial sync result.
        if (hasChanged) {
            CameraVideos cameraVideos = new CameraVideos(mVideoList);
            cameraVideos.setChanged(hasChanged);
            EventBus.getDefault().post(cameraVideos);

            CameraHighlights cameraHighlights = new CameraHighlights(mVideoTagMap, mVideoList);
            cameraHighlights.setChanged(true);
            EventBus.getDefault().post(cameraHighlights);
        }
    }

    /**
     * Listen for Video file deleted event.
     * 
     * @param videoDeletedEvent
     */
    public synchronized void onEventAsync(VideoDeletedEvent videoDeletedEvent) {
        // In GETTING_VIDEOS the response in flight may still hold the deleted video, so everything
        // is cleared and startSync runs 1000 ms later on the main Looper, bypassing
        // the CLEANED check in syncContent.
        if (videoDeletedEvent.isSuccessful()) {
            // Any successful deletion in GETTING_VIDEOS throws away all current data and restarts
            // the sync, rather than editing a list that is still being fetched.
            if (mContentSyncState == ContentSyncState.GETTING_VIDEOS) {
                clean();
                final Handler h = new Handler(Looper.getMainLooper());
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread one second later. It sets GETTING_VIDEOS and
                        // requests the videos again, and the videos handler accepts that response.
                        startSync();
                    }
                }, 1000);
            } else if (mContentSyncState == ContentSyncState.GETTING_TAGS) {
                Video vf = null;
                int size = mVideoList.size();
                for (int i = 0; i < size; i++) {
                    if (mVideoList.get(i).getVideoId().equals(videoDeletedEvent.getDeletedVideoFile().getVideoId())) {
                        vf = mVideoList.get(i);
                        break;
                    }
                }
                if (vf != null) {
                    mVideoList.remove(vf);
                    EventBus.getDefault().post(new CameraVideos(mVideoList));
                    // The highlights event is posted only when an entry was actually removed;
                    // otherwise the map is unchanged.
                    if (mVideoTagMap.containsKey(vf)) {
                        // The list's own Video instance is used as the key, not the event's
                        // instance.
                        mVideoTagMap.remove(vf);
                        EventBus.getDefault().post(new CameraHighlights(mVideoTagMap, mVideoList));
                    }
                }
            } else if (mContentSyncState == ContentSyncState.SYNCED) {
                Video vf = null;
                int size = mVideoList.size();
                for (int i = 0; i < size; i++) {
                    if (mVideoList.get(i).getVideoId().equals(videoDeletedEvent.getDeletedVideoFile().getVideoId())) {
                        vf = mVideoList.get(i);
                        break;
                    }
                }
                if (vf != null) {
                    mVideoList.remove(vf);
                    if (mVideoTagMap.containsKey(vf)) {
                        mVideoTagMap.remove(vf);
                    }
                    EventBus.getDefault().post(new CameraVideos(mVideoList));
                    EventBus.getDefault().post(new CameraHighlights(mVideoTagMap, mVideoList));
                }
            }
        }
    }

    /**
     * Listen for Video file deleted event.
     * 
     * @param videosDeletedEvent
     */
    public synchronized void onEventAsync(VideosDeletedEvent videosDeletedEvent) {
        int size;
        boolean hasRemoved = false;
        for (VideoDeletedEvent videoDeletedEvent : videosDeletedEvent.getEvents()) {
            if (videoDeletedEvent.isSuccessful()) {
                hasRemoved = true;
                // The first successful deletion seen in GETTING_VIDEOS clears everything,
                // schedules a restart and returns. The rest of the batch is not needed, because
                // the restarted sync fetches a fresh list.
                if (mContentSyncState == ContentSyncState.GETTING_VIDEOS) {
                    clean();
                    final Handler h = new Handler(Looper.getMainLooper());
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startSync();
                        }
                    }, 1000);
                    return;
                } else if (mContentSyncState == ContentSyncState.GETTING_TAGS) {
                    Video vf = null;
                    size = mVideoList.size();
                    for (int i = 0; i < size; i++) {
                        if (mVideoList.get(i).getVideoId()
                                .equals(videoDeletedEvent.getDeletedVideoFile().getVideoId())) {
                            vf = mVideoList.get(i);
                            break;
                        }
                    }
                    if (vf != null) {
                        mVideoList.remove(vf);
                        // In GETTING_TAGS a CameraVideos event is posted for each removed video,
                        // in addition to the pair posted after the loop.
                        EventBus.getDefault().post(new CameraVideos(mVideoList));
                        if (mVideoTagMap.containsKey(vf)) {
                            mVideoTagMap.remove(vf);
                        }
                    }
                } else if (mContentSyncState == ContentSyncState.SYNCED) {
                    Video vf = null;
                    size = mVideoList.size();
                    for (int i = 0; i < size; i++) {
                        if (mVideoList.get(i).getVideoId()
                                .equals(videoDeletedEvent.getDeletedVideoFile().getVideoId())) {
                            vf = mVideoList.get(i);
                            break;
                        }
                    }
                    if (vf != null) {
                        mVideoList.remove(vf);
                        if (mVideoTagMap.containsKey(vf)) {
                            mVideoTagMap.remove(vf);
                        }
                    }
                }
            }
        }

        // hasRemoved is set by any successful event, even when no listed video matched, so the
        // pair may be posted with unchanged data.
        if (hasRemoved) {
            EventBus.getDefault().post(new CameraVideos(mVideoList));
            EventBus.getDefault().post(new CameraHighlights(mVideoTagMap, mVideoList));
        }
    }

    /**
     * Return the number of videoFiles the camera currently holds on our list.
     * 
     * @return The number of videos in the list, or 0 if there is no list.
     */
    public int getVideosCount() {
        // Counts the listed videos in every sync state, whereas getHighlightsCount reports only in
        // SYNCED.
        return (mVideoList != null) ? mVideoList.size() : 0;
    }

    /**
     * Return the number of highlights for all videoFiles of which the camera currently holds on our list.
     * 
     * @return When in synced state, the total number of highlights, otherwise 0.
     */
    public int getHighlightsCount() {
        int total = 0;

        // Outside SYNCED the result is 0 even when some highlights are already stored. For
        // example, SYNCED with a map of A holding 2 highlights and B holding none gives 2.
        if ((mContentSyncState == ContentSyncState.SYNCED) && (mVideoTagMap != null)) {
            for (Map.Entry<Video, ArrayList<Highlight>> video : mVideoTagMap.entrySet()) {
                total += video.getValue().size();
            }
        }

        return total;
    }

    /**
     * Sort the given list by ascending offset for highlights of the same file.
     * 
     * @param tagList
     */
    public static void sortTagsByOffset(ArrayList<Highlight> tagList) {
        Collections.sort(tagList, new Comparator<Highlight>() {

            @Override
            public int compare(Highlight lhs, Highlight rhs) {
                if (lhs == null && rhs != null) {
                    return 1;
                }
                if (lhs != null && rhs == null) {
                    return -1;
                }
                if (lhs == null && rhs == null) {
                    return 0;
                }
                if (lhs.getFileIdentifier() == null && rhs.getFileIdentifier() == null) {
                    return 0;
                }
                if (lhs.getFileIdentifier() == null && rhs.getFileIdentifier() != null) {
                    return 1;
                }
                if (lhs.getFileIdentifier() != null && rhs.getFileIdentifier() == null) {
                    return -1;
                }
                // Offsets are compared only when the left highlight's file identifier equals that
                // of the right highlight's video. For example, offsets 12 and 5 compare as 1, so 5
                // comes first.
                if (lhs.getFileIdentifier().equals(rhs.getVideo().getFileIdentifier())) {
                    if (lhs.getHighlightPositionOffsetSecs() == rhs.getHighlightPositionOffsetSecs()) {
                        return 0;
                    }
                    return lhs.getHighlightPositionOffsetSecs() < rhs.getHighlightPositionOffsetSecs() ? -1 : 1;
                }
                return 0;
            }
        });
    }

    /**
     * Sort the given list based on the creation date of the Video and offset.
     * 
     * @param tagList
     */
    public static void sortTagsByVideoFileCreatedAndOffset(ArrayList<Highlight> tagList) {
        Collections.sort(tagList, new Comparator<Highlight>() {

            @Override
            public int compare(Highlight lhs, Highlight rhs) {
                if (lhs == null && rhs != null) {
                    return 1;
                }
                if (lhs != null && rhs == null) {
                    return -1;
                }
                if (lhs == null && rhs == null) {
                    return 0;
                }
                if (lhs.getVideo() == null && rhs.getVideo() != null) {
                    return 1;
                }
                if (lhs.getVideo() != null && rhs.getVideo() == null) {
                    return -1;
                }
                if (lhs.getVideo() == null && rhs.getVideo() == null) {
                    return 0;
                }
                if (lhs.getVideo().getDateCreated() == null && rhs.getVideo().getDateCreated() != null) {
                    return 1;
                }
                if (lhs.getVideo().getDateCreated() != null && rhs.getVideo().getDateCreated() == null) {
                    return -1;
                }
                if (lhs.getVideo().getDateCreated() == null && rhs.getVideo().getDateCreated() == null) {
                    return 0;
                }
                int res = lhs.getVideo().getDateCreated().compareTo(rhs.getVideo().getDateCreated());
                if (res == 0) {
                    if (lhs.getHighlightPositionOffsetSecs() == rhs.getHighlightPositionOffsetSecs()) {
                        return 0;
                    }
                    return lhs.getHighlightPositionOffsetSecs() < rhs.getHighlightPositionOffsetSecs() ? -1 : 1;
                }

                return res;
            }
        });
    }

    /**
     * syncContent starts a sync only from CLEANED and replays the stored data only from SYNCED.
     * Handlers decide whether to accept or ignore an event by checking these values.
     */
    private enum ContentSyncState {
        CLEANED, // No data yet
        STARTED, // Sync started
        GETTING_VIDEOS, // Getting video files
        GETTING_TAGS, // Getting video file tags
        SYNCED // Sync done
    }
}
