package com.bravatro.weibo.user;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slides a view up out of sight, then removes it from the layout, to leave room for the keyboard.
 */
public class AnimationMoveOut implements Animation.AnimationListener {
	View mView;

	public AnimationMoveOut(View view) {
		mView = view;
	}

	public void execte() {
		if (mView.getVisibility() != View.VISIBLE || mView.getAnimation() != null)
			return;
		TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -mView.getHeight());
		animation.setDuration(300);
		animation.setAnimationListener(this);
		mView.startAnimation(animation);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		mView.clearAnimation();
		mView.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
