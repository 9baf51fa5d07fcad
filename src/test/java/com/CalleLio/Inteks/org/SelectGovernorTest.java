/*
 * Tests SelectGovernor, the menu listing profiles and actions. setUp stores three profiles, each
 * with a governor and CPU limits, and hides Secret. menu opens the activity with a given intent
 * and lays out its list, and rows reads each row's two texts. tap clicks the matching row and
 * checks the menu closes. A plain intent lists the visible profiles and actions, while
 * PICK_PROFILE returns the tapped name as the result. APPLY_PROFILE applies the named profile and
 * finishes without showing a choice.
 */
package com.CalleLio.Inteks.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.util.ArrayList;
import java.util.List;

/** The notification menu: SelectGovernor as the ongoing notification and other apps start it. */
public class SelectGovernorTest extends PhoneTest
{
	Application app;
	SharedPreferences prefs;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("undervolting", ini.prefsmode);
		// "profiles" holds the names separated by semicolons. Limits left unset, such as Default's
		// minimum, fall back to a default, which the menu shows as 245MHz.
		prefs.edit().putString("profiles", "Default;Eco;Secret;").putString("Default_govenor", "ondemand").putInt("Default_maxcpu", 4)
				.putString("Eco_govenor", "powersave").putInt("Eco_mincpu", 1).putInt("Eco_maxcpu", 9).commit();
		ini.WriteToIni(prefs, "Secret", ini.ProfileHide, true);
	}

	SelectGovernor menu(Intent intent)
	{
		SelectGovernor menu = Robolectric.buildActivity(SelectGovernor.class, intent.setClass(app, SelectGovernor.class)).setup().get();
		// Without a layout the ListView has no child views, so rows would find none.
		menu.profileListView.layout(0, 0, 480, 1600);
		return menu;
	}

	/** The rows' texts as shown: "text / subtext". */
	static List<String> rows(SelectGovernor menu)
	{
		List<String> rows = new ArrayList<>();
		ListView list = menu.profileListView;
		// Only laid-out children are read, so a row beyond the 1600 px height would be missing.
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText() + " / "
					+ ((TextView) list.getChildAt(i).findViewById(android.R.id.text2)).getText());
		return rows;
	}

	static SelectGovernor tap(SelectGovernor menu, String text)
	{
		List<String> rows = rows(menu);
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).startsWith(text + " / "))
				menu.profileListView.performItemClick(menu.profileListView.getChildAt(i), i, i);
		// The tapped text is the failure message, naming the row that did not close the menu.
		assertTrue(text, menu.isFinishing());
		return menu;
	}

	@Test
	public void listsVisibleProfilesAndActionsTappingAProfileAppliesIt()
	{
		// Hiding the WLAN toggle and fast reboot leaves a fixed list of rows.
		prefs.edit().putBoolean(ini.ShowWlanToggle, false).putBoolean(ini.ShowQuickRebootButton, false).commit();
		ActivityController<SelectGovernor> shown = Robolectric.buildActivity(SelectGovernor.class, new Intent(app, SelectGovernor.class)).setup();
		// the menu opened again shows the list as it is now
		ini.WriteToIni(prefs, "Default", ini.ProfileHide, true);
		// Default is hidden after the menu was shown, and pause and resume rebuild the list from
		// the current preferences.
		SelectGovernor menu = shown.pause().resume().get();
		menu.profileListView.layout(0, 0, 480, 1600);
		// Secret and Default are hidden, so Eco is the only profile row, followed by the actions.
		assertEquals("[Eco / powersave 368MHz - 1200MHz, Profiles / , Voltages / , "
				+ "System info / , Settings / , Rescan media / , Reboot phone / ]", rows(menu).toString());

		tap(menu, "Eco");
		assertEquals("Eco", ini.getCurrentProfile(prefs));
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(BackgroundService.class.getName(), service.getComponent().getClassName());
		// Tapping a profile stores it as current and asks BackgroundService to apply it now.
		assertTrue(service.hasExtra(ini.ApplyProfileNow));
	}

	@Test
	public void actionEntriesOpenTheirTabToggleWlanRescanAndReboot()
	{
		String[] entries = { "Profiles", "Voltages", "System info", "Settings" };
		int[] tabs = { R.string.tab_title_profiles, R.string.tab_title_voltages, R.string.tab_title_sysinfo, R.string.tab_title_main };
		for (int i = 0; i < entries.length; i++)
		{
			Intent open = shadowOf(tap(menu(new Intent()), entries[i])).getNextStartedActivity();
			assertEquals(myXperiaPager.class.getName(), open.getComponent().getClassName());
			// Each entry opens the pager on the tab whose title resource is given in "page";
			// Settings opens the main tab.
			assertEquals(entries[i], tabs[i], open.getIntExtra("page", 0));
		}

		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		boolean wlan = wifi.isWifiEnabled();
		// Here the toggle is not hidden, so its row is present, and tapping it flips WLAN.
		tap(menu(new Intent()), "Toggle WLAN");
		assertEquals(!wlan, wifi.isWifiEnabled());

		tap(menu(new Intent()), "Rescan media");
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard"));

		tap(menu(new Intent()), "Reboot phone");
		// Reboot first runs sync as its own command, then reboot after that command's end marker.
		assertTrue(deviceLog(), deviceLog().contains("sync;echo '##end of command##'\nreboot;"));
		tap(menu(new Intent()), "Fast reboot phone");
		// Fast reboot kills system_server.
		assertTrue(deviceLog(), deviceLog().contains("busybox killall system_server;"));
	}

	@Test
	public void pickProfileReturnsTheTappedProfileApplyProfileAppliesTheNamedOne()
	{
		SelectGovernor pick = menu(new Intent("com.CalleLio.Inteks.org.PICK_PROFILE"));
		// Picking lists only the visible profiles, with no action rows.
		assertEquals("[Default / ondemand 245MHz - 1200MHz, Eco / powersave 368MHz - 1200MHz]", rows(pick).toString());
		tap(pick, "Eco");
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		assertEquals("Eco", shadowOf(pick).getResultIntent().getStringExtra("profile"));
		// Picking returns the name and applies nothing.
		assertNull(shadowOf(app).getNextStartedService());

		SelectGovernor apply = menu(new Intent("com.CalleLio.Inteks.org.APPLY_PROFILE").putExtra("profile", "Eco"));
		// The named profile is applied while the activity starts, which then finishes with no tap.
		assertTrue(apply.isFinishing());
		assertEquals("Eco", ini.getCurrentProfile(prefs));
		assertTrue(shadowOf(app).getNextStartedService().hasExtra(ini.ApplyProfileNow));
	}
}
