/*
 * Acts as the start screen. It starts UploadIntentService and requests an interstitial ad, then
 * opens WIFIMainActivity and finishes itself once that ad is closed or fails to load. It also
 * reads the WebView user agent string into a field.
 */
package com.selrorel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.selrorel.analysis.umeng.UMengAnalysisUtil;
import com.selrorel.service.UploadIntentService;
import com.selrorel.sharing.R;
import com.selrorel.tools.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class StartActivity extends Activity {

    /**
     * Read from the ad listener's callbacks: onAdLoaded shows it as soon as it arrives.
     */
    private InterstitialAd mInterstitialAd;
    private String mUserAgent;

    /**
     * Called when the activity is first created.
     */
    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cshare_activity_start);
        loadInterstitialAd();
    	// Building a WebView here is only a way to read the platform's default user agent string.
    	mUserAgent = new WebView(this).getSettings().getUserAgentString();
    	
    	Intent intent = new Intent();
        intent.setClass(this, UploadIntentService.class);
        this.startService(intent);	
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        UMengAnalysisUtil.getInstance().onResume();
    }


    @Override
    protected void onPause() {
    	super.onPause();
        UMengAnalysisUtil.getInstance().onPause();
    }

    private void startMainActivity(){
    	Intent intent;
    	// Both branches open WIFIMainActivity; the first launch differs only in clearing the
    	// first-start flag.
    	if(Utils.isFirstStart(StartActivity.this)){
    		Utils.setFirstStart(StartActivity.this, false);
    		intent = new Intent(StartActivity.this, WIFIMainActivity.class);
    	}else{
    		intent = new Intent(StartActivity.this, WIFIMainActivity.class);
    	}
    	
    	startActivity(intent);
    	// Finishing removes the start screen, so Back from the main screen does not return to it.
    	finish();
    }

    
    private void loadInterstitialAd(){
    	// Prepare the Interstitial Ad
        mInterstitialAd = new InterstitialAd(this);
        // Insert the Ad Unit ID
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // The main screen opens only from onAdFailedToLoad or onAdClosed, so it waits on the ad
        // request. A loaded ad is shown at once, and closing it leads on.
        AdListener adListener = new AdListener() {
	        public void onAdLoaded() {
	        	super.onAdLoaded();
	        	mInterstitialAd.show();
	        }
	        
	        public void onAdFailedToLoad(int errorCode) {
	            super.onAdFailedToLoad(errorCode);
	            startMainActivity();
	        }
	        
	        public void onAdClosed() {
	        	startMainActivity();
	        }
    	};
        mInterstitialAd.setAdListener(adListener);
        // Begin loading your interstitial
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

	
}
