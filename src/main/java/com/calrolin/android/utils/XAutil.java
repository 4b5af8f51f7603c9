/*
 * Posts a parameter set to a fixed logging endpoint, but only when it holds both "source" and
 * "uid" keys; otherwise it logs an error and sends nothing. The post is asynchronous, and only
 * success responses are logged.
 */
package com.calrolin.android.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.calrolin.android.model.Params;

public class XAutil {

	private final static String log = "http://web.sdkportal.example/mobile/log";
	
	public static void send(Params p){
		if(!check(p)){
			L.e("Xa Auto Log Params Error!");
		}else{
			AsyncHttpClient h=new AsyncHttpClient();
			h.post(log, p.getAsyncParams(), new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(String content) {
					L.i("Xa Auto Log Return:"+content);
				}
			});
		}
	}
	
	private static boolean check(Params p) {
		if(p.hasKey("source") && p.hasKey("uid")){
			return true;
		}else{
			return false;
		}
	}
}
