/*
 * Lets the user edit up to five voltage/frequency steps (a VSel value and a MHz value each) and
 * store them in shared preferences, then asks BackgroundService to apply them. It also launches an
 * external stability test app with the CPU max scaling frequency capped at a chosen step. onCreate
 * builds the static milestone helper, and LoadSettings builds one row of two numeric edits per
 * step that milestone reports. The static fields stabMs, orgMaxFreq and mstone outlive a fragment
 * instance, so onResume can restore the earlier max frequency when the test app returns, and
 * ApplySavedVoltages works once any onCreate has set mstone.
 */
package com.CalleLio.Inteks.org;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.Elvazo.Inteks.org.myLogger;
import com.Elvazo.Inteks.org.root;

public class EditMpuOpps extends myBaseFragment implements View.OnClickListener {

	Spinner stabTestSpinner;
	private Button ApplyButton;
	private Button StabilityTestButton;
	private TextView StabTestResult;
	ArrayAdapter<CharSequence> spinnerAdapter;
	// start time of a running stability test, 0 if none
	private static long	stabMs;
	/**
	 * Max scaling frequency read just before the stability test started; onResume writes it back
	 * only if it is positive.
	 */
	private static int orgMaxFreq;
	/**
	 * Used by the static ApplySavedVoltages; null until onCreate runs, and each later onCreate
	 * replaces it.
	 */
	private static milestone mstone;
	CheckBox applyAtBootCheck;
	/**
	 * The three arrays are indexed by zero-based step and sized 5; CreateVselLin fills them only
	 * up to milestone's VselCount.
	 */
	EditText[] mhzEdits = new EditText[5];
	EditText[] voltageEdits = new EditText[5];
	LinearLayout[] vselRows = new LinearLayout[5];

	
	/**
	 * Fallback texts for step i when no 'VselM'+i or 'Mhz'+i preference is stored; entries pair by
	 * index, so step 0 shows 33 at 300 MHz.
	 */
	String[] defaultVoltages = new String[] { "33" , "48", "58", "68", "72"};
	String[] defaultFreqs = new String[] { "300" , "600", "800", "1000", "1200"};
	
	/**
	 * Does nothing while mstone is null. The highest step (index vselCount-1) is written first as
	 * the max vsel and, if its MHz is also stored, as the max rate with "000" appended, so "1200"
	 * becomes "1200000". After that, every step goes through SetVsel.
	 */
	public static void ApplySavedVoltages(SharedPreferences prefs)
	{
		if (mstone != null)
		{
			int vselCount = mstone.GetVselCount();
			
			String vselStr = prefs.getString("VselM" + (vselCount-1), "");
			String mhzStr = prefs.getString("Mhz" + (vselCount-1), "");
			if (!"".equals(vselStr))
			{
				mstone.set_max_vsel(vselStr);
				if (!"".equals(mhzStr))
					mstone.set_max_rate(mhzStr + "000");
			}
			
			for (int i = 0; i < vselCount; i++ )
			{
				SetVsel(prefs, i);
			}
		}		
	}
	
	/**
	 * Numeric-only edit, 150 pixels wide, used for both the VSel field and the MHz field of a row.
	 */
	private EditText CreateVSelEdit()
	{
		EditText ed = new EditText(parent);
		ed.setInputType(InputType.TYPE_CLASS_NUMBER);
		ed.setWidth(150);
		
		return ed;
	}
	
	/**
	 * Builds row i as voltage edit, label 'VSel<i+1> @', MHz edit, label 'MHz'; i is zero-based,
	 * so row 0 reads 'VSel1 @'.
	 */
	private void CreateVselLin(int i)
	{
		
		vselRows[i] = new LinearLayout(parent);
		voltageEdits[i] = CreateVSelEdit();
		mhzEdits[i] = CreateVSelEdit();
		
		vselRows[i].addView(voltageEdits[i]);
		vselRows[i].addView(CreateVselText("VSel" + (i+1) + " @" ));
		vselRows[i].addView(mhzEdits[i]);
		vselRows[i].addView(CreateVselText("MHz"));
	}
	
	private TextView CreateVselText(String txt)
	{
		TextView txtView = new TextView(parent);
		txtView.setText(txt);
		txtView.setTextSize(18);
		return txtView;
	}
	
	/**
	 * Passes the step to milestone only when both its VSel and MHz preferences are non-empty, so a
	 * half-filled step is skipped.
	 */
	private static void SetVsel(SharedPreferences prefs, int index)
	{
		String vsel = prefs.getString("VselM" + index, "");
		String Mhz = prefs.getString("Mhz" + index, "");
		
		if (!"".equals(vsel) && !"".equals(Mhz))
		{
			mstone.set_mpu_opps(index, Mhz, vsel);
		}
	}
	
	/**
	 * With N>0 steps, the layout's old views are replaced by N rows, and the spinner gets N
	 * entries with the last one selected, so by default the test caps at the highest step. With
	 * zero steps the spinner holds a single 'Test' entry and no rows are built.
	 */
	private void initVSelControls()
	{
		int vselCount = mstone.GetVselCount();
		
		spinnerAdapter = new ArrayAdapter<CharSequence>(parent,	android.R.layout.simple_spinner_item);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stabTestSpinner.setAdapter(spinnerAdapter);

		LinearLayout linLay = (LinearLayout) settingsLayout
				.findViewById(R.id.LinearLayout01);
				
		
		
		if (vselCount > 0)
		{
			linLay.removeAllViews();
		
			for (int i = 0; i < vselCount; i++)
			{
				CreateVselLin(i);
				linLay.addView(vselRows[i]);
				spinnerAdapter.add("Run Stabilitytest VSel" + (i+1));
			}
			stabTestSpinner.setSelection(vselCount-1);
		}
		else
			spinnerAdapter.add("Test");			
		
		// Shows the stored values, or the defaults of the same index when a key is absent.
		for (int i = 0; i < vselCount; i++)
		{
			String vsel = prefs.getString("VselM" + i, defaultVoltages[i]);
			String Mhz = prefs.getString("Mhz" + i, defaultFreqs[i]);

			voltageEdits[i].setText(vsel);
			mhzEdits[i].setText(Mhz);
		}
	}
	
