/*
 * Ties six checkboxes on the settings page to stored settings. LoadSettings fills them from the
 * preferences, and the volume-control box from the package manager. SaveSettings writes each box
 * back through the same stores.
 */
package com.CalleLio.Inteks.org;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.widget.CheckBox;

public class settings extends myBaseFragment
    {
    CheckBox volumeControlBox;
    CheckBox wlanToggleBox;
    CheckBox rebootButtonBox;
    CheckBox quickRebootButtonBox;
    CheckBox editVoltagesBox;
    CheckBox moduleLoaderBox;

    @Override
    protected void ConnectUiControls()
        {
          // The fields stay null until this runs, and both LoadSettings and SaveSettings
          // dereference them.
          rebootButtonBox = (CheckBox) settingsLayout.findViewById(R.id.checkShowRebootButton);
        quickRebootButtonBox = (CheckBox) settingsLayout.findViewById(R.id.checkShowQuickRebootButton);
        wlanToggleBox = (CheckBox) settingsLayout.findViewById(R.id.CheckBoxShowWlan);
        editVoltagesBox = (CheckBox) settingsLayout.findViewById(R.id.checkShowEditVoltages);
        volumeControlBox = (CheckBox) settingsLayout.findViewById(R.id.checkShowVolumeAct);
        moduleLoaderBox= (CheckBox) settingsLayout.findViewById(R.id.checkShowModuleLoader);
        }

    @Override
    protected int GetLayoutId()
        {
        return R.layout.settings_layout;
        }

    @Override
    protected void LoadSettings()
        {
        // This box reflects whether the VolumeControl component is enabled, not a preference. Any
        // state other than DISABLED, including the default state, shows as checked.
        ComponentName actComp = new ComponentName("com.CalleLio.Inteks.org", "com.CalleLio.Inteks.org.VolumeControl");
        PackageManager pm = parent.getPackageManager();
        boolean enabled = pm.getComponentEnabledSetting(actComp)
                != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        volumeControlBox.setChecked(enabled);
        try
            {
            // Any exception while reading is swallowed, and the box keeps its layout default.
            this.editVoltagesBox.setChecked(ini.GetShowEditVoltages(prefs));
            }catch (Exception ignored){}

        this.wlanToggleBox.setChecked(ini.GetShowWlanToggle(prefs));
        this.rebootButtonBox.setChecked(ini.GetShowRebootButton(prefs));
        this.quickRebootButtonBox.setChecked(ini.GetShowQuickRebootButton(prefs));
        // The key is the string form of the view id, the same key the pager activity reads to
        // decide on the module loader tab.
        this.moduleLoaderBox.setChecked(prefs.getBoolean("" + R.id.checkShowModuleLoader,false));
        }

    @Override
    protected void SaveSettings()
        {
        boolean volumeControl =  volumeControlBox.isChecked();
        ComponentName actComp = new ComponentName("com.CalleLio.Inteks.org", "com.CalleLio.Inteks.org.VolumeControl");
        // Turns the VolumeControl component on or off to match the box. DONT_KILL_APP keeps the
        // app running through the change.
        if (volumeControl)
            {
            parent.getPackageManager().setComponentEnabledSetting(actComp,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            }
        else
            {
            parent.getPackageManager().setComponentEnabledSetting(actComp,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }

        ini.WriteShowEditVoltages(prefs,editVoltagesBox.isChecked());
        ini.WriteShowWlanToggle(prefs,wlanToggleBox.isChecked());
        ini.WriteShowRebootButton(prefs,rebootButtonBox.isChecked());
        ini.WriteShowQuickRebootButton(prefs,quickRebootButtonBox.isChecked());
        ini.WriteToIni(prefs,R.id.checkShowModuleLoader,moduleLoaderBox.isChecked());

        }
    }
