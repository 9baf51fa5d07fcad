/*
 * Keeps the app's settings and state flags in a SharedPreferences store that each caller passes
 * in, as key constants plus static get and write helpers. Most writers first read the current
 * value through the matching getter, which applies the default, and store only on a difference,
 * returning whether they wrote. Per-profile values use the profile name plus a suffix as the key.
 * The profile list is one ';'-joined string, rebuilt with a root-backed default profile when
 * empty. getCurrentProfile reads several event flags to choose which stored profile name is in
 * effect.
 */
package com.CalleLio.Inteks.org;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.Elvazo.Inteks.org.root;

import java.util.ArrayList;

public class ini {

    public static int prefsmode = Context.MODE_PRIVATE;

    /**
     * Key of the charger flag, kept as an int 0 or 1 rather than a boolean, so it must be read
     * with getInt, as GetLastChargerState does.
     */
    public static final String ChargerIsPlugged = "ChargerIsPlugged";
    public static final String a2dpPause = "a2dpPause";
    public static final String a2dpPlay = "a2dpPlay";

    /**
     * These two are values, not keys: WriteScreenState stores any string under ScreenState as is,
     * and GetScreenState falls back to ScreenIsOn when nothing is stored.
     */
    public static String ScreenIsOff = "screenisoff";
    public static String ScreenIsOn = "screenison";

    public static String ApplyVoltagesNow = "ApplyVoltagesNow";
    public static String ShowEditVoltages = "ShowEditVoltages";

    public static String ShowWlanToggle = "ShowWlanToggle";
    public static String ShowRebootButton = "ShowRebootButton";
    public static String ShowQuickRebootButton = "ShowQuickRebootButton";

    /**
     * The stored key text differs from the field name here and below, e.g. ProfileSetPhone maps to
     * "ProfilSetPhone"; saved data is found only through these exact strings, so changing one
     * orphans its stored value.
     */
    public static String ProfileSetPhone = "ProfilSetPhone";
    public static String ProfilePhoneMute = "ProfilPhoneMute";

    public static String ProfileSetWifi = "ProfilSetWifi";
    public static String ProfileWifiOn = "ProfilWifiOn";

    public static String ProfileSetBlue = "ProfilSetBlue";
    public static String ProfileBlueOn = "ProfilBlueOn";
    public static String ProfileCarModeOn = "ProfilCarModeOn";

    public static String ProfileMaxAlarmVol = "ProfilMaxAlarmVol";

    public static String ProfileHide = "ProfilHide";

    public static String BootApplyNoatime = "BootApply_Noatime";
    public static String BootApplyProfile = "BootApplyProfile";
    public static String BootLoadModule = "BootLoadModule";
    public static String MemFixValue = "MemFixValue";
    public static String BootApplyMemFix = "BootApplyMemFix";

    public static String ApplyProfileNow =  "ApplyProfileNow";
    public static String ApplyProfileNowS =  "ApplyProfileNowS";

    public static String BootApplySDFix = "BootApplySDFix";
    public static String BootApplySwapfile = "BootApplySwapfile";
    /**
     * The key text begins with a lower-case b, unlike the field; saved values are found only under
     * this exact spelling.
     */
    public static String BootApplySwappiness = "bootApplySwappiness";
    public static String BootApplyIOScheduler = "BootApplyIOScheduler";

    public static String StartWaitTIme =  "StartWaitTime";

    public static String ZRamSizeMB = "ZRamSizeMB";
    public static String SwapFileSizeMB =  "SwapFileSizeMB";

    public static String Swappiness =  "swappiness";

    public static String Userinit =  "userinit";

    public static String SwapFileFullPath = "SwapFileFullPath";

    public static String UseCacheForSwap =  "UseCacheForSwap";

    public static String UseSwapfile =  "UseSwapfile";

    public static String SwapFileUseZRam =  "SwapFileUseZRam";

    public static String IOScheduler =  "IOScheduler";

    public static String AutoSwitchCarmodeOn =  "AutoSwitchCarmodeOn";
    public static String CarModeValue = "CarModeValue";
    public static String CarModeOnValue = "CarModeOnValue";
    public static String AutoSwitchCarmodeOff =  "AutoSwitchCarmodeOff";
    public static String CarModeOffValue = "CarModeOffValue";

    public static String CurrentProfile = "CurrentProfile";
    public static String ApplyA2DpProfile = "ApplyA2DpProfile";

