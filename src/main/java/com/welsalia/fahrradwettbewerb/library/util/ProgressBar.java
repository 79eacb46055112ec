/*
 * Draws a horizontal progress bar as a ViewGroup holding a single BarView child, which paints a
 * dark outer rectangle, a white fill and a coloured inner rectangle whose width follows
 * progressPercentage. setDistanceValues stores the values and calls refresh, which resolves the
 * colour, replaces the child and lays it out if the group already has a size. The group's
 * onSizeChanged turns padding into bounds and positions the child. The child's own onSizeChanged
 * then derives its rectangles from the shared fields. No child exists, so nothing is drawn, until
 * refresh or setDistanceValues has run once.
 */
package com.welsalia.fahrradwettbewerb.library.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.welsalia.fahrradwettbewerb.library.R;

/**
 * Distance progress bar that draws its bar through a child view added with addView.
 */

public class ProgressBar extends ViewGroup {

	private static final Logger logger = Logger.getLogger(ProgressBar.class);

	private float totalDistance;
	private float progressPercentage;
	private int barColorResId;

	private int barTextHeight, leftBarMargin, rightBarMargin, singleLetterWidth, textTopPaddingCorrection;

	private Context context;

	private Paint mOuterBarPaint;
	private Paint mInnerBarPaint;
	private Paint mInnerBarFillPaint;

	private Paint barTextPaint;

	private RectF mOuterBarBounds = new RectF();

	private BarView mBarView;

	public ProgressBar(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public ProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public ProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		init();
	}

	/**
	 * progress is on a 0 to 100 scale, since BarView divides it by 100. The values reach the
	 * drawing only through refresh, whose new BarView reads these fields when it gets its size.
	 */
	public void setDistanceValues(float newTotalDistance, float newProgressPercentage, int newBarColorResId) {
		totalDistance = newTotalDistance;
		progressPercentage = newProgressPercentage;
		barColorResId = newBarColorResId;
		refresh();
	}

	private void init() {
		barTextHeight = (int) context.getResources().getDimension(R.dimen.fontSizeNano);
		// Both margins are zero, so the bar spans the full child width.
		leftBarMargin = dpToPx(0);
		rightBarMargin = dpToPx(0);
		singleLetterWidth = dpToPx(10);
		textTopPaddingCorrection = dpToPx(2);

		// Rendering uses a software layer, except in the layout editor and below API 11.
		setLayerToSW(this);

		mOuterBarPaint = new Paint();
		mOuterBarPaint.setStyle(Paint.Style.FILL);
		mOuterBarPaint.setARGB(255, 48, 48, 48);

		mInnerBarFillPaint = new Paint();
		mInnerBarFillPaint.setStyle(Paint.Style.FILL);
		mInnerBarFillPaint.setColor(Color.WHITE);

		mInnerBarPaint = new Paint();
		mInnerBarPaint.setStyle(Paint.Style.FILL);
		setInnerBarPaintColor();

		barTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		barTextPaint.setTextAlign(Paint.Align.LEFT);
		barTextPaint.setColor(Color.WHITE);
		barTextPaint.setTextSize(barTextHeight);
	}

	/**
	 * A resource id of 0 falls back to R.color.blue and is stored, so later refreshes keep blue.
	 * If resolving the colour throws, a fixed ARGB blue is used instead.
	 */
	private void setInnerBarPaintColor() {
		int barColor;
		try {
			// use default color
			if (barColorResId == 0) {
				barColorResId = R.color.blue;
			}

			barColor = ContextCompat.getColor(context, barColorResId);
			mInnerBarPaint.setColor(barColor);
		} catch (Exception e) {
			mInnerBarPaint.setARGB(255, 62, 127, 194);
		}
	}

	/**
	 * Call this if you've just changed some parameters
	 */
	public void refresh() {
		setInnerBarPaintColor();
		// the new bar view replaces the one of the previous values
		removeAllViews();
		mBarView = new BarView(context);
		addView(mBarView);

		// In the layout editor the preview always shows 69.5 percent, overriding any stored value.
		if (isInEditMode()) {
			progressPercentage = 69.5f;
		}

		// A bar that was sized before lays its new bar view out at once.
		if (getWidth() > 0) {
			onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Padding shrinks the bar. For example, a width of 300 with 10 px left and right padding
		// gives a 280 wide rectangle, which offsetTo moves to the span 10 to 290.
		float borderWidth = getPaddingLeft() + getPaddingRight();
		float borderHeight = getPaddingTop() + getPaddingBottom();

		mOuterBarBounds = new RectF(0, 0, w - borderWidth, h - borderHeight);
		mOuterBarBounds.offsetTo(getPaddingLeft(), getPaddingTop());

		// mBarView is only created by refresh() (or setDistanceValues), which lays it out itself
		// when it runs after the first size change.
		if (mBarView != null) mBarView.layout((int) mOuterBarBounds.left, (int) mOuterBarBounds.top, (int) mOuterBarBounds.right,
				(int) mOuterBarBounds.bottom);

	}

	private int dpToPx(float dp) {
		return (int) Utilities.dpToPx(context, dp);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// the bar view is laid out in onSizeChanged
	}

	/**
	 * The child view does all the drawing, using the paints and margins of the enclosing group.
	 */
	private class BarView extends View {
		int textToBarPadding;

		Rect mInnerBounds, mInnerFillBounds;

		Rect mOuterBounds;
		int height, width, y;

		public BarView(Context context) {
			super(context);
			textToBarPadding = dpToPx(4);

		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// Each later rectangle paints over the earlier ones. With zero margins the white fill
			// covers the whole outer rectangle, and the coloured progress part covers the left of
			// the fill.
			canvas.drawRect(mOuterBounds, mOuterBarPaint);
			canvas.drawRect(mInnerFillBounds, mInnerBarFillPaint);
			canvas.drawRect(mInnerBounds, mInnerBarPaint);

		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			width = w;
			height = h;

			mOuterBounds = new Rect(leftBarMargin, 0, w - rightBarMargin, h);
			mInnerFillBounds = new Rect(leftBarMargin, 0, w - rightBarMargin, h);
			// The inner right edge is the left margin plus the scaled width, truncated to an int.
			// For example, w 280 and progress 69.5 gives 280 * 69.5 / 100 = 194.6, so the right
			// edge is 194.
			mInnerBounds = new Rect(leftBarMargin, 0, leftBarMargin
					+ (int) ((w - leftBarMargin - rightBarMargin) * progressPercentage / 100), h);

		}

	}

	/**
	 * This checks edit mode on v but sets the layer type on this group itself.
	 */
	private void setLayerToSW(View v) {
		if (!v.isInEditMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	private void setLayerToHW(View v) {
		if (!v.isInEditMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
	}

}
