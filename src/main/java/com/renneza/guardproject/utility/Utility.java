/*
 * Gathers static helpers that an Android app calls from its screens and services. They cover theme
 * attribute lookups, date formatting, package-manager queries for installed, system, launcher,
 * camera and dialer apps, and permission checks on a chosen package. Nested classes group
 * broadcast action names built from the app's own package name, a per-package permission reader,
 * view animations, a device report, and toolbar and over-scroll setup. The static methods keep no
 * state between calls; only AppPermission holds data per instance. Many lookups catch the lookup
 * exception and return a fallback such as false, the package name or an empty string.
 */
package com.renneza.guardproject.utility;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.renneza.guardproject.R;
import com.renneza.guardproject.utility.adapter.NestedScrollViewOverScrollDecorAdapter;
import com.renneza.guardproject.utility.language.Language;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import me.everything.android.ui.overscroll.IOverScrollDecor;
import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator;

/**
 * All members are static, and each nested class groups helpers for one concern.
 */
public class Utility {
    /**
     * True on API 21 and above; AppPermission.hasUsageStats uses it to report access as granted on
     * older systems.
     */
    public static boolean postLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Masks uiMode down to its night bits, so only an explicit night setting counts; both "not
     * night" and "undefined" return false.
     */
    public static boolean isNightMode(Context context) {
        return (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * The navigation bar color can only be set from API 21 on; on older systems, or if the lookup
     * or window call throws, the bar keeps its color and the exception is dropped.
     */
    public static void colorNavigationBar(Activity activity, int attr) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                activity.getWindow().setNavigationBarColor(Utility.getColorAttribute(activity, attr));
        } catch (Exception ignored) {
        }
    }

