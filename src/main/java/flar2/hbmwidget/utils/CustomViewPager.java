package flar2.hbmwidget.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

    /**
     * Holds the value given to setPagingDisabled: true stops swiping, false allows it.
     */
    private Boolean pagingDisabled = false;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Passing true stops swiping; false allows it again.
     */
    public void setPagingDisabled(Boolean disabled) {
        pagingDisabled = disabled;
    }

    /**
     * While disabled, touches are neither intercepted nor handled, so the pager never scrolls and
     * children still receive them.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return !pagingDisabled && super.onInterceptTouchEvent(event);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !pagingDisabled && super.onTouchEvent(event);
    }

}
