package com.renneza.guardproject.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.renneza.guardproject.R;
import com.renneza.guardproject.TinyDB;
import com.renneza.guardproject.WidgetNotification;
import com.renneza.guardproject.activity.Settings;
import com.renneza.guardproject.protection.Protection;
import com.renneza.guardproject.utility.Utility;

public class HomeScreenWidget extends AppWidgetProvider {

	@Override
	public void onReceive(final Context context, Intent intent) {
		super.onReceive(context, intent);
		// Only the widget's own click broadcast is handled. A click sends the protection toggle
		// that WidgetNotification receives; without the service running, the opposite of the
		// current state is stored and the service started, which then applies it.
		if (Utility.IntentFilter.homeWidget(context).equals(intent.getAction())) {
			if (Utility.isMyServiceRunning(context, WidgetNotification.class)) {
				context.sendBroadcast(new Intent(Utility.IntentFilter.toggleProtection(context)));
			} else {
				new TinyDB(context.getApplicationContext()).putBoolean(Settings.getSaveKeyProtection(context), !Protection.isEnabled(context));
				ContextCompat.startForegroundService(context, new Intent(context, WidgetNotification.class));
			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// The initial icon comes from the stored state.
		update(context, Protection.isEnabled(context));
	}

	/**
	 * Redraws every instance of the widget, not only the IDs passed to onUpdate.
	 */
	public static void update(Context context, boolean isProtected) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.layout_widget);

		if (isProtected)
			views.setImageViewResource(R.id.update, R.mipmap.ic_widget_protected);
		else
			views.setImageViewResource(R.id.update, R.mipmap.ic_widget_unprotected);

		// The click intent is broadcast back to this provider with its own action. It is set on
		// every redraw, since an update replaces the whole view.
		Intent intent = new Intent(context, HomeScreenWidget.class);
		intent.setAction(Utility.IntentFilter.homeWidget(context));
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.update, pendingIntent);

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, HomeScreenWidget.class));
		for (int appWidgetId : appWidgetIds) {
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}
}