    /**
     * The key text is "timerinterval", read with default 6 by getIconInterval; showicon holds an
     * int 0 or 1 with default 1, so the icon counts as shown until it is set off.
     */
    public static String IconInterval = "timerinterval";
    public static String showicon = "showicon";

    public static String PhoneIsRinging =  "PhoneIsRinging";
    public static String ScreenState =  "ScreenState";
    public static String ChargerType =  "ChargerType";

    /**
     * Boolean flags read by the get*AreSave methods; the voltage and profile flags default to
     * false, the module flag to true.
     */
    public static String VoltagesSave =  "voltagessaves";
    public static String ProfilesSave =  "profilessaves";
    public static String ModulesSave =  "modulessaves";
    /**
     * Prefix for per-module keys: the module name is appended directly, e.g. module "abc" uses
     * "LoadModuleabc".
     */
    public static String LoadModule =  "LoadModule";

    public static String A2DpProfile =  "A2DpProfile";

    /**
     * Updated on every GetMaxCpu call with the value read, so it reflects the last max index read
     * for any profile, not the last one written; it starts at 0.
     */
    public static int lastSetMaxCpu;

    /**
     * Starts BackgroundService with values placed under the string extra "applyValues"; nothing is
     * stored in preferences.
     */
    public static void ApplyNow_old(Context context, String values)
    {
        Intent intent = new Intent(context, BackgroundService.class);
        intent.putExtra("applyValues", values);
        context.startService(intent);
    }

    /**
     * Package-private; getCurrentProfile uses it, and there playback counts only when
     * ApplyA2DpProfile is also true. The key defaults to false.
     */
    static boolean isA2DpPlaying(SharedPreferences sp) {
        return sp.getBoolean("A2DpIsPlaying", false);
    }

    /**
     * Writes unconditionally, unlike the change-checking writers below; apply() updates the
     * in-memory map at once and persists in the background, so the next read already sees the new
     * value.
     */
    public static void WriteA2DpIsPlaying(SharedPreferences sp, boolean value) {
        sp.edit().putBoolean("A2DpIsPlaying", value).apply();
    }


    /**
     * Returns true only when the stored state changes. With no key stored, GetShowIcon reports
     * true, so setShowIcon(sp, true) writes nothing and returns false, while setShowIcon(sp,
     * false) stores 0 and returns true.
     */
    public static boolean setShowIcon(SharedPreferences sp, boolean value)
    {
        boolean ret = (GetShowIcon(sp) != value);

        if (ret) {
            sp.edit().putInt(showicon, value ? 1 : 0).apply();
        }

        return ret;
    }

    public static boolean getApplyScreenOffProfile(SharedPreferences sp)
    {
        return sp.getBoolean("ApplyProfileOnScreenOff", false);
    }

    /**
     * Enabling stores the flag and the name in one edit; disabling writes only the flag, so the
     * last name stays stored and getScreenOffProfile keeps returning it.
     */
    public static void WriteApplyScreenOffProfile(SharedPreferences sp, boolean value, String name)
    {
        SharedPreferences.Editor edit = sp.edit();
                edit.putBoolean("ApplyProfileOnScreenOff", value);

        if (value) {
            edit.putString("ScreenOffProfile", name);
        }

        edit.apply();
    }

    /**
     * This int flag marks the screen-off profile as currently in effect, separate from the
     * ApplyProfileOnScreenOff option; getCurrentProfile consults this flag, not the option.
     */
    public static boolean getScreenOffProfileSet(SharedPreferences sp)
    {
        return (sp.getInt("ScreenOffProfileSet", 0) > 0);
    }

    public static void setScreenOffProfileSet(SharedPreferences sp, boolean value)
    {
        sp.edit().putInt("ScreenOffProfileSet", value ? 1 : 0).apply();
    }


    public static String getScreenOffProfile(SharedPreferences sp)
    {
        return sp.getString("ScreenOffProfile", "");
    }

    public static boolean GetShowIcon(SharedPreferences sp)
    {
        return  sp.getInt(showicon, 1) > 0;
    }

    public static boolean getPhoneIsRinging(SharedPreferences sp)
    {
        return  sp.getInt(PhoneIsRinging, 0) > 0;
    }

    /**
     * Returns whether the stored flag changed; while it is true, getCurrentProfile returns the
     * selected profile and ignores every override.
     */
    public static boolean setPhoneIsRinging(SharedPreferences sp, boolean value)
    {
        if (getPhoneIsRinging(sp) != value) {
            sp.edit().putInt(PhoneIsRinging, value ? 1 : 0).apply();
            return true;
        }

        return false;
    }

