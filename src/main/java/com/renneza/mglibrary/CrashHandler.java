/*
 * Wraps the uncaught-exception handler so that, when the app crashes, the RunningService
 * notification is removed first. The crash is then passed on to the handler that was the default
 * when this object was built.
 */
package com.renneza.mglibrary;

import android.app.NotificationManager;
import android.content.Context;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultUEH;
    private NotificationManager notificationManager;

    public CrashHandler(Context context) {
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void uncaughtException(Thread t, Throwable e) {
        if (notificationManager != null) {
            try {
                notificationManager.cancel(RunningService.SERVICE_ID);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
        // Clearing the manager means a repeated call skips the cancel and goes straight to the
        // previous handler.
        notificationManager = null;
        defaultUEH.uncaughtException(t, e);
    }
}