    /**
     * Resolves the theme attribute with reference resolving on, so an attribute that points at a
     * color resource yields the final ARGB int in data. The boolean result of resolveAttribute is
     * not checked, so an unresolved attribute returns whatever data the fresh TypedValue holds.
     */
    public static int getColorAttribute(Context context, int attribute) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attribute, typedValue, true);
        return typedValue.data;
    }

    /**
     * Same lookup as getColorAttribute, but getFloat reinterprets the raw data bits as a float, so
     * the attribute must hold a float value for the result to mean anything.
     */
    public static float getFloatAttribute(Context context, int attribute) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attribute, typedValue, true);
        return typedValue.getFloat();
    }

    /**
     * Checks if the user has any kind of LuckyPatcher or similar installed, so there is a big chance, that the user used cheating tools in the device
     * = true -> LuckyPatcher installed
     */
    public static boolean hasLuckyPatcher(Context context) {
        // Short-circuits on the first listed package found; any single installed package from the
        // list is enough to return true.
        PackageManager packageManager = context.getPackageManager();
        return isPackageInstalled("com.dimonvideo.luckypatcher", packageManager)
                || isPackageInstalled("com.chelpus.lackypatch", packageManager)
                || isPackageInstalled("com.android.vending.billing.InAppBillingService.LACK", packageManager)
                || isPackageInstalled("com.android.vending.billing.InAppBillingService.COIN", packageManager)
                || isPackageInstalled("com.luckypatchers.luckypatcherinstaller", packageManager)
                || isPackageInstalled("ru.aaaaaaad.installer", packageManager);
    }

    /**
     * Formats epoch milliseconds with the in-app locale from Language rather than the system
     * default, so weekday and month names follow the app's language; the result is weekday, day,
     * short month, four-digit year, then the time.
     */
    @SuppressLint("SimpleDateFormat")
    public static String dateToString(Context context, long time) {
        boolean is24Hour = DateFormat.is24HourFormat(context);
        // The pattern switches between HH (00-23) and hh (01-12) to match the device's 24-hour
        // setting. The 12-hour pattern ends with the AM/PM marker.
        return new SimpleDateFormat(("EEE, d MMM yyyy " + (is24Hour ? "HH:mm" : "hh:mm a")),
                Language.getLocale(context)).format(new Date(time));
    }

    /**
     * Same date part as dateToString but with no time, so the device's 24-hour setting is not
     * consulted.
     */
    @SuppressLint("SimpleDateFormat")
    public static String dateToStringSimple(Context context, long time) {
        return new SimpleDateFormat("EEE, d MMM yyyy",
                Language.getLocale(context)).format(new Date(time));
    }

    /**
     * Falls back to the raw package name when the package is not found, so callers still get a
     * string they can display.
     */
    public static String getAppName(Context context, String packageName) {
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            return context.getPackageManager().getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    /**
     * The NameNotFoundException thrown by getPackageInfo is the "not installed" signal; flags 0
     * loads no extra package data.
     */
    public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Collects the package of every activity that answers the home intent, which are the installed
     * launchers.
     */
    public static List<String> getLauncherPackageNames(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> launchers = packageManager.queryIntentActivities(intent, 0);

        List<String> list = new ArrayList<>();

        if (launchers != null) {
            for (ResolveInfo launcher : launchers) {
                String packageName = launcher.activityInfo.packageName;
                // The settings package is left out of the result, and the contains check keeps one
                // entry per package when a package exposes several home activities.
                if (!packageName.equals("com.android.settings") &&
                        !list.contains(packageName))
                    list.add(packageName);
            }
        }

        return list;
    }

    /**
     * Tries to find the standard camera app, usually default camera apps are system apps, so we search for those apps first
     * If no app was found there, we check via the package name of the device manufacturer
     */
    public static String getStandardCameraPackageName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);

        // Among apps that handle the image-capture intent, the first one flagged as a system app
        // wins, in the order queryIntentActivities returns them.
        if (!resolveInfoList.isEmpty()) {
            for (ResolveInfo resolveInfo : resolveInfoList) {
                try {
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(resolveInfo.activityInfo.packageName, 0);
                    // Only FLAG_SYSTEM is tested here, unlike isSystemApp, which also accepts
                    // FLAG_UPDATED_SYSTEM_APP.
                    boolean systemApp = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                    if (systemApp)
                        return resolveInfo.activityInfo.packageName;
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
        }

        // Reached only when no system handler was found. The lowercased manufacturer name picks a
        // fixed package, and unknown manufacturers get the generic one. The returned package is
        // not checked to be installed.
        switch (Build.MANUFACTURER.toLowerCase()) {
            case "samsung":
                return "com.sec.android.app.camera";
            case "huawei":
                return "com.huawei.camera";
            case "lge":
                return "com.lge.camera";
            case "sony":
                return "com.sonyericsson.android.camera";
            case "blackberry":
                return "com.blackberry.camera";
            case "google":
                return "com.google.android.GoogleCamera";
            case "lenovo":
                return "com.lenovo.scg";
            case "oneplus":
                return "com.oneplus.camera";
            default:
                return "com.android.camera";
        }
    }

    /**
     * Gets the app used as phone dialer, falls back to "com.android.phone" if none was found
     */
    public static String getStandardDialApp(Context context) {
        try {
            final Intent dial = new Intent(Intent.ACTION_DIAL, null);
            dial.addCategory(Intent.CATEGORY_DEFAULT);
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(dial, 0);
            // Takes the first activity that resolves the dial intent; an empty result makes get(0)
            // throw IndexOutOfBoundsException, which selects the fallback package.
            ResolveInfo resolveInfo = resolveInfoList.get(0);
            return resolveInfo.activityInfo.packageName;
        } catch (IndexOutOfBoundsException e) {
            return "com.android.phone";
        }
    }

    /**
     * @return true, if the app is a system app or an updated system app
     */
    public static boolean isSystemApp(ApplicationInfo applicationInfo) {
        // A null info counts as not a system app; either of the two flag bits being set is enough
        // for true.
        return applicationInfo != null
                && (applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }

    /**
     * Any failure, including a package that is not installed, yields false instead of an
     * exception.
     */
    public static boolean isSystemApp(Context context, String packageName) {
        try {
            return isSystemApp(context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Builds broadcast action strings by prefixing the app's package name, which keeps each action
     * unique to this app; a sender and its receiver must use the same method for their actions to
     * match.
     */
    public static class IntentFilter {
        public static String deepDetectiveScan(Context context) {
            return context.getPackageName() + "_deepDetective_scan";
        }

        public static String registerUpdates(Context context) {
            return context.getPackageName() + "_auto_update";
        }

        public static String homeWidget(Context context) {
            return context.getPackageName() + "_widget_home";
        }

        public static String toggleProtection(Context context) {
            return context.getPackageName() + "_toggle_protection";
        }

        public static String notificationWhitelist(Context context) {
            return context.getPackageName() + "_notification_whitelist";
        }

        public static String notificationIgnore(Context context) {
            return context.getPackageName() + "_notification_ignore";
        }

        public static String scanCancel(Context context) {
            return context.getPackageName() + "_scan_cancel";
        }
    }

    /**
     * Holds the PackageInfo of one package and answers manifest and grant questions against it. If
     * the lookup fails, packageInfo stays null and every instance check returns false.
     */
    public static class AppPermission {
        private PackageInfo packageInfo;
        private Context context;
        private PackageManager packageManager;

        /**
         * Class for interaction with permissions of a certain application
         *
         * @param context     To get the PackageManager
         * @param packageName For PackageManager#getPackageInfo()
         */
        public AppPermission(Context context, String packageName) {
            this.context = context;
            this.packageManager = context.getPackageManager();

            try {
                // GET_PERMISSIONS fills requestedPermissions and requestedPermissionsFlags as
                // index-aligned arrays, and check and granted rely on that pairing.
                this.packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            } catch (Exception ignored) {
            }
        }

        /**
         * @param permission The permission to get description
         * @return String with the permission description if we have access to it, empty String if we don't have access to it
         */
        public static String loadDescription(Context context, String permission) {
            // Any failure, such as an unknown permission or a null description that breaks
            // toString, ends in the empty string.
            try {
                final PackageManager packageManager = context.getPackageManager();
                return packageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA).loadDescription(packageManager).toString();
            } catch (Exception ignored) {
            }
            return "";
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public static boolean hasUsageStats(Context context) {
            // Before API 21 there is no app-op for usage stats, so access is reported as granted.
            if (!Utility.postLollipop()) return true;

            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), context.getPackageName());
            // Only MODE_ALLOWED counts; MODE_DEFAULT, which defers to the permission itself,
            // returns false here.
            return mode == AppOpsManager.MODE_ALLOWED;
        }

        /**
         * @param permission The permission to check if it is granted
         * @return true, if permission is manifested and granted
         */
        public boolean granted(String permission) {
            return check(permission, true);
        }


        /**
         * Finds the permission's position in the list and tests the GRANTED bit of the flag at
         * that index, so the list must be in the order of packageInfo.requestedPermissions. For
         * example, with permissions [A, B] and flags [0, GRANTED], asking for B reads index 1 and
         * returns true. Null flags or an index out of range fall through to false.
         */
        public boolean granted(ArrayList<String> permissions, String permission) {
            try {
                return permissions.contains(permission) && (packageInfo.requestedPermissionsFlags[permissions.indexOf(permission)] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
            } catch (Exception ignored) {
            }
            return false;
        }

        /**
         * @param permission The permission to check if it is manifested
         * @return true, if permission is manifested
         */
        public boolean manifest(String permission) {
            return check(permission, false);
        }

        @TargetApi(Build.VERSION_CODES.ECLAIR)
        private boolean check(String permission, boolean checkIfGranted) {
            if (packageInfo != null) {
                // For this app's own package the grant is read from the runtime check instead of
                // the manifest list. Whether a permission is in the manifest is read from the list.
                if (checkIfGranted && packageInfo.packageName.equals(context.getPackageName())) {
                    int granted = context.checkCallingOrSelfPermission(permission);
                    return granted == PackageManager.PERMISSION_GRANTED;
                }
                try {
                    String[] permissions = packageInfo.requestedPermissions;
                    // A package that requests no permissions has a null array, which falls through
                    // to false.
                    if (permissions != null) {
                        if (checkIfGranted) {
                            // The array is copied into a list so that the public granted overload
                            // can look up its index.
                            return granted(new ArrayList<>(Arrays.asList(permissions)), permission);
                        } else return Arrays.asList(permissions).contains(permission);
                    }

                } catch (Exception ignored) {
                }
            }
            return false;
        }
    }

    /**
     * Static view animation helpers; each acts only on the views passed in.
     */
    public static class Anim {
        /**
         * Collapses a view with a nice slide-up animation
         *
         * @param v The concerning view
         */
        public static void collapse(View v) {
            // The height is captured right away, before alpha is cleared and the delay starts, so
            // the view must already be measured; a height of zero gives a zero-length animation.
            final int initialHeight = v.getMeasuredHeight();
            v.setAlpha(0);
            // The view goes transparent at once, then the height shrink starts 150 ms later on a
            // Handler tied to the calling thread's looper, so this must be called from a looper
            // thread such as the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation a = new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            // On the final frame the view is set GONE instead of getting height 0,
                            // so it leaves the layout. Before that the height shrinks linearly;
                            // for example, 300 px at interpolatedTime 0.5 becomes 150 px.
                            if (interpolatedTime == 1) {
                                v.setVisibility(View.GONE);
                            } else {
                                v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                                v.requestLayout();
                            }
                        }

                        @Override
                        public boolean willChangeBounds() {
                            return true;
                        }
                    };

                    // 1dp/ms
                    a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
                    v.startAnimation(a);
                }
            }, 150);
        }

        /**
         * One full turn around the view's centre in 150 ms at constant speed; the caller starts it
         * on a view.
         */
        public static RotateAnimation lockRotation() {
            RotateAnimation rotate = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setInterpolator(new LinearInterpolator());
            rotate.setDuration(150);
            return rotate;
        }

        /**
         * The old background stays as the first layer, so after this call the view holds the
         * TransitionDrawable rather than the new drawable itself; the fade lasts 300 ms.
         */
        public static void transitionDrawable(View view, Drawable drawable) {
            TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                    view.getBackground(),
                    drawable
            });

            // With cross-fade on, the first layer fades out while the second fades in, instead of
            // the second being drawn over a still-opaque first.
            td.setCrossFadeEnabled(true);
            view.setBackground(td);
            td.startTransition(300);
        }

        /**
         * The same cross-fade on an image, with both ends supplied by the caller, over 500 ms.
         */
        public static void transitionImageView(ImageView imageView, Drawable from, Drawable to) {
            TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                    from,
                    to
            });

            td.setCrossFadeEnabled(true);
            imageView.setImageDrawable(td);
            td.startTransition(500);
        }

        public static void textColor(TextView v, int color) {
            // ArgbEvaluator interpolates each colour channel separately, so over 300 ms the text
            // passes through blended colours, starting from its current colour.
            ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), v.getCurrentTextColor(), color);
            colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @SuppressLint("ResourceType")
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    v.setTextColor((int) animator.getAnimatedValue());
                }
            });
            colorAnim.setDuration(300);
            colorAnim.start();
        }

        public static ViewPropertyAnimator show(View v, int duration) {
            // Fades to fully opaque.
            return show(v, duration, 1);
        }

        public static ViewPropertyAnimator show(final View v, int duration, final float alpha) {
            v.setAlpha(v.getAlpha());
            // The view is made VISIBLE before the fade starts so that it is seen rising from its
            // current alpha to the target.
            v.setVisibility(View.VISIBLE);
            return v.animate().alpha(alpha).setDuration(duration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Pins the exact target alpha once the animation ends.
                    v.setAlpha(alpha);
                }
            });
        }

        public static ViewPropertyAnimator scaleView(View v, float scale) {
            // No duration is set, so the view animator's current duration applies.
            return v.animate().scaleX(scale).scaleY(scale);
        }

        public static ViewPropertyAnimator scaleView(View v, float scale, int duration) {
            return v.animate().scaleX(scale).scaleY(scale).setDuration(duration);
        }

        /**
         * remain true leaves the view INVISIBLE so it keeps its space; false sets GONE so the
         * layout closes the gap.
         */
        public static ViewPropertyAnimator hide(final View v, int duration, final boolean remain) {
            return v.animate().alpha(0).setDuration(duration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    v.setVisibility(remain ? View.INVISIBLE : View.GONE);
                }
            });
        }

        /**
         * Animates the layout weight of a view from one value to another
         */
        public static void changeWeight(final View v, final float from, final float to, int duration, final View.OnClickListener finish) {
            ValueAnimator anim = ValueAnimator.ofFloat(from, to);
            anim.setDuration(duration);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float weight = (float) valueAnimator.getAnimatedValue();
                    // Each frame replaces the layout params with full-width, zero-height
                    // LinearLayout params carrying the animated weight. The view must sit in a
                    // vertical LinearLayout for the weight to set its height, and any margins set
                    // earlier are lost.
                    v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, weight));
                    // The finish callback fires on the frame whose value equals to, normally the
                    // last one, and is passed a null view.
                    if (weight == to && finish != null) {
                        finish.onClick(null);
                    }
                }
            });
            anim.start();
        }
    }

    public static boolean isScreenLocked(Context context) {
        KeyguardManager keyguardManager =
                (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // True while the keyguard restricts input, which is while the lock screen is showing.
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    @SuppressWarnings({"SameParameterValue", "BooleanMethodIsAlwaysInverted"})
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches running services by fully qualified class name. On newer platform versions
        // getRunningServices lists only the caller's own services, which still covers this app's
        // services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    @SuppressWarnings("UnnecessaryReturnStatement")
    public static class DeviceInfo {
        public static String capitalize(String s) {
            // Null or empty input gives an empty string; only the first character is upper-cased
            // and the rest is left unchanged.
            if (s == null || s.length() == 0)
                return "";
            char first = s.charAt(0);
            if (Character.isUpperCase(first))
                return s;
            else
                return Character.toUpperCase(first) + s.substring(1);
        }

        private static String getDeviceName() {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // The check is case-sensitive. With manufacturer "Acme", model "Acme X1" gives "Acme
            // X1" and model "X1" gives "Acme X1", so the name is never repeated.
            if (model.startsWith(manufacturer))
                return capitalize(model);
            else
                return capitalize(manufacturer) + " " + model;
        }

        public static String getSystemInfo(Context context, String additional) {
            // One field per line, each ending in a semicolon; additional fills the product field,
            // and the subscription line comes from ThisAppCompatActivity.
            String deviceInfo = "Device: " + getDeviceName() + ";\n" +
                    "Android version: " + Build.VERSION.RELEASE + ";\n" +
                    "Product: " + additional + ";\n" +
                    "Live subscription: " + (ThisAppCompatActivity.hasDDLiveSubscription(context) ? "valid" : "not valid") + ";";
            try {
                // The app version line is appended only when the app's own package info can be
                // read.
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                deviceInfo += "\nApp version: " + pInfo.versionName + " (" + pInfo.versionCode + ");";
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            return deviceInfo;
        }
    }

    public static class ToolbarHelper {
        public static void setup(AppCompatActivity activity, String title) {
            // Expects the activity's layout to contain a Toolbar with id toolbar.
            final Toolbar toolbar = activity.findViewById(R.id.toolbar);
            toolbar.setTitle(title);
            toolbar.setTitleTextColor(ContextCompat.getColor(activity, android.R.color.white));
            activity.setSupportActionBar(toolbar);

            // The support action bar exists only after setSupportActionBar, which is why the home
            // and up flags are set afterwards.
            ActionBar supportActionBar = activity.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayShowHomeEnabled(true);
                supportActionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    public static void restartActivity(Context context) {
        // The intent targets the runtime class of the context, which must be an Activity. The
        // activity finishes, the new copy starts, and overridePendingTransition replaces the
        // default transition with the fade pair.
        final Intent intent = new Intent(context, context.getClass());
        ((Activity) context).finish();
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    public static class ScrollHelper {
        public static IOverScrollDecor setup(Activity activity, boolean nestedScroll) {
            // Expects a NestedScrollView with id mNestedScrollView and wraps it in a vertical
            // bounce decorator; nestedScroll is passed through to the adapter, and the decorator
            // is returned to the caller.
            NestedScrollView mNestedScrollView = activity.findViewById(R.id.mNestedScrollView);
            return new VerticalOverScrollBounceEffectDecorator(
                    new NestedScrollViewOverScrollDecorAdapter(mNestedScrollView, nestedScroll));
        }
    }

    public static int dpToInt(Context context, double dp) {
        final double px = dp * context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel for non-negative values; for
        // example, 10 dp at density 2.625 is 26.25 px, plus 0.5 is 26.75, giving 26.
        return (int) (px + 0.5);
    }
}
