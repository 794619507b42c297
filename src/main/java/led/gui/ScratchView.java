/*
 * Implements a scratch-off surface. An offscreen ARGB bitmap the size of the view is filled with a
 * source image, and finger strokes drawn with a CLEAR transfer mode punch transparent holes in it.
 * onSizeChanged creates the bitmap and canvas and refills them, onTouchEvent draws strokes into
 * that canvas, and each finger lift counts the transparent pixels and reports the percentage to
 * the AlphaListener. onDraw only copies the bitmap to the screen, so whatever lies beneath the
 * view shows through the cleared areas.
 */
package led.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import led.app2.AppLogger;

public class ScratchView extends View {

    private Path path;
    private Paint strokePaint;

    /**
     * Backed by bitmap. Both exist only after the first onSizeChanged, and resetScratch does
     * nothing while canvas is still null.
     */
    private Canvas canvas;
    private Paint bitmapPaint;
    private float brushSize;
    private float lastBrushSize;
    private Bitmap sourceBitmap;

    private Bitmap bitmap;
    AlphaListener listener;

    public void setCustomEventListener(AlphaListener eventListener) {
        listener = eventListener;
    }

    public ScratchView(Context context) {
        super(context);

        this.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        initPaint();
    }

    private void initPaint() {
        // The starting width is 40 raw pixels; only setBrushSize converts from dp.
        brushSize = 40;
        lastBrushSize = brushSize;

        path = new Path();
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(brushSize);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        // Erase mode is on from the start, so strokes clear pixels instead of painting them; CLEAR
        // ignores the paint color.
        setErase(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new bitmap starts fully transparent and replaces the old one, so any scratching done
        // so far is lost on resize.
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        resetScratch();
    }

    @Override
    protected void onDraw(Canvas c) {
        c.drawBitmap(bitmap, 0, 0, bitmapPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                // The whole path since the down point is drawn again on each move; clearing pixels
                // that are already clear changes nothing.
                canvas.drawPath(path, strokePaint);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                // Resetting lets the next ACTION_DOWN start a separate stroke instead of being
                // joined to this one by a line.
                path.reset();
                getAlphaPercents();
                break;
            default:
                // Other actions, such as ACTION_CANCEL, are reported as unhandled and cause no
                // redraw.
                return false;
        }
        invalidate();
        return true;
    }

    public void setBrushSize(float size) {
        // Converts dp to pixels; for example, 20 dp on a screen of density 2.0 gives a 40 px
        // stroke.
        brushSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, getResources().getDisplayMetrics());
        strokePaint.setStrokeWidth(brushSize);
    }

    public void setLastBrushSize(float lastSize) {
        // Only stored and returned; nothing in this view applies it to the paint.
        lastBrushSize = lastSize;
    }

    public float getLastBrushSize() {
        return lastBrushSize;
    }

    public void setErase(boolean isErase) {
        if (isErase) {
            strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            strokePaint.setXfermode(null);
        }
    }

    public void resetScratch() {
        if(canvas!=null) {
            AppLogger.getInstance().debug("ScratchView", "start new");
            if (sourceBitmap != null) {
                // The source image is stretched to fill the whole canvas and fills in earlier
                // holes. With no source set, the bitmap is left as it is, which right after a
                // resize means fully transparent.
                canvas.drawBitmap(sourceBitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            }
            if (listener != null) {
                // Listeners are told 0 without a recount, which matches a freshly refilled image.
                listener.onAlphaChanged(0);
            }
            invalidate();
        }

    }

    public interface AlphaListener {
        public void onAlphaChanged(int percent);
    }

    // Share of cleared (transparent) pixels in the bitmap, as a percentage
    public double getAlphaPercents() {
        int alphaPixels = 0;
        // A pixel counts when its alpha is 0. For example, 2500 cleared pixels out of 10000 gives
        // 25. Integer division truncates, so 999 of 1000 gives 99.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int pixel : pixels) {
            if (Color.alpha(pixel) == 0) {
                alphaPixels++;
            }
        }

        int currentPercent = alphaPixels * 100 / (pixels.length);
        if (listener != null) {
            listener.onAlphaChanged(currentPercent);
        }

        return currentPercent;
    }

    /**
     * The new image is only drawn at the next resetScratch, which onSizeChanged also triggers; a
     * null argument keeps the previous image.
     */
    public void setImageBitmap(Bitmap re) {
        if (re != null) {
            sourceBitmap = re;
        } else {
            AppLogger.getInstance().info("ScratchView", "Error. Bitmap is null");
        }
    }
}
