/*
 * Screen that lets the user pick one of five video frames near a given offset and save it as a
 * photo. onCreate reads the video id, thumbnail URL and offset from the intent, then builds five
 * thumbnail URLs spaced around that offset into the list the grid adapter shows. Tapping an item
 * loads that frame into a preview image and slides the grid below it; back or an upward fling on
 * the preview slides the grid back and hides the preview. The share action posts a
 * GetPhotoFromVideoCommand on the EventBus for the same offset and flashes a capture overlay. When
 * a successful GetPhotoFromVideoEvent arrives, the image is saved to the gallery and a snackbar is
 * shown.
 */
package com.obsatro.malibu.gui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.obsatro.camera.api.command.GetPhotoFromVideoCommand;
import com.obsatro.camera.api.event.GetPhotoFromVideoEvent;
import com.obsatro.camera.util.ImageLoader;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.R;
import com.obsatro.malibu.gui.adapter.ExtractPhotoAdapter;
import com.obsatro.malibu.util.MediaUtil;
import com.obsatro.malibu.viewkit.MalibuSnackbar;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class ExtractPhotoActivity extends SlideInOutActivity{
    private static final String TAG = "ExtractPhotoActivity";

    public static final String VIDEO_ID_KEY = "com.obsatro.malibu.ExtractPhotoActivity.VIDEO_ID_KEY";

    public static final String THUMBNAIL_URL_KEY = "com.obsatro.malibu.ExtractPhotoActivity.THUMBNAIL_URL_KEY";

    public static final String VIDEO_OFFSET_KEY = "com.obsatro.malibu.ExtractPhotoActivity.VIDEO_OFFSET_KEY";

    /**
     * Query parameter added to the thumbnail URL to select the frame offset.
     */
    public static final String QUERY_PARAMETER_OFFSET = "offset_secs";

    /**
     * Spacing added per grid position, in the same unit as the intent offset and the offset_secs
     * query value.
     */
    private static final float OFFSET_STEP_IN_MILISECONDS = 0.1f;

    /**
     * Index into R.array.items_per_row giving the grid's column count.
     */
    private static final int PHOTOS = 1;

    /**
     * With integer division, 5 / 2 = 2 makes the middle item sit exactly at the requested offset.
     */
    private static final int NUMBER_OF_PHOTOS_TO_CHOOSE = 5;

    private RelativeLayout mMainLayout;

    private RecyclerView mPhotosRecyclerView;

    private ExtractPhotoAdapter mPhotosAdapter;

    private String mVideoId;

    private float mOffsetPoint;

    /**
     * Index i in this list and position i in getOffset describe the same frame, so the thumbnail
     * shown and the frame requested always match.
     */
    private ArrayList<String> mThumbnailPhotoUrls = new ArrayList<String>( NUMBER_OF_PHOTOS_TO_CHOOSE );

    private ImageView mPreviewImageView;

    private GestureDetector mDetector;

    private View mCaptureView;

    private ExtractPhotoAdapter.OnExtractPhotoActionsListener mOnExtractPhotoActionsListener =
        new ExtractPhotoAdapter.OnExtractPhotoActionsListener(){
            @Override
            public void onShareItemClicked( View v, int position ){
                // Uses the same offset formula as createThumbnailUrlList, so the saved frame is
                // the one shown at that position.
                EventBus.getDefault().post( new GetPhotoFromVideoCommand( mVideoId, getOffset( mOffsetPoint, position ) ) );
                animateCapture();
            }

            @Override
            public void onItemClicked( View v, int position ){
                // The Target is kept in a field because Picasso holds targets only weakly and
                // would otherwise drop the callback.
                ImageLoader.getInstance().loadImage( mThumbnailPhotoUrls.get( position ), mTarget );
            }
        };

    private Target mTarget = new Target(){

        @Override
        public void onBitmapLoaded( Bitmap bitmap, Picasso.LoadedFrom from ){
            mPreviewImageView.setImageBitmap( bitmap );
            // On first show, the preview is made INVISIBLE so it takes up layout space and gets a
            // height. On the next layout, the grid slides down by that height. Afterwards the
            // translation is cleared and the grid is re-anchored BELOW the preview, so it stays in
            // the same spot without a jump. If the preview is already visible, only the bitmap is
            // swapped.
            if( mPreviewImageView.getVisibility() != View.VISIBLE ){
                mPreviewImageView.setVisibility( View.INVISIBLE );
                mPreviewImageView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener(){
                    @Override
                    public void onGlobalLayout(){
                        // Removed at once so the slide runs on this layout pass only.
                        mPreviewImageView.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                        mPhotosRecyclerView.animate().translationY( mPreviewImageView.getHeight() ).withEndAction(
                            new Runnable(){
                                @Override
                                public void run(){
                                    mPhotosRecyclerView.setTranslationY( 0 );
                                    // when animation end set recycle view below preview image view
                                    RelativeLayout.LayoutParams lp =
                                        (RelativeLayout.LayoutParams)mPhotosRecyclerView.getLayoutParams();
                                    lp.addRule( RelativeLayout.BELOW, R.id.extract_photo_preview_image_view );
                                    mPhotosRecyclerView.setLayoutParams( lp );
                                    mPreviewImageView.setVisibility( View.VISIBLE );
                                }
                            } );
                    }
                } );

            }
        }

        @Override
        public void onBitmapFailed( Drawable errorDrawable ){

        }

        @Override
        public void onPrepareLoad( Drawable placeHolderDrawable ){

        }
    };

    @Override
    protected void onCreate( Bundle savedInstanceState ){
        super.onCreate( savedInstanceState );
        // Without an intent the URL list stays empty and mVideoId stays null.
        if( null != getIntent() ){
            String thumbnailUrl = getIntent().getStringExtra( THUMBNAIL_URL_KEY );
            mVideoId = getIntent().getStringExtra( VIDEO_ID_KEY );
            // A missing offset defaults to 0, the start of the video.
            mOffsetPoint = getIntent().getFloatExtra( VIDEO_OFFSET_KEY, 0.0f );
            Logger.info( TAG, " video thumbnailUrl = " + thumbnailUrl + " take photo from offset point =  " + mOffsetPoint );
            createThumbnailUrlList( mThumbnailPhotoUrls, thumbnailUrl, mOffsetPoint );
        }

        initViews();
    }

    @Override
    protected int getLayoutId(){
        return R.layout.activity_extract_photo;
    }

    private void initViews(){
        mMainLayout = (RelativeLayout)findViewById( R.id.main_layout );
        mActionBar.showBackButton();
        mActionBar.setBackButtonOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick( View v ){
                onBackPressed();
            }
        } );

        mActionBar.setTitle( getResources().getString( R.string.extract_photo_activity_title ) );

        mCaptureView = findViewById( R.id.extract_photo_capture_view );
        TextView messageTextView = (TextView)findViewById( R.id.extract_photo_message );
        messageTextView.setTypeface( Typefaces.get( this, Typefaces.Font.GOTHAM ) );
        messageTextView.setText( getResources().getString( R.string.extract_photo_activity_message ).toUpperCase() );

        mPreviewImageView = (ImageView)findViewById( R.id.extract_photo_preview_image_view );
        mDetector = new GestureDetector( this, new SwipeUpGestureListener() );

        mPreviewImageView.setOnTouchListener( new View.OnTouchListener(){
            @Override
            public boolean onTouch( View v, MotionEvent event ){
                mDetector.onTouchEvent( event );
                // Consuming every touch lets the detector receive the full gesture from
                // ACTION_DOWN onward, which it needs to recognise a fling.
                return true;
            }
        } );

        mPhotosRecyclerView = (RecyclerView)findViewById( R.id.extract_photo_recycler_view );
        mPhotosRecyclerView.setHasFixedSize( true );
        int[] rows = getResources().getIntArray( R.array.items_per_row );
        mPhotosRecyclerView.setLayoutManager( new GridLayoutManager( this, rows[PHOTOS] ) );
        mPhotosAdapter = new ExtractPhotoAdapter( mThumbnailPhotoUrls, mOnExtractPhotoActionsListener );
        mPhotosRecyclerView.setAdapter( mPhotosAdapter );
    }

    @Override
    public void onBackPressed(){
        // With the preview showing, back closes the preview instead of leaving the screen.
        if( mPreviewImageView.getVisibility() == View.VISIBLE ){
            closeImageWithAnimation();
        }
        else{
            super.onBackPressed();
        }
    }

    /**
     * Animates a layout change: the old top is recorded, the grid is re-anchored below the
     * message, and before the next draw it is translated back to where it was and animated to
     * zero. For example, a top moving from 800 to 300 gives a translation of 500 that animates
     * down to 0. Only after the slide are the preview hidden and its image cleared.
     */
    private void closeImageWithAnimation(){
        final int previousPosition = mPhotosRecyclerView.getTop();
        mPhotosRecyclerView.getViewTreeObserver().addOnPreDrawListener(
            new ViewTreeObserver.OnPreDrawListener(){
                @Override
                public boolean onPreDraw(){
                    mPhotosRecyclerView.getViewTreeObserver().removeOnPreDrawListener( this );
                    mPhotosRecyclerView.setTranslationY( previousPosition - mPhotosRecyclerView.getTop() );
                    mPhotosRecyclerView.animate().translationY( 0 ).withEndAction( new Runnable(){
                        @Override
                        public void run(){
                            mPhotosAdapter.resetPreviewOverlay();
                            mPreviewImageView.setVisibility( View.GONE );
                            mPreviewImageView.setImageDrawable( null );
                        }
                    } );

                    return true;
                }
            } );

        // The listener is registered first so it sees the relayout triggered here; addRule with
        // BELOW replaces the earlier anchor to the preview.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mPhotosRecyclerView.getLayoutParams();
        lp.addRule( RelativeLayout.BELOW, R.id.extract_photo_message );
        mPhotosRecyclerView.setLayoutParams( lp );
    }

    public void onEventMainThread( GetPhotoFromVideoEvent getPhotoFromVideoEvent ){
        // Failed events are ignored without any message.
        if( getPhotoFromVideoEvent.isSuccessful() ){
            MediaUtil.saveImageToGallery( this, getPhotoFromVideoEvent.getImageData(), new MediaUtil.MediaUtilCallback(){
                @Override
                public void onImageSavedToGallery(){
                    // runOnUiThread makes sure the snackbar is shown on the main thread, whatever
                    // thread the save callback runs on.
                    runOnUiThread( new Runnable(){
                        @Override
                        public void run(){
                            showPhotoCapturedSnabackbar();
                        }
                    } );
                }
            } );
        }
    }

    private void showPhotoCapturedSnabackbar(){
        MalibuSnackbar.make( mMainLayout, this ).setMessageText( getResources().getString( R.string.snackbar_message_photo_captured ) ).show();
    }

    /**
     * The parameter shadows the field of the same name; the field is what gets passed in. The path
     * is set once and the query is cleared each pass, so each URL carries a single offset. For an
     * offset of 2.0 the values are about 1.8, 1.9, 2.0, 2.1 and 2.2.
     */
    private void createThumbnailUrlList( ArrayList<String> mThumbnailPhotoUrls, String thumbnailUrl, float offsetPoint ){
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder = uriBuilder.encodedPath( thumbnailUrl );
        for( int i = 0; i < NUMBER_OF_PHOTOS_TO_CHOOSE; i++ ){
            uriBuilder.clearQuery();
            Uri thumbnailUri = uriBuilder.appendQueryParameter( QUERY_PARAMETER_OFFSET, String.valueOf( getOffset( offsetPoint, i ) ) ).build();
            mThumbnailPhotoUrls.add( thumbnailUri.toString() );
        }
    }

    private float getOffset( float offsetPoint, int position ){
        // Positions 0 to 4 map to -2 to +2 steps. Negative results are clamped, so with an offset
        // of 0.1, positions 0 and 1 both give 0.
        float totalOffset = offsetPoint + OFFSET_STEP_IN_MILISECONDS * (position - NUMBER_OF_PHOTOS_TO_CHOOSE / 2);
        if( totalOffset < 0.0f ){
            totalOffset = 0.0f;
        }
        return totalOffset;
    }

    /**
     * The overlay fades in through two 100 ms phases, 0 to 0.33 and then 0.33 to 1, and is hidden
     * again when the set ends.
     */
    private void animateCapture(){
        AnimatorSet animSet = new AnimatorSet();
        mCaptureView.setVisibility( View.VISIBLE );
        mCaptureView.setAlpha( 0f );
        ObjectAnimator firstAnimatePhase = ObjectAnimator.ofFloat( mCaptureView, "alpha", 0.0f, 0.33f );
        firstAnimatePhase.setDuration( 100 );
        ObjectAnimator secondAnimatePhase = ObjectAnimator.ofFloat( mCaptureView, "alpha", 0.33f, 1.0f );
        secondAnimatePhase.setDuration( 100 );
        animSet.playSequentially( firstAnimatePhase, secondAnimatePhase );
        animSet.setStartDelay( 1 );
        animSet.start();
        animSet.addListener( new AnimatorListenerAdapter(){
            @Override
            public void onAnimationEnd( Animator animation ){
                super.onAnimationEnd( animation );
                mCaptureView.setVisibility( View.GONE );
            }
        } );
    }

    private class SwipeUpGestureListener extends GestureDetector.SimpleOnGestureListener{

        @Override
        public boolean onFling( MotionEvent event1, MotionEvent event2, float velocityX, float velocityY ){

            float yDistance = Math.abs( event1.getY() - event2.getY() );

            // Counts as an upward fling when the finger moved up (start Y greater than end Y) by
            // more than 100 pixels at over 1000 pixels per second. Returning false leaves the
            // event unconsumed.
            if( Math.abs( velocityY ) > 1000 && Math.abs( yDistance ) > 100 && event1.getY() > event2.getY() ){
                closeImageWithAnimation();
            }
            return false;
        }

        @Override
        public boolean onSingleTapUp( MotionEvent e ){
            return super.onSingleTapUp( e );
        }
    }
}
