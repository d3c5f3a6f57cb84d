/*
 * Shows a checklist of history sources and clears the checked ones when the clear button is
 * pressed, with ads shown around that. The inner Adapter builds its Item rows once: one row for
 * each of PKG_BROWSER, PKG_PLAY_STORE and PKG_CHROME that is installed, plus a clipboard row that
 * is always added, and all rows start checked. Tapping a row flips its isChecked flag. onClick
 * then finds rows by key through getItem(String) and calls the matching static Util cleaner. After
 * clearing, a dialog appears whose button shows the preloaded interstitial if one is ready, and
 * each close of the interstitial requests the next one.
 */
package com.cyvolin.ramcleaner.memorybooster;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.nhaarman.listviewanimations.itemmanipulation.AnimateDismissAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance handles both row taps and the clear button, so onClick must switch on the view id.
 */
public class HistoryFragment extends Fragment implements AdapterView.OnItemClickListener,View.OnClickListener {

    TextView ramPersentage, ramPersentage1, ramFree, ramUsed;
    TextView tvRamUsedByApps, tvRunningAppsCount;
    /**
     * Created in onCreateView, so getItem(String) and onClick depend on that having run first.
     */
    private Adapter adapter;
    /**
     * Adapter.getView inflates rows with this, so it is set before the adapter is created.
     */
    private LayoutInflater mInflater;
    SharedPreferences pref;
    ListView listViewRunnigApps;
    SharedPreferences.Editor editor;
    ImageView img;
    float ramUsedByApps;
    Context context;
    public static AdView adview;
    AnimateDismissAdapter animateDismissAdapter;
    ArrayList<Integer> mSelectedPositions = new ArrayList();
    /**
     * Created in onCreateView and reloaded by requestNewInterstitial; dialog reads isLoaded to
     * choose cancelability and whether to show it.
     */
    InterstitialAd interstitialAd;
    AdRequest adRequestInter;

    /**
     * Ad unit id given to the interstitial in onCreateView.
     */
    public static final String FullScreen_AD_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    public static final String Banner_AD_ID = "YOUR_BANNER_AD_UNIT_ID";


