/*
 * Shows a dialog listing a fixed set of currencies and passes the tapped one to a SelectCallback.
 * The list is built on the first show and kept in a static field for later calls. That same list
 * backs both the dialog's adapter and the click listener, so a tapped position maps straight to
 * its Currency. Rows are inflated from a layout looked up by name and show each currency's
 * drawable and name.
 */
package com.calrolin.android.pay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrolin.android.model.Currency;
import com.calrolin.android.utils.ClassUtil;

import java.util.ArrayList;
import java.util.List;

public class CurrencySelect {
	private static List<Currency> cs = null;
	public static void show(Context c, final SelectCallback sc){
		// Built only once and shared by every later dialog; its entries come from
		// Currency.getClass in this fixed order.
		if (cs == null){
			cs = new ArrayList<Currency>();
			cs.add(Currency.getClass("CNY"));
			cs.add(Currency.getClass("TWD"));
			cs.add(Currency.getClass("USD"));
			cs.add(Currency.getClass("BRL"));
			cs.add(Currency.getClass("TRY"));
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(c)
		.setAdapter(new selectAdapter(cs, c),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped row's position, and it indexes cs directly because
						// the adapter was built from this same list.
						Currency thec = cs.get(which);
						sc.onSelect(thec);
					}
				});
		builder.create().show();
	}
	static class selectAdapter extends BaseAdapter {

		private List<Currency> list = null;
		private Context context = null;
		private int index = 0;

		public selectAdapter(List<Currency> list, Context context) {
			super();
			this.list = list;
			this.context = context;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A new row is inflated only when no recycled view is offered; otherwise the holder stored
		 * in the view's tag supplies the image and text views.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						ClassUtil.getLayout(context, "mobilev2_337_currency_select_item"), null);
				holder.img = (ImageView) convertView.findViewById(ClassUtil
						.getID(context, "mobilev2_337_currency_select_img"));
				holder.curr = (TextView) convertView.findViewById(ClassUtil.getID(context,
						"mobilev2_337_currency_select_text"));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Currency c = (Currency) getItem(position);
			// getImg gives a drawable resource name, which is resolved to an id each time a row is
			// bound.
			holder.img.setImageResource(ClassUtil.getIDfromR(context, "drawable",
					c.getImg()));
			holder.curr.setText(c.getName());
			return convertView;
		}

		static class ViewHolder {
			ImageView img;
			TextView curr;
		}
	}
	
	/**
	 * Receives the currency whose row the user tapped.
	 */
	interface SelectCallback{
		void onSelect(Currency c);
	}
}
