/*
 * The game implements this to receive Payelex results. Every method returns a boolean, and
 * onFailed may receive a null order, as when a Google Play sale cannot start.
 */
package com.calrolin.payment.v3.android;

import com.calrolin.payment.v3.model.ErrorMsg;
import com.calrolin.payment.v3.model.Order;

/**
 * What the game hears from Payelex: the init result (100 or 101), and each order's outcome.
 */
public interface CallbackGame {

	public boolean onInit(int status, ErrorMsg msg);

	public boolean onSuccess(Order order);

	public boolean onPending(Order order);

	public boolean onFailed(Order order, ErrorMsg msg);

	public boolean onCancelled();
}
