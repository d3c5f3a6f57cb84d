/*
 * Shows device RAM use and the running apps, and kills the background processes of the apps the
 * user leaves selected. On creation the view is bound, an ad is loaded, the RAM gauge is filled
 * from /proc/meminfo and ActivityManager, and loadRunningApps lists the processes off the UI
 * thread. Its onPostExecute builds the adapter pair and selects every row. A button tap kills each
 * selected package, dismisses those rows with an animation and sets wait, which blocks taps and
 * row toggles until MyOnDismissCallback has removed the rows, redrawn the gauge and cleared wait.
 */
package com.cyvolin.ramcleaner.memorybooster;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.AnimateDismissAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.OnDismissCallback;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Used RAM in MB as last computed by the gauge refresh or a button clean; being static, it is
	 * shared by every instance of this fragment.
	 */
	public static long used1=0;
	public static final String FullScreen_AD_ID="YOUR_FULLSCREEN_AD_UNIT_ID";
	public static final String Banner_AD_ID="YOUR_BANNER_AD_UNIT_ID";
	private LayoutInflater mInflater;
	ListView listViewRunnigApps;
	private int total_memory;
	private Adapter adapter;
	TextView tvRunningAppsCount,ramUsed,ramPersentage1;
	ImageView img;
	TextView ramFree;
	TextView tvRamUsedByApps;
	float ramUsedByApps = 0;
	private int totalAppsCount;
	private long availableMegs;
	private long ramused;
	AnimateDismissAdapter animateDismissAdapter; 
	/**
	 * Read once when the class loads; setBg uses it to pick the background setter for this API
	 * level.
	 */
	static final int sdk = Build.VERSION.SDK_INT;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, null);
		final View v=inflater.inflate(R.layout.main_layout, container, false);
		// Kept for Adapter.getView, which inflates its rows with it.
		mInflater = LayoutInflater.from(getActivity());
		AdView ads=(AdView)v.findViewById(R.id.Ads);
        AdRequest adRequest = new AdRequest.Builder().build();
        ads.loadAd(adRequest);
		ramUsed=(TextView) v.findViewById(R.id.ram_used);
		img=(ImageView) v.findViewById(R.id.imageView1);
		ramPersentage1=(TextView) v.findViewById(R.id.ram_percentage_1);
		ramFree=(TextView) v.findViewById(R.id.ram_free);
		tvRunningAppsCount=(TextView) v.findViewById(R.id.running_apps_count);
		tvRamUsedByApps=(TextView) v.findViewById(R.id.ram_used_by_apps);

        final CircularProgressButton btn= (CircularProgressButton) v.findViewById(R.id.circularButton1);
        btn.setIndeterminateProgressMode(true);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// Until loadRunningApps has built the adapters, a tap does nothing.
					if (animateDismissAdapter == null) return;
				
				// Progress 0 means no animation is running; the timer below sets it back to 0
				// three seconds after a clean, so the next tap can animate again.
				if(btn.getProgress()==0){
					simulateSuccessProgress(btn);
				}
					// wait stays true from here until MyOnDismissCallback.onDismiss clears it, so
					// a second tap while rows are still animating out does nothing.
					if (wait == false) {	
			        	wait=true;
			        	ActivityManager activityManager=(ActivityManager)getActivity().getSystemService(Context.ACTIVITY_SERVICE);
			        	// Each entry is a row position in animateDismissAdapter; the package at
			        	// that row has its background processes killed, and its PSS size is taken
			        	// off the total shown as savable.
			        	for (int i=0;i<mSelectedPositions.size();i++)
			        	{
			        		try{
			        		App app = ((App)animateDismissAdapter.getItem(mSelectedPositions.get(i)));
		        	 		activityManager.killBackgroundProcesses(app.getPackageName());
		        	 		ramUsedByApps = ramUsedByApps - app.getSize();
			        		}catch (IndexOutOfBoundsException e)
			        		{
			        			// On an out-of-range position the same lookup is tried once more;
			        			// a failure there is only printed, and the loop goes on to the
			        			// next position.
			        			try{
			        	        	App app = (App)animateDismissAdapter.getItem(mSelectedPositions.get(i));
			        	 		  activityManager.killBackgroundProcesses(app.getPackageName());
			        	 		 ramUsedByApps = ramUsedByApps - app.getSize();
			        			}catch (Exception ee){
			        		        
			        		        ee.printStackTrace();
			        		        }
			        		     e.printStackTrace();   
			        		}
			     		    	
			        	}
			        	// Counts what was selected, not what was actually killed, so the shown
			        	// count drops by the number of selected positions.
			        	totalAppsCount = totalAppsCount - mSelectedPositions.size();
			        	// Only starts the row animation; the rows leave the adapter later, in
			        	// MyOnDismissCallback.
			        	animateDismissAdapter.animateDismiss(mSelectedPositions);
			        	// Cleared right after the dismiss call, so a later tap starts with no
			        	// selection until rows are toggled again.
			        	mSelectedPositions.clear();

			         	// Shows the magnitude only, so a total that fell below zero after the
			         	// subtractions is still shown as positive.
			         	ramUsedByApps = Math.abs(ramUsedByApps);
			        	
			        	tvRamUsedByApps.setText(formatSize(ramUsedByApps)+" can be save");
			        	tvRunningAppsCount.setText(""+totalAppsCount);
			        // Used RAM in MB is total from /proc/meminfo less currently free memory, read
			        // again after the kills.
			        used1=	getTotalMemory()-available();				
			        	// A new Timer fires once after 3000 ms.
			        	Timer t=new Timer();
			        	t.schedule(new TimerTask() {					
					@Override
					public void run() {		
						// The TimerTask runs on a timer thread, so the button is updated on the UI
						// thread. The button's own queue still takes it once the screen is gone.
						btn.post(new Runnable() {
							
							@Override
							public void run() {
								 btn.setProgress(0);
							}
						});						
					}
				}, 3000);
			        	
			        }
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		// Needs the TextViews and image bound above, since it writes to them directly.
		progressWheelAnimation();
		listViewRunnigApps=(ListView) v.findViewById(R.id.lv_apps);
		listViewRunnigApps.setOnItemClickListener(this);
		// The list is filled asynchronously; until onPostExecute runs, animateDismissAdapter is
		// null and the button returns early.
		new loadRunningApps().execute();
		

		
		return v;
		
	}
	  /**
	   * Drives the button's progress from 1 to 100 over 1500 ms, easing in and out, as a purely
	   * visual effect; it does not follow the real cleaning work.
	   */
	  @SuppressLint("NewApi")
