/*
 * Lists the stored CPU profiles in one ListView and, unless opened to pick a profile, a menu of
 * extra actions below them. onCreate binds a SimpleAdapter to profileEntries. On each onResume the
 * activity first handles an APPLY_PROFILE intent and then rebuilds the entries with
 * FillProfileList. onItemClick tells menu items from profiles by their text: a menu item opens a
 * settings page, toggles Wi-Fi, rescans media or reboots. A profile is either made current and
 * applied by BackgroundService, or returned to the caller for a PICK_PROFILE intent. Every click
 * ends the activity.
 */
package com.CalleLio.Inteks.org;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.Elvazo.Inteks.org.myLogger;
import com.Elvazo.Inteks.org.root;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectGovernor extends Activity implements AdapterView.OnItemClickListener
{
	ListView profileListView;
	List<Map<String, String>> profileEntries = new ArrayList<Map<String, String>>();
	SharedPreferences prefs;
	WifiManager wifiManager;
	root rootHelper;
	final int pickProfileRequestCode = 669;
	private void FillProfileList()
	{
		ArrayList<String> profiles = ini.GetProfilesList(rootHelper, prefs);
		// The list is cleared first because this method runs on every onResume and would otherwise
		// add a second copy of each entry.
		profileEntries.clear();
		for(String profile : profiles)
		{
			if(!ini.ReadFromIni(prefs,profile,ini.ProfileHide,false))
			{
				String governor = ini.GetGovenor(prefs, profile);
				int minCPUId = ini.GetMinCpu(prefs, profile);
				int maxCPUId = ini.GetMaxCpu(prefs, profile);
				// Profile ids index the array of available frequencies, and an id past its end
				// falls back to the current scaling limit. Example: with frequencies {245760,
				// 384000, 768000}, a min id of 1 and a max id of 5, the min is 384000 and the max
				// is the current max, shown as "384MHz - ...MHz" after dividing by 1000.
				int minfreq = minCPUId >= rootHelper.GetAviableFreqI().length ? rootHelper.getCurrentMinScalingFreq() : rootHelper.GetAviableFreqI()[minCPUId];
				int maxfreq = maxCPUId < rootHelper.GetAviableFreqI().length ? rootHelper.GetAviableFreqI()[maxCPUId] : 0;
				// A max of 0, whether from an out-of-range id or a zero entry, is also replaced by
				// the current maximum.
				if (maxfreq == 0)
					maxfreq = rootHelper.getCurrentMaxScalingFreq();
				addMenuEntry(profile, governor + " " +
						(minfreq / 1000) + "MHz - " + (maxfreq / 1000) + "MHz");
			}
		}
		String aktion = getIntent().getAction();
		// When another activity asks to pick a profile, only profiles are listed, so no menu
		// action can be chosen.
		if(aktion == null || aktion.compareToIgnoreCase("com.CalleLio.Inteks.org.PICK_PROFILE") != 0)
		{
			addMenuEntry(getString(R.string.notifymenue_profiles), "");
			Class<?> vEditor = BackgroundService.GetVoltageEditorActivity();
			// The voltage entry needs both the setting and an editor activity reported by
			// BackgroundService.
			if (ini.GetShowEditVoltages(prefs)&&vEditor != null)
				addMenuEntry(getString(R.string.notifymenue_voltages_), "");
			addMenuEntry(getString(R.string.notifymenue_systeminfo_), "");
			addMenuEntry(getString(R.string.notifymenue_settings_), "");
			if(ini.GetShowWlanToggle(prefs))
				addMenuEntry(getString(R.string.notifymenue_toggle_wlan), "");
			addMenuEntry(getString(R.string.notifymenu_rescan_media_), "");
			if(ini.GetShowQuickRebootButton(prefs))
				addMenuEntry(getString(R.string.notifymenue_fast_reboot_phone_), "");
			if(ini.GetShowRebootButton(prefs))
				addMenuEntry(getString(R.string.notifymenue_reboot_phone_), "");
		}
	}
	
	/**
	 * The keys match the adapter's from array, so text fills text1 and subtext fills text2; menu
	 * entries pass an empty subtext.
	 */
	void addMenuEntry(String text, String subtext)
	{
		Map<String, String> menuEntry = new HashMap<String, String>(2);
		menuEntry.put("text", text);
		menuEntry.put("subtext", subtext);
		profileEntries.add(menuEntry);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mHandler = new Handler();
		rootHelper = new root(this);
		prefs = this.getSharedPreferences("undervolting", ini.prefsmode);
		wifiManager = (WifiManager)this.getSystemService(WIFI_SERVICE);
		
		setContentView(R.layout.governorselect);
		profileListView = (ListView)findViewById(R.id.proflistView);

		SimpleAdapter adapter = new SimpleAdapter(
			this, 
			profileEntries, // input-data list
			android.R.layout.simple_list_item_2, // resource for one list entry
			new String[]{"text", "subtext"}, // names of values for map keys
			new int[]{android.R.id.text1, android.R.id.text2} // ids of views in the resource
		);
		// The adapter holds profileEntries itself, and FillProfileList refills that same list in
		// place; onResume then tells the list.
		profileListView.setAdapter(adapter);
		profileListView.setOnItemClickListener(this);
		
	}

	public static void StartSystemCleanup(Context context)
	{
		Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.SystemCleanup.Inteks.org");

		if (intent == null)
		{
			intent = new Intent (Intent.ACTION_VIEW );
			intent.setData(Uri.parse("market://details?id=com.SystemCleanup.Inteks.org"));
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(intent);
		}
		else
		{
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(intent);
		}
	}

	private Handler mHandler;

	@Override
	public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id)
	{
		if (parent == profileListView)
		{
			// Dispatch goes by the shown text, compared case-insensitively with each menu label
			// before profiles are tried, so a profile named like a label runs that label's action.
			String profile = profileEntries.get(position).get("text");

			if(profile.compareToIgnoreCase(getString(R.string.notifymenue_toggle_wlan)) == 0)
			{
					boolean enabled = wifiManager.isWifiEnabled();
					wifiManager.setWifiEnabled(!enabled);
			}
			else if(profile.compareToIgnoreCase(getString(R.string.notifymenu_rescan_media_)) == 0)
			{
				try
				{
					// The system can refuse this broadcast; the error is logged and the scan below
					// still runs.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/extSdCard")));
				}
				catch (Exception e)
				{
					myLogger.LogErr("no permission to mount media", e);
				}
				try {
					List<String> folders = new ArrayList<String>();
					// Only mounted cards are scanned, and with neither mounted the path array is
					// empty.
					if (rootHelper.ExtSdCardMounted())
						folders.add(rootHelper.getExternalSdcard());
					if (rootHelper.IntSdCardMounted())
						folders.add(rootHelper.getInternalSdcard());
					MediaScannerConnection.scanFile(this, folders.toArray(new String[folders.size()]), null, new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(final String path, Uri uri) {
							// The completion callback does not come on the main thread, so the
							// Toast is posted to mHandler, which onCreate made on the main thread.
							mHandler.post(new Runnable() {
								public void run() {
									Toast.makeText(getApplicationContext(), "Scan Complete\n" + path, Toast.LENGTH_LONG).show();
								}
							});
						}
					});	
				} catch (Exception e) {
					myLogger.LogErr("MediaScannerConnection.scanFile (failed)", e);
				}
			}
			else if (profile.compareToIgnoreCase(getString(R.string.notifymenue_settings_)) == 0)
			{
				Intent settings = new Intent(this, myXperiaPager.class);
				// Each page entry opens myXperiaPager with its tab title's string id as the "page"
				// extra, bringing an open instance forward instead of stacking a new one.
				settings.putExtra("page", R.string.tab_title_main);
				settings.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				this.startActivity(settings);
			}
			else if (profile.compareToIgnoreCase(getString(R.string.notifymenue_profiles)) == 0)
			{
				Intent settings = new Intent(this, myXperiaPager.class);
				settings.putExtra("page", R.string.tab_title_profiles);
				settings.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				this.startActivity(settings);
			}
			else if (profile.compareToIgnoreCase(getString(R.string.notifymenue_voltages_)) == 0)
			{
				Intent settings = new Intent(this, myXperiaPager.class);
				settings.putExtra("page", R.string.tab_title_voltages);
				settings.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				this.startActivity(settings);
			}
			else if (profile.compareToIgnoreCase(getString(R.string.notifymenue_systeminfo_)) == 0)
			{
				Intent settings = new Intent(this, myXperiaPager.class);
				settings.putExtra("page", R.string.tab_title_sysinfo);
				settings.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				this.startActivity(settings);
			}
			else if (profile.compareToIgnoreCase(getString(R.string.notifymenue_reboot_phone_)) == 0)
				rootHelper.restartAndroid(false, false);
			else if (profile.compareToIgnoreCase(getString(R.string.notifymenue_fast_reboot_phone_)) == 0)
				rootHelper.restartAndroid(true, false);
			else
			{
				String aktion = getIntent().getAction();
				if (aktion == null || aktion.compareToIgnoreCase("com.CalleLio.Inteks.org.PICK_PROFILE") != 0)
				{
					// Outside pick mode the chosen profile is stored as current, and
					// ApplyProfileNow asks BackgroundService to apply it at once.
					ini.WriteCurrentProfile(prefs, profile);
					Intent background = new Intent(this, BackgroundService.class);
					background.putExtra(ini.ApplyProfileNow, true);
					startService(background);
				}
				else
				{
					Intent result = new Intent();
					result.putExtra("profile", profile);
					// When this activity runs inside a parent, the result must be set on the
					// parent to reach the caller.
					if(getParent() == null)
						setResult(Activity.RESULT_OK, result);
					else
						getParent().setResult(Activity.RESULT_OK, result);
				}
			}
			finish();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		String aktion = getIntent().getAction();
		// APPLY_PROFILE applies the profile named in the "profile" extra with no user choice;
		// finish only queues the close, so the list below is still filled.
		if (aktion != null && aktion.compareToIgnoreCase("com.CalleLio.Inteks.org.APPLY_PROFILE") == 0)
		{
			String profile = getIntent().getStringExtra("profile");
			ini.WriteCurrentProfile(prefs, profile);
			Intent background = new Intent(this, BackgroundService.class);
			background.putExtra(ini.ApplyProfileNow, true);
			startService(background);
			finish();
		}
		NotificationManager NM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		NM.cancel(BackgroundService.ProfileNotification);
		FillProfileList();
		((SimpleAdapter) profileListView.getAdapter()).notifyDataSetChanged();
	}
}
