/*
 * Connects the AdColony SDK to the mediation framework for banner, interstitial and rewarded-video
 * ads. init configures AdColony with an app id and all partners' zone ids. Each load creates an
 * AdColonyInterstitialAdListener whose inner listener caches a filled ad in a static map keyed by
 * partner type; the show methods take the ad from that map, show it and remove it. Because the map
 * is static, an unexpired ad loaded by one instance can be reused by another instance with the
 * same partner type. Banners go through the shared view Cache and are reused only within the
 * context they were created in.
 */
package com.elviza.android.ads.adcolony;

import android.app.Application;
import android.content.Context;
import android.view.View;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdSize;
import com.adcolony.sdk.AdColonyAdView;
import com.adcolony.sdk.AdColonyAdViewListener;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyZone;
import com.elviza.android.ads.AdSize;
import com.elviza.android.ads.Cache;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.Mediator;
import com.elviza.android.ads.Partner;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Mediator for the AdColony Ad network.
 */
public class AdColonyMediator extends Mediator{
    private static final String TAG = "AdColonyMediator";

    /**
     * Replaced on every load, so show failures and SDK callbacks go to the listener of the most
     * recent load.
     */
    private AdColonyInterstitialAdListener interstitialAdListener;
    /**
     * Static and shared by every AdColonyMediator. It is a Hashtable, so it rejects null keys and
     * values and synchronizes each call.
     */
    private static final Map<String, AdColonyInterstitial> interstitialCache = new Hashtable<String, AdColonyInterstitial>();

    public AdColonyMediator(Partner partner, Context context) {
        super(partner, context);
    }

    @Override
    public void init(Context context, List<Partner> partners) {
        // The app id comes from the first partner only. For example, partners A(app1, z1) and
        // B(app2, z2) give appId app1 and zones [z1, z2]. With an empty list, appId stays null and
        // the zone array is empty.
        String appId = null;
        List<String> zoneIds = new ArrayList<String>(partners.size());
        for(Partner p : partners){
            if (appId == null){
                appId = p.getAdUnitId();
            }
            zoneIds.add(p.getZoneId());
        }
        String[] zoneIdArray = new String[zoneIds.size()];
        zoneIds.toArray(zoneIdArray);
        AdColonyAppOptions appOptions = new AdColonyAppOptions();
        appOptions.setTestModeEnabled(isTestModeEnabled());

        ChocolateLogger.i(TAG, "init.  appId: " + appId + " zoneIds: " + zoneIds);
        // Configured on the application context of mContext, not the context argument, cast to
        // Application.
        AdColony.configure((Application)mContext.getApplicationContext(), appOptions, appId, zoneIdArray);
        
    }

    @Override
    protected boolean isAdReadyToShow(){
        // A cached unexpired ad gives true and a cached expired one gives false; only when nothing
        // is cached does the base class decide.
        AdColonyInterstitial adColonyInterstitial = interstitialCache.get(mPartner.getType());
        if(adColonyInterstitial != null)
            return !adColonyInterstitial.isExpired();
        else
            return super.isAdReadyToShow();
    }

    @Override
    public void loadInterstitialAd() {
        // The listener has to be assigned before requestInterstitial, which dereferences
        // interstitialAdListener.
        interstitialAdListener = new AdColonyInterstitialAdListener(this, mPartner, mInterstitialListener);
        requestInterstitial(false);
    }

    @Override
    public void loadRewardedAd() {
        ChocolateLogger.d(TAG, "load Rewarded Ad..");
        // Same flow as loadInterstitialAd, but the listener feeds the rewarded-video callbacks,
        // and requestInterstitial(true) also registers it for rewards.
        interstitialAdListener = new AdColonyInterstitialAdListener(this, mPartner, mMediationRewardVideoListener);
        requestInterstitial(true);
    }

    @Override
    protected void showPushdownAd() {

    }

    //******** Banner **********

    @Override
    protected boolean isBannerSupported() {
        // Keep this list in step with getAdColonyAdSize, which maps every other size to
        // LEADERBOARD.
        if (mAdSize.equals(AdSize.BANNER_320_50)){
            return true;
        } else if (mAdSize.equals(AdSize.MEDIUM_RECTANGLE_300_250)){
            return true;
        } else {
            return mAdSize.equals(AdSize.LEADERBOARD_728_90);
        }
    }

    @Override
    protected boolean isGDPRReady() {
        return true;
    }

