// Stand-in for com.serenegiant.widget.AspectRatioTextureView of the USB camera library
// (UVCAndroid), not served here: a TextureView that measures itself to a requested ratio, the
// TextureView twin of the tree's AspectRatioSurfaceView. Base of the tree's ZoomableTextureView.
package com.serenegiant.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.TextureView;

public class AspectRatioTextureView extends TextureView implements IAspectRatioView {
    /** Negative while no ratio is requested. */
    private double mRequestedAspect = -1.0;

    public AspectRatioTextureView(Context context) {
        this(context, null, 0);
    }

    public AspectRatioTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAspectRatio(double aspectRatio) {
        if (aspectRatio < 0) {
            throw new IllegalArgumentException();
        }
        if (Math.abs(mRequestedAspect - aspectRatio) > 0.000001f) {
            mRequestedAspect = aspectRatio;
            new Handler(Looper.getMainLooper()).post(this::requestLayout);
        }
    }

    @Override
    public void setAspectRatio(int width, int height) {
        setAspectRatio(width / (double) height);
    }

    @Override
    public double getAspectRatio() {
        return mRequestedAspect;
    }

    /** Sets the scale of the content transform, keeping its translation (used by ZoomableTextureView). */
    public void setScale(float scale) {
        Matrix matrix = getTransform(null);
        float[] values = new float[9];
        matrix.getValues(values);
        values[Matrix.MSCALE_X] = scale;
        values[Matrix.MSCALE_Y] = scale;
        matrix.setValues(values);
        setTransform(matrix);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mRequestedAspect > 0) {
            int widthPadding = getPaddingLeft() + getPaddingRight();
            int heightPadding = getPaddingTop() + getPaddingBottom();
            int widthSize = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
            int heightSize = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;
            double ratio = mRequestedAspect / ((double) widthSize / (double) heightSize);
            if (Math.abs(ratio - 1.0) > 0.01) {
                if (ratio > 1.0) {
                    heightSize = (int) (widthSize / mRequestedAspect);
                } else {
                    widthSize = (int) (heightSize * mRequestedAspect);
                }
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(widthSize + widthPadding, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(heightSize + heightPadding, MeasureSpec.EXACTLY));
                return;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
