/*
 * Holds one ImageView centered in the layer. setArt resets the view's drag offset, turn and
 * pending Picasso load before showing new art. onTouchEvent moves the art by adding the change
 * between successive touch points to its translation. getCanvasBitmap renders the layer, with the
 * art where the user left it, into a bitmap.
 */
package com.jalmevia.mountainhousehighschoolmhhsconnect.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.jalmevia.mountainhousehighschoolmhhsconnect.models.SFArt;
import com.jalmevia.mountainhousehighschoolmhhsconnect.utils.SFUtils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Layer showing one piece of art over the photo. Dragging anywhere on the layer moves the art,
 * and it turns in 90 degree steps.
 */
public class SFArtView extends FrameLayout {

    private final ImageView mImageView;
    private SFArt mArt;
    private float mLastX, mLastY;

    public SFArtView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImageView = new ImageView(context);
        // Hidden until art is set, so an empty layer draws nothing.
        mImageView.setVisibility(GONE);
        addView(mImageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Shows the art centered at its own width x height in px, unrotated; null clears it.
     */
    public void setArt(SFArt art) {
        mArt = art;
        // Cancels a Picasso request still bound to this view, so an earlier, slower load cannot
        // land on the new art.
        Picasso.with(getContext()).cancelRequest(mImageView);
        mImageView.setImageDrawable(null);
        mImageView.setTranslationX(0);
        mImageView.setTranslationY(0);
        mImageView.setRotation(0);

        if (art == null) {
            mImageView.setVisibility(GONE);
            return;
        }

        // A width or height of 0 or below falls back to WRAP_CONTENT, the image's own size.
        int width = art.getWidth() > 0 ? art.getWidth() : ViewGroup.LayoutParams.WRAP_CONTENT;
        int height = art.getHeight() > 0 ? art.getHeight() : ViewGroup.LayoutParams.WRAP_CONTENT;
        mImageView.setLayoutParams(new LayoutParams(width, height, Gravity.CENTER));
        mImageView.setVisibility(VISIBLE);

        try {
            SFUtils.loadRemoteImage(getContext(), new URL(art.getMedia()), mImageView, true);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public void rotateArtLeft() {
        // Adding 270 instead of subtracting 90 keeps the angle within 0 to 359: from 0 it gives
        // 270, from 90 it gives 0.
        mImageView.setRotation((mImageView.getRotation() + 270) % 360);
    }

    public void rotateArtRight() {
        mImageView.setRotation((mImageView.getRotation() + 90) % 360);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves touches to the views below while there is no art.
        if (mArt == null)
            return false;

        switch (event.getActionMasked()) {
            // DOWN only records the start point below, so the first MOVE measures from where the
            // finger landed.
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                // Coordinates are in the layer's own space: a last point of (100, 200) and a new
                // one of (110, 195) move the art 10 px right and 5 px up.
                mImageView.setTranslationX(mImageView.getTranslationX() + event.getX() - mLastX);
                mImageView.setTranslationY(mImageView.getTranslationY() + event.getY() - mLastY);
                break;
            // UP, CANCEL and other actions are consumed but leave the last point unchanged; the
            // next DOWN sets a fresh one.
            default:
                return true;
        }

        mLastX = event.getX();
        mLastY = event.getY();
        return true;
    }

    /**
     * The art as it stands, drawn into a transparent bitmap the size of the view; null before the
     * view has a size.
     */
    public Bitmap getCanvasBitmap() {
        if (getWidth() <= 0 || getHeight() <= 0)
            return null;

        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        // draw() applies the child's translation and rotation, so the bitmap shows the art as
        // placed and transparent pixels elsewhere.
        draw(new Canvas(bitmap));
        return bitmap;
    }
}
