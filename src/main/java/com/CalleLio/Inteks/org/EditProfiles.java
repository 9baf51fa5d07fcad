/*
 * Edits named CPU profiles, each storing a governor, a min and a max frequency index, and a
 * threshold through ini in shared preferences. LoadSettings fills the governor spinner, the
 * profile list and two RangeSeekBars, then loads the current profile; tapping a list item loads
 * that profile into the controls. Save writes the controls under the typed name and asks
 * BackgroundService to reapply when that name is the current profile. Delete drops the name from
 * the stored list, and Apply sends the control values straight to the device through rootShell
 * without storing them.
 */
package com.CalleLio.Inteks.org;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.Elvazo.Inteks.org.myLogger;
import com.Elvazo.Inteks.org.root;

import java.util.ArrayList;

public class EditProfiles extends myBaseFragment implements View.OnClickListener, android.widget.AdapterView.OnItemClickListener,  
android.widget.AdapterView.OnItemSelectedListener,
com.CalleLio.Inteks.org.RangeSeekBar.OnRangeSeekBarChangeListener<Integer>
{
	EditText profileNameEdit;
	Spinner govSpinner;
    CheckBox bootApplyCheck;
    /**
     * Null when rootShell reports no available frequencies; its min and max values are indexes
     * into that list.
     */
    RangeSeekBar<Integer> freqRangeBar;
	/**
	 * Single-thumb bar from 0 to 59 that holds the threshold minus 40, so it covers thresholds 40
	 * to 99.
	 */
	RangeSeekBar<Integer> thresholdBar;
    Button saveButton;
    Button applyButton;
    Button deleteButton;
    LinearLayout mainLayout;
    ListView profilesList;
    ArrayAdapter<String> profilesAdapter;
    private ArrayAdapter<String> govSpinnerAdapter;
    
    /**
     * On INVISIBLE the container row also gets zero height so it takes no space; VISIBLE restores
     * wrap-content height.
     */
    private void HideExtraValue(int visibility)
    {
    	((LinearLayout) settingsLayout.findViewById(R.id.linearLayout4))
		.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
				visibility == View.INVISIBLE ? 0 : TableRow.LayoutParams.WRAP_CONTENT));
    	thresholdBar.setVisibility(visibility);
    	((TextView) settingsLayout.findViewById(R.id.TextViewThres)).setVisibility(visibility);
        ((TextView) settingsLayout.findViewById(R.id.TextViewThresValue)).setVisibility(visibility);
    }
	    
	
    @Override
	public void onClick(View v) {
		if (v == saveButton)
		{
			String selectedProfileName = profileNameEdit.getText().toString();
			
			// The name is added only if absent, so saving an existing name overwrites its values
			// without a duplicate entry.
			ArrayList<String> profiles = ini.GetProfilesList(rootShell, prefs);
			
			if (!profiles.contains(selectedProfileName))
				profiles.add(selectedProfileName);
			
			ini.WriteProfilesList(prefs, profiles);

			ini.WriteGovenor(prefs, selectedProfileName, govSpinner.getSelectedItem().toString());	

			// Stays 0 if reading the bar throws, as it does when freqRangeBar is null; stored
			// values are bar indexes, not frequencies.
			int minCpu = 0;
			
			try {
				minCpu = freqRangeBar.getSelectedMinValue();
			} catch (Exception e) {
				myLogger.LogErr("save profile", e);
			}
			
			ini.WriteMinCpu(prefs, selectedProfileName, minCpu);

			int maxCpu = 0;

			try {
				maxCpu = freqRangeBar.getSelectedMaxValue();
			} catch (Exception e) {
					myLogger.LogErr("save profile", e);
			}
			
			ini.WriteMaxCpu(prefs, selectedProfileName, maxCpu);

			
			// the threshold bar stores the value minus 40
			try {
				// A bar value of 20 is stored as threshold 60.
				int curTresh = thresholdBar.getSelectedMaxValue() + 40;
				ini.WriteTresho(prefs, selectedProfileName, curTresh  );
			} catch (Exception e) {
				myLogger.LogErr("save profile", e);
			}
			
			
			FillProfileListview();
			
			// Reapplies through BackgroundService only when the saved name equals the current
			// profile, ignoring case.
			if (ini.getCurrentProfile(prefs).equalsIgnoreCase(selectedProfileName))
			{
				Intent bIntent = new Intent(parent, BackgroundService.class);

				bIntent.putExtra(ini.ApplyProfileNow, true);
				parent.startService(bIntent);
			}			
		}
		else if (v == deleteButton)
		{
			String profileName = profileNameEdit.getText().toString();
			ArrayList<String> profiles = ini.GetProfilesList(rootShell, prefs);			
			// Nothing happens when the typed name is not in the list; otherwise the list entry is
			// removed and the name field cleared.
			if (profiles.contains(profileName))
			{
				profiles.remove(profileName);
				ini.WriteProfilesList(prefs, profiles);
				FillProfileListview();
				profileNameEdit.setText("");
			}
		}
		else if (v == applyButton)
		{
			String gov = govSpinner.getSelectedItem().toString();

			// Unlike Save, the bar indexes are converted to real frequencies here, and nothing is
			// stored.
			int minCpu = rootShell.getFreqFromIndex(freqRangeBar
					.getSelectedMinValue());
			int maxCpu = rootShell.getFreqFromIndex(freqRangeBar
					.getSelectedMaxValue());
			int threshol = thresholdBar.getSelectedMaxValue() + 40;

			rootShell.ApplyCurrentProfile(gov, minCpu, maxCpu, threshol);
			String txt = "Just Applied ->\nGovernor: " + gov + "\nMinCpu: "
					+ minCpu + "\nMaxCpu: " + maxCpu + "\nThreshold: " + threshol;
			rootShell.ShowToast(txt);			
		}
	}
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == profilesList)
		{
			String selProfName = profilesAdapter.getItem(position);
			LoadProfile(selProfName);
		}
		
	}
	
	/**
	 * Rebuilds the list from the stored profile names in their stored order.
	 */
	private void FillProfileListview()
	{
	    profilesAdapter.clear();

		ArrayList<String> profiles = ini.GetProfilesList(rootShell, prefs);
		
		for(String profName: profiles)
			profilesAdapter.add(profName);
	}
	
	// an empty name loads the values currently active on the device
	private void LoadProfile(String profName)
	{
		profileNameEdit.setText(profName);
		
		int minCpu, maxCpu;
		
		if ("".equals(profName))
		{
			// For the empty name, the governor and frequency indexes come from the device and the
			// threshold bar is left untouched.
			String gov = rootShell.GetCurrentGovenor();
			govSpinner.setSelection(govSpinnerAdapter.getPosition(gov));
			minCpu = rootShell.getFreqIndex(rootShell.getCurrentMinScalingFreq());
			maxCpu = rootShell.getFreqIndex(rootShell.getCurrentMaxScalingFreq());
		}
		else
		{			
			String gov = ini.GetGovenor(prefs, profName);
			govSpinner.setSelection(govSpinnerAdapter.getPosition(gov));
			
			minCpu = ini.GetMinCpu(prefs, profName);
			maxCpu = ini.GetMaxCpu(prefs, profName);
			
			int tresh = ini.GetTresho(prefs, profName);
			
			// A stored threshold of 40 (bar value 0) is treated as unset and replaced by the
			// device's current threshold; stored 40 with a device value of 80 puts the bar at 40.
			if (tresh == 40)
				tresh = rootShell.GetCurrentThreshold();
			
			tresh -= 40;
			thresholdBar.setSelectedMaxValue(tresh);
			// Called directly so the value label follows; the min argument is ignored for the
			// threshold bar.
			rangeSeekBarValuesChanged(thresholdBar, 0, tresh);
		}
		
		// The bar moves only when max is strictly above min, so a pair like 0/0 leaves it where it
		// was.
		if ((maxCpu > minCpu)&&(freqRangeBar != null))
		{
			freqRangeBar.setSelectedMinValue(minCpu);
			freqRangeBar.setSelectedMaxValue(maxCpu);
			try
			{
				rangeSeekBarValuesChanged(freqRangeBar, minCpu, maxCpu);
			}
			catch(Exception ex)
			{
				Log.e("inteks", "setProfileMinMax Error" + ex.getMessage());
			}
		}
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent == profilesList)	
		{
			String selProfName = profilesAdapter.getItem(position);
			LoadProfile(selProfName);
		}
		else if (parent == govSpinner)
		{
			String gov = govSpinner.getSelectedItem().toString();
			TextView extraValueLabel = (TextView) settingsLayout.findViewById(R.id.TextViewThres);
			// Governors that root reports as having an extra value show the threshold controls,
			// labelled with that value's name.
			if (root.GovSupportExtra(gov))
			{
					HideExtraValue(View.VISIBLE);
					String extraValueName =	root.GovExtraName(gov);
					extraValueLabel.setText(extraValueName + ": ");
			}
			else
			{
				HideExtraValue(View.INVISIBLE);
			}
		}
	}
	
	 @Override
	  public void onNothingSelected(AdapterView<?> parent) {		
	 }


	@Override
	protected void ConnectUiControls() {
		 mainLayout = (LinearLayout) settingsLayout.findViewById(R.id.mainLayout);
		 govSpinner = (Spinner)  settingsLayout.findViewById(R.id.govSpinner);
		 profilesList = (ListView) settingsLayout.findViewById(R.id.lvProfiles);
		  bootApplyCheck = (CheckBox) settingsLayout
				  .findViewById(R.id.CheckBox01);	    	
		deleteButton = (Button) settingsLayout
				.findViewById(R.id.profbuttondelete);
		 saveButton = (Button) settingsLayout.findViewById(R.id.ProfbuttonSave);
		applyButton = (Button) settingsLayout
				.findViewById(R.id.ProfbuttonApply);
		profileNameEdit = (EditText)settingsLayout
				.findViewById(R.id.profeditName);
	}

	@Override
	protected int GetLayoutId() {
		return R.layout.editprofiles2;
	}

	@Override
	protected void LoadSettings() {
		
		// Adapters exist before LoadProfile runs, because it looks up governor positions in
		// govSpinnerAdapter.
		govSpinnerAdapter = new ArrayAdapter<String>(parent, android.R.layout.simple_spinner_item);
		govSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		govSpinner.setAdapter(govSpinnerAdapter);
		
		profilesAdapter = new ArrayAdapter<String>(parent, android.R.layout.simple_list_item_1);
		profilesList.setAdapter(profilesAdapter);
		
		// the frequency bar works on indexes into the available frequencies
		if (rootShell.GetAviableFreqI().length > 0)
		{
			int maxFreqIndex = rootShell.GetAviableFreqI().length-1;
			
			freqRangeBar =  new RangeSeekBar<Integer>(parent);
			freqRangeBar.Set_MinMax(0, maxFreqIndex);
			freqRangeBar.Set_IconResIds(R.drawable.progress, R.drawable.thumb, R.drawable.thumb);		    
			freqRangeBar.setNotifyWhileDragging(true);
			((LinearLayout) settingsLayout.findViewById(R.id.layMinMaxSeekbarContainer))
			.addView(freqRangeBar);
		}
		
		
        thresholdBar = new RangeSeekBar<Integer>(parent);
        thresholdBar.Set_MinMax(0, 59);
        thresholdBar.Set_IconResIds(R.drawable.progress_back, 0, R.drawable.thumb);
        thresholdBar.NoRange = true;
        ((LinearLayout) settingsLayout.findViewById(R.id.layThresSeekbarContainer))
                .addView(thresholdBar);
		
		bootApplyCheck.setChecked(ini.GetBootApplyCurrentProfile(prefs));
		
		FillProfileListview();

		// Governors are added before LoadProfile so that getPosition can find the stored governor.
		govSpinnerAdapter.clear();
		
		for (String gov : rootShell.getGovenors())						
			govSpinnerAdapter.add(gov);
		
		// An empty current profile name makes LoadProfile show the live device values.
		LoadProfile(ini.getCurrentProfile(prefs));
	}

	@Override
	protected void SaveSettings() {
		ini.WriteBootApplyCurrentProfile(prefs, bootApplyCheck.isChecked());
	}

	@Override
	protected void SetListener() {
		// The frequency bar gets a listener only when it was created.
		if (freqRangeBar != null)
			freqRangeBar.setOnRangeSeekBarChangeListener(this);
		
		profilesList.setOnItemClickListener(this);
		saveButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		applyButton.setOnClickListener(this);
		
		thresholdBar.setNotifyWhileDragging(true);
		thresholdBar
 	            .setOnRangeSeekBarChangeListener(this);		
	
		govSpinner.setOnItemSelectedListener(this);
	}

	public void onStartTrackingTouch(SeekBar bar) {
		
	}

	public void onStopTrackingTouch(SeekBar bar) {
		
	}

	/**
	 * The frequency bar's indexes are shown as the frequencies they select, and the threshold
	 * bar's max value is shown plus 40, so 25 shows 65.
	 */
	@Override
	public void rangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue,
			Integer maxValue) {
		if (bar == freqRangeBar)
		{
			((TextView) settingsLayout.findViewById(R.id.textViewMinCpu))
            .setText("CpuMin:   " + rootShell.GetAviableFreqI()[minValue]);
	    	((TextView) settingsLayout.findViewById(R.id.TextViewMaxCpu))
           .setText("CpuMax:   " + rootShell.GetAviableFreqI()[maxValue]);
		}
		else if (bar == thresholdBar)
		{
			((TextView) settingsLayout.findViewById(R.id.TextViewThresValue))
            .setText("" + (maxValue + 40));
		}
		
	}
}
