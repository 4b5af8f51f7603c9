/*
 * An activity that lists the payment channels for the order passed in its intent extras and takes
 * the user from a chosen channel to payment. Channels from Payelex are sorted by their integer key
 * and filtered against the hidden list and the order's currency, then each initialised sub-SDK
 * that wants to show is appended. A self-pay channel hands control to its sub-SDK, and a channel
 * with inputs first replaces the screen with a generated form. Otherwise, or after the form, a
 * WebView posts the order and waits for the page to call back through the android JavaScript
 * bridge.
 */
package com.calrolin.payment.v3.android;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calrolin.android.model.ChannelInput;
import com.calrolin.android.model.InputSelectData;
import com.calrolin.android.model.Params;
import com.calrolin.android.pay.InputSpinnerAdapter;
import com.calrolin.android.pay.PayCenter;
import com.calrolin.android.utils.ClassUtil;
import com.calrolin.android.utils.Cutil;
import com.calrolin.payment.v3.android.sub.AbstractSubSDK;
import com.calrolin.payment.v3.model.Channel;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The mobile mall Payelex opens when Google Play is off: the channels for the order's currency in
 * sequence order, then the sub-SDKs that can sell the item; a channel's form, then its pay page.
 */
public class PayelexMobileMall extends Activity {
	private static final String PAYURL = "https://billing.example/payment/mobiledo";

