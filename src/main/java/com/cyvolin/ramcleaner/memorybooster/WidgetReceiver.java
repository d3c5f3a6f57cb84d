/*
 * Handles the widgets' button broadcasts: the refresh action redraws the MB text, and each clean
 * action kills background processes and redraws its widget three seconds later. onReceive stores
 * the context in _context and dispatches by action. Each clean path shows a progress bar, rebuilds
 * app_list2 from the running processes and kills each one. It then schedules a Timer task that
 * reads fresh memory figures, hides the bar and finishes the PendingResult obtained from goAsync.
 * test2, testClean and updateView serve the MB widget; test_widget2, testClean_widget2 and
 * updateView_widget2 serve the percent widget.
 */
package com.cyvolin.ramcleaner.memorybooster;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WidgetReceiver extends BroadcastReceiver {

	/**
	 * Set at the start of onReceive; every helper, including the delayed timer task, reads the
	 * context from here.
	 */
	Context _context;
	/**
	 * Rebuilt from the running-process list on each clean click, then walked by the matching clean
	 * method.
	 */
	ArrayList<Object> app_list2;

	public static int clickCount = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		_context = context;

		// Actions other than these three are ignored.
		if (intent.getAction().equals(Util.WIDGET_UPDATE_ACTION)) {
			refresh(context);

		} else if (intent.getAction().equals(Util.WIDGET_UPDATE_CLEAN)) {
			test2();

		} else if (intent.getAction().equals(Util.WIDGET2_UPDATE_ACTION2)) {
			test_widget2();

		}

	}

	private void refresh(Context context) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		// Unlike WidgetActivity, this text adds no MB units: 2000 total and 900 free read "used
		// 1100 free 900".
		String text = "used " + (Util.getTotalMemory() - Util.available(context)) + " free " + Util.available(context);
		remoteViews.setTextViewText(R.id.textView1Widget, text);
		remoteViews.setOnClickPendingIntent(R.id.button1WidgetRefresh, WidgetActivity.refreshIntent(context));
		remoteViews.setOnClickPendingIntent(R.id.button1WidgetClean, WidgetActivity.cleanIntent(context));
		WidgetActivity.pushWidgetUpdate(context.getApplicationContext(), remoteViews);
	}

	public void test2() {
		RemoteViews remoteViews = new RemoteViews(_context.getPackageName(), R.layout.widget_layout);
		remoteViews.setViewVisibility(R.id.progressBar1Widget, View.VISIBLE);
		// updateAppWidget replaces the whole view set, so this push shows the layout's defaults
		// with the bar visible until updateView restores the text and click handlers.
		WidgetActivity.pushWidgetUpdate(_context.getApplicationContext(), remoteViews);

		app_list2 = new ArrayList<Object>();
		ActivityManager mgr = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procList = mgr.getRunningAppProcesses();

		if (procList != null) {
			for (int k = 0; k < procList.size(); k++) {
				ActivityManager.RunningAppProcessInfo pInfo = procList.get(k);

				App app = new App();
				app.setPackageName(pInfo.processName);
				app.pId = pInfo.pid;
				app_list2.add(app);

			}

			// Reached synchronously from onReceive, which the goAsync call inside testClean
			// requires.
			testClean();

		}
	}

	public void testClean() {
		try {
			ActivityManager activityManager = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);

			for (int i = 0; i < app_list2.size(); i++) {
				try {
					App app = (App) app_list2.get(i);
					activityManager.killBackgroundProcesses(app.getPackageName());
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}

			// show the result on the widget after 3 seconds
			final Timer t = new Timer();
			// The task reaches _context through the receiver and runs after onReceive has returned,
			// so goAsync keeps the broadcast open until it is done.
			final PendingResult result = goAsync();
			t.schedule(new TimerTask() {

				@Override
				public void run() {
					// Memory is measured when the delay ends, once the killed processes are gone.
					final String text = "used " + (Util.getTotalMemory() - Util.available(_context)) + " free " + Util.available(_context);
					updateView(text);
					// Cancelling after the single run ends the Timer's thread, and finish then
					// releases the broadcast.
					t.cancel();
					result.finish();
				}
			}, 3000);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateView(String s) {
		RemoteViews remoteViews = new RemoteViews(_context.getPackageName(), R.layout.widget_layout);
		remoteViews.setTextViewText(R.id.textView1Widget, s);

		remoteViews.setOnClickPendingIntent(R.id.button1WidgetRefresh, WidgetActivity.refreshIntent(_context));
		remoteViews.setOnClickPendingIntent(R.id.button1WidgetClean, WidgetActivity.cleanIntent(_context));
		// Hides the bar shown by test2; the click handlers are set again because this push
		// replaces the previous views.
		remoteViews.setViewVisibility(R.id.progressBar1Widget, View.GONE);

		WidgetActivity.pushWidgetUpdate(_context.getApplicationContext(), remoteViews);
	}

	public void test_widget2() {

		RemoteViews remoteViews = new RemoteViews(_context.getPackageName(), R.layout.widget_layout2);
		remoteViews.setViewVisibility(R.id.progressBar1Widget2, View.VISIBLE);
		WidgetActivity2.pushWidgetUpdate(_context.getApplicationContext(), remoteViews);

		app_list2 = new ArrayList<Object>();
		ActivityManager mgr = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procList = mgr.getRunningAppProcesses();

		if (procList != null) {
			for (int k = 0; k < procList.size(); k++) {
				ActivityManager.RunningAppProcessInfo pInfo = procList.get(k);

				App app = new App();
				app.setPackageName(pInfo.processName);
				app.pId = pInfo.pid;
				app_list2.add(app);

			}

			testClean_widget2();

		}

	}

	public void testClean_widget2() {
		try {
			ActivityManager activityManager = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);

			for (int i = 0; i < app_list2.size(); i++) {
				try {
					App app = (App) app_list2.get(i);
					activityManager.killBackgroundProcesses(app.getPackageName());
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}

			// show the result on the widget after 3 seconds
			final Timer t = new Timer();
			// Needed for the same reason as in testClean, because the delayed task still reads
			// _context after onReceive returns.
			final PendingResult result = goAsync();
			t.schedule(new TimerTask() {

				@Override
				public void run() {
					Log.d("time", "run");
					// Same percent formula as WidgetActivity2, for example (2000 - 900) * 100 / 2000 =
					// 55%, measured when the delay ends.
					final String text = ((Util.getTotalMemory() - Util.available(_context)) * 100) / Util.getTotalMemory() + "%";
					updateView_widget2(text);
					t.cancel();
					result.finish();
				}
			}, 3000);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateView_widget2(String s) {
		RemoteViews remoteViews = new RemoteViews(_context.getPackageName(), R.layout.widget_layout2);
		remoteViews.setTextViewText(R.id.buttonWidgetPercent, s);
		remoteViews.setOnClickPendingIntent(R.id.buttonWidgetPercent, WidgetActivity2.percentIntent(_context));
		// Hides the bar made visible in test_widget2, with the percent button's click broadcast
		// attached again alongside it.
		remoteViews.setViewVisibility(R.id.progressBar1Widget2, View.GONE);
		WidgetActivity2.pushWidgetUpdate(_context.getApplicationContext(), remoteViews);
	}

}
