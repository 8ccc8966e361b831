/*
 * Lets a finger paint strokes onto a transparent layer that sits above an optional background
 * image. While the finger moves, touch events extend drawPath. On lift, the path is painted into
 * canvasBitmap through drawCanvas and then cleared. onDraw stacks three things in order: the
 * background, the committed layer and the still-open path. drawCanvas exists only after
 * onSizeChanged has seen a positive size, so a stroke finished before layout is dropped. The
 * setters change drawPaint, which draws both the live path and each stroke as it is committed.
 */
package com.lorbefen.chatapp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Finger drawing surface: strokes go onto a bitmap layer drawn over an optional background image.
 */
public class DrawingView extends View {
    private final Path drawPath = new Path();
    private final Paint drawPaint = new Paint();
    private final Paint canvasPaint = new Paint(Paint.DITHER_FLAG);
    /**
     * brushSize is in pixels and is what drawPaint uses. lastBrushSize holds an unconverted value,
     * 20 at start, which only the two lastBrushSize accessors read or write.
     */
    private float brushSize, lastBrushSize;
    private Canvas drawCanvas;
    private Bitmap canvasBitmap, backgroundBitmap;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        lastBrushSize = 20;
        brushSize = toPx(lastBrushSize);
        drawPaint.setColor(Color.BLACK);
        drawPaint.setAntiAlias(true);
        drawPaint.setStrokeWidth(brushSize);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Converts density-independent pixels to pixels: on a screen of density 2.0, 20 dp becomes 40
     * px.
     */
    private float toPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bitmap.createBitmap throws for a zero or negative side, and a view can report such a
        // size before it is laid out.
        if (w <= 0 || h <= 0) return;
        Bitmap old = canvasBitmap;
        canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas(canvasBitmap);
        // Old strokes are copied to the top-left of the new layer. Shrinking the view crops them;
        // growing it leaves the new area transparent.
        if (old != null) drawCanvas.drawBitmap(old, 0, 0, canvasPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (backgroundBitmap != null) {
            // A null source rectangle takes the whole background and stretches it to the view's
            // bounds, without keeping its aspect ratio.
            canvas.drawBitmap(backgroundBitmap, null, new Rect(0, 0, getWidth(), getHeight()), canvasPaint);
        }
        if (canvasBitmap != null) canvas.drawBitmap(canvasBitmap, 0, 0, canvasPaint);
        // The open stroke is drawn last, above the layer, because it only reaches canvasBitmap on
        // ACTION_UP.
        canvas.drawPath(drawPath, drawPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            // Returning true for the down event is what makes the view receive the rest of the
            // gesture's moves and its up.
            case MotionEvent.ACTION_DOWN:
                drawPath.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                drawPath.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                drawPath.lineTo(x, y);
                // If there is no layer yet, the finished stroke is simply discarded by the reset
                // below.
                if (drawCanvas != null) drawCanvas.drawPath(drawPath, drawPaint);
                drawPath.reset();
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    public void setBackgroundBitmap(Bitmap bitmap) {
        backgroundBitmap = bitmap;
        invalidate();
    }

    public void setColor(String newColor) {
        // Color.parseColor throws IllegalArgumentException for text it cannot read as a colour.
        drawPaint.setColor(Color.parseColor(newColor));
        invalidate();
    }

    public void setBrushSize(float newSize) {
        // Takes density-independent pixels. Nothing is invalidated, so the new width appears at
        // the next redraw.
        brushSize = toPx(newSize);
        drawPaint.setStrokeWidth(brushSize);
    }

    public void setLastBrushSize(float lastSize) {
        lastBrushSize = lastSize;
    }

    public float getLastBrushSize() {
        return lastBrushSize;
    }

    public void setErase(boolean isErase) {
        // With CLEAR, pixels that a committed stroke covers become transparent in the layer, so
        // the background shows through. null restores normal painting; the colour is kept.
        drawPaint.setXfermode(isErase ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
    }

    public void startNew() {
        // Clears only the stroke layer; the background image and the brush settings stay.
        if (drawCanvas != null) drawCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        invalidate();
    }
}
