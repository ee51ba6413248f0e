/*
 * Reacts to a newly installed app that can use the microphone. It posts a notice that names the
 * app, then records the install in Statistics and in the Logfile.
 */
package com.renneza.mglibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.renneza.mglibrary.intelligence.DeepDetectiveService;

import java.util.Date;

public class PackageAddedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Acts only on installs (not on updates, which carry EXTRA_REPLACING), only for pro or
        // packet 1, and only when the detector is switched on (it is off by default).
        if (Intent.ACTION_PACKAGE_ADDED.equals(action) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) && (MyApplication.isPro(context) || MyApplication.boughtPacket1(context)) && new TinyDB(context.getApplicationContext()).getBoolean("enable_deepdetective", false)) {
            Uri data = intent.getData();
            // The data URI has the form package:<name>, so its scheme-specific part is the package
            // name.
            String Package = data.getEncodedSchemeSpecificPart();
            // Installs without microphone permission are ignored.
            if (DeepDetectiveService.hasMicrophonePermission(context, Package)) {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = null;
                try {
                    // If the package cannot be found, applicationInfo stays null and the label
                    // falls back to R.string.unknown_process.
                    applicationInfo = packageManager.getApplicationInfo(Package, PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                String appName = applicationInfo != null ? (String) packageManager.getApplicationLabel(applicationInfo) : context.getResources().getString(R.string.unknown_process);
                NotificationCenter.simpleNotification(context, context.getResources().getString(R.string.deep_detective), context.getResources().getString(R.string.new_app) + " " + appName + ".");
                // Records the detection in Statistics, then takes the statistic for the current
                // date, puts the package at index 0 of its new-app list so the newest detection
                // comes first, and stores it back with update.
                Statistics.addCount(context);
                Statistics.protocollApp(context, Package);
                Statistics.Statistic statistic = Statistics.getStatistic(context, new Date());
                statistic.newDetectedApps.add(0, Package);
                Statistics.update(context, statistic);
                Logfile.write(context.getApplicationContext(), context.getResources().getString(R.string.new_app) + " " + appName);
            }
        }
    }
}
