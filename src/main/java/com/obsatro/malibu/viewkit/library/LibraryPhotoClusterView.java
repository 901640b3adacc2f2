/*
 * Shows one library item as a cluster of four photo thumbnails with a type icon, a photo-count
 * label and a delete button, and lets the user drag the cluster left to reveal that button. init
 * inflates the layout, sizes the item from the screen width, fills the thumbnails with random
 * placeholder colours and wires the click and touch handling. The touch listener, the click
 * listener and the long-click wrapper all share mSwiping, so taps and long presses are ignored
 * while a drag is under way or its snap animation is running. Callers fill in bitmaps, URLs and
 * listeners after construction.
 */
package com.obsatro.malibu.viewkit.library;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.malibu.viewkit.R;
import com.obsatro.util.DeviceUtil;

import java.util.Random;

/**
 * View displaying a photo cluster.
 */
public class LibraryPhotoClusterView extends RelativeLayout {

    public LibraryPhotoClusterView(final Context context) {
        super(context);
        init();
    }

    public LibraryPhotoClusterView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private static final String TAG = LibraryPhotoClusterView.class.getSimpleName();

    private RelativeLayout mPhotoClusterView;
    private ImageView mImageThumbnailFirst;
    private ImageView mImageThumbnailSecond;
    private ImageView mImageThumbnailThird;
    private ImageView mImageThumbnailFourth;
    private ImageView mImageThumbnailType;
    private TextView mNumberOfPhotos;

    /**
     * These URLs are only stored and returned, letting a caller remember which image belongs in
     * each slot; nothing here loads them.
     */
    private String mImageThumbnailFirstBitmapUrl;
    private String mImageThumbnailSecondBitmapUrl;
    private String mImageThumbnailThirdBitmapUrl;
    private String mImageThumbnailFourthBitmapUrl;

    private ImageButton mBtnDelete;
    private OnLibraryItemClickListener mLibraryItemClickListener;
    private OnSwipeListener mOnSwipeListener;
    /**
     * Set once a drag passes the touch slop, and cleared only when the snap animation ends, so the
     * click fired on that same release is still ignored.
     */
    boolean mSwiping;
    /**
     * Keeps a second ACTION_DOWN from resetting the drag start point until an UP or CANCEL
     * arrives.
     */
    boolean mItemPressed;

    /**
     * Thumbnails per screen width, used as divisors in getPhotoThumbnailDimensions.
     */
    protected static final int NUMBER_OF_PHOTO_ITEMS_PORTRAIT = 3;
    protected static final int NUMBER_OF_PHOTO_ITEMS_LAND = 4;
    protected static final int NUMBER_OF_PHOTO_ITEMS_TABLET = 4;

    boolean mIsSwipeEnabled = true;

    protected Random mRandom = new Random();

