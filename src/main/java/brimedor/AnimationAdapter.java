package brimedor;

import android.view.animation.Animation;

/**
 * Class to not have to implement empty methods when using {@link Animation.AnimationListener} all the time.
 */
abstract public class AnimationAdapter implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
