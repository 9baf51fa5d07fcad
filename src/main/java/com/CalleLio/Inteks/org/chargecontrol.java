/*
 * Reads and changes the kernel fast-charge current levels for AC and USB, shown as two seek bars,
 * by reading and writing files under /sys/kernel/fast_charge through the root helper. onCreate
 * builds the root helper and wires the bars. onResume fills each bar and label. If usb_levels
 * exists, it uses separate *_levels lists; otherwise the *_charge_level file itself lists the
 * entries, with the active one in brackets. Releasing a bar passes the file holding the list to
 * applyLevel, and the value it returns updates the label. ShowChargeNotify is a static helper that
 * posts an ongoing notification which reopens this screen.
 */
package com.CalleLio.Inteks.org;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Elvazo.Inteks.org.myLogger;
import com.Elvazo.Inteks.org.root;

public class chargecontrol extends Activity implements SeekBar.OnSeekBarChangeListener {
	private SeekBar seekACCharge;

	private SeekBar seekUSBCharge;

	private TextView txACcharge;

	private TextView txUSBcharge;

	private root rootShell;

	/**
	 * Sets the bar range to the number of whitespace-separated entries in ValueFile, then moves
	 * the thumb to the entry exactly equal to the contents of TxFile; if nothing matches, progress
	 * is left unchanged. Example: entries "500 900 1200" with current "900" give max 2 and
	 * progress 1, and "900" is returned.
	 */
	private String InitSeeker(SeekBar mySeeker, String TxFile, String ValueFile) {
		String Valuses = rootShell.Cat(ValueFile);
		String[] SValues = Valuses.split("\\s+");
		mySeeker.setMax(SValues.length - 1);
		String akt = rootShell.Cat(TxFile);
		for (int i = 0; i < SValues.length; i++) {
			if (SValues[i].equals(akt)) {
				mySeeker.setProgress(i);
				break;
			}
		}

		return akt;
	}

	/**
	 * Posting again with this id replaces the notification already shown under it.
	 */
	public static final int notificationID = 85;

	public static void ShowChargeNotify(Context ctx, String act) {
		Intent notificationIntent = new Intent(ctx, chargecontrol.class);
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
				notificationIntent,
				android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
		Resources res = ctx.getResources();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);

