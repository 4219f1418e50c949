/*
 * Connects the mediation base class to the AppLovin SDK for banner, interstitial and rewarded ads.
 * Banners are built as AppLovinAdView objects and put in a view cache keyed by partner name, size
 * and placement; a cached view is reused only when it belongs to the current context. Fullscreen
 * loads go through getAdMarkup or getResponseTime, which first look in the static entries map
 * under a key of type, placement and, optionally, orientation. cacheInterstitial and cacheRewarded
 * store loaded ads under that same key, and the show methods consume an entry and remove it. The
 * SDK instance, the entries map and the orientation bookkeeping are static, so every instance in
 * the process shares them.
 */
package com.elviza.android.ads.applovin;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdService;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.elviza.android.ads.AdSize;
import com.elviza.android.ads.Cache;
import com.elviza.android.ads.Chocolate;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.ElviZaAds;
import com.elviza.android.ads.Mediator;
import com.elviza.android.ads.Partner;

import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Adapter between the Elviza mediation layer and the AppLovin SDK for banner, interstitial and
 * rewarded ads. Loaded fullscreen ads are kept in a static cache so that a later instance can show
 * them.
 */
public class AppLovinMediator extends Mediator {

    private static final String TAG = "AppLovinMediator";

    /**
     * Created lazily by getSdk from the sdk key of whichever instance asks first; later instances
     * reuse it even if their partner has a different key.
     */
    private static AppLovinSdk sdk;
    /**
     * Fullscreen ads keyed by buildAdKey, shared across instances; updateOrientation empties it on
     * an orientation change, and a successful show removes the shown entry.
     */
    private static final Map<String, Entry> entries = new Hashtable<>();

    private AppLovinAdView bannerView;
    private AppLovinAdService adService;
    /**
     * Orientation read by the last updateOrientation call on this instance; it stays 0 until then,
     * and the readiness and show lookups build their keys from it.
     */
    private int orientation;

    /**
     * Sentinel -1 means no orientation has been recorded yet in this process.
     */
    private static int lastOrientation = -1;

    // This needs to happen only once
    private static boolean sdkInitialized;

    /**
     * Shares the sdkInitialized flag with init, so whichever runs first starts the SDK and the
     * other skips that step.
     */
    public AppLovinMediator(Partner partner, Context context) {
        super(partner, context);
        if (!sdkInitialized) {
            sdkInitialized = true;
            AppLovinSdk.initializeSdk(context);
        }
        ChocolateLogger.i(TAG, "ID : " + mPartner.getSdkKey() + " PL : " + mPartner.getAdPlacement());
        applyUserId(getSdk(context));
        adService = getSdk(context).getAdService();

        // Only the first instance records the starting orientation. Later instances keep the value
        // last stored by updateOrientation.
        if (lastOrientation == -1) {
            lastOrientation = context.getResources().getConfiguration().orientation;
        }
    }

