/*
 * Reads and writes the overclock settings in /proc/overclock through the root shell, using Cat to
 * read and sEcho to write. When Testmode is true, which is its initial value, no file is touched.
 * Setters then store values in static arrays, and getters rebuild proc-style text from them.
 * GetVselCount sets the number of operating points and caches it in a static field.
 */
package com.CalleLio.Inteks.org;

import com.Elvazo.Inteks.org.root;

import java.io.File;

public class milestone {
	public static boolean Testmode = true;
	public static String mpu_opps = "/proc/overclock/mpu_opps";
	public static String max_vsel = "/proc/overclock/max_vsel";
	public static String max_rate = "/proc/overclock/max_rate";
	public static String freq_table = "/proc/overclock/freq_table";
	/**
	 * Sized 10, but only the first GetVselCount() slots are used, which is 0 to 3 in Testmode.
	 */
	private static String[] _mpu_opps_mhz = new String[10];
	private static String[] _mpu_opps_vsel = new String[10];
	private static String[] _freq_table = new String[10];

	root rootShell;

	public milestone(root rs) {
		rootShell = rs;
	}

	public static boolean use() {
		if (Testmode)
			return false;
		if (new File(mpu_opps).exists())
			return true;
		else
			return false;
	}

	private static int _vselcount = 0;

	public int GetVselCount() {
		if (Testmode)
			return 4;
		// The cache is filled only when more than one line was read, so output of one line or less
		// leaves 0 and is read again on the next call.
		if (_vselcount > 0)
			return _vselcount;
		String opps_rate = rootShell.Cat(mpu_opps);
		String[] OppList = opps_rate.split("\n");
		if (OppList.length > 1) {
			_vselcount = OppList.length;
		}

		return _vselcount;
	}

	public String get_freq_table() {
		String retval = "";
		if (Testmode) {
			for (int i = 0; i < GetVselCount(); i++) {
				retval += "freq_table[" + i + "] index=" + i + " frequency="
						+ _freq_table[i] + "000\n";
			}
		} else {
			retval = rootShell.Cat(freq_table);
		}
		return retval;
	}

	public String get_mpu_opps() {
		String retval = "";
		if (Testmode) {
			// Walks downward so the text lists the highest opp_id first. With 4 entries it prints
			// ids 4, 3, 2, 1.
			for (int i = GetVselCount() - 1; i > -1; i--) {
				retval += "mpu_opps[" + (i + 1) + "] rate=" + _mpu_opps_mhz[i]
						+ "000000 opp_id=" + (i + 1) + " vsel="
						+ _mpu_opps_vsel[i] + "\n";
			}
		} else {
			retval = rootShell.Cat(mpu_opps);
		}
		return retval;
	}

	public void set_freq_table(int i, String v) {
		// Mirrors the index, so with a count of 4, i=0 maps to freq_table slot 3.
		int idx = GetVselCount() - (i + 1);
		if (Testmode) {
			_freq_table[idx] = v;
			return;
		}
		// For example, idx 3 and v "600" writes "3 600000".
		rootShell.sEcho(idx + " " + v + "000", freq_table);
	}

	public void set_max_rate(String v) {
		if (Testmode)
			return;
		rootShell.sEcho(v, max_rate);
	}

	public void set_max_vsel(String v) {
		if (Testmode)
			return;
		rootShell.sEcho(v, max_vsel);
	}

	/**
	 * mhz gets "000000" appended as the rate, and freq_table is always updated to match. Its
	 * mirrored index needs i below GetVselCount(), which is 4 in Testmode.
	 */
	public void set_mpu_opps(int i, String mhz, String vsel) {
		if (Testmode) {
			_mpu_opps_mhz[i] = mhz;
			_mpu_opps_vsel[i] = vsel;
		} else {
			// opp_id is i+1. For example, i=0, mhz "300" and vsel "30" writes "1 300000000 30".
			rootShell.sEcho((i + 1) + " " + mhz + "000000 " + vsel, mpu_opps);
		}
		set_freq_table(i, mhz);

	}
}