		// Ongoing and not auto-cancelled, so the entry stays until something cancels
		// notificationID.
		builder.setContentIntent(contentIntent)
		// Set the Icon
				.setSmallIcon(R.drawable.thumb)
				.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.thumb))
				.setTicker("connected:" + act)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(false)
				.setContentTitle("connected:" + act)
				.setContentText("connected:" + act)
				.setOngoing(true);

		Notification n = builder.getNotification();

		// Show the notification
		NotificationManager nm = (NotificationManager) ctx
				.getSystemService(NOTIFICATION_SERVICE);
		nm.notify(notificationID, n);

	}

	private void setText(String What, TextView myText, String value) {
		// Example: ("AC", label, "900") shows "AC Charge 900mA".
		myText.setText(What + " Charge " + value + "mA");
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onResume reads every file through rootShell, so it must be built here first.
		rootShell = new root(this);
		myLogger.LogInfo("chargecontrol onCreate");
		setContentView(R.layout.chargecontrol);
		txACcharge = (TextView) findViewById(R.id.txACCharge);
		txUSBcharge = (TextView) findViewById(R.id.txUSBCharge);

		seekACCharge = (SeekBar) findViewById(R.id.seekACCharge);
		// Both bars share this listener; onStopTrackingTouch tells them apart by reference.
		seekACCharge.setOnSeekBarChangeListener(this);
		seekUSBCharge = (SeekBar) findViewById(R.id.seekUSBCharge);
		seekUSBCharge.setOnSeekBarChangeListener(this);
	}

	/**
	 * Left empty so dragging writes nothing; a level is applied only when the touch is released.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	@Override
	protected void onResume() {
		super.onResume();

		String ACvalue;
		String USBvalue;
		// The presence of usb_levels selects the list layout for both bars; the AC side then
		// expects ac_levels as well.
		if (rootShell
				.FileExists("/sys/kernel/fast_charge/usb_levels") == true) {
			ACvalue = InitSeeker(seekACCharge,
					"/sys/kernel/fast_charge/ac_charge_level",
					"/sys/kernel/fast_charge/ac_levels");
			USBvalue = InitSeeker(seekUSBCharge,
					"/sys/kernel/fast_charge/usb_charge_level",
					"/sys/kernel/fast_charge/usb_levels");
		} else {
			// Bracket layout: the active entry is the one wrapped in brackets inside the level
			// file itself.
			ACvalue = readActiveLevel(seekACCharge,
					"/sys/kernel/fast_charge/ac_charge_level");
			USBvalue = readActiveLevel(seekUSBCharge,
					"/sys/kernel/fast_charge/usb_charge_level");
		}
		// The label shows an empty value when readActiveLevel finds no bracketed entry.
		setText("AC", txACcharge, ACvalue);
		setText("USB", txUSBcharge, USBvalue);
	}

	/**
	 * Takes the entry at position ProcessVal and strips its brackets. It writes "2" to
	 * force_fast_charge before writing that value into the matching *_charge_level file (valuefile
	 * itself in the bracket layout). ProcessVal must be below
	 * the entry count, otherwise the array index throws.
	 */
	String applyLevel(String valuefile, int ProcessVal) {
		String Valuses = rootShell.Cat(valuefile);
		String[] SValues = Valuses.split("\\s+");
		String Chargevalue = SValues[ProcessVal].replace("[", "").replace("]",
				"");
		rootShell.sEcho("2", "/sys/kernel/fast_charge/force_fast_charge");
		// Example: ".../usb_levels" becomes ".../usb_charge_level"; a path without "_levels" is
		// left as it is.
		rootShell.sEcho(Chargevalue, valuefile.replace("_levels", "_charge_level"));
		return Chargevalue;
	}

	/**
	 * Sets the bar range from the entry count and puts the thumb on the first entry containing
	 * "[", returning it without brackets. Example: "500 [900] 1200" gives max 2, progress 1 and
	 * "900". If no entry is bracketed, it returns "" and leaves progress as it was.
	 */
	String readActiveLevel(SeekBar mySeeker, String valuefile) {
		String Valuses = rootShell.Cat(valuefile);
		String[] SValues = Valuses.split("\\s+");
		mySeeker.setMax(SValues.length - 1);

		for (int i = 0; i < SValues.length; i++) {
			if (SValues[i].contains("[")) {
				mySeeker.setProgress(i);
				return SValues[i].replace("[", "").replace("]", "");
			}
		}
		return "";
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Progress is an index into the entry list loaded in onResume, so the file must still hold
		// at least that many entries.
		int mVal = seekBar.getProgress();
		String val;
		// Makes the same layout check as onResume, so the file chosen here matches the one the bar
		// was filled from.
		if (rootShell
				.FileExists("/sys/kernel/fast_charge/usb_levels") == true) {
			if (seekBar == seekACCharge) {
				val = applyLevel("/sys/kernel/fast_charge/ac_levels", mVal);
				setText("AC", txACcharge, val);
			} else if (seekBar == seekUSBCharge) {
				val = applyLevel("/sys/kernel/fast_charge/usb_levels", mVal);
				setText("USB", txUSBcharge, val);
			}
		} else {
			if (seekBar == seekACCharge) {
				val = applyLevel("/sys/kernel/fast_charge/ac_charge_level",
						mVal);
				setText("AC", txACcharge, val);
			} else if (seekBar == seekUSBCharge) {
				val = applyLevel("/sys/kernel/fast_charge/usb_charge_level",
						mVal);
				setText("USB", txUSBcharge, val);

			}

		}
	}

}
