/*
 * Receives the system callbacks for when the app's device-administrator right is granted or
 * removed. Each change is written to the log file. On removal, a toggle-protection broadcast is
 * also sent when `isCG` holds for the context.
 */
package com.renneza.guardproject.utility.admin;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.renneza.guardproject.R;
import com.renneza.guardproject.utility.Logfile;
import com.renneza.guardproject.utility.ThisAppCompatActivity;
import com.renneza.guardproject.utility.Utility;

public class DeviceAdmin extends DeviceAdminReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        Logfile.write(context, context.getString(R.string.log_admin_added));
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        Logfile.write(context, context.getString(R.string.log_admin_removed));

        if (ThisAppCompatActivity.isCG(context)) {
            // The broadcast action string is built by `Utility.IntentFilter.toggleProtection` for
            // this context.
            context.sendBroadcast(new Intent(Utility.IntentFilter.toggleProtection(context)));
        }
    }
}
