/*
 * Adapts the Pangle SDK to the Mediator base class for banner, interstitial, rewarded video and
 * native ads. Each load or banner show goes through initializeAndLoad, which applies the COPPA
 * flag, initializes the SDK if needed, and then uses loadByType to pick a loader from the partner
 * type. Each loader first looks in the shared Cache under partner name, a format key and
 * placement. On a hit it reports the cached ad at once; otherwise it asks the SDK, stores the
 * first result in Cache and reports that. renderNativeAdView later takes the cached banner or feed
 * ad out of Cache, so it depends on an earlier successful load under the same key. Showing
 * interstitial and rewarded ads is handed to package helpers built around this mediator.
 */
package com.elviza.android.ads.pangle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.elviza.android.ads.Cache;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.MediationInterstitialListener;
import com.elviza.android.ads.MediationRewardVideoListener;
import com.elviza.android.ads.Mediator;
import com.elviza.android.ads.Partner;

import java.util.List;

public class PangleMediator extends Mediator {
    static final String logTag = "PangleMediator";
    /**
     * Package-private string constants, readable by other classes in this package.
     */
    static final String partnerNameKey = "partner_name";
    static final String pangleEventNameKey = "pangle_event_name";
    static final String pangleEventClassName = "com.elviza.android.ads.pangle.PangleEvent";
    static final String impressionEvent = "impression";
    static final String clickedEvent = "clicked";
    static final String completedEvent = "completed";
    static final String errorEvent = "error";
    static final String videoErrorEvent = "videoError";
    static final String noCacheErrorEvent = "no_cache_error";
    static final String destroyedEvent = "destroyed";
    static final String placementKey = "placement";


    public PangleMediator(Partner partner, Context context) {
        super(partner, context);
    }

    @Override
    public void init(Context context, List<Partner> partners) {
        // Only the first partner's app id is used. loadAfterInit is false, so an init failure here
        // is tracked as an event rather than reported to any ad listener.
        if (partners != null && !partners.isEmpty()) {
            Partner partner = partners.get(0);
            initializePangle(context, partner.getAppId(), false);
        }
    }

    @Override
    protected void pause() {
    }

    @Override
    protected void resume() {
    }

    @Override
    protected void clear() {
    }

    @Override
    protected void destroyNative() {
    }

    @Override
    protected boolean isConcurrentRequestAllowed(String partnerType) {
        return true;
    }

    @Override
    protected void showPushdownAd() {
    }

    /**
     * Only two express sizes are accepted: 300x250 and 320x50. For example, a 728x90 request
     * returns false.
     */
    @Override
    protected boolean isBannerSupported() {
        boolean support = (mAdSize.getWidth() == 300 && mAdSize.getHeight() == 250) ||
                (mAdSize.getWidth() == 320 && mAdSize.getHeight() == 50);

        return support;
    }

    @Override
    public void loadInterstitialAd() {
        initializeAndLoad();
    }

    @Override
    public void loadNativeAd() {
        initializeAndLoad();
    }

    @Override
    public void loadRewardedAd() {
        initializeAndLoad();
    }

    @Override
    public View renderNativeAdView () {
        // The banner cache key is the ad size string, which matches what loadBanner stores. A cache
        // miss leaves ttAd null and the next line throws.
        if(mPartner.getType().equals("banner")) {
            // The container is returned before rendering finishes and is filled later in
            // onRenderSuccess. If rendering fails, the caller keeps an empty container.
            FrameLayout container = new FrameLayout(mContext);
            TTNativeExpressAd ttAd = (TTNativeExpressAd) Cache.getAdObject(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
            ttAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                @Override
                public void onAdClicked(View view, int type) {
                    ChocolateLogger.i(logTag, "onAdClicked");
                    mBannerListener.onBannerAdClicked(PangleMediator.this, view);
                }

                @Override
                public void onAdShow(View view, int type) {
                    ChocolateLogger.i(logTag, "onAdShow");
                }

                @Override
                public void onRenderFail(View view, String msg, int code) {
                    ChocolateLogger.e(logTag, "onRenderFail. msg: " + msg + " code: " + code);
                }

                @Override
                public void onRenderSuccess(View view, float width, float height) {
                    ChocolateLogger.i(logTag, "onRenderSuccess. width=" + width + " height: " + height);
                    // Clears any earlier render so the container holds only the latest express
                    // view.
                    container.removeAllViews();
                    container.addView(view);
                }
            });
            ttAd.render();
            // The cached ad is taken out once render is started, so the next banner load for this
            // size and placement goes to the SDK.
            Cache.removeAdObject(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
            return container;
        }
        else if(mPartner.getType().equals("native")) {
            // Native ads are keyed by type plus template, so the small and medium templates are
            // cached separately. The entry is removed before the view is built, so each cached
            // feed ad is rendered at most once.
            TTFeedAd ad = (TTFeedAd) Cache.getAdObject(mPartner.getPartnerName(), mPartner.getType() + template, mPlacement);
            Cache.removeAdObject(mPartner.getPartnerName(), mPartner.getType() + template, mPlacement);
            return PangleNativeAdHelper.renderNativeAdView(mContext, this, this.nativeAdListener, ad, template);
        }
        else {
            ChocolateLogger.e(logTag, "renderNativeAdView. unknown ad type: " + mPartner.getType());
        }
        return null;
    }

