/*
 * Shows a round badge as a single ImageView holding a three-layer drawable: a white oval, a
 * coloured oval inset by a margin so the white shows as a ring, and a centre icon with the same
 * inset. Every constructor ends in initLayout, which falls back to a default icon when none was
 * given. Changing the icon, the colours or the selected state rebuilds the whole drawable with the
 * colour that applies.
 */
package com.obsatro.malibu.viewkit.tags;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obsatro.malibu.viewkit.R;

public class ThumbViewWithBackground extends RelativeLayout {
	private ImageView mImageView;
	private Drawable mCenterImageDrawable = null;
	private int mBackgroundColor;
	private int mBackgroundColorPressed;

	public ThumbViewWithBackground(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout();
	}

	public ThumbViewWithBackground(Context context, AttributeSet attrs, int defStyle, Drawable resource) {
		super(context, attrs, defStyle);
		mCenterImageDrawable = resource;
		initLayout();
	}

	public ThumbViewWithBackground(Context context, AttributeSet attrs, Drawable resource) {
		super(context, attrs);
		mCenterImageDrawable = resource;
		initLayout();
	}

	public ThumbViewWithBackground(Context context) {
		this(context, null, null);
	}

	public ThumbViewWithBackground(final Context context, final Drawable resource) {
		this(context, null, resource);
	}

	public ThumbViewWithBackground(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, null);
	}

	private void initLayout() {
		mBackgroundColor = getResources().getColor(R.color.tomtom_green);
		// Both colours start from the same resource, so selecting looks no different until
		// setBackgroundColors sets a separate pressed colour.
		mBackgroundColorPressed = getResources().getColor(R.color.tomtom_green);
		setClickable(true);
		setClipChildren(false);
		setClipToPadding(false);
		initTagImage();
	}

	/**
	 * Relies on the constructors having set mCenterImageDrawable before initLayout; without one it
	 * uses the manual highlight icon.
	 */
	private void initTagImage() {
		if (mCenterImageDrawable == null) {
			mCenterImageDrawable = getResources().getDrawable(R.drawable.ic_player_highlight_manual);
		}
		mImageView = new ImageView(getContext());
		initTagDrawable(mBackgroundColor);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		addView(mImageView, layoutParams);
	}

	/**
	 * Builds new drawables on every call. Layer 0 fills the bounds, and layers 1 and 2 are inset
	 * by the same margin on all sides, so the white ring is exactly that margin wide. The icon is
	 * drawn last, on top.
	 */
	private void initTagDrawable(final int color) {
		PaintDrawable background = new PaintDrawable();
		background.setShape(new OvalShape());
		background.getPaint().setColor(color);

		PaintDrawable whiteRingBackground = new PaintDrawable();
		whiteRingBackground.setShape(new OvalShape());
		whiteRingBackground.getPaint().setColor(Color.WHITE);
		LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] { whiteRingBackground, background,
				mCenterImageDrawable });
		layerDrawable.setLayerInset(0, 0, 0, 0, 0);
		layerDrawable.setLayerInset(1, (int) getResources().getDimension(R.dimen.tag_icon_container_margins),
				(int) getResources().getDimension(R.dimen.tag_icon_container_margins),
				(int) getResources().getDimension(R.dimen.tag_icon_container_margins),
				(int) getResources().getDimension(R.dimen.tag_icon_container_margins));
		layerDrawable.setLayerInset(2, (int) getResources().getDimension(R.dimen.tag_icon_container_margins),
				(int) getResources().getDimension(R.dimen.tag_icon_container_margins),
				(int) getResources().getDimension(R.dimen.tag_icon_container_margins),
				(int) getResources().getDimension(R.dimen.tag_icon_container_margins));
		mImageView.setImageDrawable(layerDrawable);
	}

	public void setCenterImageDrawable(final Drawable centerImageDrawable) {
		mCenterImageDrawable = centerImageDrawable;
		initTagDrawable(mBackgroundColor);
	}

	/**
	 * Change the background colors of the view
	 *
	 * @param color
	 *            color value, e.g. Color.RED, Color.parseColor("#f1f2f3")
	 * @param colorPressed
	 *            color value used while the view is selected
	 */
	public void setBackgroundColors(final int color, final int colorPressed) {
		mBackgroundColor = color;
		mBackgroundColorPressed = colorPressed;
		initTagDrawable(mBackgroundColor);
	}

	/**
	 * Sets the pressed state on both this view and the image, and redraws the badge with the
	 * pressed colour or the normal one.
	 */
	public void select(final boolean selected) {
		setPressed(selected);
		mImageView.setPressed(selected);
		initTagDrawable(selected ? mBackgroundColorPressed : mBackgroundColor);
	}

	public ImageView getImageView() {
		return mImageView;
	}
}
