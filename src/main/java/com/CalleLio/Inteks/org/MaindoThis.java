/*
 * Settings screen that copies stored preferences into check boxes, edit fields and spinners, and
 * writes them back. setupUiControls finds the views. LoadSettings then builds one adapter per
 * spinner, fills the fixed lists and calls loadPrefsIntoEditBoxes, which refills the profile and
 * scheduler lists and selects the stored values; onBecomeVisible repeats that load. SaveSettings
 * writes each group through ini and adds an extra to one BackgroundService intent for each write
 * that returns true, starting the service only if any extra was set. The A2DP check box and
 * spinner are also saved at once through onClick and onItemSelected, keyed by their view tags.
 */
package com.CalleLio.Inteks.org;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.Elvazo.Inteks.org.myLogger;

public class MaindoThis extends myBaseFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    CheckBox checkNoAtime;
    CheckBox checkShowIcon;
    CheckBox checkSdFix;
    CheckBox checkMemFix;
    EditText editMemFixValue;
    EditText editSdFixValue;
    CheckBox checkCarModeOn;
    EditText editCarModeValue;
    CheckBox checkIoScheduler;
    Spinner spinnerIoScheduler;
    ArrayAdapter<String> ioSchedulerAdapter;
    Spinner spinnerScreenOffProfile;
    ArrayAdapter<String> screenOffProfileAdapter;
    Spinner spinnerA2dpProfile;
    ArrayAdapter<String> a2dpProfileAdapter;
    Spinner spinnerIconInterval;
    Spinner spinnerLowBattProfile;
    ArrayAdapter<String> lowBattProfileAdapter;
    CheckBox checkApplyScreenOffProfile;
    ArrayAdapter<String> iconIntervalAdapter;
    CheckBox checkLowBattLimit;
    private CheckBox checkApplyA2DpProfile;
    Spinner spinnerLowBattLevel;
    ArrayAdapter<String> lowBattLevelAdapter;

    public static String speed;
    public static long stabMs = 0;
    boolean settingsLoaded = false;

    /**
     * Pushes stored preferences into the controls and needs the adapters created in LoadSettings.
     * Lists that come from the device or the profile set are cleared before refilling, so repeated
     * calls from onBecomeVisible do not stack duplicate entries. Each selection is found by
     * matching the stored string against the adapter entries; ArrayAdapter.getPosition returns -1
     * when that text is not in the list.
     */
    private void loadPrefsIntoEditBoxes() {

        checkCarModeOn.setChecked(ini.GetAutoSwitchCarmodeOn(prefs));
        editCarModeValue.setText("" + ini.GetCarModeOnValue(prefs));

        checkNoAtime.setChecked(ini.GetBootApplyNoatime(prefs));

        checkSdFix.setChecked(ini.GetBootApplySDFix(prefs));
        editSdFixValue.setText("" + ini.GetSDFixValue(prefs, rootShell));

        checkMemFix.setChecked(ini.GetBootApplyMemFix(prefs));
        editMemFixValue.setText("" + ini.GetMemFixValue(prefs, rootShell));

        ioSchedulerAdapter.clear();
        boolean ioS = ini.getBootApplyIOScheduler(prefs);
        checkIoScheduler.setChecked(ioS);
        // The scheduler spinner is filled and selected only when the root shell reports a list;
        // otherwise it stays empty after the clear above.
        if (rootShell.getAvailableIOSheduler() != null) {
            for (String i : rootShell.getAvailableIOSheduler()) {
                ioSchedulerAdapter.add(i);
            }
            String cns;
            // With boot-apply on, the saved scheduler is selected; otherwise the one the root
            // shell reports as currently active.
            if (ioS)
                cns = ini.getIOScheduler(prefs);
            else
                cns = rootShell.getCurrentIOSheduler();
            int spinnerPosition = ioSchedulerAdapter.getPosition(cns);
            spinnerIoScheduler.setSelection(spinnerPosition);
        }

        lowBattProfileAdapter.clear();
        screenOffProfileAdapter.clear();
        a2dpProfileAdapter.clear();
        // The same profile list feeds all three profile spinners, so each of them can select any
        // profile.
        for (String i : ini.GetProfilesList(rootShell, prefs)) {
            lowBattProfileAdapter.add(i);
            screenOffProfileAdapter.add(i);
            a2dpProfileAdapter.add(i);
        }
        checkApplyScreenOffProfile.setChecked(ini.getApplyScreenOffProfile(prefs));
        checkApplyA2DpProfile.setChecked(prefs.getBoolean(ini.ApplyA2DpProfile, false));
        int spinnerPosition = screenOffProfileAdapter.getPosition(ini.getScreenOffProfile(prefs));
        spinnerScreenOffProfile.setSelection(spinnerPosition);
        spinnerPosition = a2dpProfileAdapter.getPosition(prefs.getString(ini.A2DpProfile, ""));
        spinnerA2dpProfile.setSelection(spinnerPosition);
        checkLowBattLimit.setChecked(ini.getApplyProfileOnLowBatt(prefs));
        spinnerPosition = lowBattProfileAdapter.getPosition(ini.getLowBattProfile(prefs));
        spinnerLowBattProfile.setSelection(spinnerPosition);
        // Level entries carry a percent sign, so a stored 20 is matched as "20%". A stored value
        // outside 3, 5 to 35 by 5 and 40 to 100 by 10 gets position -1.
        spinnerPosition = lowBattLevelAdapter.getPosition(ini.getLowBattProzent(prefs) + "%");
        spinnerLowBattLevel.setSelection(spinnerPosition);
        checkShowIcon.setChecked(ini.GetShowIcon(prefs));
        int intervalSec = ini.getIconInterval(prefs);
        // Interval entries read "N sec", so a stored 15 matches "15 sec" at position 14.
        spinnerPosition = iconIntervalAdapter.getPosition(intervalSec + " sec");
        spinnerIconInterval.setSelection(spinnerPosition);
        settingsLoaded = true;

    }

    /**
     * Looks up every control in settingsLayout and registers this fragment as a listener only on
     * the A2DP check box and spinner. This must run before LoadSettings, which attaches adapters
     * to the spinners found here.
     */
    private void setupUiControls() {
        spinnerScreenOffProfile = (Spinner) settingsLayout.findViewById(R.id.spinnerScreenOffProfile);
        spinnerA2dpProfile = (Spinner) settingsLayout.findViewById(R.id.spinnerA2DpProfile);
        spinnerA2dpProfile.setOnItemSelectedListener(this);
        spinnerLowBattProfile = (Spinner) settingsLayout.findViewById(R.id.spinnerLowBattProfile);
        checkShowIcon = (CheckBox) settingsLayout.findViewById(R.id.CheckSpeedIcon);
        spinnerIconInterval = (Spinner) settingsLayout.findViewById(R.id.SpinnerTimerInterval);
        checkIoScheduler = (CheckBox) settingsLayout.findViewById(R.id.CheckBoxIOShed);
        spinnerIoScheduler = (Spinner) settingsLayout.findViewById(R.id.SpinnerIOShed);
        checkNoAtime = (CheckBox) settingsLayout.findViewById(R.id.CheckBoxNoAtime);
        checkSdFix = (CheckBox) settingsLayout.findViewById(R.id.CheckBoxSDSpeed);
        checkMemFix = (CheckBox) settingsLayout.findViewById(R.id.CheckBoxMinMem);
        editMemFixValue = (EditText) settingsLayout.findViewById(R.id.editMemFix);
        editSdFixValue = (EditText) settingsLayout.findViewById(R.id.editSDFix);
        checkCarModeOn = (CheckBox) settingsLayout.findViewById(R.id.CheckBoxCarDockOn);
        editCarModeValue = (EditText) settingsLayout.findViewById(R.id.editCarDockOn);
        checkApplyScreenOffProfile = (CheckBox) settingsLayout.findViewById(R.id.CheckBox02);
        checkApplyA2DpProfile = (CheckBox) settingsLayout.findViewById(R.id.chkA2dp02);
        checkApplyA2DpProfile.setOnClickListener(this);
        checkLowBattLimit = (CheckBox) settingsLayout.findViewById(R.id.checkBoxBattLimitVsel);
        spinnerLowBattLevel = (Spinner) settingsLayout.findViewById(R.id.SpinnerBattVsel);
    }

    @Override
    protected int GetLayoutId() {
        return R.layout.main;
    }

    @Override
    protected void ConnectUiControls() {
        setupUiControls();
    }

    @Override
    protected void LoadSettings() {
        // One adapter per spinner, each created with parent as its context and using the
        // platform's simple spinner item and drop-down layouts.
        screenOffProfileAdapter = new ArrayAdapter<String>(
                parent, android.R.layout.simple_spinner_item);
        screenOffProfileAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerScreenOffProfile.setAdapter(screenOffProfileAdapter);

        a2dpProfileAdapter = new ArrayAdapter<String>(
                parent, android.R.layout.simple_spinner_item);
        a2dpProfileAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerA2dpProfile.setAdapter(a2dpProfileAdapter);

        lowBattProfileAdapter = new ArrayAdapter<String>(
                parent, android.R.layout.simple_spinner_item);
        lowBattProfileAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLowBattProfile.setAdapter(lowBattProfileAdapter);

        iconIntervalAdapter = new ArrayAdapter<String>(
                parent, android.R.layout.simple_spinner_item);
        iconIntervalAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerIconInterval.setAdapter(iconIntervalAdapter);

        ioSchedulerAdapter = new ArrayAdapter<String>(
                parent, android.R.layout.simple_spinner_item);
        ioSchedulerAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerIoScheduler.setAdapter(ioSchedulerAdapter);

        lowBattLevelAdapter = new ArrayAdapter<String>(
                parent, android.R.layout.simple_spinner_item);
        lowBattLevelAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLowBattLevel.setAdapter(lowBattLevelAdapter);

        // The fixed lists are filled only here, unlike the profile and scheduler lists. This gives
        // 59 interval entries, from "1 sec" to "59 sec".
        for (int i = 1; i < 60; i++) {
            iconIntervalAdapter.add(i + " sec");
        }
        // The level list is "3%", then 5% to 35% in steps of 5, then 40% to 100% in steps of 10:
        // 15 entries in all.
        lowBattLevelAdapter.add("3%");
        for (int i = 5; i < 40; i += 5) {
            lowBattLevelAdapter.add(i + "%");
        }
        for (int i = 40; i <= 100; i += 10) {
            lowBattLevelAdapter.add(i + "%");
        }

        // This has to follow the adapter setup, because the load selects entries in these
        // adapters.
        loadPrefsIntoEditBoxes();
    }

    @Override
    protected void SetListener() {
    }

    /**
     * Pairs of writes are joined with a single |, so both writes always run; with || the second
     * write would be skipped whenever the first returned true. Each try block swallows its
     * failure, so a bad value or an empty spinner drops only that group's write.
     */
    @Override
    protected void SaveSettings() {
        Intent service = new Intent(parent, BackgroundService.class);
        // Nothing is saved unless the controls have been connected.
        if (spinnerScreenOffProfile != null) {

            // 500 is kept when the car mode field is empty or is not a number.
            int CarModeValue = 500;
            try {
                CarModeValue = Integer.parseInt(editCarModeValue.getText().toString());
            } catch (Exception ex) {
            }

            if (ini.writeAutoSwitchCarmodeOn(prefs, checkCarModeOn.isChecked()) | ini.writeCarModeOnValue(prefs, CarModeValue))
                service.putExtra(ini.CarModeValue, true);

            if (ini.WriteBootApplyNoatime(prefs, checkNoAtime.isChecked()))
                service.putExtra(ini.BootApplyNoatime, true);

            if (ini.WriteBootApplyMemFix(prefs, rootShell, checkMemFix.isChecked(), editMemFixValue.getText().toString()))
                service.putExtra(ini.MemFixValue, true);

            if (ini.WriteBootApplySDFix(prefs, rootShell, checkSdFix.isChecked(), editSdFixValue.getText().toString()))
                service.putExtra(ini.BootApplySDFix, true);

            try {
                // With an empty scheduler list, getSelectedItem yields null and toString throws.
                // This happens after setBootApplyIOScheduler has already run, so only the
                // scheduler name and the extra are skipped.
                if (ini.setBootApplyIOScheduler(prefs, checkIoScheduler.isChecked()) | ini.writeIOScheduler(prefs, spinnerIoScheduler.getSelectedItem().toString()))
                    service.putExtra(ini.IOScheduler, true);
            } catch (Exception ex) {

            }


            try {
                // This write adds no extra, so a screen-off profile change on its own does not
                // start the service.
                ini.WriteApplyScreenOffProfile(prefs, checkApplyScreenOffProfile.isChecked(), spinnerScreenOffProfile.getSelectedItem().toString());
            } catch (Exception ex) {
            }

            int persent = 0;
            try {
                // Strips the percent sign, so "20%" becomes 20. The value stays 0 if no level
                // entry is selected.
                persent = Integer.parseInt(spinnerLowBattLevel.getSelectedItem().toString().replace("%", ""));
            } catch (Exception ex) {

            }
            try {
                // No extra is added here either.
                ini.WriteBootApplyLowBattProfile(prefs, checkLowBattLimit.isChecked(), spinnerLowBattProfile.getSelectedItem().toString(), persent);
            } catch (Exception ex) {
            }
            int intervalSec = 0;
            try {
                // "15 sec" minus "sec" leaves "15 ", which is trimmed and parsed to 15.
                intervalSec = Integer.parseInt(spinnerIconInterval.getSelectedItem().toString().replace("sec", "").trim());
            } catch (Exception ex) {
            }
            if (ini.setShowIcon(prefs, checkShowIcon.isChecked()) | ini.writeIconInterval(prefs, intervalSec))
                service.putExtra(ini.IconInterval, true);

            // The intent is started only if some write above put an extra on it; otherwise only a
            // log line is written.
            if (service.getExtras() != null)
                parent.startService(service);
            else
                myLogger.LogInfo("nothing to do");
        }
    }

    /**
     * Called when the fragment is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myLogger.LogInfo("Main onCreate");
    }

    @Override
    void onBecomeVisible() {
        loadPrefsIntoEditBoxes();
    }

    @Override
    public void onClick(View v) {
        // The class must match exactly, so CheckBox subclasses are ignored. The check box's tag
        // string is the preference key, and the value is saved at once rather than waiting for
        // SaveSettings.
        if (v.getClass() == CheckBox.class) {
            CheckBox chk = (CheckBox) v;
            prefs.edit().putBoolean("" + chk.getTag(), chk.isChecked()).apply();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Spinners use the same tag-as-key scheme. The value is written only when it differs from
        // the stored string, so reselecting the current value causes no write.
        if (adapterView.getClass() == Spinner.class) {
            Spinner spinner = (Spinner) adapterView;
            String key = "" + spinner.getTag();
            String value = spinner.getSelectedItem().toString();
            String oldval = prefs.getString(key, "");
            if (!oldval.equals(value))
                prefs.edit().putString(key, value).apply();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
