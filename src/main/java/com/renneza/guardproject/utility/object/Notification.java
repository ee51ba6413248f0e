/*
 * Maps four notification levels to two values each, a NotificationCompat priority and a
 * NotificationManager importance, and clears every notification the app is showing. Each constant
 * only carries its pair of constants, so a caller picks the getter that fits the running API
 * level.
 */
package com.renneza.guardproject.utility.object;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * Notification levels of the app: each gives the priority used below API 24 (NotificationCompat)
 * and the channel importance used from API 24 on (NotificationManager).
 */
public class Notification {
    public enum Priority {
        LOW(NotificationCompat.PRIORITY_LOW, NotificationManager.IMPORTANCE_LOW),
        DEFAULT(NotificationCompat.PRIORITY_DEFAULT, NotificationManager.IMPORTANCE_DEFAULT),
        HIGH(NotificationCompat.PRIORITY_HIGH, NotificationManager.IMPORTANCE_HIGH),
        MAX(NotificationCompat.PRIORITY_MAX, NotificationManager.IMPORTANCE_MAX);

        /**
         * NotificationCompat.PRIORITY_* value of this level.
         */
        private final int below24;
        /**
         * NotificationManager.IMPORTANCE_* value of this level.
         */
        private final int aboveAnd24;

        Priority(int below24, int aboveAnd24) {
            this.below24 = below24;
            this.aboveAnd24 = aboveAnd24;
        }

        public int getBelow24() {
            return below24;
        }

        public int getAboveAnd24() {
            return aboveAnd24;
        }
    }

    public static void cancelAll(Context context) {
        // getSystemService may return null, and in that case cancelAll does nothing instead of
        // throwing.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.cancelAll();
    }
}
