package com.calrolin.android.utils;

public class HtmlMaker {

	private String begin = null;
	private String end = null;
	private StringBuffer sb = null;

	/**
	 * begin is a bare tag name: "div" gives "<div>" and "</div>".
	 */
	public HtmlMaker(String begin) {
		this.begin = "<" + begin + ">";
		this.end = "</" + begin + ">";
		sb = new StringBuffer();
		sb.append(this.begin);
	}

	public void addContent(String data) {
		sb.append(data);
	}

	public void addHtml(HtmlMaker h) {
		sb.append(h.toString());
	}

	@Override
	public String toString() {
		// The closing tag is appended once, so toString can be called repeatedly.
		if (!sb.toString().endsWith(end)) {
			sb.append(end);
		}
		return sb.toString();
	}

}
