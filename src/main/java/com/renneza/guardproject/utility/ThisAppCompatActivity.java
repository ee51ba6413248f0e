/*
 * Base activity for the app's screens. On creation it works out which edition is installed from
 * the package name, reads the current theme, and loads the purchase state that earlier checks
 * saved. checkProfessional binds the store's billing service and reads the owned in-app items and
 * subscriptions. It then writes the version, the displayed app name and the subscription level
 * through TinyDB; hasPro and hasDDLiveSubscription read those values back.
 */
package com.renneza.guardproject.utility;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;
import com.renneza.guardproject.R;
import com.renneza.guardproject.TinyDB;
import com.renneza.guardproject.activity.Settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the app's screens: the edition (isCG/isMG follow the application id), the theme and
 * the purchase state, read when the activity is created. checkProfessional asks the store for the
 * owned items and stores the answer.
 */
public class ThisAppCompatActivity extends BasicActivity {

    /**
     * The two editions each have a free and a pro package id. isCG, isProPackage and getSkuBase
     * compare getPackageName against these four ids.
     */
    public static final String mgFree = "com.renneza.microguardfree";
    public static final String mgPro = "com.renneza.microguardprofessional";
    public static final String cgFree = "com.renneza.cameraguardfree";
    public static final String cgPro = "com.renneza.cameraguardprofessional";

