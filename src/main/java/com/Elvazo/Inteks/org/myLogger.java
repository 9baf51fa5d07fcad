/*
 * Static logging helpers that trim each message, split it into lines and log each line under a tag
 * taken from the call stack. Tag() also records each distinct tag in allTags, which DumpSender
 * reads to filter logcat, so a tag shows up in dumps only after something has logged under it.
 */
package com.Elvazo.Inteks.org;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

public class myLogger {
	public myLogger(Context c) {}

	static String lastTag = "";
	public static CopyOnWriteArrayList<String> allTags = new CopyOnWriteArrayList<String>();
	
	public static boolean LogErr(String msg) {
		msg=msg.trim();
		for (String toks : msg.split("\n")) {
			Log.e(Tag(), toks);
		}
		// Always returns false.
		return false;
	}

	public static boolean LogErr(String msg, Throwable e) {
		return LogErr(msg+ "\n"+e.getMessage() + "\n" + Log.getStackTraceString(e));
	}

	public static void LogInfo(String msg) {
		// Concatenation turns a null message into "null" before trim.
		msg = "" + msg;
		msg=msg.trim();
		for (String toks : msg.split("\n")) {
			Log.i(Tag(), toks);
		}
	}

	public static String Tag() {
		String TAG = "";
		try {
			StackTraceElement[] elements = Thread.currentThread().getStackTrace();
			for (int i = 0; i < elements.length; i++) {
				StackTraceElement s = elements[i];
				// getStackTrace lists the newest frame first, so the frame just before the first
				// android.* frame is the app code nearest to the framework; the class part is then
				// cut, e.g. a.b.C gives a.b.
				if (s.getClassName().startsWith("android."))
				{
					TAG = elements[i-1].getClassName();
					break;
				}
			}
			int idx = TAG.lastIndexOf(".");
			if (idx>0)
				TAG = TAG.substring(0,idx);
			
		} catch (Exception e) {
			Log.e("sutool", "myLogger:cant get classname!!!");
		}
		if (TAG.length()>0) lastTag =TAG;
		else lastTag = "sutool";
		// addIfAbsent keeps allTags free of duplicates, and the copy-on-write list can be iterated
		// while other threads add tags.
		allTags.addIfAbsent(lastTag);
		return lastTag;
	}

	public static void LogInfo(String msg, Throwable e) {
		msg = "" + msg;
		msg=msg+ "\n"+e.getMessage() + "\n" + Log.getStackTraceString(e);
		msg=msg.trim();
		for (String toks : msg.split("\n")) {	
			Log.i(Tag(), toks);
		}
	}
}
