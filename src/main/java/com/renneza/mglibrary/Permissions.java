/*
 * Checks runtime permissions and asks for microphone access through a confirmation dialog.
 */
package com.renneza.mglibrary;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class Permissions {

	/**
	 * Request code passed to requestPermissions; the activity's onRequestPermissionsResult
	 * receives it to tell this request apart.
	 */
	public static final int MY_PERMISSIONS_REQUEST = 93728;

	/**
	 * True only when the permission is currently granted.
	 */
	public static boolean contain(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static void openPermissionDialog(final Context context) {
		new AlertDialog.Builder(context)
				.setMessage(context.getResources().getString(R.string.need_permissions2))
				.setPositiveButton(R.string.permit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Runtime requests exist only from Android 6, so on older versions the
						// button does nothing; context must be an Activity, or the cast throws.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
							((Activity) context).requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST);
					}
				})
				.setNegativeButton(R.string.deny, null)
				.show();
	}
}