private void simulateSuccessProgress(final CircularProgressButton button) {
			     ValueAnimator progressAnimation = ValueAnimator.ofInt(1, 100);
			     progressAnimation.setDuration(1500);
			     progressAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			     progressAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			         @Override
			         public void onAnimationUpdate(ValueAnimator animation) {
			             Integer value = (Integer) animation.getAnimatedValue();
			             button.setProgress(value);
			         }
			     });
			     progressAnimation.start();
			 }
	/**
	 * Refreshes the gauge image and the used, percentage and free texts from current memory
	 * figures.
	 */
	void progressWheelAnimation() {
			// getTotalMemory runs first on this line and sets total_memory, which the percentage
			// below divides by; available() also refreshes availableMegs, which the free text
			// reads.
			ramused = getTotalMemory() - available();
			used1=ramused;
			
			

			
			loadImage(ramused,total_memory);
			
			ramUsed.setText(ramused+" MB");
			// Integer arithmetic, e.g. 2900 MB used of 3800 MB gives 290000/3800 = 76%.
			ramPersentage1.setText(ramused*100/total_memory+"%");
			ramFree.setText(availableMegs+" MB");

		
	}
	/**
	 * Picks one of ten gauge images by used percentage in steps of ten, e.g. 2900 of 3800 MB is
	 * 76%, which falls in (70, 80] and shows per_80; 10% or less shows per_10 and above 90% shows
	 * per_100.
	 */
	void loadImage(long usedMemory,int totalMemory)
	{
		  Drawable image;
	
		// Integer division truncates, so 10.9% counts as 10 and takes the per_10 image.
		int persentage = (int)( usedMemory*100/ totalMemory);
		if (persentage <=10) {
			image = getRes(R.drawable.per_10);
			setBg(image);
		}
		else if (persentage >10 && persentage <=20) {
			image = getRes(R.drawable.per_20);
			setBg(image);

		}
		else if (persentage >20 &&  persentage <=30) {
			image = getRes(R.drawable.per_30);
			setBg(image);

		}
		else if (persentage >30 && persentage <=40) {
			image = getRes(R.drawable.per_40);
			setBg(image);

		}
		else if (persentage >40 && persentage <=50) {
			image = getRes(R.drawable.per_50);
			setBg(image);

		}
		else if (persentage >50 && persentage <=60) {
			image = getRes(R.drawable.per_60);
			setBg(image);

		}
		else if (persentage >60 && persentage <=70) {
			image = getRes(R.drawable.per_70);
			setBg(image);

		}
		else if (persentage >70 && persentage <=80) {
			image = getRes(R.drawable.per_80);
			setBg(image);

		}
		else if (persentage >80 && persentage <=90) {
			image = getRes(R.drawable.per_90);
			setBg(image);

		}
		else if (persentage >90) {
			image = getRes(R.drawable.per_100);
			setBg(image);

		}
		else
		{
			image = getRes(R.drawable.per_10);
			setBg(image);

		}
		
		
	}
	private Drawable getRes(int resId)
	{
		 return getResources().getDrawable(resId);      
	}
	/**
	 * setBackground exists only from Jelly Bean on, so older versions use the deprecated
	 * setBackgroundDrawable.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressWarnings("deprecation")
	private void setBg(Drawable image)
	{
		 if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
	    	 img.setBackgroundDrawable(image);                	     
	     }else {
	    	 img.setBackground(image);         	    
	     }
	}
	/**
	 * Runs once the dismiss animation has finished and does the real removal of the dismissed
	 * rows.
	 */
	private class MyOnDismissCallback implements OnDismissCallback {

		@Override
		public void onDismiss(final AbsListView listView, final int[] reverseSortedPositions) {
			// Positions come highest first, so removing one never shifts those still to be
			// removed, e.g. [5, 2] drops row 5 and then row 2.
			for (int position : reverseSortedPositions) {
				try {
					
						 adapter.remove(position);
			               animateDismissAdapter.notifyDataSetChanged();
					adapter.notifyDataSetChanged();
					
				} catch (Exception e) {
					e.printStackTrace();
					
				}
				
			}
			// The screen may have been left while the rows animated out.
			if (isAdded()) progressWheelAnimation();
			// Re-enables the button and row toggles that were blocked while the clean ran.
			wait=false;
		}

	}

