/*
 * Draws a horizontal distance bar with a flag above it for the actual progress and a flag below it
 * for the ghost progress, each labeled in km. initialize() must run first because it builds every
 * Paint. setDistanceValues() stores the values and calls refresh(), which recolors, relabels and
 * replaces the three child views. The parent's onSizeChanged stacks the children vertically. Each
 * child then computes its own geometry in its own onSizeChanged and draws in onDraw, reading the
 * outer fields and paints directly.
 */
package com.welsalia.fahrradwettbewerb.library.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.welsalia.fahrradwettbewerb.library.R;

public class ProgressBarWithInfoFlags extends ViewGroup {

	/**
	 * Kept for resource and color lookups in init(), refresh() and the child views, which have no
	 * other Context reference.
	 */
	private Context context;
	
	private Paint mOuterBarPaint;
	private Paint mInnerBarFillPaint;
	private Paint mInnerBarPaint;
	private Paint mGhostInnerBarPaint;
	private Paint mUpperMarkerPaint;
	private Paint mLowerMarkerPaint;
	private Paint barTextPaint;
	private Paint upperMarkerTextPaint;
	private Paint lowerMarkerTextPaint;
	private Paint actualAndDebitTextPaint;
	
	private RectF mUpperMarkerBounds = new RectF();
	private RectF mOuterBarBounds = new RectF();
	private RectF mLowerMarkerBounds = new RectF();
	
	private BarView mBarView;
	private UpperMarkerView mUpperMarkerView;
	private LowerMarkerView mLowerMarkerView;
	
	private String upperMarkerText;
	private String lowerMarkerText;
	/**
	 * Both percentages are read as 0–100: the labels use value * totalDistance / 100, and the
	 * children scale the bar's inner width by value / 100.
	 */
	private float progressPercentage;
	private float ghostProgressPercentage;
	private float totalDistance;
	private int textPadding;  // padding inside flag-outline
	private int markerTextHeight;  // debit- and actual-text, upper and lower marker-text
	private int barTextHeight;     // 0 and goal-indicator text
	private int upperMarkerWidth;
	private int lowerMarkerWidth;
	private int singleLetterWidth;  // only approximation
	private int arrowSize;
	private int leftBarMargin;  // width of 0-indicator
	private int rightBarMargin;  // width of goal-indicator text
	/**
	 * Subtracted from every text baseline in this class, which moves each label up by 2dp.
	 */
	private int textTopPaddingCorrection;
	
	/**
	 * Resource ids for the upper flag and inner bar background; 0 selects R.color.green or
	 * R.color.red in refresh().
	 */
	private int upperMarkerAheadBgColorId;
	private int upperMarkerBehindBgColorId;

	private static final Logger logger = Logger.getLogger(ProgressBarWithInfoFlags.class);

	public ProgressBarWithInfoFlags(Context context) {
		super(context);

		this.context = context;
	}

	public ProgressBarWithInfoFlags(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
	}

	public ProgressBarWithInfoFlags(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
		
		this.context = context;
	}
	
	/**
	 * Must be called before setDistanceValues(). refresh() dereferences mUpperMarkerPaint and
	 * mInnerBarPaint, which init() creates.
	 */
	public void initialize(int innerBarColorId, int upperMarkerTextColorId, int outerBarColorId, int lowerMarkerTextColorId,
						   int upperMarkerAheadBgColorId, int upperMarkerBehindBgColorId) {
		this.upperMarkerAheadBgColorId = upperMarkerAheadBgColorId;
		this.upperMarkerBehindBgColorId = upperMarkerBehindBgColorId;
		
		init(innerBarColorId, upperMarkerTextColorId, outerBarColorId, lowerMarkerTextColorId);
	}
	
	public void setDistanceValues(float totalDistance, float progressPercentage, float ghostProgressPercentage) {
		this.totalDistance = totalDistance;
		this.progressPercentage = progressPercentage;
		this.ghostProgressPercentage = ghostProgressPercentage;
		
		refresh();
	}
	
