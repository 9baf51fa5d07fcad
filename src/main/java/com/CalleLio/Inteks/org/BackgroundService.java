/*
 * Runs a long-lived Android service that applies CPU, voltage, module, swap and storage tweaks
 * through a root shell and keeps an ongoing status notification with the current CPU speed and
 * battery drain. Start intents reach handleServiceIntent, which can schedule a one-shot boot task,
 * and then ApplySavedPrefs, which runs each tweak named by an intent extra. Voltages, profiles and
 * modules use a two-step save flag: applying writes false, and a timer task writes true after a
 * delay. The boot task re-applies a group only when its flag is true, and otherwise posts a red
 * notification. A magnetic sensor listener can switch car mode on or off, and a Bluetooth A2DP
 * proxy reports whether audio is streaming.
 */
package com.CalleLio.Inteks.org;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.UiModeManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.Elvazo.Inteks.org.myLogger;
import com.Elvazo.Inteks.org.root;
import com.Elvazo.Inteks.org.su;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also listens to the magnetic field sensor, but only while ApplySavedPrefs has registered it
 * because one of the car mode auto-switch options is on.
 */
public class BackgroundService extends Service implements SensorEventListener {
	NotificationManager notificationManager;
	PendingIntent contentIntent;
	Intent selectGovernorIntent;
	Notification notification;
	/**
	 * Static, so the single periodic speed task outlives any one instance; SetTimerInterval and
	 * onDestroy cancel it and set it to null before anything else.
	 */
	static Timer speedTimer;
	Timer bootTimer;
	Timer voltagesTimer;
	Timer profilesTimer;
	Timer modulesTimer;
	SharedPreferences prefs;
	
	private SensorManager mSensorManager;
	private Sensor mMagneticSensor;
	
	Context context;
	String savedGovernor;
	root rootHelper;
	/**
	 * Holds the largest absolute axis value from the last sensor event, or -1 while the sensor is
	 * off; -1 also hides the "MF:" part of the notification text.
	 */
	int sensorMagnitude;
	static int timerIntervalSec;
	/**
	 * The defaults 1 and 2 are also what CheckSpeeds falls back to when reading fails, so the icon
	 * scale divides by a nonzero range.
	 */
	static int minSpeedKhz = 1;
	static int maxSpeedKhz = 2;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private su.r00t rootAccess;
	
	DecimalFormat decimalFormat;
	static int pendingLoadCount=0;
	
	/**
	 * Static flag that SwitchToCarmode sets, so onSensorChanged requests car mode only once while
	 * it stays on.
	 */
	static boolean carModeOn=false;
	/**
	 * Set from the show-icon preference in SetTimerInterval; when true no speed timer runs and the
	 * notification uses the empty drawable.
	 */
	public static boolean noIcon=false;

    /**
     * Assigned to notification.when only when noIcon is set and the SDK is 13 or lower; the sign
     * depends on whether the SDK is 9 or higher.
     */
    private static final long TIME_HIDDEN = android.os.Build.VERSION.SDK_INT >= 9 ? -Long.MAX_VALUE : Long.MAX_VALUE;

	/**
	 * Notification ids for the three "not marked as SAVE" warnings; each check task cancels the
	 * matching id once its flag becomes true.
	 */
	public static int VoltageNotification=5;
	public static int ProfileNotification=6;
	public static int ModulesNotification=7;
	
