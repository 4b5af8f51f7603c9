/*
 * Bridges a native game layer to the PayCore payment SDK: channel messages from the host start SDK
 * initialization or a coin purchase, and SDK callbacks become tag/message pairs sent to native
 * code through onElexStatus. One static instance is registered as the SDK callback. The static
 * isSdkInit flag is set only by a successful init callback, and it decides whether pay starts an
 * order or re-runs initialization instead. Failed initialization is retried automatically unless
 * the SDK reports code 104.
 */
package com.zalvavex.inapp;

import android.os.Bundle;

import com.zalvavex.ext.DeviceHelper;
import com.zalvavex.ram2.BattleAlert2;
import com.calrolin.android.model.Msg;
import com.calrolin.android.model.Order;
import com.calrolin.android.pay.PayCore;

public class ElexPurchase implements PayCore.PayCallback 
{
	public static final String MyName = "ElexPurchase";
	
	/**
	 * Shared callback object registered with PayCore; created once by init and reused by the later
	 * init calls in pay and onInitFinish.
	 */
	public static ElexPurchase theInstance = null;
	private static boolean isSdkInit = false;
	
	public static void init()
	{
		if (theInstance == null)
		{
			if (BattleAlert2.getInstance()!=null)
			{
				// Cleared before init starts, so pay keeps re-initializing until onInitFinish
				// reports success.
				isSdkInit = false;
				
				theInstance = new ElexPurchase();
				
				DeviceHelper.log("call elex.init");
				
				String strKeyForElexPay = DeviceHelper.getMetaData("ELEX_PAY");
				
				DeviceHelper.log("ElexKey:"+strKeyForElexPay);

				PayCore.init(BattleAlert2.getInstance(), strKeyForElexPay, theInstance);
			}
		}
	}
	
	public static final void callC(String strTag,String strMsg)
	{
		DeviceHelper.log(MyName+".call Tag="+strTag+"; Msg="+strMsg);
		
		onElexStatus(strTag,strMsg);
	}
	
	public static void login()
	{
		DeviceHelper.log("call elex.login");
	}
	
	public static void pay(String strPid, int nAmount, String strExtInfo, int nMoney)
	{
		if (BattleAlert2.getInstance()!=null)
		{
			// Until the SDK confirms initialization, a pay request only restarts init and does not
			// queue the order, so the caller has to request the payment again afterwards.
			if (!isSdkInit)
			{
				DeviceHelper.log("call elex.init");
				
				String strKeyForElexPay = DeviceHelper.getMetaData("ELEX_PAY");
				
				DeviceHelper.log("ElexKey:"+strKeyForElexPay);

				PayCore.init(BattleAlert2.getInstance(), strKeyForElexPay, theInstance);
			}
			else
			{
				DeviceHelper.log("call elex.Pay");

			    PayCore.setUid(strPid);
			    
			    // Money arrives in hundredths of the currency, e.g. nMoney 100 gives 1.0 and the
			    // price text "1.0" in CNY.
			    double dMoney = nMoney*0.01;
			    String strAmountText = String.valueOf(nAmount);
			    String strMoneyText = String.valueOf(dMoney);
			    
			    // The item id is built from the coin amount, e.g. nAmount 60 gives coin_id_60.
			    String strCoinId = "coin_id_"+nAmount;
			    String strCoinName = nAmount+"游戏币";
			    
			    Order order = new Order(
			    		strAmountText // amount
			    		, strMoneyText // money (CNY)
			    		, "CNY" // Order Currency
			    		, strCoinId // item id
			    		, strCoinName // item name
			    		, strExtInfo // extraInfo
			    		);
			    // begin pay
				PayCore.beginPay(BattleAlert2.getInstance(), order);
			}
		}
	}

	 // 支付成功
    @Override
    public void onComplete(Order order) 
    {
    	callC("PAY","SUCCESS");
    }
 
    // 支付出错
    @Override
    public void onFailed(Msg msg) 
    {
    	if (msg!=null)
    	{
    		String strMsg = msg.getMsg();
    		int nCode = msg.getCode();
    		DeviceHelper.log(nCode+":"+strMsg);
    	}
    	
    	// FAIL is reported to native code even when msg is null; the error code and text are only
    	// logged.
    	callC("PAY","FAIL");
    }
 
    // 支付取消
    @Override
    public void onCancel() 
    {
    	callC("PAY","CANCEL");
    }
    
    // 初始化结果
    @Override
    public void onInitFinish(Msg msg) 
    {
    	// Stays 0 when msg is null, so a missing result counts as a retryable failure.
    	int nCode = 0;
    	
    	// init success
    	if (msg!=null&&msg.isSuccess())
    	{
    		isSdkInit = true;
    		
    		DeviceHelper.log("ElexPurchase.Init Success");
    	}
    	else
    	{
    		if (msg!=null)
    		{
    			String strMsg = msg.getMsg();
    			
    			nCode = msg.getCode();
    			
    			DeviceHelper.log(nCode+":"+strMsg);
    		}
    		
    		// retry the init unless the failure code is 104
    		if (nCode!=104) 
    		{
				DeviceHelper.log("ElexPurchase.Init Fail, call elex.init");
				
				String strKeyForElexPay = DeviceHelper.getMetaData("ELEX_PAY");
				
				DeviceHelper.log("ElexKey:"+strKeyForElexPay);

				// Each retry re-reads the key and registers theInstance again, so initialization
				// repeats until it succeeds or the SDK returns code 104.
				PayCore.init(BattleAlert2.getInstance(), strKeyForElexPay, theInstance);
			}
    		else
    		{
    			DeviceHelper.log("ElexPurchase.Init Fail");
    		}
    	}
    }

	public static final void handleChannelMsg(int what,Bundle data)
	{
		if (what == 100)
		{
			init();
		}
		else if (what == 105)
		{
			String strPid = data.getString("msg1");
			String strExtInfo = data.getString("msg2");
			String strAmount = data.getString("msg3");
			String strMoney = data.getString("msg4");
			// msg3 and msg4 must be decimal integers; a missing or non-numeric value throws
			// NumberFormatException out of this method before pay is reached.
			int nAmount = Integer.parseInt(strAmount,10);
			int nMoney = Integer.parseInt(strMoney,10);
					
			pay(strPid, nAmount, strExtInfo, nMoney);
		}
	}
	
	/**
	 * Implemented in native code; receives every tag/message pair produced by callC.
	 */
	public static native void onElexStatus(String strTag,String strMsg);
}
