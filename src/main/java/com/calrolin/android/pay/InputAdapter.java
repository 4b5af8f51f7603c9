/*
 * Grid adapter for select-type payment inputs. Each cell shows one InputSelectData value; the cell
 * at index gets the "on" background and all others get "off". setSelect moves the highlight and
 * forces the grid to redraw.
 */
package com.calrolin.android.pay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calrolin.android.model.InputSelectData;
import com.calrolin.android.utils.ClassUtil;

import java.util.List;

public class InputAdapter extends BaseAdapter {

	private List<InputSelectData> inputlist = null;
	private Context context = null;
	/**
	 * Position drawn as selected. It starts at 0, matching the first sorted option that InputView
	 * stores as the initial value.
	 */
	private int index = 0;

	public InputAdapter(List<InputSelectData> list, Context context) {
		super();
		this.inputlist = list;
		this.context = context;
	}

	public void setSelect(int position) {
		this.index = position;
		// Invalidating makes the grid rebuild its cells, so both the old and the new highlight are
		// redrawn.
		this.notifyDataSetInvalidated();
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
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					ClassUtil.getLayout(context, "mobilev2_337_payinput_select_bg"), null);
			holder.values = (TextView) convertView.findViewById(ClassUtil
					.getID(context, "mobilev2_337_payinput_select_text"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Reset to "off" first, because a recycled cell may still carry the "on" background from
		// another position.
		holder.values.setBackgroundResource(ClassUtil.getDrawable(context,
				"mobilev2_337_pay_methodinput_select_off"));
		if (position == index)
			holder.values.setBackgroundResource(ClassUtil.getDrawable(
					context, "mobilev2_337_pay_methodinput_select_on"));
		holder.values
				.setText(inputlist.get(position).getValue());

		return convertView;
	}

	static class ViewHolder {
		TextView values;
	}

}