	/**
	 * Intent extras holding description, gross, currency, productId, customData and vamount, read
	 * by the header and by pay.
	 */
	private Bundle order;
	private List<Channel> channels;
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Orientation is locked only for these two settings; any other value leaves the system
		// default.
		if (Payelex.screenSetting == Payelex.LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (Payelex.screenSetting == Payelex.PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		order = getIntent().getExtras();
		Payelex.setPhone(this);
		setContentView(ClassUtil.getLayout(this, "mobilev2_337_pay_listchannels"));
		((TextView) findViewById(ClassUtil.getID(this, "mobilev2_337_des"))).setText(order.getString("description"));
		((TextView) findViewById(ClassUtil.getID(this, "mobilev2_337_pay_mount"))).setText(order.getString("gross"));
		((TextView) findViewById(ClassUtil.getID(this, "mobilev2_337_currency_select_text"))).setText(order.getString("currency"));
		findViewById(ClassUtil.getID(this, "mobilev2_337_back")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Built once. The adapter and the click handler read this same list, so their positions
		// match.
		channels = getData();
		ListView lv = (ListView) findViewById(ClassUtil.getID(this, "mobilev2_337_pay_listview"));
		lv.setAdapter(new ChannelAdapter());
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				choose(channels.get(position));
			}
		});
	}

	private List<Channel> getData() {
		List<Channel> list = new ArrayList<Channel>();
		// Copying into a TreeMap orders channels by ascending integer key: keys 3, 1, 2 are listed
		// as 1, 2, 3.
		for (Channel c : new TreeMap<Integer, Channel>(Payelex.getChannels()).values()) {
			// A channel is skipped when its code is hidden or when it names a currency other than
			// the order's. A channel with no currency fits any order.
			if (Payelex.hiddenChannels.contains(c.getChannel())
					|| (!Cutil.checkNull(c.getCurrency()) && !c.getCurrency().equals(order.getString("currency")))) {
				continue;
			}
			list.add(c);
		}
		// Sub-SDK channels always come after the server channels, in the iteration order of
		// getSubSDK.
		for (AbstractSubSDK sdk : Payelex.getSubSDK().values()) {
			if (sdk.isInit() && sdk.needShow()) {
				list.add(sdk.getChannel());
			}
		}
		return list;
	}

	private void choose(final Channel c) {
		// The sub-SDK is looked up by the channel code, so a self-pay channel's code must equal
		// the map key of the SDK that built it.
		if (c.isSelfPay()) {
			Payelex.getSubSDK().get(c.getChannel()).order(this);
		} else if (c.getInputs().size() > 0) {
			showForm(c);
		} else {
			pay(c, new Params());
		}
	}

	/**
	 * One field per input; OK refuses while any is empty.
	 */
	private void showForm(final Channel c) {
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		// fields matches c.getInputs() index by index, and the OK handler relies on that to pair
		// each value with its input name.
		final List<View> fields = new ArrayList<View>();
		for (ChannelInput input : c.getInputs()) {
			TextView caption = new TextView(this);
			caption.setText(input.getCaption());
			form.addView(caption);
			View field;
			// Only the type "select" becomes a spinner; every other type, including an unknown
			// one, becomes free text.
			if ("select".equals(input.getType())) {
				Spinner spinner = new Spinner(this);
				spinner.setAdapter(new InputSpinnerAdapter(InputSelectData.getFromMap(input.getOptions()), this));
				field = spinner;
			} else {
				EditText text = new EditText(this);
				text.setHint(input.getPlaceholder());
				field = text;
			}
			form.addView(field);
			fields.add(field);
		}
		Button ok = new Button(this);
		ok.setText(ClassUtil.getResourceString(this, "pay_card_confirm"));
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Params p = new Params();
				for (int i = 0; i < fields.size(); i++) {
					View field = fields.get(i);
					String value = field instanceof Spinner
							? ((InputSelectData) ((Spinner) field).getSelectedItem()).getKey()
							: ((EditText) field).getText().toString();
					// The first empty field stops the submit with an alert, so nothing is posted
					// until every field has a value.
					if (Cutil.checkNull(value)) {
						Cutil.alert(PayelexMobileMall.this, ClassUtil.getResourceString(PayelexMobileMall.this, "pay_input_error"), null);
						return;
					}
					p.addParameter(c.getInputs().get(i).getName(), value);
				}
				pay(c, p);
			}
		});
		form.addView(ok);
		// The form replaces the whole channel list, so pressing back now goes through
		// onBackPressed and cancels instead of returning to the list.
		setContentView(form);
	}

	/**
	 * The pay page posts the order to the channel's proxy, or to the billing server.
	 */
	private void pay(Channel c, Params p) {
		// The same uid is sent as both uid and role.
		String uid = Payelex.getUid();
		p.addParameter("app_key", Payelex.getAppId());
		p.addParameter("uid", uid);
		p.addParameter("channel", c.getChannel());
		p.addParameter("payment_method", c.getMethod());
		p.addParameter("elex_mobile", "true");
		// getInt returns 0 when vamount is absent from the extras.
		p.addParameter("vamount", String.valueOf(order.getInt("vamount")));
		p.addParameter("description", order.getString("description"));
		p.addParameter("amount", order.getString("gross"));
		p.addParameter("currency", order.getString("currency"));
		p.addParameter("product_id", order.getString("productId"));
		p.addParameter("phone", Payelex.phone);
		p.addParameter("country", Payelex.getCountry());
		p.addParameter("custom_data", order.getString("customData"));
		p.addParameter("role", uid);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// The page signals that it is done by calling android.call with "callback". Only that
		// argument triggers Payelex.check.
		webView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void call(String arg) {
				if ("callback".equals(arg)) {
					Payelex.check();
				}
			}
		}, "android");
		webView.loadData(PayCenter.getHtmlPost(Cutil.checkNull(c.getProxy()) ? PAYURL : c.getProxy(), p), "text/html", "utf-8");
		setContentView(webView);
	}

	@Override
	public void onBackPressed() {
		// Reports a cancel even after a form or pay page has been shown, because those screens
		// belong to this same activity.
		Payelex.getCallbackGame().onCancelled();
		finish();
	}

	private class ChannelAdapter extends BaseAdapter {
		public int getCount() {
			return channels.size();
		}

		public Object getItem(int position) {
			return channels.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when the list recycles a row. Every row gets the same placeholder
			// image rather than an icon for its channel.
			View row = convertView != null ? convertView : LayoutInflater.from(PayelexMobileMall.this)
					.inflate(ClassUtil.getLayout(PayelexMobileMall.this, "mobilev2_337_pay_listchannelsitem"), parent, false);
			Channel c = channels.get(position);
			((TextView) row.findViewById(ClassUtil.getID(PayelexMobileMall.this, "ItemTitle_pay"))).setText(c.getName());
			((TextView) row.findViewById(ClassUtil.getID(PayelexMobileMall.this, "ItemText_pay"))).setText(c.getInfo());
			((android.widget.ImageView) row.findViewById(ClassUtil.getID(PayelexMobileMall.this, "ItemImage_pay")))
					.setImageResource(ClassUtil.getDrawable(PayelexMobileMall.this, "elex_loading_default"));
			return row;
		}
	}
}
