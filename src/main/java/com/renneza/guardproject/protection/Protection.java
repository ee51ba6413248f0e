package com.renneza.guardproject.protection;

import android.content.Context;

import com.renneza.guardproject.R;
import com.renneza.guardproject.TinyDB;
import com.renneza.guardproject.activity.Settings;
import com.renneza.guardproject.utility.Logfile;
import com.renneza.guardproject.utility.admin.Admin;

/**
 * Keeps the edition's stored protection flag (Settings.getSaveKeyProtection). In the camera
 * edition it turns the camera off or on through the device admin, and keeps the flag in line with
 * whether the camera really is disabled.
 */
public class Protection {

    private final Context context;

    public Protection(Context context) {
        this.context = context;
    }

    // Disable or enable the camera through the device admin
    private static void start(Context context) {
        if (!isRunning(context))
            Admin.getPolicyManager(context).setCameraDisabled(Admin.getAdmin(context), true);
    }

    private static void stop(Context context) {
        if (isRunning(context))
            Admin.getPolicyManager(context).setCameraDisabled(Admin.getAdmin(context), false);
    }

    /**
     * With anonymously set, a switch that works changes neither the flag nor the log. A switch
     * that fails is still written down.
     *
     * @return true if the camera is in the asked state afterwards
     */
    public boolean protect(boolean protect, boolean anonymously) {
        TinyDB tinyDB = new TinyDB(context);

        // Without an active admin the policy cannot be set; the check below then finds the camera
        // enabled.
        try {
            if (protect) {
                start(context);
            } else {
                stop(context);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        if (protect) {
            if (isRunning(context)) {
                if (!anonymously)
                    tinyDB.putBoolean(Settings.getSaveKeyProtection(context), protect);
                return true;
            } else {
                // Protection was asked for but the camera is not disabled, so the flag is reset
                // to false and the failure is logged.
                Logfile.write(context, context.getResources().getString(R.string.change_impossible));
                tinyDB.putBoolean(Settings.getSaveKeyProtection(context), false);
                return false;
            }
        } else {
            if (!isRunning(context)) {
                if (!anonymously)
                    tinyDB.putBoolean(Settings.getSaveKeyProtection(context), protect);
                return true;
            } else {
                // The camera is still disabled after a stop, so the flag stays true.
                Logfile.write(context, context.getResources().getString(R.string.change_impossible));
                tinyDB.putBoolean(Settings.getSaveKeyProtection(context), true);
                return false;
            }
        }
    }

    public boolean isEnabled() {
        return isEnabled(context);
    }

    /**
     * This reads the stored flag, not the protection state, so it stays true while protection is
     * paused anonymously (whitelisted app, screen off).
     */
    public static boolean isEnabled(Context context) {
        return new TinyDB(context).getBoolean(Settings.getSaveKeyProtection(context), false);
    }

    /**
     * Whether this app's device admin holds the camera disabled.
     */
    public static boolean isRunning(Context context) {
        return Admin.isActive(context) && Admin.getPolicyManager(context).getCameraDisabled(Admin.getAdmin(context));
    }
}
