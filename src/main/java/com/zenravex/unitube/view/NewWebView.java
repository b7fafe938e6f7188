/*
 * WebView subclass that forwards each scroll change to an optional listener and then, from the
 * scaled content height, tells it whether the view sits at the page's end or at its top. Every
 * touch event is also passed to a second optional listener before the WebView handles it. Both
 * listeners are plain fields set by their setters, and null turns them off.
 */
package com.zenravex.unitube.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that reports its scrolling (with the page's top and end) and its touch events.
 */
public class NewWebView extends WebView {

    public interface OnScrollListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);

        void onPageEnd(int l, int t, int oldl, int oldt);

        void onPageTop(int l, int t, int oldl, int oldt);
    }

    public interface OnTouchEventListener {
        void onTouchEvent(MotionEvent ev);
    }

    private OnScrollListener scrollListener;
    private OnTouchEventListener touchListener;

    public NewWebView(Context context) {
        super(context);
    }

    public NewWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangeListenerNew(OnScrollListener listener) {
        this.scrollListener = listener;
    }

    public void setOnTouchEventListener(OnTouchEventListener listener) {
        this.touchListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener == null) return;
        scrollListener.onScrollChanged(l, t, oldl, oldt);
        // Content height is in CSS pixels; scaled it compares with the view's scroll position.
        float contentHeight = getContentHeight() * getScale();
        // Less than one pixel of remaining scroll counts as the end: content 2000 px, view 800 px
        // and scrollY 1200 leave 0. End is checked first, so a page shorter than the view reports
        // end, not top.
        if (contentHeight - (getHeight() + getScrollY()) < 1) {
            scrollListener.onPageEnd(l, t, oldl, oldt);
        } else if (getScrollY() == 0) {
            scrollListener.onPageTop(l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (touchListener != null) touchListener.onTouchEvent(ev);
        // The listener only observes; the event still goes to WebView, and its result is returned
        // unchanged.
        return super.onTouchEvent(ev);
    }
}
