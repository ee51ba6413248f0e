package com.renneza.guardproject.protection;

import android.os.Handler;
import android.os.Looper;

/**
 * One timer that brings protection back after it was turned off: start arms it (a running one is
 * replaced), stop cancels it, and the listener is called on the main thread when it runs out.
 */
public class AutoProtection {

    public interface Listener {
        void onRestart();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;

    private final Runnable restart = new Runnable() {
        @Override
        public void run() {
            if (listener != null)
                listener.onRestart();
        }
    };

    public void fire(Listener listener) {
        this.listener = listener;
    }

    public void start(long milliseconds) {
        stop();
        handler.postDelayed(restart, milliseconds);
    }

    public void stop() {
        handler.removeCallbacks(restart);
    }
}
