package com.obsatro.malibu.viewkit;

import android.os.Handler;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Tells one ACTION_DOWN apart from two within 300 ms, reporting one callback per tap sequence.
 */
public class TouchDetector {

  private static int TIMEOUT_FOR_DOUBLE_CLICK = 300; // milliseconds
  /**
   * Held weakly: if the caller keeps no other reference, the listener can be collected and
   * callbacks are silently skipped.
   */
  private WeakReference<OnTouchAdditionalListener> mListener;

  private enum Touch {
    NO_TOUCH,
    SINGLE_TOUCH,
    DOUBLE_TOUCH
  }

  /**
   * Interface for single/double touch
   */
  public interface OnTouchAdditionalListener {

    /**
     * Double touch on element
     */
    void onDoubleTouch();

    /**
     * Single touch on element
     */
    void onSingleTouch();
  }

  private Touch mTouchCount = Touch.NO_TOUCH;
  /*
   * Timer for wait after first click.<br> After 300ms trigger SINGLE CLICK.<br> If user click again in the interval -> cancel timer and trigger DOUBLE CLICK.<br> After this, reset flag to initial
   * state
   */
  private Timer mTimerWaitForDoubleClick = null;

  /**
   * Setter of single/double touch listener
   *
   * @param onTouchAdditionalListener listener for single/double touch
   */
  public void setOnTouchAdditionalListener(final OnTouchAdditionalListener onTouchAdditionalListener) {
    mListener = new WeakReference<>(onTouchAdditionalListener);
  }

  /**
   * Event for distinguish between single and double touch
   */
  public void onTouchEvent(MotionEvent ev) {

    // Only ACTION_DOWN counts; moves and ups are ignored.
    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      if (mTouchCount == Touch.NO_TOUCH) {
        mTouchCount = Touch.SINGLE_TOUCH;
      } else if (mTouchCount == Touch.SINGLE_TOUCH) {
        mTouchCount = Touch.DOUBLE_TOUCH;
      }

      if (mTouchCount == Touch.DOUBLE_TOUCH) {

        // A second down before the timer fires cancels the pending single touch and reports a
        // double instead.
        if (mTimerWaitForDoubleClick != null) {

          mTimerWaitForDoubleClick.cancel();
          mTimerWaitForDoubleClick.purge();
          mTimerWaitForDoubleClick = null;

          if (mListener != null && mListener.get() != null) {
            mListener.get().onDoubleTouch();
          }
        }
        mTouchCount = Touch.NO_TOUCH;
      } else {

        // Binds to the calling thread's Looper, so onTouchEvent must run on a Looper thread and
        // both callbacks land there. The Timer thread only posts.
        final Handler handler = new Handler();
        // Create runnable for posting
        final Runnable mRunnable = new Runnable() {
          @Override
          public void run() {
            mTimerWaitForDoubleClick = null;
            mTouchCount = Touch.NO_TOUCH;
            // post single click
            if (mListener != null && mListener.get() != null) {
              mListener.get().onSingleTouch();
            }
          }
        };

        final Timer timer = new Timer();
        final TimerTask timertask = new TimerTask() {
          @Override
          public void run() {
            handler.post(mRunnable);
            timer.cancel();
          }
        };


        mTimerWaitForDoubleClick = timer;
        mTimerWaitForDoubleClick.schedule(timertask, TIMEOUT_FOR_DOUBLE_CLICK);

      }

    }
  }

}