	/**
	 * Converts all sizes to pixels once, then builds the paints; a color id of 0 falls back to a
	 * fixed ARGB value or white.
	 */
	private void init(int innerBarColorId, int upperMarkerTextColorId, int outerBarColorId, int lowerMarkerTextColorId) {
		barTextHeight = (int) context.getResources().getDimension(R.dimen.fontSizeNano);
		markerTextHeight = (int) context.getResources().getDimension(R.dimen.fontSizeTiny);
		textPadding = dpToPx(5);
		arrowSize = dpToPx(5);
		leftBarMargin = dpToPx(65);
		rightBarMargin = dpToPx(86);
		singleLetterWidth = dpToPx(10);
		textTopPaddingCorrection = dpToPx(2);
		
		// Renders the whole group in a software layer, except in the layout editor.
		setLayerToSW(this);
		
		// OUTER BAR
		mOuterBarPaint = new Paint();
		mOuterBarPaint.setStyle(Style.FILL);
		if (outerBarColorId != 0) {
			mOuterBarPaint.setColor(ContextCompat.getColor(context, outerBarColorId));
		} else {
			mOuterBarPaint.setARGB(255, 48, 48, 48);
		}
		
		// INNER FILL BAR
		mInnerBarFillPaint = new Paint();
		mInnerBarFillPaint.setStyle(Style.FILL);
		mInnerBarFillPaint.setColor(Color.WHITE);
		
		// GHOST INNER BAR
		mGhostInnerBarPaint = new Paint();
		mGhostInnerBarPaint.setStyle(Style.FILL);
		mGhostInnerBarPaint.setARGB(255, 150, 150, 150);
		
		// actual INNER BAR
		mInnerBarPaint = new Paint();
		mInnerBarPaint.setStyle(Style.FILL);
		// The colors set here for mInnerBarPaint and mUpperMarkerPaint last only until the first
		// refresh(), which sets both again from the ahead/behind ids.
		if (innerBarColorId != 0) {
			mInnerBarPaint.setColor(ContextCompat.getColor(context, innerBarColorId));
		} else {
			mInnerBarPaint.setARGB(255, 0, 200, 0);
		}
		
		// UPPER MARKER
		mUpperMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mUpperMarkerPaint.setStyle(Style.FILL);
		if (innerBarColorId != 0) {
			mUpperMarkerPaint.setColor(ContextCompat.getColor(context, innerBarColorId));
		} else {
			mUpperMarkerPaint.setARGB(255, 150, 150, 150);
		}

		// LOWER MARKER
		mLowerMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mLowerMarkerPaint.setStyle(Style.FILL);
		if (outerBarColorId != 0) {
			mLowerMarkerPaint.setColor(ContextCompat.getColor(context, outerBarColorId));
		} else {
			mLowerMarkerPaint.setARGB(255, 150, 150, 150);
		}

		// TEXT OF UPPER MARKER
		upperMarkerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		upperMarkerTextPaint.setTextAlign(Align.CENTER);
		upperMarkerTextPaint.setTextSize(markerTextHeight);
		if (upperMarkerTextColorId != 0) {
			upperMarkerTextPaint.setColor(ContextCompat.getColor(context, upperMarkerTextColorId));
		} else {
			upperMarkerTextPaint.setColor(Color.WHITE);
		}
		
		// TEXT OF LOWER MARKER
		lowerMarkerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		lowerMarkerTextPaint.setTextAlign(Align.CENTER);
		lowerMarkerTextPaint.setTextSize(markerTextHeight);
		if (lowerMarkerTextColorId != 0) {
			lowerMarkerTextPaint.setColor(ContextCompat.getColor(context, lowerMarkerTextColorId));
		} else {
			lowerMarkerTextPaint.setColor(Color.WHITE);
		}
		
		// ACTUAL- AND DEBIT TEXT
		actualAndDebitTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		actualAndDebitTextPaint.setTextAlign(Align.LEFT);
		actualAndDebitTextPaint.setColor(Color.WHITE);
		actualAndDebitTextPaint.setTextSize(markerTextHeight);

		// BAR-TEXT
		barTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		barTextPaint.setTextAlign(Align.LEFT);
		barTextPaint.setColor(Color.WHITE);
		barTextPaint.setTextSize(barTextHeight);
	}
	