	@Override
	public void onCreate() {
		super.onCreate();
		rootHelper=new root(this);
		myLogger.LogInfo("OnCreate");
		context = this;
		sensorMagnitude=-1;

		decimalFormat = new DecimalFormat("0.00");

		// If getting a system service or the prefs fails, the error is only logged, and later
		// calls that use mSensorManager or prefs would then fail.
		try {
			mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			mMagneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			prefs=getSharedPreferences("undervolting", ini.prefsmode);

		} catch (Exception e) {
			myLogger.LogErr("set sharedPrefs ", e);

		}

		rootAccess=rootHelper.StartRootShell();
	    CheckSpeeds();
	    SetTimerInterval(ini.getIconInterval(prefs));

		
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_USER_PRESENT);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);
			filter.addAction(Intent.ACTION_POWER_CONNECTED);
			if (Build.VERSION.SDK_INT >= 9)
				filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
			
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			if (Build.VERSION.SDK_INT >= 11)
				filter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
			
			mybroadcastReceiver = new MyBroadcastReceiver();
			registerReceiver(mybroadcastReceiver, filter);

			// media mount needs its own filter with the file data scheme
			IntentFilter filter2 = new IntentFilter();
			filter2.addAction(Intent.ACTION_MEDIA_MOUNTED);
			filter2.addDataScheme("file");
			registerReceiver(mybroadcastReceiver, filter2);

		} catch (Exception e) {
			myLogger.LogErr("registerbroardcastreciver ", e);
		}

		// The charge notification is restored only on kernels that expose fast_charge and only
		// when the last stored charger state was connected.
		if ((new File("/sys/kernel/fast_charge").exists())) {
			if(ini.GetLastChargerState(prefs)){
				chargecontrol.ShowChargeNotify(this,ini.GetLastChargerType(prefs));
			}
		}

		// The A2DP proxy arrives later through headset.onServiceConnected; until then a2dpProfile
		// stays null and isA2DPplaying returns false.
		if (Build.VERSION.SDK_INT >= 9) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			headsetListener = new headset(); 
			if (mBluetoothAdapter != null)
				mBluetoothAdapter.getProfileProxy(this, headsetListener, BluetoothProfile.A2DP);
		}		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Retries the A2DP proxy request on each start while no proxy has connected yet, for
		// example when the adapter had no profile during onCreate.
		if (Build.VERSION.SDK_INT >= 9) {
			if (headsetListener == null) {
				headsetListener = new headset();
			}
			if (headsetListener != null && headsetListener.a2dpProfile == null && mBluetoothAdapter != null) {
				mBluetoothAdapter.getProfileProxy(this, headsetListener, BluetoothProfile.A2DP);
			}
		}
		// START_STICKY lets the system restart the service with a null intent, which is skipped
		// here so only the Bluetooth retry runs.
		if (intent != null) {
			handleServiceIntent(intent);
		}
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		// Only the static speed timer is cancelled here; the sensor listener and the receiver are
		// unregistered as well.
		if (speedTimer != null) {
			speedTimer.cancel();
			speedTimer = null;
		}
		mSensorManager.unregisterListener(this);
		unregisterReceiver(mybroadcastReceiver);
	}

	
