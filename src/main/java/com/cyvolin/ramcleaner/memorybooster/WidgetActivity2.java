/*
 * Second widget provider that shows used RAM as a percent of total on a single button. Tapping
 * that button broadcasts the action that WidgetReceiver answers by cleaning and then redrawing
 * this widget. Both onUpdate and onReceive compute the percent from Util's readings and push it to
 * every instance through pushWidgetUpdate.
 */
package com.cyvolin.ramcleaner.memorybooster;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

public class WidgetActivity2 extends AppWidgetProvider {
	Context context;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		super.onUpdate(context, appWidgetManager, appWidgetIds);
		Log.d("widget-2", "update " + System.currentTimeMillis());

		final int count = appWidgetIds.length;

		for (int i = 0; i < count; i++) {
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout2);
			String text =
					((Util.getTotalMemory() - Util.available(context)) * 100) / Util.getTotalMemory() + "%";
			views.setTextViewText(R.id.buttonWidgetPercent, text);
			views.setOnClickPendingIntent(R.id.buttonWidgetPercent, percentIntent(context));
			pushWidgetUpdate(context, views);
		}

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// super dispatches standard widget broadcasts such as updates to onUpdate; the lines below
		// then redraw again for every broadcast this provider receives, whatever its action.
		super.onReceive(context, intent);
		Log.d("widget-2", "update onRecieve " + System.currentTimeMillis());

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout2);
		String text = ((Util.getTotalMemory() - Util.available(context)) * 100) / Util.getTotalMemory() + "%";
		views.setTextViewText(R.id.buttonWidgetPercent, text);
		views.setOnClickPendingIntent(R.id.buttonWidgetPercent, percentIntent(context));
		pushWidgetUpdate(context, views);
	}

	public static PendingIntent percentIntent(Context context) {
		Intent intent = new Intent();
		intent.setAction(Util.WIDGET2_UPDATE_ACTION2);
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	
	
	public static void pushWidgetUpdate(Context context, RemoteViews remoteViews) {
		ComponentName myWidget = new ComponentName(context, WidgetActivity2.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(myWidget, remoteViews);
	}
}
