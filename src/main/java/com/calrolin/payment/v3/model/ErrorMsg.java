/*
 * Carries an error as a string code, a message and an int type. Any of the three can be set by a
 * constructor or a setter, and unset values read as 0 for type and null for code and message.
 */
package com.calrolin.payment.v3.model;

/**
 * An error for the game: its code, its message and the kind of request that failed.
 */
public class ErrorMsg {
	private int type = 0;
	private String code = null;
	private String message = null;

	public ErrorMsg() {
	}

	public ErrorMsg(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public ErrorMsg(String code, String message, int type) {
		// Runs the two-argument constructor first, so the code and message are set before the
		// type.
		this(code, message);
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
