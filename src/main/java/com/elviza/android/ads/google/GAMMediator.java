/*
 * Connects Google Ad Manager to the mediation framework by loading and showing banner,
 * interstitial, rewarded, native and pre-roll video ads, and reporting each outcome to the
 * listener fields inherited from Mediator. Every load path first calls prepareRelatedPartners,
 * which puts the highest-ranked partner into mPartner. When a load fails, the callback sends a
 * no-fill tracker, takes the next partner from getRelatedPartners() and retries, and reports
 * failure only once the list is empty. Loaded interstitial and rewarded ads go into the static
 * adObjectCache, which all instances share, and the show methods take them out under the same
 * buildCacheKey key. Banner views and native ad objects go through Cache instead.
 */
package com.elviza.android.ads.google;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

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
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Adapter instance for one partner and placement; mPartner is reassigned as the waterfall
 * advances, so every key and log line reflects the partner currently being tried.
 */
public class GAMMediator extends Mediator {

    private static final String TAG = "GAMMediator";
    /**
     * Configuration orientation captured only in loadRewardedInstances; it is 0 until then, and
     * buildCacheKey appends it when orientation caching is on.
     */
    private int orientation;
    /**
     * Latches after the first banner click so onBannerAdClicked reaches the listener at most once
     * per instance; nothing here resets it.
     */
    private boolean bannerClicked;
    /**
     * Latches after the first reward so onRewardedVideoCompleted fires at most once per instance,
     * even if the SDK reports the reward again.
     */
    private boolean rewardCompleted;
    /**
     * Created by renderNativeAdView and released by destroyNative; only the most recent helper is
     * held.
     */
    private TemplateViewHelper templateViewHelper;
    /**
     * Created asynchronously on the main thread by loadPreRollAd and stays null until then, so
     * pause, resume and clear do nothing before a pre-roll has been set up.
     */
    private GoogleVideoController videoController;
    /**
     * Read once in the constructor; its only use is adding the tfcd=1 parameter to the pre-roll
     * tag URL.
     */
    private boolean coppaEnabled;

    // loaded full-screen ads (interstitial / rewarded), keyed by type/ad unit id
    // and, when orientation caching is enabled, the orientation.
    private static Map<String, Object> adObjectCache = new Hashtable<>();

    /**
     * Banner currently loading or shown, either new or taken from Cache; the listener callbacks
     * report this field, so it must be assigned before the listener can fire.
     */
    private AdManagerAdView bannerView;

    /**
     * The COPPA flag is taken from the request as it is at construction time; a later change to
     * mLvdoAdRequest does not update coppaEnabled.
     */
    public GAMMediator(Partner partner, Context context) {
        super(partner, context);
        ChocolateLogger.i(TAG, "GAMMediator(parter, context)");
        if (mLvdoAdRequest != null && mLvdoAdRequest.isCOPPAEnabled())
            this.coppaEnabled = true;
    }

    /**
     * Marks consent as non-personalized only when the user is in the EEA or the location is
     * unknown and no consent status has been recorded yet; any explicit status is left alone.
     * Errors from the consent library are logged and do not stop initialization.
     */
    @Override
    protected void init(Context context, List<Partner> p) {
        // tell admob what it needs to know about GDPR consent
        try {
            if (ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()
                    && ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.UNKNOWN) {
                ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
            }
        } catch (Throwable t) {
            ChocolateLogger.e(TAG, "init. failed to set GDPR consent status", t);
        }
    }

    @Override
    protected void clear() {
        if (videoController != null)
            videoController.releasePlayer();
    }

