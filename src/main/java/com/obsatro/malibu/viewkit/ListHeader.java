/*
 * Builds a list header in code: a back-arrow image on the left, a bold title to its right and a
 * separator line along the bottom, all direct children of this RelativeLayout. Title size and
 * colour and separator colour and height come from the ListHeader styleable, resolved through the
 * listHeaderStyle theme attribute with R.style.ListHeader as the fallback style. setState switches
 * between DEFAULT, where the arrow is hidden, and BACK, where it is shown and the title may be
 * swapped for a stored back-button title.
 */
package com.obsatro.malibu.viewkit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.fitui.view.SquareImageView;
import com.obsatro.logger.Logger;

public class ListHeader extends RelativeLayout
{
    private static final String TAG = "ListHeader";

    private SquareImageView mBackButtonImage;
    private TextView mTitle;
    private TextView mSeparatorLine;

    private ListHeaderState mState;
    private String mBackButtonTitle;

    /**
     * States of the ListHeader
     */
    public enum ListHeaderState
    {
        DEFAULT, BACK
    }

    public ListHeader(Context context)
    {
        this(context, null);
    }

    public ListHeader(Context context, AttributeSet attrs)
    {
        this(context, attrs, R.attr.listHeaderStyle);
    }

    public ListHeader(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initViews(context, attrs, defStyle);
    }

    private void initViews(Context context, AttributeSet attrs, int defStyle)
    {
        // Must run before initTitleView, because the title's RIGHT_OF rule refers to the back
        // image's id, which is set here.
        initBackImageView();

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ListHeader, defStyle, R.style.ListHeader);
        initTitleView(typedArray);
        initSeparatorLineView(typedArray);
        // Recycled only after both readers have taken their values; the array must not be read
        // after this.
        typedArray.recycle();
    }

    private void initBackImageView()
    {
        mBackButtonImage = new SquareImageView(getContext());
        mBackButtonImage.setId(R.id.list_header_back_button);
        mBackButtonImage.setImageResource(R.drawable.ic_backbutton);
        // GONE at start, so it takes no space until setState(BACK) shows it.
        mBackButtonImage.setVisibility(View.GONE);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        addView(mBackButtonImage, layoutParams);
    }

    private void initTitleView(TypedArray typedArray)
    {
        // The size is read in pixels and applied with COMPLEX_UNIT_PX, so no second dp-to-px
        // scaling happens.
        float titleTextSize = typedArray.getDimension(R.styleable.ListHeader_listHeader_textSize, -1);
        int titleTextColor = typedArray.getColor(R.styleable.ListHeader_listHeader_textColor, Color.BLACK);

        mTitle = new TextView(getContext());
        mTitle.setId(R.id.list_header_title_view);
        mTitle.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_BOLD));
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        mTitle.setTextColor(titleTextColor);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, mBackButtonImage.getId());
        addView(mTitle, layoutParams);
    }

    private void initSeparatorLineView(TypedArray typedArray)
    {
        int separatorLineColor = typedArray.getColor(R.styleable.ListHeader_listHeader_separatorColor, Color.BLACK);

        mSeparatorLine = new TextView(getContext());
        mSeparatorLine.setBackgroundColor(separatorLineColor);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                typedArray.getDimensionPixelSize(R.styleable.ListHeader_listHeader_separatorHeight, LayoutParams.MATCH_PARENT));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(mSeparatorLine, layoutParams);
    }

    public void setState(ListHeaderState state)
    {
        // Repeated calls with the current state do nothing; mState starts null, so the first call
        // always applies.
        if (mState != state)
        {
            if (ListHeaderState.BACK == state)
            {
                mBackButtonImage.setVisibility(View.VISIBLE);
                // An unset or empty back title leaves the current title text in place.
                if (mBackButtonTitle != null && !mBackButtonTitle.equals(""))
                {
                    mTitle.setText(mBackButtonTitle);
                }
            }
            else if (ListHeaderState.DEFAULT == state)
            {
                // The title is not restored here; it keeps whatever BACK or setTitle last put
                // there.
                mBackButtonImage.setVisibility(View.GONE);
            }
            else
            {
                // With only two enum values, this branch is reached only by a null state, which is
                // still stored below.
                Logger.info(TAG, "Unknown state");
            }
            mState = state;
        }
    }

    public void setOnBackButtonListener(OnClickListener onClickListener)
    {
        mBackButtonImage.setOnClickListener(onClickListener);
    }

    public void setTitle(String text)
    {
        mTitle.setText(text);
    }

    public void setBackButtonTitle(String backButtonTitle)
    {
        // Only stored; it reaches the screen on the next change into BACK, not while the header is
        // already in BACK.
        mBackButtonTitle = backButtonTitle;
    }
}
