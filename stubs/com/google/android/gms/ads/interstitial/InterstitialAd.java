// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what MainActivity calls.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class InterstitialAd {
	private boolean shown;
	
	public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
		// Succeeds at once; the SDK loads asynchronously and can fail.
		callback.onAdLoaded(new InterstitialAd());
	}
	
	// An ad shows once; a spent one shows nothing
	public void show(Activity activity) {
		if (shown)
			return;
		shown = true;
		Log.i("InterstitialAd", "Interstitial shown");
	}
}
