package com.renneza.mglibrary;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.RemoteViews;

public class MyWidgetProvider extends AppWidgetProvider {

	private RemoteViews remoteViews;

	@Override
	public void onReceive(final Context context, Intent intent) {
		super.onReceive(context, intent);
		// Only the widget's own click broadcast is handled. A click sets protection to the
		// opposite of its current enabled state.
		if (intent.getAction().equals(context.getString(R.string.myAction))) {
			final TinyDB tinydb = new TinyDB(context.getApplicationContext());
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_widget);
			Protection.protect(context, !Protection.enabled(context), false);
			// After 200 ms the running flag is cleared, and the icon is taken from isRunning, so
			// it shows the state after the toggle.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					tinydb.putBoolean("currently_widget_running", false);
					remoteViews.setImageViewResource(R.id.update, Protection.isRunning(context) ? R.mipmap.ic_widget_protected : R.mipmap.ic_widget_unprotected);
					AppWidgetManager.getInstance(context.getApplicationContext()).updateAppWidget(new ComponentName(context, MyWidgetProvider.class), remoteViews);
				}
			}, 200);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// The initial icon comes from enabled. The click intent is broadcast back to this provider
		// with its own action.
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.layout_widget);

		if (Protection.enabled(context))
			views.setImageViewResource(R.id.update, R.mipmap.ic_widget_protected);
		else
			views.setImageViewResource(R.id.update, R.mipmap.ic_widget_unprotected);

		Intent intent = new Intent(context, MyWidgetProvider.class);
		intent.setAction(context.getString(R.string.myAction));
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.update, pendingIntent);

		// Every instance of the widget is updated by component, not only the IDs passed in.
		appWidgetManager.updateAppWidget(new ComponentName(context, MyWidgetProvider.class), views);
	}
}
