/*
 * Shows the app's pages as swipeable tabs, with the set of tabs fixed once in onCreate from checks
 * on the device. A root shell tests whether swapon works on a scratch file, the background service
 * reports whether a voltage editor exists, and the module-loader tab needs both loadable modules
 * and a stored preference. These flags must be set before MyPagerAdapter is built, because its
 * constructor reads them to make the ordered list of title resource ids that both names and
 * identifies each page. Callers jump to a tab by putting a title resource id in a "page" intent
 * extra, which onNewIntent and onResume pass to showTab. The options menu backs up or restores the
 * preferences file through the root shell, sends a dump, or ends the process.
 */
package com.CalleLio.Inteks.org;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.Elvazo.Inteks.org.DumpSender;
import com.Elvazo.Inteks.org.myLogger;
import com.Elvazo.Inteks.org.root;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class myXperiaPager extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener
{

    private MyPagerAdapter myPagerAdapter;
    private SharedPreferences myPreferences;
    private PagerTitleStrip titleStrip;
    /**
     * True when the background service reports a voltage editor activity; adds the voltages tab.
     */
    private boolean mitVoltage;
    /**
     * True only when modules exist and the module-loader preference is on; adds the module loader
     * tab.
     */
    private boolean mitModule;
    private ViewPager awesomePager;
    /**
     * Set in onCreate by the swapon probe; adds the swap tab.
     */
    boolean swapSupported;
    private root rootShell;


    @Override
    public void onPageSelected(int pos)
        {
        }

    @Override
    public void onPageScrolled(int pos, float PageOffset, int offsetPixel)
        {

        }

    /**
     * Takes a title resource id, not a position: the id is mapped to its current index, so a tab
     * that was left out, such as swap on a device without it, lands on index 0, the profiles tab.
     */
    void showTab(int tabItemId)
        {
        int pos = myPagerAdapter.indexOfTitle(tabItemId);
        awesomePager.setCurrentItem(pos);
        titleStrip.requestLayout();

        }

    @Override
    public void onClick(View view)
        {

        }

    @Override
    public void onPageScrollStateChanged(int i)
        {

        }

        /**
         * Inner class so the constructor can read the enclosing activity's flags and getPageTitle
         * can call its getString. The tab order is profiles, main, swap, voltages, userinit,
         * moduleloader, settings, sysinfo, with the swap, voltages and moduleloader tabs present
         * only when their flag is set. For example, with swap and voltages on and modules off
         * there are seven tabs, and sysinfo sits at index 6.
         */
        public class MyPagerAdapter extends FragmentPagerAdapter
            {

            List<Integer> tabTitleResIds = new ArrayList<Integer>();

            public MyPagerAdapter(FragmentManager fm)
                {
                super(fm);

                tabTitleResIds.add(R.string.tab_title_profiles);
                tabTitleResIds.add(R.string.tab_title_main) ;

                if (swapSupported)
                    tabTitleResIds.add(R.string.tab_title_swap);
                if (mitVoltage)
                    tabTitleResIds.add(R.string.tab_title_voltages);
                tabTitleResIds.add(R.string.tab_title_userinit);
                if (mitModule)
                    tabTitleResIds.add(R.string.tab_title_moduleloader);

                tabTitleResIds.add(R.string.tab_title_settings);
                tabTitleResIds.add(R.string.tab_title_sysinfo);

                }

            /**
             * Linear search that returns 0 when the id is absent, so unknown ids open the first
             * tab rather than failing.
             */
            int indexOfTitle(int titleRes)
                {

                for (int i = 0; i < tabTitleResIds.size(); i++)
                    {
                    if (tabTitleResIds.get(i) == titleRes)
                        return i;

                    }
                return 0;

                }

            /**
             * Returns the adapter's own list, not a copy.
             */
            public List<Integer> getAllTitleResId()
                {

                return tabTitleResIds;
                }

            @Override
            public int getCount()
                {
                return tabTitleResIds.size();
                }

            /**
             * Builds a fresh fragment for the page's title id. The voltages tab picks its editor
             * in a fixed order: an attached debugger forces EditVoltages, then milestone.use(),
             * then whichever of the two sysfs voltage tables exists.
             */
            @Override
            public Fragment getItem(int i)
                {
                myBaseFragment Seite;
                switch (getTabItemId(i))
                    {
                    case R.string.tab_title_profiles:
                        Seite = new EditProfiles();
                        break;
                    case R.string.tab_title_main:
                        Seite = new MaindoThis();
                        break;
                    case R.string.tab_title_voltages:
                        if (Debug.isDebuggerConnected())
                            Seite = new EditVoltages();
                        else if (milestone.use())
                            Seite = new EditMpuOpps();
                        else if (new File("/sys/devices/system/cpu/cpu0/cpufreq/vdd_levels").exists())
                            Seite = new EditVoltages();
                        else if (new File("/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table").exists())

                            Seite = new EditVoltagesDVFS();
                        else
                            {
                            // no known voltage interface: same as an unknown tab
                            myLogger.LogErr("Unbekannte FragmentPosition!!!");
                            Seite = new EditProfiles();
                            }

                        break;
                    case R.string.tab_title_moduleloader:
                        Seite = new moduleloader();
                        break;
                    case R.string.tab_title_userinit:
                        Seite = new UserInit();
                        break;
                    case R.string.tab_title_settings:
                        Seite = new settings();
                        break;
                    case R.string.tab_title_swap:
                        Seite = new EditSwapFile();
                        break;
                    case R.string.tab_title_sysinfo:
                        Seite = new sysinfo();
                        break;
                    default:
                        myLogger.LogErr("Unbekannte FragmentPosition!!!");
                        Seite = new EditProfiles();

                    }

                return Seite;
                }

            @Override
            public CharSequence getPageTitle(int position)
                {
                // Position indexes the same list as getItem, so each title always matches its
                // fragment.
                return getString(tabTitleResIds.get(position));
                }

            public int getTabItemId(int position)
                {
                return tabTitleResIds.get(position);
                }
            }

    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xperia_pager_layout);
        getPackageManager();
        rootShell = new root(this);
        rootShell.StartRootShell();
        // Kills any running process with that name before this activity continues.
        rootShell.sexec("{busybox} killall com.SetVsel2.Inteks.org");

           myPreferences = getSharedPreferences("undervolting", ini.prefsmode);
        // Swap probe: a small file is written and swapon is tried on it. Error output containing
        // "not implemented" marks swap as unsupported. Otherwise swap is turned straight back off,
        // so the probe leaves no swap active.
        rootShell.sEcho("test", "/data/local/tmp/testswap");
        if (rootShell.sexec("{busybox}  swapon " + "/data/local/tmp/testswap").Error.contains("not implemented"))
            this.swapSupported = false;
        else
            {
            this.swapSupported = true;
            rootShell.sexec("{busybox}  swapoff " + "/data/local/tmp/testswap");
            }
        Intent ServiceIntent = new Intent(this,BackgroundService.class);

        // With no voltage editor, the preference for applying voltages at boot is also written as
        // false.
        if (BackgroundService.GetVoltageEditorActivity()== null )
            {
            this.mitVoltage = false;
            ini.writeBootApplyVoltages(myPreferences,false);
            }
        else this.mitVoltage = true;
        this.mitModule = false;
        // The key is the string form of the checkbox view id, the same key the settings fragment
        // reads, so a change there takes effect the next time this activity is created.
        if (rootShell.GetAllModules().length > 0 && myPreferences.getBoolean("" + R.id.checkShowModuleLoader,false))
            this.mitModule = true;
        // Must come after all three flags are set, since the constructor fixes the tab list from
        // them.
        myPagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
        awesomePager = (ViewPager) findViewById(R.id.myViewPager);
        // A limit of count minus one keeps every page's fragment alive once created, so swiping
        // never recreates one.
        awesomePager.setOffscreenPageLimit(myPagerAdapter.getCount()-1);
        awesomePager.setAdapter(myPagerAdapter);
        titleStrip = (PagerTitleStrip) findViewById(R.id.pager_title_strip);
        titleStrip.setOnClickListener(this);
        startService(ServiceIntent);
         awesomePager.setOnPageChangeListener(this);

        }


    /**
     * Restore is removed when no backup file exists, Backup when the external card is not mounted,
     * and Donate when the "donated" preference is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
        {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.mymenu,menu);
            File backupProfile = new File(rootShell.getExternalSdcard() + "/undervolting.xml");
        if (!backupProfile.exists())
            {
           menu.removeItem(R.id.menueSettingsRestore);

            }
            if (!rootShell.ExtSdCardMounted())
                {
                menu.removeItem(R.id.menueSettingsBackup);
                }

            if (myPreferences.getBoolean("donated",false))
                menu.removeItem(R.id.menueDonate);


            return true;
        }

    @Override
    protected void onNewIntent(Intent intent)
        {
        // onNewIntent does not call setIntent, so getIntent in onResume still returns the original
        // launch intent.
        if (intent.hasExtra("page"))
            {
            showTab(intent.getIntExtra("page",R.string.tab_title_profiles));

            }

        }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
        {
        boolean result=false;
        switch (item.getItemId())
            {
            case R.id.menueDonate:
                Intent donate = new Intent(Intent.ACTION_VIEW);
                donate.setData(Uri.parse("market://details?id=com.SetVsel2.Inteks.org"));
                startActivity(donate);
                result = true;

                break;
            case R.id.menueSettingsRestore:
                File backupProfile = new File(rootShell.getExternalSdcard() + "/undervolting.xml");
                if (backupProfile.exists())
                    {
                    // The backup is copied over the app's own preferences file, and the app's
                    // process is then killed so the next start loads the copied file instead of
                    // the in-memory preferences.
                    rootShell.sexec("{busybox}  cp " + rootShell.getExternalSdcard() + "/undervolting.xml /data/data/com.CalleLio.Inteks.org/shared_prefs/undervolting.xml");
                    rootShell.sexec("{busybox}  killall com.CalleLio.Inteks.org");
                    result = true;
                    break;
                    }
                // without a backup file this falls through to the system info tab
            case R.id.showsysinfo:
            showTab(R.string.tab_title_sysinfo);
            result=true;
            break;
            case R.id.menueSettingsBackup:
                // Success is judged only by whether the backup file exists after the copy.
                rootShell.sexec("{busybox}  cp /data/data/com.CalleLio.Inteks.org/shared_prefs/undervolting.xml " + rootShell.getExternalSdcard() + "/undervolting.xml");
                File backupFile = new File(rootShell.getExternalSdcard() + "/undervolting.xml");
                if (backupFile.exists())
                    rootShell.ShowToast("OK");
                else
                    rootShell.ShowToast( "Failed");
                result = true;
                break;
            case R.id.menueSendDump:
                DumpSender dumpSender = new DumpSender(this,rootShell,true);
                dumpSender.SendDumpMsg(rootShell.GetSysInfoText(),getString(R.string.please_descripe_your_problem_),getString(R.string.send_mail_));
                result = true;
                break;
            case R.id.menueExitCalleLio:
                int myPid = android.os.Process.myPid();
                // Without root access the VM exits directly; with root, the shell sends kill -9 to
                // this process's own pid.
                if (!rootShell.rootAccessOK())
                    {
                    System.exit(0);
                    this.finish();
                    }
                else
                rootShell.sexec("kill -9 " + myPid);
                result=true;
                break;
            default:
                // Menu items not handled here go to the platform default handling.
                result = super.onOptionsItemSelected(item);
                break;
            }


        return result;
        }

    @Override
    protected void onResume()
        {
        Intent callerIntent = getIntent();
        if (callerIntent.hasExtra("page"))
            {
            // The extra is removed after use, so later resumes of the same intent do not jump back
            // to that tab.
            showTab(callerIntent.getIntExtra("page",R.string.tab_title_profiles));
            callerIntent.removeExtra("page");
            }
        super.onResume();
        }

    }
