package com.obsatro.camera;

import com.obsatro.camera.api.command.GetImageCommand;
import com.obsatro.camera.api.command.GetImagesCommand;
import com.obsatro.camera.api.command.GetTotalImagesCountCommand;
import com.obsatro.camera.api.event.DeleteImageEvent;
import com.obsatro.camera.api.event.DeleteImagesEvent;
import com.obsatro.camera.api.event.GetImageEvent;
import com.obsatro.camera.api.event.GetImagesEvent;
import com.obsatro.camera.api.event.GetTotalImagesCountEvent;
import com.obsatro.camera.api.model.Image;
import com.obsatro.camera.api.model.Images;
import com.obsatro.camera.api.notification.model.PhotoCapturedNotification;
import com.obsatro.camera.event.CameraPhotos;
import com.obsatro.camera.util.DateUtil;
import com.obsatro.logger.Logger;
import com.obsatro.util.eventbus.EventBusHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.joda.time.DateTime;

/**
 * This class fetches photos from the camera.
 * Gets total count and retrieves photos in chunks.
 */
public class PhotoContentSyncManager {

    // The default photos fetch size
    public static final int PHOTOS_FETCH_SIZE = 200;

    private static final String TAG = "PhotoContentSyncManager";
    /**
     * The camera is asked for files by filename, descending; page offsets refer to that order, and
     * the finished list is re-sorted by creation date.
     */
    private static final String SORT_PARAM_NAME = "sort";
    private static final String SORT_PARAM_VALUE = "filename";
    private static final String ORDER_PARAM_NAME = "order";
    private static final String ORDER_PARAM_VALUE = "desc";
    private static final String OFFSET_PARAM_NAME = "offset";
    private static final String COUNT_PARAM_NAME = "count";
    /**
     * One retry counter serves both the count request and the page requests, and any success
     * resets it, so this limits consecutive failures.
     */
    private static final int RETRY_MAX = 10;

    /**
     * Sync states: CLEANED, then STARTED while the total count is requested, GETTING_PHOTOS while
     * pages are requested, and SYNCED once every page has arrived. Only CLEANED starts a new sync.
     */
    private static final int CLEANED = 0;
    private static final int STARTED = 1;
    private static final int GETTING_PHOTOS = 2;
    private static final int SYNCED = 3;

    private int mTotalImages;
    private int mRetryCount;
    private int mSyncState = CLEANED;
    private ArrayList<Image> mPhotoList = new ArrayList<>();

    // Holds list of just captured photos asynchronously
    private LinkedList<String> mCapturedPhotos = new LinkedList<>();

    /**
     * Creates a new instance of type {@link com.obsatro.camera.PhotoContentSyncManager}
     */
    public PhotoContentSyncManager() {
        // Registers with the event bus here; unregister() must be called to stop event delivery to
        // this instance.
        EventBusHelper.registerSafe(this);
    }

    public void unregister() {
        EventBusHelper.unregisterSafe(this);
    }

    /**
     * Starts the sync process
     */
    public synchronized void syncContent() {

        // A finished sync is not repeated: the cached list is posted again. Calls made during
        // STARTED or GETTING_PHOTOS are only logged.
        if (mSyncState == SYNCED) {
            Logger.debug(TAG, "Sync complete, nothing has changed, proceed");
            onSyncFinished();
        } else if (mSyncState == CLEANED) {
            Logger.debug(TAG, "Sync triggered...");
            sync();
        } else {
            Logger.debug(TAG, "Trying to sync while " + mSyncState);
        }
    }

    /**
     * Starts sync
     */
    private void sync() {
        mSyncState = STARTED;
        getTotalPhotos();
    }

    /**
     * cleans data, cancel sync process if any
     */
    public void clean() {
        // Returning to CLEANED lets the next syncContent() start from scratch; the emptied list is
        // posted with success true.
        mSyncState = CLEANED;
        mTotalImages = 0;
        mRetryCount = 0;
        mPhotoList.clear();
        EventBus.getDefault().post(new CameraPhotos(mPhotoList, true));
    }

    /**
     * Cancels sync process if any
     */
    public synchronized void cancelSync() {
        Logger.debug(TAG, "Cancelling sync...");
        clean();
    }

    private void onSyncFinished() {
        EventBus.getDefault().post(new CameraPhotos(mPhotoList, true));
    }

    /**
     * Fetches photos for given offset and count
     *
     * @param offset - Starting point in the result set relative to the sorted order.
     * @param count  - Number of images to fetch
     */
    private void retrievePhotos(int offset, int count) {
        mSyncState = GETTING_PHOTOS;
        EventBus.getDefault().post(new GetImagesCommand(
                getImageParams(Integer.toString(offset), Integer.toString(count))));
    }

