package com.galrivio.gameppmonitor.util;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.view.View;

public class AnimUtil {
	/**
	 * 垂直改变位置
	 * 
	 * @param v
	 * @param d1
	 *            : 起始Y位置
	 * @param d2
	 *            : 结束Y位置
	 * @param l
	 *            : 时间
	 * @param interpolator
	 */
	public static void animateY(final View v, float d1, float d2, final long l,
			TimeInterpolator interpolator) {
		// translationY is an offset from the view's layout position, not an absolute Y, so 0 to
		// 100 slides the view 100 px down and back to 0 restores it.
		ObjectAnimator animator = ObjectAnimator.ofFloat(v, "translationY", d1,
				d2);
		animator.setDuration(l);
		animator.setInterpolator(interpolator);
		animator.start();
	}
	
	/**
	 * 水平改变位置
	 * @param v
	 * @param d1
	 * @param d2
	 * @param l
	 * @param interpolator
	 */
	public static void animateX(final View v, float d1, float d2, final long l,
			TimeInterpolator interpolator) {
		// Same as animateY but on translationX; l is the duration in milliseconds.
		ObjectAnimator animator = ObjectAnimator.ofFloat(v, "translationX", d1,
				d2);
		animator.setDuration(l);
		animator.setInterpolator(interpolator);
		animator.start();
	}
	
}
