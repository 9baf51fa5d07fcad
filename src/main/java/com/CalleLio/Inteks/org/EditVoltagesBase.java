/*
 * Builds a screen with one row per frequency, each holding a number field, minus and plus buttons
 * and an MHz label, filled from saved Vsel<index> preferences or the voltage the root shell
 * reports. The subclass supplies the frequency table through getFrequencyTable, and row i matches
 * table entry i and key Vsel<i>. LoadSettings adds views to MainFrame and reads applyAtBootCheck,
 * so ConnectUiControls must run before it. Saving stores every field and starts BackgroundService
 * to apply them. The stability test caps scaling_max_freq and launches an external app, and
 * onResume later restores the cap through the static stabMs and orgMaxFreq.
 */
package com.CalleLio.Inteks.org;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.Elvazo.Inteks.org.myLogger;

public abstract class EditVoltagesBase extends myBaseFragment implements View.OnClickListener {
	/**
	 * These four arrays are parallel, indexed by frequency position and reallocated by
	 * RefreshVoltageTextBoxes; onClick uses minusButtons.length as the row count.
	 */
	Button[] minusButtons;
	Button[] plusButtons;
	EditText[] voltageEdits; // xxxx mVolt @ freq
	LinearLayout voltageContainer; // Containing all childs

	Spinner freqSpinner; // choose freq
	ArrayAdapter<CharSequence> adapter;

	TextView statusText; // status line and stability test runtime
	LinearLayout[] voltageRows;
	protected Button LoadCurrent;
	Button saveButton;
	Button allPlusButton;
	Button allMinusButton;
	Button startButton;
	CheckBox applyAtBootCheck;
	private LinearLayout MainFrame;
	int screenHeight, screenWidth;

	/**
	 * Start time of a launched stability test in milliseconds, where 0 means none is pending;
	 * being static, it outlives this fragment instance until onResume reads and clears it.
	 */
	public static long stabMs = 0;
	/**
	 * Max scaling frequency saved before a stability test so onResume can write it back; 0 means
	 * there is nothing to restore.
	 */
	protected static int orgMaxFreq = 0;

	private Button AddButton(String text, ViewGroup parent) {
		Button Control = new Button(this.parent);
		Control.setText(text);
		Control.setOnClickListener(this);
		parent.addView(Control);
		return Control;
	}

	private Button CreatePlusMinusButton(String text) {

		Button elemToAdd = new Button(this.parent);

		elemToAdd.setText("   " + text + "   ");
		elemToAdd.setOnClickListener(this);

		return elemToAdd;
	}

	private TextView CreateTextView(String text) {
		TextView elemToAdd = new TextView(this.parent);
		elemToAdd.setText(text);
		elemToAdd.setTextSize(16);
		return elemToAdd;
	}

	private EditText CreateVSelEdit() {
		EditText elemToAdd = new EditText(this.parent);
		elemToAdd.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Width is a fifth of the screen, so screenWidth must be set first; 480 px gives 96 px.
		elemToAdd.setWidth((int) (screenWidth * 0.20));
		return elemToAdd;
	}

	@Override
	protected void ConnectUiControls() {

		applyAtBootCheck = (CheckBox) settingsLayout.findViewById(R.id.checkApplyAtBoot);
		MainFrame = (LinearLayout) settingsLayout.findViewById(R.id.VoltagesLinearLayout);

	}

