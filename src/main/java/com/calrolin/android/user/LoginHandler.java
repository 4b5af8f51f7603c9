/*
 * Adapts the UserCore callback. onFinish reads UserCore's login state at the moment it is called
 * and passes getLoginUser with Success, or whatever getLoginUser returns with Failed when no one
 * is logged in.
 */
package com.calrolin.android.user;

import com.calrolin.android.model.User;

/**
 * Hears how a login by token ended: the user UserCore saved, or a failure.
 */
public abstract class LoginHandler implements UserCore.UserSelfFbLoginCallback {

	public enum Status {
		Success, Failed
	}

	public abstract void onUserLogin(User user, Status status);

	@Override
	public void onFinish() {
		onUserLogin(UserCore.getLoginUser(), UserCore.isLogin() ? Status.Success : Status.Failed);
	}
}
