/*
 * Turns system broadcasts into requests for BackgroundService: each handled action may add extras
 * to one service intent, which is started only if any extra was added. Screen-off and user-present
 * broadcasts together measure battery drain while the screen was off. They use battery levels
 * saved from earlier battery broadcasts in static fields. Screen, A2DP playback, charger and
 * low-battery states are compared with flags in the "undervolting" preferences, so a profile apply
 * is requested only when a state flips.
 */
package com.CalleLio.Inteks.org;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.SystemClock;

import com.Elvazo.Inteks.org.myLogger;
import com.Elvazo.Inteks.org.root;

public class MyBroadcastReceiver extends BroadcastReceiver {

    /**
     * Static fields last for the process and carry readings from one broadcast to the next.
     * lastBattLevel comes from the latest ACTION_BATTERY_CHANGED and is 0 until one arrives.
     */
    static int lastBattLevel;
    /**
     * 0 means no screen-off snapshot is pending.
     */
    static int screenOffBattLevel = 0;
    static long screenOffElapsedTime = 0;
    public static double ProzPerHour;
    public static int DraindBattLevel;
    public static double Hours;

    @Override
    public void onReceive(final Context context, Intent intent) {
        Intent service = new Intent(context, BackgroundService.class);
        String action = intent.getAction();
        SharedPreferences prefs = context.getSharedPreferences("undervolting", ini.prefsmode);


        if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
            if (((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER))
                service.putExtra("gpschanged", true);
        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            // Only the first screen-off since the last unlock is recorded, so a screen that turns
            // off again before unlock keeps the earlier start. If no battery level has been seen
            // yet, the snapshot stays 0 and the next screen-off tries again.
            if (screenOffBattLevel == 0) {
                screenOffBattLevel = lastBattLevel;
                screenOffElapsedTime = SystemClock.elapsedRealtime();
            }
            if (ini.getApplyScreenOffProfile(prefs)) {
                // The flag limits the apply request to once per screen-off period; screen-on
                // clears the flag and requests an apply again.
                if (!ini.getScreenOffProfileSet(prefs)) {
                    myLogger.LogInfo("SCREENOFF Set Profile to " + ini.getScreenOffProfile(prefs));
                    ini.setScreenOffProfileSet(prefs, true);
                    service.putExtra(ini.ApplyProfileNowS, true);
                }
            }
            ini.WriteScreenState(prefs, ini.ScreenIsOff);
            // Every screen-off and screen-on adds this extra, so the service is always started on
            // those events.
            service.putExtra(ini.IconInterval, true);
        } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
            // Example: 80 at screen-off and 74 at unlock 7,200,000 ms later gives DraindBattLevel
            // 6, Hours 2.0 and ProzPerHour 3.0. A level that rose or stayed the same gives 0. The
            // snapshot is then reset, so the next screen-off starts a new measurement.
            if (screenOffBattLevel > 0) {
                long timeofscreenon = SystemClock.elapsedRealtime();
                DraindBattLevel = screenOffBattLevel - lastBattLevel;
                if (DraindBattLevel > 0) {
                    // The divisor is 3,600,000, the number of milliseconds in an hour.
                    Hours = (timeofscreenon - screenOffElapsedTime) / (1000f * 60.0f * 60.0f);
                    ProzPerHour = (DraindBattLevel) / Hours;
                    service.putExtra("updatenotify", "updatenotify");
                } else
                    ProzPerHour = 0;
                screenOffBattLevel = 0;
            }
        } else if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY) ||
                action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED) ||
                action.equals(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED)) {


            boolean isA2dpPlaying = false;
            if (intent.hasExtra(BluetoothProfile.EXTRA_STATE)) {
                int a2dpState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                // Only STATE_PLAYING counts as playing. A missing or other state counts as not
                // playing.
                if (a2dpState == BluetoothA2dp.STATE_PLAYING) {
                    isA2dpPlaying = true;
                }
            }
            // The playing flag is written only when it changes, and only then, with the A2DP
            // profile option on, is an apply requested.
            if (ini.isA2DpPlaying(prefs) != isA2dpPlaying) {
                ini.WriteA2DpIsPlaying(prefs, isA2dpPlaying);
                if (prefs.getBoolean(ini.ApplyA2DpProfile, false)) {
                    service.putExtra(ini.ApplyProfileNowS, true);
                }
            }
        } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
            if (ini.getScreenOffProfileSet(prefs)) {
                myLogger.LogInfo("SCREENON UnSet Profile to " + ini.getScreenOffProfile(prefs));
                ini.setScreenOffProfileSet(prefs, false);
                service.putExtra(ini.ApplyProfileNowS, true);
            }
            ini.WriteScreenState(prefs, ini.ScreenIsOn);
            service.putExtra(ini.IconInterval, true);
        } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

            // Only USB and AC count as charging; any other EXTRA_PLUGGED value, including the -1
            // default, counts as not charging.
            boolean charging = plugged == BatteryManager.BATTERY_PLUGGED_USB || plugged == BatteryManager.BATTERY_PLUGGED_AC;
            // Charger extras are added only on a change from the last stored state, and the type,
            // AC or USB, is recorded on connect.
            if (charging != ini.GetLastChargerState(prefs)) {
                if (charging) {
                    service.putExtra("powerconnect", "connect");
                    String typ;
                    if (plugged == BatteryManager.BATTERY_PLUGGED_AC)
                        typ = "AC";
                    else
                        typ = "USB";
                    service.putExtra("type", typ);
                    ini.WriteLastChargerType(prefs, typ);
                } else
                    service.putExtra("powerconnect", "disconnect");
                ini.WriteLastChargerState(prefs, charging);
            }

            String scst = ini.GetScreenState(prefs);
            // A notification refresh is requested on every battery broadcast while the stored
            // screen state is on.
            if (scst.equals(ini.ScreenIsOn))
                service.putExtra("updatenotify", "updatenotify");
            boolean applyLowBattProfile = ini.getApplyProfileOnLowBatt(prefs);
            int lowBattThreshold = ini.getLowBattProzent(prefs);
            lastBattLevel = root.GetBattLevel(intent);
            // The threshold is inclusive: with 20 set, level 20 while unplugged applies the
            // low-battery profile. The flag allows one apply request per crossing, and charging or
            // rising above the threshold clears it and requests another apply.
            if (applyLowBattProfile && (lastBattLevel <= lowBattThreshold) && !charging) {
                if (!ini.getLowBattProfileSet(prefs)) {
                    ini.setLowBattProfileSet(prefs, true);
                    service.putExtra("applyValues", ini.ApplyProfileNow);
                }
            } else if (ini.getLowBattProfileSet(prefs)) {
                ini.setLowBattProfileSet(prefs, false);
                service.putExtra("applyValues", ini.ApplyProfileNow);
            }

        } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            // The remount happens here directly and adds no extra, so this branch on its own ends
            // in the "nothing to do" log.
            boolean apply = ini.GetBootApplyNoatime(prefs);
            if (apply) {
                root root = new root(context);
                root.RemountSdCardNoAtime();
                myLogger.LogInfo("sdcard remounted with 'noatime'");
            }
        } else if (action.equals("killgps")) {
            service.putExtra("killgps", true);
        }
        if (service.getExtras() != null)
            context.startService(service);
        else
            myLogger.LogInfo("nothing to do");

    }
}
