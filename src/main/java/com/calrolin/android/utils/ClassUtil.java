/*
 * Looks up resources by name at run time through Resources.getIdentifier against the app's own
 * package, and builds text from them. The typed getters only fix the resource type; the string
 * getter returns "" when the name has no match, and the styled variants pass that text through
 * Html.fromHtml inside a tag.
 */
package com.calrolin.android.utils;

import android.content.Context;
import android.text.Html;

public class ClassUtil {
	public static int getIDfromR(Context c, String className, String fieldName) {
		return c.getResources().getIdentifier(fieldName, className,
				c.getPackageName());
	}

	public static int getID(Context c, String fieldName) {
		return getIDfromR(c, "id", fieldName);
	}

	public static int getLayout(Context c, String fieldName) {
		return getIDfromR(c, "layout", fieldName);
	}

	public static int getDrawable(Context c, String fieldName) {
		return getIDfromR(c, "drawable", fieldName);
	}
	
	public static String getResourceString(Context c,String name){
		// getIdentifier gives 0 when no resource matches, so the id > 0 test keeps an unknown name
		// from reaching getString.
		int id=getIDfromR(c,"string",name);
		String re="";
		if(id>0){
			re=c.getResources().getString(id);
		}
		return re;
	}
	
	public static CharSequence getResourceStringUnderline(Context c,String name){
		return Html.fromHtml("<u>"+getResourceString(c, name)+"</u>");
	}
	
	public static CharSequence getResourceStringBlack(Context c,String name){
		return getResourceStringColor(c, name, "#000000");
	}
	
	public static CharSequence getResourceStringColor(Context c,String name,String color){
		return Html.fromHtml("<font color="+color+">"+getResourceString(c, name)+"<font>");
	}
	
	public static int getResourceColor(Context c,String name){
		int id=getIDfromR(c, "color", name);
		return c.getResources().getColor(id);
	}
}
