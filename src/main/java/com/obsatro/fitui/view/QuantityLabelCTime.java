/*
 * A quantity label whose value is a time formatted into text. One setter always triggers a new
 * layout, one only redraws, and one triggers a layout only when the length of the formatted text
 * changes.
 */
package com.obsatro.fitui.view;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.util.AttributeSet;

import com.obsatro.fitui.util.TimeFormat;

import java.text.Format;

/**
 * Text view for displaying a value and its (optional) associated unit(s).
 * <p/>
 */
public class QuantityLabelCTime extends AbstractQuantityLabel {

  private static final String TAG = "QuantityLabelCTime";

  /**
   * Milliseconds per hour, 3,600,000; the next two lines hold 60,000 per minute and 1,000 per
   * second.
   */
  private static final int sHOUR = 60 * 60 * 1000;
  private static final int sMINUTE = 60 * 1000;
  private static final int sSECOND = 1000;

  /**
   * Length of the last formatted text, updated by every time setter and compared in
   * setTimeWithRequestLayoutWhenNeeded.
   */
  int mLabelTextLength = 0;

  public QuantityLabelCTime(final Context context) {
    super(context);
    initialise(context, null, Integer.MIN_VALUE);
  }

  public QuantityLabelCTime(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    initialise(context, attrs, Integer.MIN_VALUE);

  }

  public QuantityLabelCTime(final Context context, final AttributeSet attrs, final int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initialise(context, attrs, defStyleAttr);
  }

  @Override
  protected void initialise(Context context, AttributeSet attrs, int defStyleAttr) {
    super.initialise(context, attrs, defStyleAttr);

    if (isInEditMode()) {
      setTime(3);
      setUnitText("units");
      setValueTextSize(20.f);
      setValueTextColor(Color.BLACK);
    }
  }


  public void setTime(final long value) {
    final Format f = new TimeFormat();
    final CharSequence text = f.format(value);
    mLabelTextLength = text.length();
    setValueText(text);
  }

  /**
   * Skips remeasuring, so the value is placed using the width measured for an earlier text.
   */
  public void setTimeWithoutRequestLayout(final long value) {
    final Format f = new TimeFormat();
    final CharSequence text = f.format(value);
    mLabelTextLength = text.length();
    setValueTextWithoutRequestLayout(text);
  }

  // Only requests a new layout when the length of the formatted text changes
  public void setTimeWithRequestLayoutWhenNeeded(final long value, @NonNull final Format f) {
    final CharSequence text = f.format(value);
    final int oldLen = mLabelTextLength;
    mLabelTextLength = text.length();
    // For example, text growing from 4 to 5 characters requests a layout, while a change from 5 to
    // 5 characters only redraws using the previous bounds.
    if (oldLen != mLabelTextLength) {
      setValueText(text);
    } else {
      setValueTextWithoutRequestLayout(text);
    }
  }

}
