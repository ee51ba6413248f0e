/*
 * Receives a broadcast that cancels the notification named by the "ID" extra (0 when absent), then
 * passes the "Package" extra to Statistics.addIgnoreAlways, in that order.
 */
package com.renneza.mglibrary.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renneza.mglibrary.NotificationCenter;
import com.renneza.mglibrary.Statistics;

public class IgnoreAlways extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationCenter.cancelNotification(context, intent.getIntExtra("ID", 0));
        Statistics.addIgnoreAlways(context, intent.getStringExtra("Package"));
    }
}