/**
 * Row views for the app list; items are App objects, and the checkbox mirrors each app's selected
 * flag.
 */
private class Adapter extends ArrayAdapter<Object> {

public Adapter(ArrayList<Object> apps) {
	super(apps);
	
}

@Override
public View getView(int position, View view, ViewGroup parent) {
	// A recycled row is reused and only its contents are rebound below.
	if (view == null) {
		view = mInflater.inflate(R.layout.list_item_layout, null);
	}

	ImageView icon = (ImageView) view.findViewById(R.id.app_icon);
	TextView title = (TextView) view.findViewById(R.id.app_title);
	TextView appSize = (TextView) view.findViewById(R.id.app_size);
	
	CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box);
	App app = (App) getItem(position);
	icon.setImageDrawable(app.icon);
	title.setText(app.getTitle());

	appSize.setText(formatSize(app.getSize()));

	// Set on every bind, so a recycled row never shows the check state of the app it last held.
	checkBox.setChecked(app.isSelected());
		
	return view;
	}
}

/**
 * Guard shared by the button, row clicks and the dismiss callback; true while a clean is in
 * progress.
 */
boolean wait;

/**
 * Lists running processes on a worker thread, measures their memory, then hands the list to the
 * ListView on the UI thread.
 */
public class loadRunningApps extends AsyncTask<Void, Void, String>{