    /**
     * Option flag set by WriteBootApplyLowBattProfile; on its own it does not make the low-battery
     * profile active, which is what LowBattProfileSet records.
     */
    public static boolean getApplyProfileOnLowBatt(SharedPreferences sp)
    {
        return sp.getBoolean("ApplyProfileOnLowBatt", false);
    }

    /**
     * Threshold percentage, 30 when never written; WriteBootApplyLowBattProfile sets it.
     */
    public static int getLowBattProzent(SharedPreferences sp)
    {
        return sp.getInt("LowBattProzent", 30);
    }

    /**
     * Like ScreenOffProfileSet, this int flag marks the low-battery profile as active and is what
     * getCurrentProfile checks, ranked below the screen-off profile.
     */
    public static boolean getLowBattProfileSet(SharedPreferences sp)
    {
        return sp.getInt("LowBattProfileSet", 0) > 0;
    }

    public static void setLowBattProfileSet(SharedPreferences sp, boolean state)
    {
        sp.edit().putInt("LowBattProfileSet", state ? 1 : 0 ).apply();
    }

    public static String getLowBattProfile(SharedPreferences sp)
    {
        return sp.getString("LowBattProfile", "");
    }

    /**
     * As with the screen-off option, turning it off writes only the boolean, so the previous name
     * and percentage remain stored. Example: apply=true, "Saver", 20 writes all three keys; a
     * later apply=false leaves "Saver" and 20 in place.
     */
    public static void WriteBootApplyLowBattProfile(SharedPreferences sp, boolean apply, String profileName, int prozent)
    {
        SharedPreferences.Editor edit = sp.edit();
                edit.putBoolean("ApplyProfileOnLowBatt", apply);

        if (apply) {
            edit.putString("LowBattProfile", profileName);
            edit.putInt("LowBattProzent", prozent);
        }

        edit.apply();

    }

    /**
     * Returns true only when the stored interval changes; passing 6 before any write stores
     * nothing, because the getter's default is already 6.
     */
    public static boolean writeIconInterval(SharedPreferences sp, int intervalSec)
    {
        if (getIconInterval(sp) != intervalSec) {
            sp.edit().putInt(IconInterval, intervalSec).apply();
            return true;
        }

        return false;
    }

    public static int getIconInterval(SharedPreferences sp)
    {
        return  sp.getInt(IconInterval, 6);
    }

    public static boolean getProfilesAreSave(SharedPreferences sp)
    {
        return  sp.getBoolean(ProfilesSave, false);
    }

    public static void writeProfilesAreSave(SharedPreferences sp, boolean newvalue)
    {
        if (getProfilesAreSave(sp) != newvalue)
            sp.edit().putBoolean(ProfilesSave, newvalue).apply();
    }

    public static boolean getVoltagesAreSave(SharedPreferences sp)
    {
        return  sp.getBoolean(VoltagesSave, false);
    }

    public static void writeVoltagesAreSave(SharedPreferences sp, boolean newvalue)
    {
        if (getVoltagesAreSave(sp) != newvalue)
            sp.edit().putBoolean(VoltagesSave, newvalue).apply();
    }

    /**
     * The default is true here, unlike the profile and voltage flags, so writeModulesAreSave(sp,
     * true) on a fresh store writes nothing.
     */
    public static boolean getModulesAreSave(SharedPreferences sp)
    {
        return  sp.getBoolean(ModulesSave, true);
    }

    public static void writeModulesAreSave(SharedPreferences sp, boolean newvalue)
    {
        if (getModulesAreSave(sp) != newvalue)
            sp.edit().putBoolean(ModulesSave, newvalue).apply();
    }

    /**
     * Stores 0 instead of removing the key, so GetLoadModule returns false and the key stays in
     * the file.
     */
    public static void DeleteLoadModule(SharedPreferences sp, String modulename)
    {
        sp.edit().putInt(LoadModule + modulename, 0).apply();
    }

    /**
     * Uses the same key as WriteLoadModule, LoadModule followed by the name, read as an int; any
     * value above 0 counts as true.
     */
    public static boolean GetLoadModule(SharedPreferences sp, String modulename)
    {
        return  sp.getInt(LoadModule + modulename, 0) > 0;
    }