    /**
     * Sort and order are always set; offset and count are added only when non-null.
     */
    private HashMap<String, String> getImageParams(String offset, String count) {
        HashMap<String, String> params = new HashMap<>();
        // Set default sort value.
        params.put(SORT_PARAM_NAME, SORT_PARAM_VALUE);
        // Set default order value.
        params.put(ORDER_PARAM_NAME, ORDER_PARAM_VALUE);

        if (offset != null) {
            params.put(OFFSET_PARAM_NAME, offset);
        }
        if (count != null) {
            params.put(COUNT_PARAM_NAME, count);
        }
        return params;
    }

    /**
     * Photo fetch success or failure is handled in here.
     * On Success files will be sorted by date created and event on success will be posted.
     * On failure, its retried for max retry count, on max retry count failure event will be posted.
     *
     * @param getImagesEvent
     */
    public synchronized void onEventBackgroundThread(GetImagesEvent getImagesEvent) {

        // The onEventBackgroundThread name makes EventBus deliver this on a background thread;
        // synchronized keeps it from interleaving with syncContent() and cancelSync().
        if (mSyncState != GETTING_PHOTOS) {
            return;
        }
        if (getImagesEvent.isSuccessful()) {

            if (mRetryCount != 0) {
                mRetryCount = 0;
            }
            Images images = getImagesEvent.getImageList();

            if (images.getImages() != null && images.getImages().size() > 0) {
                mPhotoList.addAll(images.getImages());
            }

            // Done when the held count reaches the reported total or a page comes back empty;
            // otherwise the next page is requested from the current size.
            boolean emptyPage = images.getImages() == null || images.getImages().isEmpty();
            if (emptyPage || mPhotoList.size() >= mTotalImages) {
                mSyncState = SYNCED;
                CameraFileSorter.sortByNewestFirst(mPhotoList);
                onSyncFinished();
            } else {
                fetchPhotos();
            }
        } else {
            Logger.error(TAG, "Error fetching photos state : "
                    + getImagesEvent.getState()
                    + " status code " + getImagesEvent.getResponseCode());
            if (mRetryCount < RETRY_MAX) {
                mRetryCount++;
                Logger.info(TAG, "Retry fetching photos : " + mRetryCount);
                fetchPhotos();
            } else {
                // After RETRY_MAX consecutive failures, a null list with success false is posted
                // and no further request is made.
                mSyncState = CLEANED;
                mRetryCount = 0;
                mPhotoList.clear();
                EventBus.getDefault().post(new CameraPhotos(null, false));
            }
        }
    }

    /**
     * The next page starts at the number already held and asks for at most PHOTOS_FETCH_SIZE. With
     * 450 photos the pages are (0,200), (200,200), then (400,50).
     */
    private void fetchPhotos() {
        int listSize = mPhotoList.size();
        int photosLeft = mTotalImages - listSize;
        if (photosLeft < PHOTOS_FETCH_SIZE) {
            retrievePhotos(listSize, photosLeft);
        } else {
            retrievePhotos(listSize, PHOTOS_FETCH_SIZE);
        }
    }

    /**
     * Fetch total count of photos on camera
     */
    private void getTotalPhotos() {
        EventBus.getDefault().post(new GetTotalImagesCountCommand());
    }


    /**
     * Total image count fetch success or failure is handled in here.
     * On Success photos count will be retrieved, on failure fetch retried for max retry count,
     * on max retry count failure event will be posted.
     *
     * @param getTotalImagesCountEvent
     */
    public void onEvent(GetTotalImagesCountEvent getTotalImagesCountEvent) {

        if (getTotalImagesCountEvent.isSuccessful()) {

            if (mRetryCount != 0) {
                mRetryCount = 0;
            }
            int total = getTotalImagesCountEvent.getTotal();

            // if no photos, the current (empty) list is posted right away.
            if (total > 0) {
                mTotalImages = total;
                // The first page is min(total, PHOTOS_FETCH_SIZE); later pages come from
                // fetchPhotos() as each response arrives.
                if (mTotalImages < PHOTOS_FETCH_SIZE) {
                    retrievePhotos(0, mTotalImages);
                } else {
                    retrievePhotos(0, PHOTOS_FETCH_SIZE);
                }
            } else {
                mSyncState = SYNCED;
                EventBus.getDefault().post(new CameraPhotos(mPhotoList, true));
            }
        } else {
            Logger.error(TAG, "Error getting total photos state : "
                    + getTotalImagesCountEvent.getState()
                    + " status code " + getTotalImagesCountEvent.getResponseCode());
            if (mRetryCount < RETRY_MAX) {
                mRetryCount++;
                Logger.info(TAG, "Retry fetching photos : " + mRetryCount);
                getTotalPhotos();
            } else {
                mSyncState = CLEANED;
                mRetryCount = 0;
                EventBus.getDefault().post(new CameraPhotos(null, false));
            }
        }
    }

