/*
 * Robolectric tests drive MainActivity and SplashScreen through their callbacks and check the
 * WebView's URL, view visibility, dialogs, toasts, started intents and default preferences.
 * startMain builds a fresh MainActivity before each test and keeps its WebView client, which
 * open() calls by hand around each load. The helpers inflate the app's options menu, press buttons
 * of the latest dialog and drain the main looper before asserting. Ads are counted from the
 * InterstitialAd stub's log lines, and the splash thread and the last-ad time are reached by
 * reflection.
 */
package privarel.mybimby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	static final String BASE = "http://recipes.example/mybimby/";
	static final String RECIPE = BASE + "recipe.php?id=7&t=>>Lasagne";
	
	MainActivity main;
	WebView web;
	WebViewClient client;
	SharedPreferences prefs;
	
	@Before
	public void startMain() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		web = main.findViewById(R.id.main_webview);
		client = shadowOf(web).getWebViewClient();
		prefs = PreferenceManager.getDefaultSharedPreferences(main);
	}
	
	// Picks an item of the options menu as the app inflates it
	void menu(int id) {
		// A PopupMenu only supplies an empty Menu for onCreateOptionsMenu to inflate into, so
		// findItem sees the app's real items.
		Menu menu = new PopupMenu(main, web).getMenu();
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(id));
		// Drains the main looper so dialogs, toasts and loads posted by the item have run before
		// the caller asserts.
		ShadowLooper.idleMainLooper();
	}
	
	void open(String url) {
		// Robolectric's WebView only records the URL, so the client callbacks are sent by hand in
		// the order a real load gives them.
		web.loadUrl(url);
		client.onPageStarted(web, url, null);
		client.onPageFinished(web, url);
	}
	
	View view(int id) {
		return main.findViewById(id);
	}
	
	AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}
	
	void press(int button) {
		dialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}
	
	int shown() {
		// Counts the log lines the InterstitialAd stub writes each time an unspent ad is shown.
		return ShadowLog.getLogsForTag("InterstitialAd").size();
	}
	
	@Test
	public void startFromLauncher() throws Exception {
		// Cleared so the splash waits instead of going straight to MainActivity as it does in the
		// second case below.
		MainActivity.Started = false;
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("privarel.mybimby");
		Class<? extends SplashScreen> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(SplashScreen.class);
		SplashScreen splash = Robolectric.buildActivity(launcher, launch).setup().get();
		splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Intent next = null;
		// Polls for up to 100 × 50 ms = 5 s, because nothing is started within onTouchEvent
		// itself.
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(50);
			next = shadowOf(splash).getNextStartedActivity();
		}
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		MainActivity started = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals(BASE + "categories.php?lang=en", shadowOf((WebView) started.findViewById(R.id.main_webview)).getLastLoadedUrl());
		
		// With MainActivity running the splash goes straight there
		splash = Robolectric.buildActivity(launcher, launch).setup().get();
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
		
		// Back during the wait leaves the app without opening MainActivity
		MainActivity.Started = false;
		splash = Robolectric.buildActivity(launcher, launch).setup().get();
		splash.onBackPressed();
		// The splash thread is joined for up to 5 s, so the null check below runs only after it
		// had its chance to start MainActivity.
		java.lang.reflect.Field thread = SplashScreen.class.getDeclaredField("mSplashThread");
		thread.setAccessible(true);
		((Thread) thread.get(splash)).join(5000);
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
	
	@Test
	public void homeLoadsCategoriesInDeviceLanguage() {
		assertEquals(BASE + "categories.php?lang=en", web.getUrl());
		open(RECIPE);
		menu(R.id.menu_home);
		assertEquals(BASE + "categories.php?lang=en", web.getUrl());
	}
	
	@Test
	public void firstStartClearsPreferencesOnce() {
		// Clearing every preference, not only favorites, lets the next build count as a first
		// start although startMain already ran one; the build after that must keep the key.
		prefs.edit().clear().putString("Favorites_1", RECIPE + "|Lasagne").commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertFalse(prefs.contains("Favorites_1"));
		prefs.edit().putString("Favorites_1", RECIPE + "|Lasagne").commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(prefs.contains("Favorites_1"));
	}
	
	@Test
	public void pageStatusShowsNoNetworkMessage() {
		open(BASE + "missing.php?title=404");
		assertEquals(View.VISIBLE, view(R.id.main_txtNoNetwork).getVisibility());
		assertEquals(View.INVISIBLE, web.getVisibility());
		
		open(RECIPE);
		assertEquals(View.INVISIBLE, view(R.id.main_txtNoNetwork).getVisibility());
		assertEquals(View.VISIBLE, web.getVisibility());
		
		// With no active network, onPageStarted alone must show the message; no finish or error
		// callback follows.
		shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		client.onPageStarted(web, RECIPE, null);
		assertEquals(View.VISIBLE, view(R.id.main_txtNoNetwork).getVisibility());
		assertEquals(View.INVISIBLE, web.getVisibility());
	}
	
	@Test
	public void pageStatusRules() {
		client.onPageStarted(web, RECIPE, null);
		assertEquals(View.VISIBLE, view(R.id.main_loading).getVisibility());
		client.onPageFinished(web, RECIPE);
		assertEquals(View.INVISIBLE, view(R.id.main_loading).getVisibility());
		
		open(BASE + "page not found");
		assertEquals(View.VISIBLE, view(R.id.main_txtNoNetwork).getVisibility());
		
		open(RECIPE);
		// -2 is WebViewClient.ERROR_HOST_LOOKUP; the error arrives after onPageFinished, yet must
		// still hide the page and the spinner.
		client.onReceivedError(web, -2, "host lookup", RECIPE);
		assertEquals(View.VISIBLE, view(R.id.main_txtNoNetwork).getVisibility());
		assertEquals(View.INVISIBLE, web.getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.main_loading).getVisibility());
	}
	
	@Test
	public void searchLoadsResultsAndClosesBar() {
		menu(R.id.menu_search);
		assertEquals(View.VISIBLE, view(R.id.main_search_layout).getVisibility());
		assertEquals(main.getString(R.string.search_text_help), ShadowToast.getTextOfLatestToast());
		((EditText) view(R.id.main_search_text)).setText("pasta al forno");
		view(R.id.main_search_button).performClick();
		// Spaces must come out as %20, not the + of form encoding, with lang placed before
		// textsearch.
		assertEquals(BASE + "search.php?lang=en&textsearch=pasta%20al%20forno", web.getUrl());
		assertEquals(View.GONE, view(R.id.main_search_layout).getVisibility());
	}
	
	@Test
	public void searchBarRules() {
		EditText text = (EditText) view(R.id.main_search_text);
		menu(R.id.menu_search);
		text.setText("pasta al forno");
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(BASE + "search.php?lang=en&textsearch=pasta%20al%20forno", web.getUrl());
		assertEquals(View.GONE, view(R.id.main_search_layout).getVisibility());
		
		open(RECIPE);
		menu(R.id.menu_search);
		// Whitespace-only text counts as empty: neither the button nor Enter may load anything.
		text.setText("  ");
		view(R.id.main_search_button).performClick();
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(RECIPE, web.getUrl());
		// With the bar open, back only closes it and the recipe stays loaded.
		main.onBackPressed();
		assertEquals(View.GONE, view(R.id.main_search_layout).getVisibility());
		assertEquals(RECIPE, web.getUrl());
		
		menu(R.id.menu_search);
		menu(R.id.menu_search);
		assertEquals(View.GONE, view(R.id.main_search_layout).getVisibility());
	}
	
	@Test
	public void favoriteIsSavedAndNotOfferedAgain() {
		open(RECIPE);
		menu(R.id.menu_favorite);
		assertEquals(main.getString(R.string.favorite_new), dialog().getListView().getAdapter().getItem(0));
		shadowOf(dialog()).clickOnItem(0);
		// Keys count from Favorites_1, and each value is the URL, then '|', then the name taken
		// after '>>' in the URL.
		assertEquals(RECIPE + "|Lasagne", prefs.getString("Favorites_1", null));
		
		menu(R.id.menu_favorite);
		ListAdapter rows = dialog().getListView().getAdapter();
		// A page already saved gets no new-favorite row, so only its own entry is listed.
		assertEquals(1, rows.getCount());
		assertEquals("Lasagne", rows.getItem(0));
	}
	
	@Test
	public void favoritesRules() {
		prefs.edit().putString("Favorites_1", RECIPE + "|Lasagne").putString("Favorites_3", BASE + "recipe.php?id=9|Risotto").commit();
		menu(R.id.menu_favorite);
		ListAdapter rows = dialog().getListView().getAdapter();
		assertEquals(2, rows.getCount());
		// Rows come in no fixed order, so Risotto's index is looked up rather than assumed.
		int risotto = rows.getItem(0).equals("Risotto") ? 0 : 1;
		assertEquals("Lasagne", rows.getItem(1 - risotto));
		// Picking a row loads the URL part of its value, the text before '|'.
		shadowOf(dialog()).clickOnItem(risotto);
		assertEquals(BASE + "recipe.php?id=9", web.getUrl());
		
		// Deleting a row removes its key; the next key follows the highest one left
		open(BASE + "recipe.php?id=5&t=>>Gnocchi");
		menu(R.id.menu_favorite);
		rows = dialog().getListView().getAdapter();
		// Row 0 is the new-favorite row for Gnocchi, with delete hidden; rows 1 and 2 are the
		// saved ones, in either order.
		assertEquals(View.GONE, rows.getView(0, null, dialog().getListView()).findViewById(R.id.favorite_delete).getVisibility());
		rows.getView(rows.getItem(1).equals("Risotto") ? 1 : 2, null, dialog().getListView()).findViewById(R.id.favorite_delete).performClick();
		assertFalse(prefs.contains("Favorites_3"));
		assertFalse(dialog().isShowing());
		menu(R.id.menu_favorite);
		shadowOf(dialog()).clickOnItem(0);
		// Only Favorites_1 is left, so the next key is 1 + 1 = 2, not 3 + 1 = 4.
		assertEquals(BASE + "recipe.php?id=5&t=>>Gnocchi|Gnocchi", prefs.getString("Favorites_2", null));
		
		// A title without the separator is saved whole
		open(BASE + "recipe.php?id=8");
		menu(R.id.menu_favorite);
		shadowOf(dialog()).clickOnItem(0);
		// With no '>>' the whole URL is used as the name; keys 1 and 2 are taken, so this one goes
		// to Favorites_3.
		assertEquals(BASE + "recipe.php?id=8|" + BASE + "recipe.php?id=8", prefs.getString("Favorites_3", null));
		
		// A name with a percent sign that starts no escape is listed as saved
		prefs.edit().clear().putString("Favorites_1", BASE + "recipe.php?id=4|Pasta 100% semola").commit();
		menu(R.id.menu_home);
		menu(R.id.menu_favorite);
		assertEquals("Pasta 100% semola", dialog().getListView().getAdapter().getItem(0));
	}
	
	@Test
	public void noFavoritesShowsToast() {
		menu(R.id.menu_favorite);
		assertEquals(main.getString(R.string.favorite_none), ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void aboutShowsVersionName() {
		menu(R.id.menu_about);
		// Expects the about dialog's root to be a RelativeLayout whose second child is the
		// WebView; the text is read from its loadDataWithBaseURL call.
		WebView text = (WebView) ((RelativeLayout) shadowOf(dialog()).getView()).getChildAt(1);
		assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("Version 1.0"));
	}
	
	@Test
	public void helpAsksToRateApp() {
		menu(R.id.menu_help);
		press(AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(main).getNextStartedActivity());
		menu(R.id.menu_help);
		press(AlertDialog.BUTTON_POSITIVE);
		Intent rate = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=privarel.mybimby", rate.getDataString());
	}
	
	@Test
	public void backGoesBackThenAsksToExit() throws Exception {
		// Two entries are pushed so one goBack from the recipe lands on the categories page and
		// the next back brings the exit dialog.
		shadowOf(web).pushEntryToHistory(web.getUrl());
		shadowOf(web).pushEntryToHistory(RECIPE);
		open(RECIPE);
		main.onBackPressed();
		assertEquals(BASE + "categories.php?lang=en", web.getUrl());
		main.onBackPressed();
		// The last ad is moved 121 s back, past two minutes, so exiting shows one ad after a
		// single recipe page.
		lastAd(System.currentTimeMillis() - 121000);
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		assertEquals(1, shown());
	}
	
	@Test
	public void exitRules() {
		main.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(main.getString(R.string.exit_title), shadowOf(dialog()).getTitle());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());
		
		// A page with no history asks to exit too
		web.clearHistory();
		web.loadUrl(RECIPE);
		main.onBackPressed();
		assertTrue(dialog().isShowing());
		assertEquals(RECIPE, web.getUrl());
	}
	
	// The code reads the wall clock: move the time of the last ad instead
	void lastAd(long millis) throws Exception {
		java.lang.reflect.Field field = MainActivity.class.getDeclaredField("lastTimeAdShown");
		field.setAccessible(true);
		field.setLong(main, millis);
	}
	
	@Test
	public void interstitialShownAfterTwoMinutesAndTenRecipes() throws Exception {
		// Eleven recipe pages in all: after ten no ad has been shown, and the eleventh shows one.
		for (int page = 1; page <= 10; page++)
			open(RECIPE);
		assertEquals(0, shown());
		open(RECIPE);
		assertEquals(1, shown());
		
		// BASE is no recipe page, yet 121 s since the last ad is enough for another ad here, while
		// 119 s is not.
		lastAd(System.currentTimeMillis() - 119000);
		client.onPageStarted(web, BASE, null);
		assertEquals(1, shown());
		lastAd(System.currentTimeMillis() - 121000);
		client.onPageStarted(web, BASE, null);
		// Reaching 2 also means a fresh ad was loaded after the first, since a stub ad shows only
		// once.
		assertEquals(2, shown());
	}
}
