/*
 * Turns raw touches on a RecyclerView into item-level callbacks. Both touch hooks feed events into
 * one gesture detector, whose listener maps the tap or long-press point to the child view under it
 * and that child's ViewHolder. Subclasses supply onItemClick and onItemLongClick; onBlankTap is an
 * optional hook for taps that land on no child.
 */
package com.zenravex.unitube.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;

public abstract class OnRecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
    private GestureDetectorCompat mGestureDetector;
    private RecyclerView recyclerView;

    public OnRecyclerItemClickListener(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        mGestureDetector = new GestureDetectorCompat(recyclerView.getContext(),new ItemTouchHelperGestureListener());
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent motionEvent) {
        // Events are only observed here; returning false leaves the gesture to the RecyclerView,
        // so the detector gets its events through this method.
        mGestureDetector.onTouchEvent(motionEvent);
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent motionEvent) {
        mGestureDetector.onTouchEvent(motionEvent);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {

    }

    abstract public void onItemClick(RecyclerView.ViewHolder viewHolder);

    abstract public void onItemLongClick(RecyclerView.ViewHolder viewHolder);

    public void onBlankTap(){

    };

    private class ItemTouchHelperGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // Coordinates are relative to the RecyclerView; findChildViewUnder returns null over
            // padding or empty space, which routes the tap to onBlankTap.
            View item = recyclerView.findChildViewUnder(event.getX(),event.getY());
            if (item != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(item);
                onItemClick(holder);
            } else {
                onBlankTap();
            }
            // Returning true only tells the detector the tap was handled; it does not consume the
            // RecyclerView's event.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            // A long press over empty space triggers nothing, since there is no blank-area hook
            // for it.
            View item = recyclerView.findChildViewUnder(event.getX(),event.getY());
            if (item != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(item);
                onItemLongClick(holder);
            }
        }
    }
}
