/*
 * Adapts the Google Mobile Ads SDK to the Mediator contract. It loads and shows banner,
 * interstitial, rewarded and native ads for the current partner. Each load entry first calls
 * prepareRelatedPartners to pick the first partner. Each failure callback then moves to the next
 * related partner and reloads, until none remain and the matching listener hears the failure.
 * Loaded interstitial and rewarded ads go into a static map keyed by buildCacheKey, while banners
 * and native ads go through Cache. Full-screen show calls need mContext to be an Activity, and
 * they find an ad only under the key its load used, because the orientation field in that key is
 * set only during loads.
 */
package com.elviza.android.ads.admob;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.elviza.android.ads.Cache;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.ElviZaAds;
import com.elviza.android.ads.Mediator;
import com.elviza.android.ads.Partner;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class AdmobMediator extends Mediator {
    private static final String TAG = "AdmobMediator";
    /**
     * Static, so every AdmobMediator instance sees the same entries; two mediators with the same
     * type, ad unit and orientation share one slot, and a later put replaces the earlier ad for
     * that key.
     */
    private static final Map<String, Object> adCache = new Hashtable<>();//loaded full-screen ads by cache key; removed when shown
    /**
     * Configuration orientation captured at the start of each interstitial or rewarded load;
     * buildCacheKey appends it when orientation caching is on, so it must be set before any cache
     * lookup for that load.
     */
    private int orientation;
    /**
     * Banner this mediator currently owns, either taken from Cache or newly built in loadBannerAd;
     * each retry replaces it, and listener callbacks pass whichever view is current when they run.
     */
    private AdView adView;
    /**
     * Once true, later banner clicks are not forwarded, so the banner listener hears at most one
     * click per mediator instance.
     */
    private boolean bannerClicked;
    /**
     * Created on each renderNativeAdView call and kept so destroyNative can release the most
     * recently rendered template.
     */
    private TemplateViewHelper templateHelper;

    public AdmobMediator(Partner pp, Context con) {
        super(pp, con);
        ChocolateLogger.i(TAG, "[new instantiation] AdmobMediator(parter, context)");
    }

    /**
     * Ignores oid and reports that concurrent requests are allowed for every placement.
     */
    @Override
    protected boolean isConcurrentRequestAllowed(String oid) {
        return true; // always true.
    }

    /**
     * Reports readiness unconditionally; consent is handled once in init rather than per request.
     */
    @Override
    protected boolean isGDPRReady() {
        return true;
    }

    /**
     * Before starting the SDK, a user in the EEA or of unknown location whose consent is still
     * UNKNOWN is set to NON_PERSONALIZED; any status already chosen is left as it is.
     */
    @Override
    protected void init(Context pActContext, List<Partner> pPartners) {

        // Any failure from the consent library is logged and swallowed, so MobileAds.initialize
        // below still runs.
        try {
            if (ConsentInformation.getInstance(pActContext).isRequestLocationInEeaOrUnknown() &&
                    ConsentInformation.getInstance(pActContext).getConsentStatus() == ConsentStatus.UNKNOWN) {
                ConsentInformation.getInstance(pActContext).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
            }
        } catch (Throwable t) {
            ChocolateLogger.e(TAG, "init. failed to set GDPR consent status", t);
        }

        MobileAds.initialize(pActContext);
    }

    /**
     * Only three sizes are accepted, 300x250, 320x50 and 728x90; any other mAdSize returns false.
     */
    @Override
    protected boolean isBannerSupported() {
        if (mAdSize.equals(com.elviza.android.ads.AdSize.MEDIUM_RECTANGLE_300_250)) return true;
        if (mAdSize.equals(com.elviza.android.ads.AdSize.BANNER_320_50)) {
            return true;
        } else return mAdSize.equals(com.elviza.android.ads.AdSize.LEADERBOARD_728_90);
    }

    /**
     * Showing a banner means loading one: the partner chain is prepared, and the view reaches
     * mBannerListener through onAdLoaded.
     */
    @Override
    protected void showBannerAd() {
        prepareRelatedPartners();
        loadBannerAd();
    }

    /**
     * Only the 320x50 slot can be adaptive, and only once a banner exists: it counts as adaptive
     * when its actual size differs from 320x50, e.g. an anchored size of 360 by 56 returns true
     * while AdSize.BANNER returns false.
     */
    @Override
    protected boolean isAdaptiveBannerAd() {
        if (mAdSize.equals(com.elviza.android.ads.AdSize.BANNER_320_50)) {
            return adView != null && adView.getAdSize() != null && (adView.getAdSize().getWidth() != 320 || adView.getAdSize().getHeight() != 50);
        }
        return false;
    }

    @Override
    protected void loadInterstitialAd() {
        prepareRelatedPartners();
        loadInterstitialInstances();
    }

    /**
     * Partner type is matched by substring: a type containing interstitial checks for a cached
     * InterstitialAd, one containing rewardvideo for a cached RewardedAd, and other types defer to
     * Mediator; the lookup uses the orientation stored by the last load.
     */
    @Override
    protected boolean isAdReadyToShow() {
        if (mPartner.getType().contains("interstitial")) {
            return hasCachedAd(false);
        } else if (mPartner.getType().contains("rewardvideo")) {
            return hasCachedAd(true);
        }
        return super.isAdReadyToShow();
    }

    @Override
    protected void loadRewardedAd() {
        prepareRelatedPartners();
        loadRewardedInstances();
    }

    /**
     * Native ads use the same partner chain as the other formats, but a hit in Cache skips the
     * network request.
     */
    @Override
    protected void loadNativeAd() {
        prepareRelatedPartners();
        loadNativeInstance();

    }

    /**
     * A cache miss for the current key reports failure code 1; on a hit the entry is removed
     * before showing, so a second show with the same key reports failure instead of reusing the
     * ad.
     */
    @Override
    protected void showInterstitialAd() {
        InterstitialAd interstitialAd = getCachedInterstitial();
        if (interstitialAd == null) {
            ChocolateLogger.e(TAG, "show interstitial ad. interstitial ad is null. key: " + buildCacheKey());
            if (this.mInterstitialListener != null) {
                this.mInterstitialListener.onInterstitialFailed(this, null, 1, null);
            }
        } else {
            // Removed even when mContext is not an Activity; in that case the ad is not shown and
            // code 10 is reported.
            adCache.remove(buildCacheKey());
            if (mContext instanceof Activity) {

                // Dismissal and failure to show both arrive as onInterstitialDismissed, the latter
                // with a null ad; being shown forwards the ad through onInterstitialShown.
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        ChocolateLogger.i(TAG, "loadInterstitialAd onAdDismissedFullScreenContent()");
                        if (mInterstitialListener != null) {
                            mInterstitialListener.onInterstitialDismissed(AdmobMediator.this, interstitialAd);
                        }
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        ChocolateLogger.i(TAG, "show interstitial ad. onAdFailedToShowFullScreenContent. adError: " + adError);
                        if (mInterstitialListener != null) {
                            mInterstitialListener.onInterstitialDismissed(AdmobMediator.this, null);
                        }
                    }

                    @Override
                    public void onAdImpression() {
                        ChocolateLogger.i(TAG, "show interstitial ad. onAdImpression()");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        ChocolateLogger.i(TAG, "show interstitial ad. onAdShowedFullScreenContent()");
                        if (mInterstitialListener != null) {
                            mInterstitialListener.onInterstitialShown(AdmobMediator.this, interstitialAd);
                        }
                    }
                });
                // show needs an Activity, which is why the cast is guarded by the instanceof check
                // above.
                interstitialAd.show((Activity) mContext);
            } else {
                if (this.mInterstitialListener != null) {
                    this.mInterstitialListener.onInterstitialFailed(this, null, 10, null);
                }
            }
        }
    }

    /**
     * Follows the interstitial show path with the rewarded listener: a miss reports code 1,
     * failure to show reports code 6 and a non-Activity context reports code 10, and the cache
     * entry is removed before the callback is attached.
     */
    @Override
    protected void showRewardedAd() {
        RewardedAd rewardedAd = getCachedRewardedAd();
        if (rewardedAd == null) {
            ChocolateLogger.e(TAG, "show interstitial ad. interstitial ad is null. key: " + buildCacheKey());
            if (this.mMediationRewardVideoListener != null) {
                this.mMediationRewardVideoListener.onRewardedVideoFailed(this, null, 1, null);
            }
        } else {
            ChocolateLogger.i(TAG, " showRewardedAd");
            adCache.remove(buildCacheKey());
            // Attached before show so that shown and dismissed events for this ad reach
            // mMediationRewardVideoListener.
            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    ChocolateLogger.i(TAG, "showRewardedAd onRewardedVideoAdClosed");
                    if (mMediationRewardVideoListener != null) {
                        mMediationRewardVideoListener.onRewardedVideoDismissed(AdmobMediator.this, rewardedAd);
                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    ChocolateLogger.i(TAG, " showRewardedAd onAdFailedToShowFullScreenContent error: " + adError);
                    if (mMediationRewardVideoListener != null) {
                        mMediationRewardVideoListener.onRewardedVideoShownError(AdmobMediator.this, null, 6);
                    }
                }

                @Override
                public void onAdImpression() {
                    ChocolateLogger.i(TAG, "showRewardedAd onAdImpression");
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    ChocolateLogger.i(TAG, "showRewardedAd onAdShowedFullScreenContent");
                    if (mMediationRewardVideoListener != null) {
                        mMediationRewardVideoListener.onRewardedVideoShown(AdmobMediator.this, rewardedAd);
                    }
                }
            });

            if (mContext instanceof Activity) {
                rewardedAd.setImmersiveMode(true);
                // A reward is forwarded as onRewardedVideoCompleted only while rewardEarned is
                // false, and the flag is then set, so one mediator instance forwards only its
                // first reward.
                rewardedAd.show((Activity) mContext, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        ChocolateLogger.i(TAG, "showRewardedAd onUserEarnedReward rewardItem: " + rewardItem + " mMediationRewardVideoListener: " + mMediationRewardVideoListener);
                        if (mMediationRewardVideoListener != null && !rewardEarned) {
                            rewardEarned = true;
                            mMediationRewardVideoListener.onRewardedVideoCompleted(AdmobMediator.this, null);
                        }
                    }
                });
            } else {
                if (this.mMediationRewardVideoListener != null) {
                    this.mMediationRewardVideoListener.onRewardedVideoShownError(this, null, 10);
                }
            }
        }
    }

    /**
     * Set by the reward callback in showRewardedAd; while it is true, further reward callbacks are
     * not forwarded.
     */
    private boolean rewardEarned;

    /**
     * No pushdown format is served here; the call does nothing.
     */
    @Override
    protected void showPushdownAd() {
    }

    /**
     * Builds a fresh TemplateViewHelper for the current template and fills it with the ad held by
     * Mediator; getNativeAdObject must return a NativeAd, or the cast throws.
     */
    @Override
    protected View renderNativeAdView() {
        templateHelper = new TemplateViewHelper(mContext, template);
        templateHelper.populateNativeAd((NativeAd) getNativeAdObject());
        return templateHelper.getTemplateView();
    }

    /**
     * Destroys only the most recently created template helper; exceptions are logged so teardown
     * does not propagate them.
     */
    @Override
    protected void destroyNative() {
        try {
            if (templateHelper != null) {
                templateHelper.destroy();

                ChocolateLogger.i(TAG, "destroyNative-2. " + mPartner.getPartnerName() + " placement: " + mPlacement + " template: " + template);
            }
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "destroyNative: ", e);
        }
    }

    /**
     * Does nothing: ads held in adCache and Cache survive this call.
     */
    @Override
    protected void clear() {

    }

    /**
     * pause and resume are no-ops; the SDK ad objects are not paused or resumed here.
     */
    @Override
    protected void pause() {
    }

    @Override
    protected void resume() {
    }

    /**
     * Cache is keyed by partner name, NATIVE plus template, and placement; a hit goes straight to
     * the listener. On a miss an AdLoader for the current ad unit is built, and each failure walks
     * the partner chain.
     */
    private void loadNativeInstance() {
        Object nativeAd = Cache.getAdObject(mPartner.getPartnerName(), com.elviza.android.ads.AdSize.NATIVE.toString() + this.template, mPlacement);
        if (nativeAd != null) {
            ChocolateLogger.i(TAG, "loadNativeAd found in cache. " + mPartner.getPartnerName() + " template: " + this.template + " placement: " + mPlacement);
            nativeAdListener.onNativeAdLoaded(this, nativeAd);
            return;
        }

        AdLoader adLoader = new AdLoader.Builder(mContext, mPartner.getAdUnitId())
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd ad) {
                        // Exceptions from caching or from the listener are logged rather than
                        // thrown back into the SDK callback.
                        try {
                            // Stored under the key read at the top of this method, so the next
                            // load for this partner name, template and placement reuses it.
                            Cache.putAdObject(mPartner.getPartnerName(), com.elviza.android.ads.AdSize.NATIVE.toString() + template, mPlacement, ad);
                            nativeAdListener.onNativeAdLoaded(AdmobMediator.this, ad);
                            ChocolateLogger.i(TAG, "onNativeAdLoaded");
                        } catch (Throwable th) {
                            ChocolateLogger.e(TAG, "onNativeAdLoaded", th);
                        }
                    }

                }).withAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                        try {
                            nativeAdListener.onNativeAdClicked(AdmobMediator.this);
                            ChocolateLogger.w(TAG, "native onAdClicked");
                        } catch (Throwable t) {
                            ChocolateLogger.e(TAG, "native onAdClicked", t);
                        }
                    }

                    @Override
                    public void onAdClosed() {
                        try {
                            // Destroys whatever NativeAd getNativeAdObject returns when the ad's
                            // overlay closes; a null or non-NativeAd value throws and is only
                            // logged.
                            NativeAd nAd = (NativeAd) getNativeAdObject();
                            nAd.destroy();
                            ChocolateLogger.i(TAG, "native onAdClosed  native ad destroyed");
                        } catch (Throwable t) {
                            ChocolateLogger.e(TAG, "native onAdClosed", t);
                        }

                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError lError) {
                        ChocolateLogger.i(TAG, "native ad failed: " + lError + " adUnitId: " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());
                        // Retry rule shared by all four formats: while related partners remain,
                        // report a no-fill with milliseconds since startTime, make the next
                        // partner current and load again. The last failure reaches the listener
                        // with its code and getErrorReason; e.g. with A current and [B, C] left,
                        // three failures try B, then C, then report C's error.
                        if (getRelatedPartners().size() > 0) {
                            int total = (int) (System.currentTimeMillis() - startTime);
                            sendNoFillTracker(mContext,AdmobMediator.this, mPartner, total);
                            mPartner = getRelatedPartners().removeFirst();
                            ChocolateLogger.i(TAG, "native ad failed; will make another attempt for " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());
                            // The retry re-enters through the cache check, so a native ad cached
                            // for the new partner's name is used without a request.
                            loadNativeInstance();
                        } else {
                            if (nativeAdListener != null) {
                                try {
                                    nativeAdListener.onNativeAdFailed(AdmobMediator.this, lError.getCode(), getErrorReason(lError));
                                    ChocolateLogger.w(TAG, "native ad failed. no more attempts left.");
                                } catch (Throwable t) {
                                    ChocolateLogger.w(TAG, "native ad failed. no more attempts left.", t);
                                }
                            }
                        }
                    }

                    @Override
                    public void onAdImpression() {
                        ChocolateLogger.i(TAG, "native onAdImpression");
                    }

                    @Override
                    public void onAdLoaded() {
                        ChocolateLogger.i(TAG, "native onAdLoaded");
                    }

                    @Override
                    public void onAdOpened() {
                        ChocolateLogger.i(TAG, "native onAdOpened");
                    }
                }).build();

        ChocolateLogger.i(TAG, "loadNativeAd. " + mPartner.getPartnerName() + " template: " + this.template + " placement: " + mPlacement);
        adLoader.loadAd(buildAdRequest());
    }

    /**
     * Captures orientation, then either replays a cached RewardedAd as loaded or starts
     * RewardedAd.load for the current ad unit; a synchronous exception reports code 3 without
     * advancing the partner chain.
     */
    private void loadRewardedInstances() {
        ChocolateLogger.i(TAG, "loadRewardedInstances # instances: " + getRelatedPartners().size());
        RewardedAdLoadCallback rewardedCallback = new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError lError) {
                ChocolateLogger.i(TAG, "loadRewardedInstances onAdFailedToLoad error: " + lError + " adUnitId: " + mPartner.getAdUnitId());
                if (getRelatedPartners().size() > 0) {
                    ChocolateLogger.i(TAG, "loadRewardedInstances onRewardedVideoAdFailedToLoad sent no-fill for " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());
                    int total = (int) (System.currentTimeMillis() - startTime);
                    sendNoFillTracker(mContext,AdmobMediator.this, mPartner, total);

                    mPartner = getRelatedPartners().removeFirst();
                    ChocolateLogger.i(TAG, "loadRewardedInstances onRewardedVideoAdFailedToLoad make another attempt for " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());
                    loadRewardedInstances();
                } else {
                    if (AdmobMediator.this.mMediationRewardVideoListener != null) {
                        AdmobMediator.this.mMediationRewardVideoListener.onRewardedVideoFailed(AdmobMediator.this, null, lError.getCode(), getErrorReason(lError));
                    }
                }
            }

            @Override
            public void onAdLoaded(RewardedAd ad) {

                ChocolateLogger.i(TAG, "loadRewardedInstances onRewardedVideoAdLoaded");
                // The key is built when the ad arrives, from the current mPartner and orientation,
                // so showRewardedAd finds the ad only under those same values.
                adCache.put(buildCacheKey(), ad);
                if (AdmobMediator.this.mMediationRewardVideoListener != null) {
                    AdmobMediator.this.mMediationRewardVideoListener.onRewardedVideoLoaded(AdmobMediator.this, ad);
                }
            }
        };

        // Must precede getCachedRewardedAd, because the key includes orientation when orientation
        // caching is on; e.g. portrait and landscape loads of the same unit keep separate entries.
        orientation = mContext.getResources().getConfiguration().orientation;
        RewardedAd rewardedAd = getCachedRewardedAd();

        try {
            if (rewardedAd != null) { //ad already loaded. send loaded event
                if (mMediationRewardVideoListener != null) {
                    mMediationRewardVideoListener.onRewardedVideoLoaded(this, rewardedAd);
                }
                ChocolateLogger.i(TAG, "loadRewardedInstances ad already loaded; use it.");
            } else {
                ChocolateLogger.i(TAG, "loadRewardedInstances: " + mPartner.getAdUnitId());
                RewardedAd.load(mContext, mPartner.getAdUnitId(), buildAdRequest(), rewardedCallback);
            }
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "loadRewardedInstances failed:", e);
            if (this.mMediationRewardVideoListener != null) {
                this.mMediationRewardVideoListener.onRewardedVideoFailed(this, null, 3, null);
            }
        }
    }

    /**
     * A cached AdView is reused only if it was built with this mediator's Context; its listener is
     * replaced and onAdLoaded fires directly. Otherwise a new AdView is sized, bound to the
     * current ad unit and loaded.
     */
    private void loadBannerAd() {
        ChocolateLogger.i(TAG, "loadBannerAdInstances() number of instances: " + getRelatedPartners().size());

        // Callbacks read adView and mPartner from fields when they run, so after a retry they
        // refer to the newest view and partner.
        AdListener adListener = new AdListener() {

            @Override
            public void onAdClicked() {
                if (mBannerListener != null && !bannerClicked) {
                    bannerClicked = true;
                    mBannerListener.onBannerAdClicked(AdmobMediator.this, adView);
                    ChocolateLogger.i(TAG, "banner onAdClicked()");
                }
            }

            @Override
            public void onAdClosed() {
                if (mBannerListener != null) {
                    mBannerListener.onBannerAdClosed(AdmobMediator.this, adView);
                    ChocolateLogger.i(TAG, "banner onAdClosed()");
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError lError) {
                ChocolateLogger.i(TAG, "banner ad failed: " + lError + " adUnitId: " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId() + " size: " + mAdSize);

                // On failure the next partner is tried by building a fresh AdView in loadBannerAd,
                // which replaces adView.
                if (getRelatedPartners().size() > 0) {
                    int total = (int) (System.currentTimeMillis() - startTime);
                    sendNoFillTracker(mContext,AdmobMediator.this, mPartner, total);
                    mPartner = getRelatedPartners().removeFirst();
                    ChocolateLogger.i(TAG, "banner failed; will make another attempt for " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());
                    loadBannerAd();
                } else {
                    if (mBannerListener != null) {
                        mBannerListener.onBannerAdFailed(AdmobMediator.this, adView, lError.getCode(), getErrorReason(lError));
                        ChocolateLogger.i(TAG, "banner failed.  no more instances left.");
                    }
                }

            }

            @Override
            public void onAdImpression() {
                ChocolateLogger.i(TAG, "banner onAdImpression()");
            }

            @Override
            public void onAdLoaded() {
                ChocolateLogger.i(TAG, "banner onAdLoaded()");

                // Runs on every load, including the direct call for a cached view, so the entry is
                // rewritten with the same view.
                Cache.putView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement, adView);
                if (mBannerListener != null) {
                    mBannerListener.onBannerAdLoaded(AdmobMediator.this, adView);

                }
            }

            @Override
            public void onAdOpened() {
                ChocolateLogger.i(TAG, "banner onAdOpened()");
            }
        };

        try {//use cache if available
            View cachedView = Cache.getView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
            if (cachedView != null) {

                // A View holds the Context it was built with, so a view from another Context is
                // removed from Cache and a new one is built below.
                if (cachedView.getContext() != null && cachedView.getContext().equals(mContext)) {//be sure it's the same context
                    ChocolateLogger.i(TAG, "BannerCache. found banner view in cache: " + cachedView + " for key: " + mPartner.getPartnerName());

                    adView = (AdView) cachedView;

                    adView.setAdListener(adListener);//make sure to set listener
                    // Reports success without a network request and stores the view in Cache
                    // again.
                    adListener.onAdLoaded();
                    return;
                } else {
                    ChocolateLogger.w(TAG, "BannerCache. found banner view in cache, but different original context.  view context: " + cachedView.getContext() + " current: " + mContext + " for key: " + mPartner.getPartnerName());
                    Cache.removeView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
                }
            }
        } catch (Throwable e) {
            // Any failure in the cache path, such as a cast of a non-AdView, is logged and falls
            // through to a fresh load.
            ChocolateLogger.e(TAG, "cached native ad failed: " + e);
        }

        // A new view for each attempt, so each partner in the chain gets its own AdView.
        adView = new AdView(mContext);
        AdSize size = getBannerAdSize();

        // For 320x50 the global adaptive flag chooses between the size from getBannerAdSize and
        // the fixed BANNER; for other sizes getBannerAdSize decides.
        if (mAdSize.equals(com.elviza.android.ads.AdSize.BANNER_320_50)) {
            if (ElviZaAds.isShowAdaptiveBannerAdsWhenAvailable()) {
                adView.setAdSize(size);
                ChocolateLogger.i(TAG, "isShowAdaptiveBannerAdsWhenAvailable true");
            } else {
                adView.setAdSize(AdSize.BANNER);
                ChocolateLogger.i(TAG, "isShowAdaptiveBannerAdsWhenAvailable false");
            }

        } else {
            adView.setAdSize(size);
        }
        adView.setAdUnitId(mPartner.getAdUnitId());


        adView.setAdListener(adListener);
        adView.loadAd(buildAdRequest());
    }

    /**
     * Elviza sizes map to Google sizes as follows: 300x250 to MEDIUM_RECTANGLE, 728x90 to
     * LEADERBOARD. Anything else becomes adaptive or BANNER, depending on the global adaptive
     * setting.
     */
    protected AdSize getBannerAdSize() {
        if (mAdSize.equals(com.elviza.android.ads.AdSize.MEDIUM_RECTANGLE_300_250)) {
            return AdSize.MEDIUM_RECTANGLE;
        } else if (mAdSize.equals(com.elviza.android.ads.AdSize.LEADERBOARD_728_90)) {
            return AdSize.LEADERBOARD;
        } else {
            if (ElviZaAds.isShowAdaptiveBannerAdsWhenAvailable()) {
                // The adaptive size depends on the current screen width, so it is recomputed on
                // every call.
                AdSize adSize = buildAdaptiveBannerSize();
                ChocolateLogger.i(TAG, "getBannerAdSize: " + adSize);
                return adSize;
            } else {
                ChocolateLogger.i(TAG, "getBannerAdSize: " + AdSize.BANNER);
                return AdSize.BANNER;
            }
        }
    }

    /**
     * Same shape as the rewarded path: capture orientation, replay a cached InterstitialAd as
     * loaded or call InterstitialAd.load, and on a synchronous failure report code 3 without
     * advancing the partner chain.
     */
    private void loadInterstitialInstances() {
        ChocolateLogger.i(TAG, "loadInterstitialInstances #instances: " + getRelatedPartners().size());

        InterstitialAdLoadCallback interstitialAdLoadCallback =
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError lError) {
                        ChocolateLogger.i(TAG, "loadInterstitialInstances onAdFailedToLoad error: " + lError + " adUnitId: " + mPartner.getAdUnitId());
                        if (getRelatedPartners().size() > 0) {
                            ChocolateLogger.i(TAG, "loadInterstitialInstances onAdFailedToLoad sent no-fill for " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId() + " error: " + lError);
                            int total = (int) (System.currentTimeMillis() - startTime);
                            sendNoFillTracker(mContext,AdmobMediator.this, mPartner, total);
                            mPartner = getRelatedPartners().removeFirst();
                            ChocolateLogger.i(TAG, "loadInterstitialInstances onAdFailedToLoad make another attempt for " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());
                            loadInterstitialInstances();
                        } else {
                            if (mInterstitialListener != null) {
                                mInterstitialListener.onInterstitialFailed(AdmobMediator.this, null, lError.getCode(), getErrorReason(lError));
                            }
                        }
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        ChocolateLogger.i(TAG, "loadInterstitialInstances onAdLoaded");
                        // Replaces any earlier ad under this key; the show path removes the entry
                        // before showing.
                        adCache.put(buildCacheKey(), interstitialAd);
                        if (mInterstitialListener != null) {
                            mInterstitialListener.onInterstitialLoaded(AdmobMediator.this, interstitialAd);
                        }
                    }
                };
        // Read before the cache lookup, as for rewarded ads, so the key has the current
        // orientation.
        orientation = mContext.getResources().getConfiguration().orientation;
        InterstitialAd interstitialAd = getCachedInterstitial();
        try {
            String how;
            if (interstitialAd != null) {
                mInterstitialListener.onInterstitialLoaded(AdmobMediator.this, interstitialAd);
                how = "loadInterstitialInstances: has cached interstitial ad";
            } else {
                InterstitialAd.load(mContext, mPartner.getAdUnitId(), buildAdRequest(), interstitialAdLoadCallback);
                how = "loadInterstitialInstances adUnitId: " + mPartner.getAdUnitId();
            }
            ChocolateLogger.i(TAG, how);
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "loadInterstitialInstances failed:", e);
            if (this.mInterstitialListener != null) {
                this.mInterstitialListener.onInterstitialFailed(AdmobMediator.this, null, 3, null);
            }
        }

    }

    private InterstitialAd getCachedInterstitial() {
        return (InterstitialAd) getCachedAd(false);
    }

    private RewardedAd getCachedRewardedAd() {
        return (RewardedAd) getCachedAd(true);
    }

    /**
     * Interstitial and rewarded entries share one map, so the type check turns an entry of the
     * wrong format into a miss instead of a ClassCastException in the typed getters.
     */
    private Object getCachedAd(boolean isRewarded) {
        String key = buildCacheKey();
        Object ad = adCache.get(key);
        if (isRewarded && ad instanceof RewardedAd) {
            return ad;
        } else if (!isRewarded && ad instanceof InterstitialAd) {
            return ad;
        }

        return null;
    }

    private boolean hasCachedAd(boolean isRewarded) {
        if (isRewarded) {
            return getCachedRewardedAd() != null;
        }

        return getCachedInterstitial() != null;
    }

    // error code 3 is reported without a reason; any other code as its number
    static String getErrorReason(LoadAdError error) {
        if (error.getCode() != 3) {
            return "" + error.getCode();
        }
        return null;
    }

    private String buildCacheKey() {//by ad type, ad unit and, if enabled, orientation
        // E.g. type interstitial, unit u and orientation 2 give interstitial/u/2 with orientation
        // caching on, and interstitial/u with it off.
        StringBuilder fullscreenAdKey = new StringBuilder(mPartner.getType() + "/" + mPartner.getAdUnitId());
        // If reading the setting fails, the error is logged and the key is returned without
        // orientation.
        try {
            if (ElviZaAds.isOrientationCacheEnabled()) {
                fullscreenAdKey.append("/").append(orientation);
            }
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "fullscreenAdKey failed", e);
        }
        return fullscreenAdKey.toString();
    }

    /**
     * Resets startTime, so no-fill durations count from this load call across all retries.
     * mPartner is added to the related list, the list is sorted, and the first entry becomes
     * current, leaving only fallbacks; e.g. B current with [C, A], sorted to A, B, C, makes A
     * current and leaves [B, C].
     */
    private void prepareRelatedPartners() {
        startTime = System.currentTimeMillis();

        getRelatedPartners().add(mPartner);
        Collections.sort(getRelatedPartners(), Mediator.partnerComparator);

        mPartner = getRelatedPartners().removeFirst();
    }

    /**
     * A plain request with no extras, built fresh for each load attempt.
     */
    private AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Formats the banner's actual size as width/height, e.g. 320/50, or returns null when there is
     * no banner or it has no size.
     */
    private String getGoogleAdSizeString() {
        if (adView != null) {
            if (adView.getAdSize() != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(adView.getAdSize().getWidth()).append("/").append(adView.getAdSize().getHeight());
                ChocolateLogger.i(TAG, "getGoogleAdSizeString: " + sb);
                return sb.toString();
            }
        }
        return null;
    }

    /**
     * Converts screen width from pixels to dp by dividing by density, e.g. 1080 px at density 3.0
     * gives 360; the int cast drops any fraction before the SDK picks an anchored adaptive size
     * for the current orientation.
     */
    private AdSize buildAdaptiveBannerSize() {
        int width = (int) (mContext.getResources().getDisplayMetrics().widthPixels /
                mContext.getResources().getDisplayMetrics().density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mContext, width);
    }
}