//-------------------------------TIMERS------------------------------
	
	class BootCompleteTask extends TimerTask {

		@Override
		public void run() {
			myLogger.LogInfo("BootCompleteTask");
			
			// Voltages are re-applied only when the save flag is still true; a false flag means an
			// earlier apply never reached its check task, so the user gets a warning that opens
			// the voltages page instead.
			if (ini.getBootApplyVoltages(prefs)) {
				if (ini.getVoltagesAreSave(prefs)) {
					applySavedVoltages(20);
				} else{
					Intent intent=new Intent(BackgroundService.this, myXperiaPager.class);
					intent.putExtra("page", R.string.tab_title_voltages);
					ShowNotSaveNotify("Voltages not marked as 'SAVE'", "pls re Apply them if you want them to applied at boot.", VoltageNotification, intent);
				}
			}

			if (ini.GetBootApplyCurrentProfile(prefs)) {
				if (ini.getProfilesAreSave(prefs)) {
					applyCurrentProfile(20);
				} else{
					ShowNotSaveNotify("Profile not marked as 'SAVE'", "pls re Apply them if you want them to applied at boot.", ProfileNotification,new Intent(BackgroundService.this, SelectGovernor.class));
				}
			}
			
			if (ini.GetBootLoadModule(prefs)) {
				if (ini.getModulesAreSave(prefs)) {
					applyLoadModules(20);
				} else{
					Intent intent=new Intent(BackgroundService.this, myXperiaPager.class);
					intent.putExtra("page", R.string.tab_title_moduleloader);
					ShowNotSaveNotify("Load Modules not marked as 'SAVE'", "pls re Apply them if you want them to applied at boot.",ModulesNotification , intent);
				}
			}

			
			// Runs userinit.sh only when the option is on and the file exists on the external card
			// path given by rootHelper.
			if (ini.getExecuteUserInit(prefs)){
				if((new File(rootHelper.getExternalSdcard() + "/userinit.sh")).exists()){
				rootHelper.RunUserInit();
			}
			}

			
			// Each extra is set to true only so that hasExtra in ApplySavedPrefs selects that
			// block; the values themselves are never read.
			Intent intent = new Intent();
			intent.putExtra(ini.BootApplySwapfile, true);
			intent.putExtra(ini.BootApplySDFix, true);
			intent.putExtra(ini.MemFixValue, true);
			intent.putExtra(ini.BootApplyNoatime, true);
			intent.putExtra(ini.IOScheduler, true);
			intent.putExtra(ini.CarModeValue, true);
			
			myLogger.LogInfo("start bootcomplete applyprefs");
			ApplySavedPrefs(intent);
			
			CheckSpeeds();
			
			// Cancelling the timer from inside its own task ends the timer thread after this
			// single run.
			bootTimer.cancel();
		}
	}

	/**
	 * Runs once, applyDelaySeconds after applySavedVoltages; reaching it means the voltages stayed
	 * in effect that long, so the save flag is written true and the pending warning is cleared.
	 */
	class checkVoltagesSaveTask extends TimerTask {

		@Override
		public void run() {

			// The flag is written even when noIcon is set; only the notification updates are
			// skipped then.
			ini.writeVoltagesAreSave(prefs, true);
			if(!noIcon){
			ShowSpeedNotify(R.drawable.icon, "OK", true, "Voltages OK");
			NotificationManager notificationManager;
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel(VoltageNotification);
			}
			voltagesTimer.cancel();
		}
	}

	/**
	 * Same pattern as the voltage check: it marks the current profile as saved and removes the
	 * profile warning after the delay given to applyCurrentProfile.
	 */
	class checkProfilesSaveTask extends TimerTask {

		@Override
		public void run() {

			ini.writeProfilesAreSave(prefs, true);
			if(!noIcon){
			ShowSpeedNotify(R.drawable.icon, "OK", true, "Profiles OK");
			NotificationManager notificationManager;
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel(ProfileNotification);
			}
			profilesTimer.cancel();
		}
	}

	/**
	 * Same pattern for kernel modules: it marks them saved after applyLoadModules's delay and
	 * removes the modules warning.
	 */
	class checkModulesSaveTask extends TimerTask {

		@Override
		public void run() {

			ini.writeModulesAreSave(prefs, true);
			if(!noIcon){
			ShowSpeedNotify(R.drawable.icon, "OK", true, "Moudules OK");
			NotificationManager notificationManager;
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel(ModulesNotification);
			}
			modulesTimer.cancel();
		}
	}

	

	
	/**
	 * Periodic task on speedTimer that reads cpu0's current frequency and maps it onto the task
	 * icons; if the read or parse fails, the tick is skipped without changing the notification.
	 */
	class SpeedCpuTask extends TimerTask {

		@Override
		public void run() {
			int drawableId = R.drawable.ico_task_5;
			int currentSpeedKHz;
			try {
				currentSpeedKHz = Integer.parseInt(rootHelper.Cat("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq"));
			} catch (Exception e) {
				myLogger.LogErr("cant get cpu speed 0", e);
				return;
			}
			// Scales the speed linearly to 0..6 within [minSpeedKhz, maxSpeedKhz]. For example,
			// min 200000, max 1000000 and current 600000 gives 6.0/800000*400000 = 3, so
			// ico_task_3; current 900000 gives 5.25, cast to 5, which has no case and keeps
			// ico_task_5.
			int drawFactor=(int) (6.0 / (maxSpeedKhz - minSpeedKhz) * (currentSpeedKHz - minSpeedKhz));
			switch (drawFactor){
			case 0:
		            drawableId = R.drawable.ico_task_0;
		            break;
			case 1:
			    drawableId = R.drawable.ico_task_1;
			    break;
			case 2:
			    drawableId = R.drawable.ico_task_2;
			    break;    
			case 3:
		            drawableId = R.drawable.ico_task_3;
		            break;
			case 4:
			    drawableId = R.drawable.ico_task_4;
			    break;
			}
			// Passes the speed in MHz as the title, for example 600000 kHz becomes "600"; the
			// ticker is off, so periodic updates show no ticker text.
			ShowSpeedNotify(drawableId, "", false, "" + currentSpeedKHz/1000);
		}
	}

	/**
	 * Reloads the scale bounds used by SpeedCpuTask; it is called again after a profile is applied
	 * because the scaling limits may have changed.
	 */
	public void CheckSpeeds() {
		try{
		minSpeedKhz = rootHelper.getCurrentMinScalingFreq();
		maxSpeedKhz =Integer.parseInt(rootHelper.Cat("/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq"));
		} catch (Exception e) {
			minSpeedKhz=1;
			maxSpeedKhz=2;
		}
	}
	
	/**
	 * Always cancels the old timer first, so at most one speed task runs. A screen-off state
	 * returns before a new one is scheduled. The interval is multiplied by 1000 for
	 * Timer.schedule, which throws IllegalArgumentException for a period of zero or less.
	 */
	public void SetTimerInterval(int intervalSec) {

		if (speedTimer != null) {
			speedTimer.cancel();
			speedTimer = null;
		}
		
		if ((ini.GetScreenState(prefs)).equals(ini.ScreenIsOff))
			return;
		noIcon=!(ini.GetShowIcon(prefs));
		if(noIcon){
			ShowSpeedNotify(R.drawable.empty, "", false, "");
			return;
		}
		// When cpu0 has no scaling_cur_freq, no timer is started, but the fixed ico_task_3
		// notification below is still shown.
		if (rootHelper.FileExists("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq")) {
			speedTimer = new Timer();
			timerIntervalSec = intervalSec;
			speedTimer.schedule(new SpeedCpuTask(), 100, intervalSec * 1000);
		}
			ShowSpeedNotify(R.drawable.ico_task_3, "", false, "");
	}

	/**
	 * Builds a separate notification for each id. The same id is also the PendingIntent request
	 * code, so warnings with different targets do not replace each other's intent.
	 */
	public void ShowNotSaveNotify(String tickerText, String titleText, int notifyId, Intent i) {
		NotificationManager notificationManager;
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		int icon = R.drawable.iconred;
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		PendingIntent contentIntent = PendingIntent.getActivity(this, notifyId, i, 0);
		notification.setLatestEventInfo(this, tickerText, titleText, contentIntent);
		notificationManager.notify(notifyId, notification);

	}

	/**
	 * When music is playing and the governor is not ondemand, it stores the current governor and
	 * switches cpu0 to ondemand. When music stops after such a switch, it re-applies the current
	 * profile with no delay, so no save flag or timer is involved, and then clears the stored
	 * governor.
	 */
	private void CheckKillGps_nichtun() {
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (audioManager.isMusicActive()) {
			if (!rootHelper.GetCurrentGovenor().equals("ondemand")) {
				myLogger.LogInfo("playing; gov not ondemand");
				Toast.makeText(this, "play music; set gov to ondemand", Toast.LENGTH_LONG).show();
				savedGovernor = rootHelper.GetCurrentGovenor();
				rootHelper.sexec("echo ondemand > /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");
			}
		} else if (savedGovernor != null) {
			myLogger.LogInfo("not playing; set org profile");
			Toast.makeText(this, "no music; set gov to actprofile", Toast.LENGTH_LONG).show();
			applyCurrentProfile(0);
			savedGovernor = null;
		}
	}

	/**
	 * Handles one start intent. The boot extra only schedules BootCompleteTask, while every intent
	 * also passes through ApplySavedPrefs, so a single intent can carry several commands as
	 * extras.
	 */
	void handleServiceIntent(Intent intent) {
		try {
			if(intent.hasExtra("com.CalleLio.Inteks.org.BootComplete")){
			myLogger.LogInfo("BootComplete");

			// The boot task waits 100 ms by default; only when milestone.use() is true does it
			// wait for the configured start time, which Timer.schedule treats as milliseconds.
			int bootDelay=100;
            if ( milestone.use() ) {
                bootDelay = ini.GetStartWaitTime(prefs);
            }
			bootTimer = new Timer();
			bootTimer.schedule(new BootCompleteTask(), bootDelay);
			}
		} catch (Exception e) {
			myLogger.LogErr("startbackgroundservice BootComplete ", e);

		}

		
		ApplySavedPrefs(intent);
		
		if(intent.hasExtra("updatenotify")){
			ShowSpeedNotify(0, "", false, "");
		}
		
		if(intent.hasExtra("powerconnect")){
			// A "connect" value shows the charge notification only if fast_charge exists; any
			// other value, or a missing fast_charge file, cancels it.
			if(intent.getStringExtra("powerconnect").equalsIgnoreCase("connect") && (new File("/sys/kernel/fast_charge").exists())){
					chargecontrol.ShowChargeNotify(this,intent.getStringExtra("type"));
			}else{
				notificationManager.cancel(chargecontrol.notificationID);
			}
		}
		
		if(intent.hasExtra("killgps")){
		}
		
	///------- 	Set Autostart Cam GPS on  ------------
		if(intent.hasExtra("gpschanged")){
			// Edits another app's private preferences file. The file is copied into this app's
			// cache through the root shell and chowned to this app's uid so it can be read with
			// plain Java I/O. The copy is then edited, copied back, given back to the camera
			// package's uid, and the camera process is killed.
			if(rootHelper.FileExists("/data/data/com.sec.android.app.camera/shared_prefs/com.sec.android.app.camera_preferences.xml")){

				String camPrefsCopy = new File(getCacheDir(), "camprefs.xml").getAbsolutePath();
				rootHelper.sexec("{busybox}  cp '" +"/data/data/com.sec.android.app.camera/shared_prefs/com.sec.android.app.camera_preferences.xml"+ "' '" +camPrefsCopy+ "'");
				rootHelper.sexec("chmod 600 '" +  camPrefsCopy + "'");
				setAppFileOwner(camPrefsCopy, getPackageName());
				// The buffer is sized to the copied file's length, and the loop keeps reading
				// until the buffer is full or the reader returns 0 or -1; if reading fails, only
				// the characters read so far are used.
				char[] buffer = new char[(int) new File(camPrefsCopy).length()];
				int readChars = 0;
				try {
					FileReader reader = new FileReader(camPrefsCopy);
					int n;
					while ((n = reader.read(buffer, readChars, buffer.length - readChars)) > 0)
						readChars += n;
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				String preZero="<int name=\"pref_setup_gps_key\" value=\"0\" />";
				String mitOne="<int name=\"pref_setup_gps_key\" value=\"1\" />";
				String fullFile=String.copyValueOf(buffer, 0, Math.max(readChars, 0));
				// Only the exact element with value 0 is rewritten to value 1, so a file that
				// already holds 1, or formats the element differently, is left unchanged apart
				// from the copy being removed.
				if(fullFile.contains(preZero)){
					Intent i = new Intent(this, myXperiaPager.class);
					i.putExtra("page", R.string.tab_title_main);
					ShowNotSaveNotify("cam gps switched on", "cam gps switched on", 666, i);
					fullFile=fullFile.replace(preZero, mitOne);
					FileWriter writer;
					try {
						writer = new FileWriter(camPrefsCopy);
						writer.write(fullFile);
						writer.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

					rootHelper.sexec("{busybox}  cp '"  +  camPrefsCopy + "' '" +"/data/data/com.sec.android.app.camera/shared_prefs/com.sec.android.app.camera_preferences.xml"+ "'");
					rootHelper.sexec("chmod 755 " + "/data/data/com.sec.android.app.camera/shared_prefs/com.sec.android.app.camera_preferences.xml"  );
					setAppFileOwner("/data/data/com.sec.android.app.camera/shared_prefs/com.sec.android.app.camera_preferences.xml", "com.sec.android.app.camera");
					
					rootHelper.sexec("busybox killall com.sec.android.app.camera");
				}
				// The cache copy is removed whether or not the file was changed.
				rootHelper.sexec("{busybox}  rm '" + camPrefsCopy + "'");
}
		}
	}

	
	/**
	 * Each block runs only when its key is present as an extra, so callers choose steps by adding
	 * keys; values are ignored except for the "applyValues" string. The notification is refreshed
	 * at the end in every case, and a 0 icon keeps the current one.
	 */
	private void ApplySavedPrefs(Intent intent) {
		
		// ApplyProfileNow applies with a 2 second save check; ApplyProfileNowS applies with delay
		// 0, which skips the unsaved flag, the toast and the check timer.
		if(intent.hasExtra(ini.ApplyProfileNow) || ini.ApplyProfileNow.equals(intent.getStringExtra("applyValues")))
				applyCurrentProfile(2);
		if(intent.hasExtra(ini.ApplyProfileNowS))
			applyCurrentProfile(0);
	
		if(intent.hasExtra(ini.ApplyVoltagesNow)){
				applySavedVoltages(5);
		}
		if(intent.hasExtra(ini.BootApplySwapfile)){
			// zram, a swap file and swappiness are three independent options; any combination of
			// them can run in this one block.
			if (ini.getSwapFileUseZRam(prefs)) {
				int zramSize = ini.getZRamSizeMB(prefs);
				rootHelper.CheckCreateZram(zramSize);
			}

			if (ini.getUseSwapfile(prefs)) {
				rootHelper.CheckCreateSwapFile(ini.getUseCacheForSwap(prefs), ini.getSwapFileFullPath(prefs),ini.getSwapFileSizeMB(prefs));
			}
			if (ini.getBootApplySwappiness(prefs)) {
				rootHelper.setSwappiness(ini.getSwappiness(prefs));
			}
		}
		
		if(intent.hasExtra(ini.BootApplyNoatime)){
			if (ini.GetBootApplyNoatime(prefs)) {
				rootHelper.RemountStorageNoAtime();
			}
		}
		
		if(intent.hasExtra(ini.IOScheduler))
		if (ini.getBootApplyIOScheduler(prefs)) {
			rootHelper.SetIOScheduler(ini.getIOScheduler(prefs));
		}
		
		if(intent.hasExtra(ini.BootApplySDFix))
			rootHelper.SdCardSpeedFix(ini.GetBootApplySDFix(prefs), ini.GetSDFixValue(prefs, rootHelper));

        // The VM memory value is written only when the value read back differs from the stored
        // one, which avoids a write when nothing changed.
        if(intent.hasExtra(ini.MemFixValue))
		if (ini.GetBootApplyMemFix(prefs)) {
			int memfix = ini.GetMemFixValue(prefs, rootHelper);
			if (rootHelper.VmMemoryFix() != memfix)
			rootHelper.VmMemoryFix(memfix);
		}
		
		// Registers the sensor when either auto-switch option is on; otherwise it unregisters and
		// resets the magnitude to -1 so the notification drops its "MF:" part.
		if(intent.hasExtra(ini.CarModeValue)){
			if (ini.GetAutoSwitchCarmodeOn(prefs)||ini.GetAutoSwitchCarmodeOff(prefs)) {
				mSensorManager.registerListener(this, mMagneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
			} else {
				mSensorManager.unregisterListener(this);
				sensorMagnitude = -1;
			}
		}
		
		// Timer errors are caught here, so a bad interval from prefs is only logged on this path.
		if(intent.hasExtra(ini.IconInterval)){
			int interval=ini.getIconInterval(prefs);
			  try {
				SetTimerInterval(interval);
			} catch (Exception e) {
				myLogger.LogErr("starttimer ", e);
			}
		}
		ShowSpeedNotify(0, "", false, "");
	}


	
	@Override
	public void onSensorChanged(SensorEvent event) {
		if ((ini.GetScreenState(prefs)).equals(ini.ScreenIsOff))
			return;
		if (ini.getPhoneIsRinging(prefs))
			return;
		
		// Takes the largest absolute axis, truncated to int. For example, values (-12.7, 30.2,
		// -45.9) give 12, 30 and 45, so the magnitude is 45.
		int x =Math.abs((int) event.values[0]);
		int y =Math.abs((int) event.values[1]);
		int z=Math.abs((int) event.values[2]);

		sensorMagnitude=0;
		if (x > sensorMagnitude){
			sensorMagnitude = x;
		}
		if (y > sensorMagnitude){
			sensorMagnitude = y;
		}
		if (z > sensorMagnitude){
			sensorMagnitude = z;
		}
			if (ini.GetAutoSwitchCarmodeOn(prefs) || ini.GetAutoSwitchCarmodeOff(prefs)) {
				// With a threshold of 300, a magnitude of 350 turns car mode on if it is off, and
				// 150 turns it off because 150+100 < 300. A magnitude of 250 does nothing, so the
				// 100-unit gap avoids toggling near the threshold. The off branch needs only one
				// of the two options to be set.
				if (ini.GetAutoSwitchCarmodeOn(prefs) && sensorMagnitude > ini.GetCarModeOnValue(prefs) && !carModeOn) {
					SwitchToCarmode(true);
				} else if ((sensorMagnitude + 100) < ini.GetCarModeOnValue(prefs)) {
					SwitchToCarmode(false);
				}
			}
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	public void SwitchToCarmode(boolean onOff) {
		if (onOff) {
			if (android.os.Build.VERSION.SDK_INT > 7) {
				UiModeManager uiManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
				if (uiManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_CAR) {
					uiManager.enableCarMode(UiModeManager.ENABLE_CAR_MODE_GO_CAR_HOME);
				}
			} else {
				Intent carModeOn = new Intent();
				carModeOn.addCategory(Intent.CATEGORY_CAR_DOCK);
				carModeOn.setAction(Intent.ACTION_MAIN);
				carModeOn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(carModeOn);
				} catch (Exception e) {
					myLogger.LogErr("start cardock", e);
				}
			}
			carModeOn = true;
		} else {
			if (android.os.Build.VERSION.SDK_INT > 7) {
				UiModeManager uiManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
				if (uiManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR) {
					uiManager.disableCarMode(UiModeManager.DISABLE_CAR_MODE_GO_HOME);
				}
			}
			carModeOn = false;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	
	/**
	 * Picks the voltage editor by checking milestone.use() first, then the vdd_levels file, then
	 * UV_mV_table. With none of these it returns null, unless a debugger is attached, in which
	 * case it returns EditVoltages.
	 */
	public static Class<?> GetVoltageEditorActivity(){
		if (milestone.use()){
			return EditMpuOpps.class;
		}
		if(new File("/sys/devices/system/cpu/cpu0/cpufreq/vdd_levels").exists()){
			return EditVoltages.class;
		}
		if(new File("/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table").exists()){
			return EditVoltagesDVFS.class;
		}
		if (!android.os.Debug.isDebuggerConnected()) return null;
		return EditVoltages.class;
	}
	
	/**
	 * Checks the two sysfs tables before milestone.use(), which is the reverse of the order in
	 * GetVoltageEditorActivity; when none matches, nothing is applied.
	 */
	public void ApplySavedVoltages(SharedPreferences prefs){
		if(new File("/sys/devices/system/cpu/cpu0/cpufreq/vdd_levels").exists()){
			EditVoltages.ApplySavedVoltages(rootHelper, prefs);
		}else if(new File("/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table").exists()){
			EditVoltagesDVFS.ApplySavedVoltages(rootHelper, prefs);
		}else if (milestone.use()){
			EditMpuOpps.ApplySavedVoltages(prefs);
            rootHelper.ClearFreqArray();
		}
	}
		
	/**
	 * Clears the save flag before writing voltages, so if the process dies within
	 * applyDelaySeconds, the flag stays false and the next boot warns instead of re-applying.
	 * Otherwise checkVoltagesSaveTask sets it back to true.
	 */
	public void applySavedVoltages(int applyDelaySeconds) {
		myLogger.LogInfo("Apply Saved Prefs");
		ini.writeVoltagesAreSave(prefs, false);
		ApplySavedVoltages(prefs);
		rootHelper.ShowToast("Voltages Set");
		voltagesTimer = new Timer();
		voltagesTimer.schedule(new checkVoltagesSaveTask(), applyDelaySeconds * 1000);
	}


	/**
	 * FLAG_ONE_SHOT lets the root check intent be used only once, and the "nomainapp" extra is
	 * passed to RootCheck.
	 */
	private void showRootCheckNotify() {
		Intent intent = new Intent(this, RootCheck.class);
		intent.putExtra("nomainapp", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Resources res = getResources();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setContentIntent(pendingIntent).setSmallIcon(R.drawable.iconyellow).setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.iconyellow)).setContentText("Can't get RootAccess!!!")
				.setWhen(System.currentTimeMillis()).setAutoCancel(false).setTicker("Can't get RootAccess!!!").setContentTitle("Can't get RootAccess!!!").setOngoing(false);
		Notification n = builder.getNotification();

		notificationManager.notify(RootCheck.CantGetRootNotifyId, n);

	}

	/**
	 * Keeps one ongoing notification with id 2 and reuses the same Notification and PendingIntent
	 * objects across calls. It returns early while the screen is off or when root access failed,
	 * in which case only the root warning is posted.
	 */
	public void ShowSpeedNotify(int notifyImageId, String note, boolean showInStatusbar, String title) {
		if ((ini.GetScreenState(prefs)).equals(ini.ScreenIsOff))
			return;	
	    	if (rootAccess != su.r00t.OK) {
	    		showRootCheckNotify();
	    		return;
	    	}
	    	if (selectGovernorIntent==null) {
	    		selectGovernorIntent = new Intent(this, SelectGovernor.class);
			selectGovernorIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			contentIntent = PendingIntent.getActivity(this, 0, selectGovernorIntent, 0);
		}
		if (notification == null) {
		 	notification = new Notification(notifyImageId, note, System.currentTimeMillis());
			notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		}
		
		// A 0 icon id keeps the current icon, which is how refreshes that only update the text are
		// made.
		if (notifyImageId != 0) notification.icon = notifyImageId;
		
		if ((noIcon) && (Build.VERSION.SDK_INT <= 13))
		  notification.when = TIME_HIDDEN;

		
		if (showInStatusbar) notification.tickerText = note;

		String secndtitle = "";
		String battText;
		if (rootAccess != su.r00t.OK) {
			battText = "Can't get RootAccess!!!";
			notification.icon = R.drawable.iconyellow;
		}else{
			int bLevel = root.battlevel;
			// The drain line is added only once the receiver has computed a positive
			// percent-per-hour rate.
			if (MyBroadcastReceiver.ProzPerHour > 0) {
				String prozPerHour = decimalFormat.format(MyBroadcastReceiver.ProzPerHour)+"%/Hour";
				DecimalFormat deciFormat = new DecimalFormat("0.0");
				secndtitle="drain" + MyBroadcastReceiver.DraindBattLevel +"% / "+deciFormat.format(MyBroadcastReceiver.Hours) +"h = "+prozPerHour;
			}
		    battText = "Batt: "+bLevel+"%  "+secndtitle+ (sensorMagnitude<0 ? "" : "   MF:"+sensorMagnitude);
		    }
		
		String currentProfile=ini.getCurrentProfile(prefs);
		// An empty title is replaced by the MHz of the last set maximum CPU index; for example,
		// 1000000 kHz becomes "1000", followed by "Mhz Profile:".
		if (0 == title.length()) title=(rootHelper.getFreqFromIndex(ini.lastSetMaxCpu)/1000) + "";
		notification.setLatestEventInfo(this, title + "Mhz Profile:"+currentProfile, battText, contentIntent);
		// startForeground keeps the service in the foreground under the same id 2 that notify then
		// updates.
		startForeground(2, notification);
		notificationManager.notify(2, notification);
	}

	
	/**
	 * Callback for the A2DP profile proxy; a2dpProfile stays null until the system connects it,
	 * and every query depends on it.
	 */
	class headset implements BluetoothProfile.ServiceListener {
		BluetoothA2dp a2dpProfile;
		List<BluetoothDevice> connectedDevices;
		
		/**
		 * Refreshes the connected device list on each call and returns true as soon as any device
		 * reports A2DP playing.
		 */
		public boolean isA2DPplaying() {
			if (a2dpProfile == null) return false;
				connectedDevices = a2dpProfile.getConnectedDevices();
			if (connectedDevices==null||connectedDevices.size()==0) return false;
			
			for (BluetoothDevice device : connectedDevices) {
				if (a2dpProfile.isA2dpPlaying(device)) return true;
			}
			return false;
		}

		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			if (profile == BluetoothProfile.A2DP) {
				a2dpProfile = (BluetoothA2dp) proxy;
				connectedDevices=a2dpProfile.getConnectedDevices();
			}
		}
		@Override
		public void onServiceDisconnected(int profile) {}
	}

	private BluetoothAdapter mBluetoothAdapter;
	MyBroadcastReceiver mybroadcastReceiver;
	headset headsetListener;
	@TargetApi(11)
	private void recheckif_a2dp_is_playing() {
			if (Build.VERSION.SDK_INT < 11) return;
			if (!prefs.getBoolean(ini.ApplyA2DpProfile, false)) return;
			boolean a2dpIsPlaying=headsetListener.isA2DPplaying();
			if (ini.isA2DpPlaying(prefs)!=a2dpIsPlaying)
				ini.WriteA2DpIsPlaying(prefs, a2dpIsPlaying);
	}

	/**
	 * A delay above 0 clears the profile save flag, shows a toast and starts
	 * checkProfilesSaveTask; a delay of 0 applies silently without touching the flag.
	 */
	private void applyCurrentProfile(int applyDelaySeconds) {
		
		if(applyDelaySeconds > 0){
		   ini.writeProfilesAreSave(prefs, false);
		}
		recheckif_a2dp_is_playing();
		
		String profile = ini.getCurrentProfile(prefs);
		myLogger.LogInfo("Apply CurrentProfile " + profile);
		String gov = ini.GetGovenor(prefs, profile);
		int[] freqTable=rootHelper.GetAviableFreqI();
		int minCpuIndex = ini.GetMinCpu(prefs, profile);
		int minCpu;
		// Profile values are indexes into the available frequency table. An index past the end
		// falls back to the current scaling limit; for example, index 7 in a 5-entry table uses
		// the current min frequency. For the max value, an index past the end or a table entry of
		// 0 falls back to the current max.
		if (minCpuIndex>=freqTable.length){
			minCpu=rootHelper.getCurrentMinScalingFreq();
		}else{
		  minCpu = freqTable[minCpuIndex];
		}
		int maxCpuIndex = ini.GetMaxCpu(prefs, profile);
		int maxCpu=0;
		if (maxCpuIndex < freqTable.length){
			maxCpu = freqTable[maxCpuIndex];
		}
		if (maxCpu==0){
			maxCpu=rootHelper.getCurrentMaxScalingFreq();
		}
		// The threshold stays -1 for governors without the extra setting, which also hides its
		// line in the toast.
		int treshold=-1;
		if(root.GovSupportExtra(gov)){
			treshold=ini.GetTresho(prefs, profile);
		}
		rootHelper.ApplyCurrentProfile(gov, minCpu, maxCpu, treshold);
		CheckSpeeds();
		if(applyDelaySeconds > 0){
		    rootHelper.ShowToast("Profile: " + profile + "\nGovernor: " + gov + "\nMinCpu: " + minCpu + "\nMaxCpu: " + maxCpu + (treshold>=0 ? "\n"+root.GovExtraName(gov)+": "+treshold : ""));
	   	    profilesTimer = new Timer();
		    profilesTimer.schedule(new checkProfilesSaveTask(), applyDelaySeconds * 1000);
		}
		
	}	


	/**
	 * Looks up the package's uid and uses it as both owner and group in chown. If the package is
	 * not found, packageInfo stays null.
	 */
	private void setAppFileOwner(String fileName, String packageName) {
		final PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = pm.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String appOwner = "" + packageInfo.applicationInfo.uid;
		rootHelper.sexec("{busybox}  chown " + appOwner + "." + appOwner + " " + fileName);
	}
	
	
	/**
	 * Counts the modules available to rootHelper that are marked for loading in prefs.
	 */
	public int modulesToLoad(){
		int count=0;
		String[] allModules = rootHelper.GetAllModules();
		for (String mod : allModules){
			if (ini.GetLoadModule(prefs, mod)){
				++count;
			}
		}
		return count;
	}
	
	public void applyLoadModules(int applyDelaySeconds) {
		myLogger.LogInfo("Load Modules");

		String[] allModules = rootHelper.GetAllModules();

		// Runs insmod for every selected module in three full passes. The save flag is cleared
		// only if at least one module is selected, but the check timer is started either way and
		// sets it to true.
		for (int i=0; i<3; ++i)
		for (String mod : allModules){
			if (ini.GetLoadModule(prefs, mod)){
				ini.writeModulesAreSave(prefs, false);
				rootHelper.sexec("insmod " + rootHelper.GetModulePath() + "/" + mod);
			}
		}

		rootHelper.ShowToast("Modules Loaded");
		modulesTimer = new Timer();
		modulesTimer.schedule(new checkModulesSaveTask(), applyDelaySeconds * 1000);

	}
	
}