	/**
	 * Writes each displayed step to the same 'VselM'+i and 'Mhz'+i keys that ApplySavedVoltages
	 * and SetVsel read. It commits synchronously, so the values are stored before
	 * BackgroundService is started with ApplyVoltagesNow.
	 */
	private void saveVoltageSettings()
	{
		SharedPreferences.Editor editor = prefs.edit();
		
		int vselCount = mstone.GetVselCount();

		for (int i = 0; i < vselCount; i++)
		{	
			String vsel = voltageEdits[i].getText().toString();
			String Mhz = mhzEdits[i].getText().toString();
			
			editor.putString("VselM" + i, vsel);
			editor.putString("Mhz" + i, Mhz);
		}

		editor.commit();

		Intent bIntent = new Intent(parent, BackgroundService.class);

		bIntent.putExtra(ini.ApplyVoltagesNow, true);
		parent.startService(bIntent);
	}
	
	@Override
	protected void ConnectUiControls() {
		ApplyButton = (Button) settingsLayout
				.findViewById(R.id.ButtonApply);
		applyAtBootCheck = (CheckBox) settingsLayout.findViewById(R.id.checkApplyAtBoot);
		StabilityTestButton = (Button) settingsLayout.findViewById(R.id.ButtonStabilityTest);
		stabTestSpinner = (Spinner) settingsLayout.findViewById(R.id.SpinnerStabTest);
		StabTestResult = (TextView) settingsLayout.findViewById(R.id.textViewstabtestresult);		
		StabTestResult.setText("Values marked as 'SAVE' after 10sec.");
	}

	@Override
	protected int GetLayoutId() {
		return R.layout.editmopsel;
	}

	@Override
	protected void LoadSettings() {
		initVSelControls();
		applyAtBootCheck.setChecked(ini.getBootApplyVoltages(prefs));		
	}

	/**
	 * Only the apply-at-boot flag is saved here; step values are saved only through the Apply
	 * button.
	 */
	@Override
	protected void SaveSettings() {
		ini.writeBootApplyVoltages(prefs, applyAtBootCheck.isChecked());
	}

	@Override
	protected void SetListener() {
		ApplyButton
				.setOnClickListener(this);
		StabilityTestButton.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		if (v == StabilityTestButton)
 	    {
 	    	runStabilityTest();
 	    }
 	    else if (v == ApplyButton)
 	    {
 	    	saveVoltageSettings();
 	    }		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A new milestone, with a root helper bound to the activity, replaces the static one on
		// each creation.
		mstone = new milestone(new root(getActivity()));
		myLogger.LogInfo("EditMpuOpps onCreate");		
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// cancel voltage notifications
		NotificationManager notificationManager = (NotificationManager) parent
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(BackgroundService.VoltageNotification);		
		
		// back from a stability test: show its run time and restore the max frequency
		if (stabMs > 0)
		{
			// Whole seconds since the test started, split for display; 125 s shows '2min 5sec'.
			long stabTime = (System.currentTimeMillis() - stabMs) / 1000;
			long minutes = stabTime / 60;
			long secondes = stabTime % 60;
			StabTestResult.setText("Stabilitytest runs " + minutes + "min "
					+ secondes + "sec");

			if (orgMaxFreq > 0)
				rootShell.sEcho(orgMaxFreq + "",
						"/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");
			// Reset so that a later resume without a new test neither reports a time nor rewrites
			// the frequency.
			stabMs = 0;
		}
	}

	/**
	 * Opens a market search when the test app's versionCode is below 4 (on SDK above 7) or it has
	 * no launch intent. Otherwise it saves the current max frequency, caps scaling_max_freq,
	 * launches the app and records the start time for onResume.
	 */
	public void runStabilityTest() {
		PackageManager pm = parent.getPackageManager();
		String pkgName = "com.into.stability";
		Intent launchIntent = pm.getLaunchIntentForPackage(pkgName);

		try {
			if ((Build.VERSION.SDK_INT > 7)
					&& (pm.getPackageInfo(pkgName, 0).versionCode < 4)) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri
						.parse("market://search?q=pname:com.into.stability"));
				startActivity(intent);
				return;
			}
		} catch (PackageManager.NameNotFoundException e) {}

		if (launchIntent == null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri
					.parse("market://search?q=pname:com.into.stability"));
			startActivity(intent);
		} else {
			orgMaxFreq = rootShell.getCurrentMaxScalingFreq();

			// limit the max frequency to the selected step while the test runs
			int spinnerValue = (int) stabTestSpinner.getSelectedItemId();
			// Spinner entry i matches step VSel i+1, and its id is used directly as an index into
			// the available frequencies; selecting 'VSel5' (id 4) picks the fifth available
			// frequency.
			String stabTestScalingFreq = rootShell.GetAviableFreqI()[spinnerValue]
					+ "" ;
						
			rootShell.sEcho(stabTestScalingFreq,
							 "/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");

			try {
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(launchIntent);
			} catch (Exception ex) { }

			// Recorded even if starting the activity threw, since that exception is ignored.
			stabMs = System.currentTimeMillis();
		}
	}
}
