package com.calrolin.android.utils;

public class JSmake {

	private final static String LINE = ";";
	private final static String BEGIN = "<script type=\"text/javascript\">";
	private final static String END = "</script>";

	private StringBuffer sb = null;

	/**
	 * addJS appends raw text with no separator, so each snippet must end with its own semicolon.
	 */
	public JSmake() {
		sb = new StringBuffer();
		sb.append(BEGIN);
	}

	public JSmake addJS(String js) {
		sb.append(js);
		return this;
	}

	@Override
	public String toString() {
		// The closing tag is added to the result, not kept, so more script may follow and
		// repeated toString calls are stable.
		return sb.toString() + END;
	}

}
