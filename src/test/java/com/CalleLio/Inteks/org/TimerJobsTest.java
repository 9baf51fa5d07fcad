/*
 * Checks two timed background jobs by sleeping in real time. TelefonNetmodeSwitcher must hold back
 * its network-mode broadcast while a call is off-hook and then send only the latest request.
 * BatteryNotifyRemover must cancel notification 1 about five seconds after it is constructed. Both
 * tests measure wall-clock time, so each takes several seconds.
 */
package com.CalleLio.Inteks.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

public class TimerJobsTest extends PhoneTest
{
	/** The mode is broadcast only once the call ends, and it is the last one asked for. */
	@Test
	public void netmodeSwitchWaitsForIdlePhone() throws InterruptedException
	{
		Application app = RuntimeEnvironment.getApplication();
		// The shadow phone goes off-hook before either request, so both switch calls arrive during
		// a call. The 4.5 s sleep then shows that nothing is broadcast while the call lasts.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		TelefonNetmodeSwitcher.GetThis(app).switchNetwork(TelefonNetmodeSwitcher._3G);
		// This second request is expected to replace the 3G one rather than queue behind it.
		TelefonNetmodeSwitcher.GetThis(app).switchNetwork(TelefonNetmodeSwitcher._2G);
		Thread.sleep(4500);
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_IDLE);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Polls in 100 ms steps for at most 40 × 100 ms = 4 s after the phone turns idle, so a
		// missing broadcast fails instead of hanging.
		for (int i = 0; i < 40 && sent.isEmpty(); i++)
			Thread.sleep(100);
		// Exactly one broadcast, carrying 2G, shows that the earlier 3G request was dropped.
		assertEquals(1, sent.size());
		assertEquals("com.android.phone.CHANGE_NETWORK_MODE", sent.get(0).getAction());
		assertEquals(TelefonNetmodeSwitcher._2G,
				sent.get(0).getIntExtra("com.android.phone.NEW_NETWORK_MODE", -1));
	}

	@Test
	public void removerCancelsNotification1After5s() throws InterruptedException
	{
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager snm = shadowOf(nm);
		nm.notify(1, new Notification());
		// The start time is taken before the remover is built, so the final 5 s bound is measured
		// from construction.
		long start = System.currentTimeMillis();
		new BatteryNotifyRemover(app);
		Thread.sleep(4000);
		// At 4 s the notification must still exist, which rules out an immediate cancel.
		assertNotNull(snm.getNotification(1));
		// Waits at most 8 s from start, so a remover that never fires ends in the assertNull
		// failure below.
		while (snm.getNotification(1) != null && System.currentTimeMillis() - start < 8000)
			Thread.sleep(100);
		assertNull(snm.getNotification(1));
		assertTrue(System.currentTimeMillis() - start >= 5000);
	}
}
