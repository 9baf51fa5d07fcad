/*
 * Fragment page for the userinit.sh script on external storage. It shows the script's text, stores
 * whether the script runs at boot, and offers a dialog to edit or test it. The overridden hooks
 * connect the checkbox and text view, load the flag and file contents, and save the flag back to
 * the preferences. The file is read again whenever the page becomes visible.
 */
package com.CalleLio.Inteks.org;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.Elvazo.Inteks.org.myLogger;

import java.io.File;

public class UserInit extends myBaseFragment implements android.view.View.OnClickListener
{
	private CheckBox checkExecuteUserinitAtBoot;
	private TextView textUserInit;

	@Override
	protected void ConnectUiControls()
	{
		checkExecuteUserinitAtBoot = (CheckBox)settingsLayout.findViewById(R.id.CheckExecuteUserinit);
		textUserInit = (TextView)settingsLayout.findViewById(R.id.textUserInitInhalt);
	}

	@Override
	protected int GetLayoutId() { return R.layout.userinit_layout; }

	@Override
	protected void LoadSettings()
	{
		checkExecuteUserinitAtBoot.setChecked(ini.getExecuteUserInit(prefs));
		// Both this view and the edit handler build the same path from the external sdcard root,
		// so they always refer to one file.
		String instFile = rootShell.getExternalSdcard() + "/userinit.sh";
		if(rootShell.FileExists(instFile))
		{
			// The file is read through the root shell, not through java.io.
			textUserInit.setText(rootShell.Cat(instFile));
		}
		else
		{
			// A placeholder is shown instead of empty text, so a missing file is not mistaken for
			// an empty one.
			textUserInit.setText("<<no file>>");
		}
	}

	@Override
	protected void SaveSettings()
	{
		ini.writeExecuteUserInit(prefs, checkExecuteUserinitAtBoot.isChecked());
	}

	@Override
	protected void SetListener()
	{
		Button testUserinit = (Button)settingsLayout.findViewById(R.id.btnTestUserinit);
		testUserinit.setOnClickListener(this);
	}

	@Override
	void onBecomeVisible()
	{
		// Reloading on every visit shows changes made in the external editor after returning from
		// it.
		LoadSettings();
	}

	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.btnTestUserinit)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(parent);
			builder.setMessage("Test Userinit?");
			builder.setCancelable(true);
			builder.setNegativeButton("Edit", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					String filename = rootShell.getExternalSdcard() + "/userinit.sh";
					File script = new File (filename);
					// A missing script is first created with only a shebang line, so the editor
					// opens an existing file.
					if(!script.exists())
						rootShell.sEcho("'#!/system/bin/sh'", filename);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse("file://" + filename),
							"text/plain");
					try
					{
						// If no installed app handles text/plain, startActivity throws; the error
						// is logged and the dialog simply closes.
						startActivity(intent);
					} 
					catch (Exception ex)
					{
						myLogger.LogErr("editScript", ex);
					}					
				}});
			builder.setPositiveButton("Test", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Runs the saved script through the root shell, whatever the boot checkbox
					// says.
					rootShell.RunUserInit();
				}});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
}
