/*
 * Drives the myXperiaPager activity through Robolectric to check its tool tabs and options menu
 * from click to result. The tests cover the Userinit script editor and runner, the module loader
 * list, the settings check boxes, the sysinfo text and the "page" intent extra. They also cover
 * the backup, restore, donate, dump and exit menu items. Tabs are reached with VoltageTabsTest's
 * start and tab helpers. Results are read back from shared preferences, files under /sdcard and
 * /data, shadow toasts, started intents and the command log named by DEVICE_LOG. Tests that create
 * files delete them in finally blocks, so later tests start from the same state.
 */
package com.CalleLio.Inteks.org;

import static com.CalleLio.Inteks.org.VoltageTabsTest.prefs;
import static com.CalleLio.Inteks.org.VoltageTabsTest.start;
import static com.CalleLio.Inteks.org.VoltageTabsTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** The Userinit, module loader, settings and sysinfo tabs, and the pager's options menu. */
public class ToolTabsTest extends PhoneTest
{
	/** Test on the Userinit tab, then the dialog's button. */
	static void userinitDialog(UserInit u, int button)
	{
		// The click must open an AlertDialog, because the latest one is fetched right away. idle()
		// then lets the work posted by the chosen button finish before the caller asserts.
		u.settingsLayout.findViewById(R.id.btnTestUserinit).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	@Test
	public void userinitIsEditedTestedAndRunAtBoot()
	{
		// Deleting the script first makes the tab open in its "<<no file>>" state.
		new File("/sdcard/userinit.sh").delete();
		try
		{
			myXperiaPager a = start();
			UserInit u = (UserInit) tab(a, R.string.tab_title_userinit);
			TextView text = (TextView) u.settingsLayout.findViewById(R.id.textUserInitInhalt);
			assertEquals("<<no file>>", text.getText().toString());

			// Going by the assertions below, the negative button creates a script holding only the
			// shell line. It then opens that script in an editor through a text/plain ACTION_VIEW
			// intent.
			userinitDialog(u, DialogInterface.BUTTON_NEGATIVE);
			assertEquals("#!/system/bin/sh", read("/sdcard/userinit.sh"));
			Intent edit = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, edit.getAction());
			assertEquals("file:///sdcard/userinit.sh", edit.getDataString());
			assertEquals("text/plain", edit.getType());

			write("/sdcard/userinit.sh", "echo hello from $(id -u)\n");
			// The positive button runs the script. The result file must end with its output "hello
			// from 0", so `id -u` printed 0 and the script ran as uid 0.
			userinitDialog(u, DialogInterface.BUTTON_POSITIVE);
			assertEquals("userinit executed", ShadowToast.getTextOfLatestToast());
			assertTrue(read("/sdcard/userinit.result.txt").endsWith(":\nhello from 0"));

			// Output on stderr makes the run count as an error. The toast then points to the
			// result file, which ends with the error text.
			write("/sdcard/userinit.sh", "echo broken >&2\n");
			userinitDialog(u, DialogInterface.BUTTON_POSITIVE);
			assertEquals("userinit error check-> /sdcard/userinit.result.txt for results", ShadowToast.getTextOfLatestToast());
			assertTrue(read("/sdcard/userinit.result.txt").endsWith("broken"));

			((CheckBox) u.settingsLayout.findViewById(R.id.CheckExecuteUserinit)).setChecked(true);
			// The flag is read only after moving to another tab, so storing the box happens on
			// leaving the Userinit tab, not on the check itself.
			tab(a, R.string.tab_title_settings);
			assertTrue(ini.getExecuteUserInit(prefs()));
		}
		finally
		{
			new File("/sdcard/userinit.sh").delete();
			new File("/sdcard/userinit.result.txt").delete();
		}
	}

