/*
 * Offers a voltage editor for the CPU frequency table that the root shell reports.
 * ApplySavedVoltages writes each saved voltage to vdd_levels as a "freq mV" pair.
 */
package com.CalleLio.Inteks.org;

import android.content.SharedPreferences;
import android.os.Debug;
import android.view.View;

import com.Elvazo.Inteks.org.root;

public class EditVoltages extends EditVoltagesBase implements View.OnClickListener {

	public static void ApplySavedVoltages(root root, SharedPreferences prefs) {
		// Index i ties preference key Vsel<i> to the same table position that the editor rows save
		// under.
		int numberOfFreq = root.GetAviableFreqI().length;

		for (int i = 0; i < numberOfFreq; i++) {
			int freq = root.GetAviableFreqI()[i];
			String curVoltage = prefs.getString("Vsel" + i, "");
			int vSel = 0;

			try {
				vSel = Integer.parseInt(curVoltage);
			} catch (Exception e) {
			}

			// Empty or non-numeric entries parse to 0 and are skipped, so that frequency keeps its
			// current voltage.
			if (vSel > 0) {
				root.sEcho(freq + " " + vSel, "/sys/devices/system/cpu/cpu0/cpufreq/vdd_levels");
			}
		}
	}

	@Override
	int[] getFrequencyTable(boolean current) {

		if (Debug.isDebuggerConnected()) {
			return new int[] { 200, 300, 400, 500, 600 };
		}

		return rootShell.GetAviableFreqI();
	}

}
