package com.fenbera.safephotopro.jview.photoview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

import com.fenbera.safephotopro.jview.photoview.gesture.OnExitListener;

/**
 * An ImageView that shows its image fitted to the view and lets the user zoom it by pinching or
 * double tapping (min, mid, max in turn) and drag it when zoomed. Scales are relative to the fitted
 * size. A drag that reaches the image's side edge is handed to the parent (a ViewPager), and a
 * confirmed single tap calls the OnExitListener.
 */
public class PhotoView extends ImageView {
    private float minScale = 1.0f;
    private float midScale = 1.75f;
    private float maxScale = 3.0f;
    // Image fitted to the view (base), the user's zoom and pan on top of it (supp).
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final float[] values = new float[9];
    private final RectF rect = new RectF();
    // The last scale given to setScale: also where a newly set image or view size starts.
    private float startScale = -1f;
    private float startX;
    private float startY;
    private boolean atLeftEdge = true;
    private boolean atRightEdge = true;
    private OnExitListener exitListener;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float target = Math.max(minScale, Math.min(maxScale, scale * detector.getScaleFactor()));
                suppMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaleDetector.isInProgress()) {
                    return false;
                }
                suppMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                // distanceX < 0: the finger moves right, towards the image's left edge.
                ViewParent parent = getParent();
                if (parent != null && ((atLeftEdge && distanceX <= -1f) || (atRightEdge && distanceX >= 1f))) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float scale = getScale();
                float target = scale < midScale ? midScale : (scale < maxScale ? maxScale : minScale);
                zoomTo(target, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (exitListener != null) {
                    exitListener.onExit();
                }
                return true;
            }
        });
    }

    public void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    public void setMidScale(float midScale) {
        this.midScale = midScale;
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    /**
     * Zooms to scale around the view point (focalX, focalY), now if an image is shown, and again
     * whenever a new image is set or the view changes size.
     */
    public void setScale(float scale, float focalX, float focalY) {
        startScale = scale;
        startX = focalX;
        startY = focalY;
        suppMatrix.setScale(scale, scale, focalX, focalY);
        applyMatrix();
    }

    public void setOnSingleTapConfirmed(OnExitListener listener) {
        this.exitListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateBaseMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without an image (loading or failed) only the single tap matters.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            // Keep the pager from taking the gesture until the drag reaches an edge.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private float getScale() {
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void zoomTo(final float target, final float x, final float y) {
        ValueAnimator animator = ValueAnimator.ofFloat(getScale(), target);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float ratio = (Float) animation.getAnimatedValue() / getScale();
                suppMatrix.postScale(ratio, ratio, x, y);
                applyMatrix();
            }
        });
        animator.start();
    }

    /** Fits the image into the view (centered) and resets the user's zoom to the start scale. */
    private void updateBaseMatrix() {
        Drawable drawable = getDrawable();
        // Called from ImageView's constructor too, before the fields exist.
        if (suppMatrix == null || drawable == null) {
            return;
        }
        int viewW = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewH = getHeight() - getPaddingTop() - getPaddingBottom();
        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();
        if (viewW <= 0 || viewH <= 0 || dw <= 0 || dh <= 0) {
            return;
        }
        baseMatrix.setRectToRect(new RectF(0, 0, dw, dh), new RectF(0, 0, viewW, viewH), Matrix.ScaleToFit.CENTER);
        suppMatrix.reset();
        if (startScale > 0) {
            suppMatrix.setScale(startScale, startScale, startX, startY);
        }
        applyMatrix();
    }

    /** Keeps the image on screen (centered when smaller than the view) and shows it. */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.mapRect(rect);
        int viewW = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewH = getHeight() - getPaddingTop() - getPaddingBottom();
        float dx = 0;
        float dy = 0;
        if (rect.height() <= viewH) {
            dy = (viewH - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < viewH) {
            dy = viewH - rect.bottom;
        }
        if (rect.width() <= viewW) {
            dx = (viewW - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < viewW) {
            dx = viewW - rect.right;
        }
        atLeftEdge = rect.width() <= viewW || rect.left + dx >= -0.5f;
        atRightEdge = rect.width() <= viewW || rect.right + dx <= viewW + 0.5f;
        suppMatrix.postTranslate(dx, dy);
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        setImageMatrix(drawMatrix);
    }
}
