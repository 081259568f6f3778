// Stand-in for jfeinstein10's SlidingMenu (not served by any registry): a FrameLayout whose children are the content
// and which shows the menu view over them. showMenu/showContent/toggle work always; a horizontal fling opens
// (to the right) or closes (to the left) the menu only while sliding is enabled.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    private final GestureDetector flings;
    private boolean slidingEnabled = true;
    private View menu;

    public SlidingMenu(Context context) {
        this(context, null);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        flings = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
                if (!slidingEnabled || menu == null || Math.abs(velocityX) < 2 * Math.abs(velocityY)) return false;
                if (velocityX > 0) showMenu(); else showContent();
                return true;
            }
        });
    }

    public void setMenu(int layoutResId) {
        setMenu(LayoutInflater.from(getContext()).inflate(layoutResId, this, false));
    }

    public void setMenu(View view) {
        if (menu != null) removeView(menu);
        menu = view;
        menu.setClickable(true); // touches on the menu do not reach the content below
        menu.setVisibility(GONE);
        addView(menu);
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public boolean isMenuShowing() {
        return menu != null && menu.getVisibility() == VISIBLE;
    }

    /**
     * This shows the menu at once, over the content; the library slides the content aside with an
     * animation.
     */
    public void showMenu() {
        if (menu == null) return;
        menu.bringToFront();
        menu.setVisibility(VISIBLE);
    }

    public void showContent() {
        if (menu != null) menu.setVisibility(GONE);
    }

    public void toggle() {
        if (isMenuShowing()) showContent(); else showMenu();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return flings.onTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return flings.onTouchEvent(event) || slidingEnabled;
    }
}
