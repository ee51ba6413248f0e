/*
 * Asks the user to make this app a device administrator and checks whether it already is one. open
 * shows an explanation dialog, and only its OK button starts the system's add-device-admin screen,
 * naming the DeviceAdmin receiver as the component. The outcome comes back to the calling
 * activity's onActivityResult under REQUEST_CODE.
 */
package com.renneza.mglibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

public class Admin {
    public static final int REQUEST_CODE = 231422;

    /**
     * The context must be an Activity, because the OK handler casts it in order to start the
     * system screen for a result.
     */
    public static void open(Context context) {
        new AlertDialog.Builder(context).setMessage(context.getResources().getString(R.string.device_description))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, getAdmin(context));
                        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, context.getResources().getString(R.string.device_description));
                        ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    public static ComponentName getAdmin(Context context) {
        return new ComponentName(context, DeviceAdmin.class);
    }

    public static DevicePolicyManager getPolicyManager(Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * True once the user has granted administrator rights to the DeviceAdmin component returned by
     * getAdmin.
     */
    public static boolean isActive(Context context) {
        return getPolicyManager(context).isAdminActive(getAdmin(context));
    }
}