	@Test
	public void moduleLoaderLoadsAndRemembersCheckedModules()
	{
		// Both preferences are written before the activity starts, so the list is built from them:
		// cifs.ko in row 0 starts unchecked and the saved tun.ko in row 1 starts checked.
		prefs().edit().putBoolean("2131230811", true).commit();
		ini.WriteLoadModule(prefs(), "tun.ko");
		myXperiaPager a = start();
		moduleloader m = (moduleloader) tab(a, R.string.tab_title_moduleloader);
		ListView list = (ListView) m.settingsLayout.findViewById(R.id.listViewModule);
		assertEquals("cifs.ko", m.adapter.getItem(0));
		assertFalse(list.isItemChecked(0));
		assertTrue(list.isItemChecked(1));

		// Emptying the log first leaves only the commands caused by the two clicks below.
		write(System.getenv("DEVICE_LOG"), "");
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(1);
		// Checking cifs.ko issues one insmod, and unchecking tun.ko adds no command. Both new
		// states are still saved to preferences.
		assertEquals("insmod /system/lib/modules/cifs.ko;echo '##end of command##'", deviceLog());
		assertTrue(ini.GetLoadModule(prefs(), "cifs.ko"));
		assertFalse(ini.GetLoadModule(prefs(), "tun.ko"));
	}

	@Test
	public void settingsStoreFlagsLauncherEntryAndModuleTab()
	{
		myXperiaPager a = start();
		// With default settings the pager has no module loader tab, so tab() returns null.
		assertNull(tab(a, R.string.tab_title_moduleloader));
		settings s = (settings) tab(a, R.string.tab_title_settings);
		assertTrue(s.volumeControlBox.isChecked());
		s.volumeControlBox.setChecked(false);
		s.moduleLoaderBox.setChecked(true);
		s.wlanToggleBox.setChecked(false);
		s.rebootButtonBox.setChecked(false);
		s.quickRebootButtonBox.setChecked(false);
		s.editVoltagesBox.setChecked(false);
		// The boxes take effect on leaving the settings tab. The VolumeControl component gets
		// disabled and all four display flags are stored as false.
		tab(a, R.string.tab_title_sysinfo);

		ComponentName volume = new ComponentName(a, VolumeControl.class);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, a.getPackageManager().getComponentEnabledSetting(volume));
		assertFalse(ini.GetShowWlanToggle(prefs()) || ini.GetShowRebootButton(prefs()) || ini.GetShowQuickRebootButton(prefs())
				|| ini.GetShowEditVoltages(prefs()));
		// A newly started activity, built after the flag was saved, now includes the module loader
		// page.
		assertTrue(tab(start(), R.string.tab_title_moduleloader) instanceof moduleloader);

