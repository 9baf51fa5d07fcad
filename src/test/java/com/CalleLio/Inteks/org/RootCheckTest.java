/*
 * Tests the launcher activity RootCheck. Its root check runs in an AsyncTask. If su answers,
 * RootCheck starts the donation activity with the main pager named in the "mainapp" extra and
 * finishes. If su is refused, a dialog offers Retry, which checks again, or Ok, which goes on
 * anyway. useSu swaps the su behind root's static shell by reflection, so a test can make su fail.
 */
package com.CalleLio.Inteks.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.Elvazo.Inteks.org.root;
import com.Elvazo.Inteks.org.su;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;

/** The launcher's RootCheck: su answers → donation gate; su refused → Retry / Ok. */
public class RootCheckTest extends PhoneTest
{
	/** Puts a fresh su on the given shell behind root (the app's shared root shell); ends the old one's. */
	static void useSu(String shell) throws Exception
	{
		// rootShell is a private static field of root and process a field of su, so both are
		// reached by reflection.
		Field f = root.class.getDeclaredField("rootShell"), p = su.class.getDeclaredField("process");
		f.setAccessible(true);
		p.setAccessible(true);
		// The old shell's process is destroyed so it does not outlive the swap.
		if (f.get(null) != null && p.get(f.get(null)) != null)
			((Process) p.get(f.get(null))).destroy();
		f.set(null, new su(shell));
	}

	static RootCheck launch() throws InterruptedException
	{
		RootCheck a = Robolectric.buildActivity(RootCheck.class).setup().get();
		awaitCheck(a);
		return a;
	}

	static void awaitCheck(RootCheck a) throws InterruptedException
	{
		// Up to 500 rounds of 10 ms, about five seconds; idling lets the task's completion run on
		// the main looper.
		for (int i = 0; i < 500 && a.rootTask.getStatus() != AsyncTask.Status.FINISHED; i++)
		{
			Thread.sleep(10);
			idle();
		}
	}

	static void assertDonationStarted(RootCheck a)
	{
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(donation.class.getName(), next.getComponent().getClassName());
		assertEquals(myXperiaPager.class.getName(), next.getStringExtra("mainapp"));
	}

	@Before
	@After
	public void phoneSu() throws Exception
	{
		useSu("su");
		// Resetting the cached check before and after each test keeps one test's answer from
		// reaching the next.
		su._rootAccess = su.r00t.NotChecked;
	}

	@Test
	public void suAnswersGoesOnToDonationGate() throws Exception
	{
		RootCheck a = launch();
		assertDonationStarted(a);
		assertTrue(a.isFinishing());
		// The first command su received is the check's id call.
		assertTrue(deviceLog().startsWith("id;echo"));
	}

	@Test
	public void suRefusedAsksRetryOrOk() throws Exception
	{
		// A temporary file has no execute bit, so starting it as the shell fails.
		File refusing = File.createTempFile("su-", null); // not executable: su cannot start
		try
		{
			useSu(refusing.getPath());
			RootCheck a = launch();
			AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(shadowOf(denied).getMessage().toString().startsWith("Cannot Get ***Root*** Access"));
			assertNull(shadowOf(a).getNextStartedActivity());
			// root granted meanwhile: Retry checks again at once, though the refusal's error state still holds
			useSu("su");
			denied.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			awaitCheck(a);
			assertDonationStarted(a);
			assertTrue(a.isFinishing());

			useSu(refusing.getPath());
			RootCheck b = launch();
			// The negative button is Ok; it also leads on to the donation gate.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Ok
			idle();
			assertDonationStarted(b);
		}
		finally
		{
			refusing.delete();
		}
	}
}