    public static void WriteLoadModule(SharedPreferences sp, String modulename)
    {
        sp.edit().putInt(LoadModule + modulename, 1).apply();
    }

    /**
     * Falls back to "USB" when no type was ever written; WriteLastChargerType stores whatever
     * string it is given.
     */
    public static String GetLastChargerType(SharedPreferences sp)
    {
        return  sp.getString(ChargerType, "USB");
    }

    public static void WriteLastChargerType(SharedPreferences sp, String type)
    {
        sp.edit().putString(ChargerType, type).apply();
    }

    public static boolean GetLastChargerState(SharedPreferences sp)
    {
        return  sp.getInt(ChargerIsPlugged, 0) > 0;
    }

    public static void WriteLastChargerState(SharedPreferences sp, boolean chargerPlugged)
    {
        sp.edit().putInt(ChargerIsPlugged, chargerPlugged ? 1: 0).apply();
    }

    public static void WriteScreenState(SharedPreferences sp, String screenon)
    {
        sp.edit().putString(ScreenState, screenon).apply();
    }

    public static String GetScreenState(SharedPreferences sp)
    {
        return  sp.getString(ScreenState, ScreenIsOn);
    }

    public static boolean getUseSwapfile(SharedPreferences sp)
    {
        return sp.getBoolean(UseSwapfile, false);
    }

    public static boolean getSwapFileUseZRam(SharedPreferences sp)
    {
        return sp.getBoolean(SwapFileUseZRam, false);
    }

    public static double getSwapFileZramSizeProzent(SharedPreferences sp)
    {
        return  0.07;
    }

    public static int getSwapFileSizeMB(SharedPreferences sp)
    {
        // in MB
        return sp.getInt(SwapFileSizeMB, 0);
    }

    public static boolean getUseCacheForSwap(SharedPreferences sp)
    {
        return sp.getBoolean(UseCacheForSwap, false);
    }

    public static String getIOScheduler(SharedPreferences sp)
    {
        return sp.getString(IOScheduler, "");
    }

    public static boolean getExecuteUserInit(SharedPreferences sp)
    {
        return sp.getBoolean(Userinit, false);
    }

    public static String getSwapFileFullPath(SharedPreferences sp)
    {
        return sp.getString(SwapFileFullPath, "");
    }

    /**
     * The default is 60 when unset; writeSwappiness compares against this, so writing 60 to a
     * fresh store stores nothing.
     */
    public static int getSwappiness(SharedPreferences sp)
    {
        return sp.getInt(Swappiness, 60);
    }

    public static int getZRamSizeMB(SharedPreferences sp)
    {
        return sp.getInt(ZRamSizeMB, 0);
    }

    // store related functions
    public static boolean WriteToIni(SharedPreferences sp, String subkey, String key, boolean value)
    {
        boolean writeItem = false;

        // The stored key is subkey, an underscore, then key, e.g. ("Prof", "wifi") gives
        // "Prof_wifi". The value is an int 0 or 1, so this key must not also be written as a
        // boolean, since getInt on a boolean entry throws ClassCastException.
        key = subkey + "_" + key;

        // A missing key reads as -1, and that case always writes, even when value is false; so the
        // first call returns true, and later calls return true only on a change.
        int curvalue = sp.getInt(key, -1);
        if (curvalue < 0)
            writeItem = true;
        else
        {
            writeItem = ((curvalue > 0) != value);
        }

        if (writeItem)
            sp.edit().putInt(key, value ? 1 : 0).apply();

        return writeItem;
    }

    /**
     * This form stores a real boolean under key itself, with no subkey, and compares against a
     * default of false, so writing false to an absent key stores nothing and returns false.
     */
    public static boolean WriteToIni(SharedPreferences sp, String key, boolean value)
    {
        boolean curvalue = sp.getBoolean(key, false);
        boolean writeItem = (curvalue != value);
        if (writeItem)
            sp.edit().putBoolean(key, value).apply();

        return writeItem;
    }

    /**
     * The decimal text of keyId becomes the key, e.g. 42 writes a boolean under "42", and value
     * is the value stored.
     */
    public static boolean WriteToIni(SharedPreferences sp, int keyId, boolean value)
    {
        return WriteToIni(sp, "" + keyId, value);
    }

