/*
 * Downloads a batch of camera files (videos, images and highlights) on a background AsyncTask,
 * fetching each through the REST client and writing it into a chosen folder while reporting
 * progress to a listener. executeDownload stores the listener, refuses a new batch while an
 * uncancelled task is pending or running, and otherwise starts a CameraDownloadTask on the thread
 * pool executor with the chosen resolution and frame rate. For each file the task requests the
 * body with retries, checks free space, then streams it to disk. Videos and images are written
 * under a temporary name and renamed; highlights are written into CameraDownloadCache and copied
 * out, and a highlight already cached skips the network. At the end the task calls onException if
 * it recorded an exception, otherwise onDownloadFinished, while cancelDownload stops the task and
 * the client's transfer so that onCancelled runs instead.
 */
package com.obsatro.camera.api.download;

import android.os.AsyncTask;

import com.obsatro.camera.api.CameraRestClient;
import com.obsatro.camera.api.download.events.FileDownloadPercentageEvent;
import com.obsatro.camera.api.download.events.TotalDownloadEvent;
import com.obsatro.camera.api.download.exception.DownloadInProgressException;
import com.obsatro.camera.api.download.exception.NotEnoughStorageSpaceException;
import com.obsatro.camera.api.download.exception.UnknownCameraFileTypeException;
import com.obsatro.camera.api.model.CameraFile;
import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.model.Image;
import com.obsatro.camera.api.model.Video;
import com.obsatro.camera.api.model.capability.Framerate;
import com.obsatro.camera.api.model.capability.Resolution;
import com.obsatro.logger.Logger;
import com.obsatro.util.DiskUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

public class CameraDownloadManager {
    private static final String TAG = "CameraDownloadMan";
    /**
     * Evaluated once when the class is initialised, so it holds the DCIM path as reported at that
     * moment.
     */
    public static final String CAMERA_FILES_FOLDER_NAME = DiskUtils.getDcimFolderPath() + "/TomTom";
    /**
     * Appended to video and image names while they are written; processDownload renames to the
     * plain name only after a complete write, so a partial file never carries the final name.
     */
    private static final String DOWNLOAD_SUFFIX = ".download";
    private static final String CONTENT_LENGTH = "Content-Length";
    /**
     * Minimum milliseconds between progress callbacks during a write; the check is strictly
     * greater than, so callbacks come at most about once a second.
     */
    private static final int SEND_PROGRESS_TIMEOUT = 1000;
    /**
     * Sleep in milliseconds before the next attempt, applied only after an HTTP 409 error.
     */
    private static final int RETRY_TIMEOUT = 2000;
    /**
     * requestWithRetry loops while its counter is at most this value, so one request can run up to
     * MAX_RETRIES + 1 = 4 times.
     */
    private static final int MAX_RETRIES = 3;

    private OnDownloadEventsListener mOnDownloadEvents;
    /**
     * The most recent task; it is kept after it finishes, and its status and cancelled flag decide
     * whether executeDownload may start another.
     */
    private CameraDownloadTask mDownloadTask;
    private File outputFile = null;
    private CameraRestClient mCameraRestClient;

    /**
     * Listener for {@link CameraDownloadManager}
     */
    public interface OnDownloadEventsListener {
        /**
         * @param success  whether all files were downloaded successfully
         * @param canceled download canceled
         */
        void onDownloadFinished(final boolean success, final boolean canceled);

        /**
         * @param exception of download {@link Exception}
         */
        void onException(final Exception exception);

        /**
         * @param event download progress of the current file
         */
        void onFileDownloadProgress(final FileDownloadPercentageEvent event);

        /**
         * @param event progress over all files to download
         */
        void onTotalDownloadProgress(final TotalDownloadEvent event);
    }

    /**
     * CameraDownloadManager Constructor
     *
     * @param cameraRestClient Client to use on request server.
     */
    public CameraDownloadManager(CameraRestClient cameraRestClient) {
        // The same client serves every request of the task and the cancellation in cancelDownload.
        mCameraRestClient = cameraRestClient;
    }

