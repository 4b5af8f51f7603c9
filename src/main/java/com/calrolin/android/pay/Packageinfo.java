/*
 * Shows a full-screen popup listing either PackagesData entries or Iaps entries, and reports the
 * user's choice through a callback together with the channel that was passed in. show and showIap
 * fill the shared static fields (popup, callback, channel) and then display the list. A click
 * stores the chosen item and posts a message to poph, which dismisses the popup and then calls the
 * callback that matches the message code. Only one popup is tracked at a time, because each call
 * overwrites pop and channel.
 */
package com.calrolin.android.pay;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.calrolin.android.model.Channels;
import com.calrolin.android.model.Iaps;
import com.calrolin.android.model.Packages;
import com.calrolin.android.model.PackagesData;
import com.calrolin.android.utils.ClassUtil;
import com.calrolin.android.utils.GA;

import java.util.List;

public class Packageinfo {
	
	/**
	 * Holds the popup most recently opened by show or showIap; poph dismisses whatever this points
	 * to when a message arrives.
	 */
	private static PopupWindow pop = null;
	
	private static PackageCallback callback = null;
	private static IapCallback iapcall = null;
	/**
	 * Set by the item click listener just before message 0 or 1 is posted, so the handler reads
	 * the item that was clicked.
	 */
	private static PackagesData currPd = null;
	private static Iaps currIap = null;
	private static Channels channel = null;
	
	public interface PackageCallback {
		public void onClick(PackagesData pd,Channels chan);
	}
	
	public interface IapCallback {
		public void onClick(Iaps pd,Channels chan);
	}

	
	// 0: package chosen, 1: iap chosen, anything else just closes the popup
	private static Handler poph = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			pop.dismiss();
			if(msg.what==0){
				callback.onClick(currPd, channel);
			}else if(msg.what==1){
				iapcall.onClick(currIap, channel);
			}
		}
	};
	
	public static void show(Context c,Packages p,PackageCallback call,Channels chan){
		GA.pay_event("view_pay_showpackages");
		
		callback = call;
		channel = chan;
		LayoutInflater inflater = ((Activity)c).getLayoutInflater();		
		View layout = inflater.inflate(ClassUtil.getLayout(c, "mobilev2_337_pay_showpackage"), null);
		// The -1 sizes match the parent in both directions, and true makes the popup focusable.
		pop = new PopupWindow(layout, -1, -1, true);
		// A transparent background is set so the outside-touch setting below can dismiss the
		// popup.
		pop.setBackgroundDrawable(new ColorDrawable(0)); 
		pop.setOutsideTouchable(true);
		pop.setAnimationStyle(android.R.style.Animation_Activity);
		
		ImageButton back = (ImageButton)layout.findViewById(ClassUtil.getID(c, "mobilev2_337_back_package"));
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Code 2 matches neither branch in poph, so Back only dismisses the popup.
				poph.sendEmptyMessage(2);
			}
		});
		ListView lv = (ListView)layout.findViewById(ClassUtil.getID(c, "mobilev2_337_pay_packages_list"));
		lv.setAdapter(new PackageAdapter(c,p.getDatas(),lv));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItemAtPosition goes through PackageAdapter.getItem, so this is the row's
				// PackagesData.
				currPd = (PackagesData)parent.getItemAtPosition(position);
				poph.sendEmptyMessage(0);
			}
		});
		
		pop.showAtLocation(layout, Gravity.TOP, 0,0);
	}
	
	public static void showIap(Context c,List<Iaps> iaps,IapCallback call,Channels chan){
		GA.pay_event("view_pay_showpackages");
		
		iapcall = call;
		channel = chan;
		LayoutInflater inflater = ((Activity)c).getLayoutInflater();		
		View layout = inflater.inflate(ClassUtil.getLayout(c, "mobilev2_337_pay_showpackage"), null);
		pop = new PopupWindow(layout, -1, -1, true);
		pop.setBackgroundDrawable(new ColorDrawable(0)); 
		pop.setOutsideTouchable(true);
		// The same popup as in show, but opened with the dialog animation instead of the activity
		// one.
		pop.setAnimationStyle(android.R.style.Animation_Dialog);
		
		ImageButton back = (ImageButton)layout.findViewById(ClassUtil.getID(c, "mobilev2_337_back_package"));
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				poph.sendEmptyMessage(2);
			}
		});
		ListView lv = (ListView)layout.findViewById(ClassUtil.getID(c, "mobilev2_337_pay_packages_list"));
		
		lv.setAdapter(new IapAdapter(c,iaps,lv));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				currIap = (Iaps)parent.getItemAtPosition(position);
				poph.sendEmptyMessage(1);
			}
		});
		
		pop.showAtLocation(layout, Gravity.TOP, 0,0);
	}
	
	
}