    /**
     * Only the 320x50 size gets explicit layout params, converted from dp to pixels; for example,
     * at density 2.0 the view becomes 640x100 px. Other sizes are returned unchanged.
     */
    private View applyBannerSize(View view) {
        if (mAdSize.equals(AdSize.BANNER_320_50)) {
            Resources r = view.getContext().getResources();
            DisplayMetrics metrics = r.getDisplayMetrics();
            view.setLayoutParams(new RelativeLayout.LayoutParams(
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, metrics),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, metrics)
            ));
        }
        return view;
    }

    /**
     * Verbose logging follows test mode only at the moment the shared instance is first built;
     * later changes to test mode have no effect.
     */
    private AppLovinSdk getSdk(Context context) {
        if (sdk != null) {
            return sdk;
        }
        AppLovinSdkSettings settings = new AppLovinSdkSettings(context);
        settings.setVerboseLogging(isTestModeEnabled());
        sdk = AppLovinSdk.getInstance(mPartner.getSdkKey(), settings, context);
        return sdk;
    }

    /**
     * Any value other than portrait, including an undefined orientation, is reported as landscape.
     */
    private String orientationName(int value) {
        return value == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape";
    }

    /**
     * With orientation caching on, type "interstitial", placement "z1" and orientation 2 give
     * "interstitial/z1/2"; with it off, "interstitial/z1". If the setting check throws, the key
     * simply lacks the orientation part. A null placement is concatenated as the text "null".
     */
    private String buildAdKey(String type, String placement, int orientation) {
        StringBuilder stringBuilder = new StringBuilder(type + "/" + placement);
        try {
            // Add on orientation if orientation caching is enabled.
            if (ElviZaAds.isOrientationCacheEnabled()) {
                stringBuilder.append('/').append(orientation);
            }
        } catch (Throwable t) {
            ChocolateLogger.e(TAG, "fullscreenAdKey failed", t);
        }
        return stringBuilder.toString();
    }

    /**
     * Must run before a fullscreen lookup so that the orientation field matches the current
     * screen. A change clears every cached fullscreen entry of every type, because entries from
     * the old orientation can no longer be matched.
     */
    private void updateOrientation(){
        orientation = mContext.getResources().getConfiguration().orientation;
        if (orientation != lastOrientation) {
            ChocolateLogger.w(TAG, "orientation change detected. current: "+orientationName(orientation));
            entries.clear();
        } else {
            ChocolateLogger.w(TAG, "orientation did not change. current: "+orientationName(orientation));
        }
        lastOrientation = orientation;
    }

    /**
     * A null or empty user id leaves the SDK identifier unset; any error is only logged.
     */
    private void applyUserId(AppLovinSdk sdk) {
        try {
            if (!TextUtils.isEmpty(Chocolate.getUserId(mContext))) {
                sdk.setUserIdentifier(Chocolate.getUserId(mContext));
            }
        } catch (Throwable t) {
            ChocolateLogger.e(TAG, "", t);
        }
    }

    /**
     * Falls back to an empty string so the contains checks in isInterstitial and isRewarded never
     * see null.
     */
    private String getPartnerType(){
        return mPartner == null || mPartner.getType() == null ? "" : mPartner.getType();
    }

    /**
     * 204 maps to null; any other code becomes its decimal text, for example -102 becomes "-102".
     */
    static String errorCodeToString(int code) {
        if (code != 204) {
            return "" + code;
        }
        return null;
    }

    /**
     * Consent is only ever set to false here, when GDPR applies; otherwise the SDK's existing
     * consent state is left alone. The age flag is set only when an ad request exists.
     */
    private void applyPrivacySettings(Context context) {
        if (Chocolate.isSubjectToGDPR(mContext)) {
            AppLovinPrivacySettings.setHasUserConsent(false, context);
        }
        if (mLvdoAdRequest != null) {
            AppLovinPrivacySettings.setIsAgeRestrictedUser(mLvdoAdRequest.isCOPPAEnabled(), context);
        }
    }

    private boolean isInterstitial() {
        // Substring match, so any type containing "interstitial" counts.
        return getPartnerType().contains("interstitial");
    }

    private boolean isRewarded() {
        return getPartnerType().contains("rewardvideo");
    }

    /**
     * Guards the banner callbacks so that events from a view created for another context, or after
     * bannerView was replaced, are not forwarded.
     */
    private boolean isBannerInContext() {
        if (mContext != null) {
            return bannerView != null && bannerView.getContext() != null && bannerView.getContext().equals(mContext);
        }
        return false;
    }

    /**
     * Tries the cached view first, then builds a new view whose listeners either report success or
     * move on to the next related partner.
     */
    private void loadBannerAd() {
        ChocolateLogger.i(TAG, "applovin load banner: AdSize: " + mAdSize.toString());
        getSdk(mContext);
        applyPrivacySettings(mContext);
        AppLovinAdLoadListener adLoadListener = new AppLovinAdLoadListener() {
            @Override
            public void adReceived(final AppLovinAd appLovinAd) {
                ChocolateLogger.i(TAG, "applovin banner adReceived() applovin adSize: " + appLovinAd.getSize().toString() + " " + appLovinAd.getSize().getWidth() + "x" + appLovinAd.getSize().getHeight());
                // A received ad is accepted only if someone is listening and the view still
                // belongs to this context; otherwise it is routed into the failure path.
                if (null != mBannerListener && isBannerInContext()) {
                    ChocolateLogger.i(TAG, "applovin banner adReceived() is valid: " + appLovinAd.getSize().toString());
                    Cache.putView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement, bannerView);
                    mBannerListener.onBannerAdLoaded(AppLovinMediator.this, applyBannerSize(bannerView));
                } else {
                    ChocolateLogger.i(TAG, "applovin banner adReceived() is not valid");
                    // Code 0 sends an invalid receipt through the same fallback chain as a real
                    // failure.
                    failedToReceiveAd(0);
                }
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                ChocolateLogger.i(TAG, "applovin banner failedToReceiveAd() errorCode: " + errorCode);
                // While fallback partners remain, each failure records a no-fill for the current
                // partner and retries with the next one.
                if (getRelatedPartners().size() > 0) {
                    // The no-fill time is measured from startTime, which is set in
                    // prepareRelatedPartners.
                    sendNoFillTracker(mContext, AppLovinMediator.this, mPartner, (int) (System.currentTimeMillis() - startTime));
                    // removeFirst shortens the list, so the recursive retries stop once every
                    // related partner has been tried.
                    mPartner = getRelatedPartners().removeFirst();
                    ChocolateLogger.i(TAG, "banner failed; will make another attempt for " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());
                    loadBannerAd();
                } else {
                    if (null != mBannerListener) {
                        // Only the last partner's error code reaches the listener, mapped through
                        // errorCodeToString.
                        mBannerListener.onBannerAdFailed(AppLovinMediator.this, null, errorCode, errorCodeToString(errorCode));
                    }
                }
            }
        };
        AppLovinAdClickListener adClickListener = new AppLovinAdClickListener() {
            @Override
            public void adClicked(AppLovinAd appLovinAd) {
                ChocolateLogger.i(TAG, "applovin banner adClicked()");
                if (null != mBannerListener && isBannerInContext()) {
                    mBannerListener.onBannerAdClicked(AppLovinMediator.this, bannerView);
                }
            }
        };
        AppLovinAdDisplayListener adDisplayListener = new AppLovinAdDisplayListener() {
            @Override
            public void adDisplayed(AppLovinAd appLovinAd) {
                ChocolateLogger.i(TAG, "applovin banner adDisplayed()");
            }

            @Override
            public void adHidden(AppLovinAd appLovinAd) {
                ChocolateLogger.i(TAG, "applovin banner adHidden()");
                if (null != mBannerListener && isBannerInContext()) {
                    mBannerListener.onBannerAdClosed(AppLovinMediator.this, bannerView);
                }
            }
        };

        // Look up from cache first
        try {
            // Cache lookup uses the partner name, size and placement, the same key that adReceived
            // stores under.
            View view = Cache.getView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
            if (view != null) {
                // A view can only be reused in the context that created it; a mismatch falls
                // through to a fresh load.
                if (null != view.getContext() && view.getContext().equals(mContext)) {
                    ChocolateLogger.i(TAG, "BannerCache. found banner view in cache: " + view + " for key: " + mPartner.getPartnerName());
                    if (mBannerListener != null) {
                        bannerView = (AppLovinAdView) view;
                        bannerView.setAdClickListener(adClickListener);
                        bannerView.setAdDisplayListener(adDisplayListener);
                        // The cached view gets the new click and display listeners, but its load
                        // listener is left as it was.
                        mBannerListener.onBannerAdLoaded(this, applyBannerSize(bannerView));
                        ChocolateLogger.i(TAG, "banner onAdLoaded()");
                    }
                    // Returns without loading even when no banner listener is set, so the cached
                    // view is neither reported nor replaced.
                    return;
                } else {
                    ChocolateLogger.i(TAG, "BannerCache. found banner view in cache, but different original context.  view context: " + view.getContext() + " current: " + mContext + " for key: " + mPartner.getPartnerName());
                    // Dropping the stale view means the next successful load stores a view for the
                    // current context.
                    Cache.removeView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
                }
            }
        } catch (Throwable t) {
            ChocolateLogger.e(TAG, "cached banner ad failed: " + t);
        }

        ChocolateLogger.i(TAG, "applovin load banner: " + mAdSize.toString() + " placement: " + mPartner.getAdPlacement());
        // An empty placement uses the size-only constructor; otherwise the placement is passed as
        // a zone.
        bannerView = TextUtils.isEmpty(mPartner.getAdPlacement()) ? new AppLovinAdView(getAdUrl(), mContext) : new AppLovinAdView(getAdUrl(), mPartner.getAdPlacement(), mContext);
        bannerView.setAdLoadListener(adLoadListener);
        bannerView.setAdClickListener(adClickListener);
        bannerView.setAdDisplayListener(adDisplayListener);
        bannerView.loadNextAd();
    }

    /**
     * Puts the current partner back into the related list, sorts it with partnerComparator and
     * continues with the best-ranked one; startTime anchors the no-fill durations reported on
     * failure.
     */
    private void prepareRelatedPartners() {
        startTime = System.currentTimeMillis();
        getRelatedPartners().add(mPartner);
        Collections.sort(getRelatedPartners(), partnerComparator);
        mPartner = getRelatedPartners().removeFirst();
    }

    /**
     * The stored reward listener is needed later, because showRewardedAd passes it as every
     * callback and refuses to show without it.
     */
    void cacheRewarded(AppLovinAd appLovinAd, AppLovinIncentivizedInterstitial appLovinIncentivizedInterstitial, ApplovinRewardAdListener rewardListener, String key, String type) {
        Entry entry = new Entry();
        entry.rewardedInterstitial = appLovinIncentivizedInterstitial;
        entry.ad = appLovinAd;
        entry.key = key;
        entry.rewardListener = rewardListener;
        // Uses the orientation stored by the last updateOrientation, so the key matches the one used
        // by the show and lookup methods.
        String path = buildAdKey(type, key, orientation);
        entries.put(path, entry);
    }

    /**
     * Interstitial entries carry no reward listener; the dialog and the ad are both required by
     * showInterstitialAd.
     */
    void cacheInterstitial(AppLovinAd appLovinAd, AppLovinInterstitialAdDialog appLovinInterstitialAdDialog, String key, String type) {
        Entry entry = new Entry();
        entry.ad = appLovinAd;
        entry.interstitialDialog = appLovinInterstitialAdDialog;
        entry.key = key;
        String path = buildAdKey(type, key, orientation);
        entries.put(path, entry);
    }

    /**
     * Leaderboard maps to the leader size; every other AdSize, including 320x50, uses the standard
     * banner size.
     */
    protected AppLovinAdSize getAdUrl() {
        if (mAdSize.equals(AdSize.LEADERBOARD_728_90)) {
            return AppLovinAdSize.LEADER;
        }else {
            return AppLovinAdSize.BANNER;
        }
    }

    @Override
    protected void clear() {
        if (null != bannerView) {
            try {
                // destroy errors are logged and swallowed so that teardown continues.
                bannerView.destroy();
            } catch (Throwable t) {
                ChocolateLogger.e(TAG, "clear() : " + t);
            }
        }
    }

    /**
     * A ready cached dialog is rewired to a fresh listener, and adReceived is called directly, so
     * success is reported at once without a network request. Otherwise a new dialog is created and
     * the ad service loads either by zone or by interstitial size.
     */
    void getAdMarkup() {
        updateOrientation();
        AppLovinInterstitialAdListener adLoad = new AppLovinInterstitialAdListener(this, mPartner, mInterstitialListener);
        Entry entry = entries.get(buildAdKey(mPartner.getType(), mPartner.getAdPlacement(), orientation));
        AppLovinInterstitialAdDialog adDialog = null;
        AppLovinAd ad = null;
        if (entry != null) {
            adDialog = entry.interstitialDialog;
            ad = entry.ad;
        }
        // An entry is usable only if it has both dialog and ad and the SDK says the dialog can
        // still display.
        if (adDialog != null && ad != null && adDialog.isAdReadyToDisplay()) {
            ChocolateLogger.i(TAG, "loadInterstitialInstances found cached");
            adLoad.setType(mPartner.getType());
            adLoad.setDialog(adDialog);
            adLoad.setPlacement(mPartner.getAdPlacement());
            adDialog.setAdDisplayListener(adLoad);
            adDialog.setAdClickListener(adLoad);
            adDialog.setAdVideoPlaybackListener(adLoad);
            adLoad.adReceived(ad);
            ChocolateLogger.i(TAG, "loadInterstitialInstances.  cached ad found.");
        } else {
            adDialog = AppLovinInterstitialAd.create(getSdk(mContext), mContext);
            adDialog.setAdDisplayListener(adLoad);
            adDialog.setAdClickListener(adLoad);
            adDialog.setAdVideoPlaybackListener(adLoad);
            adLoad.setType(mPartner.getType());
            adLoad.setDialog(adDialog);
            adLoad.setPlacement(mPartner.getAdPlacement());
            if (TextUtils.isEmpty(mPartner.getAdPlacement())) {
                adService.loadNextAd(AppLovinAdSize.INTERSTITIAL, adLoad);
                ChocolateLogger.i(TAG, "loadInterstitialInstances.  loadNextAd.");
            } else {
                ChocolateLogger.i(TAG, "loadInterstitialInstances interstitialPlacementId: " + mPartner.getAdPlacement());
                adService.loadNextAdForZoneId(mPartner.getAdPlacement(), adLoad);
                ChocolateLogger.i(TAG, "loadInterstitialInstances.  loadNextAdForZoneId.");
            }
        }
    }

    /**
     * Same flow as getAdMarkup for rewarded ads: a ready cached incentivized object is reported at
     * once, otherwise a new one is created and preloaded.
     */
    void getResponseTime() {
        updateOrientation();
        ApplovinRewardAdListener rewardListener = new ApplovinRewardAdListener(this, mPartner, mMediationRewardVideoListener);
        AppLovinIncentivizedInterstitial incent = null;
        Entry entry = entries.get(buildAdKey(mPartner.getType(), mPartner.getAdPlacement(), orientation));
        AppLovinAd ad = null;
        if (entry != null) {
            incent = entry.rewardedInterstitial;
            ad = entry.ad;
        }
        if (incent != null && ad != null && incent.isAdReadyToDisplay()) {
            rewardListener.setType(mPartner.getType());
            rewardListener.setIncentivizedInterstitial(incent);
            rewardListener.setPlacement(mPartner.getAdPlacement());
            rewardListener.adReceived(ad);
            ChocolateLogger.i(TAG, "loadRewardedInstances.  cached ad found.");
        } else {
            // An empty placement creates the object without a zone; otherwise it is bound to the
            // placement as zone id.
            incent = TextUtils.isEmpty(mPartner.getAdPlacement()) ? AppLovinIncentivizedInterstitial.create(getSdk(mContext)) : AppLovinIncentivizedInterstitial.create(mPartner.getAdPlacement(), getSdk(mContext));
            rewardListener.setPlacement(mPartner.getAdPlacement());
            rewardListener.setIncentivizedInterstitial(incent);
            rewardListener.setType(mPartner.getType());
            incent.preload(rewardListener);
            ChocolateLogger.i(TAG, "loadRewardedInstances preload");
        }
    }

    /**
     * Devices below the minimum API level are skipped with a log; otherwise the SDK setup runs at
     * most once per process, shared with the constructor.
     */
    @Override
    protected void init(Context context, List<Partner> partners) {
        if (Build.VERSION.SDK_INT < minSDKIntVersion()) {
            ChocolateLogger.e(TAG, "Skipping init on partner: " + mPartner.getPartnerName() + " min sdk not met: " + minSDKIntVersion() + " device: " + Build.VERSION.SDK_INT);
        } else {
            // This needs to happen only once
            if (sdkInitialized) {
                return;
            }
            sdkInitialized = true;

            AppLovinSdk.initializeSdk(context);
            ChocolateLogger.i(TAG, "mediator init. ID : " + mPartner.getSdkKey() + " PL : " + mPartner.getAdPlacement());
            applyUserId(getSdk(context));
            adService = getSdk(context).getAdService();
        }
    }

    /**
     * Uses the orientation stored by the last updateOrientation rather than reading the screen
     * again, so the result follows the last load on this instance.
     */
    @Override
    protected boolean isAdReadyToShow() {
        Entry entry = entries.get(buildAdKey(mPartner.getType(), mPartner.getAdPlacement(), orientation));
        if (isInterstitial()) {
            // Ready only when the cached dialog and ad exist and the SDK still reports the dialog
            // displayable.
            return ((entry != null && entry.interstitialDialog != null && entry.ad != null) && entry.interstitialDialog.isAdReadyToDisplay());
        } else if (isRewarded()) {
            return ((entry != null && entry.rewardedInterstitial != null && entry.ad != null) && entry.rewardedInterstitial.isAdReadyToDisplay());
        } else {
            return super.isAdReadyToShow();
        }
    }

    @Override
    protected boolean isBannerSupported() {
        // Only 320x50 and 728x90 are served, matching the two sizes getAdUrl can return.
        return mAdSize.equals(AdSize.BANNER_320_50) || mAdSize.equals(AdSize.LEADERBOARD_728_90);
    }

    @Override
    protected boolean isConcurrentRequestAllowed(String type) {
        // Banners may load concurrently; every other type defers to the base rule.
        switch (type) {
            case "banner":
                return true;
        }
        return super.isConcurrentRequestAllowed(type);
    }

    @Override
    protected boolean isGDPRReady() {
        return true;
    }

    @Override
    protected void loadInterstitialAd() {
        // With orientation caching on, prefetching is refused at once with code 9, so no
        // fullscreen ad is loaded ahead of time.
        if (ElviZaAds.isOrientationCacheEnabled() && isPrefetch()) {
            if (null != mInterstitialListener) {
                mInterstitialListener.onInterstitialFailed(this, null, 9, null);
            }
        } else {
            applyPrivacySettings(mContext);
            // Privacy flags are set before prepareRelatedPartners and the load, so the request
            // goes out with them applied.
            prepareRelatedPartners();
            getAdMarkup();
        }
    }

    @Override
    protected void loadRewardedAd() {
        if (ElviZaAds.isOrientationCacheEnabled() && isPrefetch()) {
            if (null != mMediationRewardVideoListener) {
                mMediationRewardVideoListener.onRewardedVideoFailed(this, null, 9, null);
            }
        } else {
            applyPrivacySettings(mContext);
            prepareRelatedPartners();
            getResponseTime();
        }
    }

    @Override
    protected int minSDKIntVersion() {
        return Build.VERSION_CODES.LOLLIPOP;
    }

    @Override
    protected void pause() {
        if (bannerView != null) {
            try {
                bannerView.pause();
            } catch (Throwable t) {
                ChocolateLogger.e(TAG, "pause() : " + t);
            }
        }
    }

    @Override
    protected void resume() {
        if (bannerView != null) {
            try {
                bannerView.resume();
            } catch (Throwable t) {
                ChocolateLogger.e(TAG, "resume() : " + t);
            }
        }
    }

    @Override
    protected void showBannerAd() {
        prepareRelatedPartners();
        loadBannerAd();
    }

    @Override
    protected void showInterstitialAd() {
        ChocolateLogger.i(TAG, "showInterstitialAd ");
        // One-shot: after showAndRender the entry is removed, so a second show without a new load
        // fails with code 3.
        Entry entry = entries.get(buildAdKey(mPartner.getType(), mPartner.getAdPlacement(), orientation));
        if (entry != null && entry.interstitialDialog != null && entry.ad != null) {
            entry.interstitialDialog.showAndRender(entry.ad);
            entries.remove(buildAdKey(mPartner.getType(), mPartner.getAdPlacement(), orientation));
        } else {
            ChocolateLogger.i(TAG, "showInterstitialAd failed");
            if (null != mInterstitialListener) {
                mInterstitialListener.onInterstitialFailed(this, null, 3, null);
            }
        }
    }

    @Override
    protected void showPushdownAd() {
    }

    @Override
    protected void showRewardedAd() {
        Entry entry = entries.get(buildAdKey(mPartner.getType(), mPartner.getAdPlacement(), orientation));
        // All four rewarded callbacks go to the stored listener; an entry without one is treated
        // as not ready.
        if (entry != null && entry.rewardedInterstitial != null && entry.ad != null && entry.rewardListener != null) {
            entry.rewardedInterstitial.show(mContext, entry.rewardListener, entry.rewardListener, entry.rewardListener, entry.rewardListener);
            entries.remove(buildAdKey(mPartner.getType(), mPartner.getAdPlacement(), orientation));
        } else {
            if (null != mMediationRewardVideoListener) {
                mMediationRewardVideoListener.onRewardedVideoShownError(this, null, 3);
            }
        }
    }

    /**
     * One cached fullscreen ad. Interstitial entries fill interstitialDialog; rewarded entries
     * fill rewardedInterstitial and rewardListener; key holds the placement it was cached under.
     */
    private static class Entry {

        AppLovinInterstitialAdDialog interstitialDialog;
        AppLovinIncentivizedInterstitial rewardedInterstitial;
        ApplovinRewardAdListener rewardListener;
        AppLovinAd ad;
        String key;

    }

}
