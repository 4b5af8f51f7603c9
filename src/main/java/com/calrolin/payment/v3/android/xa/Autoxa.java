/*
 * Sends a Params map as an HTTP POST to a fixed log endpoint on a new thread, passing 10 to
 * postRequest, and never returns the reply to the caller.
 */
package com.calrolin.payment.v3.android.xa;

import com.calrolin.payment.v3.utils.HttpUtils;
import com.calrolin.android.utils.L;
import com.calrolin.android.model.Params;

public class Autoxa {
  
  private static final String log = "http://web.paysdk.example/mobile/log";
  
  public static void sendLog(final Params p)
  {
    new Thread() {
      public void run() {
        L.d("XA:" + p.toUrl());
        String r = HttpUtils.postRequest(log, p.getMap(), 10);
        L.d("Result:" + r);    
      }
    }.start();
  }

}
