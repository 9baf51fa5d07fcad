/*
 * Checks for root access before the rest of the app starts. onCreate builds the root helper and
 * calls startRootCheck, which runs StartRootShell on an AsyncTask while a cancelable wait dialog
 * is shown. The result comes back on the main thread through myAsyncTaskReadyListener. OK launches
 * the main app and closes this activity. Any other result, or a cancel, shows a dialog whose Retry
 * checks again and whose Ok launches the main app without root.
 */
package com.CalleLio.Inteks.org;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.Elvazo.Inteks.org.root;
import com.Elvazo.Inteks.org.su;

public class RootCheck extends Activity
{
	/**
	 * The task of the check now running; it is replaced on each retry and cancelled through
	 * cancelRootCheck.
	 */
	atask rootTask;
	root rootHelper;
	public static int CantGetRootNotifyId = 932;

	public interface myAsyncTaskReadyListener
	{
		public void myAsyncTaskReady(su.r00t result);
	}

	private DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){

		@Override
		public void onCancel(DialogInterface dialog)
		{
			cancelRootCheck();

		}};

	private DialogInterface.OnClickListener retrylistener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			rootHelper.clearRootAccessOK();
			startRootCheck();
		}
	}
	;
	private DialogInterface.OnClickListener norootlistener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			startMainApp();
		}
	}
	;

	class atask extends AsyncTask<Object, Void, Void>
	{
		/**
		 * Written on the worker thread and read in onPostExecute, which AsyncTask runs on the main
		 * thread after doInBackground returns.
		 */
		su.r00t rootState = su.r00t.NotChecked;
		public myAsyncTaskReadyListener listener;

		@Override
		protected Void doInBackground(Object... params)
		{
			rootState = rootHelper.StartRootShell();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			listener.myAsyncTaskReady(rootState);
		}
	}

	void startRootCheck()
	{
		rootTask = new atask();
		rootTask.listener = new myAsyncTaskReadyListener()
		{
			@Override
			public void myAsyncTaskReady(su.r00t result)
			{
				progress.dismiss();
				if (result == su.r00t.OK)
				{
					startMainApp();
					finish();
				}
				else
				{
					showRootDenied();
				}
			}
		};
		// The task starts before progress is assigned, yet onPostExecute runs on the main thread,
		// which is busy in this method, so the listener cannot dismiss progress before it exists.
		rootTask.execute();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("try to get root access,\nplease wait...");
		builder.setOnCancelListener(onCancelListener);
		progress = builder.create();
		progress.show();
	}

	private AlertDialog progress;

	void cancelRootCheck()
	{
		progress.dismiss();
		// A cancelled AsyncTask skips onPostExecute, so the listener neither dismisses again nor
		// shows a second denial dialog.
		rootTask.cancel(true);
		showRootDenied();
	}

	void showRootDenied()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				"Cannot Get ***Root*** Access !!!\n\n" +
						"Your phone has to be ROOTED for this to work and you have to grant superuser accessrights!\n\n" +
						"If you dont know how to root your phone please visit\n\n" +
						"forum.xda-developers.com\n\n" +
				"for info.");
		builder.setNegativeButton("Ok", norootlistener);
		builder.setPositiveButton("Retry", retrylistener);
		alert = builder.create();
		alert.show();
	}

	void startMainApp()
	{
		// A "nomainapp" extra asks for the check alone, with no activity launched after it.
		if (!getIntent().hasExtra("nomainapp"))
		{
			Intent mainApp = new Intent(this, donation.class);
			PackageManager pm = getPackageManager();
			try
			{
				// The target's name comes from this package's "mainapp" meta-data and is handed on
				// as an extra; if the lookup fails, the activity starts without it.
				ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				mainApp.putExtra("mainapp", ai.metaData.getString("mainapp"));
			} catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
			startActivity(mainApp);
		}
	}
	
	private AlertDialog alert;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		NotificationManager NM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		NM.cancel(CantGetRootNotifyId);
		
		// The helper must exist before startRootCheck, since doInBackground and the Retry button
		// use it.
		rootHelper = new root(this);
		startRootCheck();
	}
}
