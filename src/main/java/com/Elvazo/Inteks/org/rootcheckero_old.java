/*
 * Checks whether su grants root and can bring a running superuser manager app to the front.
 * canGetRootAccess runs "id" through the su class, redirecting its output to a marker file under
 * the app's files folder, and treats the file's existence as success. canGetRootAccess_ instead
 * starts su directly, echoes a key and polls su's output and error streams. showSuperUser inspects
 * the top task and the running processes, and switchTo launches the matching package.
 */
package com.Elvazo.Inteks.org;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.List;

public class rootcheckero_old {
    static void sleepMillis(long millis) {
    	// An interrupted sleep just returns early.
    	try {
			Thread.sleep(millis);
		} catch (Exception e) {}
    }
    
    // true while the process is still running (exitValue throws until it ends)
    static boolean isRunning(Process proc) {
    	boolean running = false;
    	// A null process counts as not running.
    	if (proc!=null) {
    		try {
				proc.exitValue(); 
			} catch (Exception e) {
				running = true;
			}
    	}
    	return running;
    }
    
	public static boolean canGetRootAccess(Context context) {
		try{
			String ok_file = context.getFilesDir()+"/rootok.txt";
			File f = new File(ok_file);
			// Deleting the old marker first means only a file written by this run counts as
			// success.
			if (f.exists()) f.delete();
			su shell = new su("su");
			String cmd = "id > '"+ ok_file + "'";
			shell.exec(cmd,20, 15);
			f = new File(ok_file);
			return f.exists();
		} catch (Exception e)
		{
			// Any exception is printed and treated as no root access.
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * isRunning is true while su is still running. If su has ended after 200 ms, this logs one
	 * error line and returns false.
	 */
	public static boolean canGetRootAccess_(Context context) {
		ProcessBuilder pb = new ProcessBuilder("su");
		Process proc = null;
		try {
			// After the 200 ms pause, an su that exited at once is seen as ended by the check
			// below.
			proc = pb.start();sleepMillis(200);
		} catch (Exception e) {
			Log.e("sutool","Start su Process:" + e.getMessage());
		}
		if (proc==null) return false;
		if (!isRunning(proc)) {
			String errstr="";
			try {
				DataInputStream errorstream = new DataInputStream(proc.getErrorStream());
				if (errorstream.available()>0) errstr=errorstream.readLine();
				errorstream.close();
			} catch (Exception e) {errstr+=e.getMessage();}
			
			Log.e("sutool","rootchecker su closed errorstream->"+errstr);
			return false;
		}

		if (isRunning(proc)) {
			DataOutputStream stdin = null;
			String key=  "rootAccess";
			// The start time bounds the polling loop below to 15000 ms.
			long starttime = SystemClock.elapsedRealtime();
			try {
				stdin = new DataOutputStream(proc.getOutputStream());
				stdin.writeBytes("echo '"+key+"'"+"\n");
				stdin.flush();
			 } catch (Exception e) {
			 }
			 DataInputStream stdout = new DataInputStream(proc.getInputStream());
			 DataInputStream stderr = new DataInputStream(proc.getErrorStream());
			 String readBytes_out = checkStream(stdout).trim();
			 String readBytes_err = checkStream(stderr).trim();
			 long passed = 0;
			 // Polls every 200 ms until output or error text arrives, su exits, or 15 seconds
			 // pass.
			 while (isRunning(proc) && readBytes_out.length()==0 && readBytes_err.length()==0 && passed<15000)
			 {
				 sleepMillis(200);
				 readBytes_out = readBytes_out+checkStream(stdout).trim();
				 readBytes_err = readBytes_err+checkStream(stderr).trim();
				 passed= SystemClock.elapsedRealtime() - starttime;
			 }
			 // the answer is read: end su and close its streams
			 proc.destroy();
			 // Any error text means failure, even if the key was also printed.
			 if (readBytes_err.length() > 0) {
				 Log.e("sutool","rootaccessprob->"+readBytes_err);
				 return false;
			 }
			 if (readBytes_out.contains(key)) return true;
		}
		return false;
	}
	
	/**
	 * Reads only what is already available. Text with at most one non-blank character is dropped
	 * and the empty string is returned, as it is on any read error.
	 */
	private static String checkStream(DataInputStream stream) {
		try {
			String readBytes_out = "";
			while (stream.available() > 0) { // Read the stream
				readBytes_out += stream.readLine() + "\n";
			}
			if (readBytes_out.replace("\n", "").trim().length()>1) return readBytes_out;
		} catch (Exception e){}
		return "";
	}
	
	public static void showSuperUser(Context context) {
		boolean isTop = false;
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Only the top task is checked; if its top activity belongs to either superuser package,
	    // nothing is done.
	    List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
	    ComponentName componentInfo = taskInfo.get(0).topActivity;
	    String name = componentInfo.getPackageName();
	    isTop = name.compareToIgnoreCase("com.noshufou.android.su") == 0 || name.compareToIgnoreCase("eu.chainfire.supersu")==0 ;
	    if (isTop) {
	    	return;
	    }
	    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
	    // Otherwise the first running process whose package list holds either package is brought
	    // forward, and the scan stops.
	    for(int i = 0; i < procInfos.size(); i++)
	    {
	        for (String pkgName : procInfos.get(i).pkgList) {
	        	if (pkgName.compareToIgnoreCase("com.noshufou.android.su") == 0)
	        	{
	        		switchTo(context,pkgName);
	        		return;
	        	} else
	        		if (pkgName.compareToIgnoreCase("eu.chainfire.supersu") == 0) {
	            		switchTo(context,pkgName);
	            		return;
	        		}
	        }
	    }
	}

	private static void switchTo(Context context,String name) {
		Intent i = context.getPackageManager().getLaunchIntentForPackage(name);
		// A package with no launch intent is ignored.
		if (i == null) return;
		// REORDER_TO_FRONT brings an existing activity of that package forward rather than
		// starting a new one; a failure to start is only logged.
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		try {
			context.startActivity(i); 
		} catch (Exception e) {
			Log.e("sutool","FLAG_ACTIVITY_REORDER_TO_FRONT"+e.getMessage());
		}
	}
}
