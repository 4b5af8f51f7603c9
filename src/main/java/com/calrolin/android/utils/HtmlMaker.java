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
		// The closing tag is added to the result, not kept, so content may follow and toString
		// can be called repeatedly.
		return sb.toString() + end;
	}

}