    public HistoryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.activity_history, container,
                false);

        {


            mInflater = LayoutInflater.from(getActivity());

            Button b = (Button) v.findViewById(R.id.btn_clear);
            b.setOnClickListener(this);


            listViewRunnigApps = (ListView) v.findViewById(R.id.lv_apps);

            listViewRunnigApps.setOnItemClickListener(this);

            // The constructor fills the rows at once through addItems, which queries the package
            // manager via getActivity, so the fragment must already be attached.
            adapter = new Adapter();

            listViewRunnigApps.setAdapter(adapter);

            AdView ads = (AdView) v.findViewById(R.id.Ads2);
            // The banner gets a plain request with no test-device marking.
            AdRequest request = new AdRequest.Builder().build();
            ads.loadAd(request);


            context = getActivity();
            pref = PreferenceManager.getDefaultSharedPreferences(context);
            editor = pref.edit();

            // The first interstitial is requested here so one may be loaded by the time the dialog
            // button is pressed.
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(FullScreen_AD_ID);
            requestNewInterstitial();


        }
        return v;

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Flipping the flag only changes the Item, so notifyDataSetChanged is needed for getView
        // to redraw the check box.
        Item item = (Item) adapter.getItem(position);
        item.isChecked = !item.isChecked;
        adapter.notifyDataSetChanged();


    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_clear:
                // Each cleaner runs only if its row is checked; the installed check is the same
                // condition addItems used to add that row, so the lookup finds a row while the
                // package is present.
                if (Util.isAppInstalledInstalled(getActivity(), Util.PKG_PLAY_STORE)) {
                    if (getItem(Util.PKG_PLAY_STORE).isChecked)
                        Util.clearPlayStoreSearchHistory(getActivity());
                }
                if (Util.isAppInstalledInstalled(getActivity(), Util.PKG_BROWSER)) {
                    if (getItem(Util.PKG_BROWSER).isChecked)
                        Util.clearBrowserHistory(getActivity());
                }
                // The clipboard row is added unconditionally, so no installed check is made.
                if (getItem(Util.PKG_clipboard).isChecked)
                    Util.clipboard(getActivity());
                if (Util.isAppInstalledInstalled(getActivity(), Util.PKG_CHROME)) {
                    if (getItem(Util.PKG_CHROME).isChecked)
                        Util.clearChromeHistory(getActivity());
                }
                // The dialog opens after every press, whether or not any row was checked.
                dialog();

                    break;
        }
    }

    /**
     * Shows the completion dialog and, through its button, the interstitial.
     */
    private void dialog()
    {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View promptsView = inflater.inflate(R.layout.alert_aboutus, null);
        RelativeLayout okbtn = (RelativeLayout) promptsView.findViewById(R.id.dialogButton);
        // While an interstitial is ready, the dialog can only be left through its button
        if (interstitialAd.isLoaded())
        {
            dialog.setCancelable(false);
        }
        else
        {
            dialog.setCancelable(true);
        }
        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {

                // The listener is set at click time so onAdClosed can close this dialog and start
                // loading the next ad; without that reload, later presses would find no loaded ad
                // and only close the dialog.
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        requestNewInterstitial();
                        dialog.cancel();
                    }
                });
                // With no ad ready, the dialog closes at once.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    dialog.cancel();
                }

            }
        });

        dialog.setContentView(promptsView);
        dialog.show();

    }

    private void requestNewInterstitial() {
        // Requests from the device added by addTestDevice are marked as test requests; loading
        // finishes later, so isLoaded stays false until then.
        AdRequest adRequest=new AdRequest.Builder().addTestDevice("YOUR_DEVICE_HASH").build();

        interstitialAd.loadAd(adRequest);

    }


    /**
     * Fixed row list built once in the constructor; nothing adds or removes rows afterwards.
     */
    private class Adapter extends BaseAdapter {



        ArrayList<Item> items = new ArrayList<Item>();

        public Adapter() {
            addItems();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row is reused when given; every field is rebound below, so no state from
            // another row is left showing.
            if (view == null) {
                view = mInflater.inflate(R.layout.list_item_layout, null);
            }

            ImageView icon = (ImageView) view.findViewById(R.id.app_icon);
            TextView title = (TextView) view.findViewById(R.id.app_title);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box);
            final Item app = (Item) getItem(position);
            // The icon comes from the drawable resource id stored in the Item.
            icon.setBackgroundResource(app.resourse);
            title.setText(app.name);
            // The state is changed in onItemClick and only shown here.
            checkBox.setChecked(app.isChecked);
            return view;
        }



        /**
         * Row order is browser, store, PKG_CHROME, then clipboard; every row starts checked, so
         * pressing clear without tapping anything clears each listed source.
         */
        private void addItems() {
            if (Util.isAppInstalledInstalled(getActivity(), Util.PKG_BROWSER))
                items.add(new Item(null, R.drawable.browser_icon, "Browser Web History", 4, true, Util.PKG_BROWSER));
            if (Util.isAppInstalledInstalled(getActivity(), Util.PKG_PLAY_STORE))
                items.add(new Item(null, R.drawable.playstore_icon, "Play Store Search", 4, true, Util.PKG_PLAY_STORE));
            if (Util.isAppInstalledInstalled(getActivity(), Util.PKG_CHROME))
                items.add(new Item(null, R.drawable.browser_icon, "Google Chrome", 4, true,  Util.PKG_CHROME));
            // PKG_clipboard is not a package name, only a key that getItem(String) matches, so
            // this row needs no installed check.
            items.add(new Item(null, R.drawable.clipboard_icon, "Clip Board", 4, true, Util.PKG_clipboard));



        }

    }

    /**
     * Static helpers that test whether a package is installed and clear each history source.
     */
    public static class Util {
        public static final String PKG_GMAIL = "com.google.android.gm";
        public static final String PKG_PLAY_STORE = "com.android.vending";
        public static final String PKG_MAPS = "com.google.android.maps";
        public static final String PKG_BROWSER="com.android.browser";
        public static final String PKG_GOOGLE="com.google.android.googlequicksearchbox";
        public static final String PKG_clipboard="Clip Board";
        public static final String PKG_CHROME="com.android.chrome";

        /**
         * Returns false instead of throwing if building or clearing the suggestions fails; onClick
         * ignores the result.
         */
        public static boolean clearPlayStoreSearchHistory(Activity context) {
            boolean result = true;


                try {
                    // clearHistory deletes the saved queries kept under the given authority.
                    SearchRecentSuggestions playstoresuggestions = new SearchRecentSuggestions(context, "com.google.android.finsky.RecentSuggestionsProvider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
                    playstoresuggestions.clearHistory();
                } catch (Exception e) {
                    result = false;
                }

            return result;
        }

        /**
         * Scans every installed application and returns true at the first packageName equal to
         * targetPackage; returns false when none match or the list is empty.
         */
        public boolean isPackageExisted(String targetPackage, Context context) {
            boolean result = false;

            PackageManager pm = context.getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(0);
            for (ApplicationInfo packageInfo : packages) {
                if (packageInfo.packageName.equals(targetPackage)) {
                    result = true;
                    break;
                }
            }
            return result;
        }

        /**
         * Returns false only when the package manager throws NameNotFoundException; the returned
         * info, and what GET_ACTIVITIES adds to it, is discarded.
         */
        public static boolean isAppInstalledInstalled(Context context, String packageName) {
            try {
                context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
            return true;
        }


        public static void clearBrowserHistory(Context context) {
            // Browser.clearHistory and clearSearches do nothing on current Android, so the
            // visited pages that are not bookmarks and the searches are deleted here.
            ContentResolver resolver = context.getContentResolver();
            resolver.delete(Browser.BOOKMARKS_URI, Browser.BookmarkColumns.BOOKMARK + " = ?", new String[]{"0"});
            // A null selection deletes every row of the searches table.
            resolver.delete(Browser.SEARCHES_URI, null, null);
        }

        /**
         * Clears stored queries for the given authority, without the try/catch of
         * clearPlayStoreSearchHistory, so any failure reaches the caller.
         */
        public static void clearGoogleMapsSearchHistory(Context context)
        {

            SearchRecentSuggestions mapsrs = new SearchRecentSuggestions(context, "com.google.android.maps.SearchHistoryProvider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
            mapsrs.clearHistory();

        }
        /**
         * Deletes nothing itself: it starts the component named by the flattened string on the
         * history URL, where the user clears it.
         */
        public static void clearChromeHistory(Context context) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.google.android.apps.chrome.Main"));
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("chrome://history/"));
            context.startActivity(intent);
        }
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @SuppressWarnings("deprecation")
        public static void clipboard(Context context){
            // Below HONEYCOMB only android.text.ClipboardManager exists, so empty text is set;
            // newer versions replace the primary clip with an empty plain-text clip.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
                ClipboardManager clipboard =(ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText("");



            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService( Context.CLIPBOARD_SERVICE );
                // The label is only descriptive; the empty text is what replaces the clip.
                ClipData clip = ClipData.newPlainText( "text label","" );
                clipboard.setPrimaryClip( clip );


            }
        }

    }





    /**
     * One checklist row: label, drawable id, lookup key in packageName, and the check state that
     * getView and onClick share.
     */
    private class Item {
        String name;
        int resourse;
        String packageName;
        boolean isChecked;

        public Item(Drawable icon, int icon_res, String name, int color, boolean isChecked, String packageName) {
            this.name = name;
            this.isChecked = isChecked;
            this.packageName = packageName;
            this.resourse = icon_res;
        }
    }


    /**
     * Linear search over the adapter rows that compares packageName case-insensitively; returns
     * the first match, or null when no row has that key, as with PKG_CHROME when that package was
     * not installed when the rows were built.
     */
    public Item getItem(String pkg) {
        Item item;
        for (int i = 0; i < adapter.getCount(); i++) {
            item = (Item) adapter.getItem(i);
            if (item != null && item.packageName.equalsIgnoreCase(pkg)) {
                return item;
            }
        }
        return null;
    }

}
