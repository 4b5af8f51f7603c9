/*
 * The game receives user-flow events through this interface. Failure methods get an ErrorMsg and
 * success methods get the resulting User; UserLoginPage calls the login, register and cancel
 * methods once its screens finish.
 */
package com.calrolin.payment.v3.android.user;

import com.calrolin.payment.v3.model.ErrorMsg;
import com.calrolin.payment.v3.model.User;

/**
 * What the game hears from Ulogin.
 */
public interface UserCallback {

	public void onInitFinish();

	public void onCheckUser(boolean check);

	public void onLoginSuccess(User user);

	public void onLoginFailed(ErrorMsg e);

	public void onLoginCancel();

	public void onRegisterSuccess(User user);

	public void onRegisterFailed(ErrorMsg e);

	public void onLogout(User user);

	public void onEditUserInfo(User u);

	public void onBindUser(User u);

	public void onBindCancel();
}
