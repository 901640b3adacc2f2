/*
 * Builds, previews and exports a story from the camera's highlights. On each showing it reloads
 * the saved session from shared preferences and asks the camera for its content. The
 * CameraHighlights reply either checks the stored session or, after a shake, builds a new one.
 * Action data is then fetched one item at a time through retrieveSessionItemActionData and
 * onEvent(ActionDataEvent), and a counter of GPS requests decides when overlays are set up and the
 * preview starts. The strip adapter, timeline, overlay chooser and preview player all read the
 * shared mSession, which is saved back after edits; sharing posts a sticky CreateMyStoryEvent, and
 * download and processing events then drive one progress dialog.
 */
package com.obsatro.malibu.gui.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obsatro.camera.CameraSession;
import com.obsatro.camera.api.CameraRestException;
import com.obsatro.camera.api.command.GetHighlightActionDataCommand;
import com.obsatro.camera.api.command.GetVideoActionDataCommand;
import com.obsatro.camera.api.command.GetVideoThumbnailCommand;
import com.obsatro.camera.api.download.events.FileDownloadPercentageEvent;
import com.obsatro.camera.api.download.events.TotalDownloadEvent;
import com.obsatro.camera.api.event.ActionDataEvent;
import com.obsatro.camera.api.event.GetThumbnailEvent;
import com.obsatro.camera.api.event.PreviewStartedEvent;
import com.obsatro.camera.api.event.PreviewStoppedEvent;
import com.obsatro.camera.api.model.CameraFile;
import com.obsatro.camera.api.model.GpsActionData;
import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.model.Playable;
import com.obsatro.camera.api.model.SensorData;
import com.obsatro.camera.api.model.TranscodingCapabilities;
import com.obsatro.camera.api.model.Video;
import com.obsatro.camera.api.model.capability.VideoQualitySetting;
import com.obsatro.camera.command.GetCameraContentCommand;
import com.obsatro.camera.event.CameraHighlights;
import com.obsatro.camera.event.FileProcessingPercentageEvent;
import com.obsatro.camera.event.MyStoryCreationEvent;
import com.obsatro.camera.event.MyStoryCreationProcessingEvent;
import com.obsatro.camera.preview.MalibuPreviewApiClient;
import com.obsatro.camera.preview.MyStoryPreviewVideo;
import com.obsatro.camera.preview.OnPreviewVideoListener;
import com.obsatro.camera.util.ImageLoader;
import com.obsatro.camera.video.AbstractVideoGLSurfaceView;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.fitui.view.PrimaryButton;
import com.obsatro.fitui.view.item.TTListItem;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.BuildConfig;
import com.obsatro.malibu.R;
import com.obsatro.malibu.analytics.BanditEventLogger;
import com.obsatro.malibu.gui.HomeActivity;
import com.obsatro.malibu.gui.ShakeSettingsActivity;
import com.obsatro.malibu.gui.adapter.ChooseOverlayListAdapter;
import com.obsatro.malibu.gui.dialog.AlertDialogFragment;
import com.obsatro.malibu.gui.dialog.DownloadDialogFragment;
import com.obsatro.malibu.gui.dialog.NoHighlightsDetectedDialogFragment;
import com.obsatro.malibu.mediakit.model.DeviceTranscodingOptions;
import com.obsatro.malibu.mediakit.model.TranscodingOption;
import com.obsatro.malibu.mediakit.model.VideoQuality;
import com.obsatro.malibu.mediakit.provider.OverlayDataProvider;
import com.obsatro.malibu.mediakit.transcoder.render.OverlayTextureRender;
import com.obsatro.malibu.mediakit.utils.DeviceTranscodingUtil;
import com.obsatro.malibu.model.ChooseOverlayDialogItem;
import com.obsatro.malibu.mystory.MyStoryCreationPercentageCalculator;
import com.obsatro.malibu.mystory.MyStoryPlayable;
import com.obsatro.malibu.mystory.MyStoryUtil;
import com.obsatro.malibu.mystory.ShakeDetectedEvent;
import com.obsatro.malibu.mystory.ShakeDetector;
import com.obsatro.malibu.mystory.creator.MyStoryCreatorService;
import com.obsatro.malibu.mystory.creator.overlay.OverlayFactory;
import com.obsatro.malibu.mystory.creator.overlay.gps.GeoCoordinate;
import com.obsatro.malibu.mystory.creator.overlay.gps.GpsTrace;
import com.obsatro.malibu.mystory.creator.overlay.gps.GpsTraceOverlayUtil;
import com.obsatro.malibu.mystory.creator.video.MyStoryCreationException;
import com.obsatro.malibu.mystory.event.CancelMyStoryCreationEvent;
import com.obsatro.malibu.mystory.event.CreateMyStoryEvent;
import com.obsatro.malibu.mystory.preview.MyStorySurfaceView;
import com.obsatro.malibu.mystory.session.MyStorySession;
import com.obsatro.malibu.mystory.session.MyStorySessionCreator;
import com.obsatro.malibu.mystory.session.MyStorySessionItem;
import com.obsatro.malibu.mystory.session.MyStorySessionValidator;
import com.obsatro.malibu.transcode.DeviceTranscodingSharedPreferences;
import com.obsatro.malibu.util.MalibuSharedPreferences;
import com.obsatro.malibu.util.TimeUtil;
import com.obsatro.malibu.viewkit.MalibuSnackbar;
import com.obsatro.malibu.viewkit.VideoControl;
import com.obsatro.malibu.viewkit.mystory.MyStoryStripAdapter;
import com.obsatro.malibu.viewkit.mystory.MyStoryStripView;
import com.obsatro.malibu.viewkit.mystory.MyStoryThumbnailView;
import com.obsatro.malibu.viewkit.timeline.Timeline;
import com.obsatro.util.PermissionsHelper;
import com.obsatro.util.ShareHelper;
import com.obsatro.util.eventbus.EventBusHelper;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * EventBus 2 finds handlers by the onEvent, onEventMainThread and onEventBackgroundThread method
 * names, so renaming one of them silently stops its delivery. The fragment is registered only
 * between onFragmentPresented and onFragmentDismissed.
 */
public class MyStoryFragment extends CameraBaseFragment {

    public static final String TAG = "MyStoryFragment";

    /**
     * Request code sent with the storage permission request from the share button.
     * onRequestPermissionsResult acts only when the result carries this code.
     */
    private static final int PERMISSION_REQUEST = 123459;

    /**
     * Columns read from the MediaStore audio table by both the soundtrack picker and
     * validateSoundtrack: row id, file path and display name. The _ID column is needed because
     * cursor-backed list adapters require an _id column.
     */
    private static final String[] MEDIA_SELECTION = {MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME};

