/*
 * Binds a list of Iaps entries to list rows that show each entry's amount, item description, gross
 * and currency text. getView inflates the row layout, looked up by name through ClassUtil, only
 * when no recycled view is offered. It caches the four TextViews in a ViewHolder stored as the
 * row's tag, and fills them on every call.
 */
package com.calrolin.android.pay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calrolin.android.model.Iaps;
import com.calrolin.android.utils.ClassUtil;

import java.util.List;

public class IapAdapter extends BaseAdapter {

	private List<Iaps> datas = null;
	private Context context;
	@SuppressWarnings("unused")
	private ListView listView;

	/**
	 * The list is kept as given, not copied, so the list view shows changes to it only after the
	 * adapter is notified.
	 */
	public IapAdapter(Context context, List<Iaps> datas, ListView listView) {
		super();
		this.context = context;
		this.datas = datas;
		this.listView = listView;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so an entry's id changes when entries before it are inserted
		// or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					ClassUtil.getLayout(context, "mobilev2_337_pay_showpackage_item"), null);
			holder.amount = (TextView) convertView.findViewById(ClassUtil.getID(context,
					"mobilev2_337_pay_showpackage_amount"));
			holder.des = (TextView) convertView.findViewById(ClassUtil.getID(context,
					"mobilev2_337_pay_showpackage_des"));
			holder.gross = (TextView) convertView.findViewById(ClassUtil.getID(context,
					"mobilev2_337_pay_showpackage_gross"));
			holder.currency = (TextView) convertView.findViewById(ClassUtil.getID(context,
					"mobilev2_337_pay_showpackage_currency"));
			convertView.setTag(holder);
		} else {
			// A recycled row already carries the holder set when it was created, so the view
			// lookups are not repeated.
			holder = (ViewHolder) convertView.getTag();
		}

		Iaps ia = (Iaps) getItem(position);
		String amount = ia.getAmount(), des = ia.getItem(), gross = ia
				.getGross(), currency = ia.getCurrency();

		// All four fields are set on each bind, so a reused row keeps no text from the entry it
		// showed before.
		holder.amount.setText(amount);
		holder.des.setText(des);
		holder.gross.setText(gross);
		holder.currency.setText(currency);

		return convertView;
	}

	static class ViewHolder {
		TextView amount;
		TextView des;
		TextView gross;
		TextView currency;
	}

}