	public void refresh() {
		// change color of moving markers 
		if (progressPercentage >= ghostProgressPercentage) {
			if (upperMarkerAheadBgColorId != 0) {
				mUpperMarkerPaint.setColor(ContextCompat.getColor(context, upperMarkerAheadBgColorId));
				mInnerBarPaint.setColor(ContextCompat.getColor(context, upperMarkerAheadBgColorId));
			} else {
				mUpperMarkerPaint.setColor(ContextCompat.getColor(context, R.color.green));
				mInnerBarPaint.setColor(ContextCompat.getColor(context, R.color.green));
			}
		} else {
			if (upperMarkerBehindBgColorId != 0) {
				mUpperMarkerPaint.setColor(ContextCompat.getColor(context, upperMarkerBehindBgColorId));
				mInnerBarPaint.setColor(ContextCompat.getColor(context, upperMarkerBehindBgColorId));
			} else {
				mUpperMarkerPaint.setColor(ContextCompat.getColor(context, R.color.red));
				mInnerBarPaint.setColor(ContextCompat.getColor(context, R.color.red));
			}
		}
		
		// Example: totalDistance 200 and progressPercentage 25 pass 25 * 200 / 100 = 50 to the
		// formatter, then append "km".
		upperMarkerText = Utilities.getNoFractionDigitsNumberStr(progressPercentage * totalDistance / 100) + "km";
		lowerMarkerText = Utilities.getNoFractionDigitsNumberStr(ghostProgressPercentage * totalDistance / 100) + "km";
		
		// tofu implementation - doesn't look nice but works
		upperMarkerWidth = upperMarkerText.length() * singleLetterWidth + 2 * textPadding;
		lowerMarkerWidth = lowerMarkerText.length() * singleLetterWidth + 2 * textPadding;
		
		// the new child views replace the ones of the previous values
		removeAllViews();
		addView(mBarView = new BarView(context));
		addView(mUpperMarkerView = new UpperMarkerView(context));
		addView(mLowerMarkerView = new LowerMarkerView(context));
		
		// This runs after the labels are built, so in the layout editor the labels keep the real
		// values while only the geometry uses these preview percentages.
		if (isInEditMode()) {
			progressPercentage = 69.5f;
			ghostProgressPercentage = 89.5f;
		}

		// A bar that was sized before places its new children at once.
		if (getWidth() > 0) {
			// Calling layout() on a fresh, zero-sized child fires that child's own onSizeChanged,
			// which positions its marker from the new values.
			onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		}
	}
	
	/**
	 * Places the three children here rather than in onLayout. Height splits into upper flag, bar,
	 * and lower flag, top to bottom. Before refresh() there are no children; refresh() places them.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Before the first refresh() there are no children to place.
		if (mBarView == null) return;
		
		int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        int paddingVertical = getPaddingTop() + getPaddingBottom();
		int outerBarWidth = w - paddingHorizontal;
        // Each flag needs the text height, padding above and below, and the arrow beneath or above
        // it.
        int upperMarkerHeight = markerTextHeight + 2 * textPadding + arrowSize;
        int lowerMarkerHeight = markerTextHeight + 2 * textPadding + arrowSize;
        // The bar gets whatever height remains, e.g. h = 100px with no padding and 30px flags
        // leaves 40px.
        int outerBarHeight = h - paddingVertical - upperMarkerHeight - lowerMarkerHeight;
        
        // bar
		mOuterBarBounds = new RectF(0, 0, outerBarWidth, outerBarHeight);
		// Puts the bar directly under the upper flag's band.
		mOuterBarBounds.offsetTo(getPaddingLeft(), getPaddingTop() + upperMarkerHeight);
		mBarView.layout((int) mOuterBarBounds.left, (int) mOuterBarBounds.top, (int) mOuterBarBounds.right, (int) mOuterBarBounds.bottom);
		
		// upper marker
		mUpperMarkerBounds = new RectF(0, 0, outerBarWidth, upperMarkerHeight);
		mUpperMarkerBounds.offsetTo(getPaddingLeft(), getPaddingTop());
		mUpperMarkerView.layout((int) mUpperMarkerBounds.left, (int) mUpperMarkerBounds.top, (int) mUpperMarkerBounds.right, (int) mUpperMarkerBounds.bottom);
		
		// lower marker
		mLowerMarkerBounds = new RectF(0, 0, outerBarWidth, lowerMarkerHeight);
		// Puts the lower flag directly under the bar.
		mLowerMarkerBounds.offsetTo(getPaddingLeft(), getPaddingTop() + upperMarkerHeight + outerBarHeight);
		mLowerMarkerView.layout((int) mLowerMarkerBounds.left, (int) mLowerMarkerBounds.top, (int) mLowerMarkerBounds.right, (int) mLowerMarkerBounds.bottom);
	}
	
	/**
	 * Children are positioned only in onSizeChanged, so a normal layout pass leaves them where
	 * they are.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// intentionally left empty
	}

	/**
	 * Draws the bar between leftBarMargin and w - rightBarMargin, with "0" in the left margin and
	 * the goal text in the right margin.
	 */
	private class BarView extends View {
		Rect mOuterBounds, mInnerFillBounds, mInnerBounds, mGhostInnerBounds;
		int textToBarPadding = dpToPx(4);
		int width, height, y;
		