    /**
     * Captured photo event is notified asynchronously
     * This holds list of captured photos in a buffer ( linked list ) for later processing
     *
     * @param photoCapturedNotification
     */
    public void onEventBackgroundThread(PhotoCapturedNotification photoCapturedNotification) {
        // Captured photos are only handled after a full sync; their ids are queued and fetched one
        // at a time, each successful GetImageEvent requesting the next.
        if (mSyncState == SYNCED && null != photoCapturedNotification.getPhotoIds()) {
            if (photoCapturedNotification.getPhotoIds().length > 0) {

                for (String capturedPhotoId : photoCapturedNotification.getPhotoIds()) {
                    mCapturedPhotos.add(capturedPhotoId);
                }

                // Request the first captured photo.
                getCapturedPhotos();
            }
        }
    }

    /**
     * Makes call to camera to get details of the next captured photo.
     *
     * @return true, if a captured photo was requested or
     * false, if there are no more captured photos to be processed.
     */
    private boolean getCapturedPhotos() {

        boolean hasMoreCapturedPhotos = false;

        if (mCapturedPhotos.size() == 0) {
            hasMoreCapturedPhotos = false;
        } else {
            hasMoreCapturedPhotos = true;
            // FIFO: ids are requested in the order the notifications listed them.
            String capturedPhotoId = mCapturedPhotos.removeFirst();
            EventBus.getDefault().post(new GetImageCommand(capturedPhotoId));
        }

        return hasMoreCapturedPhotos;
    }

    /**
     * Process delete image event.
     *
     * @param deleteImageEvent
     */
    public void onEventBackgroundThread(DeleteImageEvent deleteImageEvent) {
        if (deleteImageEvent.isSuccessful()) {
            Image deletedImage = deleteImageEvent.getDeletedImage();
            // List.remove matches with Image.equals, and the list is posted with the updated flag
            // even if nothing matched.
            mPhotoList.remove(deletedImage);
            // once deleted image is removed from photosList, post event.
            CameraPhotos cameraPhotos = new CameraPhotos(mPhotoList, true);
            cameraPhotos.setUpdated(true);
            EventBus.getDefault().post(cameraPhotos);
        }
    }

    /**
     * Process delete images event. Going through the list of deleted images to remove the
     * images from the photo collection.
     *
     * @param deleteImagesEvent
     */
    public void onEventBackgroundThread(DeleteImagesEvent deleteImagesEvent) {
        if (deleteImagesEvent != null && deleteImagesEvent.getEvents().size() > 0) {
            for (DeleteImageEvent deleteImageEvent : deleteImagesEvent.getEvents()) {
                if (!deleteImageEvent.isSuccessful() || deleteImageEvent.getDeletedImage() == null) {
                    continue;
                }
                for (int i = 0; i < mPhotoList.size(); i++) {
                    Image photo = mPhotoList.get(i);
                    // Matches by file identifier rather than by object equality.
                    if (deleteImageEvent.getDeletedImage().getFileIdentifier()
                            .equals(photo.getFileIdentifier())) {
                        mPhotoList.remove(i);
                    }
                }
            }
            // once deleted image is removed from photosList, post event.
            CameraPhotos cameraPhotos = new CameraPhotos(mPhotoList, true);
            cameraPhotos.setUpdated(true);
            EventBus.getDefault().post(cameraPhotos);
        }
    }

    /**
     * In this case, photos are added one by one, once all the final created list is posted.
     *
     * @param getImageEvent
     */
    public void onEventBackgroundThread(GetImageEvent getImageEvent) {
        if (getImageEvent.isSuccessful()) {
            // keep continuously adding images to the list here. And once all the images are
            // retrieved, send the cameraPhotos to UI.

            mPhotoList.add(0, getImageEvent.getImage());
            // New images go to the front, keeping the list newest first; it is posted only once
            // the captured queue is empty.
            boolean hasMoreCapturedPhotos = getCapturedPhotos();
            if (!hasMoreCapturedPhotos) {
                Image firstImageInList = mPhotoList.get(0);
                // A full re-sort happens only when the front image's creation date fails
                // DateUtil.isValidDate; otherwise the front-insertion order stands.
                if (!DateUtil.isValidDate(new DateTime(firstImageInList.getDateCreated()))) {
                    CameraFileSorter.sortByNewestFirst(mPhotoList);
                }

                // once all the images are fetched, post event.
                CameraPhotos cameraPhotos = new CameraPhotos(mPhotoList, true);
                cameraPhotos.setUpdated(true);
                EventBus.getDefault().post(cameraPhotos);
            }
        }
    }

    public int getPhotosCount() {
        // Reports 0 until a sync completes, even while pages are partly loaded.
        return (mSyncState == SYNCED && mPhotoList != null) ? mPhotoList.size() : 0;
    }
}
