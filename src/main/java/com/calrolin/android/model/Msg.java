/*
 * Pairs a result code with a message. A Msg built with no arguments reports success, and isSuccess
 * checks only the code, so any message with code 100 counts as success.
 */
package com.calrolin.android.model;

/**
 * The outcome of an SDK step: code 100 is success, any other code a failure with its message.
 */
public class Msg {
	public static final int SUCCESS = 100;

	private int code = SUCCESS;
	private String msg = "Success";

	public Msg() {
	}

	public Msg(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public boolean isSuccess() {
		return code == SUCCESS;
	}
}