    @Override
    public void showBannerAd() {
        ChocolateLogger.i(TAG, "loading banner ad. zoneId: " + mPartner.getZoneId() + " " + mAdSize);
        AdColonyAdViewListener adColonyAdViewListener = new AdColonyAdViewListener() {
            @Override
            public void onRequestFilled(AdColonyAdView adView) {
                ChocolateLogger.i(TAG, "onRequestFilled " + String.valueOf(mAdSize));
                // A freshly loaded view is cached under partner name, size and placement, so a
                // later showBannerAd with the same key and context reuses it instead of requesting
                // again.
                Cache.putView(mPartner.getPartnerName(),mAdSize.toString(),mPlacement,adView);
                mBannerListener.onBannerAdLoaded(AdColonyMediator.this, adView);
            }

            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
                ChocolateLogger.i(TAG, "onRequestNotFilled " + mAdSize + " zone: " + (zone != null ? zone.getZoneID() : ""));
                mBannerListener.onBannerAdFailed(AdColonyMediator.this, null, 0, null);
            }

            @Override
            public void onOpened(AdColonyAdView adView) {
                ChocolateLogger.i(TAG, "onOpened");
                
            }

            @Override
            public void onClosed(AdColonyAdView adView) {
                ChocolateLogger.i(TAG, "onClosed");
            }

            @Override
            public void onLeftApplication(AdColonyAdView adView) {
                ChocolateLogger.i(TAG, "onLeftApplication");
            }

            @Override
            public void onClicked(AdColonyAdView adView) {
                ChocolateLogger.i(TAG, "onClicked");
                mBannerListener.onBannerAdClicked(AdColonyMediator.this, null);
            }
        };
        // The lookup is wrapped so that a cast or cache failure is only logged and falls through
        // to a fresh request below.
        try {
            View view = Cache.getView(mPartner.getPartnerName(), mAdSize.toString() ,mPlacement);
            if(view != null){
                // A cached view is reused only in the context it was created in; otherwise it is
                // evicted and a new view is requested.
                if( view.getContext() != null &&  view.getContext().equals( mContext)) {
                    ChocolateLogger.i(TAG, "Found banner view in cache: " + view + " " + mAdSize);

                    AdColonyAdView adColonyAdView = (AdColonyAdView) view;
                    // Rebinding the listener sends later clicks from the reused view to this
                    // instance's banner listener.
                    adColonyAdView.setListener(adColonyAdViewListener);
                    mBannerListener.onBannerAdLoaded(this, adColonyAdView);
                    return;
                } else {
                    ChocolateLogger.w(TAG, "Found banner view in cache, but different original context.  view context: " + view.getContext() + " current: " + mContext + " " + mAdSize);
                    Cache.removeView(mPartner.getPartnerName(), mAdSize.toString() ,mPlacement);
                }
            }
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "cached native ad failed: " + e);
        }
        AdColony.requestAdView(mPartner.getZoneId(), adColonyAdViewListener, getAdColonyAdSize());
    }

    //********* Interstitial / Rewarded **********
    private void requestInterstitial(boolean setRewardListener) {
        // AdColony keeps a single reward listener, so each rewarded load points it at this load's
        // listener.
        if(setRewardListener)
            AdColony.setRewardListener(interstitialAdListener.interstitialListener);
        AdColonyInterstitial adColonyInterstitial = interstitialCache.get(mPartner.getType());
        // A cached unexpired ad is not requested again. Its listener is rebound and
        // onRequestFilled is called by hand, which stores the same ad again and reports the load
        // synchronously.
        if (adColonyInterstitial != null && !adColonyInterstitial.isExpired()) {
            ChocolateLogger.d(TAG, "requestFullScreenAd. found reward ad in native cache");
            adColonyInterstitial.setListener(interstitialAdListener.interstitialListener);
            interstitialAdListener.interstitialListener.onRequestFilled(adColonyInterstitial);
        } else {
            // Otherwise AdColony calls the listener later, and onRequestFilled stores the result
            // through cacheInterstitial.
            AdColony.requestInterstitial(mPartner.getZoneId(), interstitialAdListener.interstitialListener);
            ChocolateLogger.d(TAG, "requestFullScreenAd() requesting AdColony type: " + mPartner.getType() + " adUnitId: " + mPartner.getAdUnitId() + " zoneId: " + mPartner.getZoneId());
        }
    }

    @Override
    protected void showInterstitialAd() {
        Map<String, AdColonyInterstitial> cache = interstitialCache;
        AdColonyInterstitial adColonyInterstitial = cache.get(mPartner.getType());
        ChocolateLogger.w(TAG, "showInterstitialAd: " + adColonyInterstitial + "  is expired: " + (adColonyInterstitial == null || adColonyInterstitial.isExpired()));
        if(adColonyInterstitial != null) {
            // An expired ad fails with code 11 and is left in the map, so isAdReadyToShow keeps
            // returning false until a later fill overwrites the entry.
            if (adColonyInterstitial.isExpired()) {
                interstitialAdListener.onInterstitialFailed(this,adColonyInterstitial, 11, null);
            } else {
                adColonyInterstitial.show();
                // Removing after show keeps the same ad from being served again from this map.
                cache.remove(mPartner.getType());
            }
        } else
            interstitialAdListener.onInterstitialFailed( this,null, 3, null);
    }
    @Override
    protected void showRewardedAd() {
        ChocolateLogger.d(TAG, "show Rewarded Ad..");
        Map<String, AdColonyInterstitial> cache = interstitialCache;
        AdColonyInterstitial adColonyInterstitial = cache.get(mPartner.getType());
        if(adColonyInterstitial != null) {
            if (adColonyInterstitial.isExpired()) {
                // Same rules as showInterstitialAd, reported through the rewarded-video failure
                // callback instead.
                interstitialAdListener.onRewardedVideoFailed(this,adColonyInterstitial, 11, null);
            } else {
                adColonyInterstitial.show();
                cache.remove(mPartner.getType());
            }
        } else
            interstitialAdListener.onRewardedVideoFailed( this,null, 3, null);
    }

    void cacheInterstitial(AdColonyInterstitial adColonyInterstitial) {
        // Keyed by partner type, so a later fill for the same type replaces the earlier ad.
        interstitialCache.put(mPartner.getType(), adColonyInterstitial);
    }

    private AdColonyAdSize getAdColonyAdSize() {
        // For example, MEDIUM_RECTANGLE_300_250 gives MEDIUM_RECTANGLE, while LEADERBOARD_728_90
        // reaches the final branch and gives LEADERBOARD.
        if (mAdSize.equals(AdSize.BANNER_320_50))
            return AdColonyAdSize.BANNER;
        else if (mAdSize.equals(AdSize.MEDIUM_RECTANGLE_300_250))
            return AdColonyAdSize.MEDIUM_RECTANGLE;
        else
            return AdColonyAdSize.LEADERBOARD;
    }


    /**
     * The lifecycle hooks have nothing to pause, resume or clear for AdColony.
     */
    @Override
    protected void pause() { }

    @Override
    protected void resume() { }

    @Override
    protected void clear() { }

}
