/*
 * Cancels the notification with id 1 once, five seconds after an instance is built, using a Timer
 * whose single task then cancels the timer itself.
 */
package com.CalleLio.Inteks.org;

import android.app.NotificationManager;
import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

public class BatteryNotifyRemover {
    Context context;

    public BatteryNotifyRemover(Context context) {
        this.context = context;
        timer = new Timer();
        timer.schedule(new RemindTask(), 5*1000);
    }

    Timer timer;
    class RemindTask extends TimerTask {
        @Override
        public void run() {
        	NotificationManager notificationManager = (NotificationManager) context
    				.getSystemService(Context.NOTIFICATION_SERVICE);
        	notificationManager.cancel(1);
        	// Ends the timer after its one run; nothing else is scheduled on it.
        	timer.cancel();
        }
    }
}