    /**
     * Reads the int format written by the subkey form of WriteToIni; -1 means absent and yields
     * defvalvalue, while 0 and 1 map to false and true. Example: "Prof_wifi" holding 1 returns
     * true whatever the default.
     */
    public static boolean ReadFromIni(SharedPreferences sp, String subkey, String key, boolean defvalvalue)
     {
         key = subkey + "_" + key;

         int readval = sp.getInt(key, -1);

         if (readval != -1)
             return readval > 0;

         return defvalvalue;
     }

    public static boolean getBootApplyVoltages(SharedPreferences sp)
    {
        return sp.getBoolean("BootApplyVoltages", false);
    }

    public static void writeBootApplyVoltages(SharedPreferences sp, boolean newvalue)
    {
        if (getBootApplyVoltages(sp) != newvalue)
            sp.edit().putBoolean("BootApplyVoltages", newvalue).apply();
    }

    /**
     * Stored as an int 0 or 1, unlike most boot options here, which are booleans; reading this key
     * with getBoolean would throw ClassCastException.
     */
    public static boolean getBootApplyIOScheduler(SharedPreferences sp)
    {
        return sp.getInt(BootApplyIOScheduler, 0) > 0;
    }

    public static boolean setBootApplyIOScheduler(SharedPreferences sp, boolean newvalue)
    {
        if (getBootApplyIOScheduler(sp) != newvalue) {
            sp.edit().putInt(BootApplyIOScheduler, newvalue ? 1 : 0).apply();
            return true;
        }

        return false;
    }

    public static boolean getBootApplySwappiness(SharedPreferences sp)
    {
        return sp.getBoolean(BootApplySwappiness, false);
    }

    public static void writeBootApplySwappiness(SharedPreferences sp, boolean newvalue)
    {
        if (getBootApplySwappiness(sp) != newvalue)
            sp.edit().putBoolean(BootApplySwappiness, newvalue).apply();
    }

    /**
     * Captures the current state through rootHelper and saves it under profile "Default". It
     * stores the governor name, the min and max scaling frequencies turned into indexes by
     * getFreqIndex, and the threshold. "Default" also becomes the current profile and the single
     * list entry. It returns the name so GetProfilesList can split it as if it had been read from
     * preferences.
     */
    private static String createDefaultProfile(root rootHelper, SharedPreferences sp)
    {
        Log.i("inteks", "creating default profile");
        String defaultprofilename = "Default";
        ArrayList<String> profiles = new ArrayList<>();
        profiles.add(defaultprofilename);
        WriteProfilesList(sp, profiles);
        WriteProfilesList(sp, profiles);
        WriteGovenor(sp, defaultprofilename, rootHelper.GetCurrentGovenor());
        WriteMinCpu(sp, defaultprofilename, rootHelper.getFreqIndex(rootHelper.getCurrentMinScalingFreq()));
        WriteMaxCpu(sp, defaultprofilename, rootHelper.getFreqIndex(rootHelper.getCurrentMaxScalingFreq()));
        WriteTresho(sp, defaultprofilename, rootHelper.GetCurrentThreshold());
        WriteCurrentProfile(sp, defaultprofilename);

        return defaultprofilename;
    }

    public static int GetStartWaitTime(SharedPreferences sp)
    {
        return sp.getInt(StartWaitTIme, 5000);
    }

    /**
     * Joins names with a trailing ';', e.g. ["A", "B"] gives "A;B;". A name containing ';' comes
     * back as two entries. An empty list stores "", which makes the next GetProfilesList build the
     * default profile again.
     */
    public static void WriteProfilesList(SharedPreferences sp, ArrayList<String> profiles)
    {
        String values = "";
        for (String profile : profiles)
            values += profile + ";";

        sp.edit().putString("profiles", values).apply();
    }

    /**
     * Never returns an empty list for an empty store: an absent or empty string triggers
     * createDefaultProfile, which writes to preferences and queries rootHelper, so this getter has
     * side effects on first use.
     */
    public static ArrayList<String> GetProfilesList(root rootHelper, SharedPreferences sp)
    {
        ArrayList<String> profiles = new ArrayList<>();

        String values = sp.getString("profiles", "");
        if (values.equals(""))
        {
            Log.i("inteks", "no profile found");
            values = createDefaultProfile(rootHelper, sp);
        }

        // Empty tokens are skipped, so "A;;B;" yields ["A", "B"].
        for (String str : values.split(";"))
        {
            if (str.length() > 0)
                profiles.add(str);
        }

        return profiles;
    }

    public static void WriteCurrentProfile(SharedPreferences sp, String profile)
    {
        sp.edit().putString(CurrentProfile, profile).apply();
    }

