/*
 * Exercises the history tab inside the real TabsActivity. setUp registers recording content
 * providers under the Play Store, browser and Maps authorities and fills the clipboard, and
 * installAll registers the three packages. Each test then reads the list rows, taps them or
 * presses clear, and checks which deletes, clipboard change and activity starts followed.
 */
package com.cyvolin.ramcleaner.memorybooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Browser;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The history tab and the helpers a caller may use. */
@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

	/** Records each delete that reaches it, as "uri|selection|args". */
	public static class RecordingProvider extends ContentProvider {
		/**
		 * Filled in call order, so assertions on it check both which deletes ran and their
		 * sequence.
		 */
		final List<String> deletes = new ArrayList<>();

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Null selection args are recorded as the word null, so a delete without args reads
			// uri|null|null.
			deletes.add(uri + "|" + selection + "|" + (args == null ? null : String.join(",", args)));
			return 1;
		}

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private Context context;
	private RecordingProvider playStore;
	private RecordingProvider browser;
	private RecordingProvider maps;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Registering under these authorities routes the content URIs the fragment deletes from to
		// these recorders.
		playStore = Robolectric.setupContentProvider(RecordingProvider.class, "com.google.android.finsky.RecentSuggestionsProvider");
		browser = Robolectric.setupContentProvider(RecordingProvider.class, "browser");
		maps = Robolectric.setupContentProvider(RecordingProvider.class, "com.google.android.maps.SearchHistoryProvider");
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// A non-empty clip, so clearing shows as the text becoming empty.
		clipboard.setPrimaryClip(ClipData.newPlainText("copied", "secret"));
	}

	private static void installAll() {
		MainFragmentTest.install(HistoryFragment.Util.PKG_BROWSER, "Browser");
		MainFragmentTest.install(HistoryFragment.Util.PKG_PLAY_STORE, "Play Store");
		MainFragmentTest.install(HistoryFragment.Util.PKG_CHROME, "Chrome");
	}

	private HistoryFragment open() {
		TabsActivity activity = Robolectric.buildActivity(TabsActivity.class).setup().get();
		idle();
		// FragmentPagerAdapter tags the second page with the pager id and position 1.
		return (HistoryFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":1");
	}

	private static void idle() {
		// Runs 100 ms of main-looper time so posted layout and click work finishes before rows are
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static List<String> rows(HistoryFragment fragment) {
		List<String> rows = new ArrayList<>();
		ListView list = fragment.listViewRunnigApps;
		for (int i = 0; i < list.getChildCount(); i++) {
			boolean checked = ((CheckBox) list.getChildAt(i).findViewById(R.id.check_box)).isChecked();
			// Each row becomes its title plus [x] or [ ] from its check box, for example Google
			// Chrome [x].
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.app_title)).getText() + (checked ? " [x]" : " [ ]"));
		}
		return rows;
	}

	private static void tapRow(HistoryFragment fragment, int position) {
		ListView list = fragment.listViewRunnigApps;
		list.performItemClick(list.getChildAt(position), position, 0);
		idle();
	}

	private String clip() {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
	}

	@Test
	public void listShowsInstalledHistoriesAllCheckedAndTapToggles() {
		installAll();
		HistoryFragment fragment = open();
		// Row titles are the fragment's own names, not the installed labels, and the clipboard row
		// is listed although no package provides it.
		assertEquals(List.of("Browser Web History [x]", "Play Store Search [x]", "Google Chrome [x]", "Clip Board [x]"), rows(fragment));
		tapRow(fragment, 2);
		assertEquals("Google Chrome [ ]", rows(fragment).get(2));
		tapRow(fragment, 2);
		assertEquals("Google Chrome [x]", rows(fragment).get(2));
	}

	@Test
	public void clearEmptiesEveryCheckedHistoryThenTheDialogClosesThroughTheInterstitial() {
		installAll();
		HistoryFragment fragment = open();
		fragment.getView().findViewById(R.id.btn_clear).performClick();
		idle();

		// Play Store suggestions are deleted whole. Browser bookmarks rows are deleted only where
		// the bookmark column is 0, and then the browser searches are deleted.
		assertEquals(List.of("content://com.google.android.finsky.RecentSuggestionsProvider/suggestions|null|null"), playStore.deletes);
		assertEquals(List.of("content://browser/bookmarks|bookmark = ?|0", "content://browser/searches|null|null"), browser.deletes);
		assertEquals("", clip());
		Intent chrome = shadowOf(fragment.getActivity()).getNextStartedActivity();
		assertEquals("com.android.chrome", chrome.getComponent().getPackageName());
		assertEquals(Uri.parse("chrome://history/"), chrome.getData());

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The button shows the loaded interstitial. Its close callback dismisses the dialog and
		// loads a fresh ad, as the next assertions show.
		dialog.findViewById(R.id.dialogButton).performClick();
		idle();
		assertFalse(dialog.isShowing());
		// The shown interstitial is spent, and a new one was requested.
		assertTrue(fragment.interstitialAd.isLoaded());
	}

	@Test
	public void uncheckedOrMissingHistoriesAreLeftAlone() {
		MainFragmentTest.install(HistoryFragment.Util.PKG_PLAY_STORE, "Play Store");
		HistoryFragment fragment = open();
		// With only the Play Store installed, the browser and Chrome rows are absent; the
		// clipboard row is always there.
		assertEquals(List.of("Play Store Search [x]", "Clip Board [x]"), rows(fragment));
		// Unchecking row 0 leaves only the clipboard checked, so clear touches no provider and
		// starts no activity but still empties the clip.
		tapRow(fragment, 0);
		fragment.getView().findViewById(R.id.btn_clear).performClick();
		idle();
		assertTrue(playStore.deletes.isEmpty());
		assertTrue(browser.deletes.isEmpty());
		assertNull(shadowOf(fragment.getActivity()).getNextStartedActivity());
		assertEquals("", clip());
	}

	@Test
	public void dialogClosesAtOnceWithoutAnInterstitial() {
		HistoryFragment fragment = open();
		// loadAd was never called on this new interstitial, so isLoaded is false and the button
		// must close the dialog itself.
		fragment.interstitialAd = new InterstitialAd(context);
		fragment.getView().findViewById(R.id.btn_clear).performClick();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(dialog).isCancelable());
		dialog.findViewById(R.id.dialogButton).performClick();
		idle();
		assertFalse(dialog.isShowing());
		// Nothing loaded an ad on this path, unlike the close callback in the test above.
		assertFalse(fragment.interstitialAd.isLoaded());
	}

	@Test
	public void helpersDoWhatTheirNamesSay() {
		MainFragmentTest.install(HistoryFragment.Util.PKG_MAPS, "Maps");
		// Both installation checks agree: true for the installed Maps and false for Gmail, which
		// nothing installed.
		assertTrue(HistoryFragment.Util.isAppInstalledInstalled(context, HistoryFragment.Util.PKG_MAPS));
		assertFalse(HistoryFragment.Util.isAppInstalledInstalled(context, HistoryFragment.Util.PKG_GMAIL));
		assertTrue(new HistoryFragment.Util().isPackageExisted(HistoryFragment.Util.PKG_MAPS, context));
		assertFalse(new HistoryFragment.Util().isPackageExisted(HistoryFragment.Util.PKG_GMAIL, context));

		HistoryFragment.Util.clearGoogleMapsSearchHistory(context);
		assertEquals(List.of("content://com.google.android.maps.SearchHistoryProvider/suggestions|null|null"), maps.deletes);
		TabsActivity activity = Robolectric.buildActivity(TabsActivity.class).setup().get();
		// This helper takes an activity, so the test builds one; each call adds one delete to the
		// Play Store recorder.
		assertTrue(HistoryFragment.Util.clearPlayStoreSearchHistory(activity));
		assertEquals(1, playStore.deletes.size());
		// With nothing to clear through, the failure is a false result.
		assertFalse(HistoryFragment.Util.clearPlayStoreSearchHistory(null));

		HistoryFragment.Util.clearChromeHistory(context);
		// Unlike the clear button, this helper starts com.google.android.apps.chrome.Main. Because
		// it is started from the application context, the intent is recorded on the application's
		// shadow.
		assertEquals("com.google.android.apps.chrome.Main", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		HistoryFragment.Util.clipboard(context);
		assertEquals("", clip());
	}
}
