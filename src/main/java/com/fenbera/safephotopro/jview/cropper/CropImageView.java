package com.fenbera.safephotopro.jview.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap drawable fitted to the view with a crop box over it. The box keeps the aspect ratio given
 * to setDrawable; it is moved by dragging inside it and resized by dragging a corner, and always
 * stays on the image. getCropImage returns the part of the image under the box, at the image's
 * own resolution.
 */
public class CropImageView extends View {
    private static final int NONE = 0;
    private static final int MOVE = 1;
    private static final int RESIZE = 2;

    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private Drawable drawable;
    // The image's own size in pixels (a BitmapDrawable's bitmap size, not its density-scaled size).
    private int imageWidth;
    private int imageHeight;
    private int cropWidth;
    private int cropHeight;
    // Where the image is drawn in the view, and the crop box, in view coordinates.
    private final RectF imageRect = new RectF();
    private final RectF cropRect = new RectF();
    private int mode = NONE;
    private float lastX;
    private float lastY;
    // The corner that stays put while another corner is dragged.
    private float anchorX;
    private float anchorY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        dimPaint.setColor(0x99000000);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        borderPaint.setColor(0xFFFFFFFF);
        cornerPaint.setColor(0xFFFFFFFF);
    }

    /**
     * Shows the drawable with a crop box of width:height aspect, initially width x height dp
     * (shrunk to fit the image) and centered on it.
     */
    public void setDrawable(Drawable drawable, int width, int height) {
        this.drawable = drawable;
        imageWidth = ((BitmapDrawable) drawable).getBitmap().getWidth();
        imageHeight = ((BitmapDrawable) drawable).getBitmap().getHeight();
        cropWidth = width;
        cropHeight = height;
        layoutImage();
        invalidate();
    }

    /** The image's pixels under the crop box, or null when nothing is shown yet. */
    public Bitmap getCropImage() {
        if (drawable == null || imageRect.isEmpty() || imageWidth <= 0 || imageHeight <= 0) {
            return null;
        }
        Bitmap source = ((BitmapDrawable) drawable).getBitmap();
        float scale = imageRect.width() / imageWidth;
        int x = clamp(Math.round((cropRect.left - imageRect.left) / scale), 0, imageWidth - 1);
        int y = clamp(Math.round((cropRect.top - imageRect.top) / scale), 0, imageHeight - 1);
        int w = clamp(Math.round(cropRect.width() / scale), 1, imageWidth - x);
        int h = clamp(Math.round(cropRect.height() / scale), 1, imageHeight - y);
        return Bitmap.createBitmap(source, x, y, w, h);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage();
    }

    /** Fits the image into the view and puts the crop box at its initial place. */
    private void layoutImage() {
        int viewW = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewH = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || viewW <= 0 || viewH <= 0 || imageWidth <= 0 || imageHeight <= 0) {
            imageRect.setEmpty();
            return;
        }
        float scale = Math.min((float) viewW / imageWidth, (float) viewH / imageHeight);
        float w = imageWidth * scale;
        float h = imageHeight * scale;
        float left = getPaddingLeft() + (viewW - w) / 2;
        float top = getPaddingTop() + (viewH - h) / 2;
        imageRect.set(left, top, left + w, top + h);
        drawable.setBounds(Math.round(imageRect.left), Math.round(imageRect.top), Math.round(imageRect.right), Math.round(imageRect.bottom));
        float boxW = cropWidth > 0 ? cropWidth * density : w;
        float boxH = cropHeight > 0 ? cropHeight * density : h;
        float fit = Math.min(1f, Math.min(w / boxW, h / boxH));
        boxW *= fit;
        boxH *= fit;
        cropRect.set(imageRect.centerX() - boxW / 2, imageRect.centerY() - boxH / 2, imageRect.centerX() + boxW / 2, imageRect.centerY() + boxH / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawable == null || imageRect.isEmpty()) {
            return;
        }
        drawable.draw(canvas);
        // Dim the image outside the box.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, dimPaint);
        canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, dimPaint);
        canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, dimPaint);
        canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, dimPaint);
        canvas.drawRect(cropRect, borderPaint);
        float r = 5 * density;
        canvas.drawCircle(cropRect.left, cropRect.top, r, cornerPaint);
        canvas.drawCircle(cropRect.right, cropRect.top, r, cornerPaint);
        canvas.drawCircle(cropRect.left, cropRect.bottom, r, cornerPaint);
        canvas.drawCircle(cropRect.right, cropRect.bottom, r, cornerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (drawable == null || imageRect.isEmpty()) {
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mode = NONE;
                float touch = 24 * density;
                boolean nearLeft = Math.abs(x - cropRect.left) <= touch;
                boolean nearRight = Math.abs(x - cropRect.right) <= touch;
                boolean nearTop = Math.abs(y - cropRect.top) <= touch;
                boolean nearBottom = Math.abs(y - cropRect.bottom) <= touch;
                if ((nearLeft || nearRight) && (nearTop || nearBottom)) {
                    mode = RESIZE;
                    // Prefer the nearer side when the box is small enough for both to be in reach.
                    boolean left = nearLeft && (!nearRight || Math.abs(x - cropRect.left) < Math.abs(x - cropRect.right));
                    boolean top = nearTop && (!nearBottom || Math.abs(y - cropRect.top) < Math.abs(y - cropRect.bottom));
                    anchorX = left ? cropRect.right : cropRect.left;
                    anchorY = top ? cropRect.bottom : cropRect.top;
                } else if (cropRect.contains(x, y)) {
                    mode = MOVE;
                }
                lastX = x;
                lastY = y;
                if (mode != NONE && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return mode != NONE;
            case MotionEvent.ACTION_MOVE:
                if (mode == MOVE) {
                    float dx = Math.max(imageRect.left - cropRect.left, Math.min(imageRect.right - cropRect.right, x - lastX));
                    float dy = Math.max(imageRect.top - cropRect.top, Math.min(imageRect.bottom - cropRect.bottom, y - lastY));
                    cropRect.offset(dx, dy);
                } else if (mode == RESIZE) {
                    resizeTo(x, y);
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = NONE;
                return true;
            default:
                return true;
        }
    }

    /** Moves the dragged corner towards (x, y), keeping the aspect, a minimum size and the image. */
    private void resizeTo(float x, float y) {
        float aspect = cropRect.width() / cropRect.height();
        if (cropWidth > 0 && cropHeight > 0) {
            aspect = (float) cropWidth / cropHeight;
        }
        float sx = x >= anchorX ? 1 : -1;
        float sy = y >= anchorY ? 1 : -1;
        float roomW = sx > 0 ? imageRect.right - anchorX : anchorX - imageRect.left;
        float roomH = sy > 0 ? imageRect.bottom - anchorY : anchorY - imageRect.top;
        float maxW = Math.min(roomW, roomH * aspect);
        float minW = Math.min(maxW, 48 * density);
        float w = Math.max(Math.abs(x - anchorX), Math.abs(y - anchorY) * aspect);
        w = Math.max(minW, Math.min(maxW, w));
        float h = w / aspect;
        float left = sx > 0 ? anchorX : anchorX - w;
        float top = sy > 0 ? anchorY : anchorY - h;
        cropRect.set(left, top, left + w, top + h);
    }
}
