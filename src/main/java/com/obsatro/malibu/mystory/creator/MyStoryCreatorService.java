/*
 * Builds a MyStory video from a session's camera highlights in an Android service that is driven
 * by event-bus events. A CreateMyStoryEvent picks a video quality, asks for the clips to be
 * downloaded into a cache folder, and sets a static started flag. The DownloadTaskCompleteEvent
 * then hands the downloaded files, plus an optional outro, to a background task that transcodes
 * and merges them with overlays and a soundtrack. The merged file is copied to a folder under
 * DCIM, and the outcome is posted as a sticky MyStoryCreationEvent, with progress events posted
 * during merging. Cancel requests, low memory, recording start and Wi-Fi loss stop both the
 * download and the task, and the static flag rejects a second story while one is in progress.
 */
package com.obsatro.malibu.mystory.creator;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.obsatro.camera.api.download.events.CancelDownloadEvent;
import com.obsatro.camera.api.download.events.DownloadCameraFilesEvent;
import com.obsatro.camera.api.download.events.DownloadTaskCompleteEvent;
import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.model.capability.Framerate;
import com.obsatro.camera.api.model.capability.Resolution;
import com.obsatro.camera.api.model.capability.VideoQualitySetting;
import com.obsatro.camera.api.notification.event.RecordingStartedNotificationEvent;
import com.obsatro.camera.api.notification.model.MemoryLowNotification;
import com.obsatro.camera.api.notification.model.WifiStoppedNotification;
import com.obsatro.camera.event.FileProcessingPercentageEvent;
import com.obsatro.camera.event.MyStoryCreationEvent;
import com.obsatro.camera.event.MyStoryCreationProcessingEvent;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.mediakit.engine.MediaTranscoderEngine;
import com.obsatro.malibu.mediakit.model.DeviceTranscodingOptions;
import com.obsatro.malibu.mediakit.model.TranscodingOption;
import com.obsatro.malibu.mediakit.model.VideoQuality;
import com.obsatro.malibu.mediakit.model.VideoTranscodeModel;
import com.obsatro.malibu.mediakit.provider.OverlayDataProvider;
import com.obsatro.malibu.mediakit.transcoder.format.MediaFormatStrategy;
import com.obsatro.malibu.mediakit.transcoder.format.OutputFormatUnavailableException;
import com.obsatro.malibu.mediakit.transcoder.render.OverlayTextureRender;
import com.obsatro.malibu.mediakit.utils.DeviceTranscodingUtil;
import com.obsatro.malibu.mystory.MyStoryUtil;
import com.obsatro.malibu.mystory.creator.overlay.OverlayFactory;
import com.obsatro.malibu.mystory.creator.video.MyStoryCreationException;
import com.obsatro.malibu.mystory.creator.video.MyStoryInProgressException;
import com.obsatro.malibu.mystory.event.CancelMyStoryCreationEvent;
import com.obsatro.malibu.mystory.event.CreateMyStoryEvent;
import com.obsatro.malibu.mystory.session.MyStorySession;
import com.obsatro.malibu.mystory.session.MyStorySessionItem;
import com.obsatro.malibu.transcode.DeviceTranscodingSharedPreferences;
import com.obsatro.util.DiskUtils;
import com.obsatro.util.ServiceUtil;
import com.obsatro.util.eventbus.EventBusHelper;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Service responsible for creation of MyStory.
 */
public class MyStoryCreatorService extends Service {

    public static final String VIDEO_FILE_EXTENSION = ".mp4";

    /**
     * The merged result is first written as output_<millis>.mp4 in the cache folder, then copied
     * as MyStory_<millis>.mp4 to the DCIM folder. The same suffix serves both folders because each
     * is appended to a different base path.
     */
    private static final String OUTPUT_FILE_PREFIX = "output_";
    private static final String MY_STORY_FILE_PREFIX = "MyStory_";
    private static final String TEMP_MY_STORY_FOLDER_SUFFIX = "/TomTom/MyStory";
    private static final String MY_STORY_FOLDER_SUFFIX = "/TomTom/MyStory";
    private static final String TAG = "MyStoryCreatorService";

