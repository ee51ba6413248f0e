/*
 * Handles the app's device-administrator right. `isActive` asks the `DevicePolicyManager` whether
 * the `DeviceAdmin` receiver is active. `open` shows a confirmation dialog whose positive button
 * sends the user to the system screen that grants the right. The component name and policy manager
 * are built anew from the given context on each call.
 */
package com.renneza.guardproject.utility.admin;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.renneza.guardproject.R;
import com.renneza.guardproject.utility.CustomDialog;

public class Admin {
    /**
     * The calling activity's `onActivityResult` receives this code when the system grant screen
     * closes.
     */
    public static final int REQUEST_CODE = 20;

    public static boolean isActive(Context context) {
        return getPolicyManager(context).isAdminActive(getAdmin(context));
    }

    /**
     * The context must be an `Activity`, because the positive button casts it to start the system
     * screen for a result.
     */
    public static void open(final Context context) {
        CustomDialog mDialog = new CustomDialog(context);
        mDialog.setTitle(R.string.app_name)
                .setMessage(context.getString(R.string.main_adminNeeded))
                .setPositiveButton(R.string.permit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, getAdmin(context));
                        // The same text as the dialog message is shown as the explanation on the
                        // system grant screen.
                        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, context.getString(R.string.main_adminNeeded));
                        ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Names the `DeviceAdmin` receiver in this app's package; the system checks and grants the
     * right against this component.
     */
    public static ComponentName getAdmin(Context context) {
        return new ComponentName(context, DeviceAdmin.class);
    }

    public static DevicePolicyManager getPolicyManager(Context context) {
        DevicePolicyManager mPolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (mPolicyManager == null) {
            mPolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        }
        return mPolicyManager;
    }
}
