/*
 * Plays a raw intro video on a VideoView while a looping camera animation runs, then moves to the
 * pairing or the welcome screen based on the stored terms-and-conditions choice. onCreate builds
 * the animation set once and starts it. onResume creates the MediaPlayer, attaches it to the
 * view's surface and adds a listener that restarts the set each time it ends; onPause releases the
 * player and removes that listener. The activity moves on when the video completes, when the
 * start-search area is tapped, or at once if the player cannot be created, and it finishes itself
 * so it is not left on the back stack.
 */
package com.obsatro.malibu.gui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.obsatro.camera.CameraService;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.R;
import com.obsatro.malibu.util.MalibuSharedPreferences;

/**
 * Activity to display initial animation
 */
public class IntroActivity extends Activity {


    private static final String TAG = "IntroActivity";
    private VideoView mIntroVideoView;
    /**
     * Created in onResume, released and set to null in onPause; null whenever creation failed.
     */
    private MediaPlayer mIntroVideoPlayer;

    private ImageView mCircleForAnimation;
    private ImageView mCameraLens;
    private ImageView mCameraBody;

    private AnimatorSet mCameraAnimatorSet;
    private TextView mIntroTextView;
    /**
     * Kept so onPause can remove exactly this callback from the surface holder.
     */
    private SurfaceHolder.Callback mIntroSurfaceCallback;