	ProgressDialog dialog;
	private ActivityManager localActivityManager;
	private Context context;
	/**
	 * Filled only in doInBackground and read in onPostExecute, which runs after it finishes.
	 */
	ArrayList<Object> applist = new ArrayList<Object>();
	@Override		
	protected void onPostExecute(String result) {
		
		super.onPostExecute(result);
		// A fresh adapter pair is built on each load, and the dismiss adapter wraps the plain one
		// so rows can animate out.
		adapter= new Adapter(applist);
		animateDismissAdapter=new AnimateDismissAdapter(adapter, new MyOnDismissCallback());
		animateDismissAdapter.setAbsListView(listViewRunnigApps);
		listViewRunnigApps.setAdapter(animateDismissAdapter);
		
		tvRunningAppsCount.setText(""+applist.size());	
		ramUsedByApps=Math.abs(ramUsedByApps);
		tvRamUsedByApps.setText(formatSize(ramUsedByApps)+" can be save");	
		animateDismissAdapter.notifyDataSetChanged();
		// Every row starts selected, matching the selected flag set on each App in doInBackground,
		// so a tap with no toggling kills all listed apps.
		for(int i=0;i<applist.size();i++)
			mSelectedPositions.add(i);
		totalAppsCount=mSelectedPositions.size();
}
	
	@Override
	protected void onPreExecute() {	
		super.onPreExecute();
		// Taken here, on the UI thread, as the fragment may be detached before the worker ends.
		context=getActivity();
	}
		
