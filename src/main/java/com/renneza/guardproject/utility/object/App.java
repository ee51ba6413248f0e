/*
 * Holds one installed app for display in a list: package name, label, icon, and two flags,
 * `whitelisted` and `recommended`. Only `whitelisted` can change after construction. One
 * constructor looks the label and icon up from the system; the other takes them ready-made.
 */
package com.renneza.guardproject.utility.object;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import com.renneza.guardproject.utility.Utility;

public class App {
    private final String pkgName;
    private final String appName;
    private final Drawable drawable;
    private boolean whitelisted;
    private boolean recommended;

    public App(Context context, ApplicationInfo packageInfo, boolean whitelisted, boolean recommended) {
        this.pkgName = packageInfo.packageName;
        // The label is resolved by `Utility.getAppName` from the package name. The icon comes from
        // the package manager for the given `ApplicationInfo`.
        this.appName = Utility.getAppName(context, packageInfo.packageName);
        this.drawable = context.getPackageManager().getApplicationIcon(packageInfo);
        this.whitelisted = whitelisted;
        this.recommended = recommended;
    }

    /**
     * Nothing is looked up here; the values are stored as given, for callers that already hold a
     * label and icon.
     */
    public App(String label, String packageName, Drawable icon, boolean whitelisted, boolean recommended) {
        this.appName = label;
        this.drawable = icon;
        this.whitelisted = whitelisted;
        this.recommended = recommended;
        this.pkgName = packageName;
    }

    public boolean isWhitelisted() {
        return whitelisted;
    }

    public boolean isRecommended() {
        return recommended;
    }

    /**
     * The only flag that can change after construction, e.g. when the user toggles the app in a
     * list.
     */
    public void setWhitelisted(boolean whitelisted) {
        this.whitelisted = whitelisted;
    }

    public String getLabel() {
        return appName;
    }

    public String getPackageName() {
        return pkgName;
    }

    public Drawable getIcon() {
        return drawable;
    }
}
