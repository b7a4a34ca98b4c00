/*
 * Adds pinch zoom and one-finger panning to an aspect-ratio TextureView by attaching a touch
 * listener in every constructor. The listener feeds each event to a ScaleGestureDetector. Its
 * scale callback keeps a running scale between minScale and maxScale, passes it to setScale, and
 * rescales the translation in the transform. One-finger moves add translation, clamped on each
 * axis to half of the view's overflow past its parent. A shared mode field switches between drag
 * and zoom, and the min and max scale are saved in the instance state inside a Bundle.
 */
package com.serenegiant.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

/**
 * ピンチイン/アウトでズーム出来るTextureView
 */
public class ZoomableTextureView extends AspectRatioTextureView {

    private static final String MIN_SCALE_KEY = "minScale";
    private static final String MAX_SCALE_KEY = "maxScale";
    private static final String SUPERSTATE_KEY = "superState";
    private float minScale = 1f;
    private float maxScale = 5f;
    /**
     * Running product of the pinch scale factors, kept within minScale and maxScale; it is not
     * saved in the instance state.
     */
    private float saveScale = 1f;

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * Set by touch events and by onScaleBegin; only DRAG lets ACTION_MOVE pan.
     */
    private int mode = NONE;
    private ScaleGestureDetector mScaleDetector;
    private Context context;

    private PointF last = new PointF();
    private PointF start = new PointF();
    /**
     * Scratch 3x3 matrix buffer, allocated by the listener's constructor and shared by scaling and
     * panning.
     */
    private float[] matrixValues;

    public ZoomableTextureView(Context context) {
        super(context);
        this.context = context;
        initView(null);
    }

    /**
     * Casts getParent() to ViewGroup, so the view must be attached inside a ViewGroup before any
     * touch handling calls this.
     */
    private int getParentHeight() {
        return ((ViewGroup) getParent()).getHeight();
    }

    private int getParentWidth() {
        return ((ViewGroup) getParent()).getWidth();
    }