    /**
     * Returns a profile name, not the profile's values, and "" when the chosen source was never
     * written; the per-profile getters below build their keys from this name. The ringing case
     * gives the same result as the final fallback.
     */
    public static String getCurrentProfile(SharedPreferences sp)
    {
        // precedence: ringing, A2DP playback, screen off, low battery, selected profile
        if (getPhoneIsRinging(sp))
            return sp.getString(CurrentProfile, "");
        else if ((sp.getBoolean(ApplyA2DpProfile, false)) && isA2DpPlaying(sp) )
            return sp.getString(A2DpProfile, "");
        else if (getScreenOffProfileSet(sp))
            return getScreenOffProfile(sp);
        else if (getLowBattProfileSet(sp))
            return getLowBattProfile(sp);
        else
            return sp.getString(CurrentProfile, "");
    }

    /**
     * Per-profile keys are the profile name followed by a suffix, e.g. "Default_threshold".
     * WriteProfilesList does not touch these keys, so a name dropped from the list keeps its
     * values. The integer getters below default to 0 for unknown profiles.
     */
    public static void WriteTresho(SharedPreferences sp, String profile, int value)
    {
        sp.edit().putInt( profile + "_threshold", value).apply();
    }

    public static int GetTresho(SharedPreferences sp, String profile)
    {
        return sp.getInt( profile + "_threshold", 0);
    }

    public static int GetMinCpu(SharedPreferences sp, String profile)
    {
        return  sp.getInt( profile + "_mincpu", 0);
    }

    public static int GetMaxCpu(SharedPreferences sp, String profile)
    {
        lastSetMaxCpu = sp.getInt( profile + "_maxcpu", 0);
        return lastSetMaxCpu;
    }

    public static void WriteMinCpu(SharedPreferences sp, String profile, int value)
    {
        sp.edit().putInt( profile + "_mincpu", value).apply();
    }

    public static void WriteMaxCpu(SharedPreferences sp, String profile, int value)
    {
        sp.edit().putInt( profile + "_maxcpu", value).apply();
    }

    /**
     * Returns "" when the profile has no governor stored.
     */
    public static String GetGovenor(SharedPreferences sp, String profile)
    {
        return sp.getString(profile + "_govenor", "");
    }

    public static void WriteGovenor(SharedPreferences sp, String profile, String govenorname)
    {
        sp.edit().putString(profile + "_govenor", govenorname).apply();
    }

    /**
     * The stored value, default 4096, is returned only while the boot-apply flag is set; otherwise
     * rootHelper.VmMemoryFix() is returned.
     */
    public static int GetMemFixValue(SharedPreferences sp, root rootHelper)
    {
        return GetBootApplyMemFix(sp) ? sp.getInt(MemFixValue, 4096) : rootHelper.VmMemoryFix();
    }

    /**
     * The stored value, default 256, is returned only while the boot-apply flag is set; otherwise
     * rootHelper.SdCardSpeedFix() is returned.
     */
    public static int GetSDFixValue(SharedPreferences sp, root rootHelper)
    {
        return GetBootApplySDFix(sp) ? sp.getInt("SDFixValue", 256) : rootHelper.SdCardSpeedFix();
    }

    public static boolean GetBootApplyMemFix(SharedPreferences sp)
    {
        return sp.getBoolean(BootApplyMemFix, false);
    }

    public static boolean GetBootApplySDFix(SharedPreferences sp)
    {
        return sp.getBoolean(BootApplySDFix, false);
    }

    // start with applications startupsetting
    public static boolean GetBootLoadModule(SharedPreferences sp)
    {
        return sp.getBoolean(BootLoadModule, false);
    }

    public static void WriteBootLoadModule(SharedPreferences sp, boolean value)
    {
        if (GetBootLoadModule(sp) != value)
        {
            sp.edit().putBoolean(BootLoadModule, value).apply();
        }
    }

    public static void WriteBootApplyCurrentProfile(SharedPreferences sp, boolean value)
    {
        if (GetBootApplyCurrentProfile(sp) != value)
        {
            sp.edit().putBoolean(BootApplyProfile, value).apply();
        }
    }

    public static boolean GetBootApplyCurrentProfile(SharedPreferences sp)
    {
        return sp.getBoolean(BootApplyProfile, false);
    }

    public static boolean GetShowEditVoltages(SharedPreferences sp)
    {
        return sp.getBoolean(ShowEditVoltages, true);
    }

