package com.CalleLio.Inteks.org;

import android.content.SharedPreferences;
import android.view.View;

import com.Elvazo.Inteks.org.root;

public class EditVoltagesDVFS extends EditVoltagesBase implements View.OnClickListener {

	/**
	 * Joins all voltages into one space-separated line in index order, for example "1300 1250 1200
	 * ". An invalid entry keeps that slot's current voltage, so each value stays in its slot.
	 */
	public static void ApplySavedVoltages(root root, SharedPreferences prefs) {
		int numberOfFreq = root.GetAviableVoltageFreqI(false).length;
		String cmd = "";
		for (int i = 0; i < numberOfFreq; i++) {
			String curVoltage = prefs.getString("Vsel" + i, "");
			int vSel = 0;

			try {
				vSel = Integer.parseInt(curVoltage);
			} catch (Exception e) {
			}

			if (vSel > 0) {
				cmd += vSel + " ";
			} else {
				cmd += root.GetAviableVolt("" + root.GetAviableVoltageFreqI(false)[i]) + " ";
			}
		}
		root.sEcho(cmd, "/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table");
	}

	@Override
	int[] getFrequencyTable(boolean current) {
		// current selects the live table rather than the one used to build the rows.
		return rootShell.GetAviableVoltageFreqI(current);
	}

}
