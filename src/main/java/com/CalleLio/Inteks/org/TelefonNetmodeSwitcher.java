/*
 * Sends a network-mode change broadcast only once the phone is neither in a call nor moving data.
 * switchNetwork stores the requested mode and, if no switch is pending, schedules a timer task
 * that runs every 2 seconds. Each run checks call and data activity. When both are idle, it
 * broadcasts the most recently stored mode, clears the pending flag and cancels itself. Both sides
 * lock the same instance, so calls made before the broadcast only overwrite the mode and never
 * stack extra tasks.
 */
package com.CalleLio.Inteks.org;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Timer;
import java.util.TimerTask;

public class TelefonNetmodeSwitcher
{
	/**
	 * Shared instance handed out by GetThis.
	 */
	private static TelefonNetmodeSwitcher myThis;
	/**
	 * The first call builds the instance from its context; later calls return that same instance
	 * and do not use their argument.
	 */
	public static TelefonNetmodeSwitcher GetThis(Context context)
	{
		if(myThis == null)
			myThis = new TelefonNetmodeSwitcher(context);
		return myThis;
	}

	Context context;
	TelephonyManager telephonyManager;

	public TelefonNetmodeSwitcher(Context context)
	{
		super();
		this.context = context;
		this.telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
		timer = new Timer();
	}

	Timer timer;
	/**
	 * Latest requested mode; each switchNetwork call overwrites it, so only the last one is
	 * broadcast.
	 */
	int networkMode;
	/**
	 * True from scheduling until the task broadcasts.
	 */
	boolean switchPending;

	public synchronized void switchNetwork(int networkMode)
	{
		this.networkMode = networkMode;
		if (!this.switchPending)
		{
			// retries until the phone is idle, then the task cancels itself
			this.timer.schedule(new switchNetworkTimer(), 2000, 2000);
			this.switchPending = true;
		}
	}

	class switchNetworkTimer extends TimerTask
	{

		@Override
		public void run()
		{
			int callState = telephonyManager.getCallState();
			boolean inCall = (callState != TelephonyManager.CALL_STATE_IDLE);
			int dataState = telephonyManager.getDataActivity();
			boolean inData = (dataState == TelephonyManager.DATA_ACTIVITY_IN || dataState == TelephonyManager.DATA_ACTIVITY_INOUT
					|| dataState == TelephonyManager.DATA_ACTIVITY_OUT);
			if (!inCall && !inData)
			{
				// in step with switchNetwork, so a mode set meanwhile is sent or scheduled anew
				synchronized (TelefonNetmodeSwitcher.this)
				{
					Intent broadcastnetworkChange = new Intent("com.android.phone.CHANGE_NETWORK_MODE");
					broadcastnetworkChange.putExtra("com.android.phone.NEW_NETWORK_MODE", TelefonNetmodeSwitcher.this.networkMode);
					TelefonNetmodeSwitcher.this.context.sendBroadcast(broadcastnetworkChange);
					TelefonNetmodeSwitcher.this.switchPending = false;
					this.cancel();
				}
			}
		}

	}

	/**
	 * Mode values meant for switchNetwork, sent as the NEW_NETWORK_MODE extra.
	 */
	public static int _2G = 1;
	public static int _3G = 2;
	public static int _2G3G = 0;
}
