package com.fenbera.safephotopro.jview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour wheel: the angle gives the hue, the distance from the centre the
 * saturation (white in the middle, full colour at the rim). Touching it picks a colour.
 */
public class ColorPickView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private static final int[] HUE_COLORS = new int[]{
            Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED
    };

    private final Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint saturationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float centerX, centerY, radius, markRadius;
    private float markX = -1, markY = -1;
    private OnColorChangedListener listener;

    public ColorPickView(Context context) {
        this(context, null);
    }

    public ColorPickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        markRadius = 8 * density;
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(2 * density);
        markPaint.setColor(Color.DKGRAY);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = (w + getPaddingLeft() - getPaddingRight()) / 2f;
        centerY = (h + getPaddingTop() - getPaddingBottom()) / 2f;
        radius = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom()) / 2f
                - markRadius;
        if (radius <= 0)
            return;
        huePaint.setShader(new SweepGradient(centerX, centerY, HUE_COLORS, null));
        saturationPaint.setShader(new RadialGradient(centerX, centerY, radius,
                Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
        markX = centerX;
        markY = centerY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (radius <= 0)
            return;
        canvas.drawCircle(centerX, centerY, radius, huePaint);
        canvas.drawCircle(centerX, centerY, radius, saturationPaint);
        canvas.drawCircle(markX, markY, markRadius, markPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (radius <= 0)
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: the touch point is picked at once
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - centerX;
                float dy = event.getY() - centerY;
                float distance = (float) Math.hypot(dx, dy);
                if (distance > radius) {
                    dx = dx * radius / distance;
                    dy = dy * radius / distance;
                    distance = radius;
                }
                markX = centerX + dx;
                markY = centerY + dy;
                invalidate();
                // SweepGradient runs clockwise from 3 o'clock, as atan2 does with y pointing down
                float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
                if (hue < 0)
                    hue += 360;
                int color = Color.HSVToColor(new float[]{hue, distance / radius, 1f});
                if (listener != null)
                    listener.onColorChanged(color);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