	@Override
	protected String doInBackground(Void... params) {
			// Builds one App per running process. Only those whose process name resolves to an
			// installed package label are kept, and the process named com.example.rambooster is
			// skipped.
			ActivityManager manager=(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    	     PackageManager mPackManager = context.getPackageManager(); 
            List<ActivityManager.RunningAppProcessInfo>  runningProcesses=manager.getRunningAppProcesses();
            if(runningProcesses != null)
	        {
	            for(int k = 0; k< runningProcesses.size(); k++)
	            {
	            	ActivityManager.RunningAppProcessInfo pInfo=runningProcesses.get(k);
	            	App app = new App();
	            	app.setPackageName(pInfo.processName);
	            	app.pId = pInfo.pid;
	            	app.setSelected(true);	            			
	                CharSequence label = null;
                   try {
						// The process name is looked up as a package name. Where no package has
						// that name, the lookup throws and label stays null.
						label =  mPackManager.getApplicationLabel( mPackManager.getApplicationInfo(runningProcesses.get(k).processName, PackageManager.GET_META_DATA));
					} catch (PackageManager.NameNotFoundException e1) {
						e1.printStackTrace();
					}
                   
                   // label + "" gives "null" for a null label, but such apps are not added below.
                   app.setTitle(label + "");
		                try {
                        		
	                	app.icon = mPackManager.getApplicationIcon(mPackManager.getApplicationInfo(runningProcesses.get(k).processName, PackageManager.GET_META_DATA));
						
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
                   
	               if (!pInfo.processName.equalsIgnoreCase("com.example.rambooster")) {
		               if (label != null) { 
		            	   applist.add(app);
		               }
	               }
	            
	            }
	            // Runs after the list is complete, so each pid sent for memory info lines up with
	            // its App by index.
	            process_memory();
	        }
		return "";
		
		
	
	}

    /**
     * Sums the PSS of every listed process into ramUsedByApps and stores each one's PSS on its
     * App. Any error is swallowed and leaves the partial total, and the return value is always 0.
     */
    public int process_memory()
    {
    	ramUsedByApps = 0;
        try{
        localActivityManager =(ActivityManager)  context.getSystemService(Context.ACTIVITY_SERVICE);
        int[] pids = new int[applist.size()];
        for (int i = 0; i < applist.size(); i++) 
        	pids[i] = ((App)applist.get(i)).pId;
        // Results come back in the same order as the pid array, which lets the loop below index
        // applist with the same idx.
        Debug.MemoryInfo[] procsMemInfo = localActivityManager.getProcessMemoryInfo(pids);
        for (int idx = 0; idx < procsMemInfo.length; idx++)
        {
            // getTotalPss is in kilobytes, so ramUsedByApps is in KB, which is the unit formatSize
            // expects.
            ramUsedByApps += procsMemInfo[idx].getTotalPss();
        	((App)applist.get(idx)).setSize(procsMemInfo[idx].getTotalPss());
        }
    } catch (Throwable t) {
    }
    return 0;
}
}


/**
 * Free memory in whole MB, also cached in availableMegs for the free-RAM text.
 */
public long available()
{
	ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
	ActivityManager activityManager = (ActivityManager)getActivity().getSystemService(Context.ACTIVITY_SERVICE);
	activityManager.getMemoryInfo(mi);
	 // availMem is in bytes, e.g. 1610612736 / 1048576 = 1536 MB.
	 availableMegs = mi.availMem / 1048576L;
	return availableMegs;

}			

/**
 * Total RAM in MB from the first line of /proc/meminfo, also stored in total_memory; returns -1 on
 * an IOException, with total_memory left as it was.
 */
public long getTotalMemory()
{
   long result = -1;
   try
   {
      BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
      // Splits on runs of whitespace, e.g. a first line of "MemTotal:  3891234 kB" gives tokens[1]
      // = "3891234", and 3891234/1024 = 3800 MB.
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
/**
 * Takes a size in KB, e.g. 2048 becomes "2 MB" and 900 stays "900 KB"; the value is truncated, not
 * rounded.
 */
private String formatSize(float size) {
	String suffix = "KB";

	if (size >= 1024) {
		suffix = "MB";
		size /= 1024;
	}
	if (size >= 1048576) {
		suffix = "GB";
		size /= 1048576;
	}

	return String.format(Locale.US, "%d %s", (int) size, suffix);
}
/**
 * Collects the running processes into app_list2 on a separate thread, without labels, sizes or
 * filtering, and clears wait once the list is read.
 */
private void test() {
	app_list2=new ArrayList<Object>();
	new Thread(new Runnable() {			
		@Override
		public void run() {
			Log.d("ram widget", "optimizing");
				ActivityManager manager=(ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
			     List<ActivityManager.RunningAppProcessInfo>  runningProcesses=manager.getRunningAppProcesses();
			       if(runningProcesses != null){
			    	   for(int k = 0; k< runningProcesses.size(); k++)
			            {
			            	ActivityManager.RunningAppProcessInfo pInfo=runningProcesses.get(k);
			            	App app = new App();
			            	app.setPackageName(pInfo.processName);
			            	app.pId = pInfo.pid;
			          	app_list2.add(app);
			            }
			    	   wait=false;
			    	   Log.d("ram widget", "optimizing finished");
			       }
				
			    Log.d("ram widget", "applist size "+app_list2.size());
			
		}
	}).start(); 
}
ArrayList<Object> app_list2;
/**
 * Toggles the tapped row's selection and keeps mSelectedPositions in step with it; ignored while a
 * clean is in progress.
 */
@Override
public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	if (wait == false) {
	
		
		App app = ((App)animateDismissAdapter.getItem(position));
		

		app.setSelected(!app.isSelected());
		if (app.isSelected()) {
			mSelectedPositions.add(position);
			
		} else {
			// The Integer cast makes this remove(Object), dropping the value equal to position
			// rather than the entry at that index.
			mSelectedPositions.remove((Integer)position);
			}
		animateDismissAdapter.notifyDataSetChanged();
		adapter.notifyDataSetChanged();
	
	}
	
}
		
/**
 * Kills every process collected in app_list2 by package name, then dismisses the selected rows and
 * lowers used1 by the used memory now measured.
 */
private void testClean() {
	try {
	
		Log.d("ram widget", "started cleaning");
		if (wait == true) {
			Log.d("ram widget", "waiting cleaning");
		}else{
			wait=true;
			ActivityManager activityManager=(ActivityManager)getActivity().getSystemService(Context.ACTIVITY_SERVICE);
			
			for (int i=0;i<app_list2.size();i++)
			{
				try{
					App app = (App) app_list2.get(i);
					activityManager.killBackgroundProcesses(app.getPackageName());
					ramUsedByApps = ramUsedByApps - app.getSize();
					Log.d("ram widget", "cleaning item "+i);
				}catch (IndexOutOfBoundsException e)
				{
					Log.d("ram widget", "cleaning error "+i);
					e.printStackTrace();   
				}
		    	
			}
			Log.d("ram widget", "cleaning finished ");
			totalAppsCount-=app_list2.size();
			animateDismissAdapter.animateDismiss(mSelectedPositions);
			mSelectedPositions.clear();
				 used1=used1- (getTotalMemory() - available());
			
		}
		
       
	
	} catch (Exception e) {
        
        e.printStackTrace();
        }
}
/**
 * Row positions of the selected apps, in toggle order; filled with every row after a load and
 * emptied after each button clean.
 */
ArrayList<Integer> mSelectedPositions = new ArrayList<Integer>();
}
