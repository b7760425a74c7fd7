package obvovio.calltimer;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that ignores swipes: the setup pages change only through the host's code (next and
 * back), so a page cannot be skipped before it is done.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Not intercepting leaves touches to the page's own buttons and fields.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming nothing means a drag never moves the pager, so a swipe cannot change the page.
        return false;
    }
}