	/**
	 * Fills slot index of the four parallel arrays, so they must be allocated with a length
	 * greater than index. The label drops three digits only when the value has more than four, so
	 * "1200000" shows "1200 MHz" while "1000" stays "1000 MHz".
	 */
	protected void CreateVselLin(int index, String freq) {
		voltageRows[index] = new LinearLayout(this.parent);

		voltageEdits[index] = CreateVSelEdit();
		minusButtons[index] = CreatePlusMinusButton("-");
		minusButtons[index].setTag(index);
		plusButtons[index] = CreatePlusMinusButton("+");
		plusButtons[index].setTag(index);

		voltageRows[index].addView(voltageEdits[index]);
		voltageRows[index].addView(minusButtons[index]);
		voltageRows[index].addView(plusButtons[index]);
		voltageRows[index].addView(CreateTextView("mV @ "));
		if (freq.length() > 4) {
			// drop the last three digits (kHz to MHz)
			freq = freq.substring(0, freq.length() - 3);
		}
		voltageRows[index].addView(CreateTextView(freq + " MHz"));

	}

	@Override
	protected int GetLayoutId() {
		return R.layout.voltages;
	}

	@Override
	protected void LoadSettings() {
		screenHeight = this.parent.getWindowManager().getDefaultDisplay().getHeight();
		screenWidth = this.parent.getWindowManager().getDefaultDisplay().getWidth();
		// Four buttons share one row, and dividing by 4.1 rather than 4 leaves slack: 480 px gives
		// 117 px each.
		int buttonWidth = (int) (screenWidth / 4.1);

		// The scrolling list of voltage rows takes 65% of the screen height, leaving room for the
		// button rows below.
		TableRow.LayoutParams txtVoltageLayout = new TableRow.LayoutParams(screenWidth, (int) (screenHeight * 0.65));

		ScrollView mainScroll = new ScrollView(this.parent);

		voltageContainer = new LinearLayout(this.parent);

		mainScroll.setLayoutParams(txtVoltageLayout);
		voltageContainer.setLayoutParams(new TableRow.LayoutParams(screenWidth, TableRow.LayoutParams.FILL_PARENT));
		voltageContainer.setOrientation(LinearLayout.VERTICAL);

		mainScroll.addView(voltageContainer);

		MainFrame.addView(mainScroll);

		freqSpinner = new Spinner(this.parent);
		adapter = new ArrayAdapter<CharSequence>(this.parent, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		freqSpinner.setAdapter(adapter);

		LinearLayout ll = new LinearLayout(this.parent);
		MainFrame.addView(ll);

		allMinusButton = CreatePlusMinusButton(" all -  ");
		allMinusButton.setLayoutParams(new TableRow.LayoutParams(buttonWidth, TableRow.LayoutParams.FILL_PARENT));
		ll.addView(allMinusButton);

		allPlusButton = CreatePlusMinusButton(" all +  ");
		allPlusButton.setLayoutParams(new TableRow.LayoutParams(buttonWidth, TableRow.LayoutParams.FILL_PARENT));
		ll.addView(allPlusButton);

		LoadCurrent = AddButton("Load Current", ll);
		LoadCurrent.setLayoutParams(new TableRow.LayoutParams(buttonWidth, TableRow.LayoutParams.FILL_PARENT));

		saveButton = AddButton("Save Apply", ll);
		saveButton.setLayoutParams(new TableRow.LayoutParams(buttonWidth, TableRow.LayoutParams.FILL_PARENT));

		statusText = new TextView(this.parent);
		statusText.setText("Values marked as 'SAVE' after 10sec.");
		MainFrame.addView(statusText);

		ll = new LinearLayout(this.parent);
		MainFrame.addView(ll);

		// bottom line
		ll.addView(freqSpinner, new TableRow.LayoutParams((int) (screenWidth * 0.73), TableRow.LayoutParams.WRAP_CONTENT));
		startButton = AddButton("Start", ll);
		startButton.setLayoutParams(new TableRow.LayoutParams(buttonWidth, TableRow.LayoutParams.WRAP_CONTENT));

		// apply text boxes according freq
		RefreshVoltageTextBoxes();

		applyAtBootCheck.setChecked(ini.getBootApplyVoltages(prefs));
	}

	/**
	 * RefreshVoltageTextBoxesWithCurrent passes true after clearing the shell's frequency array;
	 * every other caller passes false.
	 */
	abstract int[] getFrequencyTable(boolean current);

	/*
	 * according to freqs found dynamically write voltages into textboxes
	 */
	protected void RefreshVoltageTextBoxes() {
		voltageContainer.removeAllViews();

		int freqLen = getFrequencyTable(false).length;

		if (freqLen > 0) {
			minusButtons = new Button[freqLen];
			plusButtons = new Button[freqLen];
			voltageEdits = new EditText[freqLen];
			voltageRows = new LinearLayout[freqLen];

			voltageContainer.removeAllViews();

			for (int i = 0; i < freqLen; i++) {
				String corrFreq = "" + getFrequencyTable(false)[i];
				CreateVselLin(i, corrFreq);

				voltageContainer.addView(voltageRows[i]);
				// Spinner entries are added in table order, so spinner position i selects
				// frequency i in runStabilityTest.
				adapter.add("Stabilitytest @" + corrFreq);
				String voltage = rootShell.GetAviableVolt(corrFreq);
				// A saved value wins, and the shell's reported voltage is only the default when no
				// Vsel<i> key exists.
				voltage = prefs.getString("Vsel" + i, voltage);
				voltageEdits[i].setText(voltage);
			}
		} else {
			// With an empty table a single placeholder row labelled "1000 MHz" with value 0 is
			// shown, and no spinner entry is added.
			minusButtons = new Button[1];
			plusButtons = new Button[1];
			voltageEdits = new EditText[1];
			voltageRows = new LinearLayout[1];
			voltageRows[0] = new LinearLayout(this.parent);

			CreateVselLin(0, "1000");
			voltageContainer.addView(voltageRows[0]);
			voltageEdits[0].setText("0");
		}

	}

	/*
	 * according to freqs found dynamically write current voltages into textboxes
	 */
	protected void RefreshVoltageTextBoxesWithCurrent() {
		rootShell.ClearFreqArray();
		int[] freqs = getFrequencyTable(true);

		int freqLen = freqs.length;

		if (freqLen > 0) {
			for (int i = 0; i < freqLen; i++) {
				String corrFreq = "" + freqs[i];
				String voltage = rootShell.GetAviableVolt(corrFreq);
				// If the fresh table is longer than the rows built earlier, the index error is
				// caught and logged per entry so the remaining rows still update.
				try {
					voltageEdits[i].setText(voltage);
				} catch (Exception ex) {
					myLogger.LogErr("set current voltages", ex);
				}
			}
		}

	}

	@Override
	protected void SaveSettings() {
		// Only the apply-at-boot flag is stored here; voltages are stored by saveVoltageSettings.
		ini.writeBootApplyVoltages(prefs, applyAtBootCheck.isChecked());

	}

	@Override
	protected void SetListener() {
	}

	protected void stepVoltage(EditText edit, boolean add) {
		String mVText = edit.getText().toString();
		int mV = 0;
		try {
			mV = Integer.parseInt(mVText);
		} catch (Exception ex) {
		}

		// Steps are 25 mV, and unparsable text counts as 0. Raising works while below 2000, so
		// 1990 becomes 2015. Lowering works only while above 25, so 40 becomes 15 and 25 stays 25.
		final int lowestV = 25;
		final int highestV = 2000;

		if (add && mV < highestV) {
			mV += lowestV;
		}

		if (!add && mV > lowestV) {
			mV -= lowestV;
		}

		edit.setText("" + mV);
	}

	@Override
	public void onClick(View v) {
		// The fixed buttons are checked first; any other view is searched among the row buttons,
		// and a view matching none does nothing.
		if (v == startButton) {
			runStabilityTest();
		} else if (v == LoadCurrent) {
			RefreshVoltageTextBoxesWithCurrent();
		} else if (v == saveButton) {
			saveVoltageSettings();
		} else if (v == allPlusButton) {
			for (int i = 0; i < minusButtons.length; i++) {
				stepVoltage(voltageEdits[i], true);
			}
		} else if (v == allMinusButton) {
			for (int i = 0; i < minusButtons.length; i++) {
				stepVoltage(voltageEdits[i], false);
			}
		} else {
			for (int i = 0; i < minusButtons.length; i++) {
				if (minusButtons[i] == v) {
					stepVoltage(voltageEdits[i], false);
					break;
				} else if (plusButtons[i] == v) {
					stepVoltage(voltageEdits[i], true);
					break;
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Delete any notifications
		NotificationManager nls = (NotificationManager) parent.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels BackgroundService's voltage notification id whenever the screen resumes.
		nls.cancel(BackgroundService.VoltageNotification);

		// A nonzero stabMs means a stability test was launched: 125000 ms elapsed shows "2min
		// 5sec". The saved max frequency is then written back and the marker is cleared so this
		// runs only once.
		if (stabMs > 0) {
			long spent = System.currentTimeMillis() - stabMs;
			spent /= 1000;
			long min = spent / 60;
			long sec = spent % 60;

			statusText.setText("Stabilitytest runs " + min + "min " + sec + "sec");

			if (orgMaxFreq > 0) {
				rootShell.sEcho("" + orgMaxFreq, "/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");
			}
			stabMs = 0;
		}

	}

	public void runStabilityTest() {
		final String packageName = "com.into.stability";

		PackageManager pm = parent.getPackageManager();
		Intent launchIntent = pm.getLaunchIntentForPackage(packageName);

		try {
			// On SDK above 7, an installed version below 4 counts as absent; a missing package is
			// ignored, and launchIntent keeps what the package manager returned.
			if (Build.VERSION.SDK_INT > 7 && pm.getPackageInfo(packageName, 0).versionCode < 4) {
				launchIntent = null;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}

		// Without a usable app the Market search for the package opens instead, and the frequency
		// cap is left untouched.
		if (launchIntent == null) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("market://search?q=pname:" + packageName));
			startActivity(i);
		} else {

			// Remember original max freq, then limit to the chosen one
			orgMaxFreq = rootShell.getCurrentMaxScalingFreq();

			// ArrayAdapter item ids equal positions, so this is the frequency index; with no
			// frequency to choose, the current max stays.
			long freqId = freqSpinner.getSelectedItemId();
			int freq2Test = (int) freqId;
			// With the debugger table, position 2 gives 400, which becomes "400000"; a kHz value
			// such as "1200000" passes unchanged.
			String val = "" + (freqId == AdapterView.INVALID_ROW_ID ? orgMaxFreq : getFrequencyTable(false)[freq2Test]);
			// scaling_max_freq takes kHz; four digits or fewer are MHz, as in CreateVselLin.
			if (val.length() <= 4) {
				val += "000";
			}
			rootShell.sEcho(val, "/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");
			// trigger activity
			try {
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(launchIntent);
			} catch (Exception ex) {
			}

			// Set after launching so the next onResume knows to restore orgMaxFreq.
			stabMs = System.currentTimeMillis();

		}
	}

	protected void saveVoltageSettings() {
		SharedPreferences.Editor ed = prefs.edit();
		// Keys Vsel<i> use the same indexes that RefreshVoltageTextBoxes reads and the subclasses'
		// ApplySavedVoltages apply.
		for (int i = 0; i < getFrequencyTable(false).length; i++) {
			String curVolt = voltageEdits[i].getText().toString();
			ed.putString("Vsel" + i, curVolt);
		}
		// commit stores synchronously, so the values are persisted before the service is started.
		ed.commit();

		// Applying is handed to BackgroundService through the ApplyVoltagesNow extra; this method
		// writes nothing to sysfs itself.
		Intent intent = new Intent(parent, BackgroundService.class);

		intent.putExtra(ini.ApplyVoltagesNow, true);
		parent.startService(intent);
	}
}
