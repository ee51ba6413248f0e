/*
 * Restores the saved language and protection state when the device finishes booting. Beyond the
 * language and the widget flag, nothing happens unless the user has one of the paid options and
 * has launched the app before.
 */
package com.renneza.mglibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootUpReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            //Restore protection state after boot
            TinyDB data = new TinyDB(context.getApplicationContext());

            //Language
            Language.load(context, data.getString("language", "en"));

            // Resets the stored widget flag to false on every boot, so the value from before the
            // restart is not carried over.
            data.putBoolean("currently_widget_running", false);

            if (MyApplication.isPro(context) || MyApplication.boughtPacket2(context)) {
                if (!data.getBoolean("firstLaunch", true)) {
                    // An unset autorun_boot counts as true. The same value is stored as
                    // enable_deepdetective and passed as the first argument to Protection.protect.
                    boolean autoruns = data.getBoolean("autorun_boot", true);
                    data.putBoolean("enable_deepdetective", autoruns);

                    if (autoruns) {
                        Protection.protect(context, true, false);
                    } else {
                        Protection.protect(context, false, false);
                    }
                }
            }
        }
    }
}
