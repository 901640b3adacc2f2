/*
 * Shows the images of one photo burst or continuous-shot group in a grid where items can be
 * selected, with a preview pane above the grid that opens on tap. The image list arrives as JSON
 * in the launching intent, or in the saved state after recreation. It is parsed into Image objects
 * and handed to the library adapter. Adapter callbacks drive the preview and single-item share and
 * delete, and the options bar drives download and delete of the selection while select mode is on.
 * Downloads and deletes are posted on the EventBus, and download progress comes back through the
 * onEventMainThread handlers, which share one download dialog.
 */
package com.obsatro.malibu.gui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.obsatro.camera.api.command.DeleteImagesCommand;
import com.obsatro.camera.api.download.events.CancelDownloadEvent;
import com.obsatro.camera.api.download.events.DownloadCameraFilesEvent;
import com.obsatro.camera.api.download.events.DownloadTaskCompleteEvent;
import com.obsatro.camera.api.download.events.FileDownloadPercentageEvent;
import com.obsatro.camera.api.download.events.TotalDownloadEvent;
import com.obsatro.camera.api.model.CameraFile;
import com.obsatro.camera.api.model.Image;
import com.obsatro.camera.util.CameraApiUtil;
import com.obsatro.camera.util.ImageLoader;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.R;
import com.obsatro.malibu.analytics.BanditEventLogger;
import com.obsatro.malibu.gui.adapter.MyLibraryAdapter;
import com.obsatro.malibu.gui.adapter.MyLibraryLayoutManager;
import com.obsatro.malibu.gui.adapter.listener.OnLibraryItemActionListener;
import com.obsatro.malibu.gui.dialog.DeleteDialogFragment;
import com.obsatro.malibu.gui.dialog.DownloadDialogFragment;
import com.obsatro.malibu.viewkit.MalibuFitActionBar;
import com.obsatro.malibu.viewkit.library.LibraryItemType;
import com.obsatro.malibu.viewkit.library.LibraryOptionsBar;
import com.obsatro.malibu.viewkit.library.MyLibraryCollectionView;
import com.obsatro.util.DeviceUtil;
import com.obsatro.util.PermissionsHelper;
import com.obsatro.util.ShareHelper;

import de.greenrobot.event.EventBus;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Displays Photobursts or images grouped as continuous.
 */
public class PhotoClusterDetailsActivity extends SlideInOutActivity implements MyLibraryAdapter.SelectModeActivatedListener {

    /**
     * Result extra that a confirmed delete sets to true only when it removed every image still
     * held here, and to false otherwise.
     */
    public static final String EXTRA_RESULT_DELETE = "com.obsatro.malibu.key.IS_WITH_ANIMATION";

    private static final String TAG = "PhotoClusterDetailsActivity";

    /**
     * Saved-state keys for the select-mode flag and for the JSON of the images that remain, so
     * deletions survive recreation.
     */
    private static final String SELECT_MODE_ACTIVE = "com.obsatro.malibu.key.SELECT_MODE_ACTIVE";
    private static final String PHOTOS_LIST = "com.obsatro.malibu.key.PHOTOS_LIST";
    /**
     * Subtitle prefix shown when a new item starts downloading, before any percentage event for it
     * has arrived.
     */
    private static final String ZERO_PERCENT = "0% ";

    /**
     * Intent extras: a JSON array of Image, and the cluster type, which defaults to PHOTO_BURST
     * when absent.
     */
    public static final String PHOTO_CLUSTER_IMAGE_LIST_KEY = "com.obsatro.malibu.PHOTO_CLUSTER_IMAGE_LIST_KEY";
    public static final String PHOTO_CLUSTER_TYPE_KEY = "com.obsatro.malibu.PHOTO_CLUSTER_TYPE_KEY";

    /**
     * Handles screen rotation.
     */
    private boolean mIsSelectModeActive;

    /**
     * Source-retained marker annotation for the cluster type constants; nothing of it is kept at
     * run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ClusterType {
    }

    /**
     * Values for PHOTO_CLUSTER_TYPE_KEY; any value other than PHOTO_BURST gets the continuous
     * title.
     */
    public static final int PHOTO_BURST = 0;
    public static final int PHOTO_CONTINUOUS = 1;

