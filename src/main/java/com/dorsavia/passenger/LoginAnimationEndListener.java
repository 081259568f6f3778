package com.dorsavia.passenger;

import android.view.View;
import android.view.animation.Animation;

import brimedor.AnimationAdapter;

/**
 * Listener for the fade-out animation. After the animation is finished,
 * the faded view is set to GONE and the activity is notified.
 *
 * @see LoginActivity
 */
class LoginAnimationEndListener extends AnimationAdapter {

    final LoginActivity activity;

    LoginAnimationEndListener(final LoginActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
        // The view is set to GONE before the activity is notified, so onFadeOutFinished already
        // sees the final layout state.
        activity.fadingView.setVisibility(View.GONE);
        activity.onFadeOutFinished();
    }

}
