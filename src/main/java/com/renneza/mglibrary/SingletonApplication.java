/*
 * Installs a CrashHandler on the creating thread at startup and keeps a public isInBackground
 * flag, initially false.
 */
package com.renneza.mglibrary;

import android.app.Application;

public class SingletonApplication extends Application {
    public boolean isInBackground = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Thread.currentThread().setUncaughtExceptionHandler(new CrashHandler(this));
    }
}