    /**
     * List containing images in the burst or continuous mode.
     */
    private ArrayList<Image> mImage;

    /**
     * Options bar for confirming photo delete or sharing actions.
     */
    private LibraryOptionsBar mLibraryOptionsBar;

    /**
     * Download dialog fragment.
     */
    private DownloadDialogFragment mDownloadDialog;

    /**
     * Delete confirmation dialog fragment.
     */
    private DeleteDialogFragment mDeleteDialogFragment;

    /**
     * Title based on the cluster type.
     */
    private String mActivityTitle;

    /**
     * Request code sent with the storage permission dialog; onRequestPermissionsResult ignores
     * results carrying any other code.
     */
    private static final int PERMISSION_REQUEST = 123123;
    /**
     * Index into the items_per_row integer array that picks the grid's column count for photos.
     */
    private static final int PHOTOS = 1;
    private MyLibraryAdapter mPhotosAdapter;
    private MyLibraryCollectionView mPhotosRecyclerView;
    private ImageView mPreviewImageView;

    /**
     * Receives every touch on the preview so that SwipeUpGestureListener can close the preview on
     * an upward fling.
     */
    private GestureDetector mDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String photoburstImageList;
        // Saved state takes precedence over the intent so the list reflects deletions made before
        // recreation, while the cluster type is always read from the intent.
        if (savedInstanceState != null) {
            photoburstImageList = savedInstanceState.getString(PHOTOS_LIST);
        } else {
            photoburstImageList = getIntent().getStringExtra(PHOTO_CLUSTER_IMAGE_LIST_KEY);
        }

        int clusterType = getIntent().getIntExtra(PHOTO_CLUSTER_TYPE_KEY, PHOTO_BURST);
        if (clusterType == PHOTO_BURST) {
            mActivityTitle = getResources().getString(R.string.photoburst_activity_title);
        } else {
            mActivityTitle = getResources().getString(R.string.filter_menu_photo_continuos_item);
        }

        Logger.debug(TAG, photoburstImageList);

        // The anonymous TypeToken keeps the generic ArrayList<Image> type, which a plain class
        // literal would lose to erasure.
        Type imageType = new TypeToken<ArrayList<Image>>() {
        }.getType();
        mImage = CameraApiUtil.getDateHandlingGson().fromJson(photoburstImageList, imageType);