    /**
     * Colour resources, loaded through getDrawable as solid fills, that stand in for thumbnails
     * with no bitmap yet.
     */
    static final int[] PLACEHOLDER_COLORS = new int[]{
            R.color.tomtom_green,
            R.color.peridot, R.color.pacific,
            R.color.turqoise, R.color.cobalt,
            R.color.amethyst, R.color.rose};

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.library_photo_cluster_thumbnail, this);
        // A width of 0 with a weight takes its width from the weight share in a LinearLayout
        // parent, and the height is one thumbnail side; onMeasure still replaces the height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, getPhotoThumbnailDimensions()[1], getWeight());
        setLayoutParams(lp);

        mPhotoClusterView = (RelativeLayout) findViewById(R.id.photo_cluster_view);
        mImageThumbnailType = (ImageView) findViewById(R.id.img_thumbnail_type);
        mImageThumbnailFirst = (ImageView) findViewById(R.id.image_thumbnail_first);
        // Each slot picks its own random colour, so neighbouring slots can differ or repeat.
        mImageThumbnailFirst.setImageDrawable(getResources().getDrawable(PLACEHOLDER_COLORS[mRandom.nextInt(PLACEHOLDER_COLORS.length)]));
        mImageThumbnailSecond = (ImageView) findViewById(R.id.image_thumbnail_second);
        mImageThumbnailSecond.setImageDrawable(getResources().getDrawable(PLACEHOLDER_COLORS[mRandom.nextInt(PLACEHOLDER_COLORS.length)]));
        mImageThumbnailThird = (ImageView) findViewById(R.id.image_thumbnail_third);
        mImageThumbnailThird.setImageDrawable(getResources().getDrawable(PLACEHOLDER_COLORS[mRandom.nextInt(PLACEHOLDER_COLORS.length)]));
        mImageThumbnailFourth = (ImageView) findViewById(R.id.image_thumbnail_fourth);
        mImageThumbnailFourth.setImageDrawable(getResources().getDrawable(PLACEHOLDER_COLORS[mRandom.nextInt(PLACEHOLDER_COLORS.length)]));
        mBtnDelete = (ImageButton) findViewById(R.id.btn_delete_thumb);
        mNumberOfPhotos = (TextView) findViewById(R.id.txt_photo_number);
        mNumberOfPhotos.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM));

        // mOnDeleteClickListener is still null here, so the delete button has no handler until
        // setOnDeleteClickListener is called.
        mBtnDelete.setOnClickListener(mOnDeleteClickListener);
        mPhotoClusterView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Taps that end a drag are dropped, and the listener is always called with a null
                // view.
                if (!mSwiping) {
                    if (mLibraryItemClickListener != null) {
                        mLibraryItemClickListener.onClick(null);
                    }
                }
            }
        });

        mPhotoClusterView.setFocusable(true);
        mPhotoClusterView.setClickable(true);
        mPhotoClusterView.setOnTouchListener(new OnTouchListener() {

            float mDownX;

            // Despite its name, this holds the display density, so minSwipeDistance is 10 dp, for
            // example 20 px at density 2.0.
            float width = getResources().getDisplayMetrics().density;
            int minSwipeDistance = (int) (10 * width);
            // The drag is capped at the delete button's width, which is exactly how far the
            // cluster must slide to uncover the button.
            int maxSwipeDistance = getResources().getDimensionPixelSize(R.dimen.delete_thumbnail_button_width);
            // The system touch slop is read on the first touch and cached; -1 marks it as not yet
            // read.
            private int mSwipeSlop = -1;

            @Override
            public boolean onTouch(final View view, final MotionEvent event) {
                if (mIsSwipeEnabled) {
                    float currentX;

                    if (mSwipeSlop < 0) {
                        mSwipeSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    }

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (!mItemPressed) {
                                mItemPressed = true;
                                // Adding the current translation turns the view-local x into a
                                // position that stays fixed while the view moves, so a view
                                // already opened to -80 px and touched at x=100 starts at 20.
                                mDownX = event.getX() + view.getTranslationX();
                            }
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            view.setTranslationX(0);
                            mItemPressed = false;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            currentX = event.getX() + view.getTranslationX();

                            float deltaX = currentX - mDownX;
                            float deltaXAbs = Math.abs(deltaX);
                            if (!mSwiping) {
                                // A drag starts once horizontal travel exceeds the slop in either
                                // direction, and the view two levels above this cluster is then
                                // told not to intercept, so it cannot take over the gesture.
                                if (deltaXAbs > mSwipeSlop) {

                                    mSwiping = true;
                                    getParent().getParent().requestDisallowInterceptTouchEvent(true);
                                }
                            }

                            if (mSwiping) {
                                // Only leftward drags shorter than maxSwipeDistance move the view;
                                // rightward or longer moves leave it at its last position.
                                if (currentX - mDownX < 0 && Math.abs(currentX - mDownX) < maxSwipeDistance)
                                    view.setTranslationX(currentX - mDownX);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            final View v = view;
                            if (mSwiping) {
                                currentX = event.getX() + v.getTranslationX();

                                float newPos = 0;
                                float delta = currentX - mDownX;
                                float absDelta = Math.abs(delta);
                                float proportionTraveled;

                                // A release beyond minSwipeDistance snaps left to fully open, or
                                // back to 0 if the drag went right, and notifies the swipe
                                // listener in both cases; a shorter release snaps back to 0.
                                if (absDelta > minSwipeDistance) {
                                    proportionTraveled = (absDelta / maxSwipeDistance);
                                    newPos = delta < 0 ? -maxSwipeDistance : 0;
                                    if (mOnSwipeListener != null) {
                                        mOnSwipeListener.onSwiped();
                                    }
                                } else {
                                    proportionTraveled = ((1 - absDelta / maxSwipeDistance));
                                }
                                // The snap is faster the closer the view already is to its target:
                                // with max 200 px, a 150 px open gives proportion 0.75 and 62 ms,
                                // while a 10 px release gives 0.95 and 12 ms.
                                long duration = (int) ((1 - proportionTraveled) * 250);

                                // A drag longer than maxSwipeDistance makes the proportion exceed
                                // 1 and the duration negative, so it is clamped to 0.
                                if (duration < 0) {
                                    duration = 0;
                                }

                                // mSwiping is cleared only in the end action, which keeps clicks
                                // and long clicks suppressed until the snap is finished.
                                v.animate().setDuration(duration).translationX(newPos).withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSwiping = false;
                                    }
                                });
                            }
                            mItemPressed = false;
                            break;
                    }
                }
                // Returning false lets the view's own click and long-click handling run after this
                // listener.
                return false;
            }
        });
    }

    public void setNumberOfPhotos(final String size) {
        mNumberOfPhotos.setText(size);
    }

    public ImageView getImageThumbnailFirst() {
        return mImageThumbnailFirst;
    }

    public ImageView getImageThumbnailSecond() {
        return mImageThumbnailSecond;
    }

    public ImageView getImageThumbnailThird() {
        return mImageThumbnailThird;
    }

    public ImageView getImageThumbnailFourth() {
        return mImageThumbnailFourth;
    }

    public void setImageThumbnailFirst(final Bitmap thumbnailBitmap) {
        mImageThumbnailFirst.setImageBitmap(thumbnailBitmap);
    }

    public void setImageThumbnailSecond(final Bitmap thumbnailBitmap) {
        mImageThumbnailSecond.setImageBitmap(thumbnailBitmap);
    }

    public void setImageThumbnailThird(final Bitmap thumbnailBitmap) {
        mImageThumbnailThird.setImageBitmap(thumbnailBitmap);
    }

    public void setImageThumbnailFourth(final Bitmap thumbnailBitmap) {
        mImageThumbnailFourth.setImageBitmap(thumbnailBitmap);
    }

    public void setImageThumbnailFirstBitmapUrl(final String bitmapUrl) {
        mImageThumbnailFirstBitmapUrl = bitmapUrl;
    }

    public void setImageThumbnailSecondBitmapUrl(final String bitmapUrl) {
        mImageThumbnailSecondBitmapUrl = bitmapUrl;
    }

    public void setImageThumbnailThirdBitmapUrl(final String bitmapUrl) {
        mImageThumbnailThirdBitmapUrl = bitmapUrl;
    }

    public void setImageThumbnailFourthBitmapUrl(final String bitmapUrl) {
        mImageThumbnailFourthBitmapUrl = bitmapUrl;
    }

    public String getImageThumbnailFirstBitmapUrl() {
        return mImageThumbnailFirstBitmapUrl;
    }

    public String getImageThumbnailSecondBitmapUrl() {
        return mImageThumbnailSecondBitmapUrl;
    }

    public String getImageThumbnailThirdBitmapUrl() {
        return mImageThumbnailThirdBitmapUrl;
    }

    public String getImageThumbnailFourthBitmapUrl() {
        return mImageThumbnailFourthBitmapUrl;
    }

    /**
     * Returns a square side in pixels, for example 1080 / 3 = 360 on a portrait phone and 1080 / 4
     * = 270 in landscape or on a tablet.
     */
    public int[] getPhotoThumbnailDimensions() {
        int width;
        int height;

        if (!DeviceUtil.isTabletDevice(getContext())) {
            if (isPortraitOrientation()) {
                width = DeviceUtil.getScreenWidthPixels(getContext()) / NUMBER_OF_PHOTO_ITEMS_PORTRAIT;
                height = width;
            } else {
                width = DeviceUtil.getScreenWidthPixels(getContext()) / NUMBER_OF_PHOTO_ITEMS_LAND;
                height = width;
            }
        } else {
            width = DeviceUtil.getScreenWidthPixels(getContext()) / NUMBER_OF_PHOTO_ITEMS_TABLET;
            height = width;
        }
        return new int[]{width, height};
    }

    private boolean isPortraitOrientation() {
        return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * Phones in portrait get weight 2; landscape phones and all tablets get 3.
     */
    public int getWeight() {
        int layoutWeight;

        if (!DeviceUtil.isTabletDevice(getContext())) {
            if (isPortraitOrientation()) {
                layoutWeight = 2;
            } else {
                layoutWeight = 3;
            }
        } else {
            layoutWeight = 3;
        }
        return layoutWeight;
    }

    public void setIsSwipeEnabled(final boolean isSwipeEnabled) {
        mIsSwipeEnabled = isSwipeEnabled;
    }

    public void setOnLibraryItemClickListener(final OnLibraryItemClickListener libraryItemClickListener) {
        mLibraryItemClickListener = libraryItemClickListener;
    }

    public void setOnSwipeListener(final OnSwipeListener onSwipeListener) {
        mOnSwipeListener = onSwipeListener;
    }

    /**
     * Slides the cluster back over the delete button in 100 ms; mSwiping is not changed here.
     */
    public void closeDeleteSection() {
        mPhotoClusterView.animate().setDuration(100).translationX(0);
    }

    public void setImageThumbnailType(@DrawableRes final int drawableId) {
        mImageThumbnailType.setImageResource(drawableId);
    }

    /**
     * Draws a new random colour for every slot, replacing any bitmaps already shown.
     */
    public void showPlaceholder() {
        mImageThumbnailFirst.setImageDrawable(getResources().getDrawable(PLACEHOLDER_COLORS[mRandom.nextInt(PLACEHOLDER_COLORS.length)]));
        mImageThumbnailSecond.setImageDrawable(getResources().getDrawable(PLACEHOLDER_COLORS[mRandom.nextInt(PLACEHOLDER_COLORS.length)]));
        mImageThumbnailThird.setImageDrawable(getResources().getDrawable(PLACEHOLDER_COLORS[mRandom.nextInt(PLACEHOLDER_COLORS.length)]));
        mImageThumbnailFourth.setImageDrawable(getResources().getDrawable(PLACEHOLDER_COLORS[mRandom.nextInt(PLACEHOLDER_COLORS.length)]));
    }

    private OnClickListener mOnDeleteClickListener;

    /**
     * Stores the listener and attaches it to the delete button, which init left without a working
     * handler.
     */
    public void setOnDeleteClickListener(final OnClickListener onDeleteClickListener) {
        mOnDeleteClickListener = onDeleteClickListener;
        mBtnDelete.setOnClickListener(mOnDeleteClickListener);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        float width = MeasureSpec.getSize(widthMeasureSpec);
        // The width spec passes through unchanged, and the height is forced to an exact value that
        // LibraryItemType.PHOTO_BURST derives from the measured width.
        final int newHeightSpec = MeasureSpec.makeMeasureSpec((int) (LibraryItemType.PHOTO_BURST.getHeight(width)), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, newHeightSpec);
    }

    @Override
    public void setOnLongClickListener(final OnLongClickListener l) {
        // The listener goes on the inner cluster view, not on this view, and a long press during
        // or just after a drag is ignored; l must not be null, because it is called directly.
        mPhotoClusterView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                return !mSwiping && l.onLongClick(v);
            }
        });
    }
}