		s = (settings) tab(a, R.string.tab_title_settings);
		s.volumeControlBox.setChecked(true);
		tab(a, R.string.tab_title_sysinfo);
		// Re-checking the box enables the component again on the next tab change.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, a.getPackageManager().getComponentEnabledSetting(volume));
	}

	@Test
	public void sysinfoTabAndMenuShowTheSystemValues()
	{
		myXperiaPager a = start();
		// The menu item also switches the pager to the sysinfo page, which the adapter check below
		// confirms.
		shadowOf(a).clickMenuItem(R.id.showsysinfo);
		idle();
		ViewPager pager = (ViewPager) a.findViewById(R.id.myViewPager);
		assertEquals(R.string.tab_title_sysinfo, ((myXperiaPager.MyPagerAdapter) pager.getAdapter()).getTabItemId(pager.getCurrentItem()));
		sysinfo s = (sysinfo) tab(a, R.string.tab_title_sysinfo);
		String text = s.sysInfoText.getText().toString();
		assertTrue(text, text.contains("\nscaling_governor = ondemand\nscaling_min_freq = 245760\nscaling_max_freq = 1200000\nThreshold = 80"));
		// 10:00:50.000 is 36,050 s, which at 10 ms per tick means a count of 3,605,000 for 245760
		// kHz.
		assertTrue(text, text.contains("\n245760    10:00:50.000\n")); // time_in_state counts 10 ms ticks
	}

	/** A tab asked for by the starting intent is shown once; later the user's tab, or a new intent's, stays. */
	@Test
	public void pageExtraOpensItsTabOnce()
	{
		// The extra is in the starting intent, so sysinfo must be the first page shown.
		ActivityController<myXperiaPager> c = Robolectric.buildActivity(myXperiaPager.class,
				new Intent().putExtra("page", R.string.tab_title_sysinfo)).setup();
		ViewPager pager = (ViewPager) c.get().findViewById(R.id.myViewPager);
		myXperiaPager.MyPagerAdapter tabs = (myXperiaPager.MyPagerAdapter) pager.getAdapter();
		assertEquals(R.string.tab_title_sysinfo, tabs.getTabItemId(pager.getCurrentItem()));
		c.get().showTab(R.string.tab_title_main);
		// Pausing and resuming with the same intent must leave the user's choice of main and not
		// reopen sysinfo.
		c.pause().resume();
		assertEquals(R.string.tab_title_main, tabs.getTabItemId(pager.getCurrentItem()));
		// newIntent replaces the intent, and its page extra is applied on the next resume.
		c.pause().newIntent(new Intent().putExtra("page", R.string.tab_title_settings)).resume();
		assertEquals(R.string.tab_title_settings, tabs.getTabItemId(pager.getCurrentItem()));
	}

	static Menu menu(myXperiaPager a)
	{
		// Building a fresh RoboMenu on each call shows which items onCreateOptionsMenu adds for
		// the current state, such as the restore and donate items that come and go.
		Menu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		return m;
	}

	@Test
	public void menuBacksUpRestoresDonatesAndSendsTheDump()
	{
		// The app's own preferences file at its device path: backup copies it to
		// /sdcard/undervolting.xml and restore copies it back.
		String phoneCopy = "/data/data/com.CalleLio.Inteks.org/shared_prefs/undervolting.xml";
		try
		{
			myXperiaPager a = start();
			shadowOf(a).clickMenuItem(R.id.menueSettingsBackup);
			// With no preferences file present, backup reports Failed, and restore stays hidden
			// until a backup exists.
			assertEquals("Failed", ShadowToast.getTextOfLatestToast());
			assertNull(menu(a).findItem(R.id.menueSettingsRestore));
			write(phoneCopy, "<map><int name=\"showicon\" value=\"0\" /></map>");
			shadowOf(a).clickMenuItem(R.id.menueSettingsBackup);
			assertEquals("OK", ShadowToast.getTextOfLatestToast());
			assertEquals(read(phoneCopy), read("/sdcard/undervolting.xml"));
			assertTrue(menu(a).findItem(R.id.menueSettingsRestore) != null);

			write("/sdcard/undervolting.xml", "<map />");
			shadowOf(a).clickMenuItem(R.id.menueSettingsRestore);
			assertEquals("<map />", read(phoneCopy));
			// Restore ends by logging a busybox killall of the app's own package.
			assertTrue(deviceLog().endsWith("busybox  killall com.CalleLio.Inteks.org;echo '##end of command##'"));

			shadowOf(a).clickMenuItem(R.id.menueDonate);
			assertEquals("market://details?id=com.SetVsel2.Inteks.org", shadowOf(a).getNextStartedActivity().getDataString());
			shadowOf(a).clickMenuItem(R.id.menueSendDump);
			Intent chooser = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			// Send dump wraps a mail intent in a chooser, and the mail text carries the sysinfo
			// values such as scaling_max_freq.
			Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("scaling_max_freq = 1200000"));
			prefs().edit().putBoolean("donated", true).commit();
			// Once "donated" is true, the rebuilt menu leaves out the donate item.
			assertNull(menu(a).findItem(R.id.menueDonate));
		}
		finally
		{
			// Walks from the file up to, but not including, /data/data. File.delete returns false
			// on a directory that still has entries and leaves it in place.
			for (File f = new File(phoneCopy); !f.getPath().equals("/data/data"); f = f.getParentFile())
				f.delete();
			new File("/sdcard/undervolting.xml").delete();
		}
	}

	@Test
	public void exitKillsTheProcessGivenToTheApp() throws Exception
	{
		// A real sleep process gives the exit handler a live PID to kill.
		Process app = new ProcessBuilder("sleep", "60").start();
		try
		{
			myXperiaPager a = start();
			assertTrue(new com.Elvazo.Inteks.org.root(a).rootAccessOK()); // else Exit would end this JVM
			// ShadowProcess now reports this PID as the app's own, so Exit targets the sleep
			// process.
			ShadowProcess.setPid((int) app.pid());
			shadowOf(a).clickMenuItem(R.id.menueExitCalleLio);
			assertTrue(app.waitFor(10, TimeUnit.SECONDS));
			// Java reports a process ended by a signal as 128 plus the signal number, so 137 means
			// SIGKILL (9).
			assertEquals(137, app.exitValue());
		}
		finally
		{
			app.destroy();
		}
	}
}
