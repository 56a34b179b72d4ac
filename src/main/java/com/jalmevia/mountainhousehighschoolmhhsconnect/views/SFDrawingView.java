package com.jalmevia.mountainhousehighschoolmhhsconnect.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jalmevia.mountainhousehighschoolmhhsconnect.utils.SFUtils;

/**
 * Layer the user draws on with a finger. Strokes are kept in an offscreen bitmap the size of the
 * view; in erase mode a stroke clears what is under it.
 */
public class SFDrawingView extends View {

    private static final float BRUSH_WIDTH = 6f; // dp

    private final Path mPath = new Path();
    private final Paint mPaint = new Paint();
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private boolean mErase = false;

    public SFDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setAntiAlias(true);
        mPaint.setColor(0xFF000000);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // The dp width is turned into px here, once.
        mPaint.setStrokeWidth(SFUtils.getDensityPixels(BRUSH_WIDTH, context));
    }

    /**
     * A new size starts a new, empty bitmap.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            // A size of 0 keeps the old bitmap. Any other size drops earlier strokes.
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap != null)
            canvas.drawBitmap(mBitmap, 0, 0, null);
        // An erase stroke goes straight into the bitmap, so only a color stroke is drawn live.
        if (!mErase)
            canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each DOWN starts a new stroke.
                mPath.reset();
                mPath.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                mPath.lineTo(x, y);
                if (mErase && mCanvas != null)
                    mCanvas.drawPath(mPath, mPaint);
                break;
            case MotionEvent.ACTION_UP:
                mPath.lineTo(x, y);
                if (mCanvas != null)
                    mCanvas.drawPath(mPath, mPaint);
                // Reset after the commit, so onDraw does not draw the stroke a second time.
                mPath.reset();
                break;
            default:
                // Other actions are not consumed and draw nothing.
                return false;
        }

        invalidate();
        return true;
    }

    public void setColor(int color) {
        // Applies to the stroke in progress and to later ones. Strokes already in the bitmap keep
        // their color.
        mPaint.setColor(color);
    }

    public void setErase(boolean erase) {
        mErase = erase;
        // CLEAR turns pixels under the stroke transparent. null restores normal drawing and leaves
        // the color as it was.
        mPaint.setXfermode(erase ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
    }

    /**
     * The drawn layer, or null before the view has a size.
     */
    public Bitmap getCanvasBitmap() {
        // The live bitmap itself, which later strokes keep changing.
        return mBitmap;
    }
}
