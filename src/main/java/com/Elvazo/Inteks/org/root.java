/*
 * Runs root shell commands and reads sysfs and procfs files to inspect and tune an Android device:
 * CPU frequencies, governors and voltages, memory and swap, zram, I/O schedulers, mount options,
 * install location and reboots. Nearly every write goes through sexec, which replaces the
 * {busybox} placeholder with the path from bin and then runs the command on the static rootShell
 * while holding its lock, so all root instances share one su object and one lock. bin resolves a
 * binary once, through ExtractFile or a search of system directories, and caches the path in
 * binPaths. Cat reads files with Java I/O and retries after a chmod through sexec. Many getters
 * cache their first result in static or instance fields; ClearFreqArray clears the frequency and
 * voltage caches.
 */
package com.Elvazo.Inteks.org;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Scanner;

public class root 
{
	/**
	 * Set after getInteksDir has run once, so its mkdir and chmod commands run only once per
	 * instance; inteksDirPath is cleared to "" if the directory could not be created.
	 */
	boolean dirInitialized;
	String inteksDirPath = "/system/bin/inteks";
	
	/**
	 * Created by the first constructor call and reused by every later instance; sexec, sEcho,
	 * StartRootShell and the other root calls synchronize on this object, so root commands from
	 * different threads run one at a time.
	 */
	private static volatile su rootShell = null;
	/**
	 * Created once like rootShell; only shexec uses it, under its own lock.
	 */
	private static volatile su shShell = null;
	/**
	 * Maps a binary name to the path chosen by bin; it is static, so each binary is extracted or
	 * searched for only once for all instances.
	 */
	static final Hashtable<String, String> binPaths = new Hashtable<String, String>();

	/**
	 * Copies a raw resource into the app's private files directory and, on API 19 or later, tries
	 * to place it in the inteks system directory, then makes the chosen copy executable. It
	 * returns "" when the target check, opening the resource, the size check or the write fails;
	 * otherwise it returns the path that should be run.
	 */
	private String ExtractFile(String filename, int resource)
	{		
		String retVal = "";
		
		// openFileOutput always writes into the app files directory, so this is where a fresh copy
		// lands before any copy to the system directory.
		String privFilePath = getFilesDirPath() + "/" + filename; 
			
		String filePath = privFilePath;
		// The target only moves out of the private directory when getInteksDir returns a non-empty
		// path, that is when the directory exists after its mkdir.
		if (Build.VERSION.SDK_INT >= 19)
		{
			String dir = getInteksDir();
			if (dir.length() != 0)
				filePath = dir + "/" + filename;
		}
		
		File f;
		boolean exists = false;
		try
		{
			f = new File(filePath);
			// The existence check is made on the final target, not on the private copy.
			exists = f.exists();
		}
		catch (Exception e) 
		{
		    myLogger.LogErr("Extracting binaries/checkFileExists: ", e);
		    return retVal;
		}
		
		InputStream myRaw;
		int    filesize;
		try
		{
			myRaw = context.getResources().openRawResource(resource);
			// available() on the raw resource stream serves as the expected file size for the
			// check below.
			filesize = myRaw.available();
		}
		catch (Exception e) 
		{
		    myLogger.LogErr("Extracting binaries/openFileResource ", e);
		    return retVal;
		}
		// check exists and correct size
		boolean doExtract = !exists;
		if (exists)
		{
			try
			{
				long fsize = f.length();
				// A stale or partly written binary is replaced: for example a 1000-byte file on
				// disk against a 1200-byte resource is deleted and extracted again.
				if (fsize != filesize)
				{
					doExtract = true;
					f.delete();
				}
			}
			catch (Exception e) 
			{
			    myLogger.LogErr("Delete wrong sized binaries/checkFileExists: ", e);
			    return retVal;
			}				
		}
		
		// extract file
		if (!exists || doExtract)
		{
			byte[] buf;

			try
			{
				// Copies in 1000-byte chunks until read reports no more data.
				buf = new byte[1000];
				// MODE_PRIVATE truncates any previous private copy, so a re-extraction never
				// appends to old content.
				FileOutputStream fos = this.context.openFileOutput(filename, Context.MODE_PRIVATE);
				int len;
		        do 
		        {
		        	len = myRaw.read(buf, 0, buf.length);
		            if (len>0)
		            	fos.write(buf, 0, len); 
		        }
		        while (len > 0);
		        fos.close();		        
		    }
			catch (Exception e) 
			{
			    myLogger.LogErr("Extracting binaries/writeFileToDisk ", e);
			    return retVal;
			}
			// kopieren zum systemdir
			if (!privFilePath.equals(filePath))
			{
				try 
				{
					// The target lies under /system, so the copy goes through the root shell; if
					// cp writes anything to stderr, a shell redirect with cat is tried instead.
					suRes r2 = sexec("cp '" + privFilePath + "' '" + filePath + "'");
					if (r2.Error.length() > 0)
					{
						// copy hat nicht geklappt
						r2 = sexec("cat '" + privFilePath + "' > '" + filePath + "'");
					}
				}
				catch (Exception e)
				{
					myLogger.LogErr("Extracting copy to system ",e);
				}
				// If neither copy produced the file, the private copy is used, so callers still
				// get a runnable path.
				if (!FileOrDirectoryExists(filePath))
					filePath = privFilePath;
			}
		}
		
		try
		{
			// The raw stream stays open through the whole copy and is closed here on every path
			// that gets this far.
			myRaw.close();
		}
		catch (IOException e) { }
		
		try
		{
			// The chmod applies to whichever path is returned; a failure is only logged, and the
			// path is still returned.
			suRes res = sexec("chmod 755 " + filePath);
			if (res.Error.length() > 0)
				myLogger.LogErr(res.Error);
		}
		catch (Exception e)
		{
		    myLogger.LogErr("Extracting setPermission ", e);
		}
		
		return filePath;
	}

	/**
	 * Parses the frequency list into ints in ascending order. Only the first and last entries are
	 * compared: if the first is larger, the array is filled back to front. For example "1200000
	 * 800000 400000" gives 1200000 > 400000, so the result is 400000, 800000, 1200000. On a parse
	 * error the raw strings are kept in freqFallback, and the array is returned with zeros where
	 * parsing did not reach.
	 */
	private int[] GetAviableFreqSorted_int()
	{
		String[] avFreq = GetAviableFreqUnsorted();
		// An empty array means that no frequency source was found.
		if (avFreq == null)
			return new int[0];
		
		int[] retVal = new int[ avFreq.length];
		
		// check for order
		try
		{
			int f0 = Integer.parseInt(avFreq[0]);
			int f1 = Integer.parseInt(avFreq[avFreq.length-1]);
			if (f1<f0)
			{
				retVal = new int[avFreq.length];
				// invertiertes array
				for (int i = avFreq.length-1, j = 0; i>-1; i--, j++)
					retVal[i] = Integer.parseInt(avFreq[j]);				
				return retVal; // bereits fertig
			}

			for (int i=0; i<avFreq.length; i++)
			{
				retVal[i] = Integer.parseInt(avFreq[i]);
			}
		}
		catch (Exception e)
		{
			myLogger.LogErr("get scaling_available_frequencies:", e);
			freqFallback = avFreq;
		}
						
		return retVal;
	}
	