    public ZoomableTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(attrs);
    }

    public ZoomableTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView(attrs);
    }

    private void initView(final AttributeSet attrs) {

        setOnTouchListener(new ZoomOnTouchListeners());
    }

    public class ZoomOnTouchListeners implements OnTouchListener {

        public ZoomOnTouchListeners() {
            // Allocated here rather than in field initializers, so the buffer and detector exist
            // once initView creates the listener.
            matrixValues = new float[9];
            mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        }

        public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            private ScaleListener() {
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                mode = ZOOM;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamping also rewrites the factor so the transform follows the real change: a
                // scale of 4 times 1.5 is 6, which is clamped to 5, so the factor becomes 5 / 4 =
                // 1.25.
                float mScaleFactor = detector.getScaleFactor();
                float origScale = saveScale;
                saveScale *= mScaleFactor;
                if (saveScale > maxScale) {
                    saveScale = maxScale;
                    mScaleFactor = maxScale / origScale;
                } else if (saveScale < minScale) {
                    saveScale = minScale;
                    mScaleFactor = minScale / origScale;
                }
                // Half of how far the view overflows its parent on each axis, before this step's
                // scaling.
                int xPadding = (int) (getWidth() - getParentWidth()) / 2;
                int yPadding = (int) (getHeight() - getParentHeight()) / 2;

                setScale(saveScale);

                final Matrix matrix = getTransform(null);
                matrix.getValues(matrixValues);
                if (xPadding > 0) {
                    float scaleXPadding = ((getWidth() * mScaleFactor) - getParentWidth()) / 2;
                    // Scales the existing translation by new overflow over old, so a pan keeps its
                    // relative place; for a width of 1200 in a parent of 1000 at factor 1.25,
                    // xPadding is 100, scaleXPadding is 250, and the translation grows 2.5 times.
                    matrixValues[Matrix.MTRANS_X] = (scaleXPadding / xPadding) * matrixValues[Matrix.MTRANS_X];
                }
                if (yPadding > 0) {
                    float scaleYPadding = ((getHeight() * mScaleFactor) - getParentHeight()) / 2;
                    matrixValues[Matrix.MTRANS_Y] = (scaleYPadding / yPadding) * matrixValues[Matrix.MTRANS_Y];
                }
                // Back at scale 1 the translation is cleared, so the picture returns to its
                // unshifted place.
                if (saveScale == 1) {
                    matrixValues[Matrix.MTRANS_X] = 0;
                    matrixValues[Matrix.MTRANS_Y] = 0;
                }
                matrix.setValues(matrixValues);
                setTransform(matrix);

                return true;
            }
        }

        private final ZoomableTextureView zoomView = ZoomableTextureView.this;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            PointF current = new PointF(event.getX(), event.getY());

            // Every event reaches the detector before the mode switch below, so onScaleBegin can
            // set ZOOM.
            mScaleDetector.onTouchEvent(event);

            switch (event.getActionMasked()) {

                case MotionEvent.ACTION_DOWN:
                    last.set(event.getX(), event.getY());
                    start.set(last);
                    mode = DRAG;
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    last.set(event.getX(), event.getY());
                    start.set(last);
                    mode = ZOOM;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (mode == DRAG) {
                        float deltaX = current.x - last.x;
                        float deltaY = current.y - last.y;

                        // An axis pans only when the view is larger than its parent on that axis.
                        deltaX = zoomView.getWidth() > getParentWidth() ? deltaX : 0;
                        deltaY = zoomView.getHeight() > getParentHeight() ? deltaY : 0;
                        Matrix transform = zoomView.getTransform(null);
                        transform.postTranslate(deltaX, deltaY);
                        transform.getValues(matrixValues);

                        if (deltaX != 0) {
                            // Index 2 is the X translation, clamped to plus or minus half of the
                            // overflow; a width of 1500 in a parent of 1000 allows -250 to 250.
                            if (matrixValues[2] > (zoomView.getWidth() - getParentWidth()) / 2) {
                                matrixValues[2] = (zoomView.getWidth() - getParentWidth()) / 2;
                            } else if (matrixValues[2] < -(zoomView.getWidth() - getParentWidth()) / 2) {
                                matrixValues[2] = -(zoomView.getWidth() - getParentWidth()) / 2;
                            }
                        }

                        if (deltaY != 0) {
                            // Index 5, the Y translation, gets the same clamp using the heights.
                            if (matrixValues[5] > (zoomView.getHeight() - getParentHeight()) / 2) {
                                matrixValues[5] = (zoomView.getHeight() - getParentHeight()) / 2;
                            } else if (matrixValues[5] < -(zoomView.getHeight() - getParentHeight()) / 2) {
                                matrixValues[5] = -(zoomView.getHeight() - getParentHeight()) / 2;
                            }
                        }
                        transform.setValues(matrixValues);
                        zoomView.setTransform(transform);
                        // last moves only after an applied pan, so each delta is measured from the
                        // previous event.
                        last.set(current.x, current.y);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                // Lifting any finger ends both modes; panning resumes only after a new
                // ACTION_DOWN.
                case MotionEvent.ACTION_POINTER_UP:
                    mode = NONE;
                    break;
            }
            // Returning true consumes every event, so the view's own onTouchEvent never runs.
            return true;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle is unpacked; any other state goes straight to the superclass.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            minScale = bundle.getFloat(MIN_SCALE_KEY);
            maxScale = bundle.getFloat(MAX_SCALE_KEY);
            state = bundle.getParcelable(SUPERSTATE_KEY);
        }

        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Wraps the superclass state together with the scale limits; saveScale and the transform
        // are not stored.
        Bundle bundle = new Bundle();
        bundle.putParcelable(SUPERSTATE_KEY, super.onSaveInstanceState());
        bundle.putFloat(MIN_SCALE_KEY, minScale);
        bundle.putFloat(MAX_SCALE_KEY, maxScale);
        return bundle;
    }

    public void setMaxScale(float maxScale) {
        // Rejects values below 1 or below minScale; to move both limits up past the current
        // maxScale, set the max first.
        if (maxScale < 1f || maxScale < minScale) {
            throw new RuntimeException("maxScale can't be lower than 1 or minScale(" + minScale + ")");
        }
        this.maxScale = maxScale;
    }

    public void setMinScale(float minScale) {
        // Rejects values below 1 or above maxScale; to raise the min past the current max, raise
        // maxScale first.
        if (minScale < 1f || minScale > maxScale) {
            throw new RuntimeException("minScale can't be lower than 1 or larger than maxScale(" + maxScale + ")");
        }
        this.minScale = minScale;
    }
}
