/*
 * Drives the Swap tab through its widgets and checks the results in the stored preferences, the
 * device's files and the log of su commands. Each test opens the tab with Pager and sets widgets.
 * It then uses click to press Create or Delete and wait until the background task replaces the
 * "Please wait..." text. Swap files are removed in finally blocks, so a failed assertion leaves
 * none for the next test.
 */
package com.CalleLio.Inteks.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Elvazo.Inteks.org.root;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Swap tab: values stored as they change, Create and Delete of the swap file (dd really writes it). */
public class EditSwapFileTest extends PhoneTest
{
	/**
	 * The preferences file the app itself reads, so values set through the tab can be read back
	 * with ini's getters.
	 */
	final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("undervolting", 0);

	@SuppressWarnings("unchecked")
	static <T extends View> T view(EditSwapFile s, int id)
	{
		// The unchecked cast lets a caller assign the result to any View subtype; a wrong id or
		// type fails with ClassCastException where it is used.
		return (T) s.getView().findViewById(id);
	}

	/** Clicks a button and waits for the background task to refresh the info text. */
	static String click(EditSwapFile s, int id) throws InterruptedException
	{
		view(s, id).performClick();
		TextView info = view(s, R.id.textViewSwapInfo);
		// At most 600 rounds of 100 ms, about a minute; after that the stale text is returned and
		// the caller's assertion fails instead of the test hanging. Idling the main looper each
		// round lets the task's result, posted to the UI thread, update the text.
		for (int i = 0; i < 600 && info.getText().toString().equals("Please wait..."); i++)
		{
			Thread.sleep(100);
			idle();
		}
		return info.getText().toString();
	}

	@Test
	public void swapTab() throws Exception
	{
		EditSwapFile s = Pager.showTab(Pager.start().get(), R.string.tab_title_swap);
		assertEquals("/sdcard/swapfile.swp", ((TextView) view(s, R.id.txSwapPath)).getText().toString());
		((CompoundButton) view(s, R.id.chkuseSwap)).setChecked(true);
		((SeekBar) view(s, R.id.seekSwapSizeContainer)).setProgress(1);
		((SeekBar) view(s, R.id.seekzRamSizeContainer)).setProgress(2);
		((CompoundButton) view(s, R.id.checkSetSwappiness)).setChecked(true);
		((SeekBar) view(s, R.id.seekSwappinessContainer)).setProgress(30);
		// Nothing is pressed to save: each widget change is stored at once, so the four values
		// read straight back.
		assertEquals("true 1 2 30", ini.getUseSwapfile(prefs) + " " + ini.getSwapFileSizeMB(prefs) + " "
				+ ini.getZRamSizeMB(prefs) + " " + ini.getSwappiness(prefs));
		// Swappiness reaches the kernel file as soon as box and bar are set, before Create is
		// pressed.
		assertEquals("30", read("/proc/sys/vm/swappiness"));
		File swap = new File("/sdcard/swapfile.swp");
		try
		{
			assertTrue(click(s, R.id.buttonCreateSwap).endsWith("swappiness:30"));
			// 1 << 20 is 1048576 bytes, the 1 MB chosen on the size bar.
			assertEquals(1 << 20, swap.length());
			assertTrue(deviceLog().contains("losetup /dev/block/loopSwap '/sdcard/swapfile.swp'"));
			assertTrue(click(s, R.id.buttonDeleteSwap).endsWith("swappiness:30"));
			assertFalse(swap.exists());
		}
		finally
		{
			swap.delete();
		}
	}

	/** On the cache partition, after zram (none here, so its box is hidden); a file of the right size is kept. */
	@Test
	public void cacheSwapWithZramKeepsAFileOfTheRightSize() throws Exception
	{
		// commit, not apply, so the values are written before the tab reads them.
		prefs.edit().putBoolean(ini.UseSwapfile, true).putBoolean(ini.UseCacheForSwap, true)
				.putBoolean(ini.SwapFileUseZRam, true).putInt(ini.ZRamSizeMB, 2).putInt(ini.SwapFileSizeMB, 1).commit();
		EditSwapFile s = Pager.showTab(Pager.start().get(), R.string.tab_title_swap);
		assertEquals(View.GONE, view(s, R.id.chkCacheZRam).getVisibility());
		assertFalse(view(s, R.id.txSwapPath).isEnabled());
		File swap = new File("/cache/swap/swapfile.swp");
		try
		{
			click(s, R.id.buttonCreateSwap);
			assertEquals(1 << 20, swap.length());
			String log = deviceLog();
			int zram = log.indexOf("/dev/block/zram*");
			// The zram setup must come before dd creates the swap file.
			assertTrue(zram >= 0 && zram < log.indexOf("dd if=/dev/zero of='/cache/swap/swapfile.swp'"));

			// Emptying the log lets the second Create's commands be checked alone.
			write(System.getenv("DEVICE_LOG"), "");
			click(s, R.id.buttonCreateSwap);
			// An existing file of the right size is reused, so only swapon runs.
			assertFalse(deviceLog().contains("dd if"));
			assertTrue(deviceLog().contains("swapon -p 42 /dev/block/loopSwap"));
		}
		finally
		{
			swap.delete();
			// Also removes the swap folder the app made on the cache partition.
			swap.getParentFile().delete();
		}
	}

	/** A kernel whose swapon answers "not implemented" gets no Swap tab. */
	@Test
	public void noSwapTabWithoutKernelSwap()
	{
		root r = new root(null);
		// A shell function named busybox makes only "busybox swapon" fail and passes every other
		// call on. It takes effect because the later commands go through this same root shell.
		r.sexec("busybox() { if [ \"$1\" = swapon ]; then echo \"swapon: $2: Function not implemented\" >&2;"
				+ " else command busybox \"$@\"; fi; }");
		try
		{
			assertFalse(Pager.showTab(Pager.start().get(), R.string.tab_title_swap) instanceof EditSwapFile);
			assertFalse(deviceLog().contains("swapoff"));
		}
		finally
		{
			// Removed in finally so later tests get the real busybox even when an assertion
			// failed.
			r.sexec("unset -f busybox");
		}
	}
}
