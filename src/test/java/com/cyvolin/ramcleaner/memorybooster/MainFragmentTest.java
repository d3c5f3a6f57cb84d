/*
 * Tests the booster tab inside a real TabsActivity and holds the helpers the other test classes
 * share: install adds a labelled package, run replaces the running-process list, setFreeMb sets
 * free memory and await polls. List loading runs synchronously through the AsyncTask executor
 * override. totalMb comes from the host's /proc/meminfo, and the fragment's used figures are
 * checked against it.
 */
package com.cyvolin.ramcleaner.memorybooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dd.CircularProgressButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.FileReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The booster tab, opened as TabsActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

	private ActivityManager am;
	private long totalMb;
	private ActivityController<TabsActivity> controller;

	@Before
	public void setUp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Runs the running-apps task where execute() is called, so its rows are there at once.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
			// The first meminfo line has the form MemTotal: 16384000 kB. Token 1 is the kilobyte
			// count, and dividing by 1024 gives megabytes, 16000 here.
			totalMb = Long.parseLong(reader.readLine().split("\\s+")[1]) / 1024;
		}
	}

	static void install(String packageName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// nonLocalizedLabel gives the package a label without a string resource, so the list can
		// show it as the row title.
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	static void run(ActivityManager am, String... processNames) {
		List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
		for (int i = 0; i < processNames.length; i++) {
			// Pids start at 100 in argument order, and setProcesses replaces any earlier list
			// rather than adding to it.
			processes.add(new ActivityManager.RunningAppProcessInfo(processNames[i], 100 + i, null));
		}
		shadowOf(am).setProcesses(processes);
	}

	static void setFreeMb(ActivityManager am, long freeMb) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// ActivityManager reports availMem in bytes, so megabytes are multiplied by 1048576; for
		// example, 300 MB is 314572800 bytes.
		info.availMem = freeMb * 1048576L;
		shadowOf(am).setMemoryInfo(info);
	}

	/** Runs the main looper until the condition holds, at most the given milliseconds. */
	static void await(long millis, BooleanSupplier condition) throws InterruptedException {
		// Checks the condition before each 20 ms sleep and idles the looper after it, so posted
		// work can make the condition true. On timeout it returns quietly, and the caller's own
		// assertion reports the failure.
		for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private MainFragment open() {
		controller = Robolectric.buildActivity(TabsActivity.class).setup();
		TabsActivity activity = controller.get();
		// A few frames, so the list lays out its rows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return (MainFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":0");
	}

	private static String text(MainFragment fragment, int id) {
		return ((TextView) fragment.getView().findViewById(id)).getText().toString();
	}

	private static int ringOf(MainFragment fragment) {
		// The resource id that the ring's background drawable was created from, compared with the
		// per_N drawables.
		return shadowOf(fragment.img.getBackground()).getCreatedFromResId();
	}

	private static View row(MainFragment fragment, int position) {
		return fragment.listViewRunnigApps.getChildAt(position);
	}

	private static void tapRow(MainFragment fragment, int position) {
		fragment.listViewRunnigApps.performItemClick(row(fragment, position), position, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@Test
	public void memoryFiguresFollowMeminfoAndFreeMemory() {
		// A quarter free means 75% used: total 16000 gives free 4000 and used 12000, and the ring
		// rounds 75 up to per_80.
		long free = totalMb / 4;
		setFreeMb(am, free);
		MainFragment fragment = open();
		assertEquals((totalMb - free) + " MB", text(fragment, R.id.ram_used));
		assertEquals("75%", text(fragment, R.id.ram_percentage_1));
		assertEquals(free + " MB", text(fragment, R.id.ram_free));
		assertEquals(R.drawable.per_80, ringOf(fragment));
	}

	@Test
	public void ringImageStepsRoundUpToTheNextTen() {
		setFreeMb(am, totalMb / 2);
		MainFragment fragment = open();
		long[][] cases = {{0, R.drawable.per_10}, {10, R.drawable.per_10}, {11, R.drawable.per_20},
				{80, R.drawable.per_80}, {81, R.drawable.per_90}, {90, R.drawable.per_90},
				{91, R.drawable.per_100}, {100, R.drawable.per_100}};
		for (long[] c : cases) {
			// loadImage takes used and total. With total 100 the first value is the percentage,
			// and each step rounds up to the next ten, so 0 shows per_10 and 91 shows per_100.
			fragment.loadImage(c[0], 100);
			assertEquals("used " + c[0] + "%", c[1], ringOf(fragment));
		}
	}

	@Test
	public void runningAppsListShowsEachProcessWithAPackage() {
		install("com.example.mail", "Mail");
		// system_daemon has no installed package, so only mail is listed and counted.
		run(am, "com.example.mail", "system_daemon");
		setFreeMb(am, totalMb / 2);
		MainFragment fragment = open();
		assertEquals(1, fragment.listViewRunnigApps.getAdapter().getCount());
		View row = row(fragment, 0);
		assertEquals("Mail", ((TextView) row.findViewById(R.id.app_title)).getText().toString());
		// Nothing sets a memory figure for the process, so its size and the total that can be
		// saved are both 0 KB.
		assertEquals("0 KB", ((TextView) row.findViewById(R.id.app_size)).getText().toString());
		assertTrue(((CheckBox) row.findViewById(R.id.check_box)).isChecked());
		assertEquals("1", text(fragment, R.id.running_apps_count));
		assertEquals("0 KB can be save", text(fragment, R.id.ram_used_by_apps));
	}

	@Test
	public void tapOnRowTogglesItsBoxAndSelection() {
		install("com.example.mail", "Mail");
		run(am, "com.example.mail");
		setFreeMb(am, totalMb / 2);
		MainFragment fragment = open();
		// Rows start checked. One tap unchecks the row and drops position 0 from
		// mSelectedPositions, and the next tap checks it and adds it back.
		tapRow(fragment, 0);
		assertFalse(((CheckBox) row(fragment, 0).findViewById(R.id.check_box)).isChecked());
		assertTrue(fragment.mSelectedPositions.isEmpty());
		tapRow(fragment, 0);
		assertTrue(((CheckBox) row(fragment, 0).findViewById(R.id.check_box)).isChecked());
		assertEquals(Arrays.asList(0), fragment.mSelectedPositions);
	}

	@Test
	public void boostKillsTheSelectedAppsAndDismissesTheirRows() throws Exception {
		install("com.example.mail", "Mail");
		install("com.example.maps", "Maps");
		run(am, "com.example.mail", "com.example.maps");
		setFreeMb(am, totalMb / 2);
		MainFragment fragment = open();
		// Unchecking maps leaves only mail selected. Free memory is raised by 100 before the click
		// so the refreshed free figure can be checked.
		tapRow(fragment, 1);
		setFreeMb(am, totalMb / 2 + 100);
		CircularProgressButton button = (CircularProgressButton) fragment.getView().findViewById(R.id.circularButton1);
		button.performClick();
		// Two seconds of looper time let the kill, the row dismissal and the figure refresh run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		assertEquals("com.example.mail", shadowOf(am).getBackgroundPackage());
		assertEquals(1, fragment.listViewRunnigApps.getAdapter().getCount());
		assertEquals("Maps", ((TextView) row(fragment, 0).findViewById(R.id.app_title)).getText().toString());
		assertEquals("1", text(fragment, R.id.running_apps_count));
		assertEquals((totalMb / 2 + 100) + " MB", text(fragment, R.id.ram_free));
		// The button sits at full progress after the boost and returns to 0 within the six-second
		// wait.
		assertEquals(100, button.getProgress());
		await(6000, () -> button.getProgress() == 0);
		assertEquals(0, button.getProgress());
	}

	@Test
	public void whileABoostRunsTapsChangeNothing() {
		install("com.example.mail", "Mail");
		run(am, "com.example.mail");
		setFreeMb(am, totalMb / 2);
		MainFragment fragment = open();
		CircularProgressButton button = (CircularProgressButton) fragment.getView().findViewById(R.id.circularButton1);
		button.performClick();
		// The click sets wait. While it is set, row taps leave mSelectedPositions empty and a
		// second click leaves the row count unchanged.
		assertTrue(fragment.wait);
		tapRow(fragment, 0);
		assertTrue(fragment.mSelectedPositions.isEmpty());
		int rows = fragment.listViewRunnigApps.getAdapter().getCount();
		button.performClick();
		assertEquals(rows, fragment.listViewRunnigApps.getAdapter().getCount());
		assertEquals("0", text(fragment, R.id.running_apps_count));
	}

	@Test
	public void aTapBeforeTheListIsLoadedLeavesLaterBoostsWorking() {
		install("com.example.mail", "Mail");
		run(am, "com.example.mail");
		setFreeMb(am, totalMb / 2);
		List<Runnable> loading = new ArrayList<>();
		// Queues the list load instead of running it, so the first click lands before any row
		// exists. Running the queue afterwards loads the list, and the second click must still
		// kill mail.
		ShadowPausedAsyncTask.overrideExecutor(loading::add);
		MainFragment fragment = open();
		View button = fragment.getView().findViewById(R.id.circularButton1);
		button.performClick();
		loading.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		button.performClick();
		assertEquals("com.example.mail", shadowOf(am).getBackgroundPackage());
	}

	@Test
	public void leavingTheScreenRightAfterABoostDoesNotCrash() throws Exception {
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		try {
			open().getView().findViewById(R.id.circularButton1).performClick();
			// The activity is torn down right after the click, while boost work may still be
			// pending. Idling the looper and the 3.5 s sleep give posted and background work time
			// to run, and the default handler catches anything thrown on another thread.
			controller.pause().stop().destroy();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			Thread.sleep(3500);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertNull(crash[0]);
	}
}
