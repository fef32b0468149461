/*
 * Holds one interstitial ad in static state shared by the whole app. startSession must run first:
 * it builds the ad, attaches a listener and requests the first ad, and until then showAd does
 * nothing. showAd displays a loaded ad at most once per 20 seconds. Closing an ad requests the
 * next one before calling back the listener.
 */
package cc.chess.util;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdMobFullScreenAdHelper {
    private static InterstitialAd mInterstitialAd;
    private static String CHESS_ADMOB_INTERSTITIAL_ID= "ca-app-pub-0000000000000000/0000000000";

    public static void startSession(Activity context, final AdEventListener listener) {
        Log.d("AD","LOADING ADMOB");
        mInterstitialAd = new InterstitialAd(context.getApplicationContext());
        mInterstitialAd.setAdUnitId(CHESS_ADMOB_INTERSTITIAL_ID);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // The next ad is requested before the listener runs, so loading has already
                // started when the caller's code continues.
                requestNewInterstitial();
                listener.onClose();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                super.onAdFailedToLoad(errorCode);
                Log.d("AD","onAdFailedToLoad ADMOB"+errorCode);
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
                super.onAdLeftApplication();
                Log.d("AD","onAdLeftApplication ADMOB");
            }

            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                super.onAdLoaded();
                Log.d("AD","onAdLoaded ADMOB");
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when the ad is displayed.
                Log.d("AD","onAdOpened ADMOB");
                super.onAdOpened();
            }

        });
        loadAd();
    }


    public static void showAd(){
        Log.d("AD","TRYING TO SHOW ADMOB");
        if(mInterstitialAd!=null && minTimeBreached()){
            // The time is stamped before the loaded check, so an attempt with no ad ready still
            // starts a new 20-second wait.
            lastTimeAdWasShown = System.currentTimeMillis();
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                Log.d("AD", "ad not loaded ADMOB");
            }
        }
    }


    private static void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        if (mInterstitialAd!=null)
            mInterstitialAd.loadAd(adRequest);
    }

    private static final int MIN_TIME_BETWEEN_IMPRESSIONS=20000;
    private static long lastTimeAdWasShown=0;

    /**
     * True only when more than 20000 ms have passed. lastTimeAdWasShown starts at 0, so the first
     * call passes, while a call 15000 ms after the last attempt does not.
     */
    private static boolean minTimeBreached(){
        return (System.currentTimeMillis()-lastTimeAdWasShown>MIN_TIME_BETWEEN_IMPRESSIONS);
    }

    public static void loadAd() {
        requestNewInterstitial();
    }
}