	/**
	 * Prefers scaling_available_frequencies, a whitespace-separated list; otherwise it takes the
	 * first column of each time_in_state line. It returns null when neither file exists or the
	 * file is blank. time_in_state lines with fewer than two columns leave a null entry, which
	 * makes the later parse fail and take the fallback path.
	 */
	private String[] GetAviableFreqUnsorted()
	{
		String[] avFreq = null;
		// aviable freqs
		if (new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_frequencies").exists())
		{
			String sfreqlist = Cat("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_frequencies");
			// split result
			if (sfreqlist.trim().length() > 0)
				avFreq = sfreqlist.trim().split("\\s+|\\t+");
		}
		else if (new File("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state").exists())
		{
			String sfreqlist = Cat("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state");
			if (sfreqlist.trim().length() > 0)
			{
				// first column of each line is the frequency
				String[] sfl2 = sfreqlist.trim().split("\\n+");
				avFreq = new String[sfl2.length];
				for (int i=0; i<sfl2.length; i++)
				{
					String[] sfl3 = sfl2[i].split("\\s+|\\t+");
					if (sfl3.length > 1)
						avFreq[i] = sfl3[0];
				}
			}
		}
		return avFreq;
	}

	/**
	 * Computes the percentage as level*100/scale in integer math, for example level 45 on scale 50
	 * gives 90. A missing or zero scale, or a negative level, yields 100. The result is also
	 * stored in the static battlevel.
	 */
	public static int GetBattLevel(Intent intent) 
	{
        final int rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
        int newbattlevel;
        if (rawlevel >= 0 && scale > 0)
            newbattlevel = (rawlevel * 100) / scale;
        else
        	newbattlevel = 100; // no battery installed
        battlevel = newbattlevel;
        return battlevel;
    }

	/**
	 * Maps SDK levels 4 to 18 to a display label; any other level, including newer ones, gives
	 * "unknown " followed by the number.
	 */
	public static String GetOSVersionString(int sdk_int)
	{
		String retVal = "";
		switch (sdk_int)
		{
		case 4:
			retVal = "DONUT September 2009: Android 1.6";
			break;
		case 5:
			retVal = "ECLAIR November 2009: Android 2.0";
			break;
		case 6:
			retVal = "ECLAIR_0_1\tDecember 2009: Android 2.0.1";
			break;
		case 7:
			retVal = "ECLAIR_MR1 January 2010: Android 2.1";
			break;
		case 8:
			retVal = "FROYO June 2010: Android 2.2";
			break;
		case 9:
			retVal = "GINGERBREAD November 2010: Android 2.3";
			break;
		case 10:
			retVal = "GINGERBREAD_MR1 February 2011: Android 2.3.3";
			break;
		case 11:
			retVal = "HONEYCOMB February 2011: Android 3.0";
			break;
		case 12:
			retVal = "HONEYCOMB_MR1 May 2011: Android 3.1";
			break;
		case 13:
			retVal = "HONEYCOMB_MR2 June 2011: Android 3.2";
			break;
		case 14:
			retVal = "ICE_CREAM_SANDWICH October 2011: Android 4.06";
			break;
		case 15:
			retVal = "ICE_CREAM_SANDWICH_MR1 Android 4.0.3";
			break;
		case 16:
			retVal = "JELLY_BEAN Android 4.1";
			break;
		case 17:
			retVal = "JELLY_BEAN MR1 Android 4.2";
			break;
		case 18:
			retVal = "JELLY_BEAN MR2 Android 4.3";
			break;
		default:
			retVal = "unknown " + sdk_int;
			break;
		}
		return retVal;
	}

    /**
     * Uses only android.os.Build fields, so it works without root; GetSysInfoText builds on it.
     */
    public static String GetSysInfoTextNoRoot()
    {
    	String text = "";
    	
		text = "" +
				"\nPhone = " + android.os.Build.MODEL  + " " + android.os.Build.BRAND + 
				" (" + android.os.Build.MANUFACTURER + "}";
		text += "\nType = "  + android.os.Build.CPU_ABI + " " + android.os.Build.ID;
		text += "\nOS = " + GetOSVersionString(android.os.Build.VERSION.SDK_INT) + "\n\n";
		
		return text;
	}

    /**
     * Returns the display label of the governor's extra tunable, matched case-insensitively, or ""
     * for governors not listed.
     */
    public static String GovExtraName(String gov)
    {
    	String retVal = "";
    	if (gov.compareToIgnoreCase("ondemand") == 0 || gov.compareToIgnoreCase("scary") == 0 || gov.compareToIgnoreCase("pegasusq") == 0)
    		retVal = "Threshold";
    	if ( gov.compareToIgnoreCase("savagedzen") == 0 || gov.compareToIgnoreCase("smartass") == 0 || gov.compareToIgnoreCase("smartassv2") == 0 )
    		retVal = "MaxCpuLoad";
    	if ( gov.compareToIgnoreCase("interactive") == 0 )
    		retVal = "go_hispeed_load";
    	if ( gov.compareToIgnoreCase("lulzactive") == 0 || gov.compareToIgnoreCase("lulzactiveq") == 0 )
    		retVal = "inc_cpu_load";
    	return retVal;
    }

    /**
     * Returns the sysfs file of the governor's extra tunable. Some governors probe two locations,
     * and the order differs between smartass (cpu0 first) and smartassv2 (global first). Others,
     * such as scary, interactive and savagedzen, are returned without a check. The default
     * /dev/null is returned for unknown governors and for probes that found no file, so callers
     * always get a path.
     */
    public static String GovExtraPath(String gov)
    {
    	String retVal = "/dev/null";
    	if ( gov.compareToIgnoreCase("lulzactiveq") == 0 )
    	{
    		if (new File("/sys/devices/system/cpu/cpufreq/lulzactiveq/inc_cpu_load").exists())
    			retVal = "/sys/devices/system/cpu/cpufreq/lulzactiveq/inc_cpu_load"; 
    	}
    	else if ( gov.compareToIgnoreCase("lulzactive") == 0 )
    	{
    		if (new File("/sys/devices/system/cpu/cpufreq/lulzactive/inc_cpu_load").exists())
    			retVal = "/sys/devices/system/cpu/cpufreq/lulzactive/inc_cpu_load"; 
    	}    	
    	else if ( gov.compareToIgnoreCase("pegasusq") == 0 )
    	{
    		if (new File("/sys/devices/system/cpu/cpufreq/pegasusq/up_threshold").exists())
    			retVal = "/sys/devices/system/cpu/cpufreq/pegasusq/up_threshold";    		
    	}
    	else if ( gov.compareToIgnoreCase("ondemand") == 0 )
    	{
    		if (new File("/sys/devices/system/cpu/cpufreq/ondemand/up_threshold").exists())
    			retVal = "/sys/devices/system/cpu/cpufreq/ondemand/up_threshold";
    		else
    			retVal = "/sys/devices/system/cpu/cpu0/cpufreq/ondemand/up_threshold";
    	}    		
    	else if ( gov.compareToIgnoreCase("scary") == 0 )
    		retVal = "/sys/devices/system/cpu/cpu0/cpufreq/scary/up_threshold";    		
    	else if ( gov.compareToIgnoreCase("interactive") == 0 )
    		retVal = "/sys/devices/system/cpu/cpufreq/interactive/go_hispeed_load"; 
    	else if ( gov.compareToIgnoreCase("savagedzen") == 0 )
    		retVal = "/sys/devices/system/cpu/cpu0/cpufreq/savagedzen/max_cpu_load";
    	else if ( gov.compareToIgnoreCase("smartass") == 0 )
    	{
    		if (new File("/sys/devices/system/cpu/cpu0/cpufreq/smartass/max_cpu_load").exists())
    			retVal = "/sys/devices/system/cpu/cpu0/cpufreq/smartass/max_cpu_load";
    		else
    			if (new File("/sys/devices/system/cpu/cpufreq/smartass/max_cpu_load").exists())
    				retVal = "/sys/devices/system/cpu/cpufreq/smartass/max_cpu_load";    				
    	}
    	else if ( gov.compareToIgnoreCase("smartassv2") == 0 )
    	{
    		if (new File("/sys/devices/system/cpu/cpufreq/smartass/max_cpu_load").exists())
    			retVal = "/sys/devices/system/cpu/cpufreq/smartass/max_cpu_load";
    		else
    			if (new File("/sys/devices/system/cpu/cpu0/cpufreq/smartass/max_cpu_load").exists())
    				retVal = "/sys/devices/system/cpu/cpu0/cpufreq/smartass/max_cpu_load";    				
    	}
    	return retVal;
    }

    /**
     * Decides whether GetCurrentThreshold and GetSysInfoText read the tunable at all; smartass and
     * smartassv2 are not listed, so GetCurrentThreshold returns 0 for them.
     */
    public static boolean GovSupportExtra(String gov)
    {
    	return  gov.compareToIgnoreCase("lulzactive") == 0 ||  gov.compareToIgnoreCase("lulzactiveq") == 0  ||
    			gov.compareToIgnoreCase("ondemand") == 0 ||  gov.compareToIgnoreCase("pegasusq") == 0 ||
    			gov.compareToIgnoreCase("interactive") == 0|| gov.compareToIgnoreCase("savagedzen") == 0  || 
    			gov.compareToIgnoreCase("scary") == 0;
    }

    /**
     * Static cache for extSdCardPath; it stays "" if no matching mount is found, so the scan of
     * /proc/mounts repeats on the next call.
     */
    static String extSdPath = "";
    /**
     * Scans /proc/mounts for vold block devices mounted under /mnt whose mount point contains
     * "ext", "sd" or "card" in any case, excluding /asec mounts. For example
     * "/dev/block/vold/179:17 /mnt/extSdCard vfat rw 0 0" yields "/mnt/extSdCard". Any exception
     * is printed and the cached value is returned unchanged.
     */
    private String extSdCardPath()
    {
    	if (extSdPath.length() == 0)
    	{
            try
            {
                File mountFile = new File("/proc/mounts");
                if(mountFile.exists())
                {
                    Scanner scanner = new Scanner(mountFile);
                    while(scanner.hasNext())
                    {
                        String line = scanner.nextLine();
                        if(!line.startsWith("/dev/block/vold/"))
                            continue;
                        String[] fields = line.split("\\s+|\\t+");
                        // The second whitespace field of a mounts line is the mount point.
                        String path = fields[1];
                        if (path.startsWith("/mnt") && !path.contains("/asec")
                        		&& (path.toLowerCase().contains("ext") || path.toLowerCase().contains("sd")
                        		|| path.toLowerCase().contains("card")))
                        {
                        	extSdPath = path;
                        	myLogger.LogInfo(path);
                        	break;
                        }
                        myLogger.LogInfo(path);
                    }
                    scanner.close();
                }
            } 
            catch(Exception e) 
            {
                e.printStackTrace();
            }    	    		
    	}
    	return extSdPath;
    }
    
    public static boolean isPlugged(Intent intent) 
    {
        // EXTRA_PLUGGED defaults to -1 when absent; any positive plug type counts as plugged.
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        return plugged > 0;
    }

    /**
     * Builds one segment per input line, ending in ";". A fragment containing "rate=" loses its
     * first five and last six characters and is followed by "/"; a "vsel=" fragment adds its
     * value. For example "rate=600000000 vsel=48" becomes "600/48;". Lines with neither key still
     * add a bare ";".
     */
    public static String parseMops(String mopsOut)
    {
    	String retval = "";
		String[] lines = mopsOut.split("\n");
		for (String line : lines)
		{
			String[] fragments = line.split(" ");
			for (String fragment : fragments)
			{
				if (fragment.contains("rate="))
				{
					int len = fragment.length();
					retval = retval + fragment.substring(5, len-6) + "/";
				}
				if (fragment.startsWith("vsel="))
				{
					retval = retval + fragment.substring(5);
				}
			}
			retval += ";";
		}    	
    	return retval;
    }

    
    // Variablen	
    ArrayList<String> ioSchedulers;
	/**
	 * Cached list of /sys/block device directories; getBlockDevices queries again while it is null
	 * or empty.
	 */
	ArrayList<String> blockDevices;
	/**
	 * Used for raw resources, the files directory, toasts and the ActivityManager.
	 */
	Context context;
	/**
	 * Static governor cache filled once by getGovenors and shared by all instances.
	 */
	public static ArrayList<String>_govs;
	/**
	 * Last value computed by GetBattLevel.
	 */
	public static int battlevel =0;
	/**
	 * Raw frequency strings kept when GetAviableFreqSorted_int fails to parse them; cleared by
	 * ClearFreqArray.
	 */
	String[] freqFallback;
	/**
	 * Frequency-to-voltage map built lazily by GetAviableVolt from whichever voltage file exists
	 * first.
	 */
	Hashtable<String, String> voltageTable;
	/**
	 * Cached module list from GetAllModules; only a non-empty ls result or an error fills it.
	 */
	private String[] _modules;

    /**
     * Selects the Java I/O path in Cat; when false, Cat runs cat through the root shell instead.
     */
    boolean useJavaIo = true;

   
    public root(Context ct)
	{
    	// The shared shells are created only if absent, so later instances reuse the first pair.
    	context = ct;
    	if (rootShell ==  null)
    		rootShell = new su("su");
    	if (shShell ==  null)
    		shShell = new su("sh");
	}
	
/// <summary>
/// Startet rootShell bei anderweitiger notwendigkeit
/// </summary>
public su.r00t StartRootShell()
{
	// Takes the same lock as sexec, so starting the shell cannot overlap a command running from
	// another thread.
	synchronized (rootShell)
  {
		return rootShell.StartRootShell();
	}
}

public void RemountStorageNoAtime()
{
	// Remounts each listed mount point without access-time updates. /system, /data and /cache are
	// also made writable. Only the /system remount is checked: it gets one retry if it wrote to
	// stderr. All other failures, such as mount points that do not exist, are ignored.
	sexec("mount -o remount,noatime,nodiratime auto /");
    sexec("mount -o remount,noatime,nodiratime auto /dev");
    sexec("mount -o remount,noatime,nodiratime auto /proc");
    sexec("mount -o remount,noatime,nodiratime auto /sys");
	suRes res = sexec("mount -o rw,remount,noatime,nodiratime auto /system");
	if (res.Error.length() > 0)
		sexec("mount -o rw,remount,noatime,nodiratime auto /system"); // 2. versuch
	sexec("mount -o rw,remount,noatime,nodiratime auto /data");
    sexec("mount -o remount,noatime,nodiratime auto /data/idd");
    sexec("mount -o rw,remount,noatime,nodiratime auto /cache");
    sexec("mount -o remount,noatime,nodiratime auto /dev/pts");
    sexec("mount -o remount,noatime,nodiratime auto /mnt/obb");
    sexec("mount -o remount,noatime,nodiratime auto /mnt/asec");
    sexec("mount -o remount,noatime,nodiratime auto /mnt/secure/asec");
    sexec("mount -o remount,noatime,nodiratime auto /mnt/sdcard/.android_secure");
    sexec("mount -o remount,noatime,nodiratime auto /mnt/sdcard");    
}

public void RemountSdCardNoAtime()
{
	// Applies only the sdcard and asec subset of RemountStorageNoAtime.
	myLogger.LogInfo("RemountSdCardNoAtime");
    sexec("mount -o remount,noatime,nodiratime auto /mnt/asec");
    sexec("mount -o remount,noatime,nodiratime auto /mnt/secure/asec");
    sexec("mount -o remount,noatime,nodiratime auto /mnt/sdcard/.android_secure");
    sexec("mount -o remount,noatime,nodiratime auto /mnt/sdcard");    
}

public void RunUserInit() // run userinit.sh on SDCARD
{
	// The script is copied to /data/local/tmp and made executable there, then run as root; any
	// stderr output counts as an error in the toast. In both cases the timestamped stdout and
	// stderr are written to userinit.result.txt on the same sdcard.
	String path = getExternalSdcard() + "/userinit.sh";
	sexec("{busybox} cp -f '"+ path + "' '/data/local/tmp/userinit.sh'");
	sexec("chmod 755 " + "/data/local/tmp/userinit.sh");
	suRes res =sexec("/data/local/tmp/userinit.sh");
	if (res.Error.length() > 0)
		ShowToast("userinit error check-> " +  getExternalSdcard() + "/userinit.result.txt for results");
	else
		ShowToast("userinit executed");
        
    Date now = new Date ();
    // yyyyMMdd_HHmmss gives a sortable timestamp for the head of the result file.
    SimpleDateFormat simpleDate =  new SimpleDateFormat ("yyyyMMdd_HHmmss");
    String dateString = simpleDate.format(now);
	try
	{
		FileWriter out = new FileWriter(getExternalSdcard() + "/userinit.result.txt");
		out.append(dateString+":\n"+res.Result+"\n"+res.Error);
		out.close();
	} 
	catch (Exception e) 
	{
		myLogger.LogErr("echo:" + e.getMessage());
	}	
}

/// <summary>
/// Richtet die zRam swap devices ein
/// </summary>
/// <param name="size">in MB, wird auf alle zram devices verteilt</param>
public boolean CheckCreateZram(int size) // return true wenn ok
{
	// Existing zram swap is turned off and reset first, because disksize can only be set on a
	// reset device.
	DeleteZram();
	
	// The multiplication uses long so large sizes cannot overflow int: 512 MB gives 536870912
	// bytes.
	long sizeInBytes = size * 1024L*1024;

	// get count of zram
	List<FileSize> zramlist = new FileSize("/dev/block", this).getFileList("zram*");
	// Without zram devices there is nothing to set up, which counts as success.
	if (zramlist.size() == 0)
		return true;
	
	// The total is split evenly across devices: 512 MB over 4 devices gives 134217728 bytes each.
	long mySize = sizeInBytes / zramlist.size();
	
	String errs = "";
	for(FileSize f : zramlist)
	{
		String fname = f.FilenameOnly();
		sEcho("" + mySize, "/sys/block/" + fname +"/disksize");						
		sexec("{busybox} mkswap /dev/block/" + fname);
		suRes r =sexec("{busybox} swapon -p 100 /dev/block/" +fname);
		// Only stderr containing "error" counts as a failure; other output from mkswap or swapon
		// is ignored.
		if (r.Error.contains("error"))
			errs += r.Error;
	}
	if (errs.length() > 0)
	{
		myLogger.LogErr("Create Zram:" + errs);
		return false;
	}
	return true;
}

/**
 * Logs the SELinux mode, then prepends the system and vendor library directories to
 * LD_LIBRARY_PATH in the root shell if they are missing. The pm-based install-location methods
 * call it before running pm.
 */
public void Check_LD_LIBRARY_PATH()
{
	try
	{
		myLogger.LogInfo("SELinux: " + sexec("getenforce").Result);
		
		String ldpath = sexec("echo $LD_LIBRARY_PATH").Result;
		if (! ldpath.contains("/vendor/lib64:/system/lib64:/vendor/lib:/system/lib"))
		{
			sexec("export LD_LIBRARY_PATH=/vendor/lib64:/system/lib64:/vendor/lib:/system/lib:$LD_LIBRARY_PATH");
		}
	}
	catch (Exception e) 
	{
		myLogger.LogErr("export LD_LIBRARY_PATH",e);
	}
}

/**
 * Forces the next GetAviableFreqI and GetAviableVolt calls to read sysfs again; voltageFreqs is
 * refreshed separately through the reset flag of GetAviableVoltageFreqI.
 */
public void ClearFreqArray()
 {
 	freqFallback = null;
 	aviableFreqs = null; 
 	voltageTable = null;
 }


////// SwapFile ///////////////////////////////////

/// <summary>
/// Erzeugt eine SwapDatei
/// </summary>
/// <param name="aktive">true: /cache/swap/swapfile.swp verwenden</param>
/// <param name="filename">auf dem flashspeicher bzw auf SDCARD</param>
/// <param name="size">in MB</param>
public void CheckCreateSwapFile(boolean aktive, String filename, int size)
{
	// With aktive set, the given filename is ignored and the fixed /cache location is used.
	if (aktive)
		filename = "/cache/swap/swapfile.swp";
	
    // Any earlier loop swap is torn down in order: swapoff, then detach the loop device, then
    // remove its node, so that it can be rebuilt below.
    if (FileExists("/dev/block/loopSwap")) 
    {  // Swap ausschalten
    	sexec("{busybox} swapoff /dev/block/loopSwap");
        sexec("{busybox} losetup -d /dev/block/loopSwap");
        sexec("{busybox} rm /dev/block/loopSwap");
    }
    
    myLogger.LogInfo("SwapFile:"+filename +"  Size:" + size);
    
    boolean createswap = true;
   
	// An existing file is kept when its whole-MB size equals the request: du reports 262144 KB,
	// which is 256.0 MB, so a 256 MB request skips re-creation.
	if (FileExists(filename))
	{
		// dateigroesse pruefen
		double fs = GetFileSizeMB(filename);
		if ((int)fs == size)
			createswap = false;
	}

    
    if (createswap) 
    {  
    	// create the swap file
        // First remove the old file so we have the correct size:
    	sexec("{busybox} rm -r -f '"+ filename + "'");
        // Create the directory, if it doesn't exist
        String dirname = new File(filename).getParent();
        // mkdir fails harmlessly if the parent already exists; only the first level is created.
        sexec("mkdir '" + dirname + "'");
        
        // Create file:
        sexec("{busybox} dd if=/dev/zero of='" + filename + "' bs=1M count=" + size);
        // make the file quasi a swap device for use:
        sexec("{busybox} mkswap '" + filename + "'");
        // change settings to exclude other users access:
        sexec("{busybox} chmod 0600 '" + filename + "'");
    }
    // The loopSwap node is created again each time, then bound to the file and enabled as swap at
    // priority 42.
    sexec("{busybox} mknod -m640 /dev/block/loopSwap b 7 50");
    sexec("{busybox} losetup /dev/block/loopSwap '" + filename + "'");
    sexec("{busybox} swapon -p 42 /dev/block/loopSwap");
}

/**
 * Runs busybox du and reads its first column as kilobytes, dividing by 1024: "262144
 * /cache/swap/swapfile.swp" gives 256.0. Empty output or a parse error gives 0.
 */
public double GetFileSizeMB(String filename)
{
	double retval = 0d;
	suRes res = sexec("{busybox} du '" + filename +"'");
	try
	{
		String du = res.Result;
		if (du.length() != 0)
		{
			String[] sp =  du.split("\\s+|\\t+");
			int g = Integer.parseInt(sp[0]);
			retval = g/1024d;
		}
	}
	catch (Exception e)
	{
		myLogger.LogErr("cant get filesize",e);
	}
	return retval;
}

public void DeleteSwapFile(String filename)
{
    // Loop swap is disabled and detached before the file is removed, following the same order as
    // CheckCreateSwapFile.
    if (FileExists("/dev/block/loopSwap")) 
    {  // Swap ausschalten
    	sexec("{busybox} swapoff /dev/block/loopSwap");
        sexec("{busybox} losetup -d /dev/block/loopSwap");
        sexec("{busybox} rm /dev/block/loopSwap");
    }
    
	sexec("{busybox} rm -r -f '"+ filename + "'");
	
	// The default /cache swap file is also removed, whatever filename was passed.
	filename = "/cache/swap/swapfile.swp";
	sexec("{busybox} rm -r -f '"+ filename + "'");
	
}

/**
 * For each /dev/block/zram* entry it disables the swap, sets disksize to 0 and then writes 1 to
 * reset.
 */
public void DeleteZram()
{
	// alten zram abschalten und loeschen
	List<FileSize> zramlist = new FileSize("/dev/block", this).getFileList("zram*");
	for(FileSize f : zramlist)
	{
		String fname = f.FilenameOnly();
		sexec("{busybox} swapoff /dev/block/" + fname);
		sEcho("0", "/sys/block/" + fname + "/disksize");
		sEcho("1", "/sys/block/" + fname + "/reset");
	}
}

/**
 * getExternalSdcard falls back to "/sdcard" rather than "", so this returns true once a lookup has
 * run.
 */
public boolean ExtSdCardMounted()
{
	return ( getExternalSdcard().length() > 0 );
}


public boolean FileExists(String filename)
{
	return FileOrDirectoryExists(filename);
}

/**
 * An empty name gives false. Paths under /data are checked with a root find, since the app may not
 * be allowed to see them. Other paths use File.exists, and an exception there is logged and
 * treated as not existing.
 */
public boolean FileOrDirectoryExists(String filename)
{
	boolean rval = false;
	
	if (filename.length() >= 1)
	{
		if (filename.startsWith("/data")) 
		{
            suRes res = sexec("{busybox} find '" +filename + "' -maxdepth 0");
			if (res.Result.trim().length() > 0)
				rval = true;
		}
		else
		{
			try
			{
				File f = new File(filename);
				rval = f.exists();
			}
			catch (Exception ex)
			{
				myLogger.LogErr("permission???", ex);
			}
		}
	}
	return rval;
}

public String[] GetAllDataApks()
{
	// The glob is expanded by the root shell; an empty listing gives an empty array.
	return GetDirNodes("/data/app/*.apk");
}

/**
 * Lists *.ko in the module directory and strips the directory prefix, so
 * "/system/lib/modules/tun.ko" becomes "tun.ko". An empty listing returns an empty array without
 * caching it, so the next call lists again.
 */
public String[] GetAllModules()
{
	if (_modules == null)
	{
		try { 
			if (this.GetModulePath().length() > 0)
			{
				suRes lsRes = sexec("ls  " + this.GetModulePath() +"/*.ko");			
				if (lsRes.Result.length() == 0)
					return new String[0];		
				_modules = lsRes.Result.replace(this.GetModulePath() +"/", "").trim().split("\n");
			}
			else
			{
				_modules = new String[0];
			}
		}
		catch (Exception ex) 
		{
			myLogger.LogErr("get modules:", ex);
			_modules = new String[0];
		}
	}
	return _modules;
}

/**
 * Static cache shared by all instances; ClearFreqArray resets it.
 */
static int []aviableFreqs;
public int[] GetAviableFreqI()
{
	if (aviableFreqs == null)
		aviableFreqs = GetAviableFreqSorted_int();	
    return aviableFreqs;	
}

/**
 * On the first call it builds voltageTable from vdd_levels or UV_mV_table, keyed by frequency with
 * "mhz" removed. A UV_mV_table line "1200mhz: 1275 mV" maps "1200" to "1275"; vdd_levels values
 * keep any unit text. It returns "0" when neither file exists and null when the frequency is not
 * in the table.
 */
public String GetAviableVolt(String freq)
{
	String retVal = "0";
	
	if (new File("/sys/devices/system/cpu/cpu0/cpufreq/vdd_levels").exists())
	{
		if (voltageTable  == null)
		{
			voltageTable = new Hashtable<String, String>();
			String[] voltTXT = Cat("/sys/devices/system/cpu/cpu0/cpufreq/vdd_levels").split("\n");
			for(String s : voltTXT)
			{
				String[] ss = s.split(":");
				// A line without ":" makes ss[1] throw here, which is not caught.
				voltageTable.put((ss[0].replace("mhz", "")).trim(), ss[1].trim());
			}
		}
		retVal = voltageTable.get(freq);
	}
	else if (new File("/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table").exists())
	{
		if (voltageTable  == null)
		{
			voltageTable = new Hashtable<String, String>();
			String[] voltTXT = Cat("/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table").split("\n");
			for(String s : voltTXT)
			{
				String[] ss = s.split(":");
				voltageTable.put((ss[0].replace("mhz", "")).trim(), (ss[1]).replace("mV", "").trim());
			}
		}
		retVal = voltageTable.get(freq);
	}
	return retVal;
}

public int getFreqIndex(int freq)
{
	// Linear search; an unknown frequency returns 0, the same as a match at the first index.
	int[] freqarr = GetAviableFreqI();
	for (int fi=0; fi<freqarr.length; fi++)
		if (freqarr[fi] == freq)
			return fi;
	return 0;
}

public int getFreqFromIndex(int index)
{
	// An index past the end returns 0 instead of throwing.
	if (index >= GetAviableFreqI().length)
		return 0;
	
	return GetAviableFreqI()[index];
}

/**
 * Static cache read from UV_mV_table; it is refreshed only when reset is true.
 */
static int[] voltageFreqs ;
public int[] GetAviableVoltageFreqI(boolean reset)
{
	if ( (voltageFreqs == null) || reset )
	{
		// Each line's text before ":" is parsed after "mhz" is removed, for example "1200mhz: 1275
		// mV" gives 1200. Lines of one character or less, and keys that fail to parse, leave 0 in
		// their slot.
		String[] voltfreqstring = Cat("/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table").split("\\n+");
		voltageFreqs = new int[voltfreqstring.length];		
		for (int i=0; i<voltfreqstring.length; i++)
		{
			if (voltfreqstring[i].length() > 1)
			{			
				String s = voltfreqstring[i].split(":")[0].replace("mhz", "").trim();
				int ivoltfreq=0;
				try
				{
					ivoltfreq = Integer.parseInt(s);
				}
				catch (Exception e)
				{
					myLogger.LogErr("cant pharse VoltageFrequency:" + s);
				}				
				voltageFreqs[i] = ivoltfreq;			
			}
		}
	}    
    return voltageFreqs;
}

public String GetCurrentGovenor()
{
	// Only cpu0 is read; other cores are assumed to match.
	return Cat("/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");
}

public int GetCurrentThreshold()
{
	return GetCurrentThreshold(GetCurrentGovenor());
}

/**
 * Returns 0 for governors outside GovSupportExtra and for non-numeric file content.
 */
public int GetCurrentThreshold(String gov)
{
	int retval=0;
    if ( GovSupportExtra(gov) )
    {
    	String threshold = Cat(GovExtraPath(gov));	
    	try
    	{
    		retval = Integer.parseInt(threshold);
    	}
    	catch (Exception ex) { }
    }
    return retval;
}

//////////////// get install location /////////////
public int GetDefaultInstallDestination()
{
	// Tries both pm command spellings and parses the first character of the output, so "0[auto]"
	// gives 0. It returns -1 when both outputs are empty or an exception escapes; a parse failure
	// returns 0.
	int retVal = 0;
	try 
	{
		Check_LD_LIBRARY_PATH();
		String idl = sexec("pm get-install-location").Result;
		if (idl.length() == 0)
			idl = sexec("pm getInstallLocation").Result;

		if (idl.length() >0)
		{
			try
			{
				retVal = Integer.parseInt(idl.substring(0, 1));
			}
			catch (Exception e)
			{
				myLogger.LogErr("parse InstallLocation:", e);
			}			
			return retVal;
		}
	} 
	catch (Exception e) 
	{
		myLogger.LogErr("Exeption: ", e);
	}
	return -1;	
}


///////////// read from dir /////////////////
public String[] GetDirNodes(String dirpath)
{
	// The trimmed ls output is split into one entry per line; the shell does the glob expansion.
	String sFiles = sexec("ls  " +  dirpath).Result.trim();
	if (sFiles.length() == 0)
	{
		myLogger.LogInfo("ls  " +  dirpath + " is empty");
		return new String[0];	
	}
	
	try 
	{
		return sFiles.split("\n");
	}
	catch (Exception ex)
	{
		myLogger.LogErr("cant splitt " + sFiles, ex);
	}
	
	return new String[0];	
}


// rueckgabe 0= free kb 1= total kb
public int[] GetDiskFreeKB(String folder)
{
	// Returns {free KB, total KB}, or zeros on failure. The header line is skipped. Six fields
	// such as "/dev/block/mmcblk0p9 1048576 524288 524288 50% /system" give free 524288 and total
	// 1048576. The five-field form with M suffixes, such as "/system 1007.3M 520.1M 487.2M 4096",
	// gives free 498892 and total 1031475. A device name that wraps onto its own line changes the
	// field count and ends in the error branch.
	int[] res = new int[2];
	suRes BBDFOUT = sexec("{busybox} df " + folder);
	if(BBDFOUT.Error.length() > 0)
		myLogger.LogErr(BBDFOUT.Error);
	
	if (BBDFOUT.Result.length() == 0)
	{
		myLogger.LogErr("df geht nicht ?!");
	}	
	else
	{
		myLogger.LogInfo("GetDiskFreeKB:" + BBDFOUT.Result);
		int index = BBDFOUT.Result.indexOf('\n');
		String[] spl = BBDFOUT.Result.substring(index+1).split("\\s+|\\t+|\\n+");
		if (spl.length == 6)
		{
			try
			{				
				res[0] =  Integer.parseInt(spl[3]);
				res[1] =  Integer.parseInt(spl[1]);
			}
			catch (Exception ex)
			{
				myLogger.LogErr("col 4/6 von df ist scheinbar keine zahl?!:" + BBDFOUT.Result, ex);
			}
			
		}
		else if (spl.length == 5 && spl[3].toUpperCase().contains("M"))
		{			
			try
			{
				float mb = Float.parseFloat(spl[3].replace("M", ""));
				res[0] = (int)(1024f * mb);
				mb = Float.parseFloat(spl[1].replace("M", ""));
				res[1] = (int)(1024f * mb);				
				return res;
			}
			catch (Exception ex)
			{
				myLogger.LogErr("col 4/5 von df ist scheinbar keine zahl?!:" + BBDFOUT.Result, ex);
			}
		}
		else
			myLogger.LogErr("result von df hat weniger als 5 columns:" + BBDFOUT.Result );
	}
	
	return res;		
}

public int GetFolderSizeKB(String fname)
{
	int retval = 0;
	// busybox du -d 0 reports only the folder total; its first column is parsed, and 0 is returned
	// on failure.
	String res = sexec("{busybox} du -d 0 '" + fname+"'").Result;
	String[] spl = res.split("\\s+|\\t+");
	try
	{
		retval = Integer.parseInt(spl[0]);			
	}
	catch (Exception ex) {  }
	return retval;
}

// Modulordner je nach Kernel unterschiedlich
String modulePath = "leer";
/**
 * "leer" marks the path as not yet resolved; after the first call it holds the first existing
 * module directory or "".
 */
public String GetModulePath()
{
	if (modulePath.contains("leer"))
	{
		if (new File("/system/lib/modules").exists())
    		modulePath = "/system/lib/modules";
		else if (new File("/lib/modules").exists())
    		modulePath = "/lib/modules";
    	else 
    		modulePath = "";
	}
	return modulePath;
}

public String GetOdexFile(String fname)
{
	// ls prints the .odex path next to the apk only if that file exists; otherwise the result is
	// empty.
	return sexec("ls  " +  fname.replace(".apk", ".odex")).Result.trim();
}

/**
 * Starts from the non-root text and, when root is available, appends busybox output, CPU frequency
 * and governor values, I/O scheduler, vm.min_free_kbytes, read-ahead, loaded modules,
 * time_in_state, voltage tables, memory, low memory killer values, mounts and disk usage. It is
 * slow: getCurrentMinScalingFreq alone sleeps 500 ms.
 */
public String GetSysInfoText()
{
    String text = GetSysInfoTextNoRoot();
    
	// Without root only the Build-based text is returned, behind a warning line.
	if (root.rootShell.StartRootShell() != su.r00t.OK)
	{
		return "*** Cant Get Root Access! ***\n" + text; 
	}
   	try
   	{ 
   		// Only the first line of busybox's own output is kept.
   		text += sexec("" + bin("busybox")).Result.split("\n")[0] + "\n";    
   	}
   	catch (Exception ex) { }
		
    text += "\nscaling_governor = "  + Cat("/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");			
    text += "\nscaling_min_freq = "  + getCurrentMinScalingFreq();
    text += "\nscaling_max_freq = "  + Cat("/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");

    String gov = GetCurrentGovenor();
    if ( GovSupportExtra(gov) )
    {
    	String maxload = Cat(GovExtraPath(gov));
    	if (!maxload.equals(""))
    		text += "\n"+GovExtraName(gov)+" = " + maxload;
    }
    
    text += "\n\nIOSheduler = " + getCurrentIOSheduler();
	text += "\n\nvm.min_free_kbytes = " + VmMemoryFix();
    text += "\n\n/sys/devices/virtual/bdi/179:0/read_ahead_kb = " + Cat("/sys/devices/virtual/bdi/179:0/read_ahead_kb");
    text += "\n/sys/block/mmcblk0/bdi/read_ahead_kb = " + Cat("/sys/block/mmcblk0/bdi/read_ahead_kb");
    text += "\n/sys/block/mmcblk1/bdi/read_ahead_kb = " + Cat("/sys/block/mmcblk1/bdi/read_ahead_kb");
	
	// loaded modules
	text += "\n\nloaded modules = ";
	String modlist = "";
	String res = sexec("lsmod").Result;
	if (res != null)
	{
		String[] lines = res.split("\n");
		for (String l : lines)
		{
			String[] spl = l.split(" ");
			// The first space-separated column of each lsmod line is the module name; names are
			// joined with commas.
			modlist += (modlist.equals("") ? "" : ",") + spl[0];
		}
		text += modlist;
	}
	
	if (new File("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state").exists())
	{
		text += "\n\n/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state -->>\n";
		
		ArrayList<String> out = new ArrayList<String>();
		long uptime = android.os.SystemClock.uptimeMillis();
		// elapsedRealtime counts sleep and uptimeMillis does not, so their difference is time
		// spent in deep sleep; dividing by 10 expresses it in the same 10 ms ticks as
		// time_in_state.
		long deepsleep = android.os.SystemClock.elapsedRealtime() - uptime;
		out.add("DeepSleep " + deepsleep / 10);  

    	String timeInState = Cat("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state");
		String[] lines = timeInState.trim().split("\n");
		for (String l : lines)
			out.add(l);

		// times are in 10 ms ticks, DeepSleep's too; entries below one second are skipped
		for (String l : out)
		{
			int p = 0;
			String[] spl = l.split(" ");
			try
			{
				// Ticks become milliseconds: "1200000 4567" gives 45670 ms, printed as
				// "00:00:45.670"; unparsable lines stay at 0 and are skipped.
				p = Integer.parseInt(spl[1]) * 10;
			}
			catch (Exception ex) { }
			if (p < 1000)
				continue;

			int h = p / (3600*1000);
			p = p - h*(3600*1000);
			String occupid = (h < 10 ? "0" : "") + h;
	        
	        int m = p / (60*1000);
	        p = p - m*(60*1000);
	        occupid += ":" + (m < 10 ? "0" : "") + m;

	        int s = p / 1000;
	        p = p - s*(1000);
	        occupid += ":" + (s < 10 ? "0" : "") + s;

	        // Pads the remaining milliseconds to three digits: 70 becomes "070".
	        String mills = "000"+p;
	        mills = mills.substring(mills.length() - 3);
	        occupid += "."+mills;

	        // The label is padded or cut to exactly 10 characters so the times line up.
	        text += (spl[0] + "           ").substring(0, 10) + occupid + "\n";
		}                
	}

	if (new File("/sys/devices/system/cpu/cpu0/cpufreq/vdd_levels").exists())
	{				
		text += "\n\n/sys/devices/system/cpu/cpu0/cpufreq/vdd_levels -->>\n  ";
		String vdd_levels = Cat("/sys/devices/system/cpu/cpu0/cpufreq/vdd_levels");
		String lastdvllevel = "";
		// Prints only lines whose voltage differs from the previous line: after "1200mhz: 1250",
		// "1100mhz: 1250" is left out.
		for(String l : vdd_levels.split("\n"))
		{
			String[] spl = l.split(":");
			String cl = spl[1].trim();
			if (!cl.equalsIgnoreCase(lastdvllevel))
				text += l + "\n";
			else
				cl = lastdvllevel;
			lastdvllevel = cl;
		}
	}
	
	if (new File("/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table").exists())
	{				
		text += "\n\n/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table -->>\n  ";
		text += Cat("/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table");
	}

    text += "\n\nmemory:\n";
	suRes BBFREEOUT = sexec("{busybox} free");
	text += BBFREEOUT.Result;

	text += "\n\nLMK pages:\n";
    String lmkPartition = Cat("/sys/module/lowmemorykiller/parameters/minfree");
    text += lmkPartition +"\n";
	
	text += "LMK in MB:\n";
    String[] lmks = lmkPartition.split(",");
    String minK = "";
    for (String s : lmks)
    {
    	int intlmk = 0;
    	try
    	{
    		intlmk = Integer.parseInt(s);
    	}
    	catch (Exception ex) { }
    	// Converts pages to MB assuming 4 KB pages: 6144 pages * 4 / 1024 gives 24 MB.
    	int k = (int)((intlmk * 4f)/1024f);
    	minK += k + ",";
    }
    text += minK + "\n\n";			
	
	BBFREEOUT = sexec("{busybox} free");
	text += BBFREEOUT.Result;
	
	text += "\n\nmount:\n";
	// /mnt/asec entries are filtered out of both listings to keep the report short.
	suRes r = sexec("mount"+" | {busybox} grep -v /mnt/asec");
	text += r.Result;
	
	text += "\n\ndiskusage:\n";
	r = sexec("{busybox} df"+" | {busybox} grep -v /mnt/asec");
	text += r.Result;
    
    return text;
}

/// <summary>
/// Ist eine Datei, keine weitere wirkprüfung
/// </summary>
public boolean isFile(String filename)
{
	boolean retVal = false;
	if (filename.length() >= 1)
	{
		// Unlike FileOrDirectoryExists it always uses a root find and also requires a regular
		// file.
		suRes res = sexec("{busybox} find '" + filename + "' -type f -maxdepth 0");
		if (res.Result.trim().length() > 0)
			retVal = true;
	}
	return retVal;
}

public boolean IntSdCardMounted()
{
	return ( getInternalSdcard().length() > 0 );
}

/**
 * Runs "pm set-install-location loc" without the root shell by calling
 * android.os.Exec.createSubprocess through reflection, and returns the command output read until
 * EOF. If the class or method cannot be found or invoked, the exception is logged and whatever was
 * read so far, usually "", is returned.
 */
public String pm(int loc)
{
    String prms = "set-install-location";
    String prm = "" + loc;
    String cmd = "";
    
	try
	{  		
		Class<?> fData = Class.forName("android.os.Exec");
		Method m = fData.getMethod("createSubprocess", new Class[] { String.class, String.class, String.class, int[].class });
		int[]args1 = new int[1];
		FileDescriptor f = (FileDescriptor)m.invoke(null, new Object[] { "pm", prms, prm, args1 });

		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
		cmd = "";
		String line;
		while ((line = reader.readLine()) != null) 
		{
			cmd = cmd + line + "\n";
		}
		reader.close();
	}
	catch (Exception ex)
	{
		myLogger.LogErr("unable to exec!", ex);
	}
	
    return cmd;
}

public void restartAndroid(boolean onlySystem, boolean toRecovery)
{
    // sync runs first in every mode so buffered writes reach storage before processes die.
    sexec("sync");
        
    if (! onlySystem)
    {
        if (toRecovery) 
        {
            // Reboot starten
            sexec("reboot recovery");
        }
        else
        	sexec("reboot");
    }
    else
    {    	
    	// Soft restart: it kills every running service and app process except its own and those
    	// whose name contains "phone" or "telefon", both through Process.killProcess and a root
    	// kill, then waits 500 ms and kills system_server.
    	ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    	List<ActivityManager.RunningAppProcessInfo> apListr = am.getRunningAppProcesses();

    	// 999 is the maximum number of services returned.
    	List<ActivityManager.RunningServiceInfo> procSer = am.getRunningServices(999);
      
    	for (ActivityManager.RunningServiceInfo lrsi : procSer)
    	{
    		if ( lrsi.process.toLowerCase().contains("telefon") || lrsi.process.toLowerCase().contains("phone") )
    			myLogger.LogInfo("dont kill");
    		else
			{
    			if (lrsi.pid != android.os.Process.myPid())
    			{    				
    				android.os.Process.killProcess(lrsi.pid);
    				sexec("kill " + lrsi.pid);    				
        		}
    		}
    	}
    	for (ActivityManager.RunningAppProcessInfo lrapi : apListr)
    	{
    		if ( lrapi.processName.toLowerCase().contains("telefon") || lrapi.processName.toLowerCase().contains("phone") )    			
    			myLogger.LogInfo("dont kill");
    		else
    		{
    			if (lrapi.pid != android.os.Process.myPid())
    			{
    				android.os.Process.killProcess(lrapi.pid);
    				sexec("kill " + lrapi.pid);
    			}
    		}
    	}    	

    	SystemClock.sleep(500);
    	// retstart android
    	sexec("{busybox} killall system_server");
    }
}

	public boolean rootAccessOK()
	{
		synchronized (rootShell)
	  {
			return rootShell.rootAccessOK();
		}
	}

	public void sEcho(String value, String path)
	{
		synchronized (rootShell)
	  {
			  // Writes the value to the path through the shared root shell while holding its lock.
			  rootShell.Echo(value, path);
		}
	}

    public void ApplyCurrentProfile(String gov, int minf, int maxf, int ondP)
    {
    	// Each sysfs file is made writable before its write. The governor is set before its
    	// tunable so that GovExtraPath points at the new governor's file, and a negative ondP
    	// skips the tunable. The minimum is written before the maximum.
    	sexec("chmod 644 /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");
		sEcho(gov, "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");
		
		if (ondP >= 0)
		{
			String gep = GovExtraPath(gov);
			sexec("chmod 644 "+ gep);
			sEcho(""+ondP, gep );
		}
		sexec("chmod 644 /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq");
        sEcho(""+minf, "/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq");
        sexec("chmod 644 /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");
        sEcho(""+maxf, "/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq"); 	
    }
	
	public String[] getAvailableGovs()
	{
	    // Splits on single spaces; the caller gets whatever tokens the file yields.
	    return  Cat("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors").split(" ");
	}

	public ArrayList<String> getGovenors()
	{
		// Filled only on the first call; later changes to the available governors are not seen.
		if (_govs == null)
		{
			String[] govs = getAvailableGovs();
			_govs = new ArrayList<String>();
			for (String g : govs)
				_govs.add(g);
		}
		return _govs;
	}
	
	public void setSwappiness(int s)
	{
		sEcho("" + s, "/proc/sys/vm/swappiness");
	}
	
    public int getCurrentSwappiness()
    {
        String res = Cat("/proc/sys/vm/swappiness");
        int retVal = 0;
        try 
        {
        	// Non-numeric content returns 0.
        	retVal = Integer.parseInt(res);
        }
        catch (Exception e) {}
        
        return retVal;
    }
    
    public int VmMemoryFix()
	{
    	// Parses sysctl output such as "vm.min_free_kbytes = 4096" by splitting at "=", giving
    	// 4096; empty output or a parse failure gives 0.
    	suRes res = sexec("{busybox} sysctl vm.min_free_kbytes");
		if (res != null)
		{
			String mem = "" + res.Result;
			if (!mem.equals(""))
			{
				String[] sp = mem.trim().split("=");
				int mem_val = 0;
				try
				{
					mem_val = Integer.parseInt(sp[1].trim());
				}
				catch (Exception e) {	}						
				return mem_val;
			}
		}
		return 0;
    }
    
    /**
     * Setter overload of the getter above; it writes the value with sysctl -w through the root
     * shell.
     */
    public void VmMemoryFix(int mem_val)
	{
    	// Set vm.minfree	
    	sexec("{busybox} sysctl -w vm.min_free_kbytes=" + mem_val);
    }

    public int SdCardSpeedFix()
    {
    	// Reads only the 179:0 read-ahead value, though the setter writes three files.
    	String sreadahead = Cat("/sys/devices/virtual/bdi/179:0/read_ahead_kb");
    	int readahead = 0;
    	try
    	{
    		readahead = Integer.parseInt(sreadahead);
    	}
    	catch (Exception e) { }
    	return readahead;
    }
    
    public void SdCardSpeedFix(boolean activ, int readahead)
    {
		String readaheadVal;
		// When not active, 128 is written to all three read-ahead files instead of the given
		// value.
		if (activ)
			readaheadVal = "" + readahead;
		else
			readaheadVal = "128";
		sEcho(readaheadVal, "/sys/devices/virtual/bdi/179:0/read_ahead_kb");
		sEcho(readaheadVal, "/sys/block/mmcblk0/bdi/read_ahead_kb");
		sEcho(readaheadVal, "/sys/block/mmcblk1/bdi/read_ahead_kb");
		myLogger.LogInfo("sdcardfix mit:" + readaheadVal);
    }

    public int getCurrentMaxScalingFreq()
    {
        String maxScaling= Cat("/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");
        int retVal = 0;
        try 
        {
            retVal = Integer.parseInt(maxScaling);
        }
        catch (Exception e){}
        return retVal;	
    }
    
    public int getCurrentMinScalingFreq()
    {
    	try 
    	{
			// The 500 ms pause happens before every read, including within GetSysInfoText.
			Thread.sleep(500);
		} 
    	catch (Exception e) 
    	{
			e.printStackTrace();
		}
    	
        int minScaling = 0;
    	String minScaling0= Cat("/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq");		   
        try 
        {
        	minScaling = Integer.parseInt(minScaling0);
        }
        catch (Exception e){}        

        return minScaling;	
    }
    
	public int getTotalDeviceMemoryKB()
	{
		// -1 marks an unread cache; it is set to 0 before parsing, so a failed lookup is not
		// retried. A line such as "MemTotal: 1843200 kB" gives 1843200.
		if (totalMemoryCache < 0)
		{
			totalMemoryCache = 0;
			String memInfo = Cat("/proc/meminfo");
			String[] memInfoTmp = memInfo.split("\\n+");
			for (String l : memInfoTmp)
			{
				if (l.toLowerCase().contains("memtotal"))
				{
					String[] memT = l.split("\\s+|\\t+");
					totalMemoryCache = Integer.parseInt(memT[1]);
					break;
				}
			}
		}
		return totalMemoryCache;
	}
	
	public int getUsed4CacheMemoryKB()
	{
		int retVal = -1;
		String memInfo = Cat("/proc/meminfo");
		String[] memInfoTmp = memInfo.split("\\n+");
		for (String l : memInfoTmp)
		{
			// Takes the first line containing "cached" in any case, and returns -1 when there is
			// none.
			if (l.toLowerCase().contains("cached"))
			{
				String[] memT = l.split("\\s+|\\t+");
				retVal = Integer.parseInt(memT[1]);
				break;
			}
		}
		return retVal;
	}
	
	public void SetDefaultInstallDestination(int loc)
	{
    	Check_LD_LIBRARY_PATH();
		suRes res = sexec("pm set-install-location " + loc);
		// The second pm spelling is tried only if the first wrote to stderr.
		if (res.Error.length() > 0)
		{
			res = sexec("pm setInstallLocation " + loc);
		}
	}
	
	public void SetIOScheduler(String val)
	{
        ArrayList<String> devices = getBlockDevices();
        if (devices != null)
        {
            for (String d : devices)
            {
                // The scheduler is written to every block device that getBlockDevices found.
                sEcho(val, d + "/queue/scheduler");
            }
        }
	}
	
	public void ShowToast(final String stoask ) 
	{
		try
		{
			// Toast can throw when called from a thread without a Looper; such errors are only
			// logged.
			Toast.makeText(context, stoask, Toast.LENGTH_LONG).show();
		}
		catch (Exception e) 
		{
			myLogger.LogInfo("ShowToast:", e);
		}
	}

	/**
	 * Splits df output into chunks that each start at a token beginning with "/"; the header
	 * tokens form the first chunk. For example "Filesystem Size /dev/a 10 /dev/b 20" gives
	 * "Filesystem Size", "/dev/a 10" and "/dev/b 20". Mount points also start with "/", so each
	 * one starts a chunk of its own.
	 */
	public String [] SplittDFOutput(String df)
	{
		ArrayList<String> cols = new ArrayList<String>();
		String[] col1 = df.split("\\s+|\\t+|\\n");
		String curCol = "";
		for (String one : col1)
		{
			if (one.startsWith("/"))
			{
				cols.add(curCol.trim());
				curCol = "";
			}
			curCol += " " + one;
		}
		cols.add(curCol.trim());
		String [] retCol = new String[cols.size()];
		int i = 0;
		for (String one : cols)
		{
			retCol[i++] = one;
		}
		return retCol;
	}
	
    public boolean CheckCreateDir(String path)
    {
		// Creates the whole path with mkdir -p through the root shell and checks again, because
		// stderr alone does not show whether the directory exists.
		if (!FileOrDirectoryExists(path))
		{
			final String cmd = "{busybox} mkdir -p " + path;
			myLogger.LogInfo(cmd);
			final suRes res = sexec(cmd);
			if (res.Error.length() > 0)
			{
				myLogger.LogErr(res.Error);
			}
			if (!FileOrDirectoryExists(path))
			{
				myLogger.LogInfo("path:" + path + " does not exists");
				return false;
			}
    	} 
		return true;
    }

    /**
     * Looks for a raw resource with the same name and extracts it. If there is none, getIdentifier
     * gives 0 and ExtractFile returns "". It then falls back to /system/xbin, /system/sbin,
     * /system/bin and /sbin in that order, and finally the bare name for a PATH lookup. The first
     * answer is cached for the life of the process.
     */
    public String bin(String key)
    {
    	if (!binPaths.containsKey(key))
    	{
            int resId = context.getResources().getIdentifier(key, "raw", context.getPackageName());
            String fname = ExtractFile(key, resId);
            if (fname.length() == 0)
            {
            	myLogger.LogErr("ExtractFile hat nicht geklappt, suche im system ...");
            	if (new File("/system/xbin/" + key).exists())
            		fname = "/system/xbin/" + key;
            	else if (new File("/system/sbin/" + key).exists())
            		fname = "/system/sbin/" + key;
            	else if (new File("/system/bin/" + key).exists())
            		fname = "/system/bin/" + key;
            	else if (new File("/sbin/" + key).exists())
            		fname = "/sbin/" + key;
            	else 
            	    fname = key;
            }
            binPaths.put(key, fname);
    	}
        return binPaths.get(key);
    }

    String getFilesDirPath()
	{
		String filesDir;
		
		// Falls back to /data/data/<logger tag>/files when getFilesDir returns null or an empty
		// path.
		File d = this.context.getFilesDir();
		if (d == null)
			filesDir = "/data/data/" + myLogger.Tag() + "/files";
		else
		{
			filesDir = d.getAbsolutePath();
			if (filesDir.length() == 0)
				filesDir = "/data/data/" + myLogger.Tag() + "/files";
		}
    	return filesDir;
	}

	public void clearRootAccessOK()
	{
		synchronized (rootShell)
	  {
			// Marks root access as unchecked, so the next check runs again.
			rootShell.setRootAccess(su.r00t.NotChecked);
		}
	}

	public String Cat(String filepath)
	{
		StringBuilder text = new StringBuilder();
		// The file is read line by line; on any exception it is made readable with chmod 644
		// through root and read once more. A second failure is printed and the text read so far is
		// returned, passed through su.rTrim.
		if (useJavaIo)
		{
			try 
			{
		        BufferedReader br = new BufferedReader(new FileReader(new File(filepath)));
		        String line;		       
		        while ((line = br.readLine()) != null) {
		           text.append(line +"\n");
		        }
		        br.close();
		    }
			catch (Exception e) 
		    {
				sexec("chmod 644 " + filepath);
		        try 
		        {
			        BufferedReader br = new BufferedReader(new FileReader(new File(filepath)));
			        String line;		       
			        while ((line = br.readLine()) != null) {
			           text.append(line +"\n");
			        }
			        br.close();		        	
		        }
		        catch (Exception ex) 
		        {
		        	ex.printStackTrace();		        	
		        }
		    }
			return su.rTrim(text.toString());
		}
		else
		{
			// Root cat path: any stderr output is logged and "" is returned.
			suRes res2 =  sexec("cat "+filepath);
			if (res2.Error.length()>0)
			{
				myLogger.LogErr(res2.Error);
			    return "";
			}
			return res2.Result;
		}
	}

	public suRes sexec(String command)
	{
		// bin runs before the lock is taken; ExtractFile itself calls sexec, and Java locks are
		// re-entrant, so that nested call cannot deadlock on rootShell.
		if (command.contains("{busybox}"))
			command = command.replace("{busybox}",  bin("busybox"));
		synchronized (rootShell)
	   {
			return rootShell.exec(command);
		}
	}
	
	public suRes shexec(String command)
	{
		if (command.contains("{busybox}"))
			command = command.replace("{busybox}",  bin("busybox"));
		// Uses the separate sh object and lock, so it does not wait on root commands.
		synchronized (shShell)
	   {
			return shShell.exec(command);
		}
	}
	
	public suRes sexec(final List<String> commands)
	{
		// Joins the commands with ";" into one command line, so ["a", "b"] runs as "a;b" in one
		// exec, and a failing command does not stop the ones after it.
		String urComand = "";
		for (String s:commands)
		{
			if (urComand.length() >0)
				urComand += ";";
			urComand+=s;	
		}
		
		if (urComand.contains("{busybox}"))
			urComand = urComand.replace("{busybox}",  bin("busybox"));
		synchronized (rootShell)
	    {
			return rootShell.exec(urComand);
		}
	}
	
	public suRes sexec(final String cmd, int sleepMillis, long timeoutSeconds)
	{
		String command = cmd;
		if (command.contains("{busybox}"))
			command = command.replace("{busybox}",  bin("busybox"));
		synchronized (rootShell)
	    {
			// Passes the sleep and timeout values on unchanged to the root shell.
			return rootShell.exec(command, sleepMillis, timeoutSeconds);
		}
	}

	public ArrayList<String> getAvailableIOSheduler()
	{
        // The list is cached once filled; getCurrentIOSheduler empties it, which forces a new
        // read.
        if (ioSchedulers == null || ioSchedulers.isEmpty())
        {
		    ArrayList<String> devices = getBlockDevices();
            if (devices != null && devices.size() > 0)
            {
            	String ret = Cat(getBlockDevices().get(0) + "/queue/scheduler");
            	// The current scheduler is shown in brackets; removing them makes "noop deadline
            	// [cfq]" into noop, deadline and cfq.
            	ret = ret.replace("[", "").replace("]", "");
            	ioSchedulers = new ArrayList<String>();
        		for (String ss : ret.split("\\s+|\\t+"))
                    ioSchedulers.add(ss);

                return ioSchedulers;
            }
        }
        return ioSchedulers;
	}
	
	public ArrayList<String> getBlockDevices()
	{
		if (blockDevices == null || blockDevices.isEmpty())
		{
			try 
			{
	            //read /block/mmc
	        	String ls=sexec("{busybox} ls -d /sys/block/mmc* /sys/block/mtd*").Result.trim();
	        	String[] tmpList = ls.split("\\n+|\\s+|\\t+");
	        	// split always returns at least one element, so an empty listing still creates an
	        	// empty list, and the next call queries again.
	        	if (tmpList.length > 0) 
	        	{
	            	blockDevices = new ArrayList<String>();
	            	for (String s : tmpList)
                    {
	            		if (!s.equals(""))
                    		blockDevices.add(s);
                    }
	        	}
	        	else
	        	{
	        		myLogger.LogInfo("no blovkdevs found");
	        	}
				
			} 
			catch (Exception ex) 
			{
				myLogger.LogErr("get blockdevices:", ex);
			}
    	}
	    return blockDevices;
	} 
	
	public String getCurrentIOSheduler()
	{
		// Replacing the list empties the scheduler cache, so the next getAvailableIOSheduler reads
		// the file again.
		ioSchedulers = new ArrayList<String>();
		String sref = "";
	    ArrayList<String> devices = getBlockDevices();
        if (devices != null && devices.size() > 0)
        	sref = Cat(getBlockDevices().get(0) + "/queue/scheduler");
    	String[] scheds = sref.split("\\s+|\\t+");
        for (String ss : scheds)
        {
        	// The bracketed token is the active scheduler: "noop deadline [cfq]" returns "cfq"; ""
        	// if no token has brackets.
        	if (ss.startsWith("["))
        		return ss.replace("[", "").replace("]", ""); // current scheduler
        }
        return "";
	}

    static String emptyString="";
    /**
     * -1 means that /proc/meminfo has not been parsed yet.
     */
    static int totalMemoryCache = -1;
	/**
	 * "" means not yet searched; after a search the sdcard paths always hold a non-empty value.
	 */
	static String internalSdPath = "";
	static String externalSdPath = "";
	public String getExternalSdcard()
	{
		if (externalSdPath.length() == 0)
		{
			// "/sdcard" is the default if no candidate proves writable.
			externalSdPath = "/sdcard";
			// find externalSdcard-------------------------------
			List<String> possibleSdcardPaths = new ArrayList<String>();
			possibleSdcardPaths.add("/mnt/extSdCard"); 
			possibleSdcardPaths.add("/storage/extSdCard");
			possibleSdcardPaths.add("/mnt/external_sd");
			possibleSdcardPaths.add("/storage/sdcard1") ;
			for (String pfs : possibleSdcardPaths)
			{				
				// Known external card mount points are tried first and returned at the first
				// writable one.
				if (isWritableDir(pfs))  // write permissions
				{
					externalSdPath = pfs;
					return externalSdPath;
				}
			}
			possibleSdcardPaths.clear();
			// Second pass: the mount scan result, emulated storage, /sdcard and the platform's
			// external storage directory, in that order.
			possibleSdcardPaths.add(extSdCardPath());
			possibleSdcardPaths.add( "/storage/emulated/0");
			possibleSdcardPaths.add( "/storage/emulated/legacy");
			possibleSdcardPaths.add( "/sdcard");
			possibleSdcardPaths.add( Environment.getExternalStorageDirectory().getAbsolutePath());
			for (String pfs : possibleSdcardPaths)
			{				
				if (isWritableDir(pfs))  // write permissions
				{
					externalSdPath = pfs;
					break;
				}
			}
		}		
		return externalSdPath;
	}
	
	public String getInternalSdcard()
	{
		if (internalSdPath.length() == 0)
		{
			// Same search as getExternalSdcard but with internal-storage candidates; the first
			// writable one wins, and "/sdcard" is the default.
			internalSdPath = "/sdcard";
			List<String> possibleSdcards = new ArrayList<String>();
			possibleSdcards.add("/storage/sdcard0"); 
			possibleSdcards.add( "/storage/emulated/legacy");
			possibleSdcards.add( "/sdcard");
			possibleSdcards.add( Environment.getExternalStorageDirectory().getAbsolutePath());
			for (String s : possibleSdcards)
			{
				if (isWritableDir(s))  // write permissions
				{
					internalSdPath = s;
					break;
				}
			}
		}
		return internalSdPath;
	}
	
	/**
	 * Probes writability by creating and removing a temporary directory through the root shell, so
	 * it tests root's access rather than the app's; it is true only if the directory appeared.
	 */
	boolean isWritableDir(String path)
	{
		if (FileOrDirectoryExists(path))  // exists
		{
			String tmp = path + "/g49hrgf6g2e6g26e";
			final String cmd = "{busybox} mkdir " + tmp;
			myLogger.LogInfo(cmd);
			sexec(cmd);
			if (FileOrDirectoryExists(tmp))
			{
				final String cmd1 = "{busybox} rm -fr " + tmp;
				myLogger.LogInfo(cmd1);
				sexec(cmd1);
                return true;
			}
		}
		return false;
	}
	
	String getInteksDir()
	{
		if (dirInitialized)
			return inteksDirPath;

		String cmd = "mkdir " + inteksDirPath;
		suRes res = sexec(cmd);
		if (res.Error.length() > 0 )
		{
			// A "File exists" error means the directory is already there and is not logged.
			if (!res.Error.contains("File exists"))
			{
				myLogger.LogErr(res.Error);		
			}
		}
		
		cmd = "chmod 755 " + inteksDirPath;
		res = sexec(cmd);
		if (res.Error.length() > 0 )
		{
			myLogger.LogErr(res.Error);	
		}		
			
		// If the directory is still missing, the empty path makes ExtractFile keep binaries in the
		// private files directory.
		if (!FileOrDirectoryExists(inteksDirPath))
			inteksDirPath = "";		

		dirInitialized = true;		
		return inteksDirPath;
	}

}
