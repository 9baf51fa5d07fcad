/*
 * Covers the main tab's path from screen to device. The fragment fills its widgets from stored
 * preferences or from the device. Pausing the activity saves them and starts BackgroundService
 * with one extra for each setting to apply now. The service then applies those extras through su.
 * Each step is checked by reading the preferences, the started intent's extra keys, the device
 * files or the command log.
 */
package com.CalleLio.Inteks.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashSet;

/** Main tab: shows stored and device values, saves on pause, and BackgroundService applies them. */
public class MaindoThisTest extends PhoneTest
{
	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = app.getSharedPreferences("undervolting", 0);

	void runService(Intent intent)
	{
		// The permission is granted before the service runs. The service then goes through create,
		// one start command with the given intent and destroy.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
		Robolectric.buildService(BackgroundService.class, intent).create().startCommand(0, 1).destroy();
	}

	@Test
	public void mainTab()
	{
		ActivityController<myXperiaPager> c = Pager.start();
		MaindoThis m = Pager.showTab(c.get(), R.string.tab_title_main);
		// The entries come from the device's scheduler file, "noop deadline [cfq]"; the bracketed
		// one is selected.
		assertEquals(3, m.spinnerIoScheduler.getCount());
		// With no stored values the device's own are shown: the current scheduler, read-ahead 128
		// and min_free_kbytes 4096.
		assertEquals("cfq 128 4096", m.spinnerIoScheduler.getSelectedItem() + " " + m.editSdFixValue.getText() + " "
				+ m.editMemFixValue.getText());
		// Clears services started during setup, so the next one found is the one started by pause.
		shadowOf(app).clearStartedServices();

		m.checkNoAtime.setChecked(true);
		m.checkSdFix.setChecked(true);
		m.editSdFixValue.setText("2048");
		m.checkMemFix.setChecked(true);
		m.editMemFixValue.setText("8192");
		m.checkIoScheduler.setChecked(true);
		// Position 1 of noop, deadline, cfq is deadline.
		m.spinnerIoScheduler.setSelection(1);
		m.checkCarModeOn.setChecked(true);
		m.editCarModeValue.setText("600");
		m.checkShowIcon.setChecked(false);
		m.spinnerIconInterval.setSelection(9);
		m.checkApplyScreenOffProfile.setChecked(true);
		m.checkLowBattLimit.setChecked(true);
		m.spinnerLowBattLevel.setSelection(2);
		m.getView().findViewById(R.id.chkA2dp02).performClick();
		// Pausing is what saves the form and starts the service.
		c.pause();
		Intent service = shadowOf(app).getNextStartedService();
		// Only settings the service applies now get an extra; screen-off, low battery and A2DP
		// choices are stored without one.
		assertEquals(new HashSet<>(Arrays.asList(ini.BootApplyNoatime, ini.BootApplySDFix, ini.MemFixValue,
				ini.IOScheduler, ini.CarModeValue, ini.IconInterval)), service.getExtras().keySet());
		// Icon interval position 9 is stored as 10.
		assertEquals("600 deadline 10", ini.GetCarModeOnValue(prefs) + " " + ini.getIOScheduler(prefs) + " "
				+ ini.getIconInterval(prefs));
		// Profile pickers left alone hold "Default"; low-battery position 2 is stored as 10.
		assertEquals("Default Default 10 true", ini.getScreenOffProfile(prefs) + " " + ini.getLowBattProfile(prefs) + " "
				+ ini.getLowBattProzent(prefs) + " " + prefs.getBoolean(ini.ApplyA2DpProfile, false));

		runService(service);
		// The service's commands run through su, so noatime shows in the log while the other
		// values land in the device files.
		assertTrue(deviceLog().contains("mount -o rw,remount,noatime,nodiratime auto /data"));
		assertEquals("deadline", read("/sys/block/mmcblk0/queue/scheduler"));
		assertEquals("2048", read("/sys/block/mmcblk0/bdi/read_ahead_kb"));
		assertEquals("8192", read("/proc/sys/vm/min_free_kbytes"));
	}

	/** With the boot boxes on, the stored values are shown, not the device's; saving them unchanged starts nothing. */
	@Test
	public void storedValuesShownAndUnchangedSaveStartsNothing()
	{
		// "SDFixValue" and "LowBattProzent" are written by literal key.
		prefs.edit().putBoolean(ini.BootApplySDFix, true).putInt("SDFixValue", 512).putBoolean(ini.BootApplyMemFix, true)
				.putInt(ini.MemFixValue, 2048).putInt(ini.BootApplyIOScheduler, 1).putString(ini.IOScheduler, "noop")
				.putInt("LowBattProzent", 15).putInt(ini.IconInterval, 20).commit();
		ActivityController<myXperiaPager> c = Pager.start();
		MaindoThis m = Pager.showTab(c.get(), R.string.tab_title_main);
		assertEquals("512 2048 noop 15% 20 sec", m.editSdFixValue.getText() + " " + m.editMemFixValue.getText() + " "
				+ m.spinnerIoScheduler.getSelectedItem() + " " + m.spinnerLowBattLevel.getSelectedItem() + " "
				+ m.spinnerIconInterval.getSelectedItem());
		shadowOf(app).clearStartedServices();

		c.pause();
		// Saving values equal to those stored starts no service.
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** The service resets read-ahead to 128 when the SD fix is off, and leaves equal or disabled values alone. */
	@Test
	public void serviceDefaultsAndSkips()
	{
		write("/sys/block/mmcblk0/bdi/read_ahead_kb", "2048");
		prefs.edit().putBoolean(ini.BootApplyMemFix, true).putInt(ini.MemFixValue, 4096).commit();
		// The extras ask for all three fixes, but the stored values decide what is done.
		runService(new Intent(app, BackgroundService.class).putExtra(ini.BootApplySDFix, true)
				.putExtra(ini.MemFixValue, true).putExtra(ini.BootApplyNoatime, true));
		// The SD fix is off in preferences, so read-ahead goes back from 2048 to 128.
		assertEquals("128", read("/sys/block/mmcblk0/bdi/read_ahead_kb"));
		// min_free_kbytes already holds the stored 4096, so no sysctl runs.
		assertFalse(deviceLog().contains("sysctl -w"));
		// noatime was never turned on, so nothing is remounted.
		assertFalse(deviceLog().contains("mount -o"));
	}
}
