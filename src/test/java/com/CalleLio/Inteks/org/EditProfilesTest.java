/*
 * Drives the profiles tab of myXperiaPager through the Pager helpers and reads its widgets
 * directly. Each test checks what reaches the "undervolting" preferences, the started services and
 * the cpufreq files.
 */
package com.CalleLio.Inteks.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Profiles tab: Default made from the device, load, Save, Apply, Delete, apply-at-boot box. */
public class EditProfilesTest extends PhoneTest
{
	static final String CPU = "/sys/devices/system/cpu/cpu0/cpufreq/";

	static String text(EditProfiles p, int id)
	{
		return ((TextView) p.getView().findViewById(id)).getText().toString();
	}

	@Test
	public void profilesTab()
	{
		ActivityController<myXperiaPager> c = Pager.start();
		myXperiaPager a = c.get();
		EditProfiles p = Pager.showTab(a, R.string.tab_title_profiles);
		SharedPreferences prefs = a.getSharedPreferences("undervolting", 0);
		// With no stored profiles, the tab creates Default from the device's current governor,
		// frequencies and threshold.
		assertEquals("Default;", prefs.getString("profiles", ""));
		assertEquals("ondemand", p.govSpinner.getSelectedItem());
		assertEquals("CpuMin:   245760", text(p, R.id.textViewMinCpu));
		assertEquals("CpuMax:   1200000", text(p, R.id.TextViewMaxCpu));
		assertEquals("80", text(p, R.id.TextViewThresValue));
		// Cleared so the checks below see only the starts caused by Save.
		shadowOf(a).clearStartedServices();

		// The frequency bar's values are indexes into the frequency table, not kHz.
		p.freqRangeBar.setSelectedMinValue(1);
		p.freqRangeBar.setSelectedMaxValue(3);
		// 10 is below the threshold bar's minimum, so toNormalized clamps it to that minimum,
		// which Eco stores as 50.
		p.thresholdBar.setSelectedMaxValue(10);
		p.profileNameEdit.setText("Eco");
		p.saveButton.performClick();
		assertEquals("Default;Eco;", prefs.getString("profiles", ""));
		assertEquals("ondemand 1 3 50", ini.GetGovenor(prefs, "Eco") + " " + ini.GetMinCpu(prefs, "Eco") + " "
				+ ini.GetMaxCpu(prefs, "Eco") + " " + ini.GetTresho(prefs, "Eco"));
		// Saving a profile that is not the current one starts no service.
		assertNull(shadowOf(a).getNextStartedService());
		p.profileNameEdit.setText("Default");
		p.saveButton.performClick();
		// Saving over the current profile restarts the service with ApplyProfileNow set.
		assertTrue(shadowOf(a).getNextStartedService().getBooleanExtra(ini.ApplyProfileNow, false));

		p.applyButton.performClick();
		// Default now holds the bar values 1, 3 and 50, which Apply writes out as 368640 and
		// 1024000 kHz.
		assertEquals("ondemand 368640 1024000 50", read(CPU + "scaling_governor") + " " + read(CPU + "scaling_min_freq")
				+ " " + read(CPU + "scaling_max_freq") + " " + read(CPU + "ondemand/up_threshold"));

		p.profileNameEdit.setText("Eco");
		p.deleteButton.performClick();
		assertEquals("Default;", prefs.getString("profiles", ""));
		assertEquals(1, p.profilesList.getCount());

		p.bootApplyCheck.setChecked(true);
		// Pausing the activity is what stores the apply-at-boot box.
		c.pause();
		assertTrue(ini.GetBootApplyCurrentProfile(prefs));
	}

	/** Bars index the sorted frequency table; a stored threshold 40 means the device's; plain governors hide it. */
	@Test
	public void loadingAProfile()
	{
		// The table is written in descending order, but the bars index it sorted ascending, so
		// Eco's 1 and 2 become 368640 and 768000.
		write(CPU + "scaling_available_frequencies", "1200000 1024000 768000 368640 245760");
		write(CPU + "ondemand/up_threshold", "90");
		RuntimeEnvironment.getApplication().getSharedPreferences("undervolting", 0).edit()
				.putString("profiles", "Default;Eco;").putString("CurrentProfile", "Default")
				.putString("Eco_govenor", "powersave").putInt("Eco_mincpu", 1).putInt("Eco_maxcpu", 2)
				.putInt("Eco_threshold", 40).commit();
		EditProfiles p = Pager.showTab(Pager.start().get(), R.string.tab_title_profiles);

		// Position 1 of the list is Eco.
		p.profilesList.performItemClick(null, 1, 1);
		idle();
		assertEquals("powersave", p.govSpinner.getSelectedItem());
		assertEquals("CpuMin:   368640", text(p, R.id.textViewMinCpu));
		assertEquals("CpuMax:   768000", text(p, R.id.TextViewMaxCpu));
		assertEquals("90", text(p, R.id.TextViewThresValue));
		assertEquals(View.INVISIBLE, p.thresholdBar.getVisibility());
	}

	/** Without any frequency list there is no frequency bar: Save still stores the profile, with indexes 0. */
	@Test
	public void savingWithoutFrequencies()
	{
		// With both frequency sources empty, the tab builds no frequency bar.
		write(CPU + "scaling_available_frequencies", "");
		write(CPU + "stats/time_in_state", "");
		myXperiaPager a = Pager.start().get();
		EditProfiles p = Pager.showTab(a, R.string.tab_title_profiles);
		assertNull(p.freqRangeBar);

		p.profileNameEdit.setText("Eco");
		p.saveButton.performClick();
		SharedPreferences prefs = a.getSharedPreferences("undervolting", 0);
		// With no bar, both indexes are saved as 0. The threshold 80 comes from the device, as in
		// the first test.
		assertEquals("ondemand 0 0 80", ini.GetGovenor(prefs, "Eco") + " " + ini.GetMinCpu(prefs, "Eco") + " "
				+ ini.GetMaxCpu(prefs, "Eco") + " " + ini.GetTresho(prefs, "Eco"));
	}
}