    public static boolean GetShowWlanToggle(SharedPreferences sp)
    {
        return sp.getBoolean(ShowWlanToggle, true);
    }

    public static boolean GetShowRebootButton(SharedPreferences sp)
    {
        return sp.getBoolean(ShowRebootButton, true);
    }

    public static boolean GetShowQuickRebootButton(SharedPreferences sp)
    {
        return sp.getBoolean(ShowQuickRebootButton, true);
    }

    public static boolean WriteShowWlanToggle(SharedPreferences sp, boolean value)
    {
        boolean ret = GetShowWlanToggle(sp) != value;
        if (ret)
            sp.edit().putBoolean(ShowWlanToggle, value).apply();

        return ret;
    }

    /**
     * Writes the number and the flag in one edit and returns true when either differs from what
     * the getters report. Example: flag on, 4096 stored, text "abc" keeps 4096, and nothing is
     * written if value is true; with value false it stores 4096 and clears the flag.
     */
    public static boolean WriteBootApplyMemFix(SharedPreferences sp, root rootHelper, boolean value, String newvalueStr)
    {
        boolean ret = false;

        // Text that does not parse keeps the current value.
        int newvalue = GetMemFixValue(sp, rootHelper);
        try
        {
            newvalue = Integer.parseInt(newvalueStr);
        } catch (Exception e) {}

        // While the flag is off, GetMemFixValue asks rootHelper, so enabling with unparsable text
        // stores rootHelper's current value as MemFixValue.
        if ((newvalue != GetMemFixValue(sp, rootHelper)) || (value != GetBootApplyMemFix(sp)))
        {
            sp.edit().putInt(MemFixValue, newvalue).putBoolean(BootApplyMemFix, value).apply();
            ret = true;
        }
        return ret;
    }

    /**
     * Same steps as WriteBootApplyMemFix, with key "SDFixValue", default 256 and
     * rootHelper.SdCardSpeedFix() as the fallback.
     */
    public static boolean WriteBootApplySDFix(SharedPreferences sp, root rootHelper, boolean value, String newvalueStr)
    {
        boolean ret = false;

        // Text that does not parse keeps the current value.
        int newvalue = GetSDFixValue(sp, rootHelper);
        try
        {
            newvalue = Integer.parseInt(newvalueStr);
        } catch (Exception e) {}

        if ((newvalue != GetSDFixValue(sp, rootHelper)) || (value != GetBootApplySDFix(sp)))
        {
            sp.edit().putInt("SDFixValue", newvalue).putBoolean(BootApplySDFix, value).apply();
            ret = true;
        }
        return ret;
    }

    public static boolean WriteShowEditVoltages(SharedPreferences sp, boolean value)
    {
        boolean changed = GetShowEditVoltages(sp)!= value;
        if (changed)
            sp.edit().putBoolean(ShowEditVoltages, value).apply();

        return changed;
    }

    public static boolean WriteShowRebootButton(SharedPreferences sp, boolean value)
    {
        boolean changed = GetShowRebootButton(sp)!= value;
        if (changed)
            sp.edit().putBoolean(ShowRebootButton, value).apply();

        return changed;
    }

    public static boolean WriteShowQuickRebootButton(SharedPreferences sp, boolean value)
    {
        boolean ret = GetShowQuickRebootButton(sp) != value;
        if (ret)
            sp.edit().putBoolean(ShowQuickRebootButton, value).apply();

        return ret;
    }

    /**
     * Both car mode switches are int 0 or 1 flags, off by default; the on and off values default
     * to 500 and 300 and are stored as given, with no range check.
     */
    public static boolean GetAutoSwitchCarmodeOn(SharedPreferences sp)
    {
        return sp.getInt(AutoSwitchCarmodeOn, 0) > 0;
    }

    public static boolean GetAutoSwitchCarmodeOff(SharedPreferences sp)
    {
        return sp.getInt(AutoSwitchCarmodeOff, 0) > 0;
    }

    public static int GetCarModeOnValue(SharedPreferences sp)
    {
        return sp.getInt(CarModeOnValue, 500);
    }

    public static int GetCarModeOffValue(SharedPreferences sp)
    {
        return sp.getInt(CarModeOffValue, 300);
    }