    /**
     * Response code 0 means success in billing API version 3. "inapp" and "subs" are the item
     * types passed to getPurchases.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final String BILLING_PURCHASE_TYPE_INAPP = "inapp";
    private static final String BILLING_PURCHASE_TYPE_SUBS = "subs";

    public enum Version {
        STD,
        PRO
    }

    public enum Subscription {
        None,
        Month,
        Year,
        Lifetime
    }

    /**
     * These fields are filled in onCreate. A later checkProfessional updates the store but not
     * these fields.
     */
    protected boolean hasPro, hasDDLive, isCG, isMG, isDarkMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isCG = isCG(this);
        // Any package that is not one of the two camera ids counts as the microphone edition.
        isMG = !isCG;
        // A theme value of 0 is light. Any other value counts as dark.
        isDarkMode = Settings.getCurrentTheme(this) != 0;
        hasPro = hasPro(this);
        hasDDLive = hasDDLiveSubscription(this);
    }

    public static boolean isCG(Context context) {
        return context.getPackageName().equals(cgFree) || context.getPackageName().equals(cgPro);
    }

    private static boolean isProPackage(Context context) {
        return context.getPackageName().equals(mgPro) || context.getPackageName().equals(cgPro);
    }

    public static String getAppName(Context context) {
        return context.getString(R.string.app_name);
    }

    /**
     * Product ids in the store; they are the same for the free and the pro id of an edition.
     */
    private static String getSkuBase(Context context) {
        // Example: in package cgPro this returns cgFree, so getSkuUpgrade gives
        // "com.renneza.cameraguardfree.app.free2pro".
        return isCG(context) ? cgFree : mgFree;
    }

    public static String getSkuUpgrade(Context context) {
        return getSkuBase(context) + ".app.free2pro";
    }

    public static String getSkuLifetime(Context context) {
        return getSkuBase(context) + ".app.lifetime";
    }

    public static String getSkuMonth(Context context) {
        return getSkuBase(context) + ".sub.month";
    }

    public static String getSkuYear(Context context) {
        return getSkuBase(context) + ".sub.year";
    }

    public static boolean hasDDLiveSubscription(Context context) {
        try {
            // If the key was never stored, getObject throws NullPointerException. The catch turns
            // that, and any bad stored value, into false.
            Subscription subscription = (Subscription) new TinyDB(context).getObject("dd_live_subscription", Subscription.class);

            return subscription == Subscription.Month || subscription == Subscription.Year || subscription == Subscription.Lifetime;
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean hasPro(Context context) {
        // A pro package id counts as pro without looking at the stored version.
        if (isProPackage(context))
            return true;

        try {
            return new TinyDB(context).getObject(Settings.getCurrentAppVersion(context), Version.class) == Version.PRO;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Binds the store's billing service, stores version, app name and subscription from the owned
     * items, then calls the listener on the main thread. Without an answer from the store the
     * stored state stays and the listener is called all the same.
     */
    public static void checkProfessional(Context context, View.OnClickListener listener) {
        // Binding, unbinding and the billing reads all use the application context. unbindService
        // must be called on the same context that bound.
        final Context appContext = context.getApplicationContext();

        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    IInAppBillingService billingService = IInAppBillingService.Stub.asInterface(service);
                    List<String> ownedInApp = getOwned(appContext, billingService, BILLING_PURCHASE_TYPE_INAPP);
                    // Both lists are read before anything is written. A failure while reading them
                    // leaves all stored values unchanged.
                    List<String> ownedSubs = getOwned(appContext, billingService, BILLING_PURCHASE_TYPE_SUBS);
                    checkInApp(appContext, ownedInApp);
                    // checkSubs also needs the in-app list, because lifetime is sold as an in-app
                    // item.
                    checkSubs(appContext, ownedInApp, ownedSubs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The service is unbound after one answer. ServiceConnection callbacks run on the
                // main thread, so the listener does too, and it always receives a null View.
                appContext.unbindService(this);
                if (listener != null) listener.onClick(null);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit; from Android 5.0, bindService rejects
        // implicit service intents.
        serviceIntent.setPackage("com.android.vending");
        boolean bound;
        try {
            // bindService returns false when the store service cannot be found. A
            // SecurityException is also counted as not bound.
            bound = appContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            bound = false;
        }
        if (!bound && listener != null) {
            // The call is posted rather than made directly, so the listener still runs after
            // checkProfessional returns, as it does on the bound path.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onClick(null);
                }
            });
        }
    }

    /**
     * The product ids of the purchases of one type that are in the purchased state (0).
     */
    private static List<String> getOwned(Context context, IInAppBillingService billingService, String type) throws RemoteException {
        List<String> owned = new ArrayList<>();

        Bundle purchases = billingService.getPurchases(3, context.getPackageName(), type, null);
        ArrayList<String> dataList = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        // A non-OK response or a missing list gives an empty result. checkInApp then stores STD,
        // unless the package is pro.
        if (purchases.getInt("RESPONSE_CODE") == BILLING_RESPONSE_RESULT_OK && dataList != null) {
            for (String purchaseData : dataList) {
                try {
                    JSONObject jsonObject = new JSONObject(purchaseData);
                    String product_id = jsonObject.getString("productId");
                    String purchase_state = jsonObject.getString("purchaseState");

                    // JSONObject.getString converts the numeric state to text. A purchase with
                    // state 1 is therefore left out.
                    if (purchase_state.equals("0"))
                        owned.add(product_id);
                } catch (JSONException e) {
                    // One unreadable entry is skipped, and the remaining entries are still read.
                    e.printStackTrace();
                }
            }
        }
        return owned;
    }

    private static void checkInApp(Context context, List<String> owned_skus) {
        TinyDB tinyDB = new TinyDB(context);

        if (owned_skus.contains(getSkuUpgrade(context)) || isProPackage(context)) {
            tinyDB.putObject(Settings.getCurrentAppVersion(context), Version.PRO);
            // Example: for app name "X", the stored name becomes "X Pro".
            tinyDB.putString(Settings.getCurrentAppName(context), getAppName(context) + " Pro");
        } else {
            tinyDB.putObject(Settings.getCurrentAppVersion(context), Version.STD);
            tinyDB.putString(Settings.getCurrentAppName(context), getAppName(context));
        }
    }

    /**
     * Month and year are subscriptions; lifetime is bought once, as an in-app item.
     */
    private static void checkSubs(Context context, List<String> owned_skus, List<String> owned_subs) {
        TinyDB tinyDB = new TinyDB(context);

        // Lifetime is checked first, so it takes precedence over any month or year subscription
        // that is also owned.
        if (owned_skus.contains(getSkuLifetime(context))) {
            tinyDB.putObject("dd_live_subscription", Subscription.Lifetime);
        } else if (owned_subs.contains(getSkuMonth(context)) || owned_subs.contains(getSkuYear(context))) {
            // If both month and year are owned, Month is stored.
            tinyDB.putObject("dd_live_subscription", owned_subs.contains(getSkuMonth(context)) ? Subscription.Month : Subscription.Year);
        } else {
            // None is written explicitly, so an expired subscription replaces the level stored
            // before.
            tinyDB.putObject("dd_live_subscription", Subscription.None);
        }
    }
}
