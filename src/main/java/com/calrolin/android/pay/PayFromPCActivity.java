/*
 * Offers paying from a computer instead of the device. getPCchannel builds a list entry whose
 * destination is this activity, so the channel list opens this screen instead of paying. The
 * screen shows a notice formatted with the user's id, and a link that logs an analytics event and
 * redirects to the PC pay page. The app's package name is passed as the source, and the login key
 * only when a user is logged in.
 */
package com.calrolin.android.pay;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrolin.android.model.Channels;
import com.calrolin.android.user.UserCore;
import com.calrolin.android.utils.ClassUtil;
import com.calrolin.android.utils.Cutil;
import com.calrolin.android.utils.GA;

public class PayFromPCActivity extends Activity {
	private static final String PC_LOGO = "http://payment.imghost.example/payment/pay/mobile/v2/pc2.png";		//PC支付图标
	private static final String PC_PAY_URL = "http://web.paysite.example/pay/mobile_game";			//PC支付页面

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);				//去除标题栏
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,			//全屏显示
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		RelativeLayout mainView = (RelativeLayout) LayoutInflater.from(this).inflate(ClassUtil.getLayout(this, "mobilev2_337_act_payfrompc"), null);
		this.setContentView(mainView);
		GA.pay_event("view_pay_pc");
		initView();
	}
	
	private void initView(){
		TextView payFromPcId = (TextView)this.findViewById(ClassUtil.getID(this, "mobilev2_337_pay_from_pc_id_notice"));
		if(payFromPcId!=null) {
			// The "pay_from_pc_id" string resource is a format string that takes the uid; the
			// notice is skipped when its view is absent.
			payFromPcId.setText(String.format(this.getString(ClassUtil.getIDfromR(this, "string", "pay_from_pc_id")),
				PayCenter.getUid()
			));}
		TextView paybypc=((TextView)this.findViewById(ClassUtil.getID(this, "mobilev2_337_paybypc")));
		paybypc.setTextColor(Color.BLUE);
		paybypc.setText(PC_PAY_URL);
		paybypc.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				GA.pay_event("do_pay_pc");

				// The package name becomes the source query, for example
				// "?source=com.example.game" appended to the pay page URL.
				String baseurl =  PC_PAY_URL + "?source=" + PayFromPCActivity.this.getPackageName();
				Cutil.redirectTo337(PayFromPCActivity.this, baseurl, (UserCore.isLogin()) ? UserCore.getLoginUser().getLoginkey() : null);
			}
		});
	}
	/**
	 * Builds the entry with empty strings for the last two arguments; setting a destination
	 * activity makes the list's click handler start this screen instead of paying.
	 */
	protected static Channels getPCchannel(Activity a){

		Channels PCChannel =  new Channels(
				ClassUtil.getResourceString(a, "pay_from_pc_title"), PC_LOGO, ClassUtil.getResourceString(a, "pay_from_pc_text"), "", "");
        PCChannel.setDstActivity(PayFromPCActivity.class);
		return PCChannel;
	}
}
