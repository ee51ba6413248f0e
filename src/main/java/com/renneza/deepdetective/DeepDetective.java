package com.renneza.deepdetective;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.DateUtils;

import com.renneza.deepdetective.scan.Scan;
import com.renneza.deepdetective.scan.signature.Signature;
import com.renneza.deepdetective.scan.signature.Spyware;

import java.util.Arrays;
import java.util.Calendar;

public class DeepDetective extends Listener {
    private Context context;
    private PackageManager packageManager;
    private BroadcastReceiver receiverPackageChanged;
    private BroadcastReceiver receiverSignatureUpdate;

    /*
     * Call this method every time from your newest lifecycle event (onDestroy(), ...).
     * It resets everything for you and ensures that you won't run into any memory leaks.
     */
    public void release() {
        unregisterUpdates();
        unregisterNewPackages();
    }

    public DeepDetective(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
    }

    /*
     * Same as {@link #registerUpdates(int[], SignatureResult)} with every hour of the day
     * @param listener {@link #registerUpdates(int[], SignatureResult)}
     */
    public void registerUpdates(final SignatureResult listener) {
        registerUpdates(new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23}, listener);
    }

    /*
     * @param hoursOfDay needs to be a array of ints containing (each once) the time in hours from
     *                   0 to 23 - this is so that you can define a custom interval at which hours
     *                   DeepDetective updates its signatures.
     *                   e.g.: {1, 9, 21} would update at 1am, 9am and 9pm
     * @param listener when the signature update is completed this listener gets called
     */
    public void registerUpdates(final int[] hoursOfDay, final SignatureResult listener) {
        if (hoursOfDay == null)
            throw new NullPointerException("hoursOfDay can't be null");
        if (hoursOfDay.length == 0 || hoursOfDay.length > 24)
            throw new IllegalArgumentException("length of array needs to be between 1-24");
        // Sorting in place reorders the caller's array. It puts the minimum first and the maximum
        // last, and lets createJob scan in ascending order. Duplicates are not rejected.
        Arrays.sort(hoursOfDay);
        if (hoursOfDay[0] < 0 || hoursOfDay[hoursOfDay.length - 1] > 23)
            throw new IllegalArgumentException("range between 0-23 hours only allowed");

        // Only one update receiver is kept, so a second call replaces the first one's schedule and
        // listener.
        if (receiverSignatureUpdate != null) unregisterUpdates();
        receiverSignatureUpdate = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                Signature.update(context, new SignatureResult() {
                    @Override
                    public void onSuccessResponse(String response, boolean fileSignature) {
                        // The next alarm is scheduled whether the update succeeds or fails,
                        // because each alarm fires only once.
                        if (listener != null) listener.onSuccessResponse(response, fileSignature);
                        createJob(hoursOfDay);
                    }

                    @Override
                    public void onErrorResponse(Signature.ErrorType type, String error) {
                        if (listener != null) listener.onErrorResponse(type, error);
                        createJob(hoursOfDay);
                    }
                });
            }
        };
        try {
            // The action is prefixed with this app's package name so the broadcast name is
            // specific to the app.
            context.registerReceiver(receiverSignatureUpdate, new IntentFilter(context.getPackageName() + "_deepdetective_signature_update"));
            createJob(hoursOfDay);
        } catch (Exception ignore) {
            unregisterUpdates();
            // The receiver was not registered, so unregistering fails; the field is cleared here.
            receiverSignatureUpdate = null;
        }
    }

    /*
     * Internal method which creates an AlarmManager Job which reminds you (with {@link #registerUpdates(SignatureResult)}) to update the signatures.
     * @param hoursOfDay needs to be a array of ints containing (each once) the time in hours from
     *                   0 to 23 - this is so that you can define a custom interval at which hours
     *                   DeepDetective updates its signatures.
     *                   e.g.: {1, 9, 21} would update at 1am, 9am and 9pm
     */
    private void createJob(int[] hoursOfDay) {
        try {
            // Request code 0 and the same action give a matching PendingIntent each time, so
            // scheduling again replaces the pending alarm instead of adding another.
            PendingIntent mAlarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context.getPackageName() + "_deepdetective_signature_update"), 0);
            AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(System.currentTimeMillis());
            int currentHour = now.get(Calendar.HOUR_OF_DAY);
            boolean foundHour = false;
            for (int hour : hoursOfDay) {
                // The comparison is strict, so the current hour is skipped. With {1, 9, 21}, at
                // 09:30 the next alarm is 21:00; at 22:10 no hour matches, so it moves to 01:00
                // the next day.
                if (currentHour < hour) {
                    now.set(Calendar.HOUR_OF_DAY, hour);
                    foundHour = true;
                    break;
                }
            }
            if (!foundHour) {
                now.add(Calendar.DAY_OF_MONTH, 1);
                now.set(Calendar.HOUR_OF_DAY, hoursOfDay[0]);
            }

            Calendar alarmTime = Calendar.getInstance();
            // Minutes and seconds are zeroed. The milliseconds field keeps the value from
            // getInstance(), so the alarm can land up to a second past the hour.
            alarmTime.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), 0, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23 this alarm may also fire while the device is idle in Doze.
                mAlarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), mAlarmIntent);
            } else {
                mAlarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), mAlarmIntent);
            }
        } catch (Exception ignore) {

        }
    }

    public void unregisterUpdates() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered.
        // The field is cleared only when unregistering succeeds.
        try {
            context.unregisterReceiver(receiverSignatureUpdate);
            receiverSignatureUpdate = null;
        } catch (IllegalArgumentException ignore) {
        }
    }

    /*
     * You can register a listener which will be called if the user is installing/uninstalling a app.
     * These events will be returned (as callbacks inside {@link PackageChanged}):
     * - will return when the user installed a new app and it is a spyware (detectedNewSpyware)
     * - will return when the user installed a new app for the first time today (detectedNewPackage)
     * - will return when the user uninstalled a app (packageRemoved)
     * @param listener will be called if the user is installing/uninstalling a app (PackageChanged)
     */
    public void registerPackageChanges(PackageChanged listener) {
        // Only one package receiver is kept; registering again replaces the previous listener.
        if (receiverPackageChanged != null) unregisterNewPackages();
        receiverPackageChanged = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() == null || intent.getData() == null) {
                    return;
                }
                String action = intent.getAction();
                // During an app update the system sends REMOVED and ADDED with EXTRA_REPLACING
                // set. Skipping those keeps updates from being reported as an uninstall and an
                // install.
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    // Updates of already installed packages are ignored
                    return;
                }

                // Data has the form "package:<name>", so the scheme-specific part is the package
                // name.
                String packageName = intent.getData().getEncodedSchemeSpecificPart();
                if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                    // Package installed
                    Spyware spyware = Scan.app(context, packageName, false);
                    if (listener != null) {
                        if (spyware != null)
                            listener.detectedNewSpyware(spyware);
                        try {
                            // Only apps whose first install time falls on today's date are
                            // reported as new. If the package is already gone, nothing is
                            // reported.
                            if (DateUtils.isToday(packageManager.getPackageInfo(packageName, 0).firstInstallTime))
                                listener.detectedNewPackage(packageName);
                        } catch (PackageManager.NameNotFoundException ignored) {
                        }
                    }
                } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    // Package uninstalled
                    if (listener != null) listener.packageRemoved(packageName);
                }
            }
        };

        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        try {
            context.registerReceiver(receiverPackageChanged, filter);
        } catch (Exception ignore) {
            unregisterNewPackages();
            receiverPackageChanged = null;
        }
    }

    private void unregisterNewPackages() {
        try {
            context.unregisterReceiver(receiverPackageChanged);
            receiverPackageChanged = null;
        } catch (IllegalArgumentException ignore) {
        }
    }
}
