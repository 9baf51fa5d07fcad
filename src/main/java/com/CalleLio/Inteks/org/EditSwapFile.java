/*
 * Builds a settings screen for swap: a swap file on the cache partition or at a typed path, an
 * optional zram device, and the kernel swappiness value. LoadPrefsIntoControls fills the widgets
 * from ini and from the device. From then on most checkboxes, the seek bars and the path edit
 * write their value back through ini as soon as it changes. The Create and Delete buttons run root
 * commands on an AsyncTask that reads the saved settings rather than the widgets. The status text
 * is then refreshed from free, /proc/swaps and swappiness.
 */
package com.CalleLio.Inteks.org;

import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

public class EditSwapFile extends myBaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

	// Define UI Components
	private TextView txtSwapiness, txtSwapSize, txtZRamSize;
	private RadioButton chkSwapCache, chkSwapOther;
	/**
	 * Swap and zram sizes are in MB; swappiness runs from 0 to 100.
	 */
	private SeekBar SwapSizeSeeker, zRamSizeSeeker, SwappinessSeeker;
	private Button buttonDeleteSwap, buttonCreateSwap;
	private CheckBox chkUseSwap, chkSwapZRam, chkSetSwappiness;
	private TextView txSwapPath;
	private LinearLayout relaLayZRam, swapinessSize;
	private TextView swapInfoText;
	private RadioGroup radioGroupSwap;

	@Override
	protected void ConnectUiControls() {
		SwapSizeSeeker = (SeekBar) settingsLayout.findViewById(R.id.seekSwapSizeContainer);
		zRamSizeSeeker = (SeekBar) settingsLayout.findViewById(R.id.seekzRamSizeContainer);
		SwappinessSeeker = (SeekBar) settingsLayout.findViewById(R.id.seekSwappinessContainer);
		swapInfoText = (TextView) settingsLayout.findViewById(R.id.textViewSwapInfo);
		txSwapPath = (TextView) settingsLayout.findViewById(R.id.txSwapPath);
		
		chkSwapCache = (RadioButton) settingsLayout.findViewById(R.id.chkCachePart);
		chkSwapOther = (RadioButton) settingsLayout.findViewById(R.id.chkOtherPath);
		chkSwapZRam = (CheckBox) settingsLayout.findViewById(R.id.chkCacheZRam);
		relaLayZRam = (LinearLayout) settingsLayout.findViewById(R.id.relativeLayoutzRam);

		chkUseSwap = (CheckBox) settingsLayout.findViewById(R.id.chkuseSwap);
		radioGroupSwap = (RadioGroup) settingsLayout.findViewById(R.id.radioGroupsWap);
		swapinessSize = (LinearLayout) settingsLayout.findViewById(R.id.swapinessSize);
		buttonCreateSwap = (Button) settingsLayout.findViewById(R.id.buttonCreateSwap);
		buttonDeleteSwap = (Button) settingsLayout.findViewById(R.id.buttonDeleteSwap);
		chkSetSwappiness = (CheckBox) settingsLayout.findViewById(R.id.checkSetSwappiness);
		txtSwapSize = (TextView) settingsLayout.findViewById(R.id.textswapsize);
		txtZRamSize = (TextView) settingsLayout.findViewById(R.id.textzramsize);
		txtSwapiness = (TextView) settingsLayout.findViewById(R.id.textSwappiness);
	}

	@Override
	protected int GetLayoutId() {
		return R.layout.editswapfile;
	}

	@Override
	protected void LoadSettings() {
		LoadPrefsIntoControls();
	}

	@Override
	protected void SaveSettings() {
	}

	@Override
	protected void SetListener() {

		chkSwapZRam.setOnCheckedChangeListener(this);
		chkUseSwap.setOnCheckedChangeListener(this);
		
		chkSwapCache.setOnCheckedChangeListener(this);
		chkSwapOther.setOnCheckedChangeListener(this);
		
		SwappinessSeeker.setOnSeekBarChangeListener(this);
		zRamSizeSeeker.setOnSeekBarChangeListener(this);
		SwapSizeSeeker.setOnSeekBarChangeListener(this);

		// The path is saved on every edit because SaveSettings stores nothing.
		txSwapPath.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				ini.writeSwapFileFullPath(prefs, txSwapPath.getText().toString());
			}
		});

		buttonCreateSwap.setOnClickListener(this);
		buttonDeleteSwap.setOnClickListener(this);

		chkSetSwappiness.setOnCheckedChangeListener(this);
	}

	private void LoadPrefsIntoControls() {
		// Init Seeker MAX Values
		int swappmaxMB = (int) ((rootShell.getTotalDeviceMemoryKB() / 1024f) * 0.50f);
		// Devices with under about 200 MB of RAM still get a 100 MB slider range.
		if (swappmaxMB < 100)
			swappmaxMB = 100;
		SwapSizeSeeker.setMax(swappmaxMB);
		if (swappmaxMB < 50)
			swappmaxMB = 50;
		// zram shares the swap file's maximum.
		zRamSizeSeeker.setMax(swappmaxMB);
		SwappinessSeeker.setMax(100);

		// Init Check and Text values
		chkSwapZRam.setChecked(ini.getSwapFileUseZRam(prefs));
		String fullPath = ini.getSwapFileFullPath(prefs);

		// The zram option is hidden when no zram0 block device exists, but its checked state is
		// still loaded above.
		if (!rootShell.FileExists("/dev/block/zram0")) {
			chkSwapZRam.setVisibility(View.GONE);
		} else {
			chkSwapZRam.setVisibility(View.VISIBLE);
		}

		chkUseSwap.setChecked(ini.getUseSwapfile(prefs));
		// In cache mode the path is not used, so the edit is disabled.
		if (ini.getUseCacheForSwap(prefs)){
			chkSwapCache.setChecked(true);
			txSwapPath.setEnabled(false);
		} else {
			chkSwapOther.setChecked(true);
			txSwapPath.setEnabled(true);
		}

		
		// An empty saved path falls back to swapfile.swp on the external sdcard.
		if (fullPath.length() == 0)
			txSwapPath.setText("" + rootShell.getExternalSdcard() + "/swapfile.swp");
		else {
			txSwapPath.setText(fullPath);
		}
		// Writing the shown path back stores the default on first use, so onClick's background
		// task reads a real path.
		ini.writeSwapFileFullPath(prefs, txSwapPath.getText().toString());

		int swapMB = ini.getSwapFileSizeMB(prefs);
		// SeekBar clamps progress to 0..max, so a saved size above the device's range shows as the
		// maximum.
		SwapSizeSeeker.setProgress(swapMB);
		txtSwapSize.setText("" + swapMB + "MB");
		swapMB = ini.getZRamSizeMB(prefs);
		zRamSizeSeeker.setProgress(swapMB);
		txtZRamSize.setText("" + swapMB + "MB");

		boolean set = ini.getBootApplySwappiness(prefs);
		chkSetSwappiness.setChecked(set);
		// Without boot-time swappiness, the slider shows the kernel's current value instead of the
		// saved one.
		if (set) {
			swapMB = ini.getSwappiness(prefs);
		} else {
			swapMB = rootShell.getCurrentSwappiness();
		}

		SwappinessSeeker.setProgress(swapMB);
		txtSwapiness.setText("" + swapMB);

		// All check states are set before this, so every section's visibility matches them.
		updateVisibility();

		ShowInfo();
	}

	private void ShowInfo() {
		// Runs three root reads on the calling thread; it is called from the UI thread here and
		// from onPostExecute.
		String res = rootShell.sexec("{busybox}  free").Result + "\n\n";
		res += rootShell.Cat("/proc/swaps");
		res += "\n\nswappiness:" + rootShell.Cat("/proc/sys/vm/swappiness");
		swapInfoText.setText(res);
	}

	void updateVisibility() {
		if (chkUseSwap.isChecked()) {
			radioGroupSwap.setVisibility(View.VISIBLE);
		} else {
			radioGroupSwap.setVisibility(View.GONE);
		}

		if (chkSwapZRam.isChecked()) {
			relaLayZRam.setVisibility(View.VISIBLE);
		} else {
			relaLayZRam.setVisibility(View.GONE);
		}

		if (chkSetSwappiness.isChecked()) {
			swapinessSize.setVisibility(View.VISIBLE);
		} else {
			swapinessSize.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton btn, boolean ischecked) {

		// Visibility is recomputed on every toggle, before any setting is stored.
		updateVisibility();

		// save button settings
		if (btn == chkSwapZRam) {
			ini.writeSwapFileUseZRam(prefs, chkSwapZRam.isChecked());
		}else
		if (btn == chkUseSwap) {
			ini.writeUseSwapfile(prefs, chkUseSwap.isChecked());
		}else
		if (btn == chkSetSwappiness) {
			ini.writeBootApplySwappiness(prefs, chkSetSwappiness.isChecked());
			if (chkSetSwappiness.isChecked()) {
				// Enabling applies the slider's value immediately; unchecking stores the flag but
				// leaves the kernel value as it is.
				rootShell.setSwappiness(SwappinessSeeker.getProgress());
				ShowInfo();
			}
		}else
		if (btn == chkSwapOther) {
			// This branch only toggles the edit; the cache-or-path choice is stored only through
			// chkSwapCache's branch.
			txSwapPath.setEnabled(ischecked);
		}else
		if (btn == chkSwapCache) {
			ini.writeUseCacheForSwap(prefs, chkSwapCache.isChecked());
		}

	}

	@Override
	public void onClick(View v) {

		// The placeholder stays until onPostExecute replaces it with fresh status.
		swapInfoText.setText("Please wait...");

		new AsyncTask<Object, Void, Void>() {

			@Override
			protected Void doInBackground(Object... params) {

				// The clicked button is passed in through execute(v), since the task body compares
				// views.
				View v = (View) params[0];

				if (v == buttonCreateSwap) {

					// zram is set up before the swap file, and each step runs only if its saved
					// flag is on.
					if (ini.getSwapFileUseZRam(prefs)) {
						int zRamSizeMB = ini.getZRamSizeMB(prefs);
						rootShell.CheckCreateZram(zRamSizeMB);
					}

					if (ini.getUseSwapfile(prefs)) {
						rootShell.CheckCreateSwapFile(ini.getUseCacheForSwap(prefs), ini.getSwapFileFullPath(prefs), ini.getSwapFileSizeMB(prefs));
					}
				} else if (v == buttonDeleteSwap) {
					

					// Delete removes both zram and the swap file at the saved path, whatever the
					// flags say.
					rootShell.DeleteZram();

					rootShell.DeleteSwapFile(ini.getSwapFileFullPath(prefs));
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				ShowInfo();
			}

		}.execute(v);

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		// fromUser is not checked, so progress set from code is also saved and, for swappiness,
		// applied.
		if (seekBar == zRamSizeSeeker) {
			ini.writeZRamSizeMB(prefs, progress);
			txtZRamSize.setText("" + progress + "MB");
		} else if (seekBar == SwapSizeSeeker) {
			ini.writeSwapFileSizeMB(prefs, progress);
			txtSwapSize.setText("" + progress + "MB");
		} else if (seekBar == SwappinessSeeker) {
			txtSwapiness.setText("" + progress);
			ini.writeSwappiness(prefs, progress);
			// Moving the slider changes the live kernel value only while boot-time swappiness is
			// enabled.
			if (chkSetSwappiness.isChecked()) {
				rootShell.setSwappiness(progress);
				ShowInfo();
			}
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

}
