/*
 * Adds nothing to InputAdapter and passes the option list and context straight to it.
 */
package com.calrolin.android.pay;

import android.content.Context;

import com.calrolin.android.model.InputSelectData;

import java.util.List;

/**
 * Spinner adapter for a select input's options: the same option cells as the grid's.
 */
public class InputSpinnerAdapter extends InputAdapter {

	public InputSpinnerAdapter(List<InputSelectData> list, Context context) {
		super(list, context);
	}
}
