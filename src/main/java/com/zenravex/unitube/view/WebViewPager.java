package com.zenravex.unitube.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

/**
 * Main screen pager. A horizontal drag on a web page scrolls the page and does not turn the pager.
 */
public class WebViewPager extends ViewPager {

    public WebViewPager(Context context) {
        super(context);
    }

    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof WebView) return true;
        return super.canScroll(v, checkV, dx, x, y);
    }
}