    /**
     * Starts download of the items {@link CameraFile}
     *
     * @param downloadFolderPath of the downloaded files
     * @param selectedForDownload {@link com.obsatro.camera.api.model.CameraFile} to download
     * @param downloadEvents      {@link OnDownloadEventsListener}
     */
    public void executeDownload(final String downloadFolderPath, final CameraFile[] selectedForDownload,
                                final Resolution resolution, final Framerate framerate, final OnDownloadEventsListener downloadEvents) {
        mOnDownloadEvents = downloadEvents;
        // A task still pending or running and not cancelled blocks a new one; the new listener
        // hears the refusal, and each task reports to the listener it started with.
        if (mDownloadTask != null && (mDownloadTask.getStatus() == AsyncTask.Status.PENDING
                    || mDownloadTask.getStatus() == AsyncTask.Status.RUNNING) && !mDownloadTask.isCancelled()) {
            if (mOnDownloadEvents != null) {
                mOnDownloadEvents.onException(new DownloadInProgressException());
            }
            return;
        }
        // Resolution and frame rate are set before execution because doInBackground reads them on
        // the worker thread.
        mDownloadTask = new CameraDownloadTask(downloadFolderPath);
        mDownloadTask.setResolution(resolution);
        mDownloadTask.setFramerate(framerate);
        // run async DownloadTask
        mDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedForDownload);
    }

    /**
     * Cancels current running download
     */
    public void cancelDownload() {
        if (mDownloadTask != null) {
            // cancel(true) marks the task cancelled and interrupts its thread; the loops in
            // doInBackground, requestWithRetry and writeToOutputFileFromResponse poll isCancelled,
            // and onCancelled then runs instead of onPostExecute.
            mDownloadTask.cancel(true);
            // Also asks the client to stop its current transfer, since the task only notices
            // cancellation between attempts, between reads and between files.
            mCameraRestClient.cancelCurrentDownload();
        }
    }

    /**
     * Retrieves the name of a <code>CameraFiles</code>
     *
     * @param cameraFile file whose name is built
     * @return File name assigned by the camera
     */
    public static String getCameraFileName(final CameraFile cameraFile) {
        // Stays null for any type code other than 0, 1 or 2; each cast assumes the type code
        // matches the subclass.
        String fileName = null;
        switch (cameraFile.getType()) {
            case 0: // video
                Video video = (Video) cameraFile;
                String filePathOnCam = video.getFilePathOnCamera();
                // Keeps the text after the last slash, so "/DCIM/abc.mp4" gives "abc.mp4"; with no
                // slash lastIndexOf returns -1 and the whole path is kept.
                fileName = filePathOnCam.substring(filePathOnCam.lastIndexOf("/") + 1, filePathOnCam.length());
                break;
            case 1: // image
                Image image = (Image) cameraFile;
                fileName = image.getFileIdentifier() + ".jpg";
                break;
            case 2: // highlight
                Highlight highlight = (Highlight) cameraFile;
                // Joins video id, highlight id, start seconds, a hyphen and end seconds, then
                // ".mp4"; Float.toString renders 1.5 and 4 as "1.5" and "4.0".
                fileName = new StringBuilder(highlight.getVideo().getVideoId())
                        .append(highlight.getId())
                        .append(Float.toString(highlight.getStartSecs())).append("-")
                        .append(Float.toString(highlight.getEndSecs())).append(".mp4").toString();
                break;
        }
        return fileName;
    }

    /**
     * Internal task to process downloads on background
     */
    private class CameraDownloadTask extends AsyncTask<CameraFile, Integer, Boolean> {

        /**
         * Set on an HTTP 409 in requestWithRetry, on an unknown type or on lack of space; when
         * still non-null at the end, onPostExecute reports it instead of a result.
         */
        private Exception mException;
        private String mDownloadFolderPath;
        private Resolution mResolution = null;
        private Framerate mFramerate = null;
        /**
         * The file processDownload is currently writing, kept so onCancelled can delete it; the
         * local outputFile in the highlight branch of doInBackground shadows this field and never
         * changes it.
         */
        private File outputFile = null;
        /**
         * Field initialisers run during construction, after executeDownload has stored the
         * listener, so this copy is the listener passed to that call.
         */
        private final OnDownloadEventsListener mOnDownloadEvents = CameraDownloadManager.this.mOnDownloadEvents;

        /**
         * Internal Task constructor
         *
         * @param downloadFolderPath of the downloaded files
         */
        public CameraDownloadTask(final String downloadFolderPath) {
            mDownloadFolderPath = downloadFolderPath;
        }

        /*
         * MAIN ACTION
         */
        @Override
        protected Boolean doInBackground(final CameraFile... params) {
            // Starts true and is AND-ed with each file's outcome, so one failed write makes the
            // batch false while later files are still downloaded.
            boolean result = true;
            Response response;

            TotalDownloadEvent totalDownloadEvent = new TotalDownloadEvent();
            // Item numbers sent in this event are zero-based indexes into params, and the same
            // event object is reused for every file.
            totalDownloadEvent.setTotalItemsToDownload(params.length);

            for (int i = 0; i < params.length; i++) {
                // Checked once per file; a cancel during a file is noticed inside requestWithRetry
                // or the write loop.
                if (isCancelled()) {
                    return false;
                }
                switch(params[i].getType()) {
                    case 0: // video
                        if (mOnDownloadEvents != null) {
                            totalDownloadEvent.setCurrentItemNumber(i);
                            totalDownloadEvent.setCameraFile(params[i]);
                            mOnDownloadEvents.onTotalDownloadProgress(totalDownloadEvent);
                        }
                        // Copied into a final local because the anonymous class can only capture
                        // effectively final variables, and i changes each pass.
                        final int videoNum = i;
                        response = requestWithRetry(new RetrofitRetryExecutioner() {
                            @Override
                            public Response execute() {
                                return mCameraRestClient.downloadVideoFile(((Video)params[videoNum]).getVideoId());
                            }
                        });
                        // A null response means every attempt failed or cancellation stopped the
                        // retries; the batch ends with false, and onPostExecute reports
                        // onException only if a 409 left mException set.
                        if (response == null) return false;
                        break;
                    case 1: // image
                        if (mOnDownloadEvents != null) {
                            totalDownloadEvent.setCurrentItemNumber(i);
                            totalDownloadEvent.setCameraFile(params[i]);
                            mOnDownloadEvents.onTotalDownloadProgress(totalDownloadEvent);
                        }
                        final int photoNum = i;
                        response = requestWithRetry(new RetrofitRetryExecutioner() {
                            @Override
                            public Response execute() {
                                return mCameraRestClient.downloadPhoto(params[photoNum].getFileIdentifier());
                            }
                        });
                        if (response == null) return false;
                        break;
                    case 2: // highlight
                        if (mOnDownloadEvents != null) {
                            totalDownloadEvent.setCurrentItemNumber(i);
                            totalDownloadEvent.setCameraFile(params[i]);
                            mOnDownloadEvents.onTotalDownloadProgress(totalDownloadEvent);
                        }
                        CameraFile cameraFile = params[i];

                        // The cache key comes from getFileName, which prefixes resolution and
                        // frame rate when both are set, so one highlight at different settings is
                        // cached under different names.
                        CameraDownloadCache cache = CameraDownloadCache.getInstance();
                        String filename = getFileName(cameraFile);

                        File outputFile = cache.getCachedFile(filename);
                        if (outputFile == null) {
                            final Highlight requestedTag = (Highlight) params[i];
                            // Compared with ==, that is by identity; when both match the video's
                            // own settings the tag is requested with null resolution and frame
                            // rate, otherwise with the selected ones.
                            if (requestedTag.getVideo().getResolution() == mResolution  &&
                                    requestedTag.getVideo().getFramerate() == mFramerate) {
                                response = requestWithRetry(new RetrofitRetryExecutioner() {
                                    @Override
                                    public Response execute() {
                                        return mCameraRestClient.downloadTag(requestedTag.getVideo().getVideoId(), requestedTag.getId(), null, null);
                                    }
                                });
                            } else {
                                response = requestWithRetry(new RetrofitRetryExecutioner() {
                                    @Override
                                    public Response execute() {
                                        return mCameraRestClient.downloadTag(requestedTag.getVideo().getVideoId(), requestedTag.getId(), mResolution, mFramerate);
                                    }
                                });
                            }
                            // Same stop-on-failure rule as for videos and images.
                            if (response == null) return false;
                        }
                        else {
                            // A cached highlight is copied straight to the download folder under
                            // its camera file name, and the 100% event is sent only if every
                            // outcome so far, not just this copy, is true.
                            File outputFolder = new File(mDownloadFolderPath);
                            FileDownloadPercentageEvent fileDownloadPercentageEvent = new FileDownloadPercentageEvent(cameraFile);

                            // mkdirs also returns false when the folder already exists, so a
                            // logged false is not an error by itself.
                            final boolean outputDirCreated = outputFolder.mkdirs();
                            Logger.debug(TAG, "Created output dirs: " + outputDirCreated);

                            result &= DiskUtils.copyFile(outputFile, new File(outputFolder, CameraDownloadManager.getCameraFileName(params[i])));
                            if (result && mOnDownloadEvents != null) {
                                fileDownloadPercentageEvent.setDownloadPercentage(100);
                                mOnDownloadEvents.onFileDownloadProgress(fileDownloadPercentageEvent);
                            }
                            // Skips the space check and processDownload, which both need a
                            // response that this branch never fetched.
                            continue;
                        }
                        break;
                    default:
                        // An unknown type code stops the whole batch; files already written stay
                        // on disk.
                        mException = new UnknownCameraFileTypeException(params[i].getType());
                        return false;
                }

                // check if available bytes is enough before download and in internal dir for the buffer
                if (!DiskUtils.hasAvailableBytesInData(response.getBody().length()) || !DiskUtils.hasAvailableBytes(response.getBody().length(), true)) {
                    // The batch stops at the first file that does not fit, keeping the files
                    // written before it.
                    mException = new NotEnoughStorageSpaceException();
                    return false;
                }

                // write the response to the download folder
                result &= processDownload(response, params[i]);
            }

            return result;
        }

        /**
         * Runs on the main thread after doInBackground returns normally; a recorded exception
         * takes precedence, and onDownloadFinished is then not called.
         */
        @Override
        protected void onPostExecute(final Boolean result) {
            // notify DownloadFinished
            if (mOnDownloadEvents != null) {
                if (mException != null) {
                    mOnDownloadEvents.onException(mException);
                } else {
                    // The Boolean is null-checked before unboxing; canceled is false on this path.
                    mOnDownloadEvents.onDownloadFinished(result != null ? result : false, false);
                }
            }
        }

        /**
         * Runs on the main thread instead of onPostExecute once cancel has been requested,
         * receiving whatever doInBackground returned.
         */
        @Override
        protected void onCancelled(final Boolean result) {
            // outputFile holds the last file processDownload started writing, unless it is a
            // highlight already cached, so the partial ".download" or cache file of an
            // interrupted transfer is removed.
            if (outputFile != null) {
                outputFile.delete();
            }
            if (mOnDownloadEvents != null) {
                // canceled is true here, and no onException is sent even when mException is set.
                mOnDownloadEvents.onDownloadFinished(result != null ? result : false, true);
            }
        }

        /**
         * With resolution value R, frame rate value F and camera name N this gives "R_F_N"; if
         * either setting is null the camera name is used alone.
         */
        private String getFileName(CameraFile cameraFile) {
            return mResolution != null && mFramerate != null ?
                    mResolution.value() + "_" + mFramerate.value() + "_" + CameraDownloadManager.getCameraFileName(cameraFile) :
                    CameraDownloadManager.getCameraFileName(cameraFile);
        }

        public void setResolution(Resolution resolution) {
            mResolution = resolution;
        }

        public void setFramerate(Framerate framerate) {
            mFramerate = framerate;
        }

        /**
         * Returns the first successful response, or null when every attempt threw RetrofitError or
         * cancellation ended the loop before any success.
         */
        private Response requestWithRetry(RetrofitRetryExecutioner retrofitRetryExecutioner) {
            int retryCounter = 0;

            Response response = null;
            // Cancellation is checked before each attempt but does not end one already running.
            while (retryCounter <= MAX_RETRIES && !isCancelled()) {
                try {
                    response = retrofitRetryExecutioner.execute();
                    Logger.debug(TAG, "Trying to download video " + response.getUrl());
                    // A success clears a 409 recorded by an earlier attempt, so a request that
                    // recovered is not reported as an exception.
                    mException = null;
                    return response;
                }
                catch (RetrofitError e) {
                    retryCounter++;
                    // Only HTTP 409 records the error and waits RETRY_TIMEOUT before retrying;
                    // other errors, including those with no HTTP response, retry at once and leave
                    // mException as it was.
                    if (e != null && e.getResponse() != null && e.getResponse().getStatus() == 409) {
                        Logger.error(TAG, "Error downloading video " + e.getUrl());
                        Logger.exception(e);
                        mException = e;
                        try {
                            // If cancel(true) interrupts this sleep, the InterruptedException is
                            // logged and the loop condition then sees the cancellation.
                            Thread.sleep(RETRY_TIMEOUT);
                        }
                        catch (InterruptedException e1) {
                            Logger.exception(e1);
                        }
                    }
                    else {
                        Logger.error(TAG, "Error downloading video " + e.getUrl() + ", error: " + e);
                        Logger.exception(e);
                    }
                }
            }
            // Reached only when no attempt succeeded, so the value returned is null.
            return response;
        }

        /**
         * Returns true only when a video or image reached its final name, or a highlight was
         * written, cached and copied out; a type code other than 0, 1 or 2 writes nothing and
         * returns false.
         */
        private boolean processDownload(Response response, CameraFile cameraFile) {
            boolean result = false;

            File outputFolder = new File(mDownloadFolderPath);
            FileDownloadPercentageEvent fileDownloadPercentageEvent = new FileDownloadPercentageEvent(cameraFile);

            final boolean outputDirCreated = outputFolder.mkdirs();
            Logger.debug(TAG, "Created output dirs: " + outputDirCreated);

            if (cameraFile.getType() == 2) {
                CameraDownloadCache cache = CameraDownloadCache.getInstance();
                String filename = getFileName(cameraFile);
                // Highlights are written into the cache folder first, under the settings-prefixed
                // name, so a later batch can find them there.
                outputFile = new File(cache.getCacheFolder(), filename);

                result = writeToOutputFileFromResponse(response, outputFile, fileDownloadPercentageEvent);
                if (result) {
                    // Registered only after a complete write, so partial data is not recorded
                    // under this name.
                    cache.cache(filename);
                    result = DiskUtils.copyFile(outputFile, new File(outputFolder, CameraDownloadManager.getCameraFileName(cameraFile)));
                    // Cleared so a later cancellation does not make onCancelled delete a file that
                    // is now cached.
                    outputFile = null;
                }
                else {
                    // A failed or cancelled write leaves partial data in the cache folder, which
                    // is removed here.
                    outputFile.delete();
                }
            }
            else if (cameraFile.getType() == 0 || cameraFile.getType() == 1) {
                outputFile = new File(outputFolder, CameraDownloadManager.getCameraFileName(cameraFile) + DOWNLOAD_SUFFIX);
                result = writeToOutputFileFromResponse(response, outputFile, fileDownloadPercentageEvent);
                if (result) {
                    File actualFile = new File(outputFolder, CameraDownloadManager.getCameraFileName(cameraFile));
                    // An older file with the same final name is deleted first so the rename can
                    // take its place.
                    if (actualFile.exists()) {
                        actualFile.delete();
                    }
                    outputFile.renameTo(actualFile);
                }
                else {
                    outputFile.delete();
                }
            }

            // The 100% event is sent only on success; an IO error is reported through the event's
            // error flag, and a cancellation sends no event.
            if (result && mOnDownloadEvents != null) {
                fileDownloadPercentageEvent.setDownloadPercentage(100);
                mOnDownloadEvents.onFileDownloadProgress(fileDownloadPercentageEvent);
            }

            return result;
        }

        /**
         * Streams the body into outputFile in 4096-byte chunks, updating the event's percentage
         * each chunk but sending it at most about once a second; returns false on IOException or
         * cancellation.
         */
        private boolean writeToOutputFileFromResponse(Response response, File outputFile, FileDownloadPercentageEvent fileDownloadPercentageEvent) {
            boolean result = true;
            InputStream is = null;
            FileOutputStream fos = null;

            try {
                // The output file is created and truncated before the body is opened, which is why
                // callers delete it whenever this returns false.
                fos = new FileOutputStream(outputFile);
                is = response.getBody().in();

                // Starts from the body length, or 0 if none is reported, and is replaced by a
                // Content-Length header when one is present (header names ignore case).
                BigDecimal length = BigDecimal.valueOf(response.getBody().length() > 0 ? response.getBody().length() : 0);
                for (Header header : response.getHeaders()) {
                    if (header.getName() != null && header.getName().equalsIgnoreCase(CONTENT_LENGTH)) {
                        length = new BigDecimal(header.getValue());
                        break;
                    }
                }

                byte data[] = new byte[4096];
                int nRead;
                BigDecimal total = BigDecimal.ZERO;
                long lastDownloadPercentageSent = System.currentTimeMillis();
                // Cancellation is polled after each read, so once cancelled the chunk just read is
                // dropped and the loop ends.
                while ((nRead = is.read(data, 0, data.length)) != -1 && !isCancelled()) {
                    fos.write(data, 0, nRead);
                    total = total.add(BigDecimal.valueOf(nRead));
                    // With a length of 10000 and 4096 bytes read, 4096/10000 is 0.409600 at six
                    // places, times 100 is 40.96, and intValue truncates it to 40; a zero length
                    // always gives 0, avoiding a division by zero.
                    int perc = length.signum() == 0 ? 0 : total.divide(length, 6, BigDecimal.ROUND_HALF_DOWN).multiply(BigDecimal.valueOf(100)).intValue();

                    fileDownloadPercentageEvent.setDownloadPercentage(perc);

                    // The first callback comes only after more than SEND_PROGRESS_TIMEOUT since
                    // the write began, so a quick file may send none before processDownload's
                    // final 100%.
                    if ((System.currentTimeMillis() - lastDownloadPercentageSent) > SEND_PROGRESS_TIMEOUT &&
                            mOnDownloadEvents != null) {
                        mOnDownloadEvents.onFileDownloadProgress(fileDownloadPercentageEvent);
                        lastDownloadPercentageSent = System.currentTimeMillis();
                    }
                }

                // A cancelled task here means the loop stopped early and the file is incomplete.
                if (isCancelled()) {
                    result = false;
                    is.close();
                }
            } catch (IOException ex) {
                result = false;

                Logger.exception(ex);

                if (mOnDownloadEvents != null) {
                    // Only IO errors set the event's error flag; the file itself is deleted by
                    // processDownload.
                    fileDownloadPercentageEvent.setError(true);
                    mOnDownloadEvents.onFileDownloadProgress(fileDownloadPercentageEvent);
                }
            } finally {
                // Both streams are closed whatever happened, and a failed close is only logged
                // without changing the result.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex) {
                        Logger.exception(ex);
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ex) {
                        Logger.exception(ex);
                    }
                }
            }

            return result;
        }
    }

    /**
     * Wraps one REST call so requestWithRetry can repeat it; each implementation in doInBackground
     * captures the file it fetches.
     */
    private interface RetrofitRetryExecutioner {
        public Response execute();
    }
}
