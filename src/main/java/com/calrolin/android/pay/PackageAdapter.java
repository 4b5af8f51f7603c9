/*
 * Backs a ListView with a list of PackagesData, showing each entry's amount, description, gross
 * and currency in one row. Rows are built in getView, which inflates the item layout only when the
 * list has no recycled row to give back, and otherwise reuses the TextViews cached in the row's
 * ViewHolder tag.
 */
package com.calrolin.android.pay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calrolin.android.model.PackagesData;
import com.calrolin.android.utils.ClassUtil;

import java.util.List;

public class PackageAdapter extends BaseAdapter {

	private List<PackagesData> datas = null;
	private ListView listView = null;
	private Context context = null;

	/**
	 * The list is held by reference, not copied, so later changes to it appear once the adapter is
	 * told to refresh.
	 */
	public PackageAdapter(Context context,List<PackagesData> datas,ListView lv){
		this.context = context;
		this.datas = datas; 
		this.listView = lv;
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
		// The id is just the row index, so ids do not stay with an item when the list changes.
		return position;
	}
	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		PackagesData pd = null;
		// A null convertView means no row is available for reuse; the four views are found once
		// and stored in the tag, so a recycled row skips the findViewById lookups.
		if(convertView == null)
		{
			holder = new ViewHolder();

			convertView = LayoutInflater.from(context).inflate(ClassUtil.getLayout(context, "mobilev2_337_pay_showpackage_item"), null);
			holder.amount = (TextView)convertView.findViewById(ClassUtil.getID(context, "mobilev2_337_pay_showpackage_amount"));
			holder.des = (TextView)convertView.findViewById(ClassUtil.getID(context, "mobilev2_337_pay_showpackage_des"));
			holder.gross = (TextView)convertView.findViewById(ClassUtil.getID(context, "mobilev2_337_pay_showpackage_gross"));
			holder.currency = (TextView)convertView.findViewById(ClassUtil.getID(context, "mobilev2_337_pay_showpackage_currency"));
			convertView.setTag(holder);			
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		// All four fields are set on every call, including on reused rows, so no text from a
		// previous item can remain.
		pd = (PackagesData)getItem(position);
		String amount = pd.getAmount();
		String des = pd.getDes();
		String gross = pd.getGross();
		String currency = pd.getCurrency();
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
