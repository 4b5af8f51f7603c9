/*
 * Resolves the anim resource id by name through ClassUtil at run time and loads it, so callers
 * pass names rather than R constants.
 */
package com.calrolin.android.utils;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class AnimUtil {

	/**
	 * Loads the anim resource of that name.
	 */
	public static Animation getAnim(Context c, String name) {
		return AnimationUtils.loadAnimation(c, ClassUtil.getIDfromR(c, "anim", name));
	}
}
