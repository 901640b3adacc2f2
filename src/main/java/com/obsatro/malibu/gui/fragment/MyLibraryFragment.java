package com.obsatro.malibu.gui.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.obsatro.camera.CameraSession;
import com.obsatro.camera.api.CameraRestException;
import com.obsatro.camera.api.command.AddHighlightsCommand;
import com.obsatro.camera.api.command.DeleteHighlightsCommand;
import com.obsatro.camera.api.command.DeleteImagesCommand;
import com.obsatro.camera.api.command.DeleteVideosCommand;
import com.obsatro.camera.api.command.GetPhotoFromVideoCommand;
import com.obsatro.camera.api.command.GetVideoHighlightsCommand;
import com.obsatro.camera.api.command.GetVideoThumbnailCommand;
import com.obsatro.camera.api.command.UpdateHighlightCommand;
import com.obsatro.camera.api.download.events.CancelDownloadEvent;
import com.obsatro.camera.api.download.events.DownloadCameraFilesEvent;
import com.obsatro.camera.api.download.events.DownloadTaskCompleteEvent;
import com.obsatro.camera.api.download.events.FileDownloadPercentageEvent;
import com.obsatro.camera.api.download.events.TotalDownloadEvent;
import com.obsatro.camera.api.event.GetImageContentEvent;
import com.obsatro.camera.api.event.GetPhotoFromVideoEvent;
import com.obsatro.camera.api.event.GetThumbnailEvent;
import com.obsatro.camera.api.event.HighlightsAddedEvent;
import com.obsatro.camera.api.event.PreviewStartedEvent;
import com.obsatro.camera.api.event.PreviewStoppedEvent;
import com.obsatro.camera.api.model.CameraFile;
import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.model.Image;
import com.obsatro.camera.api.model.Playable;
import com.obsatro.camera.api.model.Video;
import com.obsatro.camera.command.GetCameraContentCommand;
import com.obsatro.camera.command.GetCameraPhotosCommand;
import com.obsatro.camera.event.CameraHighlights;
import com.obsatro.camera.event.CameraPhotos;
import com.obsatro.camera.event.CameraVideos;
import com.obsatro.camera.preview.MalibuPreviewApiClient;
import com.obsatro.camera.preview.OnPreviewVideoListener;
import com.obsatro.camera.preview.PreviewVideo;
import com.obsatro.camera.util.ImageLoader;
import com.obsatro.camera.video.AbstractVideoGLSurfaceView;
import com.obsatro.camera.viewfinder.ViewfinderGLSurfaceView;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.fitui.view.CustomViewPager;
import com.obsatro.fitui.view.actionbar.ActionBarMenuButton;
import com.obsatro.fitui.view.actionbar.ActionBarMenuButtonBadge;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.R;
import com.obsatro.malibu.analytics.BanditEventLogger;
import com.obsatro.malibu.gui.BaseMenuActivity;
import com.obsatro.malibu.gui.ExtractPhotoActivity;
import com.obsatro.malibu.gui.HomeActivity;
import com.obsatro.malibu.gui.PhotoClusterDetailsActivity;
import com.obsatro.malibu.gui.adapter.MyLibraryAdapter;
import com.obsatro.malibu.gui.adapter.MyLibraryLayoutManager;
import com.obsatro.malibu.gui.adapter.MyLibraryPagerAdapter;
import com.obsatro.malibu.gui.adapter.SectionedMyLibraryAdapter;
import com.obsatro.malibu.gui.adapter.listener.OnLibraryItemActionListener;
import com.obsatro.malibu.gui.dialog.AbstractDialogFragment;
import com.obsatro.malibu.gui.dialog.DeleteDialogFragment;
import com.obsatro.malibu.gui.dialog.DownloadDialogFragment;
import com.obsatro.malibu.model.TagConverter;
import com.obsatro.malibu.model.photo.session.PhotoSession;
import com.obsatro.malibu.mystory.MyStoryUtil;
import com.obsatro.malibu.mystory.session.MyStorySession;
import com.obsatro.malibu.mystory.session.MyStorySessionItem;
import com.obsatro.malibu.mystory.session.MyStorySessionValidator;
import com.obsatro.malibu.parsers.PhotoParser;
import com.obsatro.malibu.util.MalibuSharedPreferences;
import com.obsatro.malibu.util.MediaUtil;
import com.obsatro.malibu.util.TimeUtil;
import com.obsatro.malibu.viewkit.MalibuFitActionBar;
import com.obsatro.malibu.viewkit.MalibuSnackbar;
import com.obsatro.malibu.viewkit.TTTabLayout;
import com.obsatro.malibu.viewkit.TouchDetector;
import com.obsatro.malibu.viewkit.VideoControl;
import com.obsatro.malibu.viewkit.drawer.menu.DrawerFilterListAdapter;
import com.obsatro.malibu.viewkit.drawer.menu.DrawerListModel;
import com.obsatro.malibu.viewkit.library.LibraryItemType;
import com.obsatro.malibu.viewkit.library.LibraryOptionsBar;
import com.obsatro.malibu.viewkit.library.MyLibraryCollectionView;
import com.obsatro.malibu.viewkit.library.MyLibraryEmptyView;
import com.obsatro.malibu.viewkit.model.TagModel;
import com.obsatro.malibu.viewkit.tags.EditTagView;
import com.obsatro.malibu.viewkit.tags.Tag;
import com.obsatro.malibu.viewkit.tags.TaggingSlider;
import com.obsatro.malibu.viewkit.timeline.Timeline;
import com.obsatro.util.DeviceUtil;
import com.obsatro.util.PermissionsHelper;
import com.obsatro.util.ShareHelper;
import com.obsatro.util.StringHelper;
import com.obsatro.util.eventbus.EventBusHelper;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

/**
 * My Library section fragment holding recycler view which contain videos or photos from camera.
 * It also contains preview section for editing videos or playing photos.
 */