    @VisibleForTesting
    private IBinder mBinder = new ServiceBinder();
    /**
     * Set on each accepted CreateMyStoryEvent. It is read later when the downloaded paths are
     * filled in and when the overlay renders are built.
     */
    private MyStorySession mSession;
    /**
     * Either the preferred setting from the request or the optimal one computed from the session.
     * It decides the requested download resolution and framerate, and the input quality used to
     * pick the transcoding option.
     */
    private VideoQualitySetting mDeterminedVideoQualitySetting;
    private File mTempMyStoryFolder;
    /**
     * Static, so it is shared by every instance of the service. It stays true from the moment the
     * download is requested until the task finishes or is cancelled, which covers the download
     * phase, when no task exists yet.
     */
    private static boolean sIsStoryCreationStarted;
    private VideoCombineTask mVideoCombineTask;

    @Override
    public void onCreate() {
        super.onCreate();

        startForegroundService();

        // The temporary folder sits under the app's cache path. Downloaded clips and the merged
        // output are stored there until cleanupTemporaryFolder removes them.
        mTempMyStoryFolder = new File(DiskUtils.getCacheFolderPath(this) + TEMP_MY_STORY_FOLDER_SUFFIX);
        mTempMyStoryFolder.mkdirs();

        // Registering for sticky events as well lets a CreateMyStoryEvent posted before the
        // service started still reach onEvent.
        EventBusHelper.registerStickySafe(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBusHelper.unregisterSafe(this);

        // Stops any clip download still running for this service before the combine task is
        // cancelled.
        EventBus.getDefault().post(new CancelDownloadEvent());

        cancelVideoCombineTask();
    }

    /**
     * Cancels currently processed task.
     */
    private void cancelVideoCombineTask() {
        if (mVideoCombineTask != null) {
            // cancel(true) may interrupt the background thread. doInBackground checks
            // isCancelled() and returns null, and onCancelled runs instead of onPostExecute.
            mVideoCombineTask.cancel(true);
        }

        // Cleared right away, so a new CreateMyStoryEvent is accepted even while the cancelled
        // task is still winding down.
        sIsStoryCreationStarted = false;

        stopSelf();
    }

    private void startForegroundService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, a started service must enter the foreground to keep running, so
            // it shows the shared notification.
            startForeground(ServiceUtil.getNotificationId(), ServiceUtil.getNotification(this));
        }
    }

    /**
     * Checks if story creation was started.
     *
     * @return true if started.
     */
    public boolean isStoryCreationStarted() {
        return sIsStoryCreationStarted;
    }

    /**
     * Starts creating MyStory event receiver.
     *
     * @param createMyStoryEvent Event object.
     */
    public void onEvent(CreateMyStoryEvent createMyStoryEvent) {
        // Removing the sticky copy stops the same request from being delivered again to a later
        // registration, such as a new instance of the service.
        EventBus.getDefault().removeStickyEvent(createMyStoryEvent);

        // A new request is rejected while a task is pending or running and not being cancelled, or
        // while the flag shows a story in progress, for example during the download phase when no
        // task exists yet. Example: a second request arrives while clips download, so
        // mVideoCombineTask is null, the flag is true, and a MyStoryInProgressException is posted.
        if (mVideoCombineTask != null) {
            if (mVideoCombineTask.getStatus() == AsyncTask.Status.PENDING
                    || mVideoCombineTask.getStatus() == AsyncTask.Status.RUNNING) {
                if (mVideoCombineTask.isCancelled()) {
                    // A task is currently being canceled. Proceed
                } else {
                    EventBus.getDefault().post(new MyStoryCreationEvent(new MyStoryInProgressException()));
                    return;
                }
            } else if (sIsStoryCreationStarted) {
                EventBus.getDefault().post(new MyStoryCreationEvent(new MyStoryInProgressException()));
                return;
            }
        } else if (sIsStoryCreationStarted) {
            EventBus.getDefault().post(new MyStoryCreationEvent(new MyStoryInProgressException()));
            return;
        }

        mSession = createMyStoryEvent.getMyStorySession();

        mDeterminedVideoQualitySetting = createMyStoryEvent.getPrefferedVideoQualitySetting();

        // preferred video quality not specified
        if (mDeterminedVideoQualitySetting == null) {
            // Without a preferred setting, the quality is derived from the session's items and the
            // multimap of input and output quality settings supplied with the event.
            mDeterminedVideoQualitySetting = MyStoryUtil.getOptimalVideoQualitySetting(
                    mSession.getMyStoryItemList(),
                    createMyStoryEvent.getInputOutputVideoQualitySettingMultimap());
        }

        int mySessionSize = mSession.getMyStoryItemList().size();

        Highlight[] highlights = new Highlight[mySessionSize];

        for (int i = 0; i < mySessionSize; i++) {
            // Index i of highlights matches index i of the session item list. The download
            // result's file paths are mapped back to the items by that same index.
            highlights[i] = mSession.getItem(i).getHighlight();
        }

        // download clips only if the session has any
        if (mSession != null && !mSession.isEmpty()) {
            DownloadCameraFilesEvent downloadCameraFilesEvent = new DownloadCameraFilesEvent(highlights);

            downloadCameraFilesEvent.setRequestedResolution(mDeterminedVideoQualitySetting.getResolution());
            downloadCameraFilesEvent.setRequestedFramerate(mDeterminedVideoQualitySetting.getFramerate());
            downloadCameraFilesEvent.setDownloadFolderPath(mTempMyStoryFolder.getAbsolutePath());

            EventBus.getDefault().post(downloadCameraFilesEvent);

            // The flag is set only after the download request is posted. An empty session stops
            // the service without setting it.
            sIsStoryCreationStarted = true;
        } else {
            stopSelf();
        }
    }

    /**
     * Event receiver called when user wants to cancel MyStory creation.
     *
     * @param cancelMyStoryCreationEvent Event object.
     */
    public void onEvent(CancelMyStoryCreationEvent cancelMyStoryCreationEvent) {
        EventBus.getDefault().post(new CancelDownloadEvent());

        cancelVideoCombineTask();
    }

    /**
     * Event fired when download of input files is finished to continue work (processing task).
     *
     * @param downloadTaskCompleteEvent Event information object.
     */
    public void onEvent(DownloadTaskCompleteEvent downloadTaskCompleteEvent) {
        EventBus.getDefault().removeStickyEvent(downloadTaskCompleteEvent);

        // Completions that arrive after a cancel, or without a started story, are ignored because
        // the flag is false.
        if (sIsStoryCreationStarted) {
            if (downloadTaskCompleteEvent.isSuccess()) {
                // A sticky MyStoryCreationEvent with no arguments is posted once the download
                // succeeds, before merging starts.
                EventBus.getDefault().postSticky(new MyStoryCreationEvent());

                // set downloaded file paths to session
                for (int i = 0; i < downloadTaskCompleteEvent.getDownloadedFilePaths().length; i++) {
                    // The i-th downloaded path is assigned to the i-th session item, so the
                    // download has to return paths in the order of the highlights it was given.
                    mSession.getMyStoryItemList().get(i).setFilePath(downloadTaskCompleteEvent.getDownloadedFilePaths()[i]);
                }

                // A copy of the list is used, so appending the outro item leaves the session's own
                // item list unchanged.
                ArrayList<MyStorySessionItem> sessionItemsToMerge = new ArrayList<>(mSession.getMyStoryItemList());

                if (!TextUtils.isEmpty(mSession.getOutroFilePath())) {
                    // The outro has no overlays and is built only from its file path. It is merged
                    // last, after all session clips.
                    MyStorySessionItem outroItem = new MyStorySessionItem(null, false);
                    outroItem.setFilePath(mSession.getOutroFilePath());
                    sessionItemsToMerge.add(outroItem);
                }

                int mySessionSize = mSession.getMyStoryItemList().size();

                mVideoCombineTask = new VideoCombineTask(mSession.getSoundtrackPath());
                ExecutorService executor = Executors.newSingleThreadExecutor();
                // toArray receives an array sized to the session items alone. When an outro was
                // added the list is one longer, so toArray allocates a new, correctly sized array.
                mVideoCombineTask.executeOnExecutor(executor, sessionItemsToMerge.toArray(new MyStorySessionItem[mySessionSize]));
                // shutdown() accepts no new work but lets the submitted task run to the end. The
                // task gets its own thread instead of AsyncTask's shared serial executor.
                executor.shutdown();
            } else {
                if (downloadTaskCompleteEvent.isCancelled()) {
                    MyStoryCreationEvent event = new MyStoryCreationEvent();
                    event.markCancelled();
                    EventBus.getDefault().postSticky(event);
                } else {
                    EventBus.getDefault().postSticky(new MyStoryCreationEvent(new MyStoryCreationException()));
                }

                // A failed or cancelled download ends the story here: the flag is reset and the
                // service stops, with no merge attempted.
                sIsStoryCreationStarted = false;

                stopSelf();
            }
        }
    }

    public void onEventMainThread(MemoryLowNotification notification) {
        cancelVideoCombineTask();
    }

    public void onEventMainThread(RecordingStartedNotificationEvent event) {
        cancelVideoCombineTask();
    }

    public void onEventMainThread(WifiStoppedNotification wifiStoppedNotification) {
        // The task is cancelled only when the notification reports that Wi-Fi is no longer active.
        if (!wifiStoppedNotification.isWifiActive()) {
            cancelVideoCombineTask();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Clients bound to the service get this instance through ServiceBinder.getService().
        return mBinder;
    }

    @VisibleForTesting
    public class ServiceBinder extends Binder {
        public MyStoryCreatorService getService() {
            return MyStoryCreatorService.this;
        }
    }

    /**
     * AsyncTask responsible for combining video segments that will produce MyStory.
     */
    private class VideoCombineTask extends AsyncTask<MyStorySessionItem, Void, File> {

        /**
         * The soundtrack path from the session, handed to mergeVideos as the audio for the merged
         * video.
         */
        private String mAudioFilePath;

        public VideoCombineTask(String audioFilePath) {
            mAudioFilePath = audioFilePath;
        }

        @Override
        protected File doInBackground(final MyStorySessionItem... params) {
            // The input quality is built from the width, height and fps of the determined setting.
            // The best transcoding option for it is then chosen from the device options stored in
            // shared preferences.
            VideoQuality inputVideosQuality = VideoQuality.getVideoQuality(
                    mDeterminedVideoQualitySetting.getResolution().getWidthPx(),
                    mDeterminedVideoQualitySetting.getResolution().getHeightPx(),
                    mDeterminedVideoQualitySetting.getFramerate().intValue());

            DeviceTranscodingOptions deviceTranscodingOptions = DeviceTranscodingSharedPreferences.getDeviceTranscodingOptions();

            TranscodingOption bestTranscodingOption = DeviceTranscodingUtil.getBestTranscodingOption(deviceTranscodingOptions.getTranscodingOptions(), inputVideosQuality);

            // The output resolution and framerate come from the chosen option's output quality,
            // which can differ from the input, and together they pick the media format strategy.
            Resolution outputResolution = Resolution.getResolution(
                    bestTranscodingOption.getOutputVideoQuality().getWidth(),
                    bestTranscodingOption.getOutputVideoQuality().getHeight());
            Framerate outputFramerate = Framerate.fromInt(bestTranscodingOption.getOutputVideoQuality().getFramesPerSecond());

            MediaFormatStrategy formatStrategy = MyStoryUtil.getMediaFormatStrategy(outputResolution, outputFramerate);

            VideoTranscodeModel[] videoTranscodeModels = new VideoTranscodeModel[params.length];
            // The story's own render for each overlay type, placed where its first item has it:
            // the session's renders hold GL objects of the preview's context
            HashMap<Integer, OverlayTextureRender> overlayRenders = new HashMap<>();
            for (int i = 0; i < params.length; i++) {
                MyStorySessionItem myStorySessionItem = params[i];
                HashMap<OverlayTextureRender, OverlayDataProvider> overlayRenderProviderMap = new HashMap<>();
                if (myStorySessionItem.getOverlayPositionTypeMap() != null) {
                    // The map is keyed by the render for each overlay type, so types that share a
                    // render keep only the last provider.
                    for (Map.Entry<Integer, Integer> overlay : myStorySessionItem.getOverlayPositionTypeMap().entrySet()) {
                        // Keys of the position type map are overlay positions and values are
                        // overlay types. The position is used only when the first render for a
                        // type is created.
                        int overlayType = overlay.getValue();
                        if (!overlayRenders.containsKey(overlayType)) {
                            overlayRenders.put(overlayType, OverlayFactory.createOverlayTextureRender(overlayType,
                                    MyStoryCreatorService.this, overlay.getKey(), mSession));
                        }
                        OverlayTextureRender overlayRender = overlayRenders.get(overlayType);
                        OverlayDataProvider overlayDataProvider = myStorySessionItem.getOverlayDataProviderForType(overlayType);
                        overlayRenderProviderMap.put(overlayRender, overlayDataProvider);
                    }
                }
                // Every clip is given the determined input framerate. Clips whose sound is off are
                // muted in the merge.
                VideoTranscodeModel videoTranscodeModel = new VideoTranscodeModel(myStorySessionItem.getFilePath(), mDeterminedVideoQualitySetting.getFramerate().intValue(), overlayRenderProviderMap);
                videoTranscodeModel.setIsMuted(!myStorySessionItem.isSoundOn());
                videoTranscodeModels[i] = videoTranscodeModel;
                // Cancellation is checked after each model is built. Returning null ends the task
                // early, and onCancelled handles it.
                if (isCancelled()) {
                    return null;
                }
            }

            // Example: with currentTimeMillis 1234, the temporary path is <cache
            // folder>/TomTom/MyStory/output_1234.mp4.
            StringBuilder temporaryOutputFileName = new StringBuilder(mTempMyStoryFolder.getAbsolutePath());
            temporaryOutputFileName.append("/");
            temporaryOutputFileName.append(OUTPUT_FILE_PREFIX);
            temporaryOutputFileName.append(String.valueOf(System.currentTimeMillis()));
            temporaryOutputFileName.append(VIDEO_FILE_EXTENSION);

            MediaTranscoderEngine mediaTranscoderEngine = new MediaTranscoderEngine();
            mediaTranscoderEngine.setVideoTranscodeModels(videoTranscodeModels);
            mediaTranscoderEngine.setOnStartedProcessing(new MediaTranscoderEngine.OnStartedProcessing() {
                // The index counts all merged items, the outro included, so the total reported is
                // params.length.
                @Override public void onStartedProcessing(int currentlyProcessingVideoIndex) {
                    MyStoryCreationProcessingEvent startedProcessingEvent = new MyStoryCreationProcessingEvent(
                            currentlyProcessingVideoIndex, params.length);
                    startedProcessingEvent.setCurrentCameraFile(params[currentlyProcessingVideoIndex].getHighlight());
                    EventBus.getDefault().post(startedProcessingEvent);
                }
            });
            mediaTranscoderEngine.setProgressCallback(new MediaTranscoderEngine.ProgressCallback() {
                @Override
                public void onProgress(int currentlyProcessingVideoIndex, double currentVideoFileProgress) {
                    FileProcessingPercentageEvent fileProcessingPercentageEvent = new FileProcessingPercentageEvent(
                            params[currentlyProcessingVideoIndex].getHighlight());
                    // The progress fraction is converted to a whole percent by truncation. For
                    // example, 0.456 becomes 45.
                    fileProcessingPercentageEvent.setProcessingPercentage((int) (currentVideoFileProgress * 100));
                    EventBus.getDefault().post(fileProcessingPercentageEvent);
                }
            });
            // isMerged turns true only if mergeVideos returns without throwing. Each exception
            // type is logged and leaves it false, so no copy is made and the result is null.
            boolean isMerged = false;
            try {
                mediaTranscoderEngine.mergeVideos(temporaryOutputFileName.toString(), mAudioFilePath,
                        formatStrategy);
                isMerged = true;
            } catch (IOException e) {
                Logger.exception(e);
            } catch (OutputFormatUnavailableException e) {
                Logger.exception(e);
            } catch (Exception e) {
                Logger.exception(e);
            }

            MyStoryCreationProcessingEvent myStoryCreationProcessing = new MyStoryCreationProcessingEvent();

            // An indeterminate processing event is posted after merging, whether it succeeded or
            // failed, and before the copy to DCIM.
            myStoryCreationProcessing.setIsIndeterminate(true);

            EventBus.getDefault().post(myStoryCreationProcessing);

            File resultMyStoryFile = null;
            if (isMerged && !isCancelled()) {
                // The final copy goes to the DCIM path plus the same suffix, named like
                // MyStory_1234.mp4. If the copy fails, the result is set to null and onPostExecute
                // reports a MyStoryCreationException.
                File myStoryFolder = new File(DiskUtils.getDcimFolderPath() + MY_STORY_FOLDER_SUFFIX);
                myStoryFolder.mkdirs();
                StringBuilder myStoryFileName = new StringBuilder(myStoryFolder.getAbsolutePath());
                myStoryFileName.append("/");
                myStoryFileName.append(MY_STORY_FILE_PREFIX);
                myStoryFileName.append(String.valueOf(System.currentTimeMillis()));
                myStoryFileName.append(VIDEO_FILE_EXTENSION);

                resultMyStoryFile = new File(myStoryFileName.toString());
                if (!DiskUtils.copyFile(new File(temporaryOutputFileName.toString()), resultMyStoryFile)) {
                    resultMyStoryFile = null;
                }
            }

            // Removes the downloaded clips and the merged temporary file. A cancelled task leaves
            // that to onCancelled.
            if (!isCancelled()) {
                cleanupTemporaryFolder();
            }

            return resultMyStoryFile;
        }

        @Override
        protected void onPostExecute(File resultFile) {
            // Runs only when the task was not cancelled. A non-null file is reported by its
            // absolute path, and null means the merge or the copy failed.
            if (resultFile != null) {
                EventBus.getDefault().postSticky(new MyStoryCreationEvent(resultFile.getAbsolutePath()));
            } else {
                EventBus.getDefault().postSticky(new MyStoryCreationEvent(new MyStoryCreationException()));
            }

            // The flag is reset before stopSelf, so another request can be accepted once this
            // result has been posted.
            sIsStoryCreationStarted = false;

            stopSelf();
        }

        @Override
        protected void onCancelled(File file) {
            // Runs on the main thread after doInBackground returns; the service was already
            // stopped by cancelVideoCombineTask. Skipped when a new story was accepted meanwhile,
            // also by a new instance of the service, since its clips share the temporary folder.
            if (!sIsStoryCreationStarted) {
                cleanupTemporaryFolder();
                EventBus.getDefault().post(new CancelDownloadEvent());
            }
        }

        private void cleanupTemporaryFolder() {
            // listFiles() returns null when the folder is missing or not a directory, and then
            // nothing is deleted. Otherwise each entry is deleted, then the folder itself.
            if (mTempMyStoryFolder != null && mTempMyStoryFolder.listFiles() != null) {
                for (File file : mTempMyStoryFolder.listFiles()) {
                    file.delete();
                }

                mTempMyStoryFolder.delete();
            }
        }
    }
}
