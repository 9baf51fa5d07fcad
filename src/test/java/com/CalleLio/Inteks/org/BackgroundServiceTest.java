/*
 * Drives BackgroundService under Robolectric. setUp stores two profiles, makes Eco current and
 * registers a magnetic sensor. start builds and starts the service with an intent, and send
 * delivers broadcasts, then hands any service starts they cause back to that same instance. Each
 * test then checks the cpufreq and proc files, the posted notifications, the device log or the UI
 * mode through PhoneTest's helpers. stop cancels the service's timers before destroying it.
 */
package com.CalleLio.Inteks.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.IBluetoothA2dp;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Timer;
import java.util.function.BooleanSupplier;

/** BackgroundService and the system events that reach it through MyBroadcastReceiver and MyBootCompleteReciver. */
public class BackgroundServiceTest extends PhoneTest
{
	/**
	 * The tests read this file to see which profile's governor was applied, or search the device
	 * log for a write to it to prove none was.
	 */
	static final String GOV = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor";
	/**
	 * The GPS test reads this before the service starts, so it must already exist in the test's
	 * file system.
	 */
	static final String CAM = "/data/data/com.sec.android.app.camera/shared_prefs/com.sec.android.app.camera_preferences.xml";
	Application app;
	SharedPreferences prefs;
	ServiceController<BackgroundService> controller;
	BackgroundService service;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// This must be the same preferences store the service reads, or the stored profiles would
		// not reach it.
		prefs = app.getSharedPreferences("undervolting", ini.prefsmode);
		// granted at install, as on the phone
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
		// Min and max are indexes into the sorted frequency table, not kHz. The first test reads
		// them back as 368640 for index 1 and 1024000 for index 3.
		profile("Eco", "ondemand", 1, 3, 90);
		profile("Night", "powersave", 0, 0, 0);
		// The list holds names, each ending in ';'. Eco is current, so apply-now and every restore
		// go back to ondemand.
		prefs.edit().putString("profiles", "Eco;Night;").putString(ini.CurrentProfile, "Eco").commit();
		// Without this, getDefaultSensor in the car-mode test would find no magnetic sensor to
		// feed events to.
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
	}

	@After
	public void stop()
	{
		// Tests that never call start have no service to stop.
		if (service == null)
			return;
		// Cancelling first means no timer task runs again after the service is destroyed.
		for (Timer t : new Timer[] { service.bootTimer, service.voltagesTimer, service.profilesTimer, service.modulesTimer })
			if (t != null)
				t.cancel();
		controller.destroy();
	}

	void profile(String name, String gov, int min, int max, int threshold)
	{
		ini.WriteGovenor(prefs, name, gov);
		ini.WriteMinCpu(prefs, name, min);
		ini.WriteMaxCpu(prefs, name, max);
		ini.WriteTresho(prefs, name, threshold);
	}

	void start(Intent intent)
	{
		// The start id is 1 here, and send delivers later starts with id 2.
		controller = Robolectric.buildService(BackgroundService.class, intent).create().startCommand(0, 1);
		service = controller.get();
	}

	/** Sends a broadcast and hands the services it started to the running BackgroundService. */
	void send(Intent broadcast)
	{
		app.sendBroadcast(broadcast);
		idle();
		// Robolectric only records started services and does not run them. Draining the queue
		// delivers each recorded start to the running instance, in the order they were recorded.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
			service.onStartCommand(i, 0, 2);
	}

	/**
	 * The scale is 100, so level reads as a percentage. A plugged value of 0 means the phone runs
	 * on battery.
	 */
	static Intent battery(int level, int plugged)
	{
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
	}

	Notification notification(int id)
	{
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/**
	 * The loop polls at most 200 times, 50 ms apart, so about 10 s. It returns quietly on timeout,
	 * and the caller's assertion then fails.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
	}

	@Test
	public void startApplyingProfileShowsOngoingNotificationAndMarksProfilesSave() throws Exception
	{
		// The governor is preset to something other than the profile's, so reading ondemand proves
		// the profile was written.
		write(GOV, "performance");
		start(new Intent(app, BackgroundService.class).putExtra(ini.ApplyProfileNow, true));

		assertEquals("ondemand", read(GOV));
		assertEquals("368640", read("/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq"));
		assertEquals("1024000", read("/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq"));
		assertEquals("90", read("/sys/devices/system/cpu/cpu0/cpufreq/ondemand/up_threshold"));
		Notification n = notification(2);
		// The title shows the profile's max of 1024000 kHz as 1024Mhz.
		assertEquals("1024Mhz Profile:Eco", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Batt: "));
		// 768 MHz between 245 and 1200 MHz: step 3 of the CPU-speed icon
		assertEquals(R.drawable.ico_task_3, n.icon);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// The SAVE mark is cleared when a profile is applied and set again only later, off this
		// thread, so the test polls for it.
		assertFalse(ini.getProfilesAreSave(prefs));
		waitFor(() -> ini.getProfilesAreSave(prefs));
		assertTrue(ini.getProfilesAreSave(prefs));
		// at the profile's maximum the icon shows its top step
		BackgroundService.speedTimer.cancel();
		write("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq", "1024000");
		service.new SpeedCpuTask().run();
		assertEquals(R.drawable.ico_task_5, notification(2).icon);
	}

	@Test
	public void startsOnAPhoneWithoutBluetooth()
	{
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		start(new Intent(app, BackgroundService.class));
		// A second start asking for a notification update checks that the service still posts
		// notification 2 without Bluetooth.
		service.onStartCommand(new Intent(app, BackgroundService.class).putExtra("updatenotify", true), 0, 2);
		assertTrue(notification(2) != null);
	}

	@Test
	public void bootAppliesWhatIsMarkedSaveAndNotifiesTheRest() throws Exception
	{
		// Voltages are marked SAVE with Vsel0 at 875. The profile is set to apply at boot but is
		// not marked SAVE. Only tun.ko is flagged for loading, and userinit and swappiness 20 are
		// set for boot.
		prefs.edit().putBoolean("BootApplyVoltages", true).putBoolean(ini.VoltagesSave, true).putString("Vsel0", "875")
				.putBoolean(ini.BootApplyProfile, true).putBoolean(ini.BootLoadModule, true).putInt(ini.LoadModule + "tun.ko", 1)
				.putBoolean(ini.Userinit, true).putBoolean(ini.BootApplySwappiness, true).putInt(ini.Swappiness, 20).commit();
		// The script writes a marker file, so the test can see that it ran.
		write("/sdcard/userinit.sh", "echo ran > /data/local/tmp/ran");
		try
		{
			app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			idle();
			// The boot receiver's start is only recorded, so the test checks its BootComplete
			// extra and then starts the service with that intent.
			Intent boot = shadowOf(app).getNextStartedService();
			assertTrue(boot.hasExtra("com.CalleLio.Inteks.org.BootComplete"));
			start(boot);
			// The boot work finishes off the test thread. The test waits until swappiness reads 20
			// before checking the other results.
			waitFor(() -> "20".equals(read("/proc/sys/vm/swappiness")));

			String log = deviceLog();
			// Vsel0 is paired with 245760, the lowest frequency in the table.
			assertTrue(log, log.contains("echo 245760 875 > /sys/devices/system/cpu/cpu0/cpufreq/vdd_levels"));
			assertTrue(log, log.contains("insmod /system/lib/modules/tun.ko"));
			// Only modules flagged in the preferences are loaded.
			assertFalse(log, log.contains("cifs.ko"));
			assertEquals("ran", read("/data/local/tmp/ran"));
			assertEquals("20", read("/proc/sys/vm/swappiness"));
			// the profile is not marked SAVE: not applied, a notification asks to apply it again
			assertFalse(log, log.contains("> " + GOV));
			assertEquals("Profile not marked as 'SAVE'", notification(BackgroundService.ProfileNotification).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			// Voltages were marked SAVE and applied, so no voltage notification appears.
			assertNull(notification(BackgroundService.VoltageNotification));

			// voltages and modules both not SAVE: each notification opens its own tab
			prefs.edit().putBoolean(ini.VoltagesSave, false).putBoolean(ini.ModulesSave, false).commit();
			// Running the boot task again with voltages and modules unmarked should post a
			// notification for each. The modules one is checked through the "page" extra of its
			// intent.
			service.new BootCompleteTask().run();
			Intent open = shadowOf(notification(BackgroundService.ModulesNotification).contentIntent).getSavedIntent();
			assertEquals(R.string.tab_title_moduleloader, open.getIntExtra("page", 0));
		}
		finally
		{
			// These files are removed even when an assertion fails, so later tests do not see
			// them.
			new File("/sdcard/userinit.sh").delete();
			new File("/sdcard/userinit.result.txt").delete();
			new File("/data/local/tmp/ran").delete();
		}
	}

	@Test
	public void carModeFollowsTheMagneticFieldAroundTheStoredLevel()
	{
		// carModeOn is static and can be left on by an earlier test, so it is reset here.
		BackgroundService.carModeOn = false;
		prefs.edit().putInt(ini.AutoSwitchCarmodeOn, 1).putInt(ini.CarModeOnValue, 500).commit();
		start(new Intent(app, BackgroundService.class).putExtra(ini.CarModeValue, true));
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		UiModeManager ui = (UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE);
		Sensor magnetic = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// The field magnitudes are about 621, 450 and 399. 621 is above 500 and turns car mode on.
		// 450 is below 500 yet keeps it on, and only 399 turns it off, as the expected modes below
		// show.
		float[][] steps = { { 30, -620, 10 }, { 450, 0, 0 }, { 0, 0, 399 } };
		int[] modes = { Configuration.UI_MODE_TYPE_CAR, Configuration.UI_MODE_TYPE_CAR, Configuration.UI_MODE_TYPE_NORMAL };
		for (int i = 0; i < steps.length; i++)
		{
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, steps[i]).build());
			assertEquals("step " + i, modes[i], ui.getCurrentModeType());
		}
		// switching off alone: a strong field no longer turns car mode on, a weak one still turns it off
		prefs.edit().putInt(ini.AutoSwitchCarmodeOn, 0).putInt(ini.AutoSwitchCarmodeOff, 1).commit();
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, steps[0]).build());
		assertEquals(Configuration.UI_MODE_TYPE_NORMAL, ui.getCurrentModeType());
		// Car mode is switched on directly, so the weak field has something to turn off.
		service.SwitchToCarmode(true);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, steps[2]).build());
		assertEquals(Configuration.UI_MODE_TYPE_NORMAL, ui.getCurrentModeType());
	}

	@Test
	public void screenOffProfileOnceThenRestoredAndDrainPerHourOnUnlock()
	{
		// This static battery level can carry over from another test, so it is reset.
		MyBroadcastReceiver.screenOffBattLevel = 0;
		ini.WriteApplyScreenOffProfile(prefs, true, "Night");
		start(new Intent(app, BackgroundService.class));
		// 80% is the level recorded when the screen goes off, which the drain figure is based on.
		send(battery(80, 0));
		send(new Intent(Intent.ACTION_SCREEN_OFF));
		assertEquals("powersave", read(GOV));
		// The governor is changed by hand. A second screen-off must leave it alone, which shows
		// the screen-off profile is applied only once.
		write(GOV, "userspace");
		send(new Intent(Intent.ACTION_SCREEN_OFF));
		assertEquals("userspace", read(GOV));
		send(battery(74, 0));
		// Three hours pass on the main looper's clock between screen-off and unlock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
		send(new Intent(Intent.ACTION_SCREEN_ON));
		// Screen-on restores the current profile, Eco, with the ondemand governor.
		assertEquals("ondemand", read(GOV));
		send(new Intent(Intent.ACTION_USER_PRESENT));
		// The drain is 80 minus 74, which is 6%, over 3.0 h, giving 2.00%/Hour.
		assertTrue(notification(2).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("drain6% / 3.0h = 2.00%/Hour"));
	}

	@Test
	public void batteryChangesGiveChargerAndLowBatteryProfileInAndOut()
	{
		// Night becomes the low-battery profile below 30%.
		ini.WriteBootApplyLowBattProfile(prefs, true, "Night", 30);
		start(new Intent(app, BackgroundService.class));
		// low but charging: no low-battery profile yet
		send(battery(20, BatteryManager.BATTERY_PLUGGED_AC));
		assertEquals("connected:AC", notification(chargecontrol.notificationID).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Even at 20%, being on AC keeps the low-battery profile from being applied.
		assertFalse(deviceLog().contains(GOV));
		send(battery(20, 0));
		// Unplugging removes the charge notification and applies Night, since 20 is below 30.
		assertNull(notification(chargecontrol.notificationID));
		assertEquals("powersave", read(GOV));
		// At 35%, above the 30% limit, the current profile Eco comes back.
		send(battery(35, 0));
		assertEquals("ondemand", read(GOV));
	}

	@Test
	public void a2dpPlayingAppliesTheA2dpProfileWhenTheOptionIsOn()
	{
		prefs.edit().putString(ini.A2DpProfile, "Night").commit();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// BluetoothA2dp is built by reflection around the shadow adapter and then registered as
		// the adapter's A2DP proxy.
		BluetoothA2dp a2dp = ReflectionHelpers.callConstructor(BluetoothA2dp.class,
				ClassParameter.from(Context.class, app), ClassParameter.from(BluetoothAdapter.class, adapter));
		shadowOf(a2dp).addDevice(adapter.getRemoteDevice("00:11:22:33:44:55"), BluetoothProfile.STATE_CONNECTED);
		// the headset plays while it is asked
		ReflectionHelpers.setField(a2dp, "mService", Proxy.newProxyInstance(IBluetoothA2dp.class.getClassLoader(),
				new Class<?>[] { IBluetoothA2dp.class }, (p, m, args) -> m.getName().equals("isA2dpPlaying")));
		shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
		start(new Intent(app, BackgroundService.class));
		String action = "android.bluetooth.a2dp.profile.action.PLAYING_STATE_CHANGED";
		Intent playing = new Intent(action).putExtra("android.bluetooth.profile.extra.STATE", BluetoothA2dp.STATE_PLAYING);
		send(playing);
		// While ApplyA2DpProfile is off, a playing headset changes no governor.
		assertFalse(deviceLog().contains(GOV));
		// This intent carries no state extra, so it sends a change between the two playing
		// broadcasts.
		send(new Intent(action));
		prefs.edit().putBoolean(ini.ApplyA2DpProfile, true).commit();
		send(playing);
		assertEquals("powersave", read(GOV));
	}

	@Test
	public void sdcardMountedIsRemountedNoatime()
	{
		ini.WriteBootApplyNoatime(prefs, true);
		start(new Intent(app, BackgroundService.class));
		// The path in the mount intent's data is the mount point that gets remounted.
		send(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/sdcard")));
		assertTrue(deviceLog().contains("mount -o remount,noatime,nodiratime auto /mnt/sdcard"));
	}

	@Test
	public void gpsOnSwitchesTheCameraGpsSettingOn()
	{
		// The camera package is installed with uid 10042, so the chown afterwards can be matched
		// to that uid.
		PackageInfo camera = new PackageInfo();
		camera.packageName = "com.sec.android.app.camera";
		camera.applicationInfo = new android.content.pm.ApplicationInfo();
		camera.applicationInfo.packageName = camera.packageName;
		camera.applicationInfo.uid = 10042;
		shadowOf(app.getPackageManager()).installPackage(camera);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// a camera with many settings: the whole file is kept
		String prefsText = read(CAM).replace("</map>", "    <string name=\"pad\">" + "x".repeat(12000) + "</string>\n</map>");
		write(CAM, prefsText);
		start(new Intent(app, BackgroundService.class));
		send(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));

		// Every value="0" in the file must become value="1", and every other byte must stay the
		// same.
		assertEquals(prefsText.replace("value=\"0\"", "value=\"1\""), read(CAM));
		assertTrue(deviceLog().contains("chown 10042.10042 " + CAM));
		// Notification 666 must open myXperiaPager on its main tab.
		Intent open = shadowOf(notification(666).contentIntent).getSavedIntent();
		assertEquals(myXperiaPager.class.getName(), open.getComponent().getClassName());
		assertEquals(R.string.tab_title_main, open.getIntExtra("page", 0));
	}
}
