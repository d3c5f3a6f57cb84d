/*
 * Drives RamClean, Util and MyService directly against Robolectric's ActivityManager shadow. Each
 * test seeds running processes and free memory through MainFragmentTest's helpers, runs a cleaner,
 * then reads which package was killed last and which toasts appeared. Some collection runs off the
 * main thread, so those tests poll with MainFragmentTest.await before asserting.
 */
package com.cyvolin.ramcleaner.memorybooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Cleaning without a screen and the service, as a caller uses them. */
@RunWith(RobolectricTestRunner.class)
public class CleanTest {

	private Application app;
	private ActivityManager am;
	private long total;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		total = Util.getTotalMemory();
		// Util.getTotalMemory is used as megabytes here. With total 8000, free is 4000 and used is
		// 4000, which is what the getMemory assertion expects.
		MainFragmentTest.setFreeMb(am, total / 2);
	}

	@Test
	public void ramCleanKillsTheCollectedProcessesAndToastsTheFreedMegabytesOnce() throws Exception {
		MainFragmentTest.run(am, "com.example.mail", "com.example.maps");
		RamClean cleaner = new RamClean(app);
		cleaner.cleanAction();
		// cleanAction collects in the background, so the test waits until both processes are in
		// applist.
		MainFragmentTest.await(5000, () -> cleaner.applist.size() == 2);
		assertEquals("used " + (total - total / 2) + "\n free " + total / 2, cleaner.getMemory());

		// Free memory rises by 120 MB between collection and clean, and the toast reports that
		// difference: with total 8000, 4000 before and 4120 after give "120 MB freed". Maps,
		// killed last, is the recorded background package.
		MainFragmentTest.setFreeMb(am, total / 2 + 120);
		cleaner.clean();
		assertEquals("com.example.maps", shadowOf(am).getBackgroundPackage());
		assertEquals("120 MB freed", ShadowToast.getTextOfLatestToast());

		// A second collection adds news to the same applist, making three entries, yet the second
		// clean kills nothing and shows no second toast.
		MainFragmentTest.run(am, "com.example.news");
		cleaner.cleanAction();
		MainFragmentTest.await(5000, () -> cleaner.applist.size() == 3);
		cleaner.clean();
		assertEquals("com.example.maps", shadowOf(am).getBackgroundPackage());
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void cleanRamKillsOnAWorkerThreadAndToastsOnTheMainThread() throws Exception {
		MainFragmentTest.run(am, "com.example.mail");
		// Free memory never changes here, so the freed figure is 0. The test idles the main looper
		// while waiting because the toast is posted there.
		Util.cleanRam(app);
		MainFragmentTest.await(5000, () -> ShadowToast.getLatestToast() != null);
		assertEquals("com.example.mail", shadowOf(am).getBackgroundPackage());
		assertEquals("0 MB freed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void utilTestAndTest2CollectAndKill() throws Exception {
		MainFragmentTest.run(am, "com.example.mail");
		new Util(app).test();
		// test() kills asynchronously, so the test waits until mail is the recorded background
		// package.
		MainFragmentTest.await(5000, () -> "com.example.mail".equals(shadowOf(am).getBackgroundPackage()));
		assertEquals("com.example.mail", shadowOf(am).getBackgroundPackage());

		MainFragmentTest.run(am, "com.example.maps");
		new Util(app).test2();
		// No wait is needed here: test2 has already collected and killed when it returns.
		assertEquals("com.example.maps", shadowOf(am).getBackgroundPackage());
	}

	@Test
	public void testCleanKillsNothingWhileWaitIsSet() {
		Util util = new Util(app);
		MainFragmentTest.run(am, "com.example.mail");
		util.test2();
		App maps = new App();
		maps.setPackageName("com.example.maps");
		util.app_list2.add(maps);
		Util.wait = true;
		util.testClean();
		// With wait set, testClean kills neither the collected mail nor the added maps, so mail
		// from test2 stays the last killed package.
		assertEquals("com.example.mail", shadowOf(am).getBackgroundPackage());
	}

	@Test
	public void serviceIsDeclaredAndGivesNoBinder() throws Exception {
		// getServiceInfo throws NameNotFoundException when no such service is declared, so this
		// line alone checks the declaration.
		app.getPackageManager().getServiceInfo(new ComponentName(app, MyService.class), 0);
		MyService service = Robolectric.buildService(MyService.class).create().bind().get();
		assertNull(service.onBind(new Intent(app, MyService.class)));
	}
}
