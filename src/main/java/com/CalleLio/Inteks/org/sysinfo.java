/*
 * Shows the root shell's system info text in a single TextView; it saves nothing and sets no
 * listeners.
 */
package com.CalleLio.Inteks.org;

import android.os.Bundle;
import android.widget.TextView;

import com.Elvazo.Inteks.org.myLogger;

public class sysinfo extends myBaseFragment
    {
    TextView sysInfoText;
    @Override
    protected int GetLayoutId()
        {
        return R.layout.sysinfo;
        }

    @Override
    protected void LoadSettings()
        {

        // The text is fetched again from the root shell each time LoadSettings runs.
        sysInfoText.setText(rootShell.GetSysInfoText());
        }

    @Override
    protected void SetListener()
        {

        }

    @Override
    protected void SaveSettings()
        {

        }

    @Override
    protected void ConnectUiControls()
        {
        sysInfoText = (TextView) settingsLayout.findViewById(R.id.checkedTextView1);
        }

    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        myLogger.LogInfo("sysinfo onCreate");
        }
    }
