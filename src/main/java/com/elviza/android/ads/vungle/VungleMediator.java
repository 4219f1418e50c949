/*
 * Adapts the Vungle SDK to the Mediator contract for banners, interstitials and rewarded video.
 * init starts the SDK, using the first partner's ad unit id as the app id. A banner is loaded or
 * taken from the SDK's cache, built on the UI thread by playBanner, and parked in Cache under
 * partner name, size and placement, where renderNativeAdView takes it out once. Fullscreen ads go
 * through loadFullscreenAd and are played by playInterstitial or playRewarded, which map SDK
 * callbacks onto the interstitial or rewarded listener. The rewardGiven flag ensures rewarded
 * completion is reported at most once.
 */
package com.elviza.android.ads.vungle;

import android.content.Context;
import android.view.View;

import com.elviza.android.ads.AdSize;
import com.elviza.android.ads.Cache;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.LVDOAdUtil;
import com.elviza.android.ads.MediationInterstitialListener;
import com.elviza.android.ads.MediationRewardVideoListener;
import com.elviza.android.ads.Mediator;
import com.elviza.android.ads.Partner;
import com.vungle.warren.AdConfig;
import com.vungle.warren.BannerAdConfig;
import com.vungle.warren.Banners;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.VungleBanner;
import com.vungle.warren.error.VungleException;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class VungleMediator extends Mediator
{
    /**
     * Package-private so BannerPlayAdCallback logs under the same tag.
     */
    static final String TAG = "VungleMediator";

    /**
     * Gates onRewardedVideoCompleted so only the first of onAdRewarded or a successful onAdEnd
     * fires it; compareAndSet does the check and the set in one atomic step.
     */
    private AtomicBoolean rewardGiven = new AtomicBoolean(false);

    public VungleMediator(Partner partner, Context context)
    {
        super(partner, context);
    }

    @Override
    public void init(final Context context, List<Partner> list)
    {
        String appId = null;
        ChocolateLogger.i(TAG, "init partners: " + list);

        // Only the first partner counts; with a null or empty list appId stays null and is still
        // passed to Vungle.init.
        if (list != null && list.size() > 0)
        {
            Partner partner = list.get(0);
            appId = partner.getAdUnitId();
        }

        ChocolateLogger.i(TAG, "init vungle. appId: " + appId);
        // appId is reassigned above, so an effectively final copy is needed for the anonymous
        // listener to capture it.
        final String initAppId = appId;
        // The application context is passed rather than the given one, so the SDK does not keep a
        // possibly Activity-scoped context alive.
        Vungle.init(appId, context.getApplicationContext(), new VungleInitListener()
        {
            @Override
            public void onSuccess()
            {
                ChocolateLogger.i(TAG, "init onSuccess. appId: " + initAppId);
            }
        });
    }

    /**
     * Accepts exactly three sizes: 300x250, 320x50 and 728x90. These are also the only sizes
     * getVungleAdSize maps distinctly.
     */
    @Override
    protected boolean isBannerSupported()
    {
        //Vungle only supports MREC, BANNER, and LEADERBOARD
        if (mAdSize.equals(AdSize.MEDIUM_RECTANGLE_300_250))
        {
            return true;
        }
        else if (mAdSize.equals(AdSize.BANNER_320_50))
        {
            return true;
        }
        else if (mAdSize.equals(AdSize.LEADERBOARD_728_90))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * If the SDK already holds a banner of this size for the placement, it plays at once;
     * otherwise it loads first and plays from onAdLoad. Either way the outcome reaches
     * mBannerListener as loaded via playBanner, or as failed with code 0.
     */
    @Override
    public void showBannerAd()
    {
        final BannerAdConfig adConfig = new BannerAdConfig();

        // The size must be set before canPlayAd, loadBanner and getBanner read it, so all three
        // use the same size.
        adConfig.setAdSize(getVungleAdSize());
        adConfig.setMuted(true);

        // Only clicks go to the banner listener; all other playback events just log through the
        // base class.
        final PlayAdCallback adCallback = new BannerPlayAdCallback()
        {
            @Override
            public void onAdClick(String id)
            {
                ChocolateLogger.i(TAG, "onAdClick: " + id);
                mBannerListener.onBannerAdClicked(VungleMediator.this, null);
            }
        };


        LoadAdCallback loadAdCallback = new LoadAdCallback()
        {
            @Override
            public void onAdLoad(String placementId)
            {
                ChocolateLogger.i(TAG, "onAdLoad: placementId: " + placementId);
                // Reuses the same config and callback, so a loaded banner plays just as a cached
                // one would.
                playBanner(adConfig, adCallback);
            }

            @Override
            public void onError(String placementId, VungleException error)
            {
                ChocolateLogger.w(TAG, "onError: placementId: " + placementId + " vungle error: " + error);
                // Load failures carry code 0 and no extra detail, the same as a null banner in
                // playBanner.
                mBannerListener.onBannerAdFailed(VungleMediator.this, null, 0, null);
            }
        };

        // For example, a 320x50 slot asks only about AdSize.BANNER for this placement; a cached
        // MREC for it would not count.
        if (Banners.canPlayAd(mPartner.getAdPlacement(), adConfig.getAdSize()))
        {
            ChocolateLogger.i(TAG, "showBannerAd.  Banners.canPlayAd: true. " + mPartner.getAdPlacement());
            playBanner(adConfig, adCallback);
        }
        else
        {
            ChocolateLogger.i(TAG, "showBannerAd.  Banners.canPlayAd: false. " + mPartner.getAdPlacement());
            Banners.loadBanner(mPartner.getAdPlacement(), adConfig, loadAdCallback);
        }
    }

    /**
     * Runs on the UI thread because it creates a View. A null banner from getBanner is reported as
     * a failure. Otherwise the banner is stored in Cache before onBannerAdLoaded fires, so a
     * caller that reacts to the load by calling renderNativeAdView finds it.
     */
    private void playBanner(final BannerAdConfig adConfig, final PlayAdCallback adCallback)
    {
        LVDOAdUtil.runOnUiThread(new Runnable()
         {
             @Override
             public void run()
             {
                 ChocolateLogger.i(TAG, "Banners.canPlayAd: true. " + mPartner.getAdPlacement());
                 final VungleBanner vungleBanner = Banners.getBanner(mPartner.getAdPlacement(), adConfig, adCallback);

                 if (vungleBanner == null)
                 {
                     ChocolateLogger.i(TAG, "vungleBanner == null: " + mPartner.getAdPlacement());
                     mBannerListener.onBannerAdFailed(VungleMediator.this, null, 0, null);
                 }
                 else
                 {
                     // The SDK's own lifecycle handling is switched off; teardown is done instead
                     // by the detach listener below.
                     vungleBanner.disableLifeCycleManagement(true);
                     // The key triple (partner name, size string, placement) must match the one
                     // renderNativeAdView and Cache.removeAdObject use.
                     Cache.putAdObject(mPartner.getPartnerName(), mAdSize.toString(), mPlacement, new VungleBannerWrapper(vungleBanner));

                     mBannerListener.onBannerAdLoaded(VungleMediator.this, null);

                     // Once the view leaves the window the banner is finished and destroyed, so a
                     // detached banner is not shown again. Throwable is caught so SDK teardown
                     // errors do not reach the view system.
                     vungleBanner.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
                     {
                         @Override
                         public void onViewAttachedToWindow(View v)
                         {
                             ChocolateLogger.i(TAG, "onViewAttachedToWindow: " + mPartner.getAdPlacement());
                         }

                         @Override
                         public void onViewDetachedFromWindow(View v)
                         {
                             try
                             {
                                 ChocolateLogger.i(TAG, "onViewDetachedFromWindow (destroyAd): " + mPartner.getAdPlacement());
                                 vungleBanner.finishAd();
                                 vungleBanner.destroyAd();
                             }
                             catch (Throwable e)
                             {
                                 ChocolateLogger.e(TAG, "onViewDetachedFromWindow", e);
                             }
                         }
                     });
                 }
             }
         }
        );
    }

    /**
     * Hands out the cached banner once: it renders it, removes the cache entry and returns the
     * view. A second call with the same key returns null until playBanner caches another. It also
     * returns null when nothing is cached or the wrapper holds no banner.
     */
    @Override
    protected View renderNativeAdView()
    {
        VungleBannerWrapper vungleAdContainer = (VungleBannerWrapper) Cache.getAdObject(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);

        if (vungleAdContainer == null || vungleAdContainer.banner == null)
        {
            ChocolateLogger.i(TAG, "renderNativeAdView: null");
            return null;
        }
        else
        {
            ChocolateLogger.i(TAG, "renderNativeAdView: " + vungleAdContainer.banner);
            vungleAdContainer.banner.renderAd();
            // Removal comes after renderAd, so the returned view is already rendered when the
            // entry disappears.
            Cache.removeAdObject(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
            return vungleAdContainer.banner;
        }
    }

    @Override
    protected void clear()
    {
    }

    @Override
    protected int minSDKIntVersion()
    {
        return 19;
    }

    /**
     * The boolean picks the rewarded listener and load path in loadFullscreenAd.
     */
    @Override
    public void loadRewardedAd()
    {
        loadFullscreenAd(true);
    }

    /**
     * false selects the interstitial listener and loadInterstitial.
     */
    @Override
    public void loadInterstitialAd()
    {
        loadFullscreenAd(false);
    }

    /**
     * Only the exact string "banner" allows concurrent requests. The match is case-sensitive, and
     * a null adFormat throws NullPointerException.
     */
    @Override
    protected boolean isConcurrentRequestAllowed(String adFormat)
    {
        return adFormat.equals("banner");
    }

    /**
     * Holds a banner in Cache; renderNativeAdView casts Cache's object back to this type.
     */
    private static class VungleBannerWrapper
    {
        VungleBanner banner;

        VungleBannerWrapper(VungleBanner banner)
        {
            this.banner = banner;
        }
    }

    @Override
    protected void resume()
    {
    }

    @Override
    protected void pause()
    {
    }

    /**
     * Any size other than 320x50 or 300x250 maps to the leaderboard. Of the sizes
     * isBannerSupported accepts, only 728x90 reaches that branch.
     */
    private AdConfig.AdSize getVungleAdSize()
    {
        if (mAdSize.equals(AdSize.BANNER_320_50))
        {
            return AdConfig.AdSize.BANNER;
        }
        else if (mAdSize.equals(AdSize.MEDIUM_RECTANGLE_300_250))
        {
            return AdConfig.AdSize.VUNGLE_MREC;
        }
        else
        {
            return AdConfig.AdSize.BANNER_LEADERBOARD;
        }
    }

    @Override
    protected boolean isGDPRReady()
    {
        return true;
    }

    @Override
    protected void showPushdownAd()
    {
    }

    /**
     * An exception thrown synchronously by playRewarded becomes onRewardedVideoShownError with
     * code 3, the same code the play callback's onError uses.
     */
    @Override
    protected void showRewardedAd()
    {
        ChocolateLogger.d(TAG, "showRewardedAd() placementId: " + mPartner.getAdPlacement());

        try
        {
            playRewarded();
        }
        catch (Exception e)
        {
            ChocolateLogger.e(TAG, "showRewardedAd() failed.  re-try.  placementId: " + mPartner.getAdPlacement() + " exception: " + e);

            if (mMediationRewardVideoListener != null)
            {
                mMediationRewardVideoListener.onRewardedVideoShownError(this, null, 3);
            }
        }
    }

    /**
     * A synchronous exception from playInterstitial becomes onInterstitialFailed with code 3,
     * matching load and play errors.
     */
    @Override
    protected void showInterstitialAd()
    {
        ChocolateLogger.d(TAG, "showInterstitialAd: " + mPartner.getAdPlacement());

        try
        {
            playInterstitial();
        }
        catch (Exception e)
        {
            ChocolateLogger.e(TAG, "showInterstitialAd failed.  re-try: " + mPartner.getAdPlacement() + " exception: " + e);

            if (mInterstitialListener != null)
            {
                mInterstitialListener.onInterstitialFailed(this, null, 3, null);
            }
        }
    }

    /**
     * Results arrive asynchronously through the callback; a null mInterstitialListener means they
     * are only logged.
     */
    private void loadInterstitial(String placementId)
    {
        ChocolateLogger.d(TAG, "loadInterstitial: " + placementId);

        Vungle.loadAd(placementId, new LoadAdCallback()
        {
            @Override
            public void onAdLoad(String id)
            {
                ChocolateLogger.d(TAG, "interstitial onAdLoad: " + id);

                if (mInterstitialListener != null)
                {
                    mInterstitialListener.onInterstitialLoaded(VungleMediator.this, null);
                }
            }

            @Override
            public void onError(String id, VungleException e)
            {
                ChocolateLogger.d(TAG, "interstitial onError: " + id, e);

                if (mInterstitialListener != null)
                {
                    mInterstitialListener.onInterstitialFailed(VungleMediator.this, null, 3, null);
                }
            }
        });
    }

    /**
     * Checks in order: if the SDK is not initialized it fails with code 8. If an ad is already
     * cached for the placement it reports loaded at once, with no request. Otherwise it starts a
     * load whose callbacks report later. The init check comes first, so canPlayAd is only asked on
     * an initialized SDK.
     */
    private void loadFullscreenAd(final boolean rewarded)
    {
        if (!Vungle.isInitialized())
        {
            ChocolateLogger.d(TAG, "loadAd() Vungle is NOT initialized.  Ad fail.  PlacementId: " + mPartner.getAdPlacement() + "  appId: " + mPartner.getAdUnitId() + " type: " + mPartner.getType());

            if (rewarded)
            {
                if (mMediationRewardVideoListener != null)
                {
                    mMediationRewardVideoListener.onRewardedVideoFailed(this, null, 8, null);
                }
            }
            else
            {
                if (mInterstitialListener != null)
                {
                    mInterstitialListener.onInterstitialFailed(this, null, 8, null);
                }
            }
        }
        else if (Vungle.canPlayAd(mPartner.getAdPlacement()))
        {
            ChocolateLogger.d(TAG, "loadAd() ad cached natively. placementId: " + mPartner.getAdPlacement());

            if (rewarded)
            {
                if (mMediationRewardVideoListener != null)
                {
                    mMediationRewardVideoListener.onRewardedVideoLoaded(VungleMediator.this, null);
                }
            }
            else
            {
                if (mInterstitialListener != null)
                {
                    mInterstitialListener.onInterstitialLoaded(this, null);
                }
            }
        }
        else
        {
            // Both loaders use the same placement; only the listener that receives the result
            // differs.
            if (rewarded)
            {
                loadRewarded(mPartner.getAdPlacement());
            }
            else
            {
                loadInterstitial(mPartner.getAdPlacement());
            }
        }
    }

    /**
     * A null AdConfig leaves playback settings to the SDK. Both onAdEnd overloads report
     * dismissal, so it is reported whichever one the SDK invokes.
     */
    private void playInterstitial()
    {
        Vungle.playAd(mPartner.getAdPlacement(), null, new PlayAdCallback()
        {
            @Override
            public void onAdEnd(String id)
            {
                ChocolateLogger.d(TAG, "interstitial onAdEnd (A): " + id);

                if (mInterstitialListener != null)
                {
                    mInterstitialListener.onInterstitialDismissed(VungleMediator.this, null);
                }
            }

            @Override
            public void onAdEnd(String placementId, boolean wasSuccessfulView, boolean wasCallToActionClicked)
            {
                ChocolateLogger.d(TAG, "interstitial onAdEnd (B): " + placementId);

                if (mInterstitialListener != null)
                {
                    mInterstitialListener.onInterstitialDismissed(VungleMediator.this, null);
                }
            }

            // Start of playback is what counts as shown for the interstitial listener.
            @Override
            public void onAdStart(String id)
            {
                ChocolateLogger.d(TAG, "interstitial onAdStart: " + id);

                if (mInterstitialListener != null)
                {
                    mInterstitialListener.onInterstitialShown(VungleMediator.this, null);
                }
            }

            @Override
            public void onAdViewed(String id)
            {
                ChocolateLogger.d(TAG, "interstitial onAdViewed: " + id);
            }

            @Override
            public void onAdClick(String id)
            {
                ChocolateLogger.d(TAG, "interstitial onAdClick: " + id);

                if (mInterstitialListener != null)
                {
                    mInterstitialListener.onInterstitialClicked(VungleMediator.this, null);
                }
            }

            @Override
            public void onAdRewarded(String id)
            {
                ChocolateLogger.d(TAG, "interstitial onAdRewarded: " + id);
            }

            @Override
            public void onAdLeftApplication(String id)
            {
                ChocolateLogger.d(TAG, "interstitial onAdLeftApplication: " + id);
            }

            @Override
            public void creativeId(String creativeId)
            {
                ChocolateLogger.d(TAG, "interstitial creativeId: " + creativeId);
            }

            // Play errors use code 3, like load errors.
            @Override
            public void onError(String id, VungleException exception)
            {
                ChocolateLogger.e(TAG, "interstitial onError: " + id, exception);

                if (mInterstitialListener != null)
                {
                    mInterstitialListener.onInterstitialFailed(VungleMediator.this, null, 3, null);
                }
            }
        });
    }

    private void loadRewarded(String placementId)
    {
        ChocolateLogger.d(TAG, "loadRewarded: " + placementId);

        Vungle.loadAd(placementId, new LoadAdCallback()
        {
            @Override
            public void onAdLoad(String id)
            {
                ChocolateLogger.d(TAG, "rewarded onAdLoad: " + id);

                if (mMediationRewardVideoListener != null)
                {
                    mMediationRewardVideoListener.onRewardedVideoLoaded(VungleMediator.this, null);
                }
            }

            @Override
            public void onError(String id, VungleException e)
            {
                ChocolateLogger.d(TAG, "rewarded onError: " + id, e);

                if (mMediationRewardVideoListener != null)
                {
                    mMediationRewardVideoListener.onRewardedVideoFailed(VungleMediator.this, null, 3, null);
                }
            }
        });
    }

    /**
     * Completion is reported by whichever comes first: onAdRewarded, or onAdEnd with
     * wasSuccessfulView true. rewardGiven stops the other one from reporting it again.
     */
    private void playRewarded()
    {
        Vungle.playAd(mPartner.getAdPlacement(), null, new PlayAdCallback()
        {
            @Override
            public void onAdEnd(String id)
            {
                ChocolateLogger.d(TAG, "rewarded onAdEnd: " + id);

                if (mMediationRewardVideoListener != null)
                {
                    mMediationRewardVideoListener.onRewardedVideoDismissed(VungleMediator.this, null);
                }
            }

            @Override
            public void onAdEnd(String placementId, boolean wasSuccessfulView, boolean wasCallToActionClicked)
            {
                ChocolateLogger.d(TAG, "rewarded onAdEnd:" + placementId + " wasSuccessfulView: " + wasSuccessfulView + " wasCallToActionClicked: " + wasCallToActionClicked);

                // A successful view counts as earned even without onAdRewarded. Completion is sent
                // before dismissal, so the listener sees completed then dismissed.
                if (wasSuccessfulView)
                {
                    if (mMediationRewardVideoListener != null && rewardGiven.compareAndSet(false, true))
                    {
                        mMediationRewardVideoListener.onRewardedVideoCompleted(VungleMediator.this, null);
                    }
                }

                if (mMediationRewardVideoListener != null)
                {
                    mMediationRewardVideoListener.onRewardedVideoDismissed(VungleMediator.this, null);
                }
            }

            @Override
            public void onAdStart(String id)
            {
                ChocolateLogger.d(TAG, "rewarded onAdStart: " + id);

                if (mMediationRewardVideoListener != null)
                {
                    mMediationRewardVideoListener.onRewardedVideoShown(VungleMediator.this, null);
                }
            }

            @Override
            public void onAdViewed(String id)
            {
                ChocolateLogger.d(TAG, "rewarded onAdViewed: " + id);
            }

            @Override
            public void onAdClick(String id)
            {
                ChocolateLogger.d(TAG, "rewarded onAdClick: " + id);
            }

            @Override
            public void onAdRewarded(String id)
            {
                ChocolateLogger.d(TAG, "rewarded onAdRewarded: " + id);

                // If onAdEnd already reported completion, compareAndSet fails and this call only
                // logs.
                if (mMediationRewardVideoListener != null && rewardGiven.compareAndSet(false, true))
                {
                    mMediationRewardVideoListener.onRewardedVideoCompleted(VungleMediator.this, null);
                }
            }

            @Override
            public void onAdLeftApplication(String id)
            {
                ChocolateLogger.d(TAG, "rewarded onAdLeftApplication: " + id);
            }

            @Override
            public void creativeId(String creativeId)
            {
                ChocolateLogger.d(TAG, "rewarded creativeId: " + mPartner.getAdPlacement());
            }

            // Play errors reach the listener as a shown error with code 3, not as a load failure.
            @Override
            public void onError(String id, VungleException exception)
            {
                ChocolateLogger.e(TAG, "rewarded onError: " + id, exception);

                if (mMediationRewardVideoListener != null)
                {
                    mMediationRewardVideoListener.onRewardedVideoShownError(VungleMediator.this, null, 3);
                }
            }
        });
    }
}
