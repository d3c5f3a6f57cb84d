/*
 * Reads system memory figures in megabytes and kills background processes to free RAM.
 * getTotalMemory and available give total and free MB, and the widgets show their difference as
 * the used figure. cleanRam takes a used-memory snapshot, then on a new thread lists the running
 * processes into the static applist, calls killBackgroundProcesses on each name and posts a toast
 * with the MB freed. test and test2 rebuild the instance list app_list2 and hand it to testClean;
 * test does this on a new thread and test2 on the caller's thread. testClean only proceeds while
 * the static wait flag is false, and cleanRam also sets that flag.
 */
package com.cyvolin.ramcleaner.memorybooster;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Util {

	/**
	 * Context the instance methods test, test2 and testClean use to reach the activity service.
	 */
	Context _context;
	/**
	 * Shared between cleanRam and its worker thread: it first holds the MB in use before cleaning,
	 * then the thread overwrites it with the MB freed.
	 */
	static long used;
	/**
	 * Filled by cleanRam's thread with one App entry per running process reported.
	 */
	static ArrayList<Object> applist = new ArrayList<Object>();
	ArrayList<Object> app_list2;

	/**
	 * Gate for testClean: cleanRam and testClean set it to true, and test and test2 reset it to
	 * false just before they call testClean.
	 */
	static boolean wait = false;

	static final String WIDGET_UPDATE_ACTION = "com.apprain.intent.action.UPDATE_WIDGET";
	static final String WIDGET2_UPDATE_ACTION2 = "com.the.apprain.intent.UPDATE_WIDGET";
	static final String WIDGET_UPDATE_CLEAN = "com.apprain.intent.action.CLEAN_WIDGET";

	public Util(Context c) {
		_context = c;
	}

	// gets the available ram in MB
	public static long available(Context c) {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		// availMem is in bytes, and dividing by 1048576 (2^20) gives whole MB, e.g. 943718400
		// bytes becomes 900.
		long availableMegs = mi.availMem / 1048576L;
		return availableMegs;
	}

	// gets the total ram in MB from /proc/meminfo
	public static long getTotalMemory() {
		String[] tokens;
		long totalMegs = -1;
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
			// Only the first line is read; on Linux this is the MemTotal line, e.g. "MemTotal:
			// 2048000 kB" splits into [MemTotal:, 2048000, kB].
			tokens = reader.readLine().split("\\s+");
			for (String num : tokens) {
				Log.d("memorybooster", "num " + num);
			}
			// tokens[1] is in kB, so 2048000 / 1024 gives 2000 MB; Integer.parseInt throws
			// NumberFormatException on a non-numeric token, which the IOException handler does not
			// catch.
			totalMegs = Integer.parseInt(tokens[1]) / 1024;
			reader.close();

		} catch (IOException e) {
			// -1 signals that /proc/meminfo could not be read.
			totalMegs = -1;
		}
		return totalMegs;
	}

	public static long cleanRam(final Context c) {

		// Snapshot of used MB, e.g. 2000 total - 900 free = 1100, taken on the caller's thread
		// before the worker starts.
		used = getTotalMemory() - available(c);
		Thread t = new Thread(new Runnable() {

			public void run() {
				Log.d("ram widget", " started " + used);
				ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningAppProcessInfo> procList = manager.getRunningAppProcesses();
				wait = true;
				if (procList != null) {
					Log.d("ram widget", " optimizing " + used);
					for (int k = 0; k < procList.size(); k++) {
						ActivityManager.RunningAppProcessInfo pInfo = procList.get(k);

						App app = new App();
						app.setPackageName(pInfo.processName);
						app.pId = pInfo.pid;
						applist.add(app);

					}

					Log.d("ram widget", " optimizing finished " + used);

				}

				Log.d("ram widget", " cleaning task " + used + " applist size " + applist.size());

				try {
					Log.d("ram widget", "started cleaning " + used);

					ActivityManager activityManager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);

					// Each process name is passed to killBackgroundProcesses as a package name.
					for (int i = 0; i < applist.size(); i++) {
						try {

							Log.d("ram widget", " cleaning app-size " + applist.size());
							App app = (App) applist.get(i);
							activityManager.killBackgroundProcesses(app.getPackageName());
							Log.d("ram widget", " cleaning app-num " + i);
						} catch (IndexOutOfBoundsException e) {
							Log.d("ram widget", " cleaning canceled " + used);
							Toast.makeText(c, "an error occure", Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
					}

					// Used before minus used after: if usage falls from 1100 to 1000 MB, used
					// becomes 100, the MB freed that the toast shows.
					used = used - (getTotalMemory() - available(c));
					// This thread has no Looper, so the toast is made on the main thread.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							Toast.makeText(c, used + " MB freed", Toast.LENGTH_LONG).show();
						}
					});
					Log.d("ram widget", " cleaned " + used);

					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				Log.d("ram widget", " cleaned " + used);
			}
		});

		t.start();
		// The worker runs concurrently, so this returns whatever used holds at this moment,
		// normally the pre-cleaning figure set above.
		return used;

	}

	public void test() {

		app_list2 = new ArrayList<Object>();
		// Process listing and cleaning both run on this new thread; test2 does the same work on
		// the caller's thread.
		Thread t = new Thread(new Runnable() {

			public void run() {
				Log.d("ram widget", "optimizing");
				ActivityManager mgr = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningAppProcessInfo> procList = mgr.getRunningAppProcesses();

				if (procList != null) {
					for (int k = 0; k < procList.size(); k++) {
						ActivityManager.RunningAppProcessInfo pInfo = procList.get(k);

						App app = new App();
						app.setPackageName(pInfo.processName);
						app.pId = pInfo.pid;
						app_list2.add(app);
						Log.d("ram widget", "added p-name " + pInfo.processName + " p-id " + pInfo.pid);

					}
					// Cleared so that the testClean call that follows gets past its wait check.
					wait = false;
					Log.d("ram widget", "optimizing finished");
					testClean();

				}
				Log.d("ram widget", "applist size " + app_list2.size());
			}
		});

		t.start();

	}

	public void test2() {

		app_list2 = new ArrayList<Object>();
		Log.d("ram widget", "optimizing");
		ActivityManager mgr = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procList = mgr.getRunningAppProcesses();

		if (procList != null) {
			for (int k = 0; k < procList.size(); k++) {
				ActivityManager.RunningAppProcessInfo pInfo = procList.get(k);

				App app = new App();
				app.setPackageName(pInfo.processName);
				app.pId = pInfo.pid;
				app_list2.add(app);
				Log.d("ram widget", "added p-name " + pInfo.processName + " p-id " + pInfo.pid);

			}
			wait = false;
			Log.d("ram widget", "optimizing finished");
			testClean();

		}
		Log.d("ram widget", "applist size " + app_list2.size());

	}

	public void testClean() {
		try {
			Log.d("ram widget", "started cleaning " + app_list2.size());

			// While wait is true, no process is killed; otherwise the method sets the flag, so
			// later calls skip until test or test2 clears it.
			if (wait) {
				Log.d("ram widget", "waiting cleaning");
			} else {

				wait = true;
				ActivityManager activityManager = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);

				for (int i = 0; i < app_list2.size(); i++) {
					try {
						App app = (App) app_list2.get(i);
						activityManager.killBackgroundProcesses(app.getPackageName());
						Log.d("ram widget", "cleaning item " + app.getPackageName());
					} catch (IndexOutOfBoundsException e) {
						Log.d("ram widget", "cleaning error " + i);
						e.printStackTrace();
					}
				}
				Log.d("ram widget", "cleaning finished ");

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
