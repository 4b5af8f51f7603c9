/*
 * Hosts a Google Play purchase: onCreate hands this activity to Payelex.googleplay.order, and
 * onActivityResult forwards the result to handleResult and always finishes.
 */
package com.calrolin.payment.v3.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calrolin.android.utils.L;

public class PayelexGooglePlay extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Payelex.googleplay != null){
			Payelex.googleplay.order(PayelexGooglePlay.this);
		}else{
			L.e("Google Play Is Null!");
			this.finish();
		}
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// super receives the result only when handleResult returns true.
		if(Payelex.googleplay.handleResult(requestCode,resultCode,data)){
			super.onActivityResult(requestCode,resultCode,data);
		}
		this.finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
		
}