    @Override
    protected void destroyNative() {
        try {
            // Nothing to destroy until renderNativeAdView has run; exceptions from the helper are
            // logged rather than passed on.
            if (templateViewHelper != null) {
                templateViewHelper.destroy();
                ChocolateLogger.i(TAG, "destroyNative-2. " + mPartner.getPartnerName() + " placement: " + mPlacement + " template: " + template);
            }
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "destroyNative: ", e);
        }
    }

    @Override
    protected void pause() {
        // Pause and resume are forwarded to the pre-roll player only; they do nothing when no
        // pre-roll has been loaded.
        if (videoController != null) {
            videoController.pausePlayer();
        }
    }

    @Override
    protected void resume() {
        if (videoController != null) {
            videoController.resumePlayer();
        }
    }

    @Override
    protected boolean isGDPRReady() {
        return true;
    }

    @Override
    protected boolean isConcurrentRequestAllowed(String pn) {
        return true;
    }

    @Override
    protected boolean isSkipButtonOverlayEnabled() {
        return false;
    }

    @Override
    protected void loadPreRollAd() {
        // On API level 23 and below, pre-roll fails at once with code 0 and no video controller is
        // created.
        if (Build.VERSION.SDK_INT <= 23) {
            mPrerollVideoListener.onPrerollAdFailed(this, getAdView(), 0, null);
            return;
        }

        // Without a secure ad URL the request fails with code 4. The tag URL is taken from
        // getAdURLSecure, while the log line shows the ad unit id.
        if (mPartner.isAdURLSecure()) {
            ChocolateLogger.i(TAG, "Preroll Google AD URL: " + mPartner.getAdUnitId());
            String url = mPartner.getAdURLSecure();
            // COPPA adds tfcd=1 as an extra query parameter, so "...?iu=x" becomes
            // "...?iu=x&tfcd=1".
            url = coppaEnabled ? (url + "&tfcd=1") : url;

            final String adTagUrl = url;
            // The controller is a View, as showPreRollAd adds it to a ViewGroup, so it is built on
            // the main looper. This method returns before setup runs, so a setup failure arrives
            // later as code 3 from inside the Runnable.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        GooglePrerollAdListener myPrerollListener = new GooglePrerollAdListener(GAMMediator.this, mPartner, mPrerollVideoListener);
                        videoController = new GoogleVideoController(mContext, adTagUrl, mPlacement, myPrerollListener, mLvdoAdRequest);
                        videoController.setUpPlayer();
                    } catch (Exception e) {
                        ChocolateLogger.e(TAG, "loadPreRollAd failed:", e);
                        mPrerollVideoListener.onPrerollAdFailed(GAMMediator.this, getAdView(), 3, null);
                    }

                }
            });
        } else {
            mPrerollVideoListener.onPrerollAdFailed(this, getAdView(), 4, null);
        }
    }

    @Override
    protected void showPreRollAd(ViewGroup parentView) {

        // The parent is cleared even when there is no controller to add. A null parent, or a
        // controller not yet created because the posted setup has not run or has failed, ends in
        // failure code 3.
        if (parentView != null) {
            parentView.removeAllViews();
            if (videoController != null) {
                parentView.addView(videoController);
                videoController.playAd();
                return;
            } else {
                ChocolateLogger.i(TAG, "Google Video Controller is not available to play ad...");
            }
        }

        mPrerollVideoListener.onPrerollAdFailed(GAMMediator.this, getAdView(), 3, null);
    }

    /**
     * Reuses a cached banner for the same partner name, size and placement when it belongs to the
     * same Context; otherwise it builds a new AdManagerAdView. One listener object serves both
     * paths, and on failure it recurses with the next partner, which creates a new listener and
     * view.
     */
    private void loadBannerAd() {
        ChocolateLogger.i(TAG, "loadBannerAdInstances() number of instances: " + getRelatedPartners().size());

        AdListener listener = new AdListener() {

            @Override
            public void onAdLoaded() {
                // Each load, including a cache hit, stores the view again under partner name, size
                // string and placement, so a later call with the same values can reuse it.
                ChocolateLogger.i(TAG, "banner onAdLoaded() " + bannerView.getWidth() + "/" + bannerView.getHeight());
                Cache.putView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement, bannerView);
                if (mBannerListener != null) {
                    mBannerListener.onBannerAdLoaded(GAMMediator.this, bannerView);
                }
            }

            @Override
            public void onAdOpened() {
                ChocolateLogger.i(TAG, "banner onAdOpened()");

            }

            @Override
            public void onAdClosed() {
                if (mBannerListener != null) {
                    mBannerListener.onBannerAdClosed(GAMMediator.this, bannerView);
                    ChocolateLogger.i(TAG, "banner onAdClosed()");
                }
            }

            @Override
            public void onAdClicked() {
                // Clicks after the first one are dropped, because bannerClicked is never cleared.
                if (mBannerListener != null && !bannerClicked) {
                    bannerClicked = true;
                    mBannerListener.onBannerAdClicked(GAMMediator.this, bannerView);
                    ChocolateLogger.i(TAG, "banner onAdClicked()");
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError errorCode) {
                ChocolateLogger.i(TAG, "banner ad failed: " + errorCode
                        + " adUnitId: " + mPartner.getAdUnitId()
                        + " ad network id: " + mPartner.getAdNetworkId()
                        + " size: " + mAdSize
                );

                // Failover: elapsed time runs from the startTime set in prepareRelatedPartners
                // (start 1000 ms, failure at 1850 ms gives 850). The tracker is sent for the
                // failed partner before mPartner is replaced by the next one in the list.
                if (getRelatedPartners().size() > 0) {
                    sendNoFillTracker(mContext, GAMMediator.this, mPartner, (int) (System.currentTimeMillis() - startTime));
                    mPartner = getRelatedPartners().removeFirst();
                    ChocolateLogger.i(TAG, "banner failed; will make another attempt for " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());
                    loadBannerAd();
                } else {
                    // Final failure: getErrorReason turns code 3 into a null reason and any other
                    // code into its digits. A null mBannerListener silently drops the failure.
                    if (mBannerListener != null) {
                        mBannerListener.onBannerAdFailed(GAMMediator.this, bannerView, errorCode.getCode(), getErrorReason(errorCode));
                        ChocolateLogger.i(TAG, "banner failed.  no more instances left.");
                    }
                }
            }

            @Override
            public void onAdImpression() {
                ChocolateLogger.i(TAG, "banner onAdImpression()");
            }
        };

        try {
            View view = Cache.getView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
            if (view != null) {
                // A banner inflated for a different Context, such as another Activity, is evicted
                // rather than reused, and a fresh load follows.
                if (view.getContext() != null && view.getContext().equals(mContext)) {
                    ChocolateLogger.i(TAG, "BannerCache. found banner view in cache: " + view + " for key: " + mPartner.getPartnerName());
                    bannerView = (AdManagerAdView) view;
                    bannerView.setAdListener(listener);
                    // Calls the listener directly so a cache hit takes the same path as a network
                    // load, including the Cache.putView refresh and the listener notification.
                    listener.onAdLoaded();
                    return;
                } else {
                    ChocolateLogger.w(TAG, "BannerCache. found banner view in cache, but different original context.  view context: " + view.getContext() + " current: " + mContext + " for key: " + mPartner.getPartnerName());
                    Cache.removeView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
                }
            }
        } catch (Throwable t) {
            ChocolateLogger.e(TAG, "cached native ad failed: " + t);
        }

        bannerView = new AdManagerAdView(mContext);
        final AdSize bannerAdSize = getBannerAdSize();

        // For 320x50 with adaptive banners on, getBannerAdSize returns the adaptive size, and the
        // standard BANNER is offered next to it. With adaptive banners off, only BANNER is
        // requested. Other sizes use the mapped fixed size.
        if (mAdSize.equals(com.elviza.android.ads.AdSize.BANNER_320_50)) {
            if (ElviZaAds.isShowAdaptiveBannerAdsWhenAvailable()) {
                bannerView.setAdSizes(bannerAdSize, AdSize.BANNER);
            } else {
                bannerView.setAdSize(AdSize.BANNER);
            }
        } else {
            bannerView.setAdSize(bannerAdSize);
        }

        bannerView.setAdUnitId(mPartner.getAdUnitId());
        // Video creatives in banners start muted.
        bannerView.getVideoController().mute(true);
        bannerView.setAdListener(listener);
        bannerView.loadAd(buildAdRequest());
    }

    @Override
    protected boolean isAdReadyToShow() {
        // Routes on substrings of the partner type. Because the cache lookup uses the key for the
        // current mPartner and orientation, readiness can change after the waterfall advances or
        // the device rotates.
        return mPartner.getType().contains("interstitial") ? hasCachedAd(false) :
                mPartner.getType().contains("rewardvideo") ? hasCachedAd(true) :
                        super.isAdReadyToShow();
    }

    @Override
    protected void loadInterstitialAd() {
        // Ranks partners and selects the first before any cache lookup or network request.
        prepareRelatedPartners();
        loadInterstitialInstances();
    }

    private void loadInterstitialInstances() {
        ChocolateLogger.i(TAG, "loadInterstitialInstances #instances: " + getRelatedPartners().size());

        // One callback per attempt; onAdFailedToLoad recurses, so each retry registers a new
        // callback for the next partner.
        AdManagerInterstitialAdLoadCallback load = new AdManagerInterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(AdManagerInterstitialAd interstitialAd) {
                ChocolateLogger.i(TAG, "loadInterstitialInstances onAdLoaded");
                // The key is computed when the callback runs, from mPartner and orientation at
                // that moment, and showInterstitialAd must compute the same key to find this ad.
                adObjectCache.put(buildCacheKey(), interstitialAd);
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialLoaded(GAMMediator.this, interstitialAd);
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError errorCode) {
                ChocolateLogger.i(TAG, "loadInterstitialInstances onAdFailedToLoad error: " + errorCode + " adUnitId: " + mPartner.getAdUnitId());

                // Same failover as banners: no-fill tracker with elapsed milliseconds for the
                // failed partner, then the next partner is tried.
                if (getRelatedPartners().size() > 0) {
                    ChocolateLogger.i(TAG, "loadInterstitialInstances onAdFailedToLoad sent no-fill for " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId() + " error: " + errorCode);
                    sendNoFillTracker(mContext, GAMMediator.this, mPartner, (int) (System.currentTimeMillis() - startTime));
                    mPartner = getRelatedPartners().removeFirst();
                    ChocolateLogger.i(TAG, "loadInterstitialInstances onAdFailedToLoad make another attempt for " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());
                    loadInterstitialInstances();
                } else {
                    if (mInterstitialListener != null) {
                        mInterstitialListener.onInterstitialFailed(GAMMediator.this, null, errorCode.getCode(), getErrorReason(errorCode));
                    }
                }
            }
        };

        // A cached ad for the selected partner skips the network entirely and reports loaded right
        // away.
        AdManagerInterstitialAd ad = getCachedInterstitialAd();
        try {
            if (ad != null) {
                mInterstitialListener.onInterstitialLoaded(this, ad);
                ChocolateLogger.i(TAG, "loadInterstitialInstances: has cached interstitial ad");
            } else {
                AdManagerInterstitialAd.load(mContext, mPartner.getAdUnitId(), buildAdRequest(), load);
                ChocolateLogger.i(TAG, "loadInterstitialInstances adUnitId: " + mPartner.getAdUnitId());
            }
        } catch (Throwable t) {
            ChocolateLogger.e(TAG, "loadInterstitialInstances failed:", t);
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialFailed(GAMMediator.this, null, 3, null);
            }
        }
    }

    @Override
    protected void showInterstitialAd() {
        // A missing or wrong-typed cache entry is reported as code 1.
        AdManagerInterstitialAd ad = getCachedInterstitialAd();
        if (ad == null) {
            ChocolateLogger.e(TAG, "show interstitial ad. interstitial ad is null. key: " + buildCacheKey());
            if (mInterstitialListener != null)
                mInterstitialListener.onInterstitialFailed(GAMMediator.this, null, 1, null);
            return;
        }

        // The ad is removed before showing, so it is delivered at most once. On the non-Activity
        // path below it is also dropped from the cache without being shown.
        adObjectCache.remove(buildCacheKey());
        if (mContext instanceof Activity) {
            ad.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            ChocolateLogger.i(TAG, "loadInterstitialAd onAdDismissedFullScreenContent()");
                            if (mInterstitialListener != null)
                                mInterstitialListener.onInterstitialDismissed(GAMMediator.this, ad);
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            ChocolateLogger.i(TAG, "show interstitial ad. onAdFailedToShowFullScreenContent. adError: " + adError);
                            if (mInterstitialListener != null)
                                mInterstitialListener.onInterstitialDismissed(GAMMediator.this, null);
                        }

                        @Override
                        public void onAdImpression() {
                            ChocolateLogger.i(TAG, "show interstitial ad. onAdImpression()");
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            ChocolateLogger.i(TAG, "show interstitial ad. onAdShowedFullScreenContent()");
                            if (mInterstitialListener != null)
                                mInterstitialListener.onInterstitialShown(GAMMediator.this, ad);
                        }
                    }
            );
            ad.show((Activity) mContext);
        } else {
            // Full-screen ads need an Activity; any other Context is reported as code 10.
            if (mInterstitialListener != null)
                mInterstitialListener.onInterstitialFailed(GAMMediator.this, null, 10, null);
        }
    }

    @Override
    protected boolean isBannerSupported() {
        // Only these three framework sizes map to Google banner sizes in getBannerAdSize.
        if (mAdSize.equals(com.elviza.android.ads.AdSize.MEDIUM_RECTANGLE_300_250)
                || mAdSize.equals(com.elviza.android.ads.AdSize.BANNER_320_50)
                || mAdSize.equals(com.elviza.android.ads.AdSize.LEADERBOARD_728_90)) {
            return true;
        }
        return false;
    }

    /**
     * MEDIUM_RECTANGLE_300_250 and LEADERBOARD_728_90 map to fixed sizes. Every other size, in
     * practice BANNER_320_50, gets either an adaptive width or the standard 320x50 BANNER.
     */
    protected AdSize getBannerAdSize() {
        if (mAdSize.equals(com.elviza.android.ads.AdSize.MEDIUM_RECTANGLE_300_250)) {
            return AdSize.MEDIUM_RECTANGLE;
        } else if (mAdSize.equals(com.elviza.android.ads.AdSize.LEADERBOARD_728_90)) {
            return AdSize.LEADERBOARD;
        } else {
            if (ElviZaAds.isShowAdaptiveBannerAdsWhenAvailable()) {
                AdSize bannerAdSize = buildAdaptiveBannerSize();
                ChocolateLogger.i(TAG, "getBannerAdSize: " + bannerAdSize);
                return bannerAdSize;
            } else {
                ChocolateLogger.i(TAG, "getBannerAdSize: " + AdSize.BANNER);
                return AdSize.BANNER;
            }
        }
    }

    private AdSize buildAdaptiveBannerSize() {
        // Converts the screen width from pixels to dp, truncating the result. For example, 1080 px
        // at density 2.625 gives 411.4, so 411 dp.
        int adWidth = (int) (mContext.getResources().getDisplayMetrics().widthPixels / mContext.getResources().getDisplayMetrics().density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mContext, adWidth);
    }

    @Override
    protected void showBannerAd() {
        // Banners have no separate load step here: showing ranks the partners and starts the load,
        // and the view reaches the listener in onAdLoaded.
        prepareRelatedPartners();
        loadBannerAd();
    }

    @Override
    protected boolean isAdaptiveBannerAd() {
        // Counts as adaptive only when a 320x50 slot has a loaded size whose width is not 320 and
        // whose height is not 50. For example, 411x64 returns true and 320x50 returns false.
        if (mAdSize.equals(com.elviza.android.ads.AdSize.BANNER_320_50)
                && bannerView != null
                && bannerView.getAdSize() != null
                && bannerView.getAdSize().getWidth() != 320
                && bannerView.getAdSize().getHeight() != 50) {
            return true;
        } else {
            return false;
        }
    }

    private String getGoogleAdSizeString() {
        String sizeString = null;

        // Returns "width/height", such as "320/50", or null when no banner view or size exists
        // yet.
        if(bannerView != null && bannerView.getAdSize() != null) {
            sizeString = bannerView.getAdSize().getWidth() + "/" + bannerView.getAdSize().getHeight();
            ChocolateLogger.i(TAG, "getGoogleAdSizeString: " + sizeString);
        }

        return sizeString;
    }

    private void loadNativeInstance() {
        final com.elviza.android.ads.AdSize s = com.elviza.android.ads.AdSize.NATIVE;
        // The cache key joins NATIVE's string with the template, so each template has its own
        // cached ad. A cached object is reported without a network request and is not removed from
        // Cache.
        Object nativeAdObject = Cache.getAdObject(mPartner.getPartnerName(), s.toString() + template, mPlacement);

        if (nativeAdObject != null) {
            ChocolateLogger.i(TAG, "loadNativeAd found in cache: " + mPartner.getPartnerName() + " placement: " + mPlacement + " template: " + template);
            nativeAdListener.onNativeAdLoaded(this, nativeAdObject);
            return;
        }

        AdLoader nativeAdLoader = new AdLoader.Builder(mContext, mPartner.getAdUnitId())
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        try {
                            // The ad is stored before the listener is told, so a listener that
                            // reads the cache finds it. Exceptions from either call are logged.
                            Cache.putAdObject(mPartner.getPartnerName(), s.toString() + template, mPlacement, nativeAd);
                            nativeAdListener.onNativeAdLoaded(GAMMediator.this, nativeAd);
                            ChocolateLogger.i(TAG, "onNativeAdLoaded");
                        } catch (Throwable t) {
                            ChocolateLogger.e(TAG, "onNativeAdLoaded", t);
                        }
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError errorCode) {
                        ChocolateLogger.i(TAG, "native ad failed: " + errorCode + " adUnitId: " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());
                        // Native failover mirrors the banner path. With no partners left and a
                        // null listener, the failure is dropped.
                        if (getRelatedPartners().size() > 0) {
                            sendNoFillTracker(mContext, GAMMediator.this, mPartner, (int) (System.currentTimeMillis() - startTime));
                            mPartner = getRelatedPartners().removeFirst();
                            ChocolateLogger.i(TAG, "native ad failed; will make another attempt for " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());
                            loadNativeInstance();
                        } else if (nativeAdListener != null) {
                            try {
                                nativeAdListener.onNativeAdFailed(GAMMediator.this, errorCode.getCode(), getErrorReason(errorCode));
                                ChocolateLogger.w(TAG, "native ad failed. no more attempts left.");
                            } catch (Throwable t) {
                                ChocolateLogger.w(TAG, "native ad failed. no more attempts left.", t);
                            }
                        }
                    }

                    @Override
                    public void onAdClicked() {
                        try {
                            nativeAdListener.onNativeAdClicked(GAMMediator.this);
                            ChocolateLogger.w(TAG, "onAdClicked");
                        } catch (Throwable t) {
                            ChocolateLogger.e(TAG, "onAdClicked", t);
                        }
                    }

                    @Override
                    public void onAdClosed() {
                        // On close, the object returned by getNativeAdObject is cast and
                        // destroyed. A missing object or a different type throws and is only
                        // logged.
                        try {
                            NativeAd nativeAd = (NativeAd) getNativeAdObject();
                            nativeAd.destroy();
                            ChocolateLogger.w(TAG, "onAdClosed  native ad destroyed");
                        } catch (Throwable t) {
                            ChocolateLogger.e(TAG, "onAdClosed", t);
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
                })
                .build();

        ChocolateLogger.i(TAG, "loadNativeAd. " + mPartner.getPartnerName() + " placement: " + mPlacement + " template: " + template);
        nativeAdLoader.loadAd(buildAdRequest());
    }

    @Override
    protected void loadNativeAd() {
        // Native ads use the same ranking and failover as the other formats.
        prepareRelatedPartners();
        loadNativeInstance();
    }

    @Override
    protected View renderNativeAdView() {
        // Builds a new helper on each render, replacing the reference to the previous one, and
        // fills it with the stored native object, which must be a NativeAd.
        templateViewHelper = new TemplateViewHelper(mContext, template);
        templateViewHelper.populateNativeAd((NativeAd) getNativeAdObject());
        return templateViewHelper.getTemplateView();
    }

    @Override
    protected void showPushdownAd() {
    }

    private void loadRewardedInstances() {
        ChocolateLogger.i(TAG, "loadRewardedInstances # instances: " + getRelatedPartners().size());
        // Like the interstitial callback: it stores the ad under the key current at callback time,
        // or on failure moves on to the next partner.
        RewardedAdLoadCallback load = new RewardedAdLoadCallback() {

            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                ChocolateLogger.i(TAG, "loadRewardedInstances onRewardedVideoAdLoaded");
                adObjectCache.put(buildCacheKey(), rewardedAd);
                if (mMediationRewardVideoListener != null) {
                    mMediationRewardVideoListener.onRewardedVideoLoaded(GAMMediator.this, rewardedAd);
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError errorCode) {
                ChocolateLogger.i(TAG, "loadRewardedInstances onAdFailedToLoad error: " + errorCode + " adUnitId: " + mPartner.getAdUnitId());

                if (getRelatedPartners().size() > 0) {
                    ChocolateLogger.i(TAG, "loadRewardedInstances onRewardedVideoAdFailedToLoad sent no-fill for " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());
                    sendNoFillTracker(mContext, GAMMediator.this, mPartner, (int) (System.currentTimeMillis() - startTime));
                    mPartner = getRelatedPartners().removeFirst();
                    ChocolateLogger.i(TAG, "loadRewardedInstances onRewardedVideoAdFailedToLoad make another attempt for " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());
                    loadRewardedInstances();
                } else {
                    if (mMediationRewardVideoListener != null) {
                        mMediationRewardVideoListener.onRewardedVideoFailed(GAMMediator.this, null, errorCode.getCode(), getErrorReason(errorCode));
                    }
                }
            }
        };

        // Orientation is captured before the cache lookup so the key matches the current screen.
        // With orientation caching on, portrait (1) and landscape (2) ads are kept apart, for
        // example "rewardvideo/unitA/1".
        orientation = mContext.getResources().getConfiguration().orientation ;
        RewardedAd ad = getCachedRewardedAd();
        try {
            // A cached rewarded ad for the selected partner is reported as loaded without a
            // network request.
            if (ad != null) {
                if (mMediationRewardVideoListener != null) {
                    mMediationRewardVideoListener.onRewardedVideoLoaded(this, ad);
                }
                ChocolateLogger.i(TAG, "loadRewardedInstances ad already loaded; use it.");
            } else {
                ChocolateLogger.i(TAG, "loadRewardedInstances: " + mPartner.getAdUnitId());
                RewardedAd.load(mContext, mPartner.getAdUnitId(), buildAdRequest(), load);
            }
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "loadRewardedInstances failed:", e);
            if (mMediationRewardVideoListener != null) {
                mMediationRewardVideoListener.onRewardedVideoFailed(GAMMediator.this, null, 3, null);
            }
        }
    }

    @Override
    protected void loadRewardedAd() {
        prepareRelatedPartners();
        loadRewardedInstances();
    }

    @Override
    protected void showRewardedAd() {
        RewardedAd ad = getCachedRewardedAd();
        // A missing or wrong-typed cache entry is reported as code 1 with no reason.
        if (ad == null) {
            ChocolateLogger.e(TAG, "show interstitial ad. interstitial ad is null. key: " + buildCacheKey());
            if (mMediationRewardVideoListener != null)
                mMediationRewardVideoListener.onRewardedVideoFailed(GAMMediator.this, null, 1, null);
            return;
        }

        ChocolateLogger.i(TAG, " showRewardedAd");

        // Removed before showing, so each loaded rewarded ad is shown at most once. A non-Activity
        // context therefore also discards it.
        adObjectCache.remove(buildCacheKey());
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // A show failure is reported through the shown-error callback with code 6.
                ChocolateLogger.i(TAG, " showRewardedAd onAdFailedToShowFullScreenContent error: " + adError);
                if (mMediationRewardVideoListener != null)
                    mMediationRewardVideoListener.onRewardedVideoShownError(GAMMediator.this, null, 6);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                ChocolateLogger.i(TAG, "showRewardedAd onAdShowedFullScreenContent");
                if (mMediationRewardVideoListener != null)
                    mMediationRewardVideoListener.onRewardedVideoShown(GAMMediator.this, ad);
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                ChocolateLogger.i(TAG, "showRewardedAd onRewardedVideoAdClosed");
                if (mMediationRewardVideoListener != null)
                    mMediationRewardVideoListener.onRewardedVideoDismissed(GAMMediator.this, ad);
            }

            @Override
            public void onAdImpression() {
                ChocolateLogger.i(TAG, "showRewardedAd onAdImpression");
            }
        });

        if (mContext instanceof Activity) {
            // Immersive mode is set on the ad before show is called.
            ad.setImmersiveMode(true);

            ad.show((Activity) mContext, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    ChocolateLogger.i(TAG, "showRewardedAd onUserEarnedReward rewardItem: " + rewardItem + " mMediationRewardVideoListener: " + mMediationRewardVideoListener);
                    // The completion callback carries no reward item, only the mediator; the item
                    // is only logged.
                    if (mMediationRewardVideoListener != null && !rewardCompleted) {
                        rewardCompleted = true;
                        mMediationRewardVideoListener.onRewardedVideoCompleted(GAMMediator.this, null);
                    }
                }
            });
        } else {
            // No Activity to show in, so the error is reported with code 10.
            if (mMediationRewardVideoListener != null)
                mMediationRewardVideoListener.onRewardedVideoShownError(this, null, 10);
        }
    }

    /**
     * Restarts the waterfall timer, adds the current partner back into the pool, sorts the pool
     * with partnerComparator and takes the first entry. For example, with mPartner A and remaining
     * [B, C], the pool becomes [A, B, C]; if sorting yields [C, A, B], mPartner becomes C and [A,
     * B] remains for failover.
     */
    private void prepareRelatedPartners() {

        startTime = System.currentTimeMillis();
        getRelatedPartners().add(mPartner);
        Collections.sort(getRelatedPartners(), partnerComparator);
        mPartner = getRelatedPartners().removeFirst();
    }

    private void logRelatedPartners() {
        // Logs every partner still waiting in the failover list; the message prefix is the same
        // for every ad format.
        for (Partner partner : getRelatedPartners()) {
            ChocolateLogger.i(TAG, "loadRewardedAd. instance: "
                    + partner.getType()
                    + " "
                    + partner.getPartnerName()
                    + " "
                    + partner.getPartnerId()
                    + " "
                    + partner.getAdNetworkId());
        }
    }

    // no-fill (code 3) reports no reason; any other failure reports its code
    static String getErrorReason(LoadAdError error) {
        String errorReason = null;

        // Any code other than no-fill becomes its decimal text; code 0, for example, becomes "0".
        if(error.getCode() != 3) {
            errorReason = error.getCode() + "";
        }

        return errorReason;
    }

    /**
     * Builds "type/adUnitId", plus "/orientation" when orientation caching is enabled. For
     * example, "interstitial/unitA/2" in landscape, or "interstitial/unitA" with caching off.
     */
    private String buildCacheKey() {
        StringBuilder sb = new StringBuilder(mPartner.getType() + "/" + mPartner.getAdUnitId());

        try {
            // If the orientation flag lookup throws, the key is built without orientation.
            if(ElviZaAds.isOrientationCacheEnabled()) {
                sb.append('/').append(orientation);
            }
        } catch (Throwable t) {
            ChocolateLogger.e(TAG, "fullscreenAdKey failed" , t);
        }

        return sb.toString();
    }

    /**
     * Copies each custom targeting key whose optString value is not null into the request as
     * string targeting. Any exception, including one from a null mLvdoAdRequest, is logged, and
     * the request is built with whatever targeting was added before it.
     */
    private AdManagerAdRequest buildAdRequest() {
        AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
        try {
            if(mLvdoAdRequest.getCustomTargeting() != null && mLvdoAdRequest.getCustomTargeting().length() > 0) {
                Iterator<String> it = mLvdoAdRequest.getCustomTargeting().keys();

                while(it.hasNext()) {
                    String k = it.next();
                    String v = mLvdoAdRequest.getCustomTargeting().optString(k, null);
                    if(v != null) {
                        builder.addCustomTargeting(k, v);
                        ChocolateLogger.i(TAG, "addCustomTargeting: " + k + "=" + v);
                    }
                }
            }
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "getAdRequest: ", e);
        }

        return builder.build();
    }

    private boolean hasCachedAd(final boolean video) {
        // Checks for a typed entry under the current key without removing it, so it can be called
        // repeatedly before a show.
        return video ? getCachedRewardedAd() != null : getCachedInterstitialAd() != null;
    }

    private Object getCachedAd(final boolean video) {
        // Looks up the full-screen ad stored under the current auction key and returns it only if
        // its runtime type matches the request. Rewarded requests need a RewardedAd, and
        // interstitial requests need an AdManagerInterstitialAd. Any other entry under that key
        // yields null. A mismatched type is therefore treated like an empty cache instead of
        // failing the cast in getCachedInterstitialAd or getCachedRewardedAd.
        Object ad = adObjectCache.get(buildCacheKey());

        if (video && ad instanceof RewardedAd) {
            return ad;
        } else if (!video && ad instanceof AdManagerInterstitialAd) {
            return ad;
        } else {
            return null;
        }
    }

    private AdManagerInterstitialAd getCachedInterstitialAd() {
        return (AdManagerInterstitialAd) getCachedAd(false);
    }

    private RewardedAd getCachedRewardedAd() {
        return (RewardedAd) getCachedAd(true);
    }
}