    /**
     * Converts seconds (highlight durations, thumbnail offsets) into the milliseconds the timeline
     * and player use; for example 2.5 s becomes 2500 ms.
     */
    private static final long ONE_SECOND_MILLIS = 1000l;
    /**
     * View references bound in onCreateView; every handler that touches them expects the view to
     * exist.
     */
    private Timeline mTimeline;
    private TextView mDescription;
    private MyStoryRecyclerViewAdapter mMyStoryStripAdapter;
    private MyStoryStripView mMyStoryStripView;
    private RelativeLayout mPrgLoading;
    private VideoControl mVideoControl;
    private MyStorySurfaceView mSurfaceView;
    private MyStoryOnViewfinderChangedListener mOnViewfinderChangedListener;
    private ViewGroup mButtonContainer;
    private PrimaryButton mStartOverButton;
    private PrimaryButton mShareButton;
    private PrimaryButton mAddHighlightsButton;
    private ListView mChooseOverlayListView;
    private View mOverlayPositioningContainer;
    private View mPositionTopLeft;
    private View mPositionTopRight;
    private View mPositionBottomLeft;
    private View mPositionBottomRight;
    private TTListItem mAddSoundtrack;
    private TTListItem mAddOverlay;
    private ImageView mAddOverlayBottomLeftImage;
    private ImageView mAddOverlayBottomRightImage;
    private ImageView mAddOverlayTopLeftImage;
    private ImageView mAddOverlayTopRightImage;
    private ChooseOverlayListAdapter mChooseOverlayListAdapter;
    /**
     * Set when a shake, or a tap on the shake image, asks for a new story. It is cleared once the
     * CameraHighlights reply has been used, or when creation is cancelled or completes. While it
     * is set, onShakeDetected ignores further shakes, and the highlights handler builds a new
     * session instead of checking the stored one.
     */
    private boolean mIsShakeDetected;
    private SensorManager mSensorManager;
    private Sensor mAccelerometerSensor;
    private ShakeDetector mShakeDetector;
    private DownloadDialogFragment mDownloadDialog;
    /**
     * Guards the session-building step in the highlights handler, so a second CameraHighlights
     * reply cannot start another build while one is running; it is always reset together with
     * mIsShakeDetected.
     */
    private boolean mIsCreating;
    /**
     * True from getVideoThumbnail until a GetThumbnailEvent or RetrofitError arrives. Timeline
     * drags and overlay placement skip new thumbnail requests while it is set.
     */
    private boolean mThumbnailDownloadInProgress;
    /**
     * Index of the session item whose highlight action data is awaited. It moves forward on each
     * tagged ActionDataEvent and goes back to zero when the preview is prepared.
     */
    private int mTagsActionDataCounter;
    /**
     * Number of whole-video GPS requests still awaited. It rises by one per request in
     * retrieveSessionItemActionData and falls by one for each untagged ActionDataEvent.
     */
    private int mVideoActionDataCounter;
    /**
     * The story being edited. It is reloaded on every showing, replaced by checking, by shake
     * creation or by undo, and saved to shared preferences after most edits.
     */
    private MyStorySession mSession;
    /**
     * All highlights from the last CameraHighlights reply. After a shake, an empty list leads to
     * the "no highlights yet" alert.
     */
    private List<Highlight> mCameraHighlights;
    /**
     * Highlights that went into the last playable list built by createMyStoryFromSession; callers
     * check its size to decide whether there is anything to preview or share.
     */
    private LinkedList<Highlight> mMyStoryHighlights;
    private ViewGroup mShakeShuffleImage;
    /**
     * A tap on the shake illustration takes the same path as a physical shake.
     */
    private final View.OnClickListener mShakeImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onShakeDetected();
        }
    };
    /**
     * Last mode passed to setMode; it stays null until onCreateView forces EMPTY. Preparation
     * after loading plays at once only when this is set and is neither STOP_PREVIEW nor
     * PAUSE_PREVIEW.
     */
    private Mode mCurrentMode;
    private AnimatorSet mShakeAnimatorSet;
    /**
     * Restarts the set each time it ends, so the wobble loops while this listener is attached.
     * onFragmentDismissed removes all listeners, which stops the loop after the current run.
     */
    private final Animator.AnimatorListener mShakeAnimatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            mShakeAnimatorSet.start();
        }
    };
    /**
     * Path of the chosen MP3, kept in step with the session. Start over and "remove" clear it,
     * validateSoundtrack sets it from the session, and sharing copies it back into the session.
     */
    private String mSoundtrackPath;
    private MyStorySessionValidator mMyStorySessionValidator;
    /**
     * Created once per fragment and kept when the view is re-created; later onCreateView calls
     * only hand it the new surface.
     */
    private MyStoryPreviewVideo mPreviewVideo;
    /**
     * Turns per-file percentages into an overall export percentage. The download and processing
     * handlers create it when it is missing.
     */
    private MyStoryCreationPercentageCalculator mMyStoryCreationPercentageCalculator;
    /**
     * Copy of the session made before start over, so the undo snackbar can restore it. It is
     * nulled on undo and when the snackbar is dismissed.
     */
    private MyStorySession mUndoClearSession = null;

    public static MyStoryFragment newInstance() {
        return new MyStoryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sensor objects are set up once per fragment instance, apart from any view
        // re-creation.
        initShakeToCreate();
    }

    /**
     * Uses the application context for the sensor service, so the manager is not tied to the
     * activity instance. Registration happens later, in startShakeDetection.
     */
    private void initShakeToCreate() {
        mShakeDetector = new ShakeDetector();
        mSensorManager = (SensorManager) getActivity().getApplicationContext()
                .getSystemService(Context.SENSOR_SERVICE);
        mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    /**
     * Runs each time the screen is shown. It shows loading, which also disables share and start
     * over, reloads the saved session and posts GetCameraContentCommand. The reply arrives as
     * CameraHighlights, and loading ends only after action data has been gathered or the empty
     * layout is shown.
     */
    @Override
    protected void onFragmentPresented() {
        super.onFragmentPresented();
        // Sticky registration makes EventBus deliver the latest sticky event of each handled type
        // straight away, for example a MyStoryCreationEvent posted while the screen was hidden.
        EventBusHelper.registerStickySafe(this);
        // The loop listener is attached before start so that the set keeps restarting.
        // mShakeAnimatorSet exists only after onCreateView, so the view must have been created by
        // now.
        mShakeAnimatorSet.addListener(mShakeAnimatorListener);
        mShakeAnimatorSet.start();
        showLoading();
        mSession = MalibuSharedPreferences.getMyStorySession();
        EventBus.getDefault().post(new GetCameraContentCommand());
        showPreferencesButton();

        // Shake detection is armed only for an empty story. Releasing the player also drops any
        // playables left over from an earlier story.
        if (mSession.isEmpty()) {
            startShakeDetection();

            if (mPreviewVideo != null) {
                mPreviewVideo.releasePreview();
            }
        }
    }

    @Override
    protected void onFragmentDismissed(boolean willActivityGoBackground) {
        if (mPreviewVideo != null) {
            // An empty story releases the player completely. A non-empty one keeps its prepared
            // playables and is only stopped, so it can resume on the next showing.
            if (mSession.isEmpty()) {
                mPreviewVideo.releasePreview();
            }

            if (mPreviewVideo.isPreviewActive()) {
                mPreviewVideo.stopPreview();
            }
        }

        // Open strip editing and the overlay chooser are closed, so the next showing starts with
        // the plain strip and the timeline visible.
        if (mMyStoryStripView != null && mMyStoryStripView.getEditing()) {
            mMyStoryStripView.stopEditing();
        }

        if (isChooseOverLayDialogVisibile()) {
            setChooseOverLayDialogVisibility(false);
        }

        mOverlayPositioningContainer.setVisibility(View.GONE);
        mTimeline.setVisibility(View.VISIBLE);

        // Unregistering here stops thumbnail, action-data and export events from reaching a hidden
        // screen; sticky ones wait for the next registration.
        EventBusHelper.unregisterSafe(this);
        stopShakeDetection();
        dismissCreateStoryDialog();
        mShakeAnimatorSet.removeAllListeners();

        super.onFragmentDismissed(willActivityGoBackground);
    }

    /**
     * Binds the views and creates the preview player once per fragment. It wires the timeline,
     * buttons, overlay chooser and strip callbacks, builds the shake animation and starts in EMPTY
     * mode until a session is loaded.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Logger.debug(TAG, "Creating views");

        final View rootView = inflater.inflate(R.layout.fragment_my_story, null);
        mDescription = (TextView) rootView.findViewById(R.id.mystory_description);
        mVideoControl = (VideoControl) rootView.findViewById(R.id.mystory_video_control);
        mSurfaceView = (MyStorySurfaceView) rootView.findViewById(R.id.mystory_surface_view);
        mTimeline = (Timeline) rootView.findViewById(R.id.mystory_timeline);
        mButtonContainer = (ViewGroup) rootView.findViewById(R.id.mystory_button_container);

        mShakeShuffleImage = (ViewGroup) rootView.findViewById(R.id.ic_mystory_shakeshuffle_image);
        mShakeShuffleImage.setOnClickListener(mShakeImageClickListener);

        mAddHighlightsButton = (PrimaryButton) rootView.findViewById(R.id.mystory_add_highlights_button);
        mShareButton = (PrimaryButton) rootView.findViewById(R.id.mystory_share_button);
        mStartOverButton = (PrimaryButton) rootView.findViewById(R.id.mystory_start_over_button);
        mPrgLoading = (RelativeLayout) rootView.findViewById(R.id.lyt_progress_bar_holder);
        mOverlayPositioningContainer = rootView.findViewById(R.id.overlay_positioning_container);
        mPositionTopLeft = rootView.findViewById(R.id.position_top_left);
        mPositionTopRight = rootView.findViewById(R.id.position_top_right);
        mPositionBottomLeft = rootView.findViewById(R.id.position_bottom_left);
        mPositionBottomRight = rootView.findViewById(R.id.position_bottom_right);
        mAddOverlayBottomLeftImage = (ImageView) rootView.findViewById(R.id.add_overlay_image_bottom_left);
        mAddOverlayBottomRightImage = (ImageView) rootView.findViewById(R.id.add_overlay_image_bottom_right);
        mAddOverlayTopLeftImage = (ImageView) rootView.findViewById(R.id.add_overlay_image_top_left);
        mAddOverlayTopRightImage = (ImageView) rootView.findViewById(R.id.add_overlay_image_top_right);

        mDescription.setTypeface(Typefaces.get(container.getContext(), Typefaces.Font.GOTHAM));

        // The viewfinder listener holds the fragment only weakly, so the surface does not keep the
        // fragment alive.
        mOnViewfinderChangedListener = new MyStoryOnViewfinderChangedListener(this);
        mSurfaceView.setOnViewFinderChangedListener(mOnViewfinderChangedListener);
        mSurfaceView.setKeepScreenOn(true);
        mVideoControl.setSurfaceView(mSurfaceView);
        mVideoControl.setControlView(rootView.findViewById(R.id.mystory_controls));
        mVideoControl.setEnableControlsHiding(true);

        // The player is created only when null and so survives view re-creation; in the else
        // branch it is pointed at the newly inflated surface.
        if (mPreviewVideo == null) {
            mPreviewVideo = new MyStoryPreviewVideo(new MalibuPreviewApiClient(), mSurfaceView, new OnPreviewVideoListener() {
                @Override
                public void onTotalLengthSet(int totalMillis) {
                    // Total story length in milliseconds becomes the timeline maximum, so seek
                    // positions and progress use the same scale.
                    Logger.debug(TAG, "OnTotalLengthSet " + totalMillis);

                    if (mTimeline != null) {
                        mTimeline.setMaxTime(totalMillis);
                    }
                }

                @Override
                public void onPreviewTimeProgress(int currentMillis) {
                    Logger.debug(TAG, "OnPreviewTimeProgress " + currentMillis);

                    if (mTimeline != null) {
                        mTimeline.setTime(currentMillis);
                    }
                }

                @Override
                public void onPreviewStarted(int startFromMillis) {
                    Logger.debug(TAG, "OnPreviewStarted");

                    if (mTimeline != null) {
                        mTimeline.setTime(startFromMillis);
                    }
                }

                @Override
                public void onEndReceived() {
                    // onEndReceived moves to the UI thread before touching views. At the end of
                    // the story the player stops, the timeline rewinds to 0 and the frame at time
                    // 0 is requested as a still.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Logger.debug(TAG, "OnEndReceived");
                            mPreviewVideo.stopPreview();
                            if (mTimeline != null) {
                                mTimeline.setTime(0);
                                mTimeline.setPlay(false);
                            }
                            getVideoThumbnail(0);
                        }
                    });
                }
            });
        } else {
            mPreviewVideo.setVideoSurface(mSurfaceView);
        }

        mTimeline.setSound(true);
        mTimeline.setPlayButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While a preview runs, the play toggle pauses or resumes it, with unchecked
                // meaning pause. Otherwise it starts playback from the prepared playables.
                if (mPreviewVideo.isPreviewActive()) {
                    boolean pause = !((CompoundButton) view).isChecked();
                    mPreviewVideo.pausePreview(pause);
                } else {
                    mPreviewVideo.startPreview();
                }
            }
        });

        mTimeline.setTimelineChangedListener(new Timeline.OnTimelineChangedListener() {
            @Override
            public void onTimeChanged(int currentTime, boolean fromUser) {
                // Only user drags fetch a still, and only one request at a time. Progress updates
                // from playback pass fromUser as false and are ignored, as are drags when the
                // player has nothing to play.
                if (fromUser && !mThumbnailDownloadInProgress && mPreviewVideo.getCurrentPlayableFile() != null) {
                    getVideoThumbnail(currentTime);
                }
            }

            @Override
            public void onStartTrackingTouch() {
                // Touching the seek bar stops playback so stills can be shown while dragging. The
                // surface is resumed after the stop.
                mPreviewVideo.stopPreview();
                mSurfaceView.onResume();
            }

            @Override
            public void onStopTrackingTouch() {
                // Releasing the seek bar marks the timeline as playing and seeks the player to the
                // dragged position in milliseconds.
                mTimeline.setPlay(true);
                mPreviewVideo.seekPreview(mTimeline.getCurrentProgress());
            }
        });


        mTimeline.setAudioButtonClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checked state means sound on.
                mPreviewVideo.setVolumeEnabled(((CompoundButton) view).isChecked());
            }
        });

        mAddHighlightsButton.setOnClickListener(new AddHighlightsButtonClickListener(this));

        mStartOverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Editing is closed before the session is copied, so the undo copy holds the
                // finished edit. The current soundtrack label is captured before being reset, so
                // undo can put it back.
                if (mMyStoryStripView != null && mMyStoryStripView.getEditing()) {
                    mMyStoryStripView.stopEditing();
                }

                mUndoClearSession = new MyStorySession(mSession);
                String currentSoundtrackTitle = mAddSoundtrack.getTitleText();
                mAddSoundtrack.setTitleText(getString(R.string.mystory_list_view_option_add_soundtrack));
                mAddOverlay.setTitleText(getString(R.string.mystory_list_view_option_add_overlay));
                mAddOverlay.setRightImageVisible(false);
                mOverlayPositioningContainer.setVisibility(View.GONE);

                // startOver resets the session in place and saves it; the undo copy made just
                // above is separate from it.
                startOver();

                showUndoStoryClearedSnackbar(currentSoundtrackTitle);
            }
        });

        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Playback is stopped and rewound before export. Sharing continues only when
                // write-external-storage is already granted; otherwise the permission dialog is
                // requested with PERMISSION_REQUEST.
                mTimeline.setPlay(false);
                mTimeline.setTime(0);
                stopMyStoryPreview();

                if (PermissionsHelper.isPermissionGranted(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shareMyStoryFromSession();
                } else {
                    PermissionsHelper.showPermissionsDialog(MyStoryFragment.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            PERMISSION_REQUEST);
                }
            }
        });

        mChooseOverlayListView = (ListView) rootView.findViewById(R.id.choose_overlay_list_view);
        mChooseOverlayListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
                // A row tap first shows all four "add here" markers.
                // OverlayPositioningClickListener acts only while these markers are visible.
                mAddOverlayBottomLeftImage.setVisibility(View.VISIBLE);
                mAddOverlayTopLeftImage.setVisibility(View.VISIBLE);
                mAddOverlayBottomRightImage.setVisibility(View.VISIBLE);
                mAddOverlayTopRightImage.setVisibility(View.VISIBLE);

                ChooseOverlayDialogItem item = (ChooseOverlayDialogItem) adapterview.getItemAtPosition(i);

                // Tapping a type the session already has removes it instead. Renderers are
                // rebuilt, free positions are refreshed, which hides the markers again, and the
                // still at the current time is fetched so the removal shows. After a removal,
                // position taps do nothing until another row is tapped.
                if (mSession.containsOverlayType(item.getOverlayType())) {
                    mSession.removeOverlayType(item.getOverlayType());
                    item.setRightImageResource(R.drawable.ic_mystory_addbutton_enabled);

                    //A bit dirty way of keeping overlay renderers up to date
                    setupOverlayRenderers();
                    refreshOverlayPositioningViews();
                    //Trigger timeline update for the overlay change to take place
                    getVideoThumbnail(mTimeline.getCurrentProgress());

                    mChooseOverlayListAdapter.notifyDataSetChanged();
                    mChooseOverlayListView.clearChoices();
                }

                // The position buttons are always re-armed with the tapped type, whether or not it
                // was just removed.
                setupOverlayPositioningButtons(item.getOverlayType());
            }
        });

        mAddSoundtrack = (TTListItem) rootView.findViewById(R.id.item_add_music);
        mAddSoundtrack.setPrimaryImageResource(R.drawable.selector_mystory_addmusic);
        mAddSoundtrack.setTitleText(getString(R.string.mystory_list_view_option_add_soundtrack));
        mAddSoundtrack.setSubtitleTextVisible(false);
        // The soundtrack row opens the MP3 picker. Its title shows the chosen file's display name,
        // or the default label when none is set.
        mAddSoundtrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSoundtrackDialog();
            }
        });

        mAddOverlay = (TTListItem) rootView.findViewById(R.id.item_add_overlay);
        mAddOverlay.setPrimaryImageResource(R.drawable.selector_mystory_addoverlay);
        mAddOverlay.setRightImageResource(R.drawable.ic_mystory_editmode_closecross);
        mAddOverlay.setRightImageVisible(false);
        mAddOverlay.setSubtitleTextVisible(false);
        mAddOverlay.setTitleText(getString(R.string.mystory_list_view_option_add_overlay));
        mAddOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Playback is paused and the chooser rows are rebuilt from the session on every
                // open, so each row's add or remove icon matches the current overlays. The chooser
                // then takes the place of the timeline and the share buttons.
                if (mPreviewVideo != null && mPreviewVideo.isPreviewActive()) {
                    mPreviewVideo.pausePreview(true);
                }

                if (mTimeline != null) {
                    mTimeline.setPlay(false);
                }

                if (mChooseOverlayListAdapter == null) {
                    mChooseOverlayListAdapter = new ChooseOverlayListAdapter(getChooseOverlayItems());
                } else {
                    mChooseOverlayListAdapter.setOverlayItems(getChooseOverlayItems());
                }
                mChooseOverlayListView.setAdapter(mChooseOverlayListAdapter);
                setChooseOverLayDialogVisibility(true);
            }

        });

        // Wobble for the phone image: a 3 s delay, then six rotations of 170 ms each between 5 and
        // -5 degrees, ending at 0. That gives 1020 ms of motion per loop, repeated every 4020 ms
        // by mShakeAnimatorListener.
        ImageView phoneView = (ImageView) mShakeShuffleImage.findViewById(R.id.my_story_shake_shuffle_phone);
        mShakeAnimatorSet = new AnimatorSet();
        ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(phoneView, "rotation", 0f, 5f);
        rotationAnimator.setDuration(170);
        rotationAnimator.setStartDelay(3000);

        ObjectAnimator rotationAnimator2 = ObjectAnimator.ofFloat(phoneView, "rotation", 5f, -5f);
        rotationAnimator2.setDuration(170);

        ObjectAnimator rotationAnimator3 = ObjectAnimator.ofFloat(phoneView, "rotation", -5f, 5f);
        rotationAnimator3.setDuration(170);

        ObjectAnimator rotationAnimator4 = ObjectAnimator.ofFloat(phoneView, "rotation", 5f, -5f);
        rotationAnimator4.setDuration(170);

        ObjectAnimator rotationAnimator5 = ObjectAnimator.ofFloat(phoneView, "rotation", -5f, 5f);
        rotationAnimator5.setDuration(170);

        ObjectAnimator rotationAnimator6 = ObjectAnimator.ofFloat(phoneView, "rotation", 5f, 0f);
        rotationAnimator6.setDuration(170);

        mShakeAnimatorSet.playSequentially(rotationAnimator, rotationAnimator2, rotationAnimator3, rotationAnimator4, rotationAnimator5, rotationAnimator6);

        // The forced EMPTY mode hides the video controls and disables share, start over,
        // soundtrack and overlay until a story is shown.
        setMode(Mode.EMPTY, true);

        // The adapter reads mSession in its constructor to decide on the outro card. When mSession
        // is still null here, the outro card appears only once setData runs.
        mMyStoryStripAdapter = new MyStoryRecyclerViewAdapter();
        mMyStoryStripView = (MyStoryStripView) rootView.findViewById(R.id.mystory_list);
        mMyStoryStripView.setAdapter(mMyStoryStripAdapter);
        mMyStoryStripAdapter.setOnMyStoryActionsListener(new MyStoryStripAdapter.OnMyStoryActionsListener() {
            @Override
            public void onAddItemClicked() {
                // Sets the flag that tells the library to open on its highlights tab, then
                // switches the app menu there.
                MalibuSharedPreferences.setOpenLibraryTabHighlight(true);
                getBaseActivity().selectMenuItem(R.id.application_menu_highlights);
            }

            @Override
            public void onItemLongClicked(int itemPosition) {
                // The outro card can only be deleted, not moved, so it enters delete-only editing.
                if (mMyStoryStripAdapter.getItem(itemPosition) instanceof OutroSessionItem) {
                    mMyStoryStripView.startEditingDeleteOnly(itemPosition);
                } else {
                    mMyStoryStripView.startEditing(itemPosition);
                }
            }

            @Override
            public void onItemClicked(int itemPosition) {
                // Seeks to the start of the tapped item by adding up the durations of the items
                // before it. For example, items of 4.5 s and 3 s before the third item give 7.5 s,
                // a seek to 7500 ms. Taps are ignored while the mode is EMPTY.
                if (mCurrentMode != Mode.EMPTY) {
                    mPreviewVideo.stopPreview();
                    float totalLength = 0;
                    for (int x = 0; x < itemPosition; x++) {
                        totalLength += mMyStoryStripAdapter.getItem(x).getHighlight().getDurationSecs();
                    }
                    mTimeline.setPlay(true);
                    mPreviewVideo.seekPreview((int) (totalLength * ONE_SECOND_MILLIS));
                }
            }
        });

        mMyStoryStripView.setOnMuteClickedListener(new MyStoryStripView.OnMuteClickedListener() {
            @Override
            public void onMuteClicked(int position) {
                // Strip positions below the session size match session indices, so the same
                // position updates the session. The mute change reaches playback when
                // createMyStoryFromSession next builds the playables.
                MyStorySessionItem myStorySessionItem = mMyStoryStripAdapter.getItem(position);
                myStorySessionItem.setSoundOn(!myStorySessionItem.isSoundOn());
                mSession.updateHighlight(position, myStorySessionItem);
                updateMyStorySession();
                mMyStoryStripAdapter.notifyItemChanged(position);
            }
        });

        mMyStoryStripView.setOnOverlayButtonClickedListener(new MyStoryStripView.OnOverlayButtonClickedListener() {
            @Override
            public void onOverlayClicked(int position) {
                // Switches the item's overlays on or off, saves the change and redraws the card;
                // setupOverlayRenderers reads the flag the next time it runs.
                MyStorySessionItem myStorySessionItem = mMyStoryStripAdapter.getItem(position);
                myStorySessionItem.setOverlayEnabled(!myStorySessionItem.isOverlayEnabled());
                mSession.updateHighlight(position, myStorySessionItem);
                updateMyStorySession();
                mMyStoryStripAdapter.notifyItemChanged(position);
            }
        });

        mMyStoryStripView.setOnItemMovedListener(new MyStoryStripView.OnItemMovedListener() {
            @Override
            public void onItemMoved(int oldPosition, int newPosition) {
                // The session order follows the strip. updateMyStorySession saves it and reloads
                // the adapter data.
                mSession.moveHighlight(oldPosition, newPosition);

                updateMyStorySession();
            }
        });

        mMyStoryStripView.setOnEditingListener(new MyStoryStripView.OnEditingListener() {
            @Override
            public void onStartedEditing() {
                // While editing, the timeline is hidden and playback is stopped, with the mode set
                // to PAUSE_PREVIEW.
                mTimeline.setVisibility(View.GONE);
                stopMyStoryPreview();
            }

            @Override
            public void onStoppedEditing() {
                // Items may have been moved or removed, so renderers are rebuilt before the
                // preview resumes or restarts.
                setupOverlayRenderers();
                previewMyStoryFromSession();
                mTimeline.setVisibility(View.VISIBLE);
            }
        });

        mMyStorySessionValidator = new MyStorySessionValidator();
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only a denial is acted on, and only the first denied permission in the result; a grant
        // needs nothing here.
        if (requestCode == PERMISSION_REQUEST) {

            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {

                    onPermissionDenied(permissions[i]);
                    return;
                }
            }
        }
    }

    private void onPermissionDenied(String permission) {
        // When the system will not show a rationale, the denial is treated as "never ask again".
        // The first such denial records the flag and is logged, and a later one opens the app's
        // settings screen without logging. With a rationale available, the denial is only logged.
        if (!shouldShowRequestPermissionRationale(permission)) {
            if (PermissionsHelper.isPermissionDeniedNeverAskAgain(permission)) {
                PermissionsHelper.showAppDetailsScreen(getActivity());
                return;
            }

            PermissionsHelper.setPermissionDeniedNeverAskAgain(permission, true);
        }
        BanditEventLogger.logPermissionDenied(permission, TAG);
    }

    private void startShakeDetection() {
        // Registers the shake detector for accelerometer readings at the normal delay. The
        // detector's shakes come back as ShakeDetectedEvent.
        mSensorManager.registerListener(mShakeDetector, mAccelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void stopShakeDetection() {
        mSensorManager.unregisterListener(mShakeDetector);
    }

    // Positions: 0 bottom left, 1 bottom right, 2 top left, 3 top right
    private void setupOverlayPositioningButtons(int overlayType) {
        // A new listener per position button carries the overlay type from the latest row tap and
        // replaces any earlier one.
        mPositionBottomLeft.setOnClickListener(new OverlayPositioningClickListener(overlayType, 0));
        mPositionBottomRight.setOnClickListener(new OverlayPositioningClickListener(overlayType, 1));
        mPositionTopLeft.setOnClickListener(new OverlayPositioningClickListener(overlayType, 2));
        mPositionTopRight.setOnClickListener(new OverlayPositioningClickListener(overlayType, 3));
    }

    private void addMyStorySessionOverlay(int overlayType, int position) {
        // The overlay is set on every item at the same position, so an overlay applies to the
        // whole story. The session is then saved. With no session or item list, only an exception
        // is logged.
        if (mSession != null && mSession.getMyStoryItemList() != null) {
            for (MyStorySessionItem myStorySessionItem : mSession.getMyStoryItemList()) {
                myStorySessionItem.setOverlayTypeForPosition(overlayType, position);
            }

            MalibuSharedPreferences.setMyStorySession(mSession);
        } else {
            Logger.exception(new Exception("Trying to set overlay to null session"));
        }
    }

    private void clearMyStorySessionOverlays() {
        // Clears overlays on every item and saves the session; with no session or item list it
        // only logs.
        if (mSession != null && mSession.getMyStoryItemList() != null) {
            for (MyStorySessionItem myStorySessionItem : mSession.getMyStoryItemList()) {
                myStorySessionItem.clearAllOverlays();
            }

            MalibuSharedPreferences.setMyStorySession(mSession);
        } else {
            Logger.exception(new Exception("Trying to set overlay to null session"));
        }
    }

    private void startOver() {
        // The session object is reset in place rather than replaced. The soundtrack is cleared,
        // and the player is stopped and released so no old playables remain. The empty session is
        // saved, and the strip falls back to the add-highlights layout.
        mSession.reset();

        mSoundtrackPath = null;
        if (mPreviewVideo != null) {
            mPreviewVideo.stopPreview();
            mPreviewVideo.releasePreview();
        }
        MalibuSharedPreferences.setMyStorySession(mSession);
        mMyStoryStripAdapter.setData(mSession.getMyStoryItemList());
        mMyStoryStripAdapter.notifyDataSetChanged();
        resetMyStoryStrip();
    }

    private void setChooseOverLayDialogVisibility(boolean visible) {
        // The chooser and the timeline, share and start-over controls swap visibility. Closing the
        // chooser recomputes the overlay row label from the session.
        if (visible) {
            mChooseOverlayListView.setVisibility(View.VISIBLE);
            mTimeline.setVisibility(View.GONE);
            mOverlayPositioningContainer.setVisibility(View.VISIBLE);
            mShareButton.setVisibility(View.GONE);
            mStartOverButton.setVisibility(View.GONE);

            refreshOverlayPositioningViews();
        } else {
            mChooseOverlayListView.setVisibility(View.GONE);
            mTimeline.setVisibility(View.VISIBLE);
            mOverlayPositioningContainer.setVisibility(View.GONE);
            mShareButton.setVisibility(View.VISIBLE);
            mStartOverButton.setVisibility(View.VISIBLE);
            setUpAddOverlayButton();
        }
    }

    private void refreshOverlayPositioningViews() {
        // A position button is hidden where the session already has an overlay, so each position
        // holds at most one overlay. The four add markers are always hidden here and only return
        // on the next row tap.
        if (mSession.containsOverlayOnPosition(0)) {
            mPositionBottomLeft.setVisibility(View.GONE);
        } else {
            mPositionBottomLeft.setVisibility(View.VISIBLE);
        }

        if (mSession.containsOverlayOnPosition(1)) {
            mPositionBottomRight.setVisibility(View.GONE);
        } else {
            mPositionBottomRight.setVisibility(View.VISIBLE);
        }

        if (mSession.containsOverlayOnPosition(2)) {
            mPositionTopLeft.setVisibility(View.GONE);
        } else {
            mPositionTopLeft.setVisibility(View.VISIBLE);
        }

        if (mSession.containsOverlayOnPosition(3)) {
            mPositionTopRight.setVisibility(View.GONE);
        } else {
            mPositionTopRight.setVisibility(View.VISIBLE);
        }

        mAddOverlayBottomLeftImage.setVisibility(View.GONE);
        mAddOverlayTopLeftImage.setVisibility(View.GONE);
        mAddOverlayBottomRightImage.setVisibility(View.GONE);
        mAddOverlayTopRightImage.setVisibility(View.GONE);
    }

    private boolean isChooseOverLayDialogVisibile() {
        // The chooser counts as open exactly when its list is visible.
        return mChooseOverlayListView.getVisibility() == View.VISIBLE;
    }

    private ArrayList<ChooseOverlayDialogItem> getChooseOverlayItems() {
        Logger.debug(TAG, "Get choose overlay items: ");


        // Builds the six chooser rows with ids 1 to 6, the same overlay types getAddOverlayTitle
        // names. Each row's right icon is the remove icon when the session already has that type,
        // and the add icon otherwise.
        ArrayList<ChooseOverlayDialogItem> overlayDialogItems = new ArrayList<ChooseOverlayDialogItem>();
        ChooseOverlayDialogItem speedItem = new ChooseOverlayDialogItem(1, getString(R.string.overlay_list_item_speed_text), getResources().getString(R.string.overlay_list_item_speed_subtext), R.drawable.graphic_overlay_speed, mSession.containsOverlayType(1) ? R.drawable.remove_overlay_image : R.drawable.ic_mystory_addbutton_enabled);
        overlayDialogItems.add(speedItem);

        ChooseOverlayDialogItem gForceItem = new ChooseOverlayDialogItem(2, getResources().getString(R.string.overlay_list_item_g_force_text), getResources().getString(R.string.overlay_list_item_g_force_subtext), R.drawable.graphic_overlay_gforce, mSession.containsOverlayType(2) ? R.drawable.remove_overlay_image : R.drawable.ic_mystory_addbutton_enabled);
        overlayDialogItems.add(gForceItem);

        ChooseOverlayDialogItem altitudeItem = new ChooseOverlayDialogItem(3, getString(R.string.overlay_list_item_altitude_text), getResources().getString(R.string.overlay_list_item_altitude_subtext), R.drawable.graphic_overlay_altitude, mSession.containsOverlayType(3) ? R.drawable.remove_overlay_image : R.drawable.ic_mystory_addbutton_enabled);
        overlayDialogItems.add(altitudeItem);

        ChooseOverlayDialogItem heartRateItem = new ChooseOverlayDialogItem(4, getResources().getString(R.string.overlay_list_item_heart_rate_text), getResources().getString(R.string.overlay_list_item_heart_rate_subtext), R.drawable.graphic_overlay_hr, mSession.containsOverlayType(4) ? R.drawable.remove_overlay_image : R.drawable.ic_mystory_addbutton_enabled);
        overlayDialogItems.add(heartRateItem);

        ChooseOverlayDialogItem gpsItem = new ChooseOverlayDialogItem(5, getResources().getString(R.string.overlay_list_item_gps_trace_text), getResources().getString(R.string.overlay_list_item_gps_trace_subtext), R.drawable.graphic_overlay_trailblazer, mSession.containsOverlayType(5) ? R.drawable.remove_overlay_image : R.drawable.ic_mystory_addbutton_enabled);
        overlayDialogItems.add(gpsItem);

        ChooseOverlayDialogItem gForce3dItem = new ChooseOverlayDialogItem(6, getResources().getString(R.string.overlay_list_item_3d_g_force_text), getResources().getString(R.string.overlay_list_item_3d_g_force_subtext), R.drawable.graphic_overlay_3dgforce,
                !mSession.containsOverlayType(6) ? R.drawable.ic_mystory_addbutton_enabled : R.drawable.remove_overlay_image);
        overlayDialogItems.add(gForce3dItem);

        return overlayDialogItems;
    }

    public void getVideoThumbnail(int currentTime) {
        // The flag is set before posting, so callers that check it skip further requests until the
        // reply arrives.
        mThumbnailDownloadInProgress = true;
        // The player maps a story time to a file id and a time in seconds within that file. The
        // camera's reply comes back as GetThumbnailEvent.
        Pair<String, Float> fileTimePair = mPreviewVideo.getPlayableFileIdAndOffset(currentTime);
        EventBus.getDefault().post(new GetVideoThumbnailCommand(fileTimePair.first, fileTimePair.second));
    }

    public void resetMyStoryStrip() {
        // Shows the add-highlights button instead of the strip and arms shake detection.
        // stopMyStoryPreview sets PAUSE_PREVIEW, which the forced EMPTY then replaces.
        showAddHighlightsButton();

        if (mPreviewVideo.isPreviewActive()) {
            stopMyStoryPreview();
        }

        setMode(Mode.EMPTY, true);
    }

    private void showSoundtrackDialog() {
        // Lists audio on external storage whose path matches the LIKE pattern %mp3, which in
        // SQLite is case-insensitive for ASCII, so ".MP3" also matches. The dialog shows each file
        // by its display name.
        final Cursor musiccursor = getActivity().managedQuery(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MEDIA_SELECTION, MediaStore.Audio.Media.DATA + " LIKE ?",
                new String[]{"%mp3"},
                null);

        AlertDialog.Builder chooseMp3Builder = new AlertDialog.Builder(getActivity());

        chooseMp3Builder.setCursor(musiccursor, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The dialog passes the tapped row index, so the cursor is moved there
                        // before its path and name are read.
                        musiccursor.moveToPosition(i);
                        int column_index = musiccursor
                                .getColumnIndex(MediaStore.Audio.Media.DATA);
                        int title_column_index = musiccursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);

                        // A pick updates the label, the field and the session, and saves the
                        // session; the negative button clears all three the same way.
                        mAddSoundtrack.setTitleText(musiccursor.getString(title_column_index));

                        mSoundtrackPath = musiccursor.getString(column_index);
                        mSession.setSoundtrackPath(mSoundtrackPath);
                        MalibuSharedPreferences.setMyStorySession(mSession);
                        dialogInterface.dismiss();
                    }
                },
                MediaStore.Audio.Media.DISPLAY_NAME);
        chooseMp3Builder.setNegativeButton("Remove soundtrack", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAddSoundtrack.setTitleText(getString(R.string.mystory_list_view_option_add_soundtrack));
                mSoundtrackPath = null;
                mSession.setSoundtrackPath(null);
                MalibuSharedPreferences.setMyStorySession(mSession);
                dialog.dismiss();
            }
        });
        chooseMp3Builder.show();
    }

    public void onEventMainThread(GetThumbnailEvent getThumbnailEvent) {
        // The in-progress flag is cleared on success and on failure. On success the still is shown
        // for the file at the current timeline position, with the thumbnail's own offset in
        // milliseconds, for example 1.2 s becomes 1200. The sticky copy is then removed so it is
        // not delivered again on the next registration.
        mThumbnailDownloadInProgress = false;
        if (getThumbnailEvent.isSuccessful()) {
            mPreviewVideo.showImage(getThumbnailEvent.getThumbnail(), mPreviewVideo.getPreviewPlayableFileIndex(mTimeline.getCurrentProgress()), (int) (getThumbnailEvent.getThumbnail().getOffsetSecs() * ONE_SECOND_MILLIS));
            EventBus.getDefault().removeStickyEvent(getThumbnailEvent);
        }
    }

    public void onEventMainThread(ShakeDetectedEvent shakeDetectedEvent) {
        // Delivered on the main thread from the shake detector's event.
        onShakeDetected();
    }

    /**
     * Synchronized with the background highlights handler, which reads and clears the same flags.
     * A shake counts only when none is pending, the screen is visible to the user and the story is
     * empty. It then sets the flag and asks for camera content again, so the next CameraHighlights
     * builds a new session; non-release builds also show a toast.
     */
    private synchronized void onShakeDetected() {
        if (mIsShakeDetected || !getUserVisibleHint()) {
            Logger.debug(TAG, "Shaked. " +
                    "Shake detected: " + mIsShakeDetected + "" +
                    "visibilityHint: " + getUserVisibleHint() + "" +
                    "CameraTagList exists: " + (mCameraHighlights != null));
        } else if (mSession == null || mSession.isEmpty()) {
            mIsShakeDetected = true;
            if (!BuildConfig.BUILD_TYPE.equalsIgnoreCase("release")) {
                Toast.makeText(getActivity(), "Shake detected, setting up a story...", Toast.LENGTH_SHORT).show();
            }

            EventBus.getDefault().post(new GetCameraContentCommand());
        } else {
            Logger.debug(TAG, "Session already exists and it isn't empty, ignoring shake.");
        }
    }

    private void showNoHighlightYetAlert() {
        // Reuses a dialog already registered under the tag and shows it only when it is not
        // visible, so repeated calls do not stack alerts.
        AlertDialogFragment dialog = (AlertDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("AlertDialogFragment");

        if (dialog == null) {
            dialog = new AlertDialogFragment();
        }

        dialog.setAlertTitle(R.string.alert_no_highlights_yet_title);
        dialog.setAlertMessage(getResources().getString(R.string.alert_no_highlights_yet_message));

        if (!dialog.isVisible()) {
            dialog.show(getActivity().getSupportFragmentManager(), "AlertDialogFragment");
        }
    }

    private void showPreferencesButton() {
        // The action bar's right button opens the shake settings screen on this screen.
        mActionBar.setRightBarButtonImage(getResources().getDrawable(R.drawable.ic_mystory_shakesettings));
        mActionBar.setRightBarButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.debug(TAG, "Preferences button clicked...");
                openShakeSettingsActivity();
            }
        });

        mActionBar.showRightBarButton();
        mActionBar.enabledRightBarButton(true);
    }

    private void openShakeSettingsActivity() {
        Intent openShakeSettingsActivityIntent = new Intent(getActivity(), ShakeSettingsActivity.class);
        startActivity(openShakeSettingsActivityIntent);
    }

    public void onEvent(RetrofitError retrofitError) {
        // Any REST failure posted on the bus clears the thumbnail flag, whichever request failed,
        // so later thumbnail requests are not blocked.
        mThumbnailDownloadInProgress = false;
        if (retrofitError.getMessage() != null) {
            Logger.error(TAG, retrofitError.getMessage());
        }
    }

    public void dismissCreateStoryDialog() {
        // Dismisses the dialog but keeps the reference; only cancelling it or a successful export
        // nulls the field.
        if (mDownloadDialog != null) {
            mDownloadDialog.dismiss();
        }
    }

    /**
     * Runs on a background thread, so every view change goes through runOnUiThread. It is
     * synchronized with onShakeDetected. Without a pending shake, the stored session is checked
     * against the camera's highlights. After a shake, a new session is built from the shake
     * settings, the camera's map of videos to highlights and the transcoding capabilities.
     */
    public synchronized void onEventBackgroundThread(CameraHighlights cameraHighlights) {
        mCameraHighlights = new ArrayList<Highlight>(cameraHighlights.getAllHighlights());
        if (!mIsShakeDetected) {
            // The validator is given the camera's current highlights; a session it returns
            // unchanged is neither saved nor swapped.
            MyStorySession possiblyValidatedSession = mMyStorySessionValidator.getValidatedSession(mSession, cameraHighlights.getAllHighlights());

            if (!possiblyValidatedSession.equals(mSession)) {
                MalibuSharedPreferences.setMyStorySession(possiblyValidatedSession);
                mSession = possiblyValidatedSession;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A non-empty session moves on to fetching action data from item 0; loading is
                    // hidden only when all of it has arrived.
                    if (mSession != null && mSession.getMyStoryItemList() != null && mSession.getMyStoryItemList().size() > 0) {
                        retrieveSessionItemActionData(0);
                    } else {
                        // An empty session shows the empty layout and ends loading at once.
                        if(mMyStoryStripAdapter !=null) {
                            mMyStoryStripAdapter.setData(mSession.getMyStoryItemList());
                            mMyStoryStripAdapter.notifyDataSetChanged();
                        }

                        resetMyStoryStrip();
                        hideLoading();
                    }
                }
            });

        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideLoading();
                }
            });

            // The camera has no highlights at all: both flags are cleared so the next shake is
            // accepted, and the user is told.
            if (mCameraHighlights.isEmpty()) {
                mIsCreating = false;
                mIsShakeDetected = false;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showNoHighlightYetAlert();
                    }
                });
            } else {
                // Builds only while visible and not already building. Both flags are cleared
                // afterwards, whether or not any item was picked.
                if (getUserVisibleHint() && !mIsCreating && mIsShakeDetected) {
                    mIsCreating = true;

                    Logger.info(TAG, "Got tag size " + cameraHighlights.getAllHighlights().size());
                    MyStorySessionCreator myStorySessionCreator = new MyStorySessionCreator(MalibuSharedPreferences.getShakeConfig(), cameraHighlights.getVideoHighlightsMap(), CameraSession.getCapabilities().getTranscodingCapabilities());
                    myStorySessionCreator.setSoundtrackPath(mSoundtrackPath);
                    mSession = myStorySessionCreator.build();

                    // The shake settings may pick nothing from the available highlights; that case
                    // gets its own alert, while picked items are each logged for analytics.
                    if (mSession.getMyStoryItemList().isEmpty()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showNoHighlightDetectedAlert();
                            }
                        });
                    } else {
                        for (MyStorySessionItem item : mSession.getMyStoryItemList()) {
                            BanditEventLogger.logHighlightAddedToStory("Shake to create", item.getHighlight().getHighlightType());
                        }
                    }

                    mIsShakeDetected = false;
                    mIsCreating = false;
                } else {
                    Logger.error(TAG, "Got tags while not on the screen " + mIsCreating + " " + mIsShakeDetected + " getUserVisibleHint() " + getUserVisibleHint());
                }

                // Whether just built or kept from before, a non-empty session moves on to fetching
                // action data.
                if (mSession != null && mSession.getMyStoryItemList() != null && mSession.getMyStoryItemList().size() > 0) {
                    retrieveSessionItemActionData(0);
                }
            }
        }
    }

    /**
     * Handles two kinds of reply. A reply with a tag id is for one highlight and advances the item
     * chain. A reply without one carries whole-video GPS data and lowers the pending count.
     * Whichever kind finishes last calls prepareOverlaysAndStartPreviewAfterGetHighlights.
     */
    public void onEvent(ActionDataEvent actionDataEvent) {
        if (actionDataEvent.getTagId() != null) {
            if (actionDataEvent.isSuccessful()) {
                MyStorySessionItem currentSessionItem = mSession.getItem(mTagsActionDataCounter);

                // Sensor data is stored only when both the video id and the tag id match the
                // awaited item, so a stray reply cannot land on the wrong highlight.
                if (actionDataEvent.getVideoId().equals(currentSessionItem.getHighlight().getVideo().getVideoId()) &&
                        actionDataEvent.getTagId().equals(currentSessionItem.getHighlight().getId())) {
                    currentSessionItem.getHighlight().setSensorDataCollection(actionDataEvent.getSensorData());
                }
            }

            // The index moves on even after a failed reply, so one failure does not stall the
            // chain; that highlight just keeps no sensor data.
            mTagsActionDataCounter++;
            if (mTagsActionDataCounter < mSession.getMyStoryItemList().size()) {
                retrieveSessionItemActionData(mTagsActionDataCounter);
            } else {
                // After the last item, the preview is prepared only when no GPS requests are
                // pending; otherwise the last GPS reply does it.
                if (mVideoActionDataCounter == 0) {
                    prepareOverlaysAndStartPreviewAfterGetHighlights();
                }
            }
        } else {
            if (actionDataEvent.isSuccessful()) {
                if (actionDataEvent.getSensorData() != null && actionDataEvent.getSensorData().getSensorDataList() != null) {
                    List<SensorData> sensorDataList = actionDataEvent.getSensorData().getSensorDataList();
                    GpsTrace gpsTrace = new GpsTrace();
                    gpsTrace.clearPathCoordinates();
                    // Only the first GPS entry of each sample is used, and only when its mode is
                    // valid for data. Its latitude, longitude and track become one point of the
                    // trace, in sample order.
                    for (SensorData sensorData : sensorDataList) {
                        if (sensorData.getGps() != null && sensorData.getGps().size() > 0) {
                            GpsActionData gpsData = sensorData.getGps().get(0);
                            if (gpsData.getMode().isValidForData()) {
                                GeoCoordinate geoCoordinate = new GeoCoordinate(Double.valueOf(gpsData.getLatitude()), Double.valueOf(gpsData.getLongitude()), Double.valueOf(gpsData.getTrack()));
                                gpsTrace.addGeoCoordinate(geoCoordinate);
                            }
                        }
                    }

                    // The trace is cached once per video id. For example, two items from the same
                    // uncached video each post a GPS request, so the count reaches 2; the second
                    // reply is counted down but not stored again.
                    if (!GpsTraceOverlayUtil.containsTraceForVideo(actionDataEvent.getVideoId())) {
                        GpsTraceOverlayUtil.putTraceForVideo(actionDataEvent.getVideoId(), gpsTrace);
                    }
                }
            }

            // The count cannot go below zero when a GPS reply arrives that this screen did not
            // count.
            if (mVideoActionDataCounter > 0) {
                mVideoActionDataCounter--;
            }

            // Preparing also requires every item to be done, so an early GPS reply waits for the
            // item chain.
            if (mVideoActionDataCounter == 0 && mTagsActionDataCounter == mSession.getMyStoryItemList().size()) {
                prepareOverlaysAndStartPreviewAfterGetHighlights();
            }
        }
    }

    private void prepareOverlaysAndStartPreviewAfterGetHighlights() {
        // Resetting the item index here lets the next round of action data start from item 0.
        mTagsActionDataCounter = 0;

        setupOverlayRenderers();
        setUpAddOverlayButton();

        // The overlay row's clear icon removes overlays from every item, saves the session,
        // rebuilds renderers, and resets the label through type 0, which gives the plain "add
        // overlay" text.
        mAddOverlay.setRightImageClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearMyStorySessionOverlays();
                setupOverlayRenderers();
                mAddOverlay.setTitleText(getAddOverlayTitle(0));
                mAddOverlay.setRightImageVisible(false);
                mOverlayPositioningContainer.setVisibility(View.GONE);
                mMyStoryStripAdapter.notifyDataSetChanged();
            }
        });

        // Checked before the session is handed to the player and before setupAndShowMyStory saves
        // it, so a soundtrack that has disappeared is cleared in both.
        validateSoundtrack();

        mPreviewVideo.setMyStorySession(mSession);
        // For example, right after the first load the mode is EMPTY, so the story plays at once.
        // After the user stopped the preview the mode is PAUSE_PREVIEW, so the player is only
        // prepared.
        final boolean startPreviewImmediately = ((mCurrentMode != null) && (mCurrentMode != Mode.STOP_PREVIEW) && (mCurrentMode != Mode.PAUSE_PREVIEW));

        setupAndShowMyStory(startPreviewImmediately);
        if(mMyStoryStripAdapter != null) {
            mMyStoryStripAdapter.notifyDataSetChanged();
        }
        hideLoading();
        // Share and start over were disabled by showLoading; loading is finished only here.
        mStartOverButton.setEnabled(true);
        mShareButton.setEnabled(true);

        Logger.debug(TAG, "All action data for all tags in session retrieved");
    }

    private void setUpAddOverlayButton() {
        // The label shows the single overlay's name, or the "multiple" text for two or more, and
        // the clear icon appears whenever any overlay exists. With no overlays only the icon is
        // hidden and the label is left as it is.
        int[] overlayArray = mSession.getOverlayTypeArray();
        if(overlayArray != null && overlayArray.length > 0) {
            if(overlayArray.length == 1) {
                mAddOverlay.setTitleText(getAddOverlayTitle(overlayArray[0]));
            } else {
                mAddOverlay.setTitleText(getString(R.string.overlay_multiple_items_text));
            }
            mAddOverlay.setRightImageVisible(true);
        } else {
            mAddOverlay.setRightImageVisible(false);
        }
    }

    /**
     * MyStory session track path validator.
     */
    private void validateSoundtrack() {
        Logger.debug(TAG, "Soundtrack path is : " + mSession.getSoundtrackPath());

        // Looks the stored path up by exact match in MediaStore. If it is found, its display name
        // becomes the label and the field is synced. If it is gone, the session path and the label
        // are reset; that change is saved later by setupAndShowMyStory, and only for a non-empty
        // story.
        if (mSession.getSoundtrackPath() != null) {
            Cursor musicCursor = getActivity().managedQuery(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MEDIA_SELECTION, MediaStore.Audio.Media.DATA + "=?",
                    new String[]{mSession.getSoundtrackPath()},
                    null);
            Logger.debug(TAG, "Cursor " + musicCursor);

            if (musicCursor != null && musicCursor.getCount() > 0) {
                musicCursor.moveToFirst();
                int title_column_index = musicCursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
                String displayName = musicCursor.getString(title_column_index);
                Logger.debug(TAG, "Found soundtrack file, displayName is : " + displayName);

                mAddSoundtrack.setTitleText(displayName);
                mSoundtrackPath = mSession.getSoundtrackPath();
            } else {
                Logger.warning(TAG, "Couldn't find soundtrack, setting it to null.");
                mSession.setSoundtrackPath(null);
                mAddSoundtrack.setTitleText(getString(R.string.mystory_list_view_option_add_soundtrack));
            }
        }
    }

    /**
     * Create OverlayTextureRenderers as needed for overlays in the session.
     * <p/>
     * This should be called before PreviewVideo is prepared.
     */
    private void setupOverlayRenderers() {
        for (MyStorySessionItem myStorySessionItem : mSession.getMyStoryItemList()) {
            if (myStorySessionItem.isOverlayEnabled()) {
                HashMap<Integer, Integer> overlayMap = myStorySessionItem.getOverlayPositionTypeMap();
                if (overlayMap != null) {
                    for (Map.Entry<Integer, Integer> entry : overlayMap.entrySet()) {
                        int overlayPosition = entry.getKey();
                        int overlayType = entry.getValue();

                        // One renderer per overlay type is shared by the whole session. It is
                        // created at the position of the first item that uses the type and is
                        // reused afterwards.
                        if (mSession.getOverlayRender(overlayType) == null) {
                            OverlayTextureRender overlayTextureRender = OverlayFactory.createOverlayTextureRender(overlayType, getActivity(), overlayPosition, mSession);
                            mSession.addOverlayRender(overlayType, overlayTextureRender);
                        }

                        // Each item gets its own data provider per type, built from its own
                        // highlight, so every clip shows its own readings.
                        OverlayDataProvider overlayDataProvider = OverlayFactory.createOverlayDataProvider(getActivity(), overlayType, myStorySessionItem.getHighlight(), mSession);
                        myStorySessionItem.setOverlayDataProviderForType(overlayType, overlayDataProvider);
                    }
                }
            } else {
                // Items with overlays switched off have all their overlays cleared instead.
                myStorySessionItem.clearAllOverlays();
            }
        }
    }

    private String getAddOverlayTitle(int overlayType) {
        String title;
        // Type 0 and any unknown type fall back to the plain "add overlay" label; types 1 to 6 use
        // the same names as the chooser rows.
        switch (overlayType) {
            case 0:
                title = getString(R.string.mystory_list_view_option_add_overlay);
                break;
            case 1:
                title = getString(R.string.overlay_list_item_speed_text);
                break;
            case 2:
                title = getString(R.string.overlay_list_item_g_force_text);
                break;
            case 3:
                title = getString(R.string.overlay_list_item_altitude_text);
                break;
            case 4:
                title = getString(R.string.overlay_list_item_heart_rate_text);
                break;
            case 5:
                title = getString(R.string.overlay_list_item_gps_trace_text);
                break;
            case 6:
                title = getString(R.string.overlay_list_item_3d_g_force_text);
                break;
            default:
                title = getString(R.string.mystory_list_view_option_add_overlay);
        }

        return title;
    }

    private void retrieveSessionItemActionData(int itemNumber) {
        //Retrieve individual Actiondata
        MyStorySessionItem currentSessionItem = mSession.getItem(itemNumber);
        // The highlight's own action data is requested for every item; the reply arrives as a
        // tagged ActionDataEvent.
        EventBus.getDefault().post(new GetHighlightActionDataCommand(currentSessionItem.getHighlight().getVideo().getVideoId(), currentSessionItem.getHighlight().getId()));

        //Retrieve full video GPS actiondata needed for overlays
        if (!GpsTraceOverlayUtil.containsTraceForVideo(currentSessionItem.getHighlight().getVideo().getVideoId())) {
            // A whole-video request with the "gnss" data type is posted only when no trace is
            // cached for the video yet, and it is counted so the handler knows how many untagged
            // replies to wait for.
            EventBus.getDefault().post(new GetVideoActionDataCommand(currentSessionItem.getHighlight().getVideo().getVideoId(), "gnss"));
            mVideoActionDataCounter++;
        }
    }

    private void showNoHighlightDetectedAlert() {
        // The alert offers a way into the shake settings screen, where the rules that picked
        // nothing can be changed.
        NoHighlightsDetectedDialogFragment noHighlightsDetectedDialogFragment = new NoHighlightsDetectedDialogFragment();
        noHighlightsDetectedDialogFragment.setOnNoHighlightsDetectedListener(new NoHighlightsDetectedDialogFragment.OnNoHighlightsDetectedListener() {
            @Override
            public void onOpenShakeSettings() {
                openShakeSettingsActivity();
            }
        });
        noHighlightsDetectedDialogFragment.show(getActivity().getSupportFragmentManager(), "NoHighlightsDetectedDialogFragment");
    }

    private Playable[] createMyStoryFromSession() {
        // Builds playables in session order and refills mMyStoryHighlights as it goes. Items
        // without a highlight are skipped, each playable is muted when its item's sound is off,
        // and the summed length is only logged.
        final ArrayList<Playable> playableFiles = new ArrayList<Playable>();
        mMyStoryHighlights = new LinkedList<Highlight>();

        int mySessionSize = mSession.getMyStoryItemList().size();
        Logger.debug(TAG, "Creating playable session with " + mySessionSize + " highlights");
        float totalLength = 0;
        for (int i = 0; i < mySessionSize; i++) {
            Logger.debug(TAG, "Item class: " + mSession.getMyStoryItemList().get(i).getClass().getName());
            final Highlight item = mSession.getMyStoryItemList().get(i).getHighlight();

            if (item != null) {
                mMyStoryHighlights.add(item);
                totalLength += item.getDurationSecs();
                MyStoryPlayable myStoryPlayable = new MyStoryPlayable(item);
                myStoryPlayable.setMuted(!mSession.getMyStoryItemList().get(i).isSoundOn());
                playableFiles.add(myStoryPlayable);
            }
        }

        Logger.info(TAG, "Got " + mMyStoryHighlights.size() + " with total length " + totalLength);
        return playableFiles.toArray(new Playable[playableFiles.size()]);
    }

    private void previewMyStoryFromSession() {
        // A running player is only unpaused and keeps its old playables. Otherwise the fresh list
        // is prepared and played from the start, and the mode becomes PREVIEW. An empty story only
        // logs.
        Playable[] playables = createMyStoryFromSession();

        if (mMyStoryHighlights.size() > 0 && mPreviewVideo != null) {
            if (mPreviewVideo.isPreviewActive()) {
                mPreviewVideo.pausePreview(false);
            } else {
                mPreviewVideo.preparePreview(playables);
                mPreviewVideo.startPreview();
                mTimeline.setPlay(true);
                setMode(Mode.PREVIEW, true);
            }
        } else {
            Logger.debug(TAG, "Something is wrong while starting preview... mMyStoryHighlights size: " + mMyStoryHighlights.size() + ", mPreviewVideo active: " + (mPreviewVideo != null ? mPreviewVideo.isPreviewActive() : "NULL"));
        }
    }

    private void stopMyStoryPreview() {
        // The mode becomes PAUSE_PREVIEW even when nothing was playing; setMode changes no views
        // for this mode and only records it.
        if (mPreviewVideo != null && mPreviewVideo.isPreviewActive()) {
            mPreviewVideo.stopPreview();
        }
        setMode(Mode.PAUSE_PREVIEW, true);
    }

    private void updateMyStorySession() {
        // Saves the session and reloads the strip data; callers then notify the adapter
        // themselves.
        MalibuSharedPreferences.setMyStorySession(mSession);
        mMyStoryStripAdapter.setData(mSession.getMyStoryItemList());
    }

    private void shareMyStoryFromSession() {
        // Rebuilds mMyStoryHighlights first, so an empty story posts nothing. Camera capabilities
        // are needed for both the outro choice and the transcoding settings; without them only an
        // exception is logged.
        BanditEventLogger.logMyStorySessionShared(mSession);

        createMyStoryFromSession();

        if (mMyStoryHighlights.size() > 0) {
            mSession.setSoundtrackPath(mSoundtrackPath);

            if (CameraSession.getCapabilities() != null) {
                TranscodingCapabilities transcoderCapabilities = CameraSession.getCapabilities().getTranscodingCapabilities();

                if(mSession.hasOutro()) {
                    // With an outro, MyStoryUtil picks the quality setting for the session's
                    // items. That setting's width, height and frame rate (truncated to an int)
                    // give the input VideoQuality, the best device transcoding option for it is
                    // found, and the outro file for that option's output quality is stored in the
                    // session.
                    VideoQualitySetting optimalVideoQualitySetting = MyStoryUtil.getOptimalVideoQualitySetting(mSession.getMyStoryItemList(), transcoderCapabilities.getInputOutputVideoQualitySettingMultimap());
                    VideoQuality inputVideosQuality = VideoQuality.getVideoQuality(optimalVideoQualitySetting.getResolution().getWidthPx(), optimalVideoQualitySetting.getResolution().getHeightPx(), optimalVideoQualitySetting.getFramerate().intValue());
                    DeviceTranscodingOptions deviceTranscodingOptions = DeviceTranscodingSharedPreferences.getDeviceTranscodingOptions();
                    TranscodingOption transcodingOptionForOutroFile = DeviceTranscodingUtil.getBestTranscodingOption(deviceTranscodingOptions.getTranscodingOptions(), inputVideosQuality);

                    String outroFilePath = MyStoryUtil.getOutroFilePath(transcodingOptionForOutroFile.getOutputVideoQuality(), getActivity());
                    mSession.setOutroFilePath(outroFilePath);
                }

                // The export service is started as a foreground service. The session and quality
                // settings are posted as a sticky event, so the service still receives them if it
                // registers after the post.
                ContextCompat.startForegroundService(getActivity(), new Intent(getActivity(), MyStoryCreatorService.class));

                VideoQualitySetting videoExportQualitySetting = MalibuSharedPreferences.getPrefferedVideoExportQualitySetting();
                EventBus.getDefault().postSticky(new CreateMyStoryEvent(mSession, transcoderCapabilities.getInputOutputVideoQualitySettingMultimap(), videoExportQualitySetting));
            } else {
                Logger.exception(new Throwable("MyStory creation tried and capabilities were null."));
            }
        }
    }

    private void setupAndShowMyStory(boolean immediate) {
        // A non-empty story replaces the add button with the strip, and is saved and shown. When
        // immediate is true it plays at once; otherwise the player is only prepared, so pressing
        // play starts from those playables.
        if (!mSession.isEmpty()) {
            mAddHighlightsButton.setVisibility(View.GONE);
            mMyStoryStripView.setVisibility(View.VISIBLE);

            MalibuSharedPreferences.setMyStorySession(mSession);

            mMyStoryStripAdapter.setData(mSession.getMyStoryItemList());
            mMyStoryStripAdapter.notifyDataSetChanged();

            if (immediate) {
                setMode(Mode.PREVIEW, true);
                previewMyStoryFromSession();
            } else {
                Playable[] playables = createMyStoryFromSession();
                if (mMyStoryHighlights.size() > 0 && mPreviewVideo != null) {
                    mPreviewVideo.preparePreview(playables);
                }
            }
        } else {
            // An empty story falls back to the add-highlights layout.
            resetMyStoryStrip();
        }
    }

    private void showAddHighlightsButton() {
        mAddHighlightsButton.setVisibility(View.VISIBLE);

        mMyStoryStripView.setVisibility(View.GONE);

        // Only the empty layout accepts shakes, so detection is armed together with it.
        startShakeDetection();
    }

    private void showLoading() {
        mPrgLoading.setVisibility(View.VISIBLE);

        // Share and start over stay disabled until the end of preparation or a PREVIEW mode
        // enables them.
        mShareButton.setEnabled(false);
        mStartOverButton.setEnabled(false);
    }

    private void hideLoading() {
        mPrgLoading.setVisibility(View.GONE);
    }

    public synchronized void onEvent(PreviewStartedEvent previewStartedEvent) {
        // The sticky copy is removed first, so a later registration does not replay an old start.
        // On success the surface is resumed before the player is told. Failures are logged with
        // the camera state and response code.
        EventBus.getDefault().removeStickyEvent(previewStartedEvent);

        if (previewStartedEvent.isSuccessful()) {
            mSurfaceView.onResume();
        }

        mPreviewVideo.onCameraPreviewStarted(previewStartedEvent.isSuccessful());

        if (!previewStartedEvent.isSuccessful()) {
            Logger.exception(new CameraRestException(previewStartedEvent.getState(), previewStartedEvent.getResponseCode()));
        }
    }

    public void onEvent(PreviewStoppedEvent previewStoppedEvent) {
        // As with the start event, the sticky copy is removed before the player is told the
        // outcome, and failures are logged with state and code.
        EventBus.getDefault().removeStickyEvent(previewStoppedEvent);
        mPreviewVideo.onCameraPreviewStopped(previewStoppedEvent.isSuccessful());

        if (!previewStoppedEvent.isSuccessful()) {
            Logger.exception(new CameraRestException(previewStoppedEvent.getState(), previewStoppedEvent.getResponseCode()));
        }
    }

    public void onEventMainThread(FileDownloadPercentageEvent fileDownloadPercentageEvent) {
        Logger.error(TAG, "Got percent" + " " + fileDownloadPercentageEvent.getDownloadPercentage());
        // The file's percentage is turned into an overall percentage by the calculator, which
        // TotalDownloadEvent has set to the current item. The dialog is updated only while
        // visible, and its subtitle reads back the progress just set.
        if (!fileDownloadPercentageEvent.isError()) {
            Logger.info(TAG, "File: " + fileDownloadPercentageEvent.getCameraFile().getFileIdentifier() + ", download %: " + fileDownloadPercentageEvent.getDownloadPercentage());
            if (mDownloadDialog != null && mDownloadDialog.isVisible()) {
                mDownloadDialog.setDownloadItemProgress(mMyStoryCreationPercentageCalculator.getCurrentPercentageInTotal(fileDownloadPercentageEvent.getDownloadPercentage()));
                mDownloadDialog.setDownloadItemSubtitle(mDownloadDialog.getDownloadProgress() + "% " + getBaseActivity().getString(R.string.camera_download_item_subtitle));
            }
        } else {
            Logger.error(TAG, "Download error for file: " + fileDownloadPercentageEvent.getCameraFile().getFileIdentifier());
        }
    }

    /**
     * Called once per file download. It creates the dialog on first use, because cancelling the
     * dialog nulls mDownloadDialog, and creates the calculator on the first file of each export.
     */
    public void onEventMainThread(TotalDownloadEvent itemsToDownloadEvent) {
        Logger.debug(TAG, "Got total download event");

        if (mDownloadDialog == null) {
            mDownloadDialog = new DownloadDialogFragment();
            // Cancelling also asks the creator to stop and clears both shake flags, so a later
            // shake is accepted.
            mDownloadDialog.setOnDialogCanceledListener(new DownloadDialogFragment.OnDialogCanceledListener() {
                @Override
                public void onDialogCanceled() {
                    EventBus.getDefault().post(new CancelMyStoryCreationEvent());
                    mIsShakeDetected = false;
                    mIsCreating = false;
                    mDownloadDialog = null;
                }
            });
        }

        // Each item counts twice, once for download and once for processing, plus one step for
        // the outro; 3 files with an outro give 7 steps. The calculator is created on the first
        // file of each export, so the first TotalDownloadEvent fixes the step total.
        if (mMyStoryCreationPercentageCalculator == null || itemsToDownloadEvent.getCurrentItemNumber() == 0) {
            mMyStoryCreationPercentageCalculator = new MyStoryCreationPercentageCalculator((itemsToDownloadEvent.getTotalItemsToDownload() * 2) + (mSession.hasOutro()?1:0));
        }

        mDownloadDialog.updateTitle(R.string.mystory_creating_title);
        mDownloadDialog.setDownloadMessage(getString(R.string.mystory_creating_message));

        String videoThumbnailUrl = null;
        CameraFile downloadCameraFile = itemsToDownloadEvent.getCameraFile();

        // Type 0 is a video, type 2 a highlight
        if (downloadCameraFile.getType() == 0) {
            videoThumbnailUrl = ((Video) downloadCameraFile).getThumbnailUrl();
        } else if (downloadCameraFile.getType() == 2) {
            videoThumbnailUrl = ((Highlight) downloadCameraFile).getThumbnailUrl();
        } else {
            // Files of any other type stop here, after the dialog text is set but before the
            // dialog is shown or its progress moves.
            return;
        }

        mMyStoryCreationPercentageCalculator.setCurrentItemNumber(itemsToDownloadEvent.getCurrentItemNumber());

        // The item number starts at 0 while the title counts from 1; the first of three files
        // reads as item 1 of 3.
        mDownloadDialog.setDownloadItemTitle(getBaseActivity().getString(R.string.camera_download_item_title, itemsToDownloadEvent.getCurrentItemNumber() + 1, itemsToDownloadEvent.getTotalItemsToDownload()));
        mDownloadDialog.setDownloadItemSubtitle(mDownloadDialog.getDownloadProgress() + "% " + getBaseActivity().getString(R.string.camera_download_item_subtitle));
        // Progress jumps to where this item's step begins, and later percentage events move it
        // within the step.
        mDownloadDialog.setDownloadItemProgress(mMyStoryCreationPercentageCalculator.getBeginPercentageForItem());

        // getDialog stays null until the fragment has been shown, so a missing dialog also counts
        // as not showing.
        if (mDownloadDialog.getDialog() == null || !mDownloadDialog.getDialog().isShowing()) {
            Logger.debug(TAG, "Show download dialog");
            mDownloadDialog.showNow(getBaseActivity().getSupportFragmentManager(), "DownloadDialogFragment");
        } else {
            Logger.info(TAG, "Download dialog already shown");
        }

        mDownloadDialog.setDownloadItemImage(videoThumbnailUrl);
    }

    private void setMode(Mode mode, boolean force) {
        // Only EMPTY and PREVIEW change views; STOP_PREVIEW and PAUSE_PREVIEW only record the mode
        // for startPreviewImmediately and the viewfinder listener. With force false an unchanged
        // mode is skipped, but every call in this file passes true.
        if (force || mCurrentMode != mode) {
            mCurrentMode = mode;
            switch (mCurrentMode) {
                case EMPTY:
                    mVideoControl.setVisibility(View.GONE);

                    mShakeShuffleImage.setVisibility(View.VISIBLE);

                    mDescription.setVisibility(View.VISIBLE);
                    mButtonContainer.setVisibility(View.VISIBLE);
                    mStartOverButton.setEnabled(false);
                    mShareButton.setEnabled(false);
                    mAddSoundtrack.setEnabled(false);
                    mAddOverlay.setEnabled(false);
                    break;
                case PREVIEW:
                    mVideoControl.setVisibility(View.VISIBLE);

                    mShakeShuffleImage.setVisibility(View.GONE);

                    mDescription.setVisibility(View.GONE);
                    mButtonContainer.setVisibility(View.VISIBLE);
                    mStartOverButton.setEnabled(true);
                    mShareButton.setEnabled(true);
                    mAddSoundtrack.setEnabled(true);
                    mAddOverlay.setEnabled(true);
                    break;
                case STOP_PREVIEW:
                case PAUSE_PREVIEW:
                default:
                    break;
            }
        }
    }

    /**
     * Delivered on the posting thread and synchronized with the other export handlers. It builds
     * the dialog if needed and can show it, since a sticky creation event may arrive right after
     * registration with no dialog yet.
     */
    public synchronized void onEvent(MyStoryCreationEvent myStoryCreationEvent) {
        Logger.debug(TAG, "Got my story creation event.");

        if (mDownloadDialog == null) {
            mDownloadDialog = new DownloadDialogFragment();
            mDownloadDialog.setOnDialogCanceledListener(new DownloadDialogFragment.OnDialogCanceledListener() {
                @Override
                public void onDialogCanceled() {
                    EventBus.getDefault().post(new CancelMyStoryCreationEvent());
                    mIsShakeDetected = false;
                    mIsCreating = false;
                    mDownloadDialog = null;
                }
            });
        }

        // While in progress, the dialog shows the "creating" header with an empty subtitle and is
        // shown if it is not already on screen.
        if (myStoryCreationEvent.isInProgress()) {
            mDownloadDialog.setDownloadMessage(getString(R.string.camera_download_message_2));
            mDownloadDialog.setDownloadItemTitle(getString(R.string.mystory_creating_header));
            mDownloadDialog.setDownloadItemSubtitle("");

            if (mDownloadDialog.getDialog() == null || !mDownloadDialog.getDialog().isShowing()) {
                Logger.debug(TAG, "Show download dialog");
                mDownloadDialog.showNow(getBaseActivity().getSupportFragmentManager(), "DownloadDialogFragment");
            } else {
                Logger.info(TAG, "Download dialog already shown");
            }
        } else if (myStoryCreationEvent.isCompleted()) {
            Logger.debug(TAG, "MyStory creation is completed.");

            // On completion the sticky event is removed so it is not replayed, and both shake
            // flags are cleared.
            EventBus.getDefault().removeStickyEvent(myStoryCreationEvent);
            mIsCreating = false;
            mIsShakeDetected = false;

            // Success needs no exception and a video path. The dialog is dismissed allowing state
            // loss, the path goes to ShareHelper, and the activity's share counter goes up.
            if (myStoryCreationEvent.getException() == null && myStoryCreationEvent.getVideoPath() != null) {
                Logger.debug(TAG, "MyStory successfully completed");
                if (mDownloadDialog != null && mDownloadDialog.isVisible()) {
                    mDownloadDialog.dismissAllowingStateLoss();
                    mDownloadDialog = null;
                }

                Logger.debug(TAG, "Sharing story");

                ShareHelper.shareFromPublicPath(getActivity(), myStoryCreationEvent.getVideoPath());
                increaseNumberOfCreatedStories();
            } else if (myStoryCreationEvent.getException() != null && myStoryCreationEvent.getException() instanceof MyStoryCreationException) {
                Logger.debug(TAG, "MyStory creation got an exception");

                if (mDownloadDialog.getDialog() == null || !mDownloadDialog.getDialog().isShowing()) {
                    Logger.debug(TAG, "Show download dialog");
                    mDownloadDialog.showNow(getBaseActivity().getSupportFragmentManager(), "DownloadDialogFragment");
                } else {
                    Logger.info(TAG, "Download dialog already shown");
                }

                mDownloadDialog.setDownloadItemImage(null);
                mDownloadDialog.setDownloadItemTitle("");
                mDownloadDialog.setDownloadItemSubtitle("");
                mDownloadDialog.setDownloadItemProgress(0);

                mDownloadDialog.setDownloadMessage(getBaseActivity().getString(R.string.my_story_transcoding_error));
            }
        } else if (myStoryCreationEvent.isCancelled()) {
            Logger.debug(TAG, "MyStory creation is cancelled");
            // On cancel the dialog is dismissed but the reference is kept.
            dismissCreateStoryDialog();
        }
    }

    public synchronized void onEventMainThread(MyStoryCreationProcessingEvent myStoryCreationProcessingEvent) {
        Logger.debug(TAG, "Got MyStoryCreationProcessingEvent");

        if (mDownloadDialog == null) {
            mDownloadDialog = new DownloadDialogFragment();
            mDownloadDialog.setOnDialogCanceledListener(new DownloadDialogFragment.OnDialogCanceledListener() {
                @Override
                public void onDialogCanceled() {
                    EventBus.getDefault().post(new CancelMyStoryCreationEvent());
                    mIsShakeDetected = false;
                    mIsCreating = false;
                    mDownloadDialog = null;
                }
            });
        }

        // The indeterminate state shows the "creating" header and passes -1 as the progress.
        if (myStoryCreationProcessingEvent.isIsIndeterminate()) {
            mDownloadDialog.setDownloadMessage(getString(R.string.camera_download_message_2));
            mDownloadDialog.setDownloadItemTitle(getString(R.string.mystory_creating_header));
            mDownloadDialog.setDownloadItemSubtitle("");
            mDownloadDialog.setDownloadItemProgress(-1);
        } else {
            String videoThumbnailUrl = "";
            boolean isOutroFile = false;

            mDownloadDialog.setDownloadMessage(getString(R.string.camera_download_message_2));

            CameraFile currentCameraFile = myStoryCreationProcessingEvent.getCurrentCameraFile();
            // A processed file of type 0 or 2 supplies its thumbnail, and other types stop here. A
            // null file is taken as the outro, which shows a bundled image instead of a thumbnail.
            if (currentCameraFile != null) {
                if (currentCameraFile.getType() == 0) {
                    videoThumbnailUrl = ((Video) currentCameraFile).getThumbnailUrl();
                } else if (currentCameraFile.getType() == 2) {
                    videoThumbnailUrl = ((Highlight) currentCameraFile).getThumbnailUrl();
                } else {
                    return;
                }
            } else {
                Logger.debug(TAG, "File being processed is null, probably Outro file");
                isOutroFile = true;
            }

            // Processing steps are numbered after the download steps by offsetting with the
            // session item count. With 3 items, processing item 1 is step 4. A screen that came
            // back during the merge has no calculator yet.
            if (mMyStoryCreationPercentageCalculator == null) {
                mMyStoryCreationPercentageCalculator = new MyStoryCreationPercentageCalculator((mSession.getMyStoryItemList().size() * 2) + (mSession.hasOutro()?1:0));
            }
            mMyStoryCreationPercentageCalculator.setCurrentItemNumber(mSession.getMyStoryItemList().size() + myStoryCreationProcessingEvent.getCurrentItemNumber());

            mDownloadDialog.setDownloadItemSubtitle(mDownloadDialog.getDownloadProgress() + "% " + getBaseActivity().getString(R.string.camera_download_item_subtitle));
            // Progress jumps to where this processing step begins, and
            // FileProcessingPercentageEvent moves it within the step.
            mDownloadDialog.setDownloadItemProgress(mMyStoryCreationPercentageCalculator.getBeginPercentageForItem());

            if (mDownloadDialog.getDialog() == null || !mDownloadDialog.getDialog().isShowing()) {
                Logger.debug(TAG, "Show download dialog");
                mDownloadDialog.show(getBaseActivity().getSupportFragmentManager(), "DownloadDialogFragment");
            } else {
                Logger.info(TAG, "Download dialog already shown");
            }

            if (isOutroFile) {
                mDownloadDialog.getDownloadItemImageView().setImageResource(R.drawable.ic_mystory_outro_bandit);
            } else {
                mDownloadDialog.setDownloadItemImage(videoThumbnailUrl);
            }
        }
    }

    public void onEventMainThread(FileProcessingPercentageEvent fileProcessingPercentageEvent) {
        Logger.error(TAG, "Got percent" + " " + fileProcessingPercentageEvent.getProcessingPercentage());
        // Like the download percentage handler, it uses the step set by the last processing event.
        // The dialog is updated only while visible, and a null file is logged as the outro.
        if (!fileProcessingPercentageEvent.isError()) {

            if (fileProcessingPercentageEvent.getCameraFile() != null) {
                Logger.info(TAG, "File: " + fileProcessingPercentageEvent.getCameraFile().getFileIdentifier() + ", processed %: " + fileProcessingPercentageEvent.getProcessingPercentage());
            } else {
                Logger.info(TAG, "File being processed is null, probably Outro file, processed %: " + fileProcessingPercentageEvent.getProcessingPercentage());
            }
            if (mDownloadDialog != null && mDownloadDialog.isVisible()) {
                mDownloadDialog.setDownloadItemProgress(mMyStoryCreationPercentageCalculator.getCurrentPercentageInTotal(fileProcessingPercentageEvent.getProcessingPercentage()));
                mDownloadDialog.setDownloadItemSubtitle(mDownloadDialog.getDownloadProgress() + "% " + getBaseActivity().getString(R.string.camera_download_item_subtitle));
            }
        } else {
            if (fileProcessingPercentageEvent.getCameraFile() != null) {
                Logger.error(TAG, "Processing error for file: " + fileProcessingPercentageEvent.getCameraFile().getFileIdentifier());
            } else {
                Logger.error(TAG, "Processing error for null file, probably Outro");
            }
        }
    }

    /**
     * The host activity must be a HomeActivity, whose session counts shares.
     */
    private void increaseNumberOfCreatedStories() {
        ((HomeActivity)getBaseActivity()).getRateMyAppSession().incrementNumOfShares();
    }

    @Override
    public boolean onBackPressed() {
        // Back first leaves strip editing, then closes the overlay chooser and resumes or restarts
        // the preview. Only otherwise does the base class handle it.
        boolean handled = true;

        if (mMyStoryStripView.getEditing()) {
            mMyStoryStripView.stopEditing();
            mTimeline.setVisibility(View.VISIBLE);
        } else if (isChooseOverLayDialogVisibile()) {
            previewMyStoryFromSession();
            setChooseOverLayDialogVisibility(false);
        } else {
            handled = super.onBackPressed();
        }

        return handled;
    }

    private void showUndoStoryClearedSnackbar(final String soundTrackTitle) {
        // Undo puts the saved copy back in place, saves it, refreshes the strip and disarms shake
        // detection. It restores the captured soundtrack label and the overlay label, hands the
        // session to the player and plays it. Dismissing without undo drops the copy.
        MalibuSnackbar.make(getView(), getActivity())
                .setMessageText(getResources().getString(R.string.snackbar_message_story_cleared))
                .setActionText(getResources().getString(R.string.snackbar_action_undo))
                .setMalibuSnackbarOnClickListener(new MalibuSnackbar.MalibuSnackbarOnClickListener() {
                    @Override
                    public void onClick(View v, MalibuSnackbar view) {
                        mSession = mUndoClearSession;

                        MalibuSharedPreferences.setMyStorySession(mSession);
                        mUndoClearSession = null;

                        mMyStoryStripAdapter.setData(mSession.getMyStoryItemList());
                        mMyStoryStripAdapter.notifyDataSetChanged();

                        view.setMalibuSnackbarCallback(null);

                        mAddHighlightsButton.setVisibility(View.GONE);

                        mMyStoryStripView.setVisibility(View.VISIBLE);

                        stopShakeDetection();
                        mAddSoundtrack.setTitleText(soundTrackTitle);
                        setUpAddOverlayButton();

                        setMode(Mode.PREVIEW, true);
                        mPreviewVideo.setMyStorySession(mSession);
                        previewMyStoryFromSession();
                    }
                }).setMalibuSnackbarCallback(new MalibuSnackbar.MalibuSnackbarCallback() {
            @Override
            public void onShown() {
                //Do nothing
            }

            @Override
            public void onDismissed() {
                mUndoClearSession = null;
            }
        }).show();

    }

    private void showUndoHiglightRemovedFromStorySnackbar(final int deletedItemIndex, final MyStorySessionItem deletedItem) {
        // Undo puts a removed highlight back at its old index and saves; a removed outro card only
        // turns the outro flag back on. When the snackbar is dismissed, an empty story shows the
        // empty layout and any other restarts the preview from the session.
        MalibuSnackbar.make(getView(), getActivity())
                .setMessageText(getResources().getString(R.string.snackbar_message_highlight_removed_from_story))
                .setActionText(getResources().getString(R.string.snackbar_action_undo))
                .setMalibuSnackbarOnClickListener(new MalibuSnackbar.MalibuSnackbarOnClickListener() {
                    @Override
                    public void onClick(View v, MalibuSnackbar view) {
                        if(deletedItem instanceof OutroSessionItem) {
                            mSession.setHasOutro(true);

                        } else {
                            mSession.addHighlight(deletedItemIndex, deletedItem);
                            MalibuSharedPreferences.setMyStorySession(mSession);
                        }

                        mMyStoryStripAdapter.setData(mSession.getMyStoryItemList());
                        mMyStoryStripAdapter.notifyDataSetChanged();
                    }
                })
                .setMalibuSnackbarCallback(new MalibuSnackbar.MalibuSnackbarCallback() {
                    @Override
                    public void onShown() {
                        //Do nothing
                    }

                    @Override
                    public void onDismissed() {
                        if (mSession.isEmpty()) {
                            resetMyStoryStrip();
                        } else {
                            previewMyStoryFromSession();
                        }
                    }
                }).show();
    }


    /**
     * Connecting and disconnecting both release the player and close any export dialog, so
     * preparation starts again on the next load.
     */
    @Override
    public void onConnect() {
        super.onConnect();

        if (mPreviewVideo != null) {
            mPreviewVideo.releasePreview();
        }

        dismissCreateStoryDialog();
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();

        if (mPreviewVideo != null) {
            mPreviewVideo.releasePreview();
        }

        dismissCreateStoryDialog();
    }

    /**
     * setMode changes views only for EMPTY and PREVIEW. PAUSE_PREVIEW, set by stopMyStoryPreview,
     * makes the next preparation prepare without playing.
     */
    public enum Mode {
        EMPTY,
        PREVIEW,
        STOP_PREVIEW,
        PAUSE_PREVIEW
    }

    /**
     * Carries the overlay type chosen in the list and one fixed position. A click applies the
     * overlay to every item, rebuilds renderers, refreshes the still, hides the used position and
     * switches the row's icon to "remove".
     */
    private class OverlayPositioningClickListener implements View.OnClickListener {
        int overlayType;
        int overlayPosition;

        public OverlayPositioningClickListener(int overlayType, int overlayPosition) {
            this.overlayType = overlayType;
            this.overlayPosition = overlayPosition;

        }

        @Override
        public void onClick(View view) {
            // The four markers are always shown and hidden together, so the bottom-left one stands
            // for all of them.
            if (mAddOverlayBottomLeftImage.getVisibility() == View.VISIBLE) {
                addMyStorySessionOverlay(overlayType, overlayPosition);

                setupOverlayRenderers();

                // The still is refreshed only when no request is in flight and the player has a
                // file to map the time to.
                if (!mThumbnailDownloadInProgress && mPreviewVideo.getCurrentPlayableFile() != null) {
                    getVideoThumbnail(mTimeline.getCurrentProgress());
                }

                mMyStoryStripView.getAdapter().notifyDataSetChanged();

                refreshOverlayPositioningViews();

                mChooseOverlayListAdapter.getItemByOverlayId(overlayType).setRightImageResource(R.drawable.remove_overlay_image);
                mChooseOverlayListAdapter.notifyDataSetChanged();
                mChooseOverlayListView.clearChoices();
                mChooseOverlayListView.requestLayout();
            }
        }
    }

    /**
     * Strip data is the session items in order, then the outro card when the session has one, then
     * the add button, so positions below the session size match session indices.
     */
    private class MyStoryRecyclerViewAdapter extends MyStoryStripAdapter<MyStorySessionItem> {
        private OutroSessionItem mOutroSessionItem;
        private AddButtonItem mAddButtonItem;

        public MyStoryRecyclerViewAdapter() {
            // Starting list before any session data: the outro card only when a session with an
            // outro already exists, then the add button.
            List<MyStorySessionItem> dummyArray = new ArrayList<>(2);
            mOutroSessionItem = new OutroSessionItem();

            if(mSession != null && mSession.hasOutro()) {
                dummyArray.add(mOutroSessionItem);
            }

            mAddButtonItem = new AddButtonItem("Add button", false);
            dummyArray.add(mAddButtonItem);

            this.add(dummyArray);
        }

        @Override
        public void onBindViewHolder(MyStoryStripAdapter.ViewHolder view, int position) {
            // Only thumbnail cards are bound; cards with other content are left unchanged.
            if (view.cardContent instanceof MyStoryThumbnailView) {
                final MyStorySessionItem item = mData.get(position);

                // The outro card shows a bundled image with no duration, never shows muted and
                // always shows the overlay badge.
                if (item instanceof OutroSessionItem) {
                    MyStoryThumbnailView myStoryView = ((MyStoryThumbnailView)view.cardContent);

                    myStoryView.setThumbnailImage(BitmapFactory.decodeResource(getResources(), R.drawable.ic_mystory_outro_bandit));
                    myStoryView.setAdditionalThumbnailText(null);
                    myStoryView.showMuted(false);
                    myStoryView.showOverlayActive(true);
                } else {
                    ((MyStoryThumbnailView) view.cardContent).setThumbnailUrl(item.getHighlight().getThumbnailUrl());

                    int[] thumbnailDimensions = ((MyStoryThumbnailView) view.cardContent).getThumbnailImageDimens();

                    final ImageLoader imageLoader = ImageLoader.getInstance();
                    if (imageLoader == null) {
                        Logger.exception(new Exception("ImageLoader is null"));
                    } else {
                        MyStoryThumbnailView cardView = (MyStoryThumbnailView) view.cardContent;

                        if (cardView != null) {
                            final String url = cardView.getThumbnailUrl();
                            final ImageView image = cardView.getThumbnailImageView();
                            if (image != null) {
                                final Drawable placeHolderDrawable = image.getDrawable();
                                if (placeHolderDrawable != null) {
                                    imageLoader.loadImage(url, image, placeHolderDrawable, thumbnailDimensions[0] / 2, thumbnailDimensions[1] / 2);
                                } else {
                                    Logger.exception(new Exception("Drawable is null"));
                                }
                            } else {
                                Logger.exception(new Exception("ThumbnailImageIvew is null"));
                            }
                        } else {
                            Logger.exception(new Exception("View is null"));
                        }

                        ((MyStoryThumbnailView) view.cardContent).showMuted(!item.isSoundOn());
                        ((MyStoryThumbnailView) view.cardContent).showOverlayActive(item.isOverlayEnabled() && item.hasOverlayData());
                        ((MyStoryThumbnailView) view.cardContent).setAdditionalThumbnailText(TimeUtil.getFormattedDuration(((MyStoryThumbnailView) view.cardContent).getContext(), (long) item.getHighlight().getDurationSecs()));
                    }
                }
            }

        }

        /**
         * Replaces the contents with the given items, then adds the outro card if the session has
         * one, then the add button, keeping the order the position mapping relies on.
         */
        public void setData(Collection<MyStorySessionItem> data) {
            mData.clear();
            for (MyStorySessionItem myStorySessionItem : data) {
                mData.add(myStorySessionItem);
            }
            if(mSession != null && mSession.hasOutro()) {
                mData.add(mOutroSessionItem);
            }

            mData.add(mAddButtonItem);
        }

        @Override
        public boolean isSelectedStoryItemLast() {
            boolean isLast = false;
            if(mSession != null && mSession.hasOutro()) {
                if(mSelectedItem != null) {
                    int selectedPosition = mData.indexOf(mSelectedItem);
                    isLast = (selectedPosition == beforeLastPosition() - 2);
                }
            } else {
                isLast = super.isSelectedStoryItemLast();
            }

            return isLast;
        }

        @Override
        public void deleteSelectedStoryItem() {
            // The index is taken before the base class removes the card. Deleting the outro only
            // switches it off in the session; a highlight is removed at that index and the session
            // is saved. The undo snackbar gets both the index and the item.
            MyStorySessionItem deletedItem = mSelectedItem;
            int selectedItemIndex = mData.indexOf(deletedItem);

            if(deletedItem instanceof OutroSessionItem) {
                mSession.setHasOutro(false);
            } else {
                mSession.removeHighlight(selectedItemIndex);
                MalibuSharedPreferences.setMyStorySession(mSession);
            }

            super.deleteSelectedStoryItem();
            // Editing ends without its listener here, so the timeline that editing hid comes back
            mTimeline.setVisibility(View.VISIBLE);

            showUndoHiglightRemovedFromStorySnackbar(selectedItemIndex, deletedItem);
        }

        @Override
        public boolean isItemMuted(int position) {
            return !mData.get(position).isSoundOn();
        }

        @Override
        public boolean isOverlayEnabled(int position) {
            return mData.get(position).isOverlayEnabled();
        }

        @Override
        public boolean hasOverlayData(int position) {
            return mData.get(position).hasOverlayData();
        }

        /**
         * Any entry in the position-to-type map counts, whether or not overlays are enabled for
         * the item.
         */
        @Override
        public boolean hasOverlay(int position) {
            return mData.get(position).getOverlayPositionTypeMap() != null && !mData.get(position).getOverlayPositionTypeMap().isEmpty();
        }
    }

    /**
     * Card for the outro. It has no highlight, and the adapter checks for this class to pick outro
     * handling.
     */
    static class OutroSessionItem extends MyStorySessionItem {
        OutroSessionItem() {
            super(null, false);
        }
    }

    /**
     * Add-button card at the end of the strip, with no highlight.
     */
    static class AddButtonItem extends MyStorySessionItem {
        AddButtonItem(String name, boolean hasSound) {
            super(null, hasSound);
        }
    }

    /**
     * Holds the fragment only weakly, so the button's listener does not keep it alive. A click
     * stops the preview, forces PREVIEW mode and opens the library on its highlights tab.
     */
    private static class AddHighlightsButtonClickListener implements View.OnClickListener {
        private final WeakReference<MyStoryFragment> mMyStoryFragmentRef;

        AddHighlightsButtonClickListener(MyStoryFragment myStoryFragment) {
            mMyStoryFragmentRef = new WeakReference<>(myStoryFragment);
        }

        @Override
        public void onClick(View v) {
            if (mMyStoryFragmentRef.get() != null) {
                MyStoryFragment myStoryFragment = mMyStoryFragmentRef.get();
                myStoryFragment.stopMyStoryPreview();
                myStoryFragment.setMode(Mode.PREVIEW, true);

                MalibuSharedPreferences.setOpenLibraryTabHighlight(true);
                myStoryFragment.getBaseActivity().selectMenuItem(R.id.application_menu_highlights);
            }
        }
    }

    /**
     * Passes each new aspect ratio to the video control. The controls stay hidden while the mode
     * is EMPTY and are visible in every other mode.
     */
    private static class MyStoryOnViewfinderChangedListener implements AbstractVideoGLSurfaceView.OnViewfinderChangedListener {
        private final WeakReference<MyStoryFragment> mMyStoryFragmentRef;

        MyStoryOnViewfinderChangedListener(MyStoryFragment myStoryFragment) {
            mMyStoryFragmentRef = new WeakReference<>(myStoryFragment);
        }

        @Override
        public void onViewfinderResize(float aspectRatio) {
            if (mMyStoryFragmentRef.get() != null) {
                MyStoryFragment myStoryFragment = mMyStoryFragmentRef.get();
                myStoryFragment.mVideoControl.setSurfaceAspectRatio(aspectRatio);
                myStoryFragment.mVideoControl.setVisibility(myStoryFragment.mCurrentMode != Mode.EMPTY ? View.VISIBLE : View.GONE);
            }
        }
    }
}
