/*
 * Tests the voltage editing tabs and the BackgroundService that applies saved values. It also
 * provides the helpers ToolTabsTest imports: prefs for the "undervolting" preferences, start for a
 * set-up myXperiaPager, tab to reach a page by its title, and runService to run the service on a
 * started intent. The Voltages tab holds EditVoltages when vdd_levels exists and EditVoltagesDVFS
 * when only UV_mV_table does. With milestone test mode off and no vdd_levels, the tab is left out.
 * Applied values are checked in the DEVICE_LOG command log and in the files themselves. Tests that
 * change device files copy them back from SHIPPED afterwards.
 */
package com.CalleLio.Inteks.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The Voltages tab (EditVoltages, EditVoltagesDVFS, EditMpuOpps) and the service that applies it. */
public class VoltageTabsTest extends PhoneTest
{
	/**
	 * cpufreq directory of CPU 0, whose files the tests write and read directly.
	 */
	static final String CPU = "/sys/devices/system/cpu/cpu0/cpufreq/";

	static SharedPreferences prefs()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("undervolting", Context.MODE_PRIVATE);
	}

	static myXperiaPager start()
	{
		return Robolectric.buildActivity(myXperiaPager.class).setup().get();
	}

	/** The pager's page for the tab, after moving to it as showTab does (null if the tab is not shown). */
	static Fragment tab(myXperiaPager a, int title)
	{
		a.showTab(title);
		idle();
		ViewPager p = (ViewPager) a.findViewById(R.id.myViewPager);
		int pos = p.getCurrentItem();
		// If showTab could not move to the title, the current page belongs to another tab, so null
		// tells the caller the tab is not shown.
		if (((myXperiaPager.MyPagerAdapter) p.getAdapter()).getTabItemId(pos) != title)
			return null;
		// Finds the page by the tag FragmentPagerAdapter gives each page, "android:switcher:" +
		// pager id + ":" + position.
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.myViewPager + ":" + pos);
	}

	static String texts(EditText[] edits)
	{
		// Joins the field texts with single spaces and trims the last one. Five fields then
		// compare against one string such as "900 950 1050 1150 1250".
		String s = "";
		for (EditText e : edits)
			s += e.getText() + " ";
		return s.trim();
	}

	/** Runs BackgroundService with the intent the app started that carries the extra. */
	static void runService(String extra)
	{
		Intent i;
		// Started-service intents without the extra are taken off the queue and dropped on the
		// way.
		do
			i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!i.hasExtra(extra));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH");
		// One start is run with flags 0 and startId 1. idle() then lets the work it posts, such as
		// the toast, finish.
		Robolectric.buildService(BackgroundService.class, i).create().startCommand(0, 1);
		idle();
	}

	/** Installs the stability test app of that version with its launcher activity. */
	static ComponentName installStabilityTest(int versionCode) throws Exception
	{
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo app = new PackageInfo();
		app.packageName = "com.into.stability";
		// As the tests below show, version 3 leads to a market search, while version 4 is launched
		// directly.
		app.versionCode = versionCode;
		pm.installPackage(app);
		ComponentName test = new ComponentName(app.packageName, app.packageName + ".Test");
		pm.addActivityIfNotPresent(test);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// A MAIN/LAUNCHER filter on the .Test activity makes it the package's launchable activity.
		pm.addIntentFilterForActivity(test, launcher);
		return test;
	}

	@Test
	public void vddLevelsEditorAppliesThroughTheService()
	{
		myXperiaPager a = start();
		EditVoltages v = (EditVoltages) tab(a, R.string.tab_title_voltages);
		assertEquals("900 950 1050 1150 1250", texts(v.voltageEdits));
		// All-minus takes 25 from each field (900 950 1050 1150 1250 becomes 875 925 1025 1125
		// 1225). Then plus on field 1 gives 950 and minus on field 4 gives 1200.
		v.allMinusButton.performClick();
		v.plusButtons[1].performClick();
		v.minusButtons[4].performClick();
		assertEquals("875 950 1025 1125 1200", texts(v.voltageEdits));

		write(CPU + "vdd_levels", "245760: 925\n368640: 950\n768000: 1075\n1024000: 1150\n1200000: 1250\n");
		// LoadCurrent rereads vdd_levels and takes the voltage after each frequency's colon.
		v.LoadCurrent.performClick();
		assertEquals("925 950 1075 1150 1250", texts(v.voltageEdits));
		v.allMinusButton.performClick();
		v.applyAtBootCheck.setChecked(true);
		v.saveButton.performClick();
		// After all-minus the fields are 900 925 1050 1125 1225, and save stores field i under
		// Vsel<i>, so Vsel2 is 1050.
		assertEquals("1050", prefs().getString("Vsel2", null));
		write(System.getenv("DEVICE_LOG"), "");
		runService(ini.ApplyVoltagesNow);
		// The service writes one echo per frequency, in file order, pairing each frequency with
		// the saved value in the same position.
		assertEquals("echo 245760 900 > " + CPU + "vdd_levels;echo '##end of command##'\n"
				+ "echo 368640 925 > " + CPU + "vdd_levels;echo '##end of command##'\n"
				+ "echo 768000 1050 > " + CPU + "vdd_levels;echo '##end of command##'\n"
				+ "echo 1024000 1125 > " + CPU + "vdd_levels;echo '##end of command##'\n"
				+ "echo 1200000 1225 > " + CPU + "vdd_levels;echo '##end of command##'", deviceLog());
		assertEquals("Voltages Set", ShadowToast.getTextOfLatestToast());

		// With no stability app installed, start opens a market search for it.
		v.startButton.performClick();
		assertEquals("market://search?q=pname:com.into.stability", shadowOf(a).getNextStartedActivity().getDataString());
		tab(a, R.string.tab_title_userinit);
		// The apply-at-boot flag is read after leaving the Voltages tab, where the checked box is
		// stored.
		assertTrue(ini.getBootApplyVoltages(prefs()));
	}

	@Test
	public void uvTableEditorWritesOneLine() throws Exception
	{
		new File(CPU + "vdd_levels").delete();
		// With vdd_levels gone and UV_mV_table present, the tab holds the DVFS editor, which lists
		// the lines from the highest frequency down.
		write(CPU + "UV_mV_table", "1200mhz: 1250 mV\n1000mhz: 1150 mV\n800mhz: 1075 mV\n");
		try
		{
			EditVoltagesDVFS v = (EditVoltagesDVFS) tab(start(), R.string.tab_title_voltages);
			assertEquals("1250 1150 1075", texts(v.voltageEdits));
			// Plus on field 0 gives 1275, then all-minus gives 1250 1125 1050.
			v.plusButtons[0].performClick();
			v.allMinusButton.performClick();
			v.saveButton.performClick();
			write(System.getenv("DEVICE_LOG"), "");
			runService(ini.ApplyVoltagesNow);
			// The whole table goes out in one echo, which must match byte for byte, including the
			// doubled space before the redirect.
			assertEquals("echo 1250 1125 1050  > " + CPU + "UV_mV_table;echo '##end of command##'", deviceLog());
			assertEquals("1250 1125 1050", read(CPU + "UV_mV_table"));
			// a slot with no stored value keeps its current voltage, the others stay in their slots
			write(CPU + "UV_mV_table", "1200mhz: 1250 mV\n1000mhz: 1150 mV\n800mhz: 1075 mV\n");
			// With Vsel1 removed, slot 1 keeps its current 1150, while slots 0 and 2 get their
			// stored 1250 and 1050.
			prefs().edit().remove("Vsel1").commit();
			EditVoltagesDVFS.ApplySavedVoltages(v.rootShell, prefs());
			assertEquals("1250 1150 1050", read(CPU + "UV_mV_table"));

			// the stability test caps the max frequency in kHz, while the table gives MHz
			installStabilityTest(4);
			// Item 1 is the second table line, 1000 MHz, which must be written to scaling_max_freq
			// as 1000000 kHz.
			v.freqSpinner.setSelection(1);
			v.startButton.performClick();
			assertEquals("1000000", read(CPU + "scaling_max_freq"));
		}
		finally
		{
			// the stability test app never returns to this tab
			EditVoltagesBase.stabMs = 0;
			new File(CPU + "UV_mV_table").delete();
			// Copies vdd_levels back from the SHIPPED tree, so later tests see the original table.
			write(CPU + "vdd_levels", read(SHIPPED + CPU + "vdd_levels"));
		}
	}

	@Test
	public void stabilityTestCapsTheMaxFrequencyUntilBack() throws Exception
	{
		installStabilityTest(3);
		ActivityController<myXperiaPager> ac = Robolectric.buildActivity(myXperiaPager.class).setup();
		EditVoltages v = (EditVoltages) tab(ac.get(), R.string.tab_title_voltages);
		v.startButton.performClick();
		assertEquals("market://search?q=pname:com.into.stability", shadowOf(ac.get()).getNextStartedActivity().getDataString());

		ComponentName test = installStabilityTest(4);
		// Item 1 of the frequency list is 368640 kHz, which caps scaling_max_freq while the test
		// app runs.
		v.freqSpinner.setSelection(1);
		v.startButton.performClick();
		assertEquals(test, shadowOf(ac.get()).getNextStartedActivity().getComponent());
		assertEquals("368640", read(CPU + "scaling_max_freq"));
		// Resuming the tab restores the 1200000 max and shows the elapsed run time, which is zero
		// here because no time passes.
		ac.pause().resume();
		assertEquals("1200000", read(CPU + "scaling_max_freq"));
		assertEquals("Stabilitytest runs 0min 0sec", v.statusText.getText().toString());

		// no frequency to choose: the test starts at the current max
		write(CPU + "scaling_available_frequencies", "");
		write(CPU + "stats/time_in_state", "");
		// The cached frequency list is cleared so that the new activity rereads the emptied files.
		v.rootShell.ClearFreqArray();
		ac = Robolectric.buildActivity(myXperiaPager.class).setup();
		v = (EditVoltages) tab(ac.get(), R.string.tab_title_voltages);
		v.startButton.performClick();
		assertEquals(test, shadowOf(ac.get()).getNextStartedActivity().getComponent());
		assertEquals("1200000", read(CPU + "scaling_max_freq"));
		// Resuming the new activity restores the max frequency as in the first run.
		ac.pause().resume();
	}

	@Test
	public void stepsStayIn25To2000AndBadEntriesAreNotApplied()
	{
		EditVoltages v = (EditVoltages) tab(start(), R.string.tab_title_voltages);
		String[] before = { "1990", "2015", "30", "25", "x" };
		for (int i = 0; i < 5; i++)
			v.voltageEdits[i].setText(before[i]);
		v.plusButtons[0].performClick();
		v.plusButtons[1].performClick();
		v.minusButtons[2].performClick();
		v.minusButtons[3].performClick();
		v.plusButtons[4].performClick();
		// Plus steps only from below 2000 and minus only from above 25. So 1990 becomes 2015 and
		// 30 becomes 5, while 2015 and 25 stay put. Text that is not a number becomes 25.
		assertEquals("2015 2015 5 25 25", texts(v.voltageEdits));

		// The empty, non-numeric and zero entries are skipped. Only slot 3's 1100 is applied,
		// against the fourth frequency, 1024000.
		prefs().edit().putString("Vsel0", "").putString("Vsel1", "abc").putString("Vsel2", "0").putString("Vsel3", "1100").commit();
		write(System.getenv("DEVICE_LOG"), "");
		EditVoltages.ApplySavedVoltages(v.rootShell, prefs());
		assertEquals("echo 1024000 1100 > " + CPU + "vdd_levels;echo '##end of command##'", deviceLog());
	}

	@Test
	public void withoutAnOverclockModuleOrVoltageFileTheTabFallsBackOrIsLeftOut()
	{
		// With test mode off, milestone.use() reports false, so the Voltages tab falls back to
		// EditVoltages.
		milestone.Testmode = false;
		try
		{
			assertFalse(milestone.use());
			assertTrue(tab(start(), R.string.tab_title_voltages) instanceof EditVoltages);

			// hosted by the test: the pager shows EditMpuOpps only where /proc/overclock/mpu_opps exists
			myXperiaPager a = start();
			EditMpuOpps m = new EditMpuOpps();
			// Adding the fragment and running the transaction at once, then marking it visible,
			// triggers its setup. The log shows that setup makes mpu_opps readable.
			a.getSupportFragmentManager().beginTransaction().add(m, "mpu").commit();
			a.getSupportFragmentManager().executePendingTransactions();
			m.setUserVisibleHint(true);
			assertEquals("Test", m.spinnerAdapter.getItem(0));
			assertTrue(deviceLog().contains("chmod 644 /proc/overclock/mpu_opps"));

			new File(CPU + "vdd_levels").delete();
			// The boot flag is set first, so the assertion below shows that a start without
			// vdd_levels clears it as well as leaving out the tab.
			ini.writeBootApplyVoltages(prefs(), true);
			assertEquals(null, tab(start(), R.string.tab_title_voltages));
			assertFalse(ini.getBootApplyVoltages(prefs()));
		}
		finally
		{
			// Restores test mode so other tests see the milestone path again.
			milestone.Testmode = true;
			write(CPU + "vdd_levels", read(SHIPPED + CPU + "vdd_levels"));
		}
	}
}
