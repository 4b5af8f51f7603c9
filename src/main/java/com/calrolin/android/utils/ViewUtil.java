/*
 * Builds a loading overlay: a RelativeLayout filling its parent, with a default ProgressBar
 * centered inside. It is returned unattached, so the caller must add it to a view hierarchy and
 * remove it when loading ends.
 */
package com.calrolin.android.utils;

import android.app.Activity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class ViewUtil {

	public static RelativeLayout createLoadingView(Activity act) {
		RelativeLayout view = new RelativeLayout(act);
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(layout);

		ProgressBar pb = new ProgressBar(act);
		RelativeLayout.LayoutParams pblayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		pblayout.addRule(RelativeLayout.CENTER_IN_PARENT);
		pb.setLayoutParams(pblayout);
		view.addView(pb);
		return view;
	}
}
