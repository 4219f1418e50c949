/*
 * Adapts the HyprMX SDK to the Mediator contract. init starts the process-wide HyprMX singleton
 * with a stored per-install user id and a consent status from ElviZaAds. Every load call refuses
 * to fill until that singleton reports INITIALIZATION_COMPLETE. Interstitial and rewarded loads
 * share one flow: a Placement that reports availability is put in Cache under partner name, ad
 * type and placement name, a later load reuses it if it is still available, and the matching show
 * call takes it out of Cache. Banners reuse a cached HyprMXBannerView only when it was built with
 * the current context; otherwise a new view is built on the UI thread, and SDK callbacks are
 * relayed to the listener fields inherited from Mediator.
 */
package com.elviza.android.ads.hyprmx;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.elviza.android.ads.AdSize;
import com.elviza.android.ads.AsyncTask;
import com.elviza.android.ads.Cache;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.ElviZaAds;
import com.elviza.android.ads.LVDOAdUtil;
import com.elviza.android.ads.Mediator;
import com.elviza.android.ads.Partner;
import com.hyprmx.android.sdk.banner.HyprMXBannerListener;
import com.hyprmx.android.sdk.banner.HyprMXBannerSize;
import com.hyprmx.android.sdk.banner.HyprMXBannerView;
import com.hyprmx.android.sdk.consent.ConsentStatus;
import com.hyprmx.android.sdk.core.HyprMX;
import com.hyprmx.android.sdk.core.HyprMXErrors;
import com.hyprmx.android.sdk.core.HyprMXIf;
import com.hyprmx.android.sdk.core.HyprMXState;
import com.hyprmx.android.sdk.placement.Placement;
import com.hyprmx.android.sdk.placement.PlacementListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class HyprMXMediator extends Mediator {
    private static final String LOG_TAG = "HyprMXMediator";
    /**
     * Shared by every mediator instance in the process and null until getUserId first runs, so the
     * preferences lookup happens at most once per process unless this stays unset.
     */
    private static String userId;

    /**
     * 10 * 60 * 1000 = 600,000 ms, the ten-minute time limit passed to Cache.putAdObject for
     * loaded interstitial and rewarded placements.
     */
    private static final long CACHE_TIMEOUT_MS = 10 * 60 * 1000;

    public HyprMXMediator(Partner partner, Context context) {
        super(partner, context);
    }

    /**
     * Maps the ElviZaAds GDPR status onto HyprMX consent: 0 means consent given, any positive
     * value means declined, and null or a negative value stays unknown. Any exception also leaves
     * the result unknown.
     */
    private ConsentStatus getConsentStatus() {
        ConsentStatus retCode = ConsentStatus.CONSENT_STATUS_UNKNOWN;
        try {
            // The status is boxed, so it is null-checked before equals(0) and before the unboxing
            // comparison in the next branch; any exception there is caught below and leaves the
            // result unknown.
            if (ElviZaAds.getGDPRStatus() != null && ElviZaAds.getGDPRStatus().equals(0)) {
                ChocolateLogger.w(LOG_TAG, "getConsentStatus GDPRStatus: 0");
                retCode = ConsentStatus.CONSENT_GIVEN;
            } else if (ElviZaAds.getGDPRStatus() != null && ElviZaAds.getGDPRStatus() > 0) {
                ChocolateLogger.w(LOG_TAG, "getConsentStatus. Invalid state.  GDPRStatus: " + ElviZaAds.getGDPRStatus());
                retCode = ConsentStatus.CONSENT_DECLINED;
            } else {
                ChocolateLogger.w(LOG_TAG, "getConsentStatus  unknown state.");
            }
        } catch (Throwable t) {
            ChocolateLogger.e(LOG_TAG, "getConsentStatus failed. " + t);
        }
        return retCode;
    }

    /**
     * Memory first, then the hyprUserId preference, then a fresh random UUID, so the same id
     * survives process restarts; init calls this from doInBackground because the first preferences
     * read may touch disk.
     */
    private String getUserId(Context context) {
        // Check for a cached id in memory
        if (userId != null) {
            return userId;
        }

        // Retrieve a stored UUID from SharedPreferences
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        userId = pref.getString("hyprUserId", null);

        // if nothing has been stored, create a new UUID and store it
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            // apply() writes asynchronously, but the static field already holds the new id, so
            // later calls in this process never wait for the write.
            pref.edit().putString("hyprUserId", userId).apply();
        }
        return userId;
    }

    @Override
    protected boolean isGDPRReady() {
        // Consent is not awaited here; it is resolved in getConsentStatus and handed to
        // HyprMX.initialize.
        return true;
    }

    @Override
    protected int minSDKIntVersion() {
        // Android API level 19 is the lowest this adapter reports supporting.
        return 19;
    }

    /**
     * clear, pause, resume and destroyNative do nothing; banner teardown is driven by the detach
     * listener in decorateBanner.
     */
    @Override
    protected void clear() {

    }

    @Override
    protected void pause() {

    }

    @Override
    protected void resume() {

    }

    @Override
    protected void destroyNative() {

    }

    @Override
    protected boolean isConcurrentRequestAllowed(String requestType) {
        // Concurrent requests are allowed for every request type.
        return true;
    }

    @Override
    public void init(final Context context, List<Partner> sequencedPartners) {
        // HyprMX is a singleton, so a second init while it is initializing or done is ignored; the
        // FAILED and NOT_INITIALIZED states pass, which lets initializeIfNecessary retry.
        if (HyprMX.INSTANCE.getInitializationState() == HyprMXState.INITIALIZING
                || HyprMX.INSTANCE.getInitializationState() == HyprMXState.INITIALIZATION_COMPLETE) {
            ChocolateLogger.w(LOG_TAG, "already initialized or initializing: " + HyprMX.INSTANCE.getInitializationState());
            return;
        }
        // With no partners there is no app id to initialize with, so nothing happens.
        if (sequencedPartners == null || sequencedPartners.isEmpty()) {
            return;
        }
        // Only the first partner's app id is used, even when the list holds several.
        final Partner partner = sequencedPartners.get(0);
        // Consent is captured on the calling thread before the background step, so a status change
        // during the lookup is not seen by this initialization.
        final ConsentStatus consentStatus = getConsentStatus();
        // The callbacks only log; callers learn the outcome by polling the initialization state in
        // initializeIfNecessary or isInitialized.
        final HyprMXIf.HyprMXInitializationListener initListener = new HyprMXIf.HyprMXInitializationListener() {
            @Override
            public void initializationComplete() {
                ChocolateLogger.i(LOG_TAG, "initializationComplete");
                for (Placement pl : HyprMX.INSTANCE.getPlacements()) {
                    ChocolateLogger.i(LOG_TAG, "placement: " + pl.toString() + " name: " + pl.getName() + " type: " + pl.getType().name());
                }
            }

            @Override
            public void initializationFailed() {
                ChocolateLogger.i(LOG_TAG, "initializationFailed");
            }
        };
        // The user id lookup runs in doInBackground, and onPostExecute then starts HyprMX with
        // that id.
        new AsyncTask<Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return getUserId(context);
            }

            @Override
            protected void onPostExecute(String result) {
                ChocolateLogger.i(LOG_TAG, "initializing HyprMX appId: " + partner.getAppId() + " userId: " + result);
                HyprMX.INSTANCE.initialize(context, partner.getAppId(), result, consentStatus, initListener);
            }
        }.execute();
    }

    /**
     * Only a completed initialization counts; INITIALIZING returns false.
     */
    public boolean isInitialized() {
        return HyprMX.INSTANCE.getInitializationState() == HyprMXState.INITIALIZATION_COMPLETE;
    }

    @Override
    public void loadInterstitialAd() {
        // A load made before the SDK is ready fails at once with the code string "8" and is not
        // queued, so the caller must ask again later.
        if (initializeIfNecessary()) {
            mInterstitialListener.onInterstitialFailed(this, null, 0, "8");
            return;
        }
        // Built before the cache check because both branches attach it, so show-time callbacks
        // such as start and close reach this mediator's listener.
        final PlacementListener listener = new PlacementListener() {
            @Override
            public void onAdAvailable(Placement placement) {
                ChocolateLogger.i(LOG_TAG, "onAdAvailable. placement: " + placement.getName());
                // Caching on availability is what lets showInterstitialAd find the placement later
                // under the same partner, "interstitial" and placement-name key.
                Cache.putAdObject(mPartner.getPartnerName(), "interstitial", mPartner.getAdPlacement(), placement, CACHE_TIMEOUT_MS);
                mInterstitialListener.onInterstitialLoaded(HyprMXMediator.this, placement);
            }

            @Override
            public void onAdNotAvailable(Placement placement) {
                ChocolateLogger.i(LOG_TAG, "onAdNotAvailable. placement: " + placement.getName());
                // No fill is reported with code 0 and no message, while display errors below use
                // code 6 with the placement.
                mInterstitialListener.onInterstitialFailed(HyprMXMediator.this, null, 0, null);
            }

            @Override
            public void onAdDisplayError(Placement placement, HyprMXErrors hyprMXErrors) {
                ChocolateLogger.e(LOG_TAG, "onAdDisplayError.  hyprMXErrors: " + hyprMXErrors + " placement: " + placement.getName());
                mInterstitialListener.onInterstitialFailed(HyprMXMediator.this, placement, 6, null);
            }

            @Override
            public void onAdStarted(Placement placement) {
                ChocolateLogger.i(LOG_TAG, "onAdStarted. placement: " + placement.getName());
                mInterstitialListener.onInterstitialShown(HyprMXMediator.this, placement);
            }

            @Override
            public void onAdClosed(Placement placement, boolean isComplete) {
                ChocolateLogger.i(LOG_TAG, "onAdClosed. placement: " + placement.getName() + " isComplete: " + isComplete);
                mInterstitialListener.onInterstitialDismissed(HyprMXMediator.this, placement);
            }
        };

        // The cached placement is checked with isAdAvailable again, because the SDK's own
        // availability can change after it was cached.
        Placement interstitialAd = (Placement) Cache.getAdObject(mPartner.getPartnerName(), "interstitial", mPartner.getAdPlacement());
        if (interstitialAd != null && interstitialAd.isAdAvailable()) {
            ChocolateLogger.i(LOG_TAG, "use cached hyprmx interstitial ad: " + interstitialAd.getName());
            // The listener is re-attached so callbacks reach this mediator instance rather than
            // whichever one loaded the placement.
            interstitialAd.setPlacementListener(listener);
            mInterstitialListener.onInterstitialLoaded(HyprMXMediator.this, interstitialAd);
        } else {
            ChocolateLogger.i(LOG_TAG, "loadInterstitialAd. mPartner.getAdPlacement: " + mPartner.getAdPlacement());
            // The placement is looked up by the name configured for the partner, and loadAd
            // reports back only through the listener set in the same chain.
            Placement placement = HyprMX.INSTANCE.getPlacement(mPartner.getAdPlacement());
            placement.setPlacementListener(listener)
                    .loadAd();
        }

    }

    @Override
    public void loadRewardedAd() {
        if (initializeIfNecessary()) {
            mMediationRewardVideoListener.onRewardedVideoFailed(HyprMXMediator.this, null, 0, "8");
            return;
        }
        final PlacementListener listener = new PlacementListener() {
            @Override
            public void onAdAvailable(Placement placement) {
                ChocolateLogger.i(LOG_TAG, "onAdAvailable. placement: " + placement.getName());
                // Rewarded placements use the "rewardvideo" key, separate from interstitials, so
                // both kinds can be cached for the same placement name.
                Cache.putAdObject(mPartner.getPartnerName(), "rewardvideo", mPartner.getAdPlacement(), placement, CACHE_TIMEOUT_MS);
                mMediationRewardVideoListener.onRewardedVideoLoaded(HyprMXMediator.this, placement);
            }

            @Override
            public void onAdNotAvailable(Placement placement) {
                ChocolateLogger.i(LOG_TAG, "onAdNotAvailable. placement: " + placement.getName());
                mMediationRewardVideoListener.onRewardedVideoFailed(HyprMXMediator.this, null, 0, null);
            }

            @Override
            public void onAdDisplayError(Placement placement, HyprMXErrors hyprMXErrors) {
                ChocolateLogger.e(LOG_TAG, "onAdDisplayError.  hyprMXErrors: " + hyprMXErrors + " placement: " + placement.getName());
                // A rewarded display error goes to onRewardedVideoShownError, not
                // onRewardedVideoFailed as the interstitial path does.
                mMediationRewardVideoListener.onRewardedVideoShownError(HyprMXMediator.this, placement, 6);
            }

            @Override
            public void onAdStarted(Placement placement) {
                ChocolateLogger.i(LOG_TAG, "onAdStarted. placement: " + placement.getName());
                mMediationRewardVideoListener.onRewardedVideoShown(HyprMXMediator.this, placement);
            }

            @Override
            public void onAdClosed(Placement placement, boolean isComplete) {
                ChocolateLogger.i(LOG_TAG, "onAdClosed. placement: " + placement.getName() + " isComplete: " + isComplete);
                // Completion is reported only for a fully watched ad and always before dismissal;
                // a user who closes early gets only onRewardedVideoDismissed.
                if (isComplete) {
                    mMediationRewardVideoListener.onRewardedVideoCompleted(HyprMXMediator.this, placement);
                }
                mMediationRewardVideoListener.onRewardedVideoDismissed(HyprMXMediator.this, placement);
            }
        };

        // Same reuse-or-load flow as loadInterstitialAd, keyed by "rewardvideo".
        Placement rewardedVideo = (Placement) Cache.getAdObject(mPartner.getPartnerName(), "rewardvideo", mPartner.getAdPlacement());
        if (rewardedVideo != null && rewardedVideo.isAdAvailable()) {
            ChocolateLogger.i(LOG_TAG, "use cached hyprmx rewarded ad: " + rewardedVideo.getName());
            rewardedVideo.setPlacementListener(listener);
            mMediationRewardVideoListener.onRewardedVideoLoaded(HyprMXMediator.this, rewardedVideo);
        } else {
            ChocolateLogger.i(LOG_TAG, "loadRewardedAd mPartner.getAdPlacement: " + mPartner.getAdPlacement());
            Placement placement = HyprMX.INSTANCE.getPlacement(mPartner.getAdPlacement());
            placement.setPlacementListener(listener)
                    .loadAd();
        }
    }

    @Override
    protected void showPushdownAd() {

    }

    @Override
    protected boolean isBannerSupported() {
        // Only the three sizes that getBannerSize maps are supported; any other AdSize returns
        // false.
        boolean ret = false;
        if (mAdSize.equals(AdSize.BANNER_320_50)) {
            ret = true;
        } else if (mAdSize.equals(AdSize.MEDIUM_RECTANGLE_300_250)) {
            ret = true;
        } else if (mAdSize.equals(AdSize.LEADERBOARD_728_90)) {
            ret = true;
        }
        return ret;
    }

    @Override
    public void showBannerAd() {
        ChocolateLogger.i(LOG_TAG, "load banner ad: " + mAdSize);
        final HyprMXBannerListener listener = new HyprMXBannerListener() {
            @Override
            public void onAdLoaded(HyprMXBannerView hyprMXBannerView) {
                ChocolateLogger.i(LOG_TAG, "onAdLoaded " + mAdSize);
                // The banner view is cached under the size string and mPlacement, and the reuse
                // path in showBannerAd reads it back under the same key.
                Cache.putView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement, hyprMXBannerView);
                // The detach listener is attached before the banner is handed out, so cleanup runs
                // even if the view is detached soon after being shown.
                decorateBanner(hyprMXBannerView);
                mBannerListener.onBannerAdLoaded(HyprMXMediator.this, hyprMXBannerView);
            }

            @Override
            public void onAdFailedToLoad(HyprMXBannerView hyprMXBannerView, HyprMXErrors hyprMXErrors) {
                ChocolateLogger.i(LOG_TAG, "onAdFailedToLoad " + mAdSize + " error: " + hyprMXErrors.toString());
                // NO_FILL passes a null message while every other error passes its name, for
                // example an error X reaches onBannerAdFailed as code 0 with message "X".
                mBannerListener.onBannerAdFailed(HyprMXMediator.this, null, 0, hyprMXErrors != HyprMXErrors.NO_FILL ? hyprMXErrors.toString() : null);
            }

            @Override
            public void onAdOpened(HyprMXBannerView hyprMXBannerView) {
                // Opened, left-application and closed events are only logged and never forwarded.
                ChocolateLogger.i(LOG_TAG, "onAdOpened (not supported) " + mAdSize);
            }

            @Override
            public void onAdLeftApplication(HyprMXBannerView hyprMXBannerView) {
                ChocolateLogger.i(LOG_TAG, "onAdLeftApplication (not supported) " + mAdSize);
            }

            @Override
            public void onAdClicked(HyprMXBannerView hyprMXBannerView) {
                ChocolateLogger.i(LOG_TAG, "onAdClicked " + mAdSize);
                mBannerListener.onBannerAdClicked(HyprMXMediator.this, hyprMXBannerView);
            }

            @Override
            public void onAdClosed(HyprMXBannerView hyprMXBannerView) {
                ChocolateLogger.i(LOG_TAG, "onAdClosed (not supported) " + mAdSize);
            }
        };

        try {
            // Any throwable during reuse, such as a cached view that is not a HyprMXBannerView, is
            // logged and falls through to loading a new banner.
            View view = Cache.getView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
            if (view != null) {
                // A banner built with another context is evicted and replaced; for example, a view
                // cached under an earlier Activity is not reused by a new one.
                if (view.getContext() == null || !view.getContext().equals(mContext)) {
                    ChocolateLogger.w(LOG_TAG, "Found banner view in cache, but different original context.  view context: "+ view.getContext() + " current: " + mContext + " " + mAdSize);
                    Cache.removeView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
                } else {
                    ChocolateLogger.i(LOG_TAG, "Found banner view in cache: " + view + " " + mAdSize);
                    HyprMXBannerView hyprMXBannerView = (HyprMXBannerView) view;
                    // Unlike placements, a reused banner stays in Cache; the listener is replaced
                    // so clicks are reported through this mediator.
                    hyprMXBannerView.setListener(listener);
                    mBannerListener.onBannerAdLoaded(HyprMXMediator.this, (HyprMXBannerView) view);
                    return;
                }
            }
        } catch (Throwable t) {
            ChocolateLogger.e(LOG_TAG, "cached banner ad failed: " + t);
        }

        // Android views are created and used on the main thread, so construction and loadAd are
        // posted there, and the result arrives through the listener.
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No XML attributes are passed; placement and size come from the partner config
                // and getBannerSize.
                HyprMXBannerView bannerView = new HyprMXBannerView(mContext, null, mPartner.getAdPlacement(), getBannerSize());
                bannerView.setListener(listener);
                bannerView.loadAd();
            }
        });
    }

    /**
     * Calls cleanup on the banner as soon as it is detached from a window, and drops it from the
     * cache, so a cleaned-up banner is never reused.
     */
    private void decorateBanner(final HyprMXBannerView banner) {
        try {
            banner.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    ChocolateLogger.i(LOG_TAG, "onViewAttachedToWindow");
                }
                @Override
                public void onViewDetachedFromWindow(View v) {
                    ChocolateLogger.i(LOG_TAG, "onViewDetachedFromWindow");
                    banner.cleanup();
                    // The identity check leaves the cache alone when a different banner has
                    // replaced this one under the same key.
                    if (Cache.getView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement) == banner) {
                        Cache.removeView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
                    }
                }
            });
        } catch (Throwable t) {
            ChocolateLogger.e(LOG_TAG, "decorateHyprmxBanner", t);
        }
    }

    @Override
    public void showInterstitialAd() {
        // The cache entry is removed after showAd, so the same placement is never offered twice;
        // later callbacks still reach the listener attached at load time.
        Placement interstitialAd = (Placement) Cache.getAdObject(mPartner.getPartnerName(), "interstitial", mPartner.getAdPlacement());
        if (interstitialAd != null && interstitialAd.isAdAvailable()) {
            ChocolateLogger.i(LOG_TAG, "showInterstitialAd. interstitialAd.getName: " + interstitialAd.getName());
            interstitialAd.showAd();
            Cache.removeAdObject(mPartner.getPartnerName(), "interstitial", mPartner.getAdPlacement());
        }else {
            ChocolateLogger.e(LOG_TAG, "showInterstitialAd display error. interstitialAd: " + interstitialAd);
            // Reported with code 6 and the looked-up placement, which is null when nothing was
            // cached.
            mInterstitialListener.onInterstitialFailed(HyprMXMediator.this, interstitialAd, 6, null);
        }
    }

    @Override
    public void showRewardedAd() {
        // Mirrors showInterstitialAd, but failure goes through onRewardedVideoShownError.
        Placement rewardedAd = (Placement) Cache.getAdObject(mPartner.getPartnerName(), "rewardvideo", mPartner.getAdPlacement());
        if (rewardedAd != null && rewardedAd.isAdAvailable()) {
            ChocolateLogger.i(LOG_TAG, "showRewardedAd. rewardedAd.getName: " + rewardedAd.getName());
            rewardedAd.showAd();
            Cache.removeAdObject(mPartner.getPartnerName(), "rewardvideo", mPartner.getAdPlacement());
        }else {
            ChocolateLogger.e(LOG_TAG, "showRewardedAd display error. rewardedAd: " + rewardedAd);
            mMediationRewardVideoListener.onRewardedVideoShownError(HyprMXMediator.this, rewardedAd, 6);
        }
    }

    // Returns true when HyprMX is not ready yet; retries initialization after a failure.
    private boolean initializeIfNecessary() {
        if (HyprMX.INSTANCE.getInitializationState() == HyprMXState.INITIALIZATION_COMPLETE) {
            return false;
        } else if (HyprMX.INSTANCE.getInitializationState() == HyprMXState.INITIALIZATION_FAILED
                || HyprMX.INSTANCE.getInitializationState() == HyprMXState.NOT_INITIALIZED) {
            ChocolateLogger.w(LOG_TAG, "initializeIfNecessary  initializing after fail, cant fill");
            // The retry reuses this mediator's own partner, so the app id comes from mPartner
            // rather than the original partner list.
            List<Partner> retryPartnerList = new ArrayList<>(1);
            retryPartnerList.add(mPartner);
            init(mContext, retryPartnerList);
            return true;
        } else {
            // Any remaining state, such as INITIALIZING, starts no second initialization and only
            // refuses the fill.
            ChocolateLogger.w(LOG_TAG, "initializeIfNecessary initializing in progress, cant fill");
            return true;
        }
    }

    /**
     * Any size other than 320x50 or 300x250 falls to leaderboard; since isBannerSupported accepts
     * only three sizes, that fallback normally means 728x90.
     */
    private HyprMXBannerSize getBannerSize() {
        if (mAdSize.equals(AdSize.BANNER_320_50)) {
            return HyprMXBannerSize.HyprMXAdSizeBanner.INSTANCE;
        } else if (mAdSize.equals(AdSize.MEDIUM_RECTANGLE_300_250)) {
            return HyprMXBannerSize.HyprMXAdSizeMediumRectangle.INSTANCE;
        } else {
            return HyprMXBannerSize.HyprMXAdSizeLeaderboard.INSTANCE;
        }
    }
}