		public BarView(Context context) {
			super(context);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			canvas.drawRect(mOuterBounds, mOuterBarPaint);
			// Order matters: white fill, then the ghost bar, then the actual bar on top, so a gray
			// tail shows only where the ghost is ahead of the actual value.
			canvas.drawRect(mInnerFillBounds, mInnerBarFillPaint);
			canvas.drawRect(mGhostInnerBounds, mGhostInnerBarPaint);
			canvas.drawRect(mInnerBounds, mInnerBarPaint);
			// Baseline that roughly centers the text vertically on the bar.
			y = height / 2 + barTextHeight / 2 - textTopPaddingCorrection;
			// Ends "0" about textToBarPadding left of the bar, taking its width to be
			// singleLetterWidth.
			canvas.drawText("0", leftBarMargin - singleLetterWidth - textToBarPadding, y, barTextPaint);
			canvas.drawText(context.getResources().getString(R.string.goal) + ": "+ Utilities.getNoFractionDigitsNumberStr(totalDistance) + "km",
							width - rightBarMargin + textToBarPadding, y, barTextPaint);
		}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			width = w;
			height = h;
			
			mOuterBounds = new Rect(leftBarMargin, 0, w - rightBarMargin, h);
			mInnerFillBounds = new Rect(leftBarMargin, 0, w - rightBarMargin, h);
			// Example: w = 400px and margins 65 + 86 leave a 249px track; 50% gives a right edge
			// of 65 + (int) 124.5 = 189.
			mInnerBounds = new Rect(leftBarMargin, 0, leftBarMargin + (int) ( (w - leftBarMargin - rightBarMargin) * progressPercentage / 100), h);
			mGhostInnerBounds = new Rect(leftBarMargin, 0, leftBarMargin + (int) ((w - leftBarMargin - rightBarMargin) * ghostProgressPercentage / 100), h);
		}
	}
	
	/**
	 * Draws the actual-progress flag: the "actual" label at x = 0, a rounded box, and a downward
	 * arrow pointing at the bar.
	 */
	private class UpperMarkerView extends View {
		Path arrowPath = new Path();
		RectF markerRect = new RectF();
		int mMarkerLeft, mMarkerTop;

		public UpperMarkerView(Context context) {
			super(context);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			// _actual_ (left text)
			canvas.drawText(context.getResources().getString(R.string.actual), 0,
							mMarkerTop + markerTextHeight + textPadding - textTopPaddingCorrection, actualAndDebitTextPaint);
			
			// box
			markerRect.set(mMarkerLeft, mMarkerTop, mMarkerLeft + upperMarkerWidth, mMarkerTop + markerTextHeight + 2 * textPadding);
			canvas.drawRoundRect(markerRect, 8, 8, mUpperMarkerPaint);
			// triangle
			arrowPath.reset();
			// The triangle hangs below the box, with its tip arrowSize lower at the box's
			// horizontal center.
			arrowPath.moveTo(mMarkerLeft + upperMarkerWidth / 2 - arrowSize / 2, mMarkerTop + markerTextHeight + 2 * textPadding);
			arrowPath.lineTo(mMarkerLeft + upperMarkerWidth / 2 + arrowSize / 2, mMarkerTop + markerTextHeight + 2 * textPadding);
			arrowPath.lineTo(mMarkerLeft + upperMarkerWidth / 2, mMarkerTop + markerTextHeight + 2 * textPadding + arrowSize);
			arrowPath.lineTo(mMarkerLeft + upperMarkerWidth / 2 - arrowSize / 2, mMarkerTop + markerTextHeight + 2 * textPadding);
			canvas.drawPath(arrowPath, mUpperMarkerPaint);
			// text in box
			canvas.drawText(upperMarkerText, mMarkerLeft + upperMarkerWidth / 2, mMarkerTop + markerTextHeight + textPadding - textTopPaddingCorrection, upperMarkerTextPaint);
		}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// Centers the flag on the end of the inner bar, using the same track formula as
			// BarView, so flag and bar stay in line.
			mMarkerLeft = leftBarMargin + (int) ((w - leftBarMargin - rightBarMargin) * progressPercentage / 100) - upperMarkerWidth / 2;
			mMarkerTop = 0;
		}
	}
	
	/**
	 * Mirror of UpperMarkerView for ghostProgressPercentage: the arrow sits on top pointing up at
	 * the bar, and the box is arrowSize below it.
	 */
	private class LowerMarkerView extends View {
		Path arrowPath = new Path();
		RectF markerRect = new RectF();
		int mMarkerLeft, mMarkerTop;
		
		public LowerMarkerView(Context context) { 
			super(context);
		}
		
		@Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            
            // _debit_ (left text)
			canvas.drawText(context.getResources().getString(R.string.debit), 0, mMarkerTop + arrowSize + markerTextHeight + textPadding -
							textTopPaddingCorrection, actualAndDebitTextPaint);
			// box
            markerRect.set(mMarkerLeft, mMarkerTop + arrowSize, mMarkerLeft + lowerMarkerWidth, mMarkerTop + arrowSize + markerTextHeight + 2 * textPadding);
            canvas.drawRoundRect(markerRect, 8, 8, mLowerMarkerPaint);
            // triangle
            arrowPath.reset();
            arrowPath.moveTo(mMarkerLeft + lowerMarkerWidth / 2 - arrowSize / 2, mMarkerTop + arrowSize);
            arrowPath.lineTo(mMarkerLeft + lowerMarkerWidth / 2 + arrowSize / 2, mMarkerTop + arrowSize);
            // Tip of the upward arrow at the view's top edge, just under the bar.
            arrowPath.lineTo(mMarkerLeft + lowerMarkerWidth / 2, mMarkerTop);
            arrowPath.lineTo(mMarkerLeft + lowerMarkerWidth / 2 - arrowSize / 2, mMarkerTop + arrowSize);
            canvas.drawPath(arrowPath, mLowerMarkerPaint);
            // text in box
            canvas.drawText(lowerMarkerText, mMarkerLeft + lowerMarkerWidth / 2, mMarkerTop + arrowSize + markerTextHeight + textPadding - textTopPaddingCorrection, lowerMarkerTextPaint);
        }

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// Centers the flag on the end of the ghost bar.
			mMarkerLeft = leftBarMargin + (int) ((w - leftBarMargin - rightBarMargin) * ghostProgressPercentage / 100) - lowerMarkerWidth / 2;
			mMarkerTop = 0;
		}
	}
	
	/**
	 * Truncates the converted pixel value toward zero.
	 */
	private int dpToPx(float dp) {
		return (int) Utilities.dpToPx(context, dp);
	}
	
	/**
	 * Skipped in the layout editor and below API 11, where setLayerType is not available.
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