    /**
     * Restarting from onAnimationEnd makes the set loop; the listener is attached only between
     * onResume and onPause, so looping stops after the current run once the screen is paused.
     */
    private AnimatorListenerAdapter mCameraAnimatorRepeatListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            mCameraAnimatorSet.start();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro);

        mIntroTextView = (TextView) findViewById(R.id.intro_desc);
        mIntroTextView.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM));
        mIntroVideoView = (VideoView) findViewById(R.id.intro_video_view);
        mCameraBody = ((ImageView) findViewById(R.id.img_camera_body));
        mCameraLens = ((ImageView) findViewById(R.id.img_camera_lens));
        mCircleForAnimation = ((ImageView) findViewById(R.id.img_circle_for_animation));

        mCameraAnimatorSet = new AnimatorSet();
        // With a single value, rotation animates from the body's current angle to -52 degrees.
        ObjectAnimator cameraBodyRotationRight = ObjectAnimator.ofFloat(mCameraBody, "rotation", -52f);
        cameraBodyRotationRight.setDuration(500l);
        // Swings between -52 and -45 degrees twice, giving a shake around the tilted position.
        ObjectAnimator bodyShakeLeft = ObjectAnimator.ofFloat(mCameraBody, "rotation", -52f, -45f, -52f, -45f, -52f);
        bodyShakeLeft.setDuration(400l);
        ObjectAnimator cameraBodyRotationLeft = ObjectAnimator.ofFloat(mCameraBody, "rotation", -52f, 52f);
        cameraBodyRotationLeft.setDuration(500l);
        cameraBodyRotationLeft.setStartDelay(700l);
        ObjectAnimator bodyShakeRight = ObjectAnimator.ofFloat(mCameraBody, "rotation", 52f, 45f, 52f, 45f, 52f);
        bodyShakeRight.setDuration(400l);
        ObjectAnimator bodyRotationToCenter = ObjectAnimator.ofFloat(mCameraBody, "rotation", 52f, 0f);
        bodyRotationToCenter.setDuration(500l);
        bodyRotationToCenter.setStartDelay(700l);
        ObjectAnimator lensAnimation = ObjectAnimator.ofFloat(mCameraLens, "rotation", 0f, 360f);
        lensAnimation.setDuration(500l);
        // scaleX waits 300 ms while scaleY and alpha start at once, so the ring stretches taller
        // before it widens as it fades.
        ObjectAnimator circleAnimation = ObjectAnimator.ofFloat(mCircleForAnimation, "scaleX", 1f, 1.3f);
        circleAnimation.setDuration(800l);
        circleAnimation.setStartDelay(300l);
        ObjectAnimator circleAnimationY = ObjectAnimator.ofFloat(mCircleForAnimation, "scaleY", 1f, 1.3f);
        circleAnimationY.setDuration(800l);
        ObjectAnimator circleAnimationAlpha = ObjectAnimator.ofFloat(mCircleForAnimation, "alpha", 1f, 0f);
        circleAnimationAlpha.setDuration(800l);

        // Timeline after the 1000 ms set delay: right turn 0–500 ms, shake 500–900, left turn
        // after a 700 ms wait 1600–2100, shake 2100–2500.
        mCameraAnimatorSet.playSequentially(cameraBodyRotationRight, bodyShakeLeft, cameraBodyRotationLeft,
                bodyShakeRight);
        // The lens spins from 2500 to 3000 ms, while the return to center waits 700 ms and runs
        // from 3200 to 3700.
        mCameraAnimatorSet.play(bodyRotationToCenter).after(bodyShakeRight).with(lensAnimation);
        // Starts after the lens spin: scaleY and alpha run 3000–3800 ms and scaleX runs 3300–4100,
        // so one run lasts about 5100 ms including the set delay.
        mCameraAnimatorSet.play(circleAnimation).after(lensAnimation).with(circleAnimationY).with(circleAnimationAlpha);
        mCameraAnimatorSet.setStartDelay(1000l);

        mCameraAnimatorSet.start();

        findViewById(R.id.lyt_start_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the completion listener stops the video's end from opening the next
                // screen a second time after the tap.
                mIntroVideoPlayer.setOnCompletionListener(null);
                openCorrespodingActivity();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MediaPlayer.create returns null when the player cannot be prepared, which the else
        // branch handles.
        mIntroVideoPlayer = MediaPlayer.create(IntroActivity.this, R.raw.intro);
        if (mIntroVideoPlayer != null) {
            mIntroVideoPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            mIntroVideoPlayer.start();

            mIntroSurfaceCallback = new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    // Attaches the player when the surface becomes available after the callback is
                    // registered.
                    mIntroVideoPlayer.setDisplay(holder);
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {

                }
            };
            mIntroVideoView.getHolder().addCallback(mIntroSurfaceCallback);
            // If the surface already exists, for example when resuming after a pause,
            // surfaceCreated will not fire again, so the display is attached here.
            if (mIntroVideoView.getHolder().getSurface() != null
                    && mIntroVideoView.getHolder().getSurface().isValid()) {
                mIntroVideoPlayer.setDisplay(mIntroVideoView.getHolder());
            }

            mIntroVideoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    openCorrespodingActivity();
                }
            });
        } else {
            // Without a player there is no video to wait for, so the next screen opens at once.
            openCorrespodingActivity();
        }

        mCameraAnimatorSet.addListener(mCameraAnimatorRepeatListener);
        // isStarted is also true during the start delay, so a run that is still pending or playing
        // is not restarted.
        if (!mCameraAnimatorSet.isStarted()) {
            mCameraAnimatorSet.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The player exists only if onResume created it; reset and release free it, and the null
        // marks it as gone.
        if (mIntroVideoPlayer != null) {
            mIntroVideoView.getHolder().removeCallback(mIntroSurfaceCallback);
            mIntroVideoPlayer.reset();
            mIntroVideoPlayer.release();
            mIntroVideoPlayer = null;
        }

        mCameraAnimatorSet.removeListener(mCameraAnimatorRepeatListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mIntroVideoView = null;
    }

    private void startWelcomeActivity() {
        startActivity(new Intent(IntroActivity.this, WelcomeActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void startPairingActivity() {
        startActivity(new Intent(IntroActivity.this, PairingActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        // Stops CameraService before the activity closes through back.
        stopService(new Intent(IntroActivity.this, CameraService.class));
        super.onBackPressed();
        Logger.debug(TAG, "onBackPressed");
    }

    private void openCorrespodingActivity() {
        // A stored true opens pairing, otherwise welcome; finish then removes this screen.
        if (MalibuSharedPreferences.getTermsAndConditionsChoice()) {
            startPairingActivity();
        } else {
            startWelcomeActivity();
        }
        finish();
    }
}
