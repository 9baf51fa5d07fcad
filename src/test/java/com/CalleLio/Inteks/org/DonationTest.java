/*
 * Tests the donation activity. It measures install age from marker files on external storage and
 * either forwards at once to the activity named in its "mainapp" extra, or shows a wait dialog and
 * then a yes/no question. Saying no goes on to the main app, and saying yes opens the store page
 * and finishes without starting the main app.
 */
package com.CalleLio.Inteks.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

/** The donation gate between RootCheck and the main app. */
public class DonationTest extends PhoneTest
{
	static File markers()
	{
		// Each file name in this directory carries an install time in milliseconds.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.google.android.install");
	}

	static donation gate(long installedDaysAgo)
	{
		// The install time is backdated by whole days of 86400000 ms. A value of 0 writes no
		// marker, so the activity makes its own.
		if (installedDaysAgo > 0)
			write(markers() + "/com.CalleLio.Inteks.org." + (System.currentTimeMillis() - installedDaysAgo * 86400000L), "");
		// Cleared so no earlier answer carries over to this run.
		RuntimeEnvironment.getApplication().getSharedPreferences("donation", 0).edit().clear().commit();
		Intent fromRootCheck = new Intent().putExtra("mainapp", myXperiaPager.class.getName());
		return Robolectric.buildActivity(donation.class, fromRootCheck).setup().get();
	}

	/** The question dialog's yes or no button (labels and sides vary with uptime). */
	static Button answer(boolean yes)
	{
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		Button b = question.getButton(AlertDialog.BUTTON_POSITIVE);
		// A positive button whose label is one of the no-labels means "no" is on the positive
		// side.
		boolean saysNo = Arrays.asList(donation.negativeLabels).contains(b.getText().toString());
		return saysNo != yes ? b : question.getButton(AlertDialog.BUTTON_NEGATIVE);
	}

	@Test
	public void firstWeekGoesStraightOnToMainApp()
	{
		donation d = gate(0);
		assertEquals(myXperiaPager.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
		assertTrue(d.isFinishing());
		// With no marker present, the activity writes one named after the current install time.
		assertTrue(markers().list()[0].startsWith("com.CalleLio.Inteks.org.")); // install time kept
	}

	@Test
	public void laterWithoutKeyWaitsThenAsks() throws Exception
	{
		donation d = gate(8);
		AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(wait instanceof ProgressDialog);
		assertNull(shadowOf(d).getNextStartedActivity());
		// Polls for up to 15 s until the question dialog replaces the wait dialog.
		for (int i = 0; i < 150 && ShadowAlertDialog.getLatestAlertDialog() == wait; i++)
		{
			Thread.sleep(100); // the app's timer swaps the wait dialog for the question after 9 s
			idle();
		}
		assertFalse(wait.isShowing());
		answer(false).performClick();
		idle();
		assertEquals(myXperiaPager.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());

		d = gate(8);
		// Running DonationTask directly skips the 9 s wait.
		d.new DonationTask().run(); // as the timer does
		idle();
		answer(true).performClick();
		idle();
		Intent market = shadowOf(d).getNextStartedActivity();
		assertEquals("market://details?id=com.SetVsel2.Inteks.org", market.getDataString());
		// Saying yes starts only the store page, not the main app.
		assertNull(shadowOf(d).getNextStartedActivity());
		assertTrue(d.isFinishing());
	}
}
