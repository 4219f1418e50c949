/*
 * Adapts the Criteo bidding SDK to the mediation framework's Mediator contract for banner,
 * interstitial and rewarded ads. init builds SDK ad units from the partner list and starts the SDK
 * once per process, using a static flag shared by every instance. The load steps request a bid,
 * record its price as the partner's yield, and cache it for an hour in Cache under partner name, a
 * type or size key, and placement. The show and render steps take that cached bid, drop it from
 * the cache and load the creative from it, so a load must come before each show. Rewarded video
 * goes through the interstitial paths, and the rewardVideo flag picks which listener hears each
 * outcome.
 */
package com.elviza.android.ads.criteo;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.criteo.publisher.Bid;
import com.criteo.publisher.BidResponseListener;
import com.criteo.publisher.Criteo;
import com.criteo.publisher.CriteoBannerAdListener;
import com.criteo.publisher.CriteoBannerView;
import com.criteo.publisher.CriteoErrorCode;
import com.criteo.publisher.CriteoInterstitial;
import com.criteo.publisher.CriteoInterstitialAdListener;
import com.criteo.publisher.model.AdSize;
import com.criteo.publisher.model.AdUnit;
import com.criteo.publisher.model.BannerAdUnit;
import com.criteo.publisher.model.InterstitialAdUnit;
import com.elviza.android.ads.Cache;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.ElviZaAds;
import com.elviza.android.ads.Mediator;
import com.elviza.android.ads.Partner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CriteoMediator extends Mediator {

    private static final String TAG = "CriteoMediator";
    /**
     * Static, so it is shared by every CriteoMediator: once one instance starts the SDK, later
     * init calls return at once, unless the builder threw and cleared it.
     */
    private static boolean initialized = false;
    /**
     * True only when the partner type equals "rewardvideo" exactly; it decides whether outcomes go
     * to the rewarded-video listener or the interstitial listener.
     */
    private boolean rewardVideo;

    public CriteoMediator(Partner partner, Context context) {
        super(partner, context);
        ChocolateLogger.d(TAG, "CriteoMediator " + partner.getType());
        if (partner.getType() != null && partner.getType().equals("rewardvideo")) {
            rewardVideo = true;
        }
    }

    /**
     * Collects one ad unit per distinct type, zone and size across all partners and passes them to
     * the SDK builder together, so ad units are registered up front rather than per mediator.
     */
    @Override
    protected void init(Context context, List<Partner> partners) {
        if (initialized) {
            return;
        }
        // Set before the builder runs; a failed init clears it, so the next call tries again.
        initialized = true;

        // The first partner with a non-empty account id supplies it for the whole SDK; if none has
        // one, null reaches the builder and any exception it throws is caught below.
        String accountId = null;
        Map<String, AdUnit> unitMap = new HashMap<>(8);

        // Build a map of ad units keyed by type, zone id and size, skipping duplicates.
        for (Partner partner : partners) {

            if (accountId == null && !TextUtils.isEmpty(partner.getAccountId())) {
                accountId = partner.getAccountId();
            }

            // Concatenated key, e.g. type "banner", zone "z1" and the implied size's string form;
            // a second partner producing the same string is logged and skipped.
            String key = partner.getType() + partner.getZoneId() + partner.getImpliedSize();
            if (unitMap.containsKey(key)) {
                ChocolateLogger.i(TAG, "init. skip duplicate. zoneId: " + partner.getZoneId() + " type: " + partner.getType()
                        + " accountId: "+accountId + " size: "+partner.getImpliedSize());
                continue;
            } else {
                ChocolateLogger.i(TAG, "init. zoneId: " + partner.getZoneId() + " type: " + partner.getType()
                        + " accountId: "+accountId + " size: "+partner.getImpliedSize());
            }

            // The checks run in order and each adds at most one unit; a type that contains none of
            // the keywords adds nothing.
            if (partner.getType().contains("banner")) {
                // The banner unit takes its dimensions from the partner's implied size rather than
                // from the size this mediator serves.
                unitMap.put(key, new BannerAdUnit(partner.getZoneId(), new AdSize(partner.getImpliedSize().getWidth(), partner.getImpliedSize().getHeight())));
                continue;
            }

            if (partner.getType().contains("rewardvideo") || partner.getType().contains("interstitial")) {
                unitMap.put(key, new InterstitialAdUnit(partner.getZoneId()));
                continue;
            }

            if (partner.getType().contains("preroll")) {
                // preroll is served here as a 300x250 banner.
                unitMap.put(key, new BannerAdUnit(partner.getZoneId(), new AdSize(300, 250)));
                continue;
            }
        }

        // pass all units to init.
        ArrayList<AdUnit> adUnits = new ArrayList<>(unitMap.values());
        // Catching Throwable also covers errors such as a failed cast of the application context,
        // and the catch resets the flag so a later init can retry.
        try {
            ChocolateLogger.i(TAG, "attempt init.  accountId: " + accountId + " adUnits: " + adUnits);
            new Criteo.Builder(
                        (Application)context.getApplicationContext(),
                        accountId)
                    .adUnits(adUnits)
                    .debugLogsEnabled(ElviZaAds.isTestModeEnabled())
                    .init();
            ChocolateLogger.w(TAG, "init success. accountId: " + accountId + " adUnits: " + adUnits);
        }
        catch (Throwable t) {
            ChocolateLogger.e(TAG, "init failed. accountId: " + accountId + " adUnits: " + adUnits, t);
            initialized = false;
        }


    }

    /**
     * Interstitial and rewarded readiness uses contains on the type, so any type containing either
     * word is checked against the bid cache; a missing type becomes "" and falls through to the
     * default.
     */
    @Override
    protected boolean isAdReadyToShow() {

        // interstitial and rewarded ads are ready when a bid is cached;
        // otherwise the default implementation is used.

        if (getPartnerType().contains("interstitial") || getPartnerType().contains("rewardvideo")) {
            return Cache.getAdObject(mPartner.getPartnerName(), mPartner.getType(), mPlacement) != null;
        }
        return super.isAdReadyToShow();
    }

    /**
     * Exact width and height matches only: 300x250, 320x50 and 728x90 pass, while 300x50 or
     * 320x250 return false.
     */
    @Override
    protected boolean isBannerSupported() {

        // only these banner sizes are supported
        if (mAdSize.getWidth() == 300 && mAdSize.getHeight() == 250) {
            return true;
        }
        if (mAdSize.getWidth() == 320 && mAdSize.getHeight() == 50) {
            return true;
        }
        if (mAdSize.getWidth() == 728 && mAdSize.getHeight() == 90) {
            return true;
        }

        return false;
    }

    /**
     * A cached bid short-circuits the request and reports loaded at once with that bid; on a miss
     * the bid is requested and the outcome arrives later in the listener.
     */
    @Override
    protected void loadInterstitialAd() {


        // bids are cached per ad type
        Bid bid = (Bid) Cache.getAdObject(mPartner.getPartnerName(), mPartner.getType(), mPlacement);
        if (bid != null) {
            ChocolateLogger.i(TAG, "bid found in cache. " + mPartner.getType() + " zoneId:  " + mPartner.getZoneId() + " bidPrice: " + bid.getPrice());
            // The price is narrowed to float for the yield, so very precise prices lose digits.
            mPartner.setYield((float)bid.getPrice(), mPartner.getPartnerName());
            if (rewardVideo) {
                mMediationRewardVideoListener.onRewardedVideoLoaded(this, bid);
            } else {
                mInterstitialListener.onInterstitialLoaded(this, bid);
            }
            return;
        }

        ChocolateLogger.i(TAG, "Requesting bid. " + mPartner.getType() + " zoneId: " + mPartner.getZoneId());

        // Called back by the SDK; a null bid is treated as no-fill.
        BidResponseListener listener = new BidResponseListener() {
            @Override
            public void onResponse(Bid bid) {
                if (bid == null) {
                    ChocolateLogger.i(TAG, "bid no-fill: " + mPartner.getType() + " zoneId: " + mPartner.getZoneId());
                    if (rewardVideo) {
                        // No-fill reports code 0, unlike the code 6 used when a show cannot go on.
                        mMediationRewardVideoListener.onRewardedVideoFailed(CriteoMediator.this,null,0,null);
                    } else {
                        mInterstitialListener.onInterstitialFailed(CriteoMediator.this,null,0,null);
                    }
                } else {
                    ChocolateLogger.i(TAG, "bid received.  " + mPartner.getType() + " zoneId:  " + mPartner.getZoneId() + " bidPrice: " + bid.getPrice());
                    mPartner.setYield((float)bid.getPrice(), mPartner.getPartnerName());
                    // Cached for 3600000 ms, one hour, keyed by type, so an interstitial bid and a
                    // rewarded bid for the same placement sit under different keys.
                    Cache.putAdObject(mPartner.getPartnerName(), mPartner.getType(), mPlacement, bid, 3600000L);
                    if (rewardVideo) {
                        mMediationRewardVideoListener.onRewardedVideoLoaded(CriteoMediator.this, bid);
                    } else {
                        mInterstitialListener.onInterstitialLoaded(CriteoMediator.this, bid);
                    }
                }
            }
        };

        // Rewarded ads are also requested as an interstitial unit, matching the units init
        // registers for "rewardvideo".
        com.criteo.publisher.Criteo.getInstance().loadBid(new InterstitialAdUnit(mPartner.getZoneId()), listener);
    }

    @Override
    protected void loadRewardedAd() {
        loadInterstitialAd();
    }

    /**
     * Reads the bid that showBannerAd cached under the size string, so showBannerAd must succeed
     * first; with no cached bid it returns null and nothing is rendered.
     */
    @Override
    protected View renderNativeAdView() {

        Bid bid = (Bid) Cache.getAdObject(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
        if (bid == null) {
            ChocolateLogger.e(TAG, "renderNativeAdView.  bid not found in cache.  zoneId:  " + mPartner.getZoneId() + " adSize: "+mAdSize);
            return null; // block. we can't serve now.
        }


        final  CriteoBannerView criteoBannerView = new CriteoBannerView(mContext, new BannerAdUnit(mPartner.getZoneId(), new AdSize(mAdSize.getWidth(), mAdSize.getHeight())));
        criteoBannerView.setCriteoBannerAdListener(new CriteoBannerAdListener() {
            @Override
            public void onAdReceived(CriteoBannerView criteoBannerView){
                // The listener reads the bid captured from the enclosing method only for logging;
                // it does not re-cache it.
                ChocolateLogger.i(TAG, "renderNativeAdView. onAdReceived. zoneId:  " + mPartner.getZoneId() + " adSize: "+mAdSize + " bidPrice: " + bid.getPrice());
            }

            @Override
            public void onAdFailedToReceive(CriteoErrorCode error) {
                ChocolateLogger.e(TAG, "renderNativeAdView. onAdFailedToReceive. zoneId:  " + mPartner.getZoneId() + " adSize: "+String.valueOf(mAdSize) + " bidPrice: " + bid.getPrice() + " error: " + error);
            }

            @Override
            public void onAdClicked(){
                ChocolateLogger.i(TAG, "renderNativeAdView. onAdClicked. zoneId:  " + mPartner.getZoneId() + " adSize: "+String.valueOf(mAdSize) + " bidPrice: " + bid.getPrice());
                // Only clicks reach the banner listener here; receive and failure are just logged.
                mBannerListener.onBannerAdClicked(CriteoMediator.this, null);
            }
        });

        // Removed before loadAd, so the bid is gone even if the creative later fails and the next
        // render needs a new showBannerAd.
        Cache.removeAdObject(mPartner.getPartnerName(), mAdSize.toString(), mPlacement); // not returning the same bid twice
        criteoBannerView.loadAd(bid);
        return criteoBannerView;
    }



    /**
     * Despite its name this fetches and caches a bid and reports loaded; drawing the banner
     * happens later in renderNativeAdView.
     */
    @Override
    protected void showBannerAd() {

        Bid bid = (Bid) Cache.getAdObject(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
        if (bid != null) {
            ChocolateLogger.i(TAG, "bid found in cache.  zoneId:  " + mPartner.getZoneId() + " adSize: " + mAdSize + " bidPrice: " + bid.getPrice());
            mPartner.setYield((float) bid.getPrice(), mPartner.getPartnerName());
            mBannerListener.onBannerAdLoaded(CriteoMediator.this, bid);
            return;
        }

        BidResponseListener listener = new BidResponseListener() {

            @Override
            public void onResponse(Bid bid) {
                if (bid == null) {
                    mBannerListener.onBannerAdFailed(CriteoMediator.this, null, 0, null);
                } else {
                    ChocolateLogger.i(TAG, "onResponse (bid received).  zoneId:  " + mPartner.getZoneId() + " adSize: "+String.valueOf(mAdSize) + " bidPrice: " + bid.getPrice());
                    mPartner.setYield((float) bid.getPrice(), mPartner.getPartnerName());
                    // Keyed by the size string, e.g. a 320x50 size's string form, which is the key
                    // renderNativeAdView reads.
                    Cache.putAdObject(mPartner.getPartnerName(), mAdSize.toString(), mPlacement, bid, 3600000L);
                    mBannerListener.onBannerAdLoaded(CriteoMediator.this, bid);
                }
            }
        };

        ChocolateLogger.d(TAG, "Fetching banner ad.  zoneId:  "+mPartner.getZoneId() + " adSize: "+mAdSize);

        // The unit uses this mediator's size, which isBannerSupported limits to the three listed
        // formats.
        BannerAdUnit unit = new BannerAdUnit(mPartner.getZoneId(), new AdSize(mAdSize.getWidth(), mAdSize.getHeight()));
        Criteo.getInstance().loadBid(
            unit,
            listener
        );
    }

    /**
     * Consumes the bid cached by loadInterstitialAd; on success the SDK first reports the creative
     * received, and only then is show called.
     */
    @Override
    protected void showInterstitialAd() {

        final Bid bid = (Bid) Cache.getAdObject(mPartner.getPartnerName(), mPartner.getType(), mPlacement);
        // Without a cached bid nothing is shown and the show fails with code 6.
        if (bid == null) {
            ChocolateLogger.e(TAG, "show "+mPartner.getType()+". Bid not found in cache.  zoneId:  " + mPartner.getZoneId());
            reportShowFailure();
            return; // block. we can't serve now.
        }
        ChocolateLogger.i(TAG, "show "+mPartner.getType()+".  zoneId:  " + mPartner.getZoneId()+" bidPrice: "+bid.getPrice());

        CriteoInterstitial interstitial = new CriteoInterstitial(new InterstitialAdUnit(mPartner.getZoneId()));
        // Removed before the creative loads, so if onAdFailedToReceive fires the bid is already
        // spent and a fresh load is needed.
        Cache.removeAdObject(mPartner.getPartnerName(), mPartner.getType(), mPlacement); // don't serve the same ad twice
        interstitial.setCriteoInterstitialAdListener(new CriteoInterstitialAdListener() {
            @Override
            public void onAdReceived(CriteoInterstitial receivedInterstitial) {
                ChocolateLogger.i(TAG, "onAdReceived: "+mPartner.getType()+" zoneId: " + mPartner.getZoneId());
                // Shows as soon as the creative arrives, so show and load happen in one step here.
                receivedInterstitial.show();
            }

            @Override
            public void onAdFailedToReceive(CriteoErrorCode error) {
                ChocolateLogger.e(TAG, "onAdFailedToReceive (but had bid!)"+mPartner.getType()+" zoneId: " + mPartner.getZoneId() + " error: " + error + " bid: " + bid);
                reportShowFailure();
            }

            @Override
            public void onAdOpened() {
                ChocolateLogger.i(TAG, "onAdOpened (shown): "+mPartner.getType()+" zoneId: " + mPartner.getZoneId());
                if (rewardVideo) {
                    mMediationRewardVideoListener.onRewardedVideoShown(CriteoMediator.this, null);
                } else {
                    mInterstitialListener.onInterstitialShown(CriteoMediator.this, null);
                }
            }

            @Override
            public void onAdClosed() {
                ChocolateLogger.i(TAG, "onAdClosed (dismissed): "+mPartner.getType()+" zoneId: " + mPartner.getZoneId());
                if (rewardVideo) {
                    // Completion is reported on close, just before dismissal, with no check of how
                    // long the ad was watched.
                    mMediationRewardVideoListener.onRewardedVideoCompleted(CriteoMediator.this, null);
                    mMediationRewardVideoListener.onRewardedVideoDismissed(CriteoMediator.this, null);
                } else {
                    mInterstitialListener.onInterstitialDismissed(CriteoMediator.this, null);
                }
            }

            @Override
            public void onAdClicked() {
                ChocolateLogger.i(TAG, "onAdClicked: "+mPartner.getType()+" zoneId: " + mPartner.getZoneId());
                // Clicks on rewarded ads are logged but not forwarded to any listener.
                if (!rewardVideo) {
                    mInterstitialListener.onInterstitialClicked(CriteoMediator.this, null);
                }
            }
        });

        interstitial.loadAd(bid);
    }

    @Override
    protected void showRewardedAd() {
        showInterstitialAd();
    }

    // A show that cannot go on fails with code 6, to the listener of this mediator's ad type.
    private void reportShowFailure() {
        if (rewardVideo) {
            mMediationRewardVideoListener.onRewardedVideoShownError(this, null, 6);
        } else {
            mInterstitialListener.onInterstitialFailed(this, null, 6, null);
        }
    }

    /**
     * Returns "" for a missing partner or type so the contains checks in isAdReadyToShow are false
     * rather than throwing.
     */
    private String getPartnerType() {
        if (mPartner == null || mPartner.getType() == null) {
            return "";
        }

        return mPartner.getType();
    }

    /**
     * Clear, pause and resume are no-ops; cached bids stay in Cache until used or expired.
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
    protected void showPushdownAd() {
    }


    /**
     * Reports GDPR readiness unconditionally, without checking any consent state.
     */
    @Override
    protected boolean isGDPRReady() {
        return true;
    }

    /**
     * Returns 19 as this adapter's minimum SDK integer version.
     */
    @Override
    protected int minSDKIntVersion() {
        return 19;
    }

}