    public static boolean writeAutoSwitchCarmodeOn(SharedPreferences sp, boolean value)
    {
        boolean changed = GetAutoSwitchCarmodeOn(sp)!= value;
        if (changed)
            sp.edit().putInt(AutoSwitchCarmodeOn, value ? 1 :0).apply();

        return changed;
    }

    public static boolean writeAutoSwitchCarmodeOff(SharedPreferences sp, boolean value)
    {
        boolean changed = GetAutoSwitchCarmodeOff(sp)!= value;
        if (changed)
            sp.edit().putInt(AutoSwitchCarmodeOff, value ? 1 :0).apply();

        return changed;
    }

    public static boolean writeCarModeOnValue(SharedPreferences sp, int value)
    {
        boolean changed = GetCarModeOnValue(sp) != value;
        if (changed)
            sp.edit().putInt(CarModeOnValue, value).apply();

        return changed;
    }

    public static boolean writeCarModeOffValue(SharedPreferences sp, int value)
    {
        boolean changed = GetCarModeOffValue(sp) != value;
        if (changed)
            sp.edit().putInt(CarModeOffValue, value).apply();

        return changed;
    }

    /**
     * Returns true only on a change against the default 5000; the number is stored as given,
     * without checks.
     */
    public static boolean SetStartWaitTime(SharedPreferences sp, int time)
    {
        boolean changed = GetStartWaitTime(sp) != time;
        if (changed)
            sp.edit().putInt(StartWaitTIme, time).apply();

        return changed;
    }

    public static boolean GetBootApplyNoatime(SharedPreferences sp)
    {
        return sp.getBoolean(BootApplyNoatime, false);
    }

    /**
     * Delegates to the boolean form of WriteToIni, which also defaults to false, so getter and
     * writer agree on the absent case.
     */
    public static boolean WriteBootApplyNoatime(SharedPreferences sp, boolean value)
    {
        return WriteToIni(sp, BootApplyNoatime, value);
    }

    public static boolean writeSwapFileSizeMB(SharedPreferences sp, int value)
    {
        boolean changed = getSwapFileSizeMB(sp) != value;
        if (changed)
            sp.edit().putInt(SwapFileSizeMB, value).apply();

        return changed;
    }

    public static boolean writeZRamSizeMB(SharedPreferences sp, int value)
    {
        boolean changed = getZRamSizeMB(sp) != value;
        if (changed)
            sp.edit().putInt(ZRamSizeMB, value).apply();

        return changed;
    }

    /**
     * Compares with equals on the stored string, so a path that differs only in case or by a
     * trailing slash counts as a change and is written.
     */
    public static boolean writeSwapFileFullPath(SharedPreferences sp, String pathname)
    {
        boolean changed = !getSwapFileFullPath(sp).equals(pathname);

        if (changed)
            sp.edit().putString(SwapFileFullPath, pathname).apply();

        return changed;
    }

    public static boolean writeUseSwapfile(SharedPreferences sp, boolean value)
    {
        boolean changed = getUseSwapfile(sp) !=  value;

        if (changed)
            sp.edit().putBoolean(UseSwapfile, value).apply();

        return changed;
    }

    public static boolean writeUseCacheForSwap(SharedPreferences sp, boolean value)
    {
        boolean changed = getUseCacheForSwap(sp) !=  value;

        if (changed)
            sp.edit().putBoolean(UseCacheForSwap, value).apply();

        return changed;
    }

    public static boolean writeSwappiness(SharedPreferences sp, int value)
    {
        boolean changed = getSwappiness(sp) != value;

        if (changed)
            sp.edit().putInt(Swappiness, value).apply();

        return changed;
    }

    public static boolean writeExecuteUserInit(SharedPreferences sp, boolean value)
    {
        boolean changed = getExecuteUserInit(sp) != value;

        if (changed)
            sp.edit().putBoolean(Userinit, value).apply();

        return changed;
    }

    public static boolean writeSwapFileUseZRam(SharedPreferences sp, boolean value)
    {
        boolean changed = getSwapFileUseZRam(sp) !=  value;

        if (changed)
            sp.edit().putBoolean(SwapFileUseZRam, value).apply();

        return changed;
    }

    /**
     * Uses the same change check as the path writer: "" is the default, so writing "" to a fresh
     * store does nothing and returns false.
     */
    public static boolean writeIOScheduler(SharedPreferences sp, String value)
    {
        boolean changed = !getIOScheduler(sp).equals(value);

        if (changed)
            sp.edit().putString(IOScheduler, value).apply();

        return changed;
    }
}