        // initViews must run after mActivityTitle and mImage are set, since it uses the title for
        // the action bar and passes mImage to the adapter.
        initViews();
        if (savedInstanceState != null) {
            Logger.info(TAG, "SavedInstanceState : " + savedInstanceState.toString());
            mIsSelectModeActive = savedInstanceState.getBoolean(SELECT_MODE_ACTIVE, false);

            // Select mode is re-entered only after initViews has created the grid and options bar
            // that enterSelectMode toggles.
            if (mIsSelectModeActive) {
                enterSelectMode();
            }
        }
    }

    /**
     * Hide download dialog.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // A later TotalDownloadEvent or percentage event shows the dialog again, so an active
        // download reappears after resume.
        if (mDownloadDialog != null) {
            mDownloadDialog.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the current list, minus any confirmed deletions, as JSON for onCreate to rebuild.
        outState.putBoolean(SELECT_MODE_ACTIVE, mIsSelectModeActive);
        outState.putString(PHOTOS_LIST, new Gson().toJson(mImage));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first denied permission is handled, because the loop stops at it.
        if (requestCode == PERMISSION_REQUEST) {
            for (int i = 0; i < permissions.length; ++i) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    onPermissionDenied(permissions[i]);
                    break;
                }
            }
        }
    }

    // If no rationale should be shown: when the permission was already marked as "Never ask again",
    // take the user to the app settings; otherwise mark it. Then log the denial.
    private void onPermissionDenied(String permission) {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            if (PermissionsHelper.isPermissionDeniedNeverAskAgain(permission)) {
                PermissionsHelper.showAppDetailsScreen(this);
                return;
            } else {
                PermissionsHelper.setPermissionDeniedNeverAskAgain(permission, true);
            }
        }
        // Reached on every denial except the one that opens the settings screen and returns early.
        BanditEventLogger.logPermissionDenied(permission, TAG);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_photoburst_details;
    }

    private void initViews() {
        mActionBar.showBackButton();
        mActionBar.setBackButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mActionBar.setTitle(mActivityTitle);
        // Inflated without a parent because the action bar hosts it as its context menu view
        // further down.
        mLibraryOptionsBar = (LibraryOptionsBar) LayoutInflater.from(this)
                .inflate(R.layout.library_options_bar, null);
        mLibraryOptionsBar.setOnOptionsBarClosedListener(new LibraryOptionsBar.OnOptionsBarClosedListener() {
            @Override
            public void onOptionsBarClosed() {
                // Closing the bar leaves select mode and resets the shown count to zero, so the
                // next selection starts from an empty counter.
                exitSelectMode();
                if (mLibraryOptionsBar != null) {
                    mLibraryOptionsBar.updateSelectedItemsNumber(0);
                }
            }
        });
        mLibraryOptionsBar.setOnActionConfirmedListener(new LibraryOptionsBar.OnActionConfirmedListener() {
            @Override
            public void onFirstButtonAction() {
                // setOptionsBar hides the first button, so this handler only logs.
                Logger.info(TAG, "Add to my Story");
            }

            @Override
            public void onSecondButtonAction() {
                // Downloading needs write access; without it the permission dialog opens and the
                // selection is kept, so the user can tap again after granting.
                if (PermissionsHelper.isPermissionGranted(PhotoClusterDetailsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ArrayList<CameraFile> selectedCameraItems = mPhotosAdapter.getSelectedItemList();
                    if (selectedCameraItems != null && !selectedCameraItems.isEmpty()) {
                        // One event carries all selected files, and progress returns through the
                        // onEventMainThread handlers. Select mode is left only when something was
                        // posted.
                        EventBus.getDefault().post(new DownloadCameraFilesEvent(
                                selectedCameraItems.toArray(new CameraFile[selectedCameraItems.size()])));
                        exitSelectMode();
                    }
                } else {
                    PermissionsHelper.showPermissionsDialog(PhotoClusterDetailsActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST);
                }
            }

            @Override
            public void onThirdButtonAction() {
                Logger.info(TAG, "Delete");
                // Nothing happens on an empty selection; otherwise confirmation goes through
                // showDeleteDialog.
                ArrayList<CameraFile> selectedItems = mPhotosAdapter.getSelectedItemList();
                if (selectedItems != null && selectedItems.size() > 0) {
                    showDeleteDialog(selectedItems);
                }
            }
        });

        // One dialog instance is reused; each showDeleteDialog call replaces its message, title
        // and listener before showing it.
        mDeleteDialogFragment = new DeleteDialogFragment();

        mActionBar.setContextMenuView(mLibraryOptionsBar);

        mPreviewImageView = (ImageView) findViewById(R.id.preview_image_view);
        mDetector = new GestureDetector(this, new SwipeUpGestureListener());
        // The listener always consumes the event so the detector sees the whole down, move and up
        // sequence it needs to recognise a fling.
        mPreviewImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mDetector.onTouchEvent(event);
                return true;
            }
        });

        mPhotosRecyclerView = (MyLibraryCollectionView) findViewById(R.id.photo_recycler_view);
        mPhotosRecyclerView.setState(MyLibraryCollectionView.State.CONTENT);
        // With PHOTOS = 1 the column count is the second entry of items_per_row.
        int[] rows = getResources().getIntArray(R.array.items_per_row);
        mPhotosRecyclerView.setLayoutManager(new MyLibraryLayoutManager(this, rows[PHOTOS]));
        mPhotosAdapter = new MyLibraryAdapter<CameraFile>(this, LibraryItemType.PHOTO);
        mPhotosAdapter.setOnLibraryItemActionListener(mOnLibraryItemActionListener);
        mPhotosAdapter.setSelectionModeListener(this);
        mPhotosAdapter.setSelectionChangedListener(mImagesSelectionChangedListener);
        mPhotosRecyclerView.setAdapter(mPhotosAdapter);

        mPhotosAdapter.setData(mImage);
        mPhotosAdapter.notifyDataSetChanged();

        // setOptionsBar relies on the adapter and the options bar that were created above.
        setOptionsBar();
    }

    /**
     * Show Delete Confirmation dialog.
     *
     * @param cameraFiles The list of {@link CameraFile} items to be deleted
     */
    private void showDeleteDialog(final ArrayList<CameraFile> cameraFiles) {
        if (cameraFiles == null || cameraFiles.isEmpty()) {
            return;
        }

        String alertMessage;
        // One file gets the singular message and title; three files get the plural message
        // formatted with 3.
        if (cameraFiles.size() == 1) {
            alertMessage = getResources().getString(R.string.alert_delete_photo_message);
        } else {
            alertMessage = String.format(
                    getResources().getString(R.string.alert_delete_photos_message), cameraFiles.size());
        }

        mDeleteDialogFragment.setAlertMessage(alertMessage);
        mDeleteDialogFragment.setTitle((cameraFiles.size() == 1) ? R.string.alert_delete_photo_title
                : R.string.alert_delete_photos_title);
        mDeleteDialogFragment.setOnDeleteConfirmationListener(new DeleteDialogFragment.OnDeleteConfirmationListener() {
            @Override
            public void onConfirmDelete() {
                // Each file is taken out of the adapter and cast to Image for the delete command,
                // which relies on the adapter holding the Image list from mImage.
                ArrayList<Image> imageList = new ArrayList<>();
                for (CameraFile cameraFile : cameraFiles) {
                    mPhotosAdapter.notifyItemRemoved(cameraFile);
                    imageList.add((Image) cameraFile);
                }

                // The delete is posted on the EventBus; the local list and the activity result are
                // updated at once, without waiting for any reply.
                EventBus.getDefault().post(new DeleteImagesCommand(imageList));
                Intent databackIntent = new Intent();
                boolean isDeleteWithAnimation = false;
                // Sizes are compared before removeAll: deleting all 5 of 5 images sets the flag to
                // true, deleting 2 of 5 leaves it false.
                if (imageList.size() == mImage.size()) {
                    isDeleteWithAnimation = true;
                }
                databackIntent.putExtra(EXTRA_RESULT_DELETE, isDeleteWithAnimation);
                setResult(Activity.RESULT_OK, databackIntent);
                // Trimming mImage keeps the saved-state JSON in step with what is still on screen.
                mImage.removeAll(imageList);
                // Select mode is left only when the options bar is showing, which covers deletes
                // started from the bar.
                if (isOptionsBarVisible()) {
                    exitSelectMode();
                }
            }

            @Override
            public void onCancel() {
                // No-op
            }
        });
        mDeleteDialogFragment.show(getSupportFragmentManager(), DeleteDialogFragment.class.getSimpleName());
    }

    private void exitSelectMode() {
        // Clears the flag that onSaveInstanceState keeps, turns off selection in the grid and
        // hides the options bar.
        mIsSelectModeActive = false;
        mPhotosRecyclerView.setSelectEnabled(false);
        mActionBar.hideContextMenuView();
    }

    private void enterSelectMode() {
        // Sets the flag that onSaveInstanceState keeps, turns on selection in the grid and shows
        // the options bar in the action bar.
        mIsSelectModeActive = true;
        mPhotosRecyclerView.setSelectEnabled(true);
        mActionBar.showContextMenuView();
    }

    private boolean isOptionsBarVisible() {
        // The bar's visibility is the check used for whether select mode is on screen.
        return mLibraryOptionsBar != null && mLibraryOptionsBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Resets the preview overlay and hides the first options bar button.
     */
    private void setOptionsBar() {
        // The adapter is checked for null while the options bar is not, so this must run after the
        // options bar is created.
        if (mPhotosAdapter != null) {
            mPhotosAdapter.resetPreviewOverlay();
        }
        mLibraryOptionsBar.setFirstButtonVisibility(View.GONE);
    }

    /**
     * Error events only log. For other events the dialog is updated only once a TotalDownloadEvent
     * has created it, and it is shown first if it holds no Dialog yet.
     */
    public void onEventMainThread(FileDownloadPercentageEvent fileDownloadPercentageEvent) {
        if (!fileDownloadPercentageEvent.isError()) {
            Logger.info(TAG, "File: " + fileDownloadPercentageEvent.getCameraFile().getFileIdentifier()
                    + ", download %: " + fileDownloadPercentageEvent.getDownloadPercentage());
            if (mDownloadDialog != null) {
                if (mDownloadDialog.getDialog() == null) {
                    mDownloadDialog.showNow(getSupportFragmentManager(),
                            DownloadDialogFragment.class.getSimpleName());
                }
                // A percentage of 42 gives the subtitle "42% " followed by the item subtitle
                // string.
                mDownloadDialog.setDownloadItemSubtitle(
                        String.valueOf(fileDownloadPercentageEvent.getDownloadPercentage()) +
                                "% " + getString(R.string.camera_download_item_subtitle));
                mDownloadDialog.setDownloadItemProgress(fileDownloadPercentageEvent.getDownloadPercentage());
                CameraFile downloadCameraFile = fileDownloadPercentageEvent.getCameraFile();
                // Type 1 denotes an image
                if (fileDownloadPercentageEvent.getCameraFile().getType() == 1) {
                    // The cast to Image is guarded by the type check above, and the thumbnail is
                    // loaded at the dialog's thumbnail size.
                    String thumbnailPath = ((Image) downloadCameraFile).getThumbnailUrl();
                    ImageLoader.getInstance().loadImage(
                            thumbnailPath,
                            mDownloadDialog.getDownloadItemImageView(),
                            getResources().getDimensionPixelSize(R.dimen.download_dialog_thumbnail_width),
                            getResources().getDimensionPixelSize(R.dimen.download_dialog_thumbnail_height));
                }
            }
        } else {
            Logger.error(TAG, "Download error for file: "
                    + fileDownloadPercentageEvent.getCameraFile().getFileIdentifier());
        }
    }

    public void onEventMainThread(TotalDownloadEvent totalDownloadEvent) {
        // The dialog is created on the first total event and kept for later downloads; cancelling
        // it posts a CancelDownloadEvent.
        if (mDownloadDialog == null) {
            mDownloadDialog = new DownloadDialogFragment();
            mDownloadDialog.setOnDialogCanceledListener(new DownloadDialogFragment.OnDialogCanceledListener() {
                @Override
                public void onDialogCanceled() {
                    EventBus.getDefault().post(new CancelDownloadEvent());
                }
            });
        }
        mDownloadDialog.updateTitle(R.string.camera_download_title);
        // The dialog is shown when it holds no Dialog or its Dialog is hidden; showNow commits the
        // fragment at once, so the setters below find a dialog to update.
        if (mDownloadDialog.getDialog() != null) {
            if (!mDownloadDialog.getDialog().isShowing()) {
                mDownloadDialog.showNow(getSupportFragmentManager(),
                        DownloadDialogFragment.class.getSimpleName());
            }
        } else {
            mDownloadDialog.showNow(getSupportFragmentManager(),
                    DownloadDialogFragment.class.getSimpleName());
        }
        // One is added to the current item number, so an event with 0 and 3 reads as item 1 of 3.
        mDownloadDialog.setDownloadItemTitle(getString(R.string.camera_download_item_title,
                totalDownloadEvent.getCurrentItemNumber() + 1,
                totalDownloadEvent.getTotalItemsToDownload()));
        // Each new item starts at 0% until its percentage events arrive.
        mDownloadDialog.setDownloadItemSubtitle(ZERO_PERCENT + getString(R.string.camera_download_item_subtitle));
        mDownloadDialog.setDownloadItemProgress(0);
    }

    public void onEventMainThread(DownloadTaskCompleteEvent downloadTaskCompleteEvent) {
        if (mDownloadDialog != null) {
            mDownloadDialog.dismiss();
        }
        // The share sheet opens only after a successful download of exactly one file; downloads of
        // several files, cancelled tasks and failed tasks are only logged.
        if (downloadTaskCompleteEvent.isSuccess()) {
            if (downloadTaskCompleteEvent.getDownloadedFilePaths().length == 1) {
                Logger.debug(TAG, "Download task completed for a single file, will show sharing dialog!");
                ShareHelper.shareFromPublicPath(this, downloadTaskCompleteEvent.getDownloadedFilePaths()[0]);
            } else {
                Logger.debug(TAG,
                        "Download task completed for multiple files, will not show sharing dialog!");
            }
        } else if (downloadTaskCompleteEvent.isCancelled()) {
            Logger.debug(TAG,
                    "Download task was canceled, will not show sharing dialog!");
        } else {
            Logger.debug(TAG,
                    "Download task failed, will not show sharing dialog!");
        }
        // Removing the event from the sticky store keeps it from being delivered again to a later
        // subscriber.
        EventBus.getDefault().removeStickyEvent(downloadTaskCompleteEvent);
    }

    private class SwipeUpGestureListener extends GestureDetector.SimpleOnGestureListener {


        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // The preview closes only on an upward fling, where the end is above the start, that
            // is faster than 1000 pixels per second vertically and covers more than 100 pixels. A
            // 200-pixel fling at 1500 pixels per second qualifies; an 80-pixel one does not.
            float yDistance = Math.abs(e1.getY() - e2.getY());

            if (Math.abs(velocityY) > 1000.0f
                    && Math.abs(yDistance) > 100.0f
                    && e1.getY() > e2.getY()) {
                closeImageWithAnimation();
            }
            // Returning false reports the fling as unhandled even when it closed the preview.
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The default implementation does not consume the tap.
            return super.onSingleTapUp(e);
        }
    }

    @Override
    public void onSelectModeActivated() {
        // Selection and preview are not shown together: the preview is hidden and cleared, and the
        // grid loses any offset and is anchored under the action bar before select mode starts.
        mPreviewImageView.setVisibility(View.GONE);
        mPreviewImageView.setImageDrawable(null);
        mPhotosAdapter.resetPreviewOverlay();
        mPhotosRecyclerView.setTranslationY(0);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mPhotosRecyclerView.getLayoutParams();
        lp.addRule(RelativeLayout.BELOW, R.id.actionbar);
        mPhotosRecyclerView.setLayoutParams(lp);
        enterSelectMode();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open preview; the activity is left only when no preview is visible.
        if (mPreviewImageView.getVisibility() == View.VISIBLE) {
            closeImageWithAnimation();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Picasso target for the tapped image, kept in a field because Picasso holds targets only
     * weakly and a local target could be collected before the load finishes.
     */
    private Target mTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // The bitmap is set first, so a tap while the preview is already open just swaps the
            // image without running the animation again.
            mPreviewImageView.setImageBitmap(bitmap);

            if (mPreviewImageView.getVisibility() == View.VISIBLE) {
                return;
            }

            // INVISIBLE rather than GONE puts the preview through layout, so its height is known,
            // without showing it before the grid has moved down.
            mPreviewImageView.setVisibility(View.INVISIBLE);
            mPreviewImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself on its first call, so later layouts do not start
                    // the animation again.
                    mPreviewImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // The grid slides down by the preview height. At the end the offset is
                    // replaced by a BELOW rule on the preview, which keeps the grid in the same
                    // place without a translation, and only then is the preview revealed.
                    mPhotosRecyclerView.animate()
                            .translationY(mPreviewImageView.getHeight())
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    mPhotosRecyclerView.setTranslationY(0);
                                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mPhotosRecyclerView.getLayoutParams();
                                    lp.addRule(RelativeLayout.BELOW, R.id.preview_image_view);
                                    mPhotosRecyclerView.setLayoutParams(lp);
                                    mPreviewImageView.setVisibility(View.VISIBLE);
                                    updateActionBar(true);
                                }
                            });
                }
            });
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // No op
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            // No op
        }
    };

    private OnLibraryItemActionListener<CameraFile> mOnLibraryItemActionListener = new
            OnLibraryItemActionListener<CameraFile>() {
                @Override
                public void onLibraryItemShareClick(CameraFile cameraFile) {
                    // Sharing one file follows the same permission rule as downloading the
                    // selection, and its download ends in the share sheet for a single file.
                    if (PermissionsHelper.isPermissionGranted(PhotoClusterDetailsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        EventBus.getDefault()
                                .post(new DownloadCameraFilesEvent(cameraFile));
                    } else {
                        PermissionsHelper.showPermissionsDialog(PhotoClusterDetailsActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST);
                    }
                }

                @Override
                public void onLibraryItemAddToMyStoryClick(CameraFile cameraFile) {
                }

                @Override
                public void onLibraryItemDelete(CameraFile cameraFile) {
                    // A single file is wrapped in a list so that single deletes take the same
                    // dialog path as deletes of a selection.
                    ArrayList<CameraFile> helperList = new ArrayList<>(1);
                    helperList.add(cameraFile);
                    showDeleteDialog(helperList);
                }

                @Override
                public void onLibraryItemClick(CameraFile cameraFile) {
                    // A tap loads the thumbnail into mTarget, which opens the preview or updates
                    // one that is already open.
                    Image image = (Image) cameraFile;
                    ImageLoader.getInstance().loadImage(
                            image.getThumbnailUrl(),
                            mTarget);
                }
            };

    private void closeImageWithAnimation() {
        // The grid's top is recorded before it is anchored under the action bar. On the next
        // pre-draw, after layout has moved it up, it is shifted back to the old spot and animated
        // to zero so it appears to slide up.
        final int previousPosition = mPhotosRecyclerView.getTop();
        mPhotosRecyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself on its first call, so only the frame right after the
                // layout change starts the animation.
                mPhotosRecyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                updateActionBar(false);
                // An old top of 600 and a new top of 100 give a starting translation of 500 that
                // animates to 0.
                mPhotosRecyclerView.setTranslationY(previousPosition - mPhotosRecyclerView.getTop());
                mPhotosRecyclerView.animate()
                        .translationY(0)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                // The preview is hidden and cleared only once the grid has
                                // finished sliding, so it stays visible during the animation.
                                mPhotosAdapter.resetPreviewOverlay();
                                mPreviewImageView.setVisibility(View.GONE);
                                mPreviewImageView.setImageDrawable(null);
                            }
                        });
                return true;
            }
        });
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mPhotosRecyclerView.getLayoutParams();
        lp.addRule(RelativeLayout.BELOW, R.id.actionbar);
        mPhotosRecyclerView.setLayoutParams(lp);
    }

    private void updateActionBar(boolean isVisible) {
        // In landscape the bar is reduced and transparent while the preview is open and is the
        // regular landscape bar otherwise; in portrait it is always NORMAL.
        if (!DeviceUtil.isPortrait(this)) {
            if (isVisible) {
                mActionBar.setState(MalibuFitActionBar.State.LANDSCAPE_REDUCED_TRANSPARENT);
            } else {
                mActionBar.setState(MalibuFitActionBar.State.LANDSCAPE);
            }
        } else {
            mActionBar.setState(MalibuFitActionBar.State.NORMAL);
        }
    }

    /**
     * Keeps the options bar's count equal to the size of the adapter's selection; null lists are
     * ignored.
     */
    private MyLibraryAdapter.SelectionChangedListener<Image>
            mImagesSelectionChangedListener = new MyLibraryAdapter.SelectionChangedListener<Image>() {
        @Override
        public void onSelectionChanged(ArrayList<Image> selectedList) {

            if (mLibraryOptionsBar != null && selectedList != null) {
                mLibraryOptionsBar.updateSelectedItemsNumber(selectedList.size());
            }
        }
    };
}
