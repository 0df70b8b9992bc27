/*
 * Small helpers that animate a view's alpha, vertical offset or scale over 220 ms. fadeTo and
 * slideTo also write the target value when the animation ends, and scaleToggle shows or hides the
 * view around a scale animation centered on it.
 */
package com.vk.admin.utils;

import android.animation.Animator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;

public class ViewAnimations {
	public static void fadeTo(final View view, final float alpha) {
		view.animate()
				.alpha(alpha)
				.setDuration(220)
				.setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// Sets the target alpha directly once the animation ends, so the view
						// holds it afterwards.
						view.setAlpha(alpha);
					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}
				})
				.start();
	}

	public static void slideTo(final View view, final float translationY) {
		view.animate()
				.translationY(translationY)
				.setDuration(220)
				.setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// Sets the target offset directly once the animation ends, so the view
						// holds it afterwards.
						view.setTranslationY(translationY);
					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}
				})
				.start();
	}

	/**
	 * The caller's listener is used instead of the built-in one, so this overload does not set the
	 * final alpha itself.
	 */
	public static void fadeTo(final View view, final float alpha, Animator.AnimatorListener listener) {
		view.animate()
				.alpha(alpha)
				.setDuration(220)
				.setListener(listener)
				.start();
	}

	public static void scaleToggle(final View view, final boolean hide) {
		// Hiding scales both axes from 1 to 0 and showing from 0 to 1, with the pivot at the
		// view's center.
		Animation scaleAnimation = new ScaleAnimation(hide ? 1F : 0F, hide ? 0F : 1F, hide ? 1F : 0F, hide ? 0F : 1F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
		Interpolator interpolator = new DecelerateInterpolator(2.0f);
		scaleAnimation.setDuration(220);
		scaleAnimation.setInterpolator(interpolator);
		// A view being shown is made visible before the animation starts so its growth can be
		// seen.
		if (!hide) view.setVisibility(View.VISIBLE);
		scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (!hide) {
					view.setVisibility(View.VISIBLE);
				} else {
					// After shrinking, GONE also takes the view out of layout.
					view.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		view.startAnimation(scaleAnimation);
	}
}
