/*
 * Exercises the chargecontrol activity against two fast_charge layouts. In the first,
 * *_charge_level holds every level with the current one in brackets. In the second, separate
 * *_levels files list the levels and *_charge_level holds only the current one. Each layout is
 * checked as shown and again after releasing a bar writes a new level. The static charge
 * notification is checked on its own.
 */
package com.CalleLio.Inteks.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class ChargeControlTest extends PhoneTest
{
	/**
	 * The sysfs directory that holds every fast-charge file read and written here.
	 */
	static final String FC = "/sys/kernel/fast_charge/";

	static String text(chargecontrol a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Bracket layout (shipped): the bracketed levels set the bars; releasing USB writes its level. */
	@Test
	public void bracketLayoutShowsAndSetsLevel()
	{
		chargecontrol a = Robolectric.buildActivity(chargecontrol.class).setup().get();
		SeekBar ac = (SeekBar) a.findViewById(R.id.seekACCharge);
		SeekBar usb = (SeekBar) a.findViewById(R.id.seekUSBCharge);
		// Four AC levels give a max of 3. The bracketed 1100 sits at index 1.
		assertEquals(3, ac.getMax());
		assertEquals(1, ac.getProgress());
		assertEquals("AC Charge 1100mA", text(a, R.id.txACCharge));
		assertEquals(1, usb.getProgress());
		assertEquals("USB Charge 500mA", text(a, R.id.txUSBCharge));

		usb.setProgress(3);
		a.onStopTrackingTouch(usb);
		// Releasing the USB bar sets force_fast_charge to 2 and writes only the chosen 900. The AC
		// file keeps its brackets untouched.
		assertEquals("2", read(FC + "force_fast_charge"));
		assertEquals("900", read(FC + "usb_charge_level"));
		assertEquals("1000 [1100] 1200 1300", read(FC + "ac_charge_level"));
		assertEquals("USB Charge 900mA", text(a, R.id.txUSBCharge));
	}

	/** Separate *_levels lists: the current level comes from and goes to *_charge_level. */
	@Test
	public void levelsFileLayoutShowsAndSetsLevel()
	{
		// These level lists switch the activity to the second layout, and the finally block
		// removes them afterwards.
		write(FC + "ac_levels", "1000 1200 1500");
		write(FC + "usb_levels", "460 500 700 900");
		write(FC + "ac_charge_level", "1500");
		write(FC + "usb_charge_level", "700");
		try
		{
			chargecontrol a = Robolectric.buildActivity(chargecontrol.class).setup().get();
			SeekBar ac = (SeekBar) a.findViewById(R.id.seekACCharge);
			SeekBar usb = (SeekBar) a.findViewById(R.id.seekUSBCharge);
			assertEquals(2, ac.getMax());
			// 1500 is index 2 of "1000 1200 1500". In the same way, 700 is index 2 of the four USB
			// levels.
			assertEquals(2, ac.getProgress());
			assertEquals(3, usb.getMax());
			assertEquals(2, usb.getProgress());
			assertEquals("USB Charge 700mA", text(a, R.id.txUSBCharge));

			ac.setProgress(0);
			a.onStopTrackingTouch(ac);
			assertEquals("2", read(FC + "force_fast_charge"));
			assertEquals("1000", read(FC + "ac_charge_level"));
			// Only ac_charge_level changes, while the list of levels stays as it was.
			assertEquals("1000 1200 1500", read(FC + "ac_levels"));
			assertEquals("AC Charge 1000mA", text(a, R.id.txACCharge));
		}
		finally
		{
			new File(FC + "ac_levels").delete();
			new File(FC + "usb_levels").delete();
		}
	}

	@Test
	public void chargeNotifyPostsOngoingNotification85()
	{
		Context app = RuntimeEnvironment.getApplication();
		chargecontrol.ShowChargeNotify(app, "AC");
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(85);
		assertEquals("connected:AC", shadowOf(n).getContentTitle().toString());
		// The notification is ongoing and opens chargecontrol.
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(chargecontrol.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
