/*
 * Starts BackgroundService with a BootComplete marker extra for every broadcast it receives,
 * without checking the intent's action.
 */
package com.CalleLio.Inteks.org;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyBootCompleteReciver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, BackgroundService.class);
        service.putExtra("com.CalleLio.Inteks.org.BootComplete", "BootComplete");
        context.startService(service);
    }
}
