/*
 * Shows the recipe site in one full-screen WebView, with pages picked by the device language, plus
 * a search bar, favorites and interstitial ads. The WebViewClient callbacks switch between the
 * spinner, the no-network text and the WebView on every page start and finish. Those callbacks
 * also drive the ads: a timed check when a page starts and an action count when a recipe page
 * finishes. Favorites live in the default shared preferences as "Favorites_<n>" keys holding
 * "url|title", and setFavorites rebuilds the list on each call. The static Started flag lets
 * SplashScreen skip its delay once this activity exists.
 */
package privarel.mybimby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;

public class MainActivity extends Activity {
	/**
	 * Set true at the end of onCreate and false in onDestroy; SplashScreen reads it to decide
	 * whether to wait before opening this activity.
	 */
	public static boolean Started;
	
	private Context mContext;
	private ImageButton mainSearchButton;
	private LinearLayout mainSearchLayout;
	private EditText mainSearchText;
	public static WebView mainWebView;
	private ProgressBar mainLoading;
	private TextView mainNoNetwork;
	private RelativeLayout mainLayout;
	/**
	 * Kept in a field so the favorites click handler can dismiss the dialog it belongs to; it is
	 * reset to null after each choice.
	 */
	public static AlertDialog alertDlg;
	
	/**
	 * Next free favorite number, recomputed by setFavorites before its dialog opens and used as
	 * the key suffix when a new favorite is saved; keys Favorites_2 and Favorites_5 give 6.
	 */
	private Integer lastFavorite = 0;
	private String MyBaseUrl = "http://recipes.example/mybimby/";
	/**
	 * Device language code, appended as the lang parameter to every categories and search request.
	 */
	private String Lang = "";
	