// CHECKSTYLE:OFF
public class MyLibraryFragment extends CameraBaseFragment implements MyLibraryAdapter.SelectModeActivatedListener,
    AdapterView.OnItemClickListener {
    // CHECKSTYLE:ON

    public static final int ORIGINALS = 0;
    /**
     * Tab indices. They serve as TabLayout positions, as pager page positions and as indexes into
     * the items_per_row array in setLayoutManager. initTabs adds the tabs in this order, and the
     * pager adapter receives the three lists in the same order, so all three uses must stay
     * aligned.
     */
    public static final int PHOTOS = 1;
    public static final int HIGHLIGHTS = 2;


    private static final String TAG = "MyLibraryFragment";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView. They restore the
     * selected tab, the paused flag and select mode when the fragment is recreated.
     */
    private static final String SELECTED_TAB_KEY = "com.obsatro.malibu.key.SELECTED_TAB";
    private static final String PREVIEW_IS_PAUSED_KEY =
        "com.obsatro.malibu.key.PREVIEW_IS_PAUSED_KEY";
    private static final String SELECT_MODE_ACTIVE = "com.obsatro.malibu.key.SELECT_MODE_ACTIVE";
    /**
     * Request code for PhotoClusterDetailsActivity. onActivityResult reacts only to this code
     * combined with RESULT_OK.
     */
    private static final int PHOTOBURST_REQUEST_CODE = 1234;
    /**
     * Request code passed with every storage permission request made here.
     * onRequestPermissionsResult inspects only results that carry it.
     */
    private static final int PERMISSION_REQUEST = 123456;

    /**
     * Factor between seconds and milliseconds. Highlight offsets, starts and lengths are float
     * seconds, while Timeline and PreviewVideo positions are int milliseconds. For example, a tag
     * offset of 2.5 s seeks the preview to 2500 ms.
     */
    private static final long MILLISECONDS = 1000L;
    /**
     * Active tab, one of ORIGINALS, PHOTOS or HIGHLIGHTS. Almost every action uses it to pick an
     * adapter, list, filter menu or action-bar buttons, and it is saved across recreation.
     */
    private int mSelectedTabIndex = 0;
    /**
     * True while playback is paused by the user. pausePreview sets it; stopPreview and
     * releasePreview clear it. onFragmentDismissed leaves a paused preview running instead of
     * stopping it.
     */
    private boolean mIsPreviewPaused;
    private DownloadDialogFragment mDownloadDialog;
    private DeleteDialogFragment mDeleteDialogFragment;
    /**
     * Set from PhotoClusterDetailsActivity's result. When it is false, the next successful
     * CameraPhotos event replaces the photo data wholesale instead of diffing it with animations.
     * That event then resets it to true.
     */
    private boolean mIsDeleteWithAnimation = true;
    /**
     * Set by downloadThumbnail and cleared when a GetThumbnailEvent arrives. While it is set,
     * timeline scrubbing and tag-handle dragging do not post more thumbnail requests.
     */
    private boolean mThumbnailDownloadInProgress = false;
    /**
     * Preview snapshot taken by saveVideoOrPhotoStateForReorientation. It holds the playlist, used
     * on recreation to rebuild the timeline and seek back. A saved position of 0 is treated as
     * nothing to restore.
     */
    private Playable[] mPlayableFiles = null;
    private int mCurrentlyPlayingFilePosition = 0;
    /**
     * Adapter position of the item whose preview overlay was shown. It is saved on dismissal and
     * passed back to setPreviewForItem on recreation. The value -1 means none, and every tab
     * selection resets it to -1.
     */
    private int mCurrentlySelectedItem = -1;
    /**
     * True while the undo-delete snackbar is on screen. CameraHighlights events are ignored
     * completely during that time, so highlights already taken out of the adapter are not put back
     * before the deletion is sent.
     */
    private boolean mIsSnackBarShown;
    /**
     * These three flags are set when a content event arrives during select mode and its update is
     * skipped. Selecting the matching tab later posts a new request for that data.
     */
    private boolean mWaitingForOriginalsData;
    private boolean mWaitingForHighlightsData;
    private boolean mWaitingForPhotosData;
    private View mCaptureView;
    /**
     * Thumbnail URL of the photo being previewed. A non-empty value marks a photo preview that
     * should be restored after recreation. stopPreviewAndCleanupUI clears it.
     */
    private String mCurrentImageUrl;
    /**
     * Orientation compared in onFragmentPresented. When the device orientation differs while a
     * paused video preview is visible, a fresh still frame is fetched for the current timeline
     * position.
     */
    private int mCurrentOrientation;
    /**
     * Last highlight list received from the camera. It is used to attach highlights to the
     * previewed video for the timeline. When it is null or empty, a content request is posted
     * instead.
     */
    private CameraHighlights mCameraHighlights;
    private EditTagView mEditTagView;
    private Timeline mTimeLine;
    private View mDivider;
    private LibraryOptionsBar mLibraryOptionsBar;

    private CustomViewPager mMyLibraryPager;
    private MyLibraryCollectionView mPhotosRecyclerView;
    private MyLibraryCollectionView mHighlightsRecyclerView;
    private MyLibraryCollectionView mVideosRecyclerView;
    private MyLibraryPagerAdapter mMyLibraryPagerAdapter;

    private SectionedMyLibraryAdapter mSectionedVideosAdapter;
    private SectionedMyLibraryAdapter mSectionedPhotosAdapter;
    private SectionedMyLibraryAdapter mSectionedHighlightsAdapter;

    private MyLibraryAdapter mVideosAdapter;
    private MyLibraryAdapter mPhotosAdapter;
    private MyLibraryAdapter mHighlightsAdapter;

    private TTTabLayout mTabBar;
    /**
     * Tag currently loaded into EditTagView. Its updated begin offset and updated length are
     * negative until edited, and code here then falls back to the tag's original start and length.
     */
    private TagModel mCurrentlyEditedTagModel;
    private VideoControl mVideoControl;
    private ViewfinderGLSurfaceView mSurfaceView;
    private PreviewVideo mPreviewVideo;
    private GestureDetector mDetector;
    private ActionBarMenuButton mHighlightButtonPortrait;
    private ActionBarMenuButton mPhotoSnapshotButtonPortrait;
    private ActionBarMenuButtonBadge mMyStoryButtonOnPreview;
    /**
     * My Story session read from shared preferences. Every change made here is written back with
     * MalibuSharedPreferences.setMyStorySession, and it is reread each time the fragment is
     * presented.
     */
    private MyStorySession mSession;
    private MyStorySessionValidator mMyStorySessionValidator;
    /**
     * True while list items are multi-selectable. Content events skip their updates during this
     * time. The flag is saved so that select mode is entered again after recreation.
     */
    private boolean mIsSelectModeActive;
    /**
     * Last preview position in milliseconds. It is recorded on the HIGHLIGHTS tab and during tag
     * edits outside ORIGINALS. showEditTagMode starts EditTagView from this value, and
     * onEndReceived resets it to 0.
     */
    private int mCurrentTimelineProgress;
    private DrawerFilterListAdapter mDrawerFilterListAdapter;

    /**
     * Keeps the options bar's selected-items count in step with the videos adapter. A null list
     * leaves the count unchanged.
     */
    private MyLibraryAdapter.SelectionChangedListener<Video> mVideoFileSelectionChangedListener =
        new MyLibraryAdapter.SelectionChangedListener<Video>() {
            @Override
            public void onSelectionChanged(ArrayList<Video> selectedList) {
                if (mLibraryOptionsBar != null && selectedList != null) {
                    mLibraryOptionsBar.updateSelectedItemsNumber(selectedList.size());
                }
            }
        };

    /**
     * Same as the video listener, but for the highlights adapter: the count is simply the number
     * of selected highlights.
     */
    private MyLibraryAdapter.SelectionChangedListener<Highlight>
        mHighlightSelectionChangedListener =
        new MyLibraryAdapter.SelectionChangedListener<Highlight>() {
            @Override
            public void onSelectionChanged(ArrayList<Highlight> selectedList) {
                if (mLibraryOptionsBar != null && selectedList != null) {
                    mLibraryOptionsBar.updateSelectedItemsNumber(selectedList.size());
                }
            }
        };

    /**
     * Counts images rather than list entries. A PhotoSession counts as the size of its image list,
     * so one selected three-image session plus one single photo shows 4.
     */
    private MyLibraryAdapter.SelectionChangedListener<CameraFile> mImagesSelectionChangedListener =
        new MyLibraryAdapter.SelectionChangedListener<CameraFile>() {
            @Override
            public void onSelectionChanged(ArrayList<CameraFile> selectedList) {
                if (mLibraryOptionsBar != null && selectedList != null) {
                    int selectedImagesCount = 0;
                    for (CameraFile imageItem : selectedList) {
                        if (imageItem instanceof PhotoSession) {
                            selectedImagesCount += ((PhotoSession) imageItem).getImageList().size();
                        } else {
                            selectedImagesCount++;
                        }
                    }
                    mLibraryOptionsBar.updateSelectedItemsNumber(selectedImagesCount);
                }
            }
        };

    /**
     * Handles the per-item actions of all three adapters: share, My Story toggle, delete and
     * click. The CameraFile's type code decides how a click is previewed.
     */
    private OnLibraryItemActionListener<CameraFile> mOnLibraryItemActionListener =
        new OnLibraryItemActionListener<CameraFile>() {
            @Override
            public void onLibraryItemShareClick(CameraFile cameraFile) {
                // Sharing first downloads the file to storage, so write permission is checked.
                // Without it, the permission dialog is shown and no download is posted.
                if (PermissionsHelper
                    .isPermissionGranted(MyLibraryFragment.this.getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    // A running preview is paused and its play button unchecked before the
                    // download starts.
                    if (mPreviewVideo != null) {
                        pausePreview(true);
                        mTimeLine.setPlay(false);
                    }
                    EventBus.getDefault().post(new DownloadCameraFilesEvent(cameraFile));
                } else {
                    PermissionsHelper.showPermissionsDialog(
                        MyLibraryFragment.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST
                    );
                }
            }

            @Override
            public void onLibraryItemAddToMyStoryClick(CameraFile cameraFile) {
                // Works as a toggle. If findItem returns -1, the highlight is not in My Story yet
                // and is added; otherwise all its occurrences are removed. Either way the change
                // is logged under the same source label. The casts assume the item is a Highlight.
                if (mSession.findItem((Highlight) cameraFile) == -1) {
                    BanditEventLogger.logHighlightAddedToStory("Library/Single add",
                        ((Highlight) cameraFile).getHighlightType());
                    addHighlightToMyStory((Highlight) cameraFile);
                } else {
                    BanditEventLogger.logHighlightRemovedFromStory("Library/Single add",
                        ((Highlight) cameraFile).getHighlightType());
                    removeHighlightFromMyStory((Highlight) cameraFile);
                }

                // The adapter receives the changed session before the item is redrawn, so the
                // redrawn item reflects the new membership.
                mHighlightsAdapter.setMyStorySession(mSession);

                mHighlightsAdapter.notifyItemChanged(cameraFile);
            }

            @Override
            public void onLibraryItemDelete(CameraFile cameraFile) {
                // Deleting a single item reuses the multi-select path with a one-element list.
                // That path chooses the dialog or the undo snackbar from the item's type.
                ArrayList<CameraFile> helperList = new ArrayList<>(1);
                helperList.add(cameraFile);
                showDeleteDialog(helperList);
            }

            @Override
            public void onLibraryItemClick(CameraFile cameraFile) {
                // Clears the tag markers of the previous item before any new preview starts, so
                // stale highlights are not shown on the new item.
                mTimeLine.clear();
                // types: 0 video, 1 photo, 2 highlight, 3 and 4 photo sessions
                if (cameraFile.getType() == 0) {
                    // A video plays from its start through startPreview, which also sets the
                    // timeline sound from the file's mute flag.
                    startPreview((Playable) cameraFile);
                } else if (cameraFile.getType() == 2) {
                    // For a highlight, the edit view opens at once with play and sound on, and
                    // only that highlight is prepared and played. The fourth argument animates the
                    // edit view in only when the preview area is already visible.
                    if (mVideoControl.getVisibility() == View.VISIBLE) {
                        showEditTagMode(TagConverter.toTagModel((Highlight) cameraFile), true,
                            true, true, 0);
                    } else {
                        showEditTagMode(TagConverter.toTagModel((Highlight) cameraFile), true,
                            true, false, 0);
                    }
                    mPreviewVideo.preparePreview(new Playable[]{(Playable) cameraFile});
                    mPreviewVideo.startPreview();
                } else if (cameraFile.getType() == 1) {
                    // Photos have no timeline. The thumbnail is loaded into mTarget, whose
                    // onBitmapLoaded draws it on the surface and opens the preview area.
                    mTimeLine.setVisibility(View.GONE);
                    Image image = (Image) cameraFile;
                    mCurrentImageUrl = image.getThumbnailUrl();
                    ImageLoader.getInstance().loadImage(mCurrentImageUrl, mTarget);
                } else if (cameraFile.getType() == 3 ||
                    cameraFile.getType() == 4) {

                    PhotoSession photoSession = (PhotoSession) cameraFile;
                    // Session type 3 maps to cluster type 0 and type 4 to cluster type 1. The
                    // details screen takes over, so the method returns before touching the preview
                    // area.
                    int type = cameraFile.getType() == 3 ? 0 : 1;
                    openPhotoClustertDetails(photoSession.getImageList(), type);
                    return;
                }
                // A GONE preview area is made INVISIBLE: it takes layout space but stays unseen
                // until showPlayback makes it VISIBLE. When the area is already shown, the new
                // video's highlights are put on the timeline from cached data, or requested when
                // none are cached.
                if (mVideoControl.getVisibility() == View.GONE) {
                    mVideoControl.setVisibility(View.INVISIBLE);
                } else {
                    if (mCameraHighlights == null ||
                        mCameraHighlights.getAllHighlights().size() <= 0) {
                        EventBus.getDefault().post(new GetCameraContentCommand());
                    } else {
                        updateTimeline();
                    }
                }
            }
        };

    public static MyLibraryFragment newInstance() {
        return new MyLibraryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The drawer adapter lives as long as the fragment. It starts with the video filter menu,
        // and inflateFilterMenuForCurrentTab switches its menu per tab.
        mDrawerFilterListAdapter = new DrawerFilterListAdapter(getActivity().getApplicationContext(),
            R.menu.filter_menu_video);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // On recreation the tab, paused flag and select mode come from the Bundle. On first
        // creation the field defaults apply: ORIGINALS, not paused, not selecting.
        if (savedInstanceState != null) {
            mSelectedTabIndex = savedInstanceState.getInt(SELECTED_TAB_KEY, ORIGINALS);
            mIsPreviewPaused = savedInstanceState.getBoolean(PREVIEW_IS_PAUSED_KEY, false);
            mIsSelectModeActive = savedInstanceState.getBoolean(SELECT_MODE_ACTIVE, false);
        }
        mMyStorySessionValidator = new MyStorySessionValidator();
        // Read here and again in onFragmentPresented, so changes stored in preferences between the
        // two are picked up.
        mSession = MalibuSharedPreferences.getMyStorySession();
        final View view = inflater.inflate(R.layout.fragment_my_library, null);

        initViews(view);
        // Preview restoration runs only when this fragment is the visible one and is being
        // recreated. The preview fields it reads are not stored in the Bundle; they hold data only
        // if this same instance saved them in onFragmentDismissed.
        if (getUserVisibleHint() && savedInstanceState != null) {
            restoreVideoStateAfterReorientation();
            restorePhotoStateAfterReorientation();
            restorePreviewForItem();
        }
        Logger.info(TAG, "Select mode active onCreateView: " + mIsSelectModeActive);
        return view;
    }

    private void restorePreviewForItem() {
        // Because && binds tighter than ||, the condition reads as (saved playlist and non-zero
        // position) or a saved photo URL. In either case the tab's adapter must also exist.
        if ((mPlayableFiles != null && mCurrentlyPlayingFilePosition != 0 ||
            !TextUtils.isEmpty(mCurrentImageUrl))
            && getValidLibraryAdapter(mSelectedTabIndex) != null) {
            getValidLibraryAdapter(mSelectedTabIndex).setPreviewForItem(mCurrentlySelectedItem);
        }
    }

    private void restoreVideoStateAfterReorientation() {
        // Resumes a saved video or highlight preview. The timeline maximum is rebuilt from the
        // playlist's total duration: clips of 10.5 s and 4 s give 14.5 s, which is 14500 ms.
        if (mPlayableFiles != null
            && mCurrentlyPlayingFilePosition != 0
            && mSelectedTabIndex != PHOTOS) {
            mTimeLine.setPlay(true);
            float totalDuration = 0;
            for (Playable cameraFile : mPlayableFiles) {
                totalDuration += cameraFile.getDurationSecs();
            }
            mTimeLine.setMaxTime((int) (totalDuration * MILLISECONDS));
            mVideoControl.setVisibility(View.VISIBLE);
            // The pager can be placed below the preview only after the preview has been laid out.
            // A one-shot global layout listener therefore does it and removes itself on its first
            // call.
            mVideoControl.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mVideoControl.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        setLibraryPagerBelowPreview();
                        updateActionBar();
                    }
                });
            // Playback is seeked back to the saved millisecond position only if the preview was
            // not paused when the state was saved.
            if (!mIsPreviewPaused) {
                mPreviewVideo.seekPreview(mCurrentlyPlayingFilePosition);
            }
        }
    }

    private void restorePhotoStateAfterReorientation() {
        // A photo preview is restored only on the PHOTOS tab. The timeline stays hidden, the
        // layout is adjusted after the next pass, and the same image is reloaded into mTarget.
        if (mSelectedTabIndex == PHOTOS && !TextUtils.isEmpty(mCurrentImageUrl)) {
            mTimeLine.setVisibility(View.GONE);
            mVideoControl.setVisibility(View.VISIBLE);
            mVideoControl.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mVideoControl.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        setLibraryPagerBelowPreview();
                        updateActionBar();
                    }
                });
            ImageLoader.getInstance().loadImage(mCurrentImageUrl, mTarget);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Builds the landscape preview buttons for highlights. It reads mSession, which
        // onCreateView has already set, to show the My Story badge count.
        initRightButtonsForHighlights();
        Logger.info(TAG, "onActivityCreated");
    }

    /**
     * Switches tab from outside. Any open preview is closed without animation. The tab UI is
     * selected only when the fragment is visible; otherwise onFragmentPresented selects
     * mSelectedTabIndex later.
     */
    public void setSelectedTab(int selectedTab) {
        if (mSelectedTabIndex != selectedTab) {
            mSelectedTabIndex = selectedTab;
            stopAndClosePreview(false);
            if (getUserVisibleHint()) {
                mTabBar.getTabAt(mSelectedTabIndex).select();
            }
        }
    }

    /**
     * Order matters here. The lists must exist before initLibraryPager hands them to the pager
     * adapter, and mSurfaceView and mTimeLine must exist before the PreviewVideo and the listeners
     * that use them are created.
     */
    private void initViews(View view) {
        mDivider = view.findViewById(R.id.appbar_divider);
        mTabBar = (TTTabLayout) view.findViewById(R.id.appbar_tabbar);
        initRecyclerViews(view);
        initTabs();
        initLibraryPager();
        mCaptureView = view.findViewById(R.id.captureView);

        mHighlightButtonPortrait =
            (ActionBarMenuButton) view.findViewById(R.id.portraitHighlightButton);
        // Each button may be absent from the inflated layout, so it is null-checked. Its click
        // acts only on the ORIGINALS tab, where the preview holds a full video.
        if (mHighlightButtonPortrait != null) {
            mHighlightButtonPortrait.setImage(
                getResources().getDrawable(R.drawable.selector_btn_highlight));
            mHighlightButtonPortrait.setActivated(true);
            mHighlightButtonPortrait.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mSelectedTabIndex == ORIGINALS) {
                        createHighlight();
                    }
                }
            });
        }

        mPhotoSnapshotButtonPortrait =
            (ActionBarMenuButton) view.findViewById(R.id.portraitPhotoHighlightButton);
        if (mPhotoSnapshotButtonPortrait != null) {
            mPhotoSnapshotButtonPortrait.setImage(
                getResources().getDrawable(R.drawable.selector_btn_photo_highlight));
            mPhotoSnapshotButtonPortrait.setActivated(true);
            mPhotoSnapshotButtonPortrait.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mSelectedTabIndex == ORIGINALS) {
                        createPhoto();
                    }
                }
            });
            // A long press opens ExtractPhotoActivity at the current timeline position instead of
            // grabbing a single frame.
            mPhotoSnapshotButtonPortrait.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    openExtractPhotoActivity();
                    return true;
                }
            });
        }

        // Inflated without a parent. onFragmentPresented installs it as the action bar's context
        // menu view, which enterSelectMode shows.
        mLibraryOptionsBar =
            (LibraryOptionsBar) LayoutInflater.from(view.getContext())
                .inflate(R.layout.library_options_bar, null);
        // Closing the options bar ends select mode for the current tab, which also resets the
        // selected count to 0.
        mLibraryOptionsBar.setOnOptionsBarClosedListener(new
                                                             LibraryOptionsBar.
                                                                 OnOptionsBarClosedListener() {
                                                                 @Override
                                                                 public void onOptionsBarClosed() {
                                                                     exitSelectMode
                                                                         (mSelectedTabIndex);
                                                                 }
                                                             });
        // The three option buttons are add to My Story, share and delete. setOptionsBarForTab
        // shows the first button only on HIGHLIGHTS.
        mLibraryOptionsBar.setOnActionConfirmedListener(new LibraryOptionsBar
                                                            .OnActionConfirmedListener() {
            @Override
            public void onFirstButtonAction() {
                // Add to my Story
                Logger.info(TAG, "Add to my Story");
                final ArrayList<CameraFile> selectedHighlights =
                    (ArrayList<CameraFile>) mHighlightsAdapter.getSelectedItemList();
                // Highlights that the camera's transcoding capabilities make invalid for My Story
                // are collected first. If any exist, the user must confirm adding only the rest;
                // otherwise all of them are added and select mode ends.
                if (selectedHighlights != null && !selectedHighlights.isEmpty()) {
                    final ArrayList<CameraFile> filesToBeRemoved = new ArrayList<>(0);
                    // find out if some of them are not valid and remove those
                    for (CameraFile camFile : selectedHighlights) {
                        if (camFile.getType() == 2
                            && !MyStoryUtil.isValidMyStoryHighlight(
                            CameraSession.getCapabilities().getTranscodingCapabilities(),
                            (Highlight) camFile)) {

                            filesToBeRemoved.add(camFile);
                        }
                    }
                    if (!filesToBeRemoved.isEmpty()) {
                        final AbstractDialogFragment notValidHighlightsDialog =
                            new AbstractDialogFragment() {
                            @Override
                            public void initDialogFragment(LayoutInflater inflater,
                                                           ViewGroup container) {

                                View view = inflater
                                    .inflate(R.layout.fragment_dialog_alert, container, false);
                                TextView messageTextView =
                                    (TextView) view.findViewById(R.id.alert_message);
                                messageTextView.setTypeface(
                                    Typefaces.get(getActivity(), Typefaces.Font.GOTHAM));
                                messageTextView
                                    .setText(getResources()
                                        .getString(R.string.alert_cant_add_video_message));

                                setContentView(view);
                            }
                        };

                        notValidHighlightsDialog
                            .setTitle(R.string.alert_cant_add_video_title);
                        notValidHighlightsDialog
                            .setPositiveButton(R.string.alert_cant_add_video_remove_button,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // On confirm, the invalid highlights are dropped from the
                                        // selection list and the remaining ones are added and
                                        // logged as a multiselect add.
                                        selectedHighlights.removeAll(filesToBeRemoved);
                                        addSelectedHighlightsToMyStory(
                                            selectedHighlights.toArray(
                                                new Playable[selectedHighlights.size()]));
                                        exitSelectMode(mSelectedTabIndex);
                                        notValidHighlightsDialog.dismiss();
                                    }
                                });

                        notValidHighlightsDialog
                            .setNegativeButton(R.string.camera_cancel_searching,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Cancel only closes the dialog. Select mode and the
                                        // selection stay as they were.
                                        notValidHighlightsDialog.dismiss();
                                    }
                                });
                        notValidHighlightsDialog.show(
                            getActivity().getSupportFragmentManager(), "AbstractDialogFragment");
                    } else {
                        addSelectedHighlightsToMyStory(
                            selectedHighlights.toArray(
                                new Playable[selectedHighlights.size()]));
                        exitSelectMode(mSelectedTabIndex);
                    }
                }
            }

            @Override
            public void onSecondButtonAction() {
                // Sharing downloads files, so it needs write permission. Without it, the
                // permission dialog is shown and select mode stays active.
                if (PermissionsHelper
                    .isPermissionGranted(MyLibraryFragment.this.getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    Logger.info(TAG, "Share");
                    ArrayList<CameraFile> selectedCameraItems = null;
                    switch (mSelectedTabIndex) {
                        case ORIGINALS:
                            selectedCameraItems = mVideosAdapter.getSelectedItemList();
                            break;
                        case PHOTOS:
                            // Photo sessions are expanded into their images so that each image is
                            // downloaded as its own file. One five-image session plus two single
                            // photos posts 7 files.
                            if (mPhotosAdapter.getSelectedItemList() != null) {
                                selectedCameraItems = new ArrayList<>();
                                for (CameraFile selectedPhotoItem : (ArrayList<CameraFile>) mPhotosAdapter
                                    .getSelectedItemList()) {

                                    if (selectedPhotoItem.getType() == 3 ||
                                        selectedPhotoItem.getType() == 4) {

                                        selectedCameraItems
                                            .addAll(((PhotoSession) selectedPhotoItem)
                                                .getImageList());
                                    } else {
                                        selectedCameraItems.add(selectedPhotoItem);
                                    }
                                }
                            }
                            break;
                        case HIGHLIGHTS:
                            selectedCameraItems = mHighlightsAdapter.getSelectedItemList();
                            break;
                        default:
                            break;
                    }

                    // With an empty selection nothing is posted and select mode stays active.
                    if (selectedCameraItems != null && !selectedCameraItems.isEmpty()) {
                        EventBus.getDefault().post(new DownloadCameraFilesEvent(
                            selectedCameraItems.toArray(
                                new CameraFile[selectedCameraItems.size()])));

                        exitSelectMode(mSelectedTabIndex);
                    }
                } else {
                    PermissionsHelper.showPermissionsDialog(
                        MyLibraryFragment.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST
                    );
                }
            }

            @Override
            public void onThirdButtonAction() {
                Logger.info(TAG, "Delete");
                // showDeleteDialog branches on the first item's type. Its photo branch accepts
                // types 1, 3 and 4 mixed in one list.
                ArrayList<CameraFile> selectedItems = null;
                switch (mSelectedTabIndex) {
                    case ORIGINALS:
                        selectedItems = mVideosAdapter.getSelectedItemList();
                        break;
                    case PHOTOS:
                        selectedItems = mPhotosAdapter.getSelectedItemList();
                        break;
                    case HIGHLIGHTS:
                        selectedItems = mHighlightsAdapter.getSelectedItemList();
                        break;
                    default:
                        break;
                }
                if (selectedItems != null && selectedItems.size() > 0) {
                    showDeleteDialog(selectedItems);
                }
            }
        });


        // The screen stays awake while this surface is shown. Viewfinder resize callbacks lead to
        // showPlayback through mOnViewfinderChangedListener.
        mSurfaceView = (ViewfinderGLSurfaceView) view.findViewById(R.id.viewFinderSurfaceView);
        mSurfaceView.setOnViewFinderChangedListener(mOnViewfinderChangedListener);
        mSurfaceView.setKeepScreenOn(true);
        mTimeLine = (Timeline) view.findViewById(R.id.timeline);

        // PreviewVideo is created once per fragment instance. When the view is recreated it is
        // only rebound to the new surface, so its playlist and state carry over.
        if (mPreviewVideo == null) {
            mPreviewVideo = new PreviewVideo(new MalibuPreviewApiClient(), mSurfaceView, new
                OnPreviewVideoListener() {
                @Override
                public void onTotalLengthSet(int totalLengthMillis) {
                    // The preview reports the playlist length in milliseconds, and the timeline
                    // uses it as its maximum.
                    if (mTimeLine != null) {
                        mTimeLine.setMaxTime(totalLengthMillis);
                    }
                }

                @Override
                public void onPreviewTimeProgress(final int currentMillis) {
                    // Progress may arrive on a non-UI thread, so view updates go through
                    // runOnUiThread. A null activity means the fragment is detached, and the
                    // update is dropped.
                    Activity currentActivity = MyLibraryFragment.this.getActivity();
                    if (currentActivity != null) {
                        currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (mTimeLine != null) {
                                    if (mSelectedTabIndex == HIGHLIGHTS) {
                                        mCurrentTimelineProgress = currentMillis;
                                    }
                                    mTimeLine.setTime(currentMillis);
                                }
                                if (mEditTagView != null && mCurrentlyEditedTagModel != null) {
                                    // On ORIGINALS the edit view shows time relative to the tag
                                    // start. The start is truncated to whole seconds by the int
                                    // cast before scaling: at 12000 ms with a tag start of 10.4 s,
                                    // l = 12000 - 10 * 1000 = 2000 ms. Results below 0 are clamped
                                    // to 0.
                                    if (mSelectedTabIndex == ORIGINALS) {
                                        float updatedBeginOffset = mCurrentlyEditedTagModel
                                            .getUpdatedBeginOffset();
                                        long l = currentMillis - ((int) (updatedBeginOffset < 0 ?
                                            mCurrentlyEditedTagModel.getStart() :
                                            updatedBeginOffset)) * MILLISECONDS;
                                        if (l < 0) {
                                            l = 0;
                                        }
                                        mEditTagView.setTime(l);
                                    } else {
                                        // On other tabs only the highlight itself plays, so the
                                        // absolute position is passed on and also recorded as the
                                        // current progress.
                                        mCurrentTimelineProgress = currentMillis;
                                        mEditTagView.setTime(currentMillis);
                                    }
                                }
                            }
                        });

                    }
                }

                @Override
                public void onPreviewStarted(final int startMillis) {
                    Activity currentActivity = MyLibraryFragment.this.getActivity();
                    if (currentActivity == null) {
                        return;
                    }
                    currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On start, the timeline jumps to the start position. For a full
                            // video, its highlights are requested from the camera. The right bar
                            // button is re-enabled in both cases.
                            if (mTimeLine != null) {
                                mTimeLine.setTime(startMillis);
                                if (mPreviewVideo.getCurrentPlayableFile() instanceof Video) {
                                    EventBus.getDefault().post(new GetVideoHighlightsCommand(
                                        (Video) mPreviewVideo.getCurrentPlayableFile()));
                                }
                            }
                            mActionBar.enabledRightBarButton(true);
                        }
                    });
                }

                @Override
                public void onEndReceived() {
                    Activity currentActivity = MyLibraryFragment.this.getActivity();
                    if (currentActivity == null) {
                        return;
                    }
                    currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // At the end of playback, the preview is stopped and the timeline and
                            // edit view are rewound to 0. A still frame is then requested so the
                            // surface is not left blank: the tag's start frame while a tag is
                            // being edited, otherwise frame 0 of the current file.
                            stopPreview();
                            mCurrentTimelineProgress = 0;
                            if (mTimeLine != null) {
                                mTimeLine.setTime(0);
                                mTimeLine.setPlay(false);
                            }
                            if (mCurrentlyEditedTagModel != null && mEditTagView.getVisibility() ==
                                View.VISIBLE) {
                                mEditTagView.setPlay(false);
                                mEditTagView.setTime(0L);

                                float updatedBeginOffset = mCurrentlyEditedTagModel
                                    .getUpdatedBeginOffset();
                                downloadThumbnail(
                                    mPreviewVideo.getCurrentPlayableFile().getPlayableId(),
                                    updatedBeginOffset < 0 ? mCurrentlyEditedTagModel.getStart()
                                        : updatedBeginOffset);
                            } else {
                                downloadThumbnail(
                                    mPreviewVideo.getCurrentPlayableFile().getPlayableId(), 0);
                            }

                        }
                    });
                }
            }
            );
        } else {
            // The view was recreated, so the existing preview is pointed at the new surface.
            mPreviewVideo.setVideoSurface(mSurfaceView);
        }

        mVideoControl = (VideoControl) view.findViewById(R.id.viewfinder_content);
        mVideoControl.setSurfaceView(mSurfaceView);
        // Starts at 16:9. setUpVideoControlAspectRation switches to 4:3 for photos and back again.
        mVideoControl.setSurfaceAspectRatio(1.7777778F);
        mVideoControl.setControlView(view.findViewById(R.id.viewfinder_controls));
        // GONE means no preview is open. Many checks in this class test for VISIBLE to decide
        // whether a preview is active.
        mVideoControl.setVisibility(View.GONE);
        mVideoControl.setEnableControlsHiding(true);

        mDetector = new GestureDetector(getActivity(), new SwipeUpGestureListener());
        // Every touch on the preview goes to the gesture detector and is consumed. A fast upward
        // swipe closes the preview, and a single tap is passed to VideoControl.onSingleTouch.
        mVideoControl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mDetector.onTouchEvent(event);
                return true;
            }
        });


        mTimeLine.setSound(true);

        mTimeLine.setPlayButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A checked play button means playing, so an unchecked button pauses the preview
                // and sets mIsPreviewPaused.
                pausePreview(!((CompoundButton) v).isChecked());
            }
        });

        mTimeLine.setTimelineChangedListener(new Timeline.OnTimelineChangedListener() {
            @Override
            public void onTimeChanged(int currentTime, boolean fromUser) {
                // Only user drags request frames, and not while one is pending. A preview can span
                // several files, so the millisecond position is mapped to a file id and the offset
                // inside that file.
                if (fromUser && !mThumbnailDownloadInProgress && mPreviewVideo
                    .getPlayableFiles() != null) {
                    Pair<String, Float> cameraFileTimePair =
                        mPreviewVideo.getPlayableFileIdAndOffset(currentTime);
                    downloadThumbnail(cameraFileTimePair.first, cameraFileTimePair.second);
                }
            }

            @Override
            public void onStartTrackingTouch() {
                // Dragging stops playback and readies the surface for still frames. On release,
                // playback resumes from the dragged position.
                stopPreview();
                setupSurfaceForScrubbing();
            }

            @Override
            public void onStopTrackingTouch() {
                mTimeLine.setPlay(true);
                mPreviewVideo.seekPreview(mTimeLine.getCurrentProgress());
            }
        });

        mTimeLine.setAudioButtonClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPreviewVideo.setVolumeEnabled(((CompoundButton) v).isChecked());
            }
        });

        mEditTagView = (EditTagView) view.findViewById(R.id.sliderEdit);
        mEditTagView.setSound(true);
        mEditTagView.setOnTagChangedListener(new EditTagView.OnTagChangedListener() {
            @Override
            public void onChange(TagModel tag, float currentTime) {
                mCurrentlyEditedTagModel = tag;
                if (!mThumbnailDownloadInProgress && mPreviewVideo.getCurrentPlayableFile() !=
                    null) {
                    downloadThumbnail(mPreviewVideo.getCurrentPlayableFile().getPlayableId(),
                        currentTime);
                }
                stopPreview();
                mEditTagView.setPlay(false);
            }

            @Override
            public void onChangingFinished() {
                // When dragging ends, the edited model is converted back and matched by equals
                // against the adapter's filtered highlights, so the adapter's own instance is the
                // one updated. The camera is updated only if the start or length changed. On
                // HIGHLIGHTS the preview is prepared again with the new bounds.
                if (mCurrentlyEditedTagModel != null) {
                    Highlight editedTag = TagConverter.toHighlight(
                        mCurrentlyEditedTagModel);
                    for (Highlight tagFromAdapter :
                        (List<Highlight>) mHighlightsAdapter.getFilteredData()) {
                        if (tagFromAdapter.equals(editedTag)) {
                            editedTag = tagFromAdapter;
                        }
                    }
                    // Unedited values are negative, so the originals apply. For example, a tag at
                    // 3.0 s lasting 5.0 s whose start was dragged to 2.0 s yields begin offset 2.0
                    // and length 5.0 for the comparison.
                    float beginOffset = mCurrentlyEditedTagModel.getUpdatedBeginOffset() < 0
                        ? mCurrentlyEditedTagModel.getStart()
                        : mCurrentlyEditedTagModel.getUpdatedBeginOffset();
                    float length = mCurrentlyEditedTagModel.getUpdatedLength() < 0
                        ? mCurrentlyEditedTagModel.getLength()
                        : mCurrentlyEditedTagModel.getUpdatedLength();
                    if (editedTag.getDurationSecs() != length
                        || editedTag.getStartSecs() != beginOffset) {

                        editedTag.setStartSecs(beginOffset);
                        editedTag.setDurationSecs(length);
                        updateTagOnCamera(editedTag);
                    }
                    if (mSelectedTabIndex == HIGHLIGHTS) {
                        mPreviewVideo.preparePreview(new Playable[]{editedTag});
                    }
                }
            }
        });

        // When the edit view has finished closing, the timeline comes back, the current file
        // replays from its start and the right button is rebuilt.
        mEditTagView.setOnAnimationListener(new EditTagView.OnAnimationListener() {
            @Override
            public void animationCloseFinished() {
                mTimeLine.setVisibility(View.VISIBLE);
                startPreview(mPreviewVideo.getCurrentPlayableFile());
                refreshRightButton();
            }
        });

        mEditTagView.setAdditionalTouchListener(new TouchDetector.OnTouchAdditionalListener() {
            @Override
            public void onDoubleTouch() {
                // A double touch hides the edit view only on ORIGINALS. On HIGHLIGHTS it stays
                // open.
                if (mSelectedTabIndex == ORIGINALS) {
                    mEditTagView.hide();
                }
            }

            @Override
            public void onSingleTouch() {
            }
        });

        mEditTagView.setPlayButtonClickListener(mOnPlayClickListener);
        mEditTagView.setOnCenterImageViewClickListener(mOnPlayClickListener);
        mEditTagView.setAudioButtonClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPreviewVideo.setVolumeEnabled(((CompoundButton) view).isChecked());
            }
        });

        mTimeLine.setOnTagSelectedListener(new TaggingSlider.OnTagSelectedListener() {
            @Override
            public void onTagSelectedForEdit(Tag tag) {
                // Selecting a tag for editing works only in landscape. Playback stops, a frame at
                // the tag offset is requested, and the edit view animates in from the tag's x
                // position on screen. In portrait nothing happens.
                if (!DeviceUtil.isPortrait(getActivity().getApplicationContext())) {
                    stopPreview();
                    downloadThumbnail(mPreviewVideo.getCurrentPlayableFile().getPlayableId(),
                        tag.getTagModel().getOffset());
                    setupSurfaceForScrubbing();
                    int[] locationOnScreen = new int[2];
                    tag.getLocationOnScreen(locationOnScreen);
                    showEditTagMode(tag.getTagModel(), false, true, true, locationOnScreen[0]);
                }
            }

            @Override
            public void onTagClicked(Tag tag) {
                // A tag tap moves both the timeline and the preview to the tag's offset and sets
                // the play button on.
                mTimeLine.setTime((int) (tag.getTagModel().getOffset() * MILLISECONDS));
                mTimeLine.setPlay(true);
                mPreviewVideo.seekPreview((int) (tag.getTagModel().getOffset() * MILLISECONDS));
            }
        });

        ((BaseMenuActivity) getActivity())
            .setFilterMenuHeaderText(getString(R.string.filter_menu_header_title).toUpperCase());
        ((BaseMenuActivity) getActivity()).setFilterMenuAdapter(mDrawerFilterListAdapter);
        ((BaseMenuActivity) getActivity()).setFilterMenuItemClickListener(this);
    }

    /**
     * Creates a manual highlight at the timeline position in seconds (7350 ms becomes 7.35 s).
     * This happens only while a preview is visible and no tag edit is on screen. Both callers
     * check for ORIGINALS, where the current playable is a Video.
     */
    private void createHighlight() {
        if (mVideoControl.getVisibility() == View.VISIBLE &&
            (mCurrentlyEditedTagModel == null || mEditTagView.getVisibility() != View.VISIBLE)) {
            Video videoFile = (Video) mPreviewVideo.getCurrentPlayableFile();
            TagModel tagModel = TagModel
                .createManualTag(mTimeLine.getCurrentProgress() / 1000.0F,
                    videoFile.getDurationSecs());
            Highlight tag = TagConverter.toHighlight(tagModel);
            ArrayList<Highlight> tags = new ArrayList<>();
            tags.add(tag);
            EventBus.getDefault().post(new AddHighlightsCommand(videoFile, tags));
        }
    }

    /**
     * The frame is saved to the gallery, which needs write permission. The capture flash plays
     * immediately, and the saving and snackbar happen in the GetPhotoFromVideoEvent handler.
     */
    private void createPhoto() {
        if (PermissionsHelper
            .isPermissionGranted(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            if (mVideoControl.getVisibility() == View.VISIBLE &&
                (mCurrentlyEditedTagModel == null || mEditTagView.getVisibility() != View
                    .VISIBLE)) {
                animateCapture();
                Video videoFile = (Video) mPreviewVideo.getCurrentPlayableFile();
                EventBus.getDefault().post(new GetPhotoFromVideoCommand(videoFile.getVideoId(),
                    mTimeLine.getCurrentProgress() / 1000.0F));
            }
        } else {
            PermissionsHelper.showPermissionsDialog(
                this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                PERMISSION_REQUEST
            );
        }
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        @NonNull String permissions[],
        @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results for PERMISSION_REQUEST are inspected. The first denied permission goes to
        // onPermissionDenied and ends the scan. A full grant does nothing further here; the action
        // that asked for it is not repeated.
        switch (requestCode) {
            case PERMISSION_REQUEST: {
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        onPermissionDenied(permissions[i]);
                        return;
                    }
                }
                break;
            }
        }
    }

    /**
     * When permission is denied by the user onPermissionDenied(String permission)
     * will be invoked with information about which permissions were denied.
     *
     * @param permission denied permission
     */
    private void onPermissionDenied(String permission) {

        // If shouldShowRequestPermissionRationale returns false for the requested permission:
        // * the user has denied the permission with the "never ask again" option.
        // * policy prohibits the permission.
        if (!shouldShowRequestPermissionRationale(permission)) {
            //Check if user denied with "Don't ask again".
            if (PermissionsHelper.isPermissionDeniedNeverAskAgain(permission)) {
                // App settings open only after a previous no-rationale denial has already set the
                // flag. In that case the denial is not logged.
                PermissionsHelper.showAppDetailsScreen(getActivity());
                return;
            }
            // The first denial without a rationale only records the flag, so the next such denial
            // opens the settings screen instead.
            PermissionsHelper.setPermissionDeniedNeverAskAgain(permission, true);
        }
        BanditEventLogger.logPermissionDenied(permission, TAG);
    }

    private void openPhotoClustertDetails(ArrayList<Image> images, int clusterType) {
        // The image list travels as Gson JSON in the intent. The result comes back to
        // onActivityResult under PHOTOBURST_REQUEST_CODE.
        Intent intent = new Intent(getActivity(), PhotoClusterDetailsActivity.class);
        intent.putExtra("com.obsatro.malibu.PHOTO_CLUSTER_IMAGE_LIST_KEY",
            new Gson().toJson(images));
        intent.putExtra("com.obsatro.malibu.PHOTO_CLUSTER_TYPE_KEY", clusterType);
        startActivityForResult(intent, PHOTOBURST_REQUEST_CODE);
    }

    private void openExtractPhotoActivity() {
        Intent intent = new Intent(getActivity(), ExtractPhotoActivity.class);
        // Assumes the current playable is a Video. The offset is sent in seconds, together with
        // the video's thumbnail URL.
        String videoId = ((Video) mPreviewVideo.getCurrentPlayableFile()).getVideoId();
        intent.putExtra("com.obsatro.malibu.ExtractPhotoActivity.VIDEO_ID_KEY", videoId);
        float offset = mTimeLine.getCurrentProgress() / 1000.0F;
        intent.putExtra("com.obsatro.malibu.ExtractPhotoActivity.VIDEO_OFFSET_KEY", offset);
        String thumbnailUrl = ((Video) mPreviewVideo.getCurrentPlayableFile()).getThumbnailUrl();
        intent.putExtra("com.obsatro.malibu.ExtractPhotoActivity.THUMBNAIL_URL_KEY", thumbnailUrl);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PHOTOBURST_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The extra defaults to true, which keeps the animated diff. A false value makes the
            // next photo event replace the list instead.
            mIsDeleteWithAnimation = data
                .getBooleanExtra("com.obsatro.malibu.key.IS_WITH_ANIMATION", true);
            EventBus.getDefault().post(new GetCameraPhotosCommand());
        }
    }

    /**
     * Three paths chosen by the first item's type. Videos and photos ask for confirmation before a
     * delete command is posted. Highlights leave the list at once and are deleted only when the
     * undo snackbar is dismissed. An empty or null list does nothing.
     */
    private void showDeleteDialog(final ArrayList<CameraFile> cameraFiles) {
        if (cameraFiles == null || cameraFiles.isEmpty()) {
            return;
        }
        if (cameraFiles.get(0).getType() == 0) {
            String alertMessage;
            // One video gets the singular message. More videos use the plural format with the
            // count, so three selected videos fill in 3.
            if (cameraFiles.size() == 1) {
                alertMessage = getResources().getString(R.string.alert_delete_original_message);
            } else {
                alertMessage = String
                    .format(getResources().getString(R.string.alert_delete_originals_message), cameraFiles
                        .size());
            }
            mDeleteDialogFragment = new DeleteDialogFragment();
            mDeleteDialogFragment.setAlertMessage(alertMessage);
            mDeleteDialogFragment.setTitle(cameraFiles.size() == 1 ?
                R.string.alert_delete_original_title :
                R.string.alert_delete_originals_title);
            mDeleteDialogFragment.setOnDeleteConfirmationListener(new DeleteDialogFragment
                .OnDeleteConfirmationListener() {
                @Override
                public void onConfirmDelete() {
                    ArrayList<Video> videoList = new ArrayList<>();
                    for (CameraFile cameraFile : cameraFiles) {
                        videoList.add((Video) cameraFile);
                    }
                    // If the video being previewed is in the list, the preview is closed before
                    // the delete command goes out.
                    if (videoList.contains(mPreviewVideo.getCurrentPlayableFile())) {
                        stopAndClosePreview(true);
                    }
                    EventBus.getDefault().post(new DeleteVideosCommand(videoList));
                    if (isOptionsBarVisible()) {
                        exitSelectMode(mSelectedTabIndex);
                    }
                }

                @Override
                public void onCancel() {

                }
            });
            mDeleteDialogFragment
                .show(getActivity().getSupportFragmentManager(), "DeleteDialogFragment");
        } else if (cameraFiles.get(0).getType() == 1 ||
            cameraFiles.get(0).getType() == 3 ||
            cameraFiles.get(0).getType() == 4) {

            // Sessions are flattened so the message count and the delete command cover every
            // image. One four-image session gives the plural message with 4, while the title
            // follows the single selected entry.
            ArrayList<Image> deletionList = new ArrayList<>();
            for (CameraFile cm : cameraFiles) {

                if (cm instanceof Image) {
                    deletionList.add((Image) cm);
                } else if (cm instanceof PhotoSession) {
                    PhotoSession photoSession = (PhotoSession) cm;
                    deletionList.addAll(photoSession.getImageList());
                }
            }

            String alertMessage;
            if (deletionList.size() == 1) {
                alertMessage = getResources().getString(R.string.alert_delete_photo_message);
            } else {
                alertMessage =
                    String.format(getResources().getString(R.string.alert_delete_photos_message),
                        deletionList.size());
            }
            mDeleteDialogFragment = new DeleteDialogFragment();
            mDeleteDialogFragment.setAlertMessage(alertMessage);
            mDeleteDialogFragment.setTitle(
                cameraFiles.size() == 1 ? R.string.alert_delete_photo_title :
                    R.string.alert_delete_photos_title);
            // The static OnDeleteListener copies the image list and keeps only a weak reference to
            // this fragment.
            mDeleteDialogFragment.setOnDeleteConfirmationListener(new OnDeleteListener(
                MyLibraryFragment.this, deletionList));
            mDeleteDialogFragment
                .show(getActivity().getSupportFragmentManager(), "DeleteDialogFragment");
        } else if (cameraFiles.get(0).getType() == 2) {
            // Each highlight is taken out of the adapter now. Undo refetches camera content to
            // bring them back, and nothing is sent to the camera until the snackbar is dismissed.
            ArrayList<Highlight> tagList = new ArrayList<>();
            for (CameraFile cameraFile : cameraFiles) {
                tagList.add((Highlight) cameraFile);
                mHighlightsAdapter.notifyItemRemoved(cameraFile);
            }
            if (tagList.contains(mPreviewVideo.getCurrentPlayableFile())) {
                stopAndClosePreview(true);
            }
            if (tagList.size() > 0) {
                showUndoDeletedHighlightSnackbar(tagList);
            }
            if (isOptionsBarVisible()) {
                exitSelectMode(mSelectedTabIndex);
            }
        }
    }

    /**
     * Both portrait preview buttons are visible only on ORIGINALS. Every other tab hides them.
     */
    private void setHighlightsButtonPortraitVisibility(int tabIndex) {
        if (mHighlightButtonPortrait != null && mPhotoSnapshotButtonPortrait != null) {
            if (tabIndex == ORIGINALS) {
                mHighlightButtonPortrait.setVisibility(View.VISIBLE);
                mPhotoSnapshotButtonPortrait.setVisibility(View.VISIBLE);
            } else {
                mHighlightButtonPortrait.setVisibility(View.GONE);
                mPhotoSnapshotButtonPortrait.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the three lists in code, each with its own empty view and loading view. Adapters are
     * attached later, when the first content event for each list arrives.
     */
    private void initRecyclerViews(View view) {
        Logger.info(TAG, "Initialising recyclers...");

        mMyLibraryPager = (CustomViewPager) view.findViewById(R.id.my_library_pager);
        // Swiping between pages is off. Pages change only through setCurrentItem when a tab is
        // selected.
        mMyLibraryPager.setPagingEnabled(false);

        mVideosRecyclerView = new MyLibraryCollectionView(view.getContext());
        MyLibraryEmptyView videosEmptyView = new MyLibraryEmptyView(view.getContext());
        videosEmptyView
            .setMessage(getResources().getString(R.string.library_empty_originals_description_1),
                getResources().getString(R.string.library_empty_originals_description_2));
        videosEmptyView.setIcon(R.drawable.ic_library_emptystate_videos);
        mVideosRecyclerView.setEmptyView(videosEmptyView);
        View videosLoadingView = LayoutInflater.from(view.getContext())
            .inflate(R.layout.layout_mylibrary_loading, null, false);
        mVideosRecyclerView.setLoadingView(videosLoadingView);

        mHighlightsRecyclerView = new MyLibraryCollectionView(view.getContext());
        MyLibraryEmptyView highlightsEmptyView = new MyLibraryEmptyView(view.getContext());
        highlightsEmptyView
            .setMessage(getResources().getString(R.string.library_empty_highlights_description_1),
                getResources().getString(R.string.library_empty_highlights_description_2));
        highlightsEmptyView.setIcon(R.drawable.ic_library_emptystate_highlights);
        mHighlightsRecyclerView.setEmptyView(highlightsEmptyView);
        View highlightsLoadingView = LayoutInflater.from(view.getContext())
            .inflate(R.layout.layout_mylibrary_loading, null, false);
        mHighlightsRecyclerView.setLoadingView(highlightsLoadingView);

        mPhotosRecyclerView = new MyLibraryCollectionView(view.getContext());
        MyLibraryEmptyView photosEmptyView = new MyLibraryEmptyView(view.getContext());
        photosEmptyView
            .setMessage(getResources().getString(R.string.library_empty_photos_description_1),
                getResources().getString(R.string.library_empty_photos_description_2));
        photosEmptyView.setIcon(R.drawable.ic_library_emptystate_photos);
        mPhotosRecyclerView.setEmptyView(photosEmptyView);
        View photosLoadingView = LayoutInflater.from(view.getContext())
            .inflate(R.layout.layout_mylibrary_loading, null, false);
        mPhotosRecyclerView.setLoadingView(photosLoadingView);

        // Runs before any adapter exists, so the sectioned adapters are still null and their span
        // lookups are skipped.
        setLayoutManager();
    }

    private void initLibraryPager() {
        // The lists are passed in tab-index order: videos, photos, highlights.
        mMyLibraryPagerAdapter = new MyLibraryPagerAdapter(
            mVideosRecyclerView, mPhotosRecyclerView, mHighlightsRecyclerView);
        mMyLibraryPager.setAdapter(mMyLibraryPagerAdapter);
    }

    /**
     * Gives each list a fresh grid layout manager whose column count comes from items_per_row,
     * indexed by tab constant. Existing sectioned adapters are rebound so their span lookup refers
     * to the manager now in use.
     */
    public void setLayoutManager() {

        int[] rows = getResources().getIntArray(R.array.items_per_row);

        MyLibraryLayoutManager videosLayoutManager =
            new MyLibraryLayoutManager(getActivity(), rows[ORIGINALS]);
        mVideosRecyclerView.setLayoutManager(videosLayoutManager);
        if (mSectionedVideosAdapter != null) {
            mSectionedVideosAdapter.setSpanSizeLookup(videosLayoutManager);
        }

        MyLibraryLayoutManager highlightsLayoutManager =
            new MyLibraryLayoutManager(getActivity(), rows[HIGHLIGHTS]);
        mHighlightsRecyclerView.setLayoutManager(
            highlightsLayoutManager);
        if (mSectionedHighlightsAdapter != null) {
            mSectionedHighlightsAdapter.setSpanSizeLookup(highlightsLayoutManager);
        }

        MyLibraryLayoutManager photosLayoutManager =
            new MyLibraryLayoutManager(getActivity(), rows[PHOTOS]);
        mPhotosRecyclerView.setLayoutManager(photosLayoutManager);
        if (mSectionedPhotosAdapter != null) {
            mSectionedPhotosAdapter.setSpanSizeLookup(photosLayoutManager);
        }

    }

    /**
     * The tab bar and its divider are hidden together during select mode and shown again when it
     * ends.
     */
    private void showTabBar() {
        mTabBar.setVisibility(View.VISIBLE);
        mDivider.setVisibility(View.VISIBLE);
    }

    private void hideTabBar() {
        mTabBar.setVisibility(View.GONE);
        mDivider.setVisibility(View.GONE);
    }

    private void initTabs() {
        Logger.info(TAG, "Initialising tabs...");
        mTabBar.addTab(getResources().getString(R.string.tabbar_item_videos));
        mTabBar.addTab(getResources().getString(R.string.tabbar_item_photos));
        mTabBar.addTab(getResources().getString(R.string.tabbar_item_highlights));
        mTabBar.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only a real tab change closes the preview and releases PreviewVideo. The rest of
                // the handler runs in both cases.
                if (mSelectedTabIndex != tab.getPosition()) {
                    stopAndClosePreview(false);
                    if (mPreviewVideo != null) {
                        mPreviewVideo.releasePreview();
                    }
                }
                mCurrentlySelectedItem = -1;
                mSelectedTabIndex = tab.getPosition();
                mMyLibraryPager.setCurrentItem(mSelectedTabIndex);
                setOptionsBarForTab(tab);
                setUpVideoControlAspectRation();

                // Data skipped during select mode is requested again when its tab is selected.
                // Photos also hide the edit view, since tags do not apply to them.
                switch (mSelectedTabIndex) {
                    case ORIGINALS:
                        if (mWaitingForOriginalsData) {
                            EventBus.getDefault().post(new GetCameraContentCommand());
                        }
                        break;
                    case HIGHLIGHTS:
                        if (mWaitingForHighlightsData) {
                            EventBus.getDefault().post(new GetCameraContentCommand());
                        }
                        break;
                    case PHOTOS:
                        if (mWaitingForPhotosData) {
                            EventBus.getDefault().post(new GetCameraPhotosCommand());
                        }
                        mEditTagView.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                inflateFilterMenuForCurrentTab();
                ((HomeActivity) getActivity()).selectCurrentMenuItem(1);
                // Part of both the select and reselect paths, so the portrait highlight buttons
                // follow the tab in both.
                setHighlightsButtonPortraitVisibility(mSelectedTabIndex);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                //do nothing
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                setOptionsBarForTab(tab);
                mMyLibraryPager.setCurrentItem(tab.getPosition());
                mSelectedTabIndex = tab.getPosition();
                setUpVideoControlAspectRation();
                ((HomeActivity) getActivity()).selectCurrentMenuItem(1);
                setHighlightsButtonPortraitVisibility(mSelectedTabIndex);
            }
        });
    }

    private void setOptionsBarForTab(TabLayout.Tab tab) {
        // Rebuilds the right action-bar button for the new tab. The first options button, add to
        // My Story, is visible only on HIGHLIGHTS.
        refreshRightButton();
        switch (tab.getPosition()) {
            case ORIGINALS:
                if (mHighlightsAdapter != null) {
                    mHighlightsAdapter.resetPreviewOverlay();
                }
                mLibraryOptionsBar.setFirstButtonVisibility(View.GONE);
                break;
            case PHOTOS:
                if (mPhotosAdapter != null) {
                    mPhotosAdapter.resetPreviewOverlay();
                }
                mLibraryOptionsBar.setFirstButtonVisibility(View.GONE);
                break;
            case HIGHLIGHTS:
                if (mVideosAdapter != null) {
                    mVideosAdapter.resetPreviewOverlay();
                }
                mLibraryOptionsBar.setFirstButtonVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void onFragmentPresented() {
        super.onFragmentPresented();
        // Registers for sticky delivery, so preview and download events posted while the fragment
        // was hidden are handled now. Several handlers remove their sticky event after using it.
        EventBusHelper.registerStickySafe(this);
        // A one-shot preference forces the HIGHLIGHTS tab and is cleared straight away.
        if (MalibuSharedPreferences.shouldOpenHighlightTab()) {
            mSelectedTabIndex = HIGHLIGHTS;
            MalibuSharedPreferences.setOpenLibraryTabHighlight(false);
        }

        mTabBar.getTabAt(mSelectedTabIndex).select();
        setUpVideoControlAspectRation();
        inflateFilterMenuForCurrentTab();
        setHighlightsButtonPortraitVisibility(mSelectedTabIndex);
        mActionBar.setContextMenuView(mLibraryOptionsBar);

        mSession = MalibuSharedPreferences.getMyStorySession();
        // Re-attaches existing adapters, which onDestroyView detached, and shows their lists as
        // content. Fresh data is then requested for all tabs.
        restoreLibraryRecyclersContent();

        EventBus.getDefault().post(new GetCameraContentCommand());
        EventBus.getDefault().post(new GetCameraPhotosCommand());

        // When a highlight preview is still open, its edit view is shown again with the preview's
        // current play and volume state, without animation.
        if (mSelectedTabIndex == HIGHLIGHTS) {
            Highlight tag = getCurrentPlayableTag();
            if (tag != null && mVideoControl.getVisibility() == View.VISIBLE) {
                showEditTagMode(TagConverter.toTagModel(tag),
                    mPreviewVideo.isPreviewActive() && !mIsPreviewPaused,
                    mPreviewVideo.isVolumeEnabled(),
                    false, 0);
            }
        }

        // After an orientation change, a paused video preview has its still frame fetched again.
        // mCurrentOrientation is updated only when this branch runs.
        if (mCurrentOrientation != DeviceUtil.getCurrentDeviceOrientation(getActivity())) {
            if (mVideoControl.getVisibility() == View.VISIBLE && mIsPreviewPaused
                && mSelectedTabIndex != PHOTOS) {
                Logger.info(TAG, "Orientation changed " + mCurrentOrientation);
                mCurrentOrientation = DeviceUtil.getCurrentDeviceOrientation(getActivity());
                Pair<String, Float> cam =
                    mPreviewVideo.getPlayableFileIdAndOffset(mTimeLine.getCurrentProgress());
                downloadThumbnail(cam.first, cam.second);
            }
        }
        updateActionBar();

        // Select mode saved in the Bundle is re-entered. Otherwise the filter menu is enabled.
        if (mIsSelectModeActive) {
            enterSelectMode(mSelectedTabIndex);
        } else {
            enableFilterMenu(true);
        }
    }

    @Override
    protected void onFragmentDismissed(boolean isGoingToBackground) {
        Logger.debug(TAG, "Dismissing fragment...");
        // Unregisters first, so no bus event updates views during the teardown below.
        EventBusHelper.unregisterSafe(this);

        if (isGoingToBackground) {
            Logger.debug(TAG, "Saving videoorphotostate for reorientation");
            // Preview state is kept only when going to the background; it is what onCreateView
            // restores after recreation.
            saveVideoOrPhotoStateForReorientation();
            Logger.debug(TAG, "Videoorphotostate saved for reorientation");
        }

        // A paused preview is left alone. A playing one is stopped, which also clears
        // mIsPreviewPaused.
        if (!mIsPreviewPaused) {
            Logger.debug(TAG, "Stopping preview");
            stopPreview();
            Logger.debug(TAG, "Preview stopped");
        }

        // Hides the preview and puts the pager back under the tab bar in portrait, or removes its
        // translation in landscape. This matches the layout of stopAndClosePreview without its
        // animation.
        mVideoControl.setVisibility(View.GONE);

        if (DeviceUtil.isPortrait(getActivity())) {
            RelativeLayout.LayoutParams lp =
                (RelativeLayout.LayoutParams) mMyLibraryPager.getLayoutParams();
            lp.addRule(RelativeLayout.BELOW, R.id.appbar_tabbar);
            mMyLibraryPager.setLayoutParams(lp);
        } else {
            mMyLibraryPager.setTranslationY(0);
        }

        // Remembers which item had the preview overlay so restorePreviewForItem can mark it again.
        if (getValidLibraryAdapter(mMyLibraryPager.getCurrentItem()) != null) {
            mCurrentlySelectedItem =
                getValidLibraryAdapter(mMyLibraryPager.getCurrentItem()).getCurrentPlayingPosition();
        }

        resetPreviewOverlayForCurrentTab(mMyLibraryPager.getCurrentItem());

        dismissDownloadDialog();

        // Resets the right-button background and re-enables the main menu so other screens start
        // from a neutral action bar. The filter menu is disabled.
        mActionBar.setRightBarButtonBackground(getResources().getDrawable(R.drawable.selector_btn_round));
        enableFilterMenu(false);
        enableMenu(true);

        super.onFragmentDismissed(isGoingToBackground);
        Logger.debug(TAG, "Fragment dismissed");
    }

    private void saveVideoOrPhotoStateForReorientation() {
        // A video preview keeps its playlist and timeline position; a photo preview keeps only its
        // URL. The URL is cleared on video tabs so restoration does not take a stale photo URL for
        // a photo preview. With no preview open, everything is cleared.
        if (mVideoControl.getVisibility() == View.VISIBLE) {
            mCurrentlyPlayingFilePosition = mTimeLine.getCurrentProgress();
            mPlayableFiles = mPreviewVideo.getPlayableFiles();
            if (mSelectedTabIndex != PHOTOS) {
                mCurrentImageUrl = null;
            }
        } else {
            mPlayableFiles = null;
            mCurrentlyPlayingFilePosition = 0;
            mCurrentImageUrl = null;
        }
    }

    private void restoreLibraryRecyclersContent() {
        // Each adapter check stands for its sectioned wrapper as well, since both are created
        // together in the content handlers.
        if (mVideosAdapter != null) {
            mVideosRecyclerView.setAdapter(mSectionedVideosAdapter);
            mVideosRecyclerView.setState(MyLibraryCollectionView.State.CONTENT);
        }
        if (mPhotosAdapter != null) {
            mPhotosRecyclerView.setAdapter(mSectionedPhotosAdapter);
            mPhotosRecyclerView.setState(MyLibraryCollectionView.State.CONTENT);
        }
        if (mHighlightsAdapter != null) {
            // The session is reread because it may have changed while the fragment was away.
            mHighlightsAdapter.setMyStorySession(MalibuSharedPreferences.getMyStorySession());
            mHighlightsRecyclerView.setAdapter(mSectionedHighlightsAdapter);
            mHighlightsRecyclerView.setState(MyLibraryCollectionView.State.CONTENT);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.debug(TAG, "SavingInstanceState");
        // Only small flags go into the Bundle. Preview data stays in fields and survives only with
        // this instance.
        outState.putBoolean(SELECT_MODE_ACTIVE, mIsSelectModeActive);
        outState.putInt(SELECTED_TAB_KEY, mSelectedTabIndex);
        outState.putBoolean(PREVIEW_IS_PAUSED_KEY, mIsPreviewPaused);
        super.onSaveInstanceState(outState);
    }

    private void setUpVideoControlAspectRation() {
        if (mVideoControl != null) {
            // The ratio is set only when it differs. The constants are identical float literals,
            // so exact comparison matches. Video tabs use 16:9, photos 4:3.
            switch (mSelectedTabIndex) {
                case ORIGINALS:
                case HIGHLIGHTS:
                    // 16:9
                    if (mVideoControl.getSurfaceAspectRation() != 1.7777778F) {
                        mVideoControl.setSurfaceAspectRatio(1.7777778F);
                    }
                    break;
                case PHOTOS:
                    // 4:3
                    if (mVideoControl.getSurfaceAspectRation() != 1.3333334F) {
                        mVideoControl.setSurfaceAspectRatio(1.3333334F);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void refreshRightButton() {
        // The right container is cleared first, then rebuilt. On ORIGINALS in landscape with a
        // preview, it becomes the highlight button with badge 0; everywhere else it is the filter
        // button. On PHOTOS in landscape with a preview, no right button is shown at all.
        hideRightButton();
        if (mSelectedTabIndex == ORIGINALS) {
            if (!DeviceUtil.isPortrait(getActivity()) && mVideoControl.getVisibility()
                == View.VISIBLE) {
                showRightButton(R.drawable.selector_btn_highlight);
                mActionBar.setRightButtonBadgeNumber(0);
            } else {
                showRightButton(R.drawable.ic_filter);
                mActionBar.enabledRightBarButton(true);
            }
        } else if (mSelectedTabIndex == PHOTOS) {
            if (DeviceUtil.isPortrait(getActivity()) || mVideoControl.getVisibility()
                != View.VISIBLE) {
                showRightButton(R.drawable.ic_filter);
                mActionBar.enabledRightBarButton(true);
            }
        } else if (mSelectedTabIndex == HIGHLIGHTS) {
            showRightButton(R.drawable.ic_filter);
            mActionBar.enabledRightBarButton(true);
        } else {
            Logger.error(TAG, "Unknown tabbar option");
        }
    }

    private void showRightButton(int drawableId) {
        mActionBar.showRightBarButton();
        mActionBar.setPhotoSnapshotBarButtonOnClickListener(null);
        // The filter icon gets the green background. Any other icon is the highlight mode, which
        // also shows the highlight buttons and wires the snapshot button to createPhoto and, on
        // long press, to ExtractPhotoActivity.
        if (drawableId == R.drawable.ic_filter) {
            mActionBar.setRightBarButtonBackground(getResources().getDrawable(R.drawable.selector_btn_round_green));
        } else {
            mActionBar.setRightBarButtonBackground(getResources().getDrawable(R.drawable.selector_btn_round));
            mActionBar.showHighlightButtons();
            mActionBar.setPhotoSnapshotBarButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createPhoto();
                }
            });
            mActionBar.setPhotoSnapshotBarButtonOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    openExtractPhotoActivity();
                    return true;
                }
            });
        }
        mActionBar.setRightBarButtonImage(this.getResources().getDrawable(drawableId));
        mActionBar.setRightBarButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click re-checks the state at click time: it creates a highlight only on
                // ORIGINALS in landscape with a visible preview, and otherwise opens the filter
                // drawer.
                if (mSelectedTabIndex == ORIGINALS &&
                    !DeviceUtil.isPortrait(getActivity()) &&
                    mVideoControl.getVisibility() == View.VISIBLE) {
                    createHighlight();
                } else {
                    openFilterMenu();
                }
            }
        });
    }

    private void hideRightButton() {
        // Also drops the click listener so a hidden button cannot trigger the previous tab's
        // action.
        mActionBar.clearRightContainer();
        mActionBar.setRightBarButtonOnClickListener(null);
    }

    /**
     * Builds the landscape buttons for a highlight preview in this order: delete, add to My Story,
     * and My Story with a badge. showEditTagMode and updateActionBar display them.
     */
    private void initRightButtonsForHighlights() {
        List<View> rightButtons = new ArrayList<>();
        //add delete button
        ActionBarMenuButton deleteButton = new ActionBarMenuButton(getActivity());
        deleteButton.setId(R.id.actionbar_additional_right_button_1);
        deleteButton
            .setImage(getResources().getDrawable(R.drawable.selector_btn_delete));
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deleting from the preview sends DeleteHighlightsCommand at once, with no undo
                // snackbar, then removes the item from the list and closes the preview.
                Highlight currentPlayableTag = getCurrentPlayableTag();
                if (currentPlayableTag != null) {
                    ArrayList<Highlight> tagList = new ArrayList<>();
                    tagList.add(currentPlayableTag);
                    mTimeLine.clear();
                    EventBus.getDefault().post(new DeleteHighlightsCommand(tagList));
                    mHighlightsAdapter.notifyItemRemoved(currentPlayableTag);
                    stopAndClosePreview(true);
                }
            }
        });
        rightButtons.add(deleteButton);

        //add my story button
        mMyStoryButtonOnPreview = new ActionBarMenuButtonBadge(getActivity());
        mMyStoryButtonOnPreview.setId(R.id.actionbar_menu_button_badge);
        mMyStoryButtonOnPreview
            .setImage(getResources().getDrawable(R.drawable.selector_btn_mystory));
        mMyStoryButtonOnPreview.setBadgeNumber(mSession.getMyStoryItemList().size());
        mMyStoryButtonOnPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMyStory();
            }
        });

        //add assign to my story button
        ActionBarMenuButton addHighLightButton = new ActionBarMenuButton(getActivity());
        addHighLightButton.setId(R.id.actionbar_additional_right_button_2);
        addHighLightButton
            .setImage(getResources().getDrawable(R.drawable.selector_btn_add_highlight));
        addHighLightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getCurrentPlayableTag() != null) {
                    BanditEventLogger.logHighlightAddedToStory("Preview",
                        getCurrentPlayableTag().getHighlightType());
                    addHighlightToMyStory(getCurrentPlayableTag());
                    // Only the badge is incremented here; it is recounted from the session size
                    // the next time showPlayback runs.
                    mMyStoryButtonOnPreview.incrementBadge();
                }
            }
        });
        rightButtons.add(addHighLightButton);
        rightButtons.add(mMyStoryButtonOnPreview);
        mActionBar.initMoreRightButtons(rightButtons);

    }

    /**
     * On ORIGINALS the tag comes from the edit view and gets the previewed video attached. On
     * HIGHLIGHTS it is the previewed file itself, and anything else is logged. PHOTOS and unknown
     * tabs return null.
     */
    private Highlight getCurrentPlayableTag() {
        Highlight highlight = null;
        switch (mSelectedTabIndex) {
            case ORIGINALS:
                highlight = getEditTimelineTag();
                break;
            case HIGHLIGHTS:
                if (mPreviewVideo.getCurrentPlayableFile() instanceof Highlight) {
                    highlight = (Highlight) mPreviewVideo.getCurrentPlayableFile();
                } else {
                    Logger.exception(new Exception("Current playable tag is not highlight!"));
                }
                break;
            default:
                break;
        }
        return highlight;
    }

    private Highlight getEditTimelineTag() {
        // Returns null when the edit view holds no tag that converts to a Highlight.
        Highlight cameraTag = TagConverter.toHighlight(mEditTagView.getTag());
        if (cameraTag != null) {
            cameraTag.setVideo((Video) mPreviewVideo.getCurrentPlayableFile());
        } else {
            cameraTag = null;
        }
        return cameraTag;
    }

    private void showEditTagMode(TagModel tagModel,
                                 final boolean playEnabled,
                                 boolean soundEnabled,
                                 boolean animationEnabled,
                                 int startAnimationPosition) {
        // A null model leaves the views untouched. Otherwise the timeline is hidden but keeps its
        // space, and the edit view starts at the last recorded progress.
        if (tagModel != null) {
            mCurrentlyEditedTagModel = tagModel;
            mEditTagView.setTag(tagModel);
            mTimeLine.setVisibility(View.INVISIBLE);
            mEditTagView.setTime(mCurrentTimelineProgress);
            // The first show argument differs by orientation. Sound and the extra highlight
            // buttons are applied only in landscape.
            if (DeviceUtil.isPortrait(getActivity())) {
                mEditTagView
                    .show(0, animationEnabled, startAnimationPosition);
            } else {
                mEditTagView
                    .show(1, animationEnabled, startAnimationPosition);
                mEditTagView.setSound(soundEnabled);
                mActionBar.showMoreRightBarButtons();
            }
            mEditTagView.setPlay(playEnabled);
        }
    }

    private boolean isOptionsBarVisible() {
        // Used to decide whether a delete should also end select mode.
        return mLibraryOptionsBar != null && mLibraryOptionsBar.getVisibility() == View.VISIBLE;
    }

    public void dismissDownloadDialog() {
        if (mDownloadDialog != null) {
            mDownloadDialog.dismiss();
        }
    }

    public void dismissDeleteDialog() {
        if (mDeleteDialogFragment != null) {
            mDeleteDialogFragment.dismiss();
        }
    }

    public synchronized void onEvent(PreviewStartedEvent previewStartedEvent) {
        // The sticky event is removed once handled so a later sticky registration does not replay
        // it. The surface resumes only on success, PreviewVideo is told the outcome either way,
        // and failures are logged with state and response code.
        EventBus.getDefault().removeStickyEvent(previewStartedEvent);
        if (previewStartedEvent.isSuccessful()) {
            mSurfaceView.onResume();
        }
        mPreviewVideo.onCameraPreviewStarted(previewStartedEvent.isSuccessful());
        if (!previewStartedEvent.isSuccessful()) {
            Logger.exception(new CameraRestException(
                previewStartedEvent.getState(),
                previewStartedEvent.getResponseCode()));
        }
    }

    public void onEvent(PreviewStoppedEvent previewStoppedEvent) {
        // Same pattern as preview start, without resuming the surface.
        EventBus.getDefault().removeStickyEvent(previewStoppedEvent);
        mPreviewVideo.onCameraPreviewStopped(previewStoppedEvent.isSuccessful());
        if (!previewStoppedEvent.isSuccessful()) {
            Logger.exception(new CameraRestException(
                previewStoppedEvent.getState(),
                previewStoppedEvent.getResponseCode()));
        }
    }

    public void onEventMainThread(GetImageContentEvent getImageContentEvent) {
        // A fetched full image is drawn on the surface. The sticky event is removed whether or not
        // the fetch succeeded.
        if (getImageContentEvent.isSuccessful()) {
            mSurfaceView.onResume();
            mPreviewVideo.showBitmap(getImageContentEvent.getBitmap());
        }
        EventBus.getDefault().removeStickyEvent(getImageContentEvent);
    }

    public void onEventMainThread(CameraVideos videoFiles) {
        // While select mode is active the list is left as it is and the tab is marked for a later
        // request. Otherwise the new list is diffed against the adapter: with [A,B,C] held and
        // [B,C,D] received, A is removed, D is inserted at index 2 of the new list, and sections
        // are rebuilt.
        Logger.info(TAG, "CameraVideoFiles arrived!" + mVideosAdapter);
        boolean shouldRecreateSections = false;
        if (!mIsSelectModeActive) {
            mWaitingForOriginalsData = false;
            mVideosRecyclerView.setState(MyLibraryCollectionView.State.CONTENT);
            // Adapters are created lazily on the first event and wired to the item-action,
            // select-mode and selection-count listeners.
            if (mVideosAdapter == null) {
                mVideosAdapter = new MyLibraryAdapter(getActivity(), LibraryItemType.VIDEO);
                mVideosAdapter.setOnLibraryItemActionListener(mOnLibraryItemActionListener);
                mVideosAdapter.setSelectionModeListener(this);
                mVideosAdapter.setSelectionChangedListener(mVideoFileSelectionChangedListener);
                mSectionedVideosAdapter = new SectionedMyLibraryAdapter(mVideosAdapter);
                mSectionedVideosAdapter.setSpanSizeLookup(
                    (GridLayoutManager) mVideosRecyclerView.getRecyclerView()
                        .getLayoutManager());
                mVideosRecyclerView.setAdapter(mSectionedVideosAdapter);
            }
            // No filtered data yet means a first load, so the whole list is set instead of diffed.
            if (mVideosAdapter.getFilteredData() != null) {
                ArrayList<CameraFile> previousDataForRemoval =
                    new ArrayList<>(mVideosAdapter.getData());
                ArrayList<Video> currentData = new ArrayList<>(videoFiles.getVideoList());
                previousDataForRemoval.removeAll(currentData);
                if (previousDataForRemoval.size() > 0) {
                    removeItems(previousDataForRemoval, mVideosAdapter);
                }
                currentData.removeAll(mVideosAdapter.getData());
                if (currentData.size() > 0) {
                    shouldRecreateSections = true;
                    insertItems(currentData, videoFiles.getVideoList(), mVideosAdapter,
                        false);
                }
            } else {
                shouldRecreateSections = true;
                mVideosAdapter.setData(videoFiles.getVideoList());
            }
        } else {
            mWaitingForOriginalsData = true;
        }
        // Sections are recomputed when applyFilter returns true or items were inserted. The empty
        // view text always follows the current filter state.
        if (mVideosAdapter != null && (mVideosAdapter.applyFilter() || shouldRecreateSections)) {
            updateSections(0);
        }
        setEmptyViewContent(0, isFilterSelected());
    }

    public void onEventMainThread(CameraHighlights cameraHighlights) {
        Logger.info(TAG, "Camera tags");
        // The whole event is ignored while the undo snackbar is up, and nothing marks the data for
        // a later request.
        if (!mIsSnackBarShown) {
            boolean shouldRecreateSections = false;
            if (!mIsSelectModeActive) {
                mWaitingForHighlightsData = false;
                mHighlightsRecyclerView.setState(MyLibraryCollectionView.State.CONTENT);
                if (mHighlightsAdapter == null) {
                    mHighlightsAdapter = new MyLibraryAdapter(getActivity(), LibraryItemType.HIGHLIGHT);
                    mHighlightsAdapter.setOnLibraryItemActionListener(mOnLibraryItemActionListener);
                    mHighlightsAdapter.setSelectionModeListener(this);
                    mHighlightsAdapter.setSelectionChangedListener(mHighlightSelectionChangedListener);
                    mHighlightsAdapter.setMyStorySession(MalibuSharedPreferences.getMyStorySession());
                    mSectionedHighlightsAdapter = new SectionedMyLibraryAdapter(mHighlightsAdapter);
                    mSectionedHighlightsAdapter.setSpanSizeLookup(
                        (GridLayoutManager) mHighlightsRecyclerView.getRecyclerView()
                            .getLayoutManager());
                    mHighlightsRecyclerView.setAdapter(mSectionedHighlightsAdapter);
                }
                // Cached before the diff so updateTimeline and item clicks can find highlights per
                // video.
                mCameraHighlights = cameraHighlights;

                if (mHighlightsAdapter.getFilteredData() != null) {
                    ArrayList<CameraFile> previousDataForRemoval =
                        new ArrayList<>(mHighlightsAdapter.getData());
                    ArrayList<Highlight> currentData =
                        new ArrayList<>(cameraHighlights.getAllHighlights());
                    previousDataForRemoval.removeAll(currentData);
                    if (previousDataForRemoval.size() > 0) {
                        removeItems(previousDataForRemoval,
                            mHighlightsAdapter);
                    }
                    currentData.removeAll(mHighlightsAdapter.getData());
                    if (currentData.size() > 0) {
                        shouldRecreateSections = true;
                        insertItems(currentData, mCameraHighlights
                                .getAllHighlights(),
                            mHighlightsAdapter, false);
                    }
                } else {
                    shouldRecreateSections = true;
                    mHighlightsAdapter.setData(cameraHighlights.getAllHighlights());
                }

                mSession = MalibuSharedPreferences.getMyStorySession();

                // The validator checks the stored session against the current highlights. The
                // session is replaced and saved only when the result differs.
                MyStorySession session = mMyStorySessionValidator
                    .getValidatedSession(mSession, cameraHighlights.getAllHighlights());

                if (!session.equals(mSession)) {
                    mSession = session;
                    MalibuSharedPreferences.setMyStorySession(mSession);
                }

                // On ORIGINALS the previewed video's timeline markers are refreshed with the new
                // list.
                if (mSelectedTabIndex == ORIGINALS) {
                    updateTimeline();
                }
            } else {
                mWaitingForHighlightsData = true;
            }
            if (mHighlightsAdapter != null
                && (mHighlightsAdapter.applyFilter() || shouldRecreateSections)) {
                updateSections(2);
            }
            setEmptyViewContent(2, isFilterSelected());
        }

    }

    public void onEventMainThread(CameraPhotos cameraPhotos) {
        // Photos are grouped by PhotoParser into entries that may be sessions. A failed fetch
        // empties the list. The diff runs only when data exists and mIsDeleteWithAnimation is
        // true; otherwise the list is replaced.
        boolean shouldRecreateSections = false;
        if (!mIsSelectModeActive) {
            mWaitingForPhotosData = false;
            mPhotosRecyclerView.setState(MyLibraryCollectionView.State.CONTENT);
            if (mPhotosAdapter == null) {
                mPhotosAdapter = new MyLibraryAdapter(getActivity(), LibraryItemType.PHOTO);
                mPhotosAdapter.setOnLibraryItemActionListener(mOnLibraryItemActionListener);
                mPhotosAdapter.setSelectionModeListener(this);
                mPhotosAdapter.setSelectionChangedListener(mImagesSelectionChangedListener);
                mSectionedPhotosAdapter = new SectionedMyLibraryAdapter(mPhotosAdapter);
                mSectionedPhotosAdapter.setSpanSizeLookup((GridLayoutManager)
                    mPhotosRecyclerView.getRecyclerView()
                        .getLayoutManager());
                mPhotosRecyclerView.setAdapter(mSectionedPhotosAdapter);
            }
            if (cameraPhotos.isSuccessful()) {
                ArrayList<Image> cameraImages = new ArrayList<>(cameraPhotos.getImageList());
                if (mPhotosAdapter.getFilteredData() != null && mIsDeleteWithAnimation) {
                    ArrayList<CameraFile> previousDataForRemoval =
                        new ArrayList<>(mPhotosAdapter.getData());
                    ArrayList<CameraFile> currentData = PhotoParser.parsePhotos(cameraImages);
                    previousDataForRemoval.removeAll(currentData);
                    if (previousDataForRemoval.size() > 0) {
                        removeItems(previousDataForRemoval, mPhotosAdapter);
                    }
                    ArrayList<CameraFile> dataToInsert = new ArrayList<>(currentData);
                    dataToInsert.removeAll(mPhotosAdapter.getData());
                    if (dataToInsert.size() > 0) {
                        // Find appropriate section
                        CameraFile cameraFile = dataToInsert.get(0);
                        DateTime dateTime = new DateTime(cameraFile.getDateCreated());
                        String sectionTitle = getSectionName(dateTime, new Date());
                        boolean isSectionExists =
                            mSectionedPhotosAdapter.isSectionExists(sectionTitle);
                        boolean isSectionUnknown = sectionTitle
                            .equals(getActivity().getResources()
                                .getString(R.string.date_section_unknown_date));
                        if (!isSectionExists) {
                            if (isSectionUnknown) {
                                mSectionedPhotosAdapter.insertSection(
                                    new SectionedMyLibraryAdapter.Section(
                                        mPhotosAdapter.getItemCount(),
                                        mSectionedPhotosAdapter.getItemCount(), sectionTitle));
                            } else {
                                mSectionedPhotosAdapter.insertSection(
                                    new SectionedMyLibraryAdapter.Section(0, 0, sectionTitle));
                            }
                        }
                        // Photos use the adapter's notifying insert. Videos and highlights pass
                        // false and use insertItem, since their sections are rebuilt afterwards.
                        insertItems(dataToInsert, currentData, mPhotosAdapter, true);
                        if (isSectionUnknown) {
                            mPhotosRecyclerView.getRecyclerView()
                                .smoothScrollToPosition(mSectionedPhotosAdapter
                                    .getItemCount());
                        } else {
                            mPhotosRecyclerView.getRecyclerView().smoothScrollToPosition(0);
                        }
                    }
                } else {
                    shouldRecreateSections = true;
                    mPhotosAdapter.setData(PhotoParser.parsePhotos(cameraImages));
                }
                // The animation flag from the cluster screen applies to one refresh only.
                mIsDeleteWithAnimation = true;
            } else {
                mPhotosAdapter.setData(new ArrayList<CameraFile>(0));
            }
        } else {
            mWaitingForPhotosData = true;
        }
        if (mPhotosAdapter != null && (mPhotosAdapter.applyFilter() || shouldRecreateSections)) {
            updateSections(1);
        }
        setEmptyViewContent(1, isFilterSelected());
    }

    /**
     * Each new item goes to its index in the full new list, not in the insert list. With a new
     * list of [X,A,Y] and inserts [X,Y], X goes to 0 and Y to 2.
     */
    private void insertItems(ArrayList<? extends CameraFile> dataToInsert,
                             ArrayList<? extends CameraFile> currentData, MyLibraryAdapter myLibraryAdapter, boolean shouldNotify) {
        for (CameraFile cameraFile : dataToInsert) {
            int position = currentData.indexOf(cameraFile);
            if (shouldNotify) {
                myLibraryAdapter.notifyItemInserted(cameraFile, position);
            } else {
                myLibraryAdapter.insertItem(cameraFile, position);
            }
        }
    }

    /**
     * Each item is removed through the adapter's notifying remove so it animates out.
     */
    private void removeItems(ArrayList<? extends CameraFile> dataToRemove, MyLibraryAdapter myLibraryAdapter) {
        for (CameraFile removed : dataToRemove) {
            myLibraryAdapter.notifyItemRemoved(removed);
        }
    }

    /**
     * Maps TimeUtil's section type to a heading: today, yesterday, weekday name, month name, month
     * name with year, or the unknown-date text. Any other type returns null.
     */
    private String getSectionName(DateTime videoDateTime, Date today) {
        String string;
        switch (TimeUtil.getDateSectionType(videoDateTime.toDate(), today)) {
            case 0:
                string = getActivity().getResources().getString(R.string.date_section_today);
                break;
            case 1:
                string = getActivity().getResources().getString(R.string.date_section_yesterday);
                break;
            case 2:
                string = videoDateTime.dayOfWeek().getAsText();
                break;
            case 3:
                string = videoDateTime.toString("MMMM");
                break;
            case 4:
                string = new StringBuilder(videoDateTime.toString("MMMM"))
                    .append(" ")
                    .append(String.valueOf(videoDateTime.getYear()))
                    .toString();
                break;
            case 5:
                string = getActivity().getResources().getString(R.string.date_section_unknown_date);
                break;
            default:
                string = null;
                break;
        }
        return string;
    }

    public void onEventMainThread(GetThumbnailEvent thumbnailEvent) {
        // The pending flag is cleared even on failure, so scrubbing can request again. The sticky
        // event is removed only after a successful frame.
        mThumbnailDownloadInProgress = false;
        if (thumbnailEvent.isSuccessful()) {
            mSurfaceView.onResume();
            mPreviewVideo.showImage(thumbnailEvent.getThumbnail());
            EventBus.getDefault().removeStickyEvent(thumbnailEvent);
        }
    }

    /**
     * @param fileDownloadPercentageEvent Download percentage event.
     */
    public void onEventMainThread(FileDownloadPercentageEvent fileDownloadPercentageEvent) {
        // Errors are only logged. On progress, the dialog is shown if it has no Dialog yet, then
        // the subtitle reads like 42% plus the subtitle text and the bar is set to the same value.
        if (!fileDownloadPercentageEvent.isError()) {
            Logger.info(TAG, "File: " + fileDownloadPercentageEvent.getCameraFile()
                .getFileIdentifier() + ", download %: " + fileDownloadPercentageEvent
                .getDownloadPercentage());

            if (mDownloadDialog != null) {
                if (mDownloadDialog.getDialog() == null) {
                    // A leftover fragment with the same tag is logged as an exception, but showNow
                    // runs anyway.
                    if (getBaseActivity().getSupportFragmentManager()
                        .findFragmentByTag("DownloadDialogFragment") != null) {
                        Logger.exception(new Throwable("DownloadDialog was already present in " +
                            "FragmentManager!!! FileDownloadProgress"));
                    }
                    mDownloadDialog
                        .showNow(getBaseActivity().getSupportFragmentManager(), "DownloadDialogFragment");
                }
                mDownloadDialog.setDownloadItemSubtitle(StringHelper
                    .join(String
                        .valueOf(fileDownloadPercentageEvent
                            .getDownloadPercentage()), "% ", getBaseActivity()
                        .getString(R.string.camera_download_item_subtitle)));
                mDownloadDialog.setDownloadItemProgress(fileDownloadPercentageEvent
                    .getDownloadPercentage());
                String thumbnailPath;
                CameraFile downloadCameraFile = fileDownloadPercentageEvent.getCameraFile();
                // Videos, highlights and photos each have a thumbnail. Any other type returns
                // early, after the progress text has already been updated.
                if (downloadCameraFile.getType() == 0) {
                    thumbnailPath = ((Video) downloadCameraFile).getThumbnailUrl();
                } else if (fileDownloadPercentageEvent.getCameraFile().getType() == 2) {
                    thumbnailPath = ((Highlight) downloadCameraFile).getThumbnailUrl();
                } else if (fileDownloadPercentageEvent.getCameraFile().getType() == 1) {
                    thumbnailPath = ((Image) downloadCameraFile).getThumbnailUrl();
                } else {
                    return;
                }

                ImageLoader.getInstance().loadImage(
                    thumbnailPath,
                    mDownloadDialog.getDownloadItemImageView(),
                    getBaseActivity().getResources()
                        .getDimensionPixelSize(R.dimen.download_dialog_thumbnail_width),
                    getBaseActivity().getResources()
                        .getDimensionPixelSize(R.dimen.download_dialog_thumbnail_height));
            }
        } else {
            Logger.error(TAG, "Download error for file: " + fileDownloadPercentageEvent
                .getCameraFile().getFileIdentifier());
        }
    }

    public void onEventMainThread(TotalDownloadEvent totalDownloadEvent) {
        // The dialog is created once and reused. Its cancel posts CancelDownloadEvent.
        if (mDownloadDialog == null) {
            mDownloadDialog = new DownloadDialogFragment();
            mDownloadDialog.setOnDialogCanceledListener(new
                                                            DownloadDialogFragment.
                                                                OnDialogCanceledListener() {
                                                                @Override
                                                                public void onDialogCanceled() {
                                                                    EventBus.getDefault()
                                                                        .post(new CancelDownloadEvent());
                                                                }
                                                            });
        }
        mDownloadDialog.updateTitle(R.string.camera_download_title);
        mDownloadDialog.setDownloadMessage(this.getString(R.string.camera_download_message));

        // The dialog is shown when it has no Dialog or its Dialog is not showing. A same-tag
        // fragment already present is logged first in both branches.
        if (mDownloadDialog.getDialog() != null) {
            if (!mDownloadDialog.getDialog().isShowing()) {
                if (getBaseActivity().getSupportFragmentManager()
                    .findFragmentByTag("DownloadDialogFragment") != null) {
                    Logger.exception(new Throwable("DownloadDialog was already present in " +
                        "FragmentManager!!! TotalDownloadEvent, Dialog not showing."));
                }
                mDownloadDialog
                    .showNow(getBaseActivity().getSupportFragmentManager(), "DownloadDialogFragment");
            }
        } else {
            if (getBaseActivity().getSupportFragmentManager()
                .findFragmentByTag("DownloadDialogFragment") != null) {
                Logger.exception(new Throwable("DownloadDialog was already present in " +
                    "FragmentManager!!! TotalDownloadEvent"));
            }
            mDownloadDialog
                .showNow(getBaseActivity().getSupportFragmentManager(), "DownloadDialogFragment");
        }
        // Item numbers are shown 1-based: current item 0 of 3 displays 1 and 3. Each new item
        // restarts at 0%.
        mDownloadDialog.setDownloadItemTitle(getBaseActivity().getString(R.string
                .camera_download_item_title, (totalDownloadEvent
                .getCurrentItemNumber() + 1), totalDownloadEvent.getTotalItemsToDownload()));
        mDownloadDialog.setDownloadItemSubtitle("0% " + getBaseActivity()
            .getString(R.string.camera_download_item_subtitle));
        mDownloadDialog.setDownloadItemProgress(0);
    }

    public void onEventMainThread(DownloadTaskCompleteEvent downloadTaskCompleteEvent) {
        // The dialog closes on every outcome. A single downloaded file opens the share sheet;
        // multiple files are only scanned by MediaScannerConnection so the media store picks them
        // up.
        EventBus.getDefault().removeStickyEvent(downloadTaskCompleteEvent);
        if (mDownloadDialog != null) {
            mDownloadDialog.dismiss();
        }

        if (downloadTaskCompleteEvent.isSuccess()) {
            if (downloadTaskCompleteEvent.getDownloadedFilePaths().length == 1) {
                Logger.debug(TAG,
                    "Download task completed for a single file, will show sharing dialog!");
                ShareHelper.shareFromPublicPath(
                    getActivity(), downloadTaskCompleteEvent.getDownloadedFilePaths()[0]);
            } else {
                // Each file is scanned with its own MIME type.
                String[] filePaths = downloadTaskCompleteEvent.getDownloadedFilePaths();
                String[] mimeTypes = new String[filePaths.length];
                for (int i = 0; i < filePaths.length; i++) {
                    mimeTypes[i] = ShareHelper.getMimeType(filePaths[i]);
                }
                MediaScannerConnection.scanFile(getActivity(),
                    filePaths,
                    mimeTypes,
                    null);
                Logger.debug(TAG,
                    "Download task completed for multiple files, will not show sharing dialog!");
            }
        } else {
            if (downloadTaskCompleteEvent.isCancelled()) {
                Logger.debug(TAG, "Download task was canceled, will not show sharing dialog!");
            } else {
                Logger.debug(TAG, "Download task failed, will not show sharing dialog!");
            }
        }
    }

    public void onEvent(HighlightsAddedEvent highlightsAddedEvent) {
        // Delivered through onEvent rather than the main-thread variant, so the flash is posted to
        // the UI thread. It plays only when at least one highlight came back.
        if (highlightsAddedEvent.isSuccessful() && highlightsAddedEvent.getHighlights() != null &&
            highlightsAddedEvent.getHighlights().size() > 0) {
            getBaseActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    animateCapture();
                }
            });
        }
    }

    public void onEvent(GetPhotoFromVideoEvent getPhotoFromVideoEvent) {
        // The frame is saved to the gallery from the event data. The snackbar is posted to the UI
        // thread only if an activity is still attached when saving finishes.
        if (getPhotoFromVideoEvent.isSuccessful()) {
            MediaUtil.saveImageToGallery(getActivity(),
                getPhotoFromVideoEvent.getImageData(), new MediaUtil.MediaUtilCallback() {
                    @Override
                    public void onImageSavedToGallery() {
                        if (getBaseActivity() != null) {
                            getBaseActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showPhotoCapturedSnackbar();
                                }
                            });
                        }
                    }
                });
        }
    }

    @Override
    public void onSelectModeActivated() {
        // Called by an adapter when a long press starts selection. The pager page decides which
        // list becomes selectable.
        enterSelectMode(mMyLibraryPager.getCurrentItem());
    }

    private void enterSelectMode(int tabPosition) {
        Logger.info(TAG, "Entering select mode for tab " + tabPosition);
        // An open preview is closed without animation first. Then only the given tab's list
        // accepts selection, and the menus and tab bar are disabled.
        if (mVideoControl.getVisibility() == View.VISIBLE) {
            stopAndClosePreview(false);
        }

        mIsSelectModeActive = true;
        switch (tabPosition) {
            case ORIGINALS:
                mVideosRecyclerView.setSelectEnabled(true);
                mPhotosRecyclerView.setSelectEnabled(false);
                mHighlightsRecyclerView.setSelectEnabled(false);
                break;
            case PHOTOS:
                mVideosRecyclerView.setSelectEnabled(false);
                mPhotosRecyclerView.setSelectEnabled(true);
                mHighlightsRecyclerView.setSelectEnabled(false);
                break;
            case HIGHLIGHTS:
                mVideosRecyclerView.setSelectEnabled(false);
                mPhotosRecyclerView.setSelectEnabled(false);
                mHighlightsRecyclerView.setSelectEnabled(true);
                break;
            default:
                break;
        }

        mActionBar.showContextMenuView();
        enableFilterMenu(false);
        enableMenu(false);
        hideTabBar();
    }

    public void dismissSelectMode() {
        // Public entry used by OnDeleteListener. It does nothing unless select mode is active.
        if (mIsSelectModeActive) {
            exitSelectMode(mSelectedTabIndex);
        }
    }

    private void exitSelectMode(int tabPosition) {
        Logger.info(TAG, "Exiting select mode for tab " + tabPosition);
        // The count resets to 0 and only the given tab's list stops selecting. Highlights also get
        // the current session, since adding from the options bar may have changed it.
        mIsSelectModeActive = false;
        if (mLibraryOptionsBar != null) {
            mLibraryOptionsBar.updateSelectedItemsNumber(0);
        }
        switch (tabPosition) {
            case ORIGINALS:
                mVideosRecyclerView.setSelectEnabled(false);
                break;
            case PHOTOS:
                mPhotosRecyclerView.setSelectEnabled(false);
                break;
            case HIGHLIGHTS:
                mHighlightsAdapter.setMyStorySession(mSession);
                mHighlightsRecyclerView.setSelectEnabled(false);
                break;
            default:
                break;
        }
        mActionBar.hideContextMenuView();
        enableFilterMenu(true);
        enableMenu(true);
        showTabBar();
    }

    @Override
    public boolean onBackPressed() {
        Logger.info(TAG, "Back pressed while select mode was active: " + mIsSelectModeActive);
        // Back closes things in order: the preview, then select mode, then the filter drawer. Only
        // when none of these is open does the base class handle it.
        boolean isProper = true;
        if (mVideoControl.getVisibility() == View.VISIBLE) {
            stopAndClosePreview(true);
        } else if (mIsSelectModeActive) {
            exitSelectMode(mMyLibraryPager.getCurrentItem());
        } else if (isFilterMenuOpen()) {
            closeFilterMenu();
        } else {
            isProper = super.onBackPressed();
        }
        return isProper;
    }

    private void updateActionBar() {
        // Landscape with a preview uses the reduced transparent bar, where back closes the
        // preview. HIGHLIGHTS shows the extra highlight buttons there; other tabs rebuild the
        // right button. Portrait and landscape without a preview show the menu button.
        if (!DeviceUtil.isPortrait(getActivity())) {
            if (mVideoControl.getVisibility() == View.VISIBLE) {
                mActionBar.setState(MalibuFitActionBar.State.LANDSCAPE_REDUCED_TRANSPARENT);
                if (mMyLibraryPager.getCurrentItem() == HIGHLIGHTS) {
                    mActionBar.showMoreRightBarButtons();
                } else {
                    refreshRightButton();
                }
                mActionBar.setBackButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            } else {
                mActionBar.showMenuButton();
                mActionBar.setState(MalibuFitActionBar.State.LANDSCAPE);
                refreshRightButton();
            }
        } else {
            mActionBar.showMenuButton();
            mActionBar.setState(MalibuFitActionBar.State.NORMAL);
            refreshRightButton();
        }
    }

    private void updateTimeline() {
        // Attaches the cached highlights to the previewed video. A short-lived thread posts a
        // message that mHandler handles 500 ms later, on the handler's looper, drawing the
        // markers. Every caller checks mCameraHighlights or has just set it.
        if (mPreviewVideo.getCurrentPlayableFile() instanceof Video) {
            Logger.debug(TAG, "Current playable is VideoFile set tags for it");
            final Video currentVideo = (Video) mPreviewVideo.getCurrentPlayableFile();
            currentVideo.setHighlights(
                new ArrayList<Highlight>(mCameraHighlights.getHighlightsForVideo(currentVideo)));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Message m = mHandler.obtainMessage(1, currentVideo);
                    mHandler.sendMessageDelayed(m, 500);
                }
            }).start();
        }
    }

    private void updateTagOnCamera(Highlight updatedTag) {
        // Logs the edit and sends the highlight with its new start and duration to the camera.
        BanditEventLogger.logHighlightEdited(updatedTag.getHighlightType());
        EventBus.getDefault().post(new UpdateHighlightCommand(updatedTag));
    }

    private void addSelectedHighlightsToMyStory(Playable... files) {
        // Logs each highlight as a multiselect add before adding them all.
        for (Playable file : files) {
            BanditEventLogger.logHighlightAddedToStory("Multiselect",
                ((Highlight) file).getHighlightType());
        }
        addHighlightToMyStory(files);
    }

    private void addHighlightToMyStory(Playable... files) {
        // Each highlight becomes a session item whose audio flag is the inverse of its mute flag.
        // The session is saved once after all are added, then the snackbar is shown.
        for (int i = 0; i < files.length; i++) {
            MyStorySessionItem item =
                mSession.createItem((Highlight) files[i], !files[i].isMuted());
            mSession.addHighlight(item);
        }

        MalibuSharedPreferences.setMyStorySession(mSession);
        showViewAddedHighlightInMyStorySnackbar();
    }

    private void removeHighlightFromMyStory(Highlight tagToRemove) {
        // Removes every occurrence of the highlight and saves the session.
        mSession.removeAllHighlights(tagToRemove);
        MalibuSharedPreferences.setMyStorySession(mSession);
    }

    private void downloadThumbnail(String fileHash, float offset) {
        // Marks a frame request as pending. The matching GetThumbnailEvent clears the mark.
        mThumbnailDownloadInProgress = true;
        EventBus.getDefault().post(new GetVideoThumbnailCommand(fileHash, offset));
    }

    private void startPreview(Playable... playableFiles) {
        // Only the first file's mute flag sets the sound for the whole list. A null first file
        // starts nothing. The edit view is hidden and the timeline shown, playing.
        Playable playable = playableFiles[0];
        if (playable != null) {
            setTimelineSoundEnabled(!playable.isMuted());
            mTimeLine.setPlay(true);
            mEditTagView.setVisibility(View.GONE);
            mTimeLine.setVisibility(View.VISIBLE);
            mPreviewVideo.preparePreview(playableFiles);
            mPreviewVideo.startPreview();
            mPreviewVideo.setVolumeEnabled(!playable.isMuted());
        }
    }

    private void setTimelineSoundEnabled(boolean enabled) {
        mTimeLine.setSound(enabled);
        mTimeLine.setSoundButtonEnabled(enabled);
    }

    private void pausePreview(boolean pausePreview) {
        // Records the pause state before the preview acts on it, so dismissal and restoration read
        // the same value.
        mIsPreviewPaused = pausePreview;
        mPreviewVideo.pausePreview(pausePreview);
    }

    public void stopPreview() {
        // Clears the pause flag and stops the preview. The preview stays prepared, unlike
        // releasePreview, which also releases it.
        mIsPreviewPaused = false;
        if (mPreviewVideo != null) {
            mPreviewVideo.stopPreview();
        }
    }

    public void releasePreview() {
        mIsPreviewPaused = false;
        if (mPreviewVideo != null) {
            mPreviewVideo.stopPreview();
            mPreviewVideo.releasePreview();
        }
    }

    private void setupSurfaceForScrubbing() {
        // Resuming the GL surface lets still frames from thumbnail events be drawn while playback
        // is stopped.
        mSurfaceView.onResume();
    }

    private void showPlayback() {
        // When the preview is hidden, the pager slides down by the preview's height. Then the
        // preview appears, the action bar and My Story badge are refreshed, the pager is placed
        // below the preview, and timeline markers are drawn or content is requested. In landscape
        // the menus are disabled immediately.
        if (mVideoControl.getVisibility() != View.VISIBLE) {
            mMyLibraryPager.animate().translationY(mVideoControl.getHeight()).withEndAction(
                new Runnable() {
                    @Override
                    public void run() {
                        mVideoControl.setVisibility(View.VISIBLE);
                        updateActionBar();
                        mActionBar.enabledRightBarButton(true);
                        if (mMyStoryButtonOnPreview != null) {
                            mMyStoryButtonOnPreview
                                .setBadgeNumber(mSession.getMyStoryItemList().size());
                        }
                        setLibraryPagerBelowPreview();
                        if (mCameraHighlights != null) {
                            updateTimeline();
                        } else {
                            EventBus.getDefault().post(new GetCameraContentCommand());
                        }
                    }
                }
            );
        }
        if (!DeviceUtil.isPortrait(getActivity())) {
            enableFilterMenu(false);
            enableMenu(false);
        }
    }

    public void stopAndClosePreview(boolean animate) {
        // A running slide is cancelled first so its end action cannot reopen the preview.
        mMyLibraryPager.animate().cancel();
        if (DeviceUtil.isPortrait(getActivity())) {
            if (animate) {
                // In portrait the pager's layout rule moves it back under the tab bar. When
                // animated, a one-shot pre-draw listener offsets it by the jump and slides it to
                // 0: an old top of 600 and a new top of 120 start it at 480.
                final int previousPosition = mMyLibraryPager.getTop();
                mMyLibraryPager.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            mMyLibraryPager.getViewTreeObserver().removeOnPreDrawListener(this);
                            mMyLibraryPager
                                .setTranslationY(previousPosition - mMyLibraryPager.getTop());
                            mMyLibraryPager.animate().translationY(0);
                            return true;
                        }
                    }
                );
            } else {
                mMyLibraryPager.setTranslationY(0);
            }
            RelativeLayout.LayoutParams lp =
                (RelativeLayout.LayoutParams) mMyLibraryPager.getLayoutParams();
            lp.addRule(RelativeLayout.BELOW, R.id.appbar_tabbar);
            mMyLibraryPager.setLayoutParams(lp);
            stopPreviewAndCleanupUI();
        } else {
            // In landscape the menus are enabled again, and the cleanup waits for the slide back
            // to finish when animating.
            enableFilterMenu(true);
            enableMenu(true);
            if (animate) {
                mMyLibraryPager.animate().translationY(0).withEndAction(
                    new Runnable() {
                        @Override
                        public void run() {
                            stopPreviewAndCleanupUI();
                        }
                    }
                );
            } else {
                mMyLibraryPager.setTranslationY(0);
                stopPreviewAndCleanupUI();
            }
        }
    }

    private void stopPreviewAndCleanupUI() {
        // Hides the preview and forgets the saved playlist and photo URL so no restoration
        // happens. The action bar is refreshed, playback stops and the list overlay is cleared.
        mVideoControl.setVisibility(View.GONE);
        mPlayableFiles = null;
        mCurrentImageUrl = null;
        updateActionBar();
        stopPreview();
        resetPreviewOverlayForCurrentTab(mMyLibraryPager.getCurrentItem());
    }

    private void setLibraryPagerBelowPreview() {
        // In portrait the pager is re-anchored below the preview by a layout rule. In landscape it
        // is moved down by the preview's height instead.
        if (DeviceUtil.isPortrait(getActivity())) {
            RelativeLayout.LayoutParams lp =
                (RelativeLayout.LayoutParams) mMyLibraryPager.getLayoutParams();
            lp.addRule(RelativeLayout.BELOW, R.id.viewfinder_content);
            mMyLibraryPager.setLayoutParams(lp);
            mMyLibraryPager.setTranslationY(0);
        } else {
            mMyLibraryPager.setTranslationY(mVideoControl.getHeight());
        }
    }

    private void animateCapture() {
        // Flash effect: alpha goes from 0 to 0.33 in 100 ms, then to 1 in another 100 ms, after
        // which the view is hidden again.
        AnimatorSet animSet = new AnimatorSet();
        mCaptureView.setVisibility(View.VISIBLE);
        mCaptureView.setAlpha(0);
        ObjectAnimator firstAnimatePhase =
            ObjectAnimator.ofFloat(mCaptureView, "alpha", 0f, 0.33f);
        firstAnimatePhase.setDuration(100);
        ObjectAnimator secondAnimatePhase =
            ObjectAnimator.ofFloat(mCaptureView, "alpha", 0.33f, 1f);
        secondAnimatePhase.setDuration(100);
        animSet.playSequentially(firstAnimatePhase, secondAnimatePhase);
        animSet.setStartDelay(1);
        animSet.start();
        animSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mCaptureView.setVisibility(View.GONE);
            }
        });
    }

    public int getSelectedTabIndex() {
        return mSelectedTabIndex;
    }

    @Override
    public void onDestroyView() {
        Logger.debug(TAG, "Destroying view");
        // Listeners and list adapters are dropped with the view, but the adapters themselves are
        // kept and re-attached by restoreLibraryRecyclersContent. Pending timeline messages are
        // removed.
        if (mHighlightButtonPortrait != null) {
            mHighlightButtonPortrait.setOnClickListener(null);
        }
        if (mPhotoSnapshotButtonPortrait != null) {
            mPhotoSnapshotButtonPortrait.setOnClickListener(null);
        }
        if (mMyStoryButtonOnPreview != null) {
            mMyStoryButtonOnPreview.setOnClickListener(null);
        }
        if (mVideosRecyclerView != null) {
            mVideosRecyclerView.setAdapter(null);
        }
        if (mHighlightsRecyclerView != null) {
            mHighlightsRecyclerView.setAdapter(null);
        }
        if (mPhotosRecyclerView != null) {
            mPhotosRecyclerView.setAdapter(null);
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
        Logger.debug(TAG, "View destroyed");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A header row closes the drawer. Any other row toggles the filter keyed by its view id,
        // refilters the current tab, and updates the empty view, sections and filter button.
        if (isFilterHeader(view.getId())) {
            closeFilterMenu();
        } else {
            MyLibraryAdapter libraryAdapter = getValidLibraryAdapter(mSelectedTabIndex);
            if (libraryAdapter != null) {
                libraryAdapter.addSelectedFilterItem(view.getId(), view.isActivated());
                libraryAdapter.applyFilter();
                setEmptyViewContent(mSelectedTabIndex, isFilterSelected());
                updateSections(mSelectedTabIndex);
                setFilterButtonSelected(isFilterSelected());
            }
        }
    }

    private void loadFilterChoices() {
        // With no saved filter items, every drawer row is selected. Otherwise each non-header item
        // is selected unless its saved entry is false, which also lights the filter button. Drawer
        // rows are addressed at i + 1, one past the adapter index.
        int endLoop = getBaseActivity().getFilterMenuListCount();
        SparseBooleanArray selectedFilterItems = null;
        if (getValidLibraryAdapter(mSelectedTabIndex) != null) {
            selectedFilterItems = getValidLibraryAdapter(mSelectedTabIndex).getSelectedFilterItems();
        }
        setFilterButtonSelected(false);
        if (selectedFilterItems == null || selectedFilterItems.size() == 0) {
            for (int i = 0; i < endLoop; i++) {
                getBaseActivity().setFilterItemSelected(i, true);
            }
        } else {
            getBaseActivity().deselectFilterItems();
            for (int i = 0; i < mDrawerFilterListAdapter.getCount(); i++) {
                int itemId = ((DrawerListModel) mDrawerFilterListAdapter.getItem(i)).getId();
                if (!isFilterHeader(itemId)) {
                    if (selectedFilterItems.indexOfKey(itemId) >= 0) {
                        if (!selectedFilterItems.get(itemId)) {
                            getBaseActivity().setFilterItemSelected(i + 1, false);
                            setFilterButtonSelected(true);
                        } else {
                            getBaseActivity().setFilterItemSelected(i + 1, true);
                        }
                    } else {
                        getBaseActivity().setFilterItemSelected(i + 1, true);
                    }
                }
            }
        }
    }

    private boolean isFilterSelected() {
        // A filter counts as active when any saved entry is false, meaning some item type is
        // switched off.
        boolean isSelected = false;
        if (getValidLibraryAdapter(mSelectedTabIndex) != null) {
            SparseBooleanArray selectedFilterItems =
                getValidLibraryAdapter(mSelectedTabIndex).getSelectedFilterItems();
            for (int i = 0; i < selectedFilterItems.size(); i++) {
                int key = selectedFilterItems.keyAt(i);
                if (!selectedFilterItems.get(key)) {
                    isSelected = true;
                    break;
                }
            }
        }
        return isSelected;
    }

    private void inflateFilterMenuForCurrentTab() {
        // Sets the current tab's filter menu before loading choices, so the choices are loaded
        // against that menu.
        mDrawerFilterListAdapter.setMenuList(getValidFilterMenuId());
        loadFilterChoices();
    }

    private void enableFilterMenu(boolean isEnabled) {
        getBaseActivity().setFilterMenuEnabled(isEnabled);
    }

    private void enableMenu(boolean isEnabled) {
        getBaseActivity().setMenuEnabled(isEnabled);
    }

    private boolean isFilterHeader(int id) {
        // Section and menu headers are not filters; clicking one closes the drawer.
        return id == R.id.highlights_modes_section || id == R.id.photo_modes_section ||
            id == R.id.video_modes_section || id == R.id.filter_menu_header;
    }

    private void setFilterButtonSelected(boolean isSelected) {
        // Sets the green filter background before the selected state so the highlight look is
        // never left on a filter button.
        mActionBar.setRightBarButtonBackground(getResources().getDrawable(R.drawable.selector_btn_round_green));
        mActionBar.setRightBarButtonSelected(isSelected);
    }

    private boolean isFilterMenuOpen() {
        return getBaseActivity().isFilterMenuOpened();
    }

    private void closeFilterMenu() {
        getBaseActivity().closeFilterMenu();
    }

    private void openFilterMenu() {
        getBaseActivity().openFilterMenu();
    }

    public void onFilterMenuOpened() {
        // When the drawer opens, a visible preview closes with animation.
        if (mVideoControl.getVisibility() == View.VISIBLE) {
            stopAndClosePreview(true);
        }
    }

    public void onFilterMenuClosed() {
        // do nothing
    }

    private MyLibraryAdapter getValidLibraryAdapter(int tabPosition) {
        // Maps a tab index to its adapter. Any other index gives null, and so does a tab whose
        // data has not arrived yet.
        return tabPosition == PHOTOS ? mPhotosAdapter :
            tabPosition == HIGHLIGHTS ? mHighlightsAdapter :
                tabPosition == ORIGINALS ? mVideosAdapter :
                    null;
    }

    private void resetPreviewOverlayForCurrentTab(int tabPosition) {
        // Clears the preview mark on the tab's list when its adapter exists.
        if (getValidLibraryAdapter(tabPosition) != null) {
            getValidLibraryAdapter(tabPosition).resetPreviewOverlay();
        }
    }

    private SectionedMyLibraryAdapter getValidSectionedLibraryAdapter(int tabPosition) {
        // Maps a tab index to its sectioned wrapper, with null in the same cases as the adapter.
        return tabPosition == PHOTOS ? mSectionedPhotosAdapter :
            tabPosition == HIGHLIGHTS ? mSectionedHighlightsAdapter :
                tabPosition == ORIGINALS ? mSectionedVideosAdapter :
                    null;
    }

    private int getValidFilterMenuId() {
        // Any tab other than HIGHLIGHTS and PHOTOS falls back to the video filter menu.
        return mSelectedTabIndex == HIGHLIGHTS ? R.menu.filter_menu_highlights :
            mSelectedTabIndex == PHOTOS ? R.menu.filter_menu_photo :
                R.menu.filter_menu_video;
    }

    private void setEmptyViewContent(int tabIndex, boolean isFilterSelected) {
        // An active filter shows the filter icon with tab-specific filter texts. Without a filter
        // each tab shows its own icon and texts, and anything other than HIGHLIGHTS and PHOTOS is
        // treated as videos.
        int icon;
        int upperText;
        int lowerText;
        if (isFilterSelected) {
            icon = R.drawable.graphic_emptystate_filter;
            if (tabIndex == HIGHLIGHTS) {
                upperText = R.string.library_empty_highlights_for_filter_description_1;
                lowerText = R.string.library_empty_highlights_for_filter_description_2;
            } else if (tabIndex == PHOTOS) {
                upperText = R.string.library_empty_photos_for_filter_description_1;
                lowerText = R.string.library_empty_photos_for_filter_description_2;
            } else {
                upperText = R.string.library_empty_originals_for_filter_description_1;
                lowerText = R.string.library_empty_originals_for_filter_description_2;
            }
        } else {
            if (tabIndex == HIGHLIGHTS) {
                icon = R.drawable.ic_library_emptystate_highlights;
                upperText = R.string.library_empty_highlights_description_1;
                lowerText = R.string.library_empty_highlights_description_2;
            } else if (tabIndex == PHOTOS) {
                icon = R.drawable.ic_library_emptystate_photos;
                upperText = R.string.library_empty_photos_description_1;
                lowerText = R.string.library_empty_photos_description_2;
            } else {
                //default empty recycler view
                icon = R.drawable.ic_library_emptystate_videos;
                upperText = R.string.library_empty_originals_description_1;
                lowerText = R.string.library_empty_originals_description_2;
            }
        }
        MyLibraryCollectionView validRecyclerView = getValidRecyclerView(tabIndex);
        if (validRecyclerView != null) {
            validRecyclerView.setEmptyViewMessage(getResources().getString(upperText),
                getResources().getString(lowerText));
            validRecyclerView.setEmptyViewIcon(icon);
        }
    }

    private MyLibraryCollectionView getValidRecyclerView(int tabPosition) {
        // Maps a tab index to its list, or null for any other index.
        return tabPosition == HIGHLIGHTS ? mHighlightsRecyclerView :
            tabPosition == PHOTOS ? mPhotosRecyclerView :
                tabPosition == ORIGINALS ? mVideosRecyclerView :
                    null;
    }

    private synchronized void updateSections(int tabPosition) {
        // Walks the filtered items in order and starts a section whenever the heading changes.
        // Items dated today, today and yesterday give sections at 0 and 2. The same heading
        // appearing again after another one starts a second section.
        if (getValidLibraryAdapter(tabPosition) != null) {
            String sectionType = "";
            List<SectionedMyLibraryAdapter.Section> sections = new ArrayList<>();
            int listSize = getValidLibraryAdapter(tabPosition).getFilteredData().size();
            for (int i = 0; i < listSize; i++) {
                DateTime dateTime =
                    new DateTime(((CameraFile) getValidLibraryAdapter(tabPosition).getFilteredData()
                        .get(i)).getDateCreated());
                String currentSectionType = getSectionName(dateTime, new Date());
                if (!currentSectionType.equals(sectionType)) {
                    sectionType = currentSectionType;
                    sections.add(new SectionedMyLibraryAdapter.Section(i, sectionType));
                }
            }

            if (getValidSectionedLibraryAdapter(tabPosition) != null) {
                getValidSectionedLibraryAdapter(tabPosition).setSections(sections);
            }
        }
    }

    private void showUndoDeletedHighlightSnackbar(
        final ArrayList<Highlight> highlightsForDeletion) {
        // Undo clears the callback so dismissing the snackbar does not send the delete, clears the
        // flag and refetches content to restore the items. An ordinary dismissal sends
        // DeleteHighlightsCommand for the whole list.
        MalibuSnackbar.make(getView(), getActivity())
            .setMessageText(getResources().getString(R.string
                .snackbar_message_highlight_deleted))
            .setActionText(getResources().getString(R.string
                .snackbar_action_undo))
            .setMalibuSnackbarOnClickListener(new MalibuSnackbar.MalibuSnackbarOnClickListener() {
                @Override
                public void onClick(View v, MalibuSnackbar malibuSnackbar) {
                    malibuSnackbar.setMalibuSnackbarCallback(null);
                    mIsSnackBarShown = false;
                    EventBus.getDefault().post(new GetCameraContentCommand());
                }
            })
            .setMalibuSnackbarCallback(new MalibuSnackbar.MalibuSnackbarCallback() {
                @Override
                public void onDismissed() {
                    mIsSnackBarShown = false;
                    EventBus.getDefault()
                        .post(new DeleteHighlightsCommand(highlightsForDeletion));
                }

                @Override
                public void onShown() {
                    // The flag makes CameraHighlights events wait until the snackbar is gone.
                    mIsSnackBarShown = true;
                }
            })
            .show();
    }

    private void showViewAddedHighlightInMyStorySnackbar() {
        // Confirms the addition, and its View action opens My Story while an activity is attached.
        MalibuSnackbar.make(getView(), getActivity())
            .setMessageText(getResources().getString(R.string
                .snackbar_message_highlight_added_to_my_story))
            .setActionText(getResources().getString(R.string
                .snackbar_action_view))
            .setMalibuSnackbarOnClickListener(new MalibuSnackbar.MalibuSnackbarOnClickListener() {
                @Override
                public void onClick(View v, MalibuSnackbar malibuSnackbar) {
                    if (getBaseActivity() != null) {
                        openMyStory();
                    }
                }
            })
            .show();
    }

    private void showPhotoCapturedSnackbar() {
        // Shown after a frame has been saved to the gallery.
        MalibuSnackbar.make(getView(), getActivity())
            .setMessageText(getResources().getString(R.string
                .snackbar_message_photo_captured)).show();
    }

    private void openMyStory() {
        // The preview is closed without animation before switching the menu to My Story.
        stopAndClosePreview(false);
        getBaseActivity().selectMenuItem(R.id.application_menu_my_story);
    }

    @Override
    public void onConnect() {
        // On connect, all three lists show loading and both content requests go out. Any preview
        // is released and downloads still running are cancelled.
        super.onConnect();
        mVideosRecyclerView.setState(MyLibraryCollectionView.State.LOADING);
        mHighlightsRecyclerView.setState(MyLibraryCollectionView.State.LOADING);
        mPhotosRecyclerView.setState(MyLibraryCollectionView.State.LOADING);
        EventBus.getDefault().post(new GetCameraContentCommand());
        EventBus.getDefault().post(new GetCameraPhotosCommand());
        if (mPreviewVideo != null) {
            mPreviewVideo.releasePreview();
        }
        EventBus.getDefault().post(new CancelDownloadEvent());
    }

    @Override
    public void onDisconnect() {
        // On disconnect, the preview is released and downloads are cancelled. The lists keep their
        // content.
        super.onDisconnect();
        if (mPreviewVideo != null) {
            mPreviewVideo.releasePreview();
        }
        EventBus.getDefault().post(new CancelDownloadEvent());
    }

    /**
     * Delete confirmation for images. It copies the list and holds the fragment weakly, so a gone
     * fragment only skips ending select mode.
     */
    private static class OnDeleteListener implements
        DeleteDialogFragment.OnDeleteConfirmationListener {
        private final WeakReference<MyLibraryFragment> mFragment;
        private final List<Image> mImageList;

        public OnDeleteListener(MyLibraryFragment myLibraryFragment, List<Image> imageList) {
            mFragment = new WeakReference<>(myLibraryFragment);
            mImageList = new ArrayList<>(imageList);
        }

        @Override
        public void onConfirmDelete() {
            // The delete is posted first. Select mode ends only if the fragment still exists and
            // its options bar is visible.
            EventBus.getDefault().post(new DeleteImagesCommand(mImageList));
            if (mFragment.get() != null && mFragment.get().isOptionsBarVisible()) {
                mFragment.get().dismissSelectMode();
            }
        }

        @Override
        public void onCancel() {
        }
    }

    /**
     * Created with the no-argument Handler constructor, so it uses the looper of the thread that
     * constructs the fragment. It draws markers only if a preview is still visible for the same
     * video as the message, matched by playable id; the message code is not checked.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mPreviewVideo != null && mPreviewVideo.getCurrentPlayableFile() != null &&
                mVideoControl.getVisibility() == View.VISIBLE) {
                Video currentVideo = (Video) mPreviewVideo.getCurrentPlayableFile();
                if (((Video) msg.obj).getPlayableId().equals(currentVideo.getPlayableId())) {
                    mTimeLine.clear();
                    if (currentVideo.getHighlights() != null) {
                        for (Highlight tag : currentVideo.getHighlights()) {
                            mTimeLine.tag(TagConverter.toTagModel(tag));
                        }
                    }
                }
            }
        }
    };

    /**
     * Closes the preview on a fling that is faster than 1000 vertically, longer than 100 and
     * upward, meaning the start Y is below the end Y on screen.
     */
    private class SwipeUpGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX,
                               float velocityY) {
            boolean b = false;
            float distance = Math.abs(event1.getY() - event2.getY());
            if (Math.abs(velocityY) > 1000.0F
                && Math.abs(distance) > 100.0F
                && event1.getY() > event2.getY()) {
                Logger.debug(TAG, "Stopping and closing playback on swipe up.");
                stopAndClosePreview(true);
                b = true;
            }
            return b;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A single tap is handed to VideoControl before default handling.
            mVideoControl.onSingleTouch();
            return super.onSingleTapUp(e);
        }
    }

    private View.OnClickListener mOnPlayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The toggle runs first, so isPlayed gives the new state. Playing resumes an active
            // preview. Otherwise ORIGINALS seeks to the tag's start and length in seconds and
            // HIGHLIGHTS restarts the highlight. Stopping pauses.
            mEditTagView.togglePlay();
            if (mEditTagView.isPlayed()) {
                if (mCurrentlyEditedTagModel != null) {
                    if (mPreviewVideo.isPreviewActive()) {
                        pausePreview(false);
                    } else {
                        if (mSelectedTabIndex == ORIGINALS) {

                            float updatedBeginOffset = mCurrentlyEditedTagModel
                                .getUpdatedBeginOffset();
                            float updatedLength = mCurrentlyEditedTagModel.getUpdatedLength();

                            mPreviewVideo.seekPreview(
                                updatedBeginOffset < 0 ? mCurrentlyEditedTagModel.getStart() :
                                    updatedBeginOffset,
                                updatedLength < 0 ? mCurrentlyEditedTagModel.getLength() :
                                    updatedLength);
                        } else if (mSelectedTabIndex == HIGHLIGHTS) {
                            mPreviewVideo.startPreview();
                        }
                    }
                }
            } else {
                pausePreview(true);
            }
        }
    };

    private Target mTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // The loaded photo is drawn on the resumed surface and the preview area opens.
            // Failures and placeholders are ignored.
            mSurfaceView.onResume();
            mPreviewVideo.showBitmap(bitmap);
            showPlayback();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    private final AbstractVideoGLSurfaceView.OnViewfinderChangedListener
        mOnViewfinderChangedListener = new AbstractVideoGLSurfaceView.OnViewfinderChangedListener() {
        @Override
        public void onViewfinderResize(float newAspectRatio) {
            // After a viewfinder resize, showPlayback waits for the next layout so it can use the
            // preview's measured height.
            mVideoControl.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mVideoControl.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        showPlayback();
                    }
                });
        }
    };
}
