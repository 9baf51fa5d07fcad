/*
 * Shows the kernel modules returned by rootShell.GetAllModules as a multiple-choice list, checking
 * each one saved in prefs as load-on-start. Tapping an item records or removes that preference.
 * Checking an item also runs insmod on it at once, while unchecking only drops the preference.
 * LoadSettings depends on lvModule and the checkbox already being assigned by ConnectUiControls.
 * Each resume cancels the modules notification.
 */
package com.CalleLio.Inteks.org;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.Elvazo.Inteks.org.myLogger;

public class moduleloader extends myBaseFragment implements
		AdapterView.OnItemClickListener {
	private ListView lvModule;
	private CheckBox checkLoadModuleAtBoot;
	ArrayAdapter<String> adapter;

	@Override
	protected void SaveSettings() {
		try {
			// Any exception from the write is caught and ignored.
			ini.WriteBootLoadModule(prefs,
					checkLoadModuleAtBoot.isChecked()==true);
		} catch (Exception ex) {
		}

	}
	@Override
	protected void SetListener() {
		lvModule.setOnItemClickListener(this);
	}
	
	private void FillModuleListview() {
		// Clearing first keeps repeated loads from adding duplicate entries.
		adapter.clear();

		for (String lFileName : rootShell.GetAllModules()) {
			adapter.add(lFileName);
			boolean active = ini.GetLoadModule(prefs, lFileName);
			// The newly added name is the last item, so its position is getCount() - 1.
			int count = adapter.getCount() - 1;
			lvModule.setItemChecked(count, active);
		}
	}

	@Override
	protected void LoadSettings() {
		adapter = new ArrayAdapter<String>(parent,
				android.R.layout.simple_list_item_multiple_choice);
		lvModule.setAdapter(adapter);
		try {
			checkLoadModuleAtBoot.setChecked(ini.GetBootLoadModule(prefs));
		} catch (Exception ex) {
		}
		FillModuleListview();
	}

	@Override
	protected int GetLayoutId() {
		return R.layout.moduleloader;
	}

	@Override
	protected void ConnectUiControls() {
		lvModule = (ListView) settingsLayout.findViewById(R.id.listViewModule);
		lvModule.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		checkLoadModuleAtBoot = (CheckBox) settingsLayout
				.findViewById(R.id.CheckBoxModulesAtBoot);
	}

	@Override
	public void onItemClick(AdapterView<?> lv, View view, int pos, long id) {
		String FileName = adapter.getItem(pos);
		// In multiple-choice mode the checked state has already been toggled when the click
		// arrives, so this reads the new state.
		if (lvModule.isItemChecked(pos)) {
			ini.WriteLoadModule(prefs, FileName);
			rootShell.sexec("insmod " + rootShell.GetModulePath() + "/"
					+ FileName);
		} else {
			ini.DeleteLoadModule(prefs, FileName);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myLogger.LogInfo("ModuleLoader onCreate");
	}
	@Override
	public void onResume(){
		super.onResume();
		NotificationManager nm = (NotificationManager)
				parent.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(BackgroundService.ModulesNotification);
	}
}