	private InterstitialAd interstitial = null;
  	public static final String AdMobIDInterstitial = "ca-app-pub-0000000000000000/0000000000";
    /**
     * Counts recipe pages finished since the last action-triggered ad.
     */
    private long lastActionAdShown = 0;
    /**
     * Both timestamps start at creation time, so no timed ad is shown and no failed load is
     * retried during the first 120000 ms (two minutes).
     */
    private long lastTimeAdShown = System.currentTimeMillis();
    private long lastTimeAdFail = System.currentTimeMillis();
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override 
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = this;
		setContentView(R.layout.activity_main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	
		// One-time reset of all stored preferences
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The flag is written in the same commit as the clear, so later launches keep their
		// preferences, including new favorites.
		if (!settings.getBoolean("ClearFavorites", false)) {
			SharedPreferences.Editor pref = settings.edit();
			pref.clear();
			pref.putBoolean("ClearFavorites", true);
			pref.commit();
		}
		
		mainLayout = findViewById(R.id.main_layout);
		mainSearchLayout = findViewById(R.id.main_search_layout);
		mainSearchText = findViewById(R.id.main_search_text);
		
		mainSearchText.setOnKeyListener(new View.OnKeyListener() 
		{
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Only a non-blank query triggers a search; returning false still lets the
				// EditText handle the key itself.
				if ((keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER) && !mainSearchText.getText().toString().trim().equalsIgnoreCase("")) {
					Search();
				}
				return false;
			}
		});
		mainSearchButton = findViewById(R.id.main_search_button);
		mainSearchButton.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick (View v) {
				if (!mainSearchText.getText().toString().trim().equalsIgnoreCase("")) {
					Search();
				}
			}
		});
  
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});
  
		// Requests the first ad early so one may be loaded by the time a page asks to show it.
		loadInterstitial();
		
		Lang = mContext.getResources().getConfiguration().locale.getLanguage();
		mainLoading = findViewById(R.id.main_loading);
		mainNoNetwork = findViewById(R.id.main_txtNoNetwork);
		mainWebView = findViewById(R.id.main_webview);
		
		mainWebView.getSettings().setJavaScriptEnabled(true);
        // Clearing the cache before the first load makes pages come from the server rather than
        // from stored copies.
        mainWebView.clearCache(true);
        mainWebView.loadUrl(MyBaseUrl + "categories.php?lang=" + Lang);
        mainWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                mainNoNetwork.setVisibility(View.VISIBLE);
                view.setVisibility(View.INVISIBLE);
                mainLoading.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The connectivity check runs on every navigation; when online, the spinner
                // appears and a timed ad may be shown.
                if (!isNetworkAvailable()) {
                    mainNoNetwork.setVisibility(View.VISIBLE);
                    view.setVisibility(View.INVISIBLE);
                } else {
                    mainNoNetwork.setVisibility(View.INVISIBLE);
                    mainLoading.setVisibility(View.VISIBLE);
                    displayInterstitialByTime();
                }
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // A page counts as good when online and its title is null, empty, or contains
                // neither "404" nor "not found"; a title "404 Not Found" contains "404", so the
                // no-network text is shown instead.
                if (isNetworkAvailable() && (view == null || view.getTitle() == null || view.getTitle().equalsIgnoreCase("") || (!view.getTitle().contains("404") && !view.getTitle().contains("not found")))) {
                    mainNoNetwork.setVisibility(View.INVISIBLE);
                    view.setVisibility(View.VISIBLE);
                    // Only recipe pages add to the action count that triggers an ad.
                    if (mainWebView != null && mainWebView.getUrl() != null && mainWebView.getUrl().contains("/recipe.php"))
                        displayInterstitialByActions();
                } else {
                    mainNoNetwork.setVisibility(View.VISIBLE);
                    view.setVisibility(View.INVISIBLE);
                }
                // The spinner is hidden whether the page counted as good or not.
                mainLoading.setVisibility(View.INVISIBLE);
            }
        }); 
		
		Started = true;
	}
	
	@Override public void onPause() {
		super.onPause();
	}
	
	@Override public void onResume() {
		super.onResume();
	}
	
	@Override public void onDestroy() {
		Started = false;
		super.onDestroy();
	}
	
	public boolean onCreateOptionsMenu (Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_main, menu);   
		return true;
	}
	
  	public boolean onOptionsItemSelected (MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_about:
				// The leading breaks push the text down past the logo, which sits at the top of
				// the same RelativeLayout as this WebView; newlines in the description become HTML
				// breaks.
				String html = "<div align=center><font color=white><br><br><br><br><br><br><br><br><br><br>" + getString(R.string.about_Description).replace("\n", "<br />") + "<br>";
				html += "<br>" + getString(R.string.about_Created) + "<br>";
				html += "<a href=" + getString(R.string.app_mysite) + " target=_blank><font color=red size=4><b>" + getString(R.string.app_author) + "</b></font></a><br>";
				html += "<b>" + getString(R.string.about_Version) + " " + getVersionName(mContext) + "</b></font><br><br></div>";
				
				AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
				WebView view = new WebView(mContext);
				view.loadDataWithBaseURL(null, html, "text/html", "utf-8", "about:blank");
				view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
				view.setBackgroundColor(Color.TRANSPARENT);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				ImageView logo = new ImageView(mContext);
				logo.setImageResource(R.drawable.ic_launcher_big);
				RelativeLayout.LayoutParams logoparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				logoparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				RelativeLayout layout = new RelativeLayout(mContext);
				layout.setBackgroundResource(R.drawable.about);
				layout.addView(logo, logoparams);
				layout.addView(view, params);
				dlg.setView(layout);
				dlg.show();
				break;
			
			case R.id.menu_help:
				// Choosing yes opens this package's store listing through a market URI.
				new AlertDialog.Builder(this).setIcon(R.drawable.ic_menu_help)
				.setTitle(getString(R.string.menu_help))
				.setMessage(getString(R.string.ratecommentsfeedback))
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent marketIntent = new Intent(Intent.ACTION_VIEW);
						marketIntent.setData(Uri.parse("market://details?id=privarel.mybimby"));
						startActivity(marketIntent);
					}
				}).setNegativeButton(getString(R.string.no), null).show();
				break;
						
			case R.id.menu_home:
				// Home reloads the categories page for the current language.
				mainWebView.loadUrl(MyBaseUrl + "categories.php?lang=" + Lang);
				break;
			
			case R.id.menu_search:
				// The search menu item toggles the search bar.
				if (mainSearchLayout.getVisibility() == View.VISIBLE)
					setSearchBar(false);
				else
					setSearchBar(true);
				break;
				
			case R.id.menu_favorite:
				setFavorites();
				break;  
     	}
		return super.onOptionsItemSelected(item);
  	}
   
   	@Override 
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
	    // Holding back asks for exit confirmation instead of navigating.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitMain();
			return true;
	    }
	    return super.onKeyLongPress(keyCode, event);
	}
	
	@Override 
	public void onBackPressed() {
		// Back first closes an open search bar. On the categories page it asks to exit; elsewhere
		// it goes back in WebView history when possible. Otherwise, including when the WebView is
		// hidden after an error, it also asks to exit.
		if (mainSearchLayout.getVisibility() == View.VISIBLE)
			setSearchBar(false);
		else {
			if (mainWebView != null && mainWebView.getUrl() != null) {
				if (mainWebView.getVisibility() == View.VISIBLE && mainWebView.getUrl().contains("categories.php"))
					exitMain();
				else if (mainWebView.getVisibility() == View.VISIBLE && mainWebView.canGoBack() && !mainWebView.getUrl().contains("categories.php"))
					mainWebView.goBack();
				else
					exitMain();
			} else
				exitMain();
		}
	}
	
  	public void exitMain() {
		// On confirmation a timed ad is shown if one is due, then the activity finishes.
		new AlertDialog.Builder(this).setIcon(R.drawable.ic_menu_help)
		.setTitle(getString(R.string.exit_title))
		.setMessage(getString(R.string.exit_text))
		.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                displayInterstitialByTime();
                finish();
			}
		}).setNegativeButton(getString(R.string.no), null).show();
	}
	
	public void setFavorites() {
		int i;
		// The three lists run in parallel: index i of items, favoriteKeys and favoriteValues
		// describe the same dialog row. On a recipe page, row 0 is the "new favorite" entry, with
		// an empty key and value.
		ArrayList<String> items = new ArrayList<String>();
		final ArrayList<String> favoriteKeys = new ArrayList<String>();
		final ArrayList<String> favoriteValues = new ArrayList<String>();
		
		if (mainWebView != null && mainWebView.getUrl() != null && mainWebView.getUrl().contains("/recipe.php")) {
			items.add(getString(R.string.favorite_new));
			favoriteKeys.add("");
			favoriteValues.add("");
		}
		
		lastFavorite = 0;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		Map<String,?> keys = settings.getAll();
		
		for (String key : keys.keySet()) {
			if (key.startsWith("Favorites_")) {
				// Drop the "new favorite" entry when the current page is already saved
				if (keys.get(key).toString().split("\\|",-1)[0].equalsIgnoreCase(mainWebView.getUrl()) && items.size() > 0 && favoriteValues.get(0).equals("")) {
					items.remove(0);
					favoriteKeys.remove(0);
					favoriteValues.remove(0);
				}
				
				try {
					// The label is the title part after "|". GetFileName keeps what follows the
					// last "/" and cuts from the last ".", lone "%" signs are escaped to "%25" so
					// decoding does not fail on them, and the result is decoded as ISO-8859-1;
					// "Torta 100%" becomes "Torta 100%25" and decodes back to "Torta 100%".
					items.add(URLDecoder.decode(GetFileName(keys.get(key).toString().split("\\|",-1)[1], false).replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "ISO-8859-1"));
					favoriteKeys.add(key);
					favoriteValues.add(keys.get(key).toString());
					
					// Tracks the highest numeric suffix among the stored keys.
					i = Integer.decode(key.split("_")[1]);
					if (i > lastFavorite)
						lastFavorite = i;
				}
				catch (UnsupportedEncodingException e1) {}
			}
		}
		// One above the highest stored number, or 1 when none exist, becomes the key for the next
		// saved favorite.
		lastFavorite += 1;
		
		if(items.size() > 0) {
			FavoriteAdapter adapter = new FavoriteAdapter(mContext, R.layout.favorite_row, items, favoriteKeys);
		   	AlertDialog.Builder alt_bld = new AlertDialog.Builder(mContext);
		   	alt_bld.setIcon(R.drawable.ic_menu_star);
		   	alt_bld.setTitle(mContext.getResources().getString(R.string.menu_favorite));
		   	alt_bld.setAdapter(adapter, new DialogInterface.OnClickListener() {
		       	public void onClick(DialogInterface dialog, int item) {
		       		// An empty value marks the "new favorite" row, so the current page is saved
		       		// rather than opened.
		       		if (favoriteValues.get(item).equalsIgnoreCase("")) {
		       			SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
						String title = mainWebView.getTitle() != null ? mainWebView.getTitle() : mainWebView.getUrl();
						// When the title contains ">>", only the part after the first ">>" is kept
						// and trimmed; "MyBimby >> Risotto" is stored as "Risotto". A null title
						// falls back to the URL.
						pref.putString("Favorites_" + lastFavorite, mainWebView.getUrl() + "|" + (title.split(">>").length > 1 ? title.split(">>")[1] : title).trim());
						pref.commit();
		       		} else {
		       			// Opens the stored URL, which is the part before the first "|".
		       			mainWebView.loadUrl(favoriteValues.get(item).split("\\|",-1)[0]);
		       		}
		       		alertDlg.dismiss();
		       		alertDlg = null;
		   		}
		   	});
		   	alertDlg = alt_bld.create();
		   	alertDlg.show();
		} else {
			// With no recipe page open and nothing saved, only a toast is shown.
			Toast.makeText(mContext, getString(R.string.favorite_none), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Showing the bar turns WebView JavaScript off, focuses the field and forces the keyboard
	 * open. Hiding it turns JavaScript back on, closes the keyboard and clears the text, so the
	 * next search starts empty.
	 */
	public void setSearchBar(boolean visible) {
	    InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (visible) {
			Toast.makeText(mContext, getString(R.string.search_text_help), Toast.LENGTH_LONG).show();
			mainSearchLayout.setVisibility(View.VISIBLE);
			mainWebView.getSettings().setJavaScriptEnabled(false);
			mainSearchText.requestFocus();
			if (imm != null)
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
   		} else {
			mainSearchLayout.setVisibility(View.GONE);
			mainWebView.getSettings().setJavaScriptEnabled(true);
			if (imm != null)
				imm.hideSoftInputFromWindow(mainSearchText.getApplicationWindowToken(), 0);
			mainSearchText.setText("");
		}
	}
	
	public void Search() {
		// The query is URI-encoded, so "pollo e riso" is sent as "pollo%20e%20riso"; the bar is
		// closed after the request starts.
		mainWebView.loadUrl(MyBaseUrl + "search.php?lang=" + Lang + "&textsearch=" + Uri.encode(mainSearchText.getText().toString()));
		setSearchBar(false);
	}
	
	/**
	 * Keeps the text after the last "/" and, when importExtension is false, drops everything from
	 * the last "."; "a/b/torta.php" gives "torta", and "torta" with no "/" or "." comes back
	 * unchanged.
	 */
	private String GetFileName(String FileNameFull, Boolean importExtension) {
		String FileName;
		int posFileName, posLastPoint;        
		posFileName = FileNameFull.lastIndexOf("/");
		if (posFileName >= 0)
			FileName = FileNameFull.substring(posFileName+1);
		else
			FileName = FileNameFull;
		if (!importExtension) {
			posLastPoint = FileName.lastIndexOf(".");
			if (posLastPoint >= 0)
				FileName = FileName.substring(0, posLastPoint);
		}
        return FileName;
    }
	
	private boolean isNetworkAvailable() {
      	ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
      	NetworkInfo activeNetworkInfo = null;
      	if (connectivityManager != null)
      		activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
  		// True whenever the system reports an active network, or false if the service is
  		// unavailable.
  		return activeNetworkInfo != null;
    }
	
	private int getScreenLayout(Context context) {
    	// Masks the configuration down to its screen-size bits, one of the SCREENLAYOUT_SIZE
    	// values.
    	return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }
	
	/**
	 * Reads the version from the package manager and returns null on any failure.
	 */
	private String getVersionName(Context context) {
    	try {
			ComponentName comp = new ComponentName(context, context.getClass());
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			return pinfo.versionName;
    	} catch (Exception e) {
    		return null;
    	}
    }
	
	/**
	 * With a loaded ad, it shows the ad only if more than 120000 ms have passed since the last
	 * one, then requests the next ad. Without an ad, it requests one at most every 120000 ms,
	 * measured from the last failure time.
	 */
	public void displayInterstitialByTime() {
        long now = System.currentTimeMillis();
        if (interstitial != null) {
            if (now > lastTimeAdShown + 120000) {
              interstitial.show(this);
              loadInterstitial();
              lastTimeAdShown = now;
            }
        } else
            if (now > lastTimeAdFail + 120000) {
                loadInterstitial();
                lastTimeAdFail = now;
            }
    }

    public void displayInterstitialByActions() {
        long now = System.currentTimeMillis();
        if (interstitial != null) {
            // Pre-increment means the eleventh recipe page since the last show triggers the ad:
            // count 10 becomes 11, which is above 10. Setting lastTimeAdShown also holds off the
            // timed ad for two more minutes.
            if (++lastActionAdShown > 10) {
              interstitial.show(this);
              loadInterstitial();
              lastActionAdShown = 0;
              lastTimeAdShown = now;
            }
        } else
            if (now > lastTimeAdFail + 120000) {
                loadInterstitial();
                lastTimeAdFail = now;
            }
    }

    public void loadInterstitial() {
        // Request a new ad
        AdRequest adRequest = new AdRequest.Builder().build();
        // Loading is asynchronous; the callback stores the new ad, or null on failure, and the
        // display methods decide by checking that field.
        InterstitialAd.load(getApplicationContext(), AdMobIDInterstitial, adRequest,
            new InterstitialAdLoadCallback() {
              @Override
              public void onAdLoaded(InterstitialAd interstitialAd) {
                interstitial = interstitialAd;
              }
              @Override
              public void onAdFailedToLoad(LoadAdError loadAdError) {
                interstitial = null;
              }
            });
        }
}
