/*
 * Frees RAM outside the UI by killing the background processes of every running process it has
 * listed, then toasts the MB freed. getMemory records used RAM in used1. cleanAction fills applist
 * on a new thread, and clean kills each listed package and subtracts the used RAM now measured
 * from used1. clean reports a real gain only after getMemory has set used1, and it sees only the
 * entries cleanAction's thread has added by then, since that thread is not joined.
 */
package com.cyvolin.ramcleaner.memorybooster;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RamClean {
	static final int sdk = Build.VERSION.SDK_INT;
	private int totalAppsCount;
	private long used2;
	private Context context;
    private long used1 = 0;
	private long ramused;
	private int total_memory;
	private long availableMegs;
	Thread thred;
	/**
	 * Set by clean and never cleared in this class, so a later clean on the same instance skips
	 * the work unless wait is reset from outside.
	 */
	boolean wait;
	ArrayList<Object> applist;
	ArrayList<Integer> mSelectedPositions = new ArrayList<Integer>();
	public RamClean(Context c) {
		context=c;			
		applist=new ArrayList<Object>();
	
		
	}
	float ramUsedByApps;
	private ActivityManager localActivityManager;
	/**
	 * Sums the PSS of every listed pid into ramUsedByApps in KB and stores each on its App by
	 * index; errors are swallowed and 0 is always returned.
	 */
	public int process_memory()
	    {
	    	ramUsedByApps = 0;
	        try{
	        localActivityManager =(ActivityManager)  context.getSystemService(Context.ACTIVITY_SERVICE);
	        int[] pids = new int[applist.size()];
	        for (int i = 0; i < applist.size(); i++) 
	        	pids[i] = ((App)applist.get(i)).pId;
	        Debug.MemoryInfo[] procsMemInfo = localActivityManager.getProcessMemoryInfo(pids);
	        for (int idx = 0; idx < procsMemInfo.length; idx++)
	        {
	            ramUsedByApps += procsMemInfo[idx].getTotalPss();
	        	((App)applist.get(idx)).setSize(procsMemInfo[idx].getTotalPss());
	        }
	    } catch (Throwable t) {
	    }
	    return 0;
	}

			/**
			 * Kills each listed package's background processes, then reports freed MB as used
			 * before minus used now, e.g. 2500 MB from getMemory and 2300 MB now gives "200 MB
			 * freed". Without an earlier getMemory, used1 starts at 0 and the figure comes out
			 * negative.
			 */
			public void clean() {
				try {
						if (wait == false) {
							wait = true;
							ActivityManager activityManager = (ActivityManager) context
									.getSystemService(Context.ACTIVITY_SERVICE);

							for (int i = 0; i < applist.size(); i++) {
								try {
									App app = ((App) applist.get(i));
									activityManager
											.killBackgroundProcesses(app
													.getPackageName());
									ramUsedByApps = ramUsedByApps
											- app.getSize();
								} catch (IndexOutOfBoundsException e) {
									Toast.makeText(context, "an error occure", Toast.LENGTH_LONG).show();
									e.printStackTrace();
								}
							}
							totalAppsCount = totalAppsCount
									- applist.size();
							used1=used1 - (getTotalMemory() - available()); 
							Toast.makeText(context, ""+used1+ " MB freed", Toast.LENGTH_LONG).show();
						}
				}
				catch (Exception e) {

					e.printStackTrace();
				}
			}
			/**
			 * Appends one App per running process, with name and pid only, so calling it twice
			 * lists the same processes twice.
			 */
			public void cleanAction() {
				new Thread(new Runnable() {

					
					public void run() {

						ActivityManager manager = (ActivityManager) context
								.getSystemService(Context.ACTIVITY_SERVICE);
						List<ActivityManager.RunningAppProcessInfo> runningProcesses = manager
								.getRunningAppProcesses();
						if (runningProcesses != null) {
							for (int k = 0; k < runningProcesses.size(); k++) {
								ActivityManager.RunningAppProcessInfo pInfo = runningProcesses
										.get(k);
								App app = new App();
								app.setPackageName(pInfo.processName);
								app.pId = pInfo.pid;
								applist.add(app);
								Log.d("ram widget",
										"added p-name " + pInfo.processName
												+ " p-id " + pInfo.pid);
							}

						}
						Log.d("ram widget", "applist size " + applist.size());

					}
				}).start();
			}
	
			    
	       /**
	        * Returns two lines of used and free MB and records the used figure as the baseline for
	        * clean.
	        */
	       public String getMemory(){
	
	    	   ramused = getTotalMemory() - available();
				used1=ramused;
				String memory="used "+ramused+"\n free "+available();
				return memory;
			    
	       }
			/**
			 * Input in KB, with each step dividing by 1024 and truncating, e.g. 2500000 KB is
			 * 2441.4 MB, then 2.38 GB, shown as "2 GB".
			 */
			private String formatSize(float size) {
		        String suffix = "KB";

		        if (size >= 1024) {
		            suffix = "MB";
		            size /= 1024;
		            if (size >= 1024) {
		                suffix = "GB";
		                size /= 1024;
		            }
		        }

		        return String.format(Locale.US, "%d %s", (int) size, suffix);
		    }
			public long available()
			{
				ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
				ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
				activityManager.getMemoryInfo(mi);
				 // availMem is in bytes, so dividing by 1048576 gives whole MB.
				 availableMegs = mi.availMem / 1048576L;
				return availableMegs;
			
			}			
			
			
			/**
			 * Reads MemTotal from the first line of /proc/meminfo in KB and returns it in MB, or
			 * -1 when the file cannot be read.
			 */
			public long getTotalMemory()
			{
			   long result = -1;
			   try
			   {
			      BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
			      String tokens[] = reader.readLine().split("\\s+");

			      //total conversion to MB instead of KB
			      total_memory = (Integer.parseInt(tokens[1])/1024);
			      reader.close();
			      result = total_memory; // returns total RAM in MB but does not know how much memory is currently available on device
			       
			   }
			   catch (IOException e) {
			   }
			   return result;
			}
			
}
