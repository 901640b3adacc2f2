/*
 * Shows one library item as a tile with a type icon, a duration text, a highlight count and an
 * "added to my story" badge, laid out by a type-dependent weight and height. Dragging the image
 * left slides it up to one delete-button width to reveal the delete button. That drag is tracked
 * by a touch listener that shares mSwiping and mItemPressed with the click and long-click
 * handlers, so a drag never also counts as a tap. showPlayingOverlay and finishVideoPlaying show
 * and hide the share button (and, for highlights, the add-to-story button). A visible share button
 * also blocks swiping.
 */
package com.obsatro.malibu.viewkit.library;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.malibu.viewkit.R;
import com.obsatro.malibu.viewkit.ThumbnailView;
import com.obsatro.util.DeviceUtil;

/**
 * Thumbnail used for library screen where different library items are represented.<br/>
 * User can see number of highlights in (video) thumbnail, total duration of video, thumbnail for videos, photos and highlights<br />
 */
public class LibraryThumbnailView extends ThumbnailView {

    private static final String              TAG                         = "LibraryThumbnailView";
    /**
     * Defaults to VIDEO. It is read by getWeight, getThumbnailImageDimens, onMeasure,
     * setupViewType and the overlay methods, so it must be set before init for the
     * constructor-time layout params to match.
     */
    private LibraryItemType                  mLibraryItemType            = LibraryItemType.VIDEO;

    /**
     * Half of the small margin plus the button size, in whole pixels. For example, (8 + 49) / 2 =
     * 28 with integer division. Share moves right by it and add-to-story left by it, so the two
     * buttons split apart around their shared spot.
     */
    private final float                      TRANSLATION_X_ON_BUTTONS;
    // Views
    private ImageButton                      mBtnDelete;
    private ImageView                        mImageThumbnailType;
    private ImageView                        mImageAddedToMyStory;

    private TextView                         mNumberOfHighlights;
    private View                             mPlayingOverlayView;
    private ImageButton                      mBtnShare;
    private ImageButton                      mBtnAddToMyStory;
    // Listeners
    private OnLibraryItemClickListener       mLibraryItemClickListener;
    private View.OnClickListener             mOnDeleteClickListener;
    // Swipe flags
    boolean                                  mSwiping                    = false;
    /**
     * Set on ACTION_DOWN and cleared on UP or CANCEL, so that mDownX is taken only once per
     * gesture. mSwiping stays true until the settle animation after ACTION_UP ends, which blocks
     * clicks and long clicks until then.
     */
    boolean                                  mItemPressed                = false;
    boolean                                  mIsSwipeEnabled             = true;
    private OnSwipeListener                  mOnSwipeListener;

    public LibraryThumbnailView(Context context) {
        super(context);
        TRANSLATION_X_ON_BUTTONS = (getResources().getDimensionPixelSize(R.dimen.margin_small) + getResources().getDimensionPixelSize(R.dimen.download_button_dimensions)) / 2;
        init();
    }

