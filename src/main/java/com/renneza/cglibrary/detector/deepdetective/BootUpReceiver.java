package com.renneza.cglibrary.detector.deepdetective;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.renneza.cameraguardproject.TinyDB;
import com.renneza.cglibrary.WidgetNotification;
import com.renneza.cglibrary.screen.start.PermissionCheck;

public class BootUpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            final TinyDB tinyDB = new TinyDB(context.getApplicationContext());
            if (PermissionCheck.hasPro(context) && (!tinyDB.getBoolean("firstLaunch", true)) && tinyDB.getBoolean("autorun_boot", true)) {
                tinyDB.putBoolean("micDisabled", true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(new Intent(context, WidgetNotification.class));
                } else {
                    context.startService(new Intent(context, WidgetNotification.class));
                }
            }

            if (!tinyDB.getBoolean("firstLaunch", true))
                WidgetNotification.createJob(context);
        }
    }
}
