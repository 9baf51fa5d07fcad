/*
 * Decides at launch whether to ask for a donation. It either hands control back to the caller, or
 * shows a wait dialog and, after a delay, a donate/not-now dialog. onCreate gets the first-run
 * time from a marker file on external storage, or else from the "inst" preference. It does not ask
 * in the first seven days, within thirty days of a recorded check for this device ID, or within
 * ASK_INTERVAL_MS of the last ask. Otherwise it looks up the key package: if missing it shows the
 * plea, if its versionCode is below 37 it shows an update prompt, and otherwise it starts that
 * package's checker, whose result onActivityResult handles. Methods share the static preferences,
 * theQuestion and the two dialogs.
 */
package com.CalleLio.Inteks.org;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;

import com.Elvazo.Inteks.org.myLogger;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class donation extends Activity { 

	/**
	 * Assigned in onCreate; every other method that uses it assumes onCreate has already run.
	 */
	private static SharedPreferences preferences;

	private AlertDialog askForDonationDialog;
	/**
	 * 15 * 60 * 1000 = 900000 ms, the minimum gap between asks, measured against the "lastask"
	 * preference.
	 */
	static long ASK_INTERVAL_MS =15 * 60 * 1000;//MIN*Sec*Millisec

	private ProgressDialog showWaitingDialog;
	/**
	 * One-shot timer that runs DonationTask, which swaps the wait dialog for the question dialog.
	 */
	private Timer timerDerDenWartenDialogBeendet;
	/**
	 * The "no" path kills the key package's background processes, then goes back to the caller.
	 */
	private DialogInterface.OnClickListener nothankslistener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			dialog.dismiss();
			 killkey();
		     returnToCaller();
		}

	};
	/**
	 * Opens the store page for the key package and finishes without restarting the caller's
	 * activity.
	 */
	private DialogInterface.OnClickListener donatelistener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			
		    Intent myIntent = new Intent(Intent.ACTION_VIEW);
		    myIntent .setData(Uri.parse("market://details?id=com.SetVsel2.Inteks.org"));
		    startActivity(myIntent);
			killkey();
			finish();
		}
	};
	
	// the mount state is checked, but storage is always treated as available
	public static boolean SdCardMounted() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		}
		return true;
	}


	/**
	 * Defaults to myLogger.Tag(). With a "mainapp" extra, it drops the last dotted segment, so
	 * "a.b.Main" gives "a.b"; a string whose only dot is at index 0 is kept whole. getInstallTime
	 * uses the result as the marker-file prefix.
	 */
	String getCallerPackage(){
		Intent iStarted=getIntent();
		String result=myLogger.Tag();
		if (iStarted.hasExtra("mainapp"))
		{
			result=iStarted.getStringExtra("mainapp");
			int ix=result.lastIndexOf(".");
			if (ix > 0)
			{
				result=result.substring(0, ix);
			}
		}	
		return result;
	}
	
	void startWaitDialog(String Text){
		// "lastask" is stamped when the wait dialog opens, so the ask interval counts from
		// display, not from the answer.
		long install = new Date().getTime(); 
		preferences.edit().putLong("lastask",install).commit();
		prepareWaitDialog(Text);
		showWaitingDialog.show();
       timerDerDenWartenDialogBeendet = new Timer();
       // The question dialog appears 9 * 1000 = 9000 ms after the wait dialog.
       timerDerDenWartenDialogBeendet.schedule(new DonationTask(),
    		   9 * 1000);
		
	}
	/**
	 * Message for the question dialog; onCreate and onActivityResult switch it to the update
	 * prompt before calling startWaitDialog.
	 */
	public  String theQuestion = "Support further development through a donation?";

	/**
	 * Returns the timestamp encoded in a marker file named "<caller package>.<millis>" in a
	 * directory on external storage, so "a.b.12345" yields 12345. If no marker exists, it creates
	 * one and returns 0. If the directory or file cannot be used, it falls back to the "inst"
	 * preference.
	 */
	long getInstallTime() {
		
		String GAccount=getCallerPackage();
		final String install = GAccount + ".";
		if (SdCardMounted()) {
			
			String auth = Environment.getExternalStorageDirectory().getAbsolutePath();
            File path = new File(auth + "/Android/data/com.google.android.install");
            path.mkdirs();
			if (path.isDirectory()) {
				String[] files = path.list(new FilenameFilter() {
					public boolean accept(File dir, String filename) {
						return filename.startsWith(install);
					}
				});
				if (files.length > 0) {
					// A suffix that is not numeric makes parseLong throw, and nothing here catches
					// it.
					long result = Long.parseLong(files[0].replace(install, ""));
					// A value of zero or below falls through to the preference fallback.
					if (result > 0)
						return result;
				} else {
					File InstallFile = new File(path.getAbsolutePath() + "/"
							+ install + new Date().getTime());
					try {
						// A false result (the file exists or could not be made) also falls through
						// to the preference fallback.
						if (InstallFile.createNewFile())//created ! last start
							return 0;
						// else die Datei konnte nicht angelegt werden
						// evtl. Rechteproblem
					} catch (IOException e) {
						myLogger.LogErr("get this date", e);
					}

				}
			}
		}
		long l = preferences.getLong("inst", 0);
		// The first fallback call stores the current time but still returns 0, so onCreate treats
		// this launch as a fresh install.
		if (l == 0) {
			long inst = new Date().getTime();
			preferences.edit().putLong("inst", inst).commit();
		}
		return l;
	}

	static String positiveLabels[] ={"With pleasure","Yes","I like to","Absolutely","Surely","Of Course"}; 
	static String negativeLabels[] ={"Not Now","Ask Later","No Thanks"};
	void showDonationDialog(String Text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Both labels are picked by uptime modulo the array length. Example: uptime 1003 gives
		// positive index 1003 % 6 = 1 ("Yes") and negative index 1003 % 3 = 1 ("Ask Later").
		final String positiveLabel=positiveLabels[(int) (SystemClock.uptimeMillis() % positiveLabels.length)];
		final String negativeLabel=negativeLabels[(int) (SystemClock.uptimeMillis() % negativeLabels.length)];
		builder.setMessage(Html.fromHtml(Text))
				.setCancelable(false);
		// An even uptime puts donate on the positive button; an odd one swaps the buttons. Each
		// listener stays with its own label.
		if  (SystemClock.uptimeMillis() %2 == 0)
			 builder.setNegativeButton(negativeLabel, nothankslistener)
		       .setPositiveButton(positiveLabel, donatelistener);			
		else
			 builder.setPositiveButton(negativeLabel, nothankslistener)
		       .setNegativeButton(positiveLabel, donatelistener);
		// Only builds the dialog; DonationTask shows it.
		askForDonationDialog = builder.create();
		
	}

	/**
	 * With a "mainapp" extra, it starts that class name inside this package. Without it, it sets
	 * RESULT_FIRST_USER for a caller that used startActivityForResult. Both paths finish this
	 * activity.
	 */
	void returnToCaller() {
		Intent iStarted=getIntent();

		if (iStarted.hasExtra("mainapp"))
		{
			String mainapp=iStarted.getStringExtra("mainapp");
			Intent toRun = new Intent();
			toRun.setClassName(this, mainapp);
			startActivity(toRun);
		}
		else setResult(RESULT_FIRST_USER);
		finish();
	}


	void prepareWaitDialog(String Text) {
		showWaitingDialog = new ProgressDialog(this);
		showWaitingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		showWaitingDialog.setMessage(Html.fromHtml(Text));
		showWaitingDialog.setCancelable(false);
	}
	public void killkey()
	{
		// Runs only above API level 7; any exception from the kill call is logged under "inteks"
		// and ignored.
		if (Build.VERSION.SDK_INT>7)
		{
		 ActivityManager activityManager = (ActivityManager) getSystemService( ACTIVITY_SERVICE );
         
	    try{
		 activityManager.killBackgroundProcesses("com.SetVsel2.Inteks.org");
		 activityManager.killBackgroundProcesses("com.SetVsel2.Inteks.org");
	    }catch(Exception e){
	    	Log.i("inteks",""+e.getMessage());
	    }
		}
	}
	 @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		 String DeviceID;
		 // Without a result intent, the ID becomes the literal text "null".
		 if (intent!=null)
	          DeviceID=intent.getStringExtra("deviceid");
		 else
			 DeviceID="null";
		 
	        super.onActivityResult(requestCode, resultCode, intent);
	        // RESULT_FIRST_USER from the checker counts as success. The current time is stored
	        // under the returned ID, which onCreate reads back as the donation time under the key
	        // "D" plus ANDROID_ID.
	        if (resultCode == RESULT_FIRST_USER) {
	        	if (DeviceID.length()>0)//no error
	        	{
	        		preferences.edit().putLong(DeviceID,new Date().getTime()).commit();
	        	}
	        	killkey();    
	        	returnToCaller();
	        }else{
	            Log.i("inteks","setvsel2 DeviceID:"+DeviceID + " resultcode:"+resultCode);
	    		theQuestion = "Check playstore for updates?";
	    		startWaitDialog("Your KEY is <b>out of date</b>. Please<br>check playstore for update.");
	    		killkey();
	        }
	    }
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String DeviceID = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// The "D" prefix forms the preference key read below as the donation time.
		DeviceID= "D"+DeviceID;
		preferences = getSharedPreferences("donation", MODE_PRIVATE);
		Date today = new Date();

		long firstlaunch = getInstallTime();
		double FirstAskLimit = 7;
		// dif is days left in the first week: firstlaunch - today + 7 days. Example: a first
		// launch 3 days ago gives -3 + 7 = 4 > 0, so there is no ask; one 10 days ago gives -3, so
		// the ask path runs.
		double dif = firstlaunch
				- (today.getTime() - ((long) (FirstAskLimit * 86400 * 1000)));
		dif /= 24 * 60 * 60 * 1000;// tage

		// firstlaunch 0 means the marker or preference was only just created.
		if (firstlaunch == 0 || dif > 0) { // created - no start or last start within
										// the first 7 days
			returnToCaller();
		} else {
			// With a debugger attached, both suppression checks are skipped, so the prompt appears
			// on every launch.
			if (!Debug.isDebuggerConnected()) {
				long lastask = preferences.getLong("lastask", 0);
				long donated = preferences.getLong(DeviceID, 0);
				// 30L keeps this in long arithmetic; 30 * 24 * 60 * 60 * 1000 = 2592000000 would
				// overflow an int.
				long mindonateddatetime = today.getTime() - (30L * 24 * 60 * 60 * 1000);
				if (donated > 0 && donated > mindonateddatetime) { // within the last 30 days
					returnToCaller();
					return;
				}
				if (lastask != 0 && today.getTime() - lastask < ASK_INTERVAL_MS) {
					returnToCaller();
					return;
				}
			}
			PackageManager pm = this.getPackageManager();
			PackageInfo ki=null;
			try {
				// Any exception, such as the package not being installed, leaves ki null.
				ki = pm.getPackageInfo("com.SetVsel2.Inteks.org", PackageManager.GET_ACTIVITIES);
			} catch (Exception e) {
			}
			if (ki == null) {
				startWaitDialog("<big>Please take a second and think about a "
						+ "<b>donation to support further development.</b><big>");

			} else {
				if (ki.versionCode < 37)
				{
					myLogger.LogErr("setvsel2 Version:"+ki.versionCode + " resultcode:-1");
		    		theQuestion = "Check playstore for updates?";
		    		startWaitDialog("Your KEY is <b>out of date</b>. Please<br>check playstore for update.");
				} else {			 
					Intent intent = new Intent();
	                intent.setClassName("com.SetVsel2.Inteks.org", "com.SetVsel2.Inteks.org.DChecker");
	                // The checker's result arrives in onActivityResult.
	                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
	                startActivityForResult(intent, 0);
				}
			}
		}
	}
	
	  /**
	   * Runs on the timer thread, so it hops to the UI thread before touching dialogs. It replaces
	   * the wait dialog with a question dialog built from the current theQuestion, then cancels
	   * the timer.
	   */
	  class DonationTask extends TimerTask
	  { 
	    public void run()  
	    { 
	    	runOnUiThread(new Runnable(){
				@Override
				public void run() {
					showWaitingDialog.hide();
		    		showWaitingDialog.dismiss();
		    		 showDonationDialog(theQuestion);
		    		askForDonationDialog.show();
		    		timerDerDenWartenDialogBeendet.cancel();
				}});

	    } 
	  }
	  int count=0;

}
