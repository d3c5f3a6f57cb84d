/*
 * Home-screen widget provider that shows used and free RAM in MB and wires three taps. Tapping the
 * text opens TabsActivity, and the clean and refresh buttons send broadcasts with Util's action
 * strings, which WidgetReceiver handles. onUpdate builds the views from Util's memory readings,
 * and pushWidgetUpdate sends them to every instance of this provider.
 */
package com.cyvolin.ramcleaner.memorybooster;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class WidgetActivity extends AppWidgetProvider {

	Context context;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// Each pass builds the same views and pushes them to every instance, not only to
		// appWidgetIds[i]; with no ids, nothing is drawn.
		final int count = appWidgetIds.length;
		this.context = context;

		for (int i = 0; i < count; i++) {

			
			
			Intent clickIntent = new Intent(context, TabsActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, clickIntent, 0);
			
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
			// With 2000 MB total and 900 MB free, this reads "used 1100MB free 900MB".
			String text = "used " + (Util.getTotalMemory() - Util.available(context)) + "MB free " + Util.available(context) + "MB";
			views.setTextViewText(R.id.textView1Widget, text);
			views.setOnClickPendingIntent(R.id.textView1Widget, pendingIntent);
			views.setOnClickPendingIntent(R.id.button1WidgetClean, cleanIntent(context));
			views.setOnClickPendingIntent(R.id.button1WidgetRefresh, refreshIntent(context));
			
			pushWidgetUpdate(context, views);
		}

	}

	public static PendingIntent refreshIntent(Context context) {
		
		Intent intent = new Intent();
		intent.setAction(Util.WIDGET_UPDATE_ACTION);
		// cleanIntent also uses request code 0, but the differing actions keep the two
		// PendingIntents distinct; FLAG_UPDATE_CURRENT reuses an existing PendingIntent and
		// replaces its extras.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
	}

	public static PendingIntent cleanIntent(Context context) {
		
		Intent intent = new Intent();
		intent.setAction(Util.WIDGET_UPDATE_CLEAN);
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
	}

	public static void pushWidgetUpdate(Context context, RemoteViews remoteViews) {
		ComponentName myWidget = new ComponentName(context, WidgetActivity.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(myWidget, remoteViews);
	}

}
