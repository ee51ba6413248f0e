/*
 * Base activity that the app's screens extend: it loads the saved language and brings up the
 * authentication screen when the app returns from the background and a "Build" value is stored.
 * Its static helpers read purchase flags from TinyDB to decide which features are unlocked, reset
 * feature settings, and choose the edition and badge icons. The background flag lives on the
 * SingletonApplication, so onTrimMemory in one activity and onStart in the next one share it.
 */
package com.renneza.mglibrary;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.ArrayList;

public class MyApplication extends Activity {

	//Product IDs
	public static String ITEM_SKU_PACK1 = "com.renneza.microguardfree.app.pack1";
	public static String ITEM_SKU_PACK2 = "com.renneza.microguardfree.app.pack2";
	public static String ITEM_SKU_UPGRADE2PRO = "com.renneza.microguardfree.app.free2pro";

	public static String dev_id = "5294830792045639171";

	public static String s_pro  = "com.renneza.microguardprofessional";

	public TinyDB tinyDB;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Subclasses such as NotificationCenter use this instance right after super.onCreate
		// returns, so it must be set here first.
		tinyDB = new TinyDB(this);

		// Falls back to "en" when no language has been saved.
		Language.load(this, new TinyDB(this).getString("language", "en"));
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Only the first activity started after the UI was hidden sees the flag set, and it clears
		// it at once, so later switches between screens do not show authentication again.
		if (getApp().isInBackground) {
			getApp().isInBackground = false;
			// An empty or absent "Build" value skips authentication and the app opens directly.
			if (!(new TinyDB(this).getString("Build", "").equals("")))
				startActivity(new Intent(MyApplication.this, Authentication.class));
		}
	}

	@Override
	public void onTrimMemory(int level) {
		// The UI was hidden: remember that the app went to the background
		if (level == TRIM_MEMORY_UI_HIDDEN)
			getApp().isInBackground = true;
	}

	/**
	 * The app's Application object must be a SingletonApplication, or this cast throws
	 * ClassCastException.
	 */
	protected SingletonApplication getApp() {
		return ((SingletonApplication) getApplication());
	}

	/**
	 * Pro is decided by the installed package name, not by a stored purchase.
	 */
	public static boolean isPro(Context context) {
		if (context.getPackageName().equals(s_pro))
			return true;
		else
			return false;
	}

	/**
	 * Entitlements nest: the pro package counts as the upgrade, and the upgrade counts as both
	 * packets, so boughtPacket1 is true when only the upgrade flag is stored.
	 */
	public static boolean boughtUpgrade(Context context) {
		return new TinyDB(context).getBoolean(ITEM_SKU_UPGRADE2PRO, false) || isPro(context);
	}

	public static boolean boughtPacket1(Context context) {
		return new TinyDB(context).getBoolean(ITEM_SKU_PACK1, false) || boughtUpgrade(context);
	}

	public static boolean boughtPacket2(Context context) {
		return new TinyDB(context).getBoolean(ITEM_SKU_PACK2, false) || boughtUpgrade(context);
	}

	/**
	 * Turns on the packet-2 settings boot autorun and sound.
	 */
	public static void setPacket2(Context context) {
		TinyDB tinyDB = new TinyDB(context);
		tinyDB.putBoolean("autorun_boot", true);
		tinyDB.putBoolean("enable_sound", true);
	}

	public static void resetBoth(Context context) {
		resetPacket1(context);
		resetPacket2(context);
	}

	/**
	 * Empties the whitelist, then re-chooses the icons so they match the remaining purchases.
	 */
	public static void resetPacket1(Context context) {
		new TinyDB(context).putListString("whitelisted_apps", new ArrayList<>());

        /* Reset current edition */
		updateEdition(context);
	}

	/**
	 * Also turns off the save-key auto toggle, which setPacket2 does not turn back on.
	 */
	public static void resetPacket2(Context context) {
		TinyDB tinyDB = new TinyDB(context);
		tinyDB.putBoolean("autorun_boot", false);
		tinyDB.putBoolean("enable_sound", false);
		tinyDB.putBoolean("savekey_autotoggle", false);

        /* Reset current edition */
		updateEdition(context);
	}

	/**
	 * Either packet is enough for the pro icons; the resource IDs themselves are stored, so
	 * readers can load them directly.
	 */
	public static void updateEdition(Context context) {
		TinyDB tinyDB = new TinyDB(context);
		if (boughtPacket1(context) || boughtPacket2(context)) {
			tinyDB.putInt("current_edition", R.mipmap.edition_pro);
			tinyDB.putInt("current_badge", R.mipmap.badge_pro);
		} else {
			tinyDB.putInt("current_edition", R.mipmap.edition_free);
			tinyDB.putInt("current_badge", R.mipmap.badge_free);
		}
	}

	/**
	 * context must be an Activity, or the cast throws. The intent names the context's own class,
	 * so the same screen starts fresh after this one finishes.
	 */
	public static void restartActivity(Context context) {
        /* Shortly rebuild the activity */
		Intent intent = new Intent(context, context.getClass());
		((Activity) context).finish();
		context.startActivity(intent);
	}

	/**
	 * Checks whether the inquired Service is currently running
	 *
	 * @param context  The context to get the required system service
	 * @param service: The service which should be asked
	 * @return Value whether the service is running
	 */
	public static boolean isMyServiceRunning(Context context, Class<?> service) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every entry; a service matches by its fully qualified class
		// name.
		for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(Integer.MAX_VALUE))
			if (service.getName().equals(runningServiceInfo.service.getClassName()))
				return true;
		return false;
	}

	/**
	 * Open the AlertDialog to purchase the awesome Pro-Version ¯\_(ツ)_/¯
	 *
	 * @param context The context to create the AlertDialog
	 */
	public static void openProDialog(final Context context, int drawableId) {
		new AlertDialog.Builder(context)
				.setMessage(context.getResources().getString(R.string.purchasefeature))
				.setPositiveButton(R.string.toinapp, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(context, InApp.class));
					}
				})
				.setNegativeButton(R.string.close, null)
				.create().show();
	}

	/**
	 * @param dp -> density pixels
	 * @return int pixels
	 */
	public static int dpToPx(Context context, int dp) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// Example: at density 2.0, 16 dp gives 32.0 and the cast gives 32; any fraction is
		// dropped.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
	}

}
