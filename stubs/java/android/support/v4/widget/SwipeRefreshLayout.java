// Stand-in for support-v4's SwipeRefreshLayout (the served r7 jar lacks it): a FrameLayout that, while enabled and
// not refreshing, starts a refresh and tells the listener when its content, scrolled to the top, is pulled down
// 64dp. It draws no spinner; setRefreshing/isRefreshing keep the state.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {
    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener listener;
    private boolean refreshing;
    private float downY;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) { this.listener = listener; }
    public boolean isRefreshing() { return refreshing; }
    public void setRefreshing(boolean refreshing) { this.refreshing = refreshing; }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && isEnabled() && !refreshing
                && getChildCount() > 0 && !getChildAt(0).canScrollVertically(-1)
                && event.getY() - downY > 64 * getResources().getDisplayMetrics().density) {
            refreshing = true;
            if (listener != null) listener.onRefresh();
        }
        // This always leaves the gesture to the child, unlike the library, which intercepts once a
        // pull starts.
        return false;
    }
}
