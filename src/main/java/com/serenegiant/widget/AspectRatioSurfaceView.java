/*
 * Sizes a SurfaceView so that its content area inside the padding matches a requested
 * width-to-height ratio. setAspectRatio stores the ratio and posts requestLayout to the main
 * looper. onMeasure then shrinks one side of the offered space to fit, or measures normally when
 * no positive ratio is set or when the space already matches within 1%.
 */
package com.serenegiant.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * 指定したサイズに収まるようにするためのSurfaceView
 */
public class AspectRatioSurfaceView extends SurfaceView implements IAspectRatioView {
	private static final boolean DEBUG = false;	// set false on production
	private static final String TAG = AspectRatioSurfaceView.class.getSimpleName();

	/**
	 * -1 means unset; onMeasure only acts on values above 0, so a ratio of 0, which setAspectRatio
	 * accepts, also leaves normal measuring.
	 */
	private double mRequestedAspect = -1.0;

	public AspectRatioSurfaceView(final Context context) {
		this(context, null, 0);
	}

	public AspectRatioSurfaceView(final Context context,  final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioSurfaceView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAspectRatio(final double aspectRatio) {
		if (aspectRatio < 0) {
			throw new IllegalArgumentException();
		}
		// Changes smaller than 0.000001 are ignored, so no layout pass is posted for them.
		if (Math.abs(mRequestedAspect - aspectRatio) > 0.000001f) {
			mRequestedAspect = aspectRatio;
	        // ここは別スレッドから呼ばれる可能性があるので下記のようにする
	        new Handler(Looper.getMainLooper()).post(() -> requestLayout());
		}
	}

	@Override
	public void setAspectRatio(final int width, final int height) {
		// Divides as a double, so 16 and 9 give about 1.778 rather than the integer 1.
		setAspectRatio(width / (double)height);
	}

	@Override
	public double getAspectRatio() {
		return mRequestedAspect;
	}

	@Override
	public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		double aspectRatio;
		int widthSize, heightSize;
		if (mRequestedAspect > 0) {
			widthSize = MeasureSpec.getSize(widthMeasureSpec);
			heightSize = MeasureSpec.getSize(heightMeasureSpec);

			final int widthPadding = getPaddingLeft() + getPaddingRight();
			final int heightPadding = getPaddingTop() + getPaddingBottom();
			widthSize -= widthPadding;
			heightSize -= heightPadding;

			// The requested ratio divided by the content ratio; for example, requested 1.5 on
			// content of 1000x500 (ratio 2.0) gives 0.75.
			aspectRatio = mRequestedAspect / ((double)widthSize / (double)heightSize);
			// Within 1% of a match, the offered specs are passed on unchanged.
			if (Math.abs(aspectRatio - 1.0) > 0.01) {
				// パラメータの異なる方を基準に設定
				if (aspectRatio > 1.0) {
					// A value above 1 means the space is too tall, so the height is cut from the
					// width; in the 0.75 example the else branch runs instead, and width becomes
					// 500 * 1.5 = 750.
					heightSize = (int)(widthSize / mRequestedAspect);
				} else {
					widthSize = (int)(heightSize * mRequestedAspect);
				}
				// Padding is added back because the EXACTLY specs cover the whole view, not just
				// the content.
				widthSize += widthPadding;
				heightSize += heightPadding;
				// 再計測
				super.onMeasure(
					MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
				return;
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
