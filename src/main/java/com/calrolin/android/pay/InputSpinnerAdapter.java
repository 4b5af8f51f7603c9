package com.calrolin.android.pay;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calrolin.android.model.InputSelectData;

import java.util.List;

/**
 * Spinner adapter for a select input's options, one text row each.
 */
public class InputSpinnerAdapter extends BaseAdapter {
	private List<InputSelectData> inputlist = null;
	private Context context = null;

	public InputSpinnerAdapter(List<InputSelectData> list, Context context) {
		this.inputlist = list;
		this.context = context;
	}

	public int getCount() {
		return inputlist.size();
	}

	public Object getItem(int position) {
		return inputlist.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TextView text = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		text.setPadding(20, 20, 20, 20);
		text.setText(inputlist.get(position).getValue());
		return text;
	}
}