    public LibraryThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TRANSLATION_X_ON_BUTTONS = (getResources().getDimensionPixelSize(R.dimen.margin_small) + getResources().getDimensionPixelSize(R.dimen.download_button_dimensions)) / 2;
        init();
    }

    /**
     * Stores the type and delete listener before init, so the layout params, type icon and delete
     * button listener created there use them. The other constructors keep VIDEO and no delete
     * listener until the setters are called.
     */
    public LibraryThumbnailView(Context context, LibraryItemType thumbnailViewType, View.OnClickListener onDeleteClickListener) {
        super(context);
        TRANSLATION_X_ON_BUTTONS = (getResources().getDimensionPixelSize(R.dimen.margin_small) + getResources().getDimensionPixelSize(R.dimen.download_button_dimensions)) / 2;
        mLibraryItemType = thumbnailViewType;
        mOnDeleteClickListener = onDeleteClickListener;
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.library_thumbnail, this);
        // Zero width with a weight lets the parent LinearLayout share the row's width by weight.
        // This height is a starting value, because onMeasure replaces it with an exact type-based
        // one.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, getThumbnailImageDimens()[1], getWeight());
        setLayoutParams(params);
        mImageThumbnail = (ImageView) findViewById(R.id.img_item_thumbnail);
        mImageThumbnailType = (ImageView) findViewById(R.id.img_thumbnail_type);
        setAdditionalThumbnailTextView((TextView) findViewById(R.id.txt_video_duration));
        mNumberOfHighlights = (TextView) findViewById(R.id.txt_number_highlights);
        mImageAddedToMyStory = (ImageView) findViewById(R.id.img_added_to_my_story);
        mBtnDelete = (ImageButton) findViewById(R.id.btn_delete_thumb);
        mBtnShare = (ImageButton) findViewById(R.id.btn_share);
        mBtnAddToMyStory = (ImageButton) findViewById(R.id.btn_add_to_my_story);
        mPlayingOverlayView = findViewById(R.id.playing_overlay);

        mNumberOfHighlights.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM));
        setupViewType();
        mBtnDelete.setOnClickListener(mOnDeleteClickListener);
        // A random placeholder colour is shown until a real image is set; showPlaceholder picks a
        // new one the same way.
        mImageThumbnail.setImageDrawable(getResources().getDrawable(PLACEHOLDER_COLORS[mRandom.nextInt(PLACEHOLDER_COLORS.length)]));
        mImageThumbnail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap that ends a drag, or lands during the settle animation, is dropped here,
                // because mSwiping is still true then.
                if (!mSwiping) {
                    if (mLibraryItemClickListener != null)
                        mLibraryItemClickListener.onClick(LibraryThumbnailView.this);
                }
            }
        });
        mImageThumbnail.setFocusable(true);
        mImageThumbnail.setClickable(true);
        // Always returns false, so the view's own click and long-click handling still run
        // alongside the swipe tracking.
        mImageThumbnail.setOnTouchListener(new OnTouchListener() {
            float       mDownX;
            float density = getResources().getDisplayMetrics().density;
            // The swipe must exceed 10 dp to snap open, e.g. 20 px at density 2. maxSwipeDistance
            // is the delete button width and is the farthest the image may slide left.
            int         minSwipeDistance = (int)(10 * density);
            int         maxSwipeDistance = getResources().getDimensionPixelSize(R.dimen.delete_thumbnail_button_width);

            private int mSwipeSlop       = -1;

            @Override
            public boolean onTouch(final View v, MotionEvent event) {

                // While the share button shows (playing overlay) or swiping is turned off, touches
                // are left entirely to normal click handling.
                if (mBtnShare.getVisibility() == View.VISIBLE || !mIsSwipeEnabled) {
                    //do nothing, selection is in progress
                    return false;
                }
                // prepare swipe variables
                if (mSwipeSlop < 0) {
                    // The system touch slop is read lazily on the first touch and cached for the
                    // listener's lifetime.
                    mSwipeSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                }

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        if (!mItemPressed) {
                            // Start tracking view
                            mItemPressed = true;
                            // event.getX() is relative to the moved view, so the current
                            // translation is added back. For example, a tile already at -80
                            // touched at x = 100 gives mDownX = 20 in the unmoved frame.
                            mDownX = event.getX() + v.getTranslationX();
                        }
                        break;

                    case MotionEvent.ACTION_MOVE: {
                        // Enlarge horizontal swipe area.
                        float x = event.getX() + v.getTranslationX();
                        float deltaX = x - mDownX;
                        float deltaXAbs = Math.abs(deltaX);

                        // Start swiping?
                        if (!mSwiping && deltaXAbs > mSwipeSlop) {
                            // Past the slop, the gesture becomes a swipe until the settle
                            // animation ends.
                            mSwiping = true;
                            // Stops the grandparent from taking over the gesture for scrolling
                            // once a horizontal drag starts. This assumes the view sits at least
                            // two levels deep.
                            getParent().getParent().requestDisallowInterceptTouchEvent(true);
                        }

                        // Swipe (or already swiping) in left dir, but not in right dir?
                        if (mSwiping && (x - mDownX) < 0
                                && Math.abs(x - mDownX) < maxSwipeDistance) {
                            // Only leftward offsets smaller than maxSwipeDistance are applied.
                            // Moves to the right or beyond the limit leave the last translation in
                            // place.
                            v.setTranslationX(x - mDownX);
                        }
                        break;
                    }

                    case MotionEvent.ACTION_CANCEL: {
                        // A cancelled gesture snaps the image straight back with no animation.
                        v.setTranslationX(0);
                        mItemPressed = false;
                        break;
                    }

                    // Only a gesture that passed the slop is settled. A plain tap just clears
                    // mItemPressed.
                    case MotionEvent.ACTION_UP: {
                        if (mSwiping) {
                            // Enlarge horizontal swipe area.
                            float x = event.getX() + v.getTranslationX();
                            float deltaX = x - mDownX;
                            float deltaXAbs = Math.abs(deltaX);
                            float fractionCovered;
                            float endX;
                            long duration;

                            // Swipe detected -> translate it to the end.

                            if (deltaXAbs > minSwipeDistance) {
                                // Snap case, e.g. max 120 and deltaX -90 give fraction 0.75,
                                // duration 62 ms and endX -120. A rightward delta beyond the
                                // minimum snaps to 0, yet still calls onSwiped.
                                fractionCovered = deltaXAbs / maxSwipeDistance;
                                endX = deltaX < 0 ? -1 * maxSwipeDistance : 0;
                                if (mOnSwipeListener != null) {
                                    mOnSwipeListener.onSwiped();
                                }
                            } else {
                                // Otherwise translate it back to the original position
                                fractionCovered = 1 - (deltaXAbs / maxSwipeDistance);
                                // Return case, e.g. max 120, min 20 and deltaX -15 give fraction
                                // 0.875 and a 31 ms slide back to 0.
                                endX = 0;
                            }

                            duration = (int) ((1 - fractionCovered) * 250);
                            // A drag past maxSwipeDistance makes the fraction exceed 1 and the
                            // duration negative, so it is clamped to zero.
                            if (duration < 0) {
                                duration = 0;
                            }

                            // mSwiping is cleared only in the end action, so taps and long clicks
                            // stay blocked until the image finishes settling.
                            v.animate()
                                    .setDuration(duration)
                                    .translationX(endX)
                                    .withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Restore animated values
                                            mSwiping = false;
                                        }
                                    });
                        }
                        // Reset for every ACTION_UP, swiping or not, so the next ACTION_DOWN
                        // records a fresh start point.
                        mItemPressed = false;
                        break;
                    }
                    default:
                        break;
                }
                return false;
            }
        });


    }

    public void setAddedToMyStoryVisible(boolean visible) {
        mImageAddedToMyStory.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Setting specific view parameters depending on view type
     */
    private void setupViewType() {
        // VIDEO and unknown types get the video icon. Photo types get the photo icon and hide both
        // the duration text and the highlights section. HIGHLIGHT hides only the highlights
        // section and keeps the current icon.
        switch (mLibraryItemType) {
            case VIDEO:
                mImageThumbnailType.setImageResource(R.drawable.ic_thumbnails_photo);
                break;
            case PHOTO_BURST:
            case PHOTO:
                mImageThumbnailType.setImageResource(R.drawable.ic_thumbnails_photonormal);
                setAdditionalThumbnailTextVisibility(false);
                findViewById(R.id.lyt_highlights_section).setVisibility(View.GONE);
                break;
            case HIGHLIGHT:
                findViewById(R.id.lyt_highlights_section).setVisibility(View.GONE);
                break;
            default:
                mImageThumbnailType.setImageResource(R.drawable.ic_thumbnails_photo);
        }
    }

    private boolean isPortraitOrientation() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Get thumbnail weight based on item type , device and orientation
     *
     * @return - weight for library thumbnail
     */
    @Override
    public int getWeight() {
        // Phones in portrait give videos 3 and other types 2. Phones in landscape and tablets give
        // videos 4 and others 3. In a portrait phone row with one video and one photo, the video
        // gets 3/5 of the width.
        int layoutWeight;
        if (!DeviceUtil.isTabletDevice(getContext())) {
            if (isPortraitOrientation()) {
                switch (mLibraryItemType) {
                    case VIDEO:
                        layoutWeight = 3;
                        break;
                    case PHOTO_BURST:
                    case PHOTO:
                    case HIGHLIGHT:
                        layoutWeight = 2;
                        break;
                    default:
                        layoutWeight = 3;
                }
            } else {
                switch (mLibraryItemType) {
                    case VIDEO:
                        layoutWeight = 4;
                        break;
                    case PHOTO_BURST:
                    case PHOTO:
                    case HIGHLIGHT:
                        layoutWeight = 3;
                        break;
                    default:
                        layoutWeight = 4;
                }
            }
        } else {
            switch (mLibraryItemType) {
                case VIDEO:
                    layoutWeight = 4;
                    break;
                case PHOTO_BURST:
                case PHOTO:
                case HIGHLIGHT:
                    layoutWeight = 3;
                    break;
                default:
                    layoutWeight = 4;
            }

        }
        return layoutWeight;

    }

    /**
     * Reapplies setupViewType at once; onMeasure and getThumbnailImageDimens read the new type on
     * their next call.
     */
    public void setThumbnailViewType(LibraryItemType libraryItemType) {
        this.mLibraryItemType = libraryItemType;
        setupViewType();
    }

    public LibraryItemType getThumbnailViewType() {
        return mLibraryItemType;
    }

    public void setNumberOfHighlights(String numberOfHighlights) {
        mNumberOfHighlights.setText(numberOfHighlights);
    }

    /**
     * Converts the count to text and reuses the String overload.
     */
    public void setNumberOfHighlights(int numberOfHighlights) {
        setNumberOfHighlights(String.valueOf(numberOfHighlights));
    }

    public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
        mOnSwipeListener = onSwipeListener;
    }

    public void setOnLibraryItemClickListener(OnLibraryItemClickListener libraryItemClickListener) {
        this.mLibraryItemClickListener = libraryItemClickListener;
    }

    public void setThumbnailTypeImage(Bitmap thumbnailTypeImage) {
        this.mImageThumbnailType.setImageBitmap(thumbnailTypeImage);
    }

    /**
     * Stores the listener and attaches it to the delete button straight away.
     */
    public void setOnDeleteClickListener(View.OnClickListener onDeleteClickListener) {
        this.mOnDeleteClickListener = onDeleteClickListener;
        mBtnDelete.setOnClickListener(mOnDeleteClickListener);
    }

    /**
     * Slides the image back over the delete button in 100 ms; mSwiping is not touched.
     */
    public void closeDeleteSection() {
        mImageThumbnail.animate().setDuration(100).translationX(0);
    }

    /**
     * Fades the overlay out. For highlights, it also slides both buttons back to centre and hides
     * add-to-story. Hiding share for every type allows swiping again.
     */
    public void finishVideoPlaying() {
        mPlayingOverlayView.animate().alpha(0).setDuration(300);
        if (mLibraryItemType == LibraryItemType.HIGHLIGHT) {
            mBtnShare.animate().setDuration(300).translationX(0);
            mBtnAddToMyStory.animate().setDuration(300).translationX(0);
            mBtnAddToMyStory.setVisibility(View.GONE);
            mBtnAddToMyStory.setAlpha(0);
        }
        mBtnShare.setVisibility(View.GONE);
        mBtnShare.setAlpha(0);
    }

    /**
     * Making share visible here also turns off swiping until finishVideoPlaying hides it again.
     */
    public void showPlayingOverlay(boolean animate) {

        mBtnShare.setVisibility(View.VISIBLE);
        if (animate) {
            mPlayingOverlayView.animate().alpha(0.8f).setDuration(300);
            mBtnShare.animate().alpha(1).setDuration(300);
        } else {
            mPlayingOverlayView.setAlpha(0.8f);
            mBtnShare.setAlpha(1);
        }
        // For highlights, add-to-story is shown too, and the buttons move by plus and minus
        // TRANSLATION_X_ON_BUTTONS so they sit side by side instead of overlapping.
        if (mLibraryItemType == LibraryItemType.HIGHLIGHT) {
            mBtnAddToMyStory.setVisibility(View.VISIBLE);
            if (animate) {
                mBtnAddToMyStory.animate().alpha(1).setDuration(300);
                mBtnShare.animate().setDuration(300).translationX(TRANSLATION_X_ON_BUTTONS);
                mBtnAddToMyStory.animate().setDuration(300).translationX(-TRANSLATION_X_ON_BUTTONS);
            } else {
                mBtnAddToMyStory.setAlpha(1);
                mBtnShare.setTranslationX(TRANSLATION_X_ON_BUTTONS);
                mBtnAddToMyStory.setTranslationX(-TRANSLATION_X_ON_BUTTONS);
            }
        }
    }

    public void setIsSwipeEnabled(boolean isSwipeEnabled) {
        mIsSwipeEnabled = isSwipeEnabled;
    }

    /**
     * Only toggles whether add-to-story responds; its look is set by the two switch methods below.
     */
    public void setAddToMyStoryButtonEnable(boolean enabled) {
        mBtnAddToMyStory.setEnabled(enabled);
    }


    public void setOnShareClickListener(View.OnClickListener onShareClickListener) {
        mBtnShare.setOnClickListener(onShareClickListener);
    }

    public void setOnAddToMyStoryClickListener(View.OnClickListener onAddToMyStoryClickListener) {
        mBtnAddToMyStory.setOnClickListener(onAddToMyStoryClickListener);
    }

    public void switchToAddedToMyStoryButton() {
        mBtnAddToMyStory.setBackgroundResource(R.drawable.bt_greencircle);
        mBtnAddToMyStory.setImageResource(R.drawable.ic_library_addedtostory_active);
    }

    public void switchToAddToMyStoryButton() {
        mBtnAddToMyStory.setBackgroundResource(R.drawable.btn_round_normal);
        mBtnAddToMyStory.setImageResource(R.drawable.options_add_to_my_story);
    }

    @Override
    public void setOnLongClickListener(final OnLongClickListener listener) {
        // The listener goes on the image, not on this view. It is skipped while mSwiping is true,
        // so a drag held still never opens it. The passed listener must not be null.
        mImageThumbnail.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return !mSwiping && listener.onLongClick(v);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is derived from the measured width through the item type and forced EXACTLY,
        // so each tile keeps its type's proportions whatever height the parent offers.
        float widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int newHeightSpec = MeasureSpec.makeMeasureSpec(
                (int) mLibraryItemType.getHeight(widthSize),
                MeasureSpec.EXACTLY
        );
        super.onMeasure(widthMeasureSpec, newHeightSpec);
    }
    @Override
    public int[] getThumbnailImageDimens() {
        // Photo and photo-burst use the photo dimensions, and every other type uses the video
        // ones. init reads the height at index 1.
        switch (mLibraryItemType) {
            case PHOTO_BURST:
            case PHOTO:
                return getPhotoThumbnailDimensions();
            default:
                return getVideoThumbnailDimensions();
        }
    }
    public void showPlaceholder() {
        mImageThumbnail.setImageDrawable(getResources().getDrawable(PLACEHOLDER_COLORS[mRandom.nextInt(PLACEHOLDER_COLORS.length)]));
    }
}
