/*
 * The attacher takes over both the touch and the click listener of the image view. onTouch records
 * where each touch event was, and onClick passes the last recorded place, in the view's own
 * coordinates, to the tap listener if one is set.
 */
package com.selrorel.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Tells a listener of taps on an image view, with the place of the tap in the view.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnClickListener {

    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }

    private OnViewTapListener mViewTapListener;
    private float mLastX, mLastY;

    public PhotoViewAttacher(ImageView imageView) {
        imageView.setOnTouchListener(this);
        imageView.setOnClickListener(this);
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        mViewTapListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mLastX = event.getX();
        mLastY = event.getY();
        // Returning false leaves the event to the view, so its click still fires after the touch.
        return false;
    }

    @Override
    public void onClick(View v) {
        if (mViewTapListener != null) {
            mViewTapListener.onViewTap(v, mLastX, mLastY);
        }
    }
}