    @Override
    protected void showBannerAd() {
        initializeAndLoad();
    }

    @Override
    public void showInterstitialAd() {
        PangleInterstitialHelper ad = new PangleInterstitialHelper(this);
        ad.show();
    }

    @Override
    public void showRewardedAd() {
        PangleRewardedHelper rewarded = new PangleRewardedHelper(this);
        rewarded.show();
    }

    @Override
    protected boolean isGDPRReady() {
        return true;
    }

    /**
     * Interstitials are keyed by partner type only. A cache hit is reported again on every load,
     * because nothing in this method removes the entry.
     */
    private void loadInterstitial() {
        final TTFullScreenVideoAd ttAd = (TTFullScreenVideoAd)Cache.getAdObject(mPartner.getPartnerName(), mPartner.getType(), mPlacement);
        if(ttAd != null) {
            ChocolateLogger.i(logTag, "interstitial. found interstitial ad in cache.");
            if(mInterstitialListener != null) mInterstitialListener.onInterstitialLoaded(this, ttAd);
        }
        else {
            TTAdManager ttAdManager = TTAdSdk.getAdManager();
            TTAdNative ttAdNative = ttAdManager.createAdNative(mContext);
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(mPartner.getAdPlacement())
                    .build();
            ttAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
                @Override
                public void onError(int code, String msg) {
                    ChocolateLogger.e(logTag, "interstitial onError. code: " + code + " msg: " + msg);
                    // The SDK error code becomes the failure reason string, and msg goes only to
                    // the log. For example, code 40001 is passed on as "40001".
                    if(mInterstitialListener != null) mInterstitialListener.onInterstitialFailed(PangleMediator.this, null, 0, "" + code);
                }

                @Override
                public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                    ChocolateLogger.i(logTag, "interstitial onFullScreenVideoAdLoad. ");
                    Cache.putAdObject(mPartner.getPartnerName(), mPartner.getType(), mPlacement, ad);
                    // The load is reported as soon as the ad object arrives.
                    // onFullScreenVideoCached, which may come later, is only logged.
                    if(mInterstitialListener != null) mInterstitialListener.onInterstitialLoaded(PangleMediator.this, ad);
                }

                @Override
                public void onFullScreenVideoCached() {
                    ChocolateLogger.i(logTag, "interstitial onFullScreenVideoCached. ");
                }
            });
        }
    }

    private void loadNative() {
        // The key joins type and template. For example, type "native" with template 0 looks up
        // "native0", the same key that renderNativeAdView reads and removes.
        final TTFeedAd ttFeedAd = (TTFeedAd)Cache.getAdObject(mPartner.getPartnerName(), mPartner.getType() + template, mPlacement);
        if(ttFeedAd != null) {
            ChocolateLogger.i(logTag,"native ad found in cache. template: " + template);
            nativeAdListener.onNativeAdLoaded(PangleMediator.this, ttFeedAd);
        }
        else {
            TTAdManager ttAdManager = TTAdSdk.getAdManager();
            TTAdNative ttAdNative = ttAdManager.createAdNative(mContext);
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(mPartner.getAdPlacement())
                    .build();
            ttAdNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
                @Override
                public void onError(int code, String msg) {
                    ChocolateLogger.e(logTag,"native ad onError. code: " + code + " msg: " + msg);
                    nativeAdListener.onNativeAdFailed(PangleMediator.this, 0, "" + code);
                }

                @Override
                public void onFeedAdLoad(List<TTFeedAd> list) {
                    // Only the first feed ad is used; an empty or null result is reported as a
                    // failure, as on the banner path.
                    if(list == null || list.isEmpty()) {
                        nativeAdListener.onNativeAdFailed(PangleMediator.this, 0, "empty");
                        return;
                    }
                    TTFeedAd ttFeedAd = list.get(0);
                    ChocolateLogger.i(logTag,"native ad onFeedAdLoad ");
                    // Caches the feed ad under the template-specific key before reporting it, so
                    // renderNativeAdView can find it.
                    Cache.putAdObject(mPartner.getPartnerName(), mPartner.getType() + template, mPlacement, ttFeedAd);
                    nativeAdListener.onNativeAdLoaded(PangleMediator.this, ttFeedAd);
                }
            });
        }
    }

    private void loadRewarded() {
        // Rewarded ads share the interstitial keying scheme: partner name, type and placement,
        // with no size or template.
        final TTRewardVideoAd ttRewardVideoAd = (TTRewardVideoAd)Cache.getAdObject(mPartner.getPartnerName(), mPartner.getType(), mPlacement);
        if(ttRewardVideoAd != null) {
            ChocolateLogger.i(logTag, "rewarded. found rewarded ad in cache.");
            if(mMediationRewardVideoListener != null)
                mMediationRewardVideoListener.onRewardedVideoLoaded(PangleMediator.this, ttRewardVideoAd);
        }
        else {
            TTAdManager ttAdManager = TTAdSdk.getAdManager();
            TTAdNative ttAdNative = ttAdManager.createAdNative(mContext);
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(mPartner.getAdPlacement())
                    .build();
            ttAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
                @Override
                public void onError(int code, String msg) {
                    ChocolateLogger.e(logTag, "rewarded onError. code: " + code + " msg: " + msg);
                    if(mMediationRewardVideoListener != null)
                        mMediationRewardVideoListener.onRewardedVideoFailed(PangleMediator.this, null, 0, "" + code);
                }

                @Override
                public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                    ChocolateLogger.i(logTag, "onRewardVideoAdLoad");
                    // The ad is stored before the listener hears of it, so a later show or load
                    // can find it in Cache.
                    Cache.putAdObject(mPartner.getPartnerName(), mPartner.getType(), mPlacement, ad);
                    if(mMediationRewardVideoListener != null)
                        mMediationRewardVideoListener.onRewardedVideoLoaded(PangleMediator.this, ad);
                }

                @Override
                public void onRewardVideoCached() {
                    ChocolateLogger.i(logTag, "onRewardVideoCached");
                }
            });
        }
    }

    /**
     * Banners are keyed by the ad size string rather than the type, so each size is cached
     * separately for the same partner and placement.
     */
    private void loadBanner() {
        // Any failure during the cache lookup is logged and treated as a miss, so the method falls
        // through to a fresh SDK request. This includes a ClassCastException when the object
        // stored under this key is not an express ad.
        try {
            TTNativeExpressAd ttAd = (TTNativeExpressAd) Cache.getAdObject(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);

            if (ttAd != null) {
                ChocolateLogger.i(logTag, "BannerCache. found banner view in cache: " + ttAd + " for key: " + mPartner.getPartnerName() + " " + mAdSize.toString());
                mBannerListener.onBannerAdLoaded(PangleMediator.this, ttAd);
                return;
            }
        }
        catch (Throwable t) {
            ChocolateLogger.e(logTag, "cached banner ad failed: " + t);
        }

        TTAdManager ttAdManager = TTAdSdk.getAdManager();
        TTAdNative ttAdNative = ttAdManager.createAdNative(mContext);
        // The requested express size is the mediator's ad size. For example, a 320x50 slot asks
        // the SDK for a 320x50 express view.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(mPartner.getAdPlacement())
                .setExpressViewAcceptedSize(mAdSize.getWidth(), mAdSize.getHeight())
                .build();
        ttAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                ChocolateLogger.e(logTag, "onError. banner failed. code: " + code + " message: " + message);
                // The banner error code becomes the failure reason string, matching the
                // interstitial and rewarded paths.
                mBannerListener.onBannerAdFailed(PangleMediator.this, null, 0, "" + code);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                if(list == null || list.isEmpty()) {
                    ChocolateLogger.i(logTag, "onNativeExpressAdLoad. no banner ads.");
                    mBannerListener.onBannerAdFailed(PangleMediator.this, null, 0, "empty");
                    return;
                }

                ChocolateLogger.i(logTag, "onNativeExpressAdLoad. cached banner ad.");
                // Only the first express ad in the list is used and cached; any others are
                // ignored.
                TTNativeExpressAd ttAd = list.get(0);

                Cache.putAdObject(mPartner.getPartnerName(), mAdSize.toString(), mPlacement, ttAd);
                mBannerListener.onBannerAdLoaded(PangleMediator.this, ttAd);
            }
        });
    }


    /**
     * The COPPA flag is set on every load before init is attempted. If the SDK is already
     * initialized, init is skipped, and this call is the only place where the current request's
     * flag is applied.
     */
    private void initializeAndLoad() {
        int coppa = mLvdoAdRequest.isCOPPAEnabled() ? 1 : 0;
        TTAdSdk.setCoppa(coppa);
        initializePangle(mContext, mPartner.getAppId(), true);
    }

    /**
     * Package-private so helper classes in this package can read the placement.
     */
    String getPlacement() {
        return mPlacement;
    }

    /**
     * Builds the SDK init config. The app id is the only value that comes from the caller;
     * multi-process support is turned off.
     */
    private TTAdConfig buildConfig(String pangleAppId) {
        return new TTAdConfig.Builder()
                .appId(pangleAppId)
                .supportMultiProcess(false)
                .coppa(0)
                .build();
    }

    /**
     * Dispatches on the partner type strings "banner", "interstitial", "rewardvideo" and "native".
     * Any other type loads nothing and fires no callback.
     */
    private void loadByType() {

        switch (mPartner.getType()) {
            case "banner":
                loadBanner();
                break;
            case "interstitial":
                loadInterstitial();
                break;
            case "rewardvideo":
                loadRewarded();
                break;
            case "native":
                loadNative();
                break;
        }
    }

    /**
     * Package-private pass-throughs to the base class's receiver registration, so other classes in
     * this package can register and unregister broadcast receivers through this mediator.
     */
    void registerAdReceiver(BroadcastReceiver dismissedReceiver, IntentFilter intentFilter) {
        registerReceiver(dismissedReceiver, intentFilter);
    }

    void unregisterAdReceiver(BroadcastReceiver dismissedReceiver) {
        unregisterReceiver(dismissedReceiver);
    }

    /**
     * Reads the SDK's global init state, so a second mediator instance skips re-initializing and
     * goes straight to loading when loadAfterInit is set. Otherwise the load starts only in the
     * success callback, after the asynchronous init.
     */
    private void initializePangle(Context context, String appId, boolean loadAfterInit) {
        if (TTAdSdk.isInitSuccess()) {
            ChocolateLogger.i(logTag,"already initialized. appId: " + appId);

            if(loadAfterInit) {
                loadByType();
            }
            return;
        }
        ChocolateLogger.i(logTag,"initializePangle. appId: " + appId);
        TTAdSdk.init(context, buildConfig(appId), new TTAdSdk.InitCallback() {
            @Override
            public void fail(int i, String s) {
                ChocolateLogger.w(logTag,"init fail. pangle code: " + i + " msg: " + s);

                // For init-only calls, the failure is recorded as an "fti" event carrying the
                // Pangle code. It is wrapped so that a tracking error cannot escape the SDK
                // callback.
                if(!loadAfterInit) {
                    try {
                        trackNonAuctionEvent(mContext, mPartner.getPartnerId(), "fti", "" + i);
                    } catch (Throwable e) {
                        ChocolateLogger.e(logTag,"trackNonAuctionEvent failed", e);
                    }
                    return;
                }

                // On a load path, the init failure is sent to the listener that matches the
                // partner type, with the init code as the reason. An unknown type produces no
                // callback.
                switch (mPartner.getType()) {
                    case "banner":
                        mBannerListener.onBannerAdFailed(PangleMediator.this, null, 0, "" + i);
                        break;
                    case "interstitial":
                        mInterstitialListener.onInterstitialFailed(PangleMediator.this, null, 0, "" + i);
                        break;
                    case "native":
                        nativeAdListener.onNativeAdFailed(PangleMediator.this, 0, "" + i);
                        break;
                    case "rewardvideo":
                        mMediationRewardVideoListener.onRewardedVideoFailed(PangleMediator.this, null, 0, "" + i);
                        break;
                }
            }

            @Override
            public void success() {
                ChocolateLogger.i(logTag,"init success");
                if(loadAfterInit) {
                    loadByType();
                }
            }
        });
    }

    /**
     * Indicate the minimum supported SDK version
     */
    @Override
    protected int minSDKIntVersion() {
        return Build.VERSION_CODES.KITKAT; /*19*/
    }

}
