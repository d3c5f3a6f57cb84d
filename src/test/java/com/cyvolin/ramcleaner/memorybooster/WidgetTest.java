/*
 * Runs the two widget providers and the receiver through Robolectric's AppWidgetManager shadow.
 * createWidget builds a widget's views from its layout, getViewFor returns them as the home screen
 * shows them, and clicks on those views fire the pending intents the providers attached.
 * Broadcasts are recorded on the application shadow, and delayed redraws are waited for with
 * MainFragmentTest.await.
 */
package com.cyvolin.ramcleaner.memorybooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

/** The two home-screen widgets and their receiver, as a home screen runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.HomeScreen.class)
public class WidgetTest {

	/** Robolectric's home screen, given the update by provider that the widgets push with. */
	@Implements(AppWidgetManager.class)
	public static class HomeScreen extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// The providers update by component name. This shadow forwards that call to every
			// widget id of the provider, so the views from getViewFor reflect it.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	private Application app;
	private ActivityManager am;
	private ShadowAppWidgetManager widgets;
	private long total;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		total = Util.getTotalMemory();
		// Expected strings are built from total in megabytes; with total 8000 and free 4000, the
		// first text reads used 4000MB free 4000MB.
		MainFragmentTest.setFreeMb(am, total / 2);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	private List<String> broadcastActions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	@Test
	public void textWidgetShowsFiguresOpensTheAppAndSendsItsButtons() {
		int id = widgets.createWidget(WidgetActivity.class, R.layout.widget_layout);
		View widget = widgets.getViewFor(id);
		// The first draw puts MB after each figure, while the redrawn text in the tests below has
		// no units.
		assertEquals("used " + (total - total / 2) + "MB free " + total / 2 + "MB", text(widget, R.id.textView1Widget));

		widget.findViewById(R.id.textView1Widget).performClick();
		assertEquals(TabsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		widget.findViewById(R.id.button1WidgetRefresh).performClick();
		widget.findViewById(R.id.button1WidgetClean).performClick();
		// Each button broadcasts its own action, and the actions are recorded in click order.
		assertEquals(List.of(Util.WIDGET_UPDATE_ACTION, Util.WIDGET_UPDATE_CLEAN), broadcastActions());
	}

	@Test
	public void refreshRedrawsTheTextFromNewFigures() {
		int id = widgets.createWidget(WidgetActivity.class, R.layout.widget_layout);
		MainFragmentTest.setFreeMb(am, 300);
		widgets.getViewFor(id).findViewById(R.id.button1WidgetRefresh).performClick();
		idle();
		// With total 8000 and free 300, the text becomes used 7700 free 300.
		assertEquals("used " + (total - 300) + " free 300", text(widgets.getViewFor(id), R.id.textView1Widget));
	}

	@Test
	public void cleanShowsProgressKillsAndRedrawsThreeSecondsLater() throws Exception {
		int id = widgets.createWidget(WidgetActivity.class, R.layout.widget_layout);
		MainFragmentTest.run(am, "com.example.mail", "com.example.maps");
		String before = text(widgets.getViewFor(id), R.id.textView1Widget);
		MainFragmentTest.setFreeMb(am, 400);
		app.sendBroadcast(new Intent(Util.WIDGET_UPDATE_CLEAN));
		idle();
		View widget = widgets.getViewFor(id);
		assertEquals(View.VISIBLE, widget.findViewById(R.id.progressBar1Widget).getVisibility());
		assertEquals("com.example.maps", shadowOf(am).getBackgroundPackage());
		// Right after the clean, the progress bar is visible and maps, killed last, is recorded,
		// yet the text still shows the old figures.
		assertEquals(before, text(widget, R.id.textView1Widget));

		String after = "used " + (total - 400) + " free 400";
		// The redraw comes later, so the test polls up to six seconds for the new text; by then
		// the progress bar is hidden.
		MainFragmentTest.await(6000, () -> text(widget, R.id.textView1Widget).equals(after));
		assertEquals(after, text(widget, R.id.textView1Widget));
		assertEquals(View.GONE, widget.findViewById(R.id.progressBar1Widget).getVisibility());
	}

	@Test
	public void percentWidgetShowsUseRedrawsOnAnyBroadcastAndTapSendsItsAction() {
		int id = widgets.createWidget(WidgetActivity2.class, R.layout.widget_layout2);
		View widget = widgets.getViewFor(id);
		// Integer percentage of used memory: with total 8000 and free 4000, 4000 * 100 / 8000
		// gives 50%.
		assertEquals((total - total / 2) * 100 / total + "%", text(widget, R.id.buttonWidgetPercent));

		MainFragmentTest.setFreeMb(am, total / 4);
		// Any action sent to WidgetActivity2 redraws it; with a quarter free and total 8000, 6000
		// * 100 / 8000 gives 75%.
		app.sendBroadcast(new Intent("any.action").setClass(app, WidgetActivity2.class));
		idle();
		assertEquals((total - total / 4) * 100 / total + "%", text(widget, R.id.buttonWidgetPercent));

		widget.findViewById(R.id.buttonWidgetPercent).performClick();
		// The recorded broadcasts are the explicit one above, followed by the widget's own action
		// from the tap.
		assertEquals(List.of("any.action", Util.WIDGET2_UPDATE_ACTION2), broadcastActions());
	}

	@Test
	public void percentCleanKillsAndShowsTheNewPercentageThreeSecondsLater() throws Exception {
		int id = widgets.createWidget(WidgetActivity2.class, R.layout.widget_layout2);
		MainFragmentTest.run(am, "com.example.mail");
		// Three quarters are free before the tap, so with total 8000 the delayed percentage is
		// 2000 * 100 / 8000 = 25%.
		MainFragmentTest.setFreeMb(am, total * 3 / 4);
		widgets.getViewFor(id).findViewById(R.id.buttonWidgetPercent).performClick();
		idle();
		assertEquals("com.example.mail", shadowOf(am).getBackgroundPackage());
		String after = (total - total * 3 / 4) * 100 / total + "%";
		View widget = widgets.getViewFor(id);
		MainFragmentTest.await(6000, () -> text(widget, R.id.buttonWidgetPercent).equals(after));
		assertEquals(after, text(widget, R.id.buttonWidgetPercent));
	}

	@Test
	public void receiverIgnoresOtherActions() {
		int id = widgets.createWidget(WidgetActivity.class, R.layout.widget_layout);
		String before = text(widgets.getViewFor(id), R.id.textView1Widget);
		MainFragmentTest.run(am, "com.example.mail");
		MainFragmentTest.setFreeMb(am, 300);
		// Sent explicitly to the receiver with an unknown action, so the text is not redrawn,
		// nothing is killed and the background package stays null.
		app.sendBroadcast(new Intent("any.action").setClass(app, WidgetReceiver.class));
		idle();
		assertEquals(before, text(widgets.getViewFor(id), R.id.textView1Widget));
		assertNull(shadowOf(am).getBackgroundPackage());
	}
}
