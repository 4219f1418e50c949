/*
 * Wires TAM (Amazon Publisher Services) header bidding into the mediation layer for banner and
 * interstitial slots. A load request waits until TAMPricePointService reports ready, then takes a
 * bid from Cache or requests a fresh one, caches it, and converts the bid's price-point label into
 * a yield through TAMPricePointService. The yield is stored on the Partner and the banner or
 * interstitial listener is told the bid loaded or failed. A later render or show call takes the
 * cached bid under the same key, removes it, and hands its rendering bundle to a TAM view. Load
 * must therefore come before render or show for the same partner, size and placement.
 */
package com.elviza.android.ads.tam;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdBannerListener;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdInterstitial;
import com.amazon.device.ads.DTBAdInterstitialListener;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.DTBAdView;
import com.elviza.android.ads.AsyncTask;
import com.elviza.android.ads.Cache;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.ElviZaAds;
import com.elviza.android.ads.Mediator;
import com.elviza.android.ads.Partner;

import java.util.ArrayList;
import java.util.List;

public class TAMMediator extends Mediator {
    private static final String logTag = "TAMMediator";
    /**
     * 10 × 60 × 1000 = 600000 ms, the lifetime given to every bid put into Cache.
     */
    private static final long cacheTimeoutMs = 10L * 60L * 1000L; // 10 mins.
    /**
     * Sentinel yield meaning the bid carried no price-point label; it is kept apart from null,
     * which means a label was present but no price point matched it.
     */
    private static final float noYieldValue = -1f;
    /**
     * Set by showInterstitialAd just before fetchAd, and read by
     * interstitialAdListener.onAdLoaded, which shows it.
     */
    private DTBAdInterstitial interstitial;

    /**
     * Registers TAM at construction when possible; initWithActivity skips this once AdRegistration
     * is already initialized.
     */
    public TAMMediator(Partner p, Context ctxt) {
        super(p, ctxt);
        initWithActivity(ctxt);
    }

    @Override
    protected void init(Context ctxt, List<Partner> tamPartners) {
        // Runs before the Activity check, so the price-point update check starts even when
        // registration is skipped.
        TAMPricePointService.checkForUpdates(ctxt);

        String appID = "YOUR_TAM_APP_ID"; // fallback TAM app id
        // The first partner with a non-empty app id wins; if none has one, the fallback above is
        // used.
        for (Partner p : tamPartners) {
            if (!TextUtils.isEmpty(p.getAppId())) {
                appID = p.getAppId();
                break;
            }
        }

        // Registration needs an Activity; with any other context, AdRegistration stays
        // uninitialized and later loads fail with code 10.
        if (!(ctxt instanceof Activity)) {
            ChocolateLogger.w(logTag, "init cannot proceed: Requires Activity context.");
            return;
        }

        ChocolateLogger.i(logTag, "init. app id: " + appID);
        AdRegistration.getInstance(appID, ctxt);
        // Testing and logging both follow the global test-mode flag, so they are on or off
        // together.
        AdRegistration.enableTesting(ElviZaAds.isTestModeEnabled());
        AdRegistration.enableLogging(ElviZaAds.isTestModeEnabled());
        AdRegistration.useGeoLocation(true);
    }

    /**
     * Example: a 320x50 slot is accepted here even when the base class rejects it, and a 300x250
     * slot is accepted only if the base class accepts it.
     */
    @Override
    protected boolean isBannerSupported() {
        // 320x50 and 728x90 are accepted on top of the base class sizes. getBannerLayoutParams also
        // maps 300x250.
        return super.isBannerSupported()
            || (mAdSize.getWidth() == 320 && mAdSize.getHeight() == 50) // 320x50
            || (mAdSize.getWidth() == 728 && mAdSize.getHeight() == 90); // 728x90
    }

    @Override
    protected void loadInterstitialAd() {
        // isReady is checked in doInBackground; onPostExecute then either starts the bid load or
        // reports failure.
        new AsyncTask<Void,Boolean>() {
            @Override
            protected Boolean doInBackground(Void... unused) {
               return TAMPricePointService.isReady(mContext);
            }
            @Override
            protected void onPostExecute(Boolean notUpdating) {
                if(notUpdating) {
                    loadInterstitial();
                    return;
                }
                // Not ready means no bid request is made; the listener gets code 0 with the string
                // "13".
                if(mInterstitialListener != null)
                    mInterstitialListener.onInterstitialFailed(TAMMediator.this, null,
                        0, "13");
            }
        }.execute();
    }

    @Override
    protected void loadRewardedAd() {
    }
    @Override
    protected View renderNativeAdView() {
        // Banner bids are keyed "<adSize>/<adUnitId>" per placement, for example "320x50/unit1" if
        // the size prints that way. This must match loadBanner's key. The bid is removed right
        // away, so it renders once.
        DTBAdResponse bidResponse = (DTBAdResponse) Cache.getAdObject(mPartner.getPartnerName(),
                mAdSize.toString() + "/" + mPartner.getAdUnitId(), mPlacement);
        if(bidResponse != null) {
            // found bid in the cache
            Cache.removeAdObject(mPartner.getPartnerName(),
                    mAdSize.toString() + "/" + mPartner.getAdUnitId(), mPlacement);
            ChocolateLogger.w(logTag, "renderNativeAdView: " + mPartner.getAdUnitId()
                    + " placement: " + mPlacement + " adSize: " + mAdSize.toString());

            DTBAdView adView = new DTBAdView(mContext, bannerAdListener);
            adView.setLayoutParams(getBannerLayoutParams());
            adView.fetchAd(bidResponse.getRenderingBundle());
            return adView;
        }
        ChocolateLogger.w(logTag, "renderNativeAdView failed. bid null. "
                + mPartner.getAdUnitId() + " placement: " + mPlacement + " adSize: "
                + mAdSize.toString());
        return null;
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

    /**
     * Despite its name, this only fetches and prices a bid; the banner view itself comes from
     * renderNativeAdView once the listener reports the load.
     */
    @Override
    public void showBannerAd() {
        // load the bid only once the price points are ready
        new AsyncTask<Void,Boolean>() {
            @Override
            protected Boolean doInBackground(Void... unused) {
               return TAMPricePointService.isReady(mContext);
            }
            @Override
            protected void onPostExecute(Boolean notUpdating) {
                if(notUpdating) {
                    loadBanner();
                    return;
                }
                if(mBannerListener != null) {
                    mBannerListener.onBannerAdFailed(TAMMediator.this, null,
                            0, "13");
                }
            }
        }.execute();
    }

    /**
     * Bids are looked up and stored under "<adSize>/<adUnitId>" for the placement, the same key
     * renderNativeAdView reads.
     */
    private void loadBanner() {
        ChocolateLogger.w(logTag, "loading banner. " + mPartner.getAdUnitId()
                + " placement: " + mPlacement + " adSize: " + mAdSize.toString());

        // Set only by a successful init with an Activity context; without it no request is sent
        // and code 10 is reported.
        if (!AdRegistration.isInitialized()) {
            ChocolateLogger.w(logTag, "loading banner failed. Requires Activity context.");
            if (mBannerListener != null)
                mBannerListener.onBannerAdFailed(TAMMediator.this, null,
                        10, null);
            return;
        }

        // The TAM size mirrors the mediator's size and slot id, and is also used later to read
        // price points from the response.
        final DTBAdSize adSize = new DTBAdSize(mAdSize.getWidth(), mAdSize.getHeight(), mPartner.getAdUnitId());

        DTBAdResponse bidResponse =
                (DTBAdResponse) Cache.getAdObject(mPartner.getPartnerName(), mAdSize.toString()
                        + "/" + mPartner.getAdUnitId(), mPlacement);
        // A cached bid is priced again without a network request; it is not re-stored, so it keeps
        // its original expiry.
        if (bidResponse != null) {
            handleBidResponse(bidResponse, adSize, "cache");
            return;
        }

        DTBAdRequest adLoader = new DTBAdRequest();
        adLoader.setSizes(adSize);
        // Each success is cached before pricing so that renderNativeAdView can find it once the
        // listener reports the load.
        adLoader.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(AdError adError) {
                ChocolateLogger.e(logTag, "banner request onFailure: " + adError.getMessage()
                        + " placement: " + mPlacement + " size: " + mAdSize.toString());
                // errorCodeOf returns null for NO_FILL, so a no-fill arrives with code 0 and no
                // error string.
                if (mBannerListener != null)
                    mBannerListener.onBannerAdFailed(TAMMediator.this, null,
                            0, errorCodeOf(adError));
            }

            @Override
            public void onSuccess(DTBAdResponse bidResponse) {
                Cache.putAdObject(mPartner.getPartnerName(), mAdSize.toString()
                        + "/" + mPartner.getAdUnitId(), mPlacement, bidResponse, cacheTimeoutMs);
                handleBidResponse(bidResponse, adSize, "aps server");
            }
        });
    }

    /**
     * Maps each supported banner size to pixel dimensions from resources; any other size falls
     * back to the 320x50 dimensions.
     */
    private ViewGroup.LayoutParams getBannerLayoutParams() {
        if (mAdSize.getWidth() == 320 && mAdSize.getHeight() == 50) {
            return new ViewGroup.LayoutParams(
                    mContext.getResources().getDimensionPixelSize(R.dimen.tam_small_banner_width),
                    mContext.getResources().getDimensionPixelSize(R.dimen.tam_small_banner_height));
        } else if (mAdSize.getWidth() == 300 && mAdSize.getHeight() == 250) {
            return new ViewGroup.LayoutParams(
                    mContext.getResources().getDimensionPixelSize(R.dimen.tam_mrec_banner_width),
                    mContext.getResources().getDimensionPixelSize(R.dimen.tam_mrec_banner_height));
        } else if (mAdSize.getWidth() == 728 && mAdSize.getHeight() == 90) {
            return new ViewGroup.LayoutParams(
                    mContext.getResources().getDimensionPixelSize(R.dimen.tam_leaderboard_width),
                    mContext.getResources().getDimensionPixelSize(R.dimen.tam_leaderboard_height));
        }
        // unlikely to reach
        return new ViewGroup.LayoutParams(
                mContext.getResources().getDimensionPixelSize(R.dimen.tam_small_banner_width),
                mContext.getResources().getDimensionPixelSize(R.dimen.tam_small_banner_height));
    }

    /**
     * Shared by the banner and interstitial paths. doInBackground turns the response into a price:
     * noYieldValue with no label, null with no matching price point, otherwise the price.
     * onPostExecute routes the result to whichever listener the partner type selects.
     */
    private void handleBidResponse(final DTBAdResponse bidResponse, final DTBAdSize adSize,
                                   final String from) {
        new AsyncTask<DTBAdResponse,Float>() {
            @Override
            protected Float doInBackground(DTBAdResponse... responses) {
                String pricePoints = responses[0].getPricePoints(adSize);
                // Outside test mode an empty or missing label ends here; in test mode the lookup
                // still runs with that label.
                if((pricePoints == null || pricePoints.isEmpty()) && !ElviZaAds.isTestModeEnabled()) {
                    return noYieldValue;
                }

                TAMPricePointDb.PricePoint pricePoint = TAMPricePointService.getPricePoint(mContext, pricePoints);
                // Only in test mode is a failed lookup replaced, so test builds always see a
                // priced bid of 7.7.
                if (ElviZaAds.isTestModeEnabled() && pricePoint == null)
                    pricePoint = new TAMPricePointDb.PricePoint("my_test_price_pt","my_enc_test_price_point",7.7f); // fake for test mode
                ChocolateLogger.w(logTag, "Received tam bid from: " + from
                        + " adType: " + mPartner.getType() + " adUnitId: " + mPartner.getAdUnitId()
                        + " placement: " + mPlacement + " adSize: " + mAdSize.toString()
                        + " price point label: " + pricePoints + " Price Point Value: " + pricePoint);

                // Returning null rather than noYieldValue makes onPostExecute report "14" instead
                // of "15".
                if(pricePoint != null)
                    return pricePoint.price;
                return null;
            }
            @Override
            protected void onPostExecute(Float yield) {
                // Only the types "banner" and "interstitial" are handled; for any other type no
                // listener is called.
                if(mPartner.getType().equals("banner")) {
                    if(mBannerListener != null) {
                        // yield is a boxed Float, so the null check must come first; the
                        // comparison then unboxes. For example, -1.0 reports "15", 7.7 is stored
                        // as the yield and reports loaded, and null reports "14".
                        if(yield != null && yield == noYieldValue) {
                            mBannerListener.onBannerAdFailed(TAMMediator.this, null,
                                    0, "15");
                            return;
                        }

                        if(yield != null) {
                            // The yield is set on the partner before the loaded callback, so the
                            // listener already sees the price.
                            mPartner.setYield(yield, mPartner.getPartnerName());
                            mBannerListener.onBannerAdLoaded(TAMMediator.this, bidResponse);
                        } else {
                            mBannerListener.onBannerAdFailed(TAMMediator.this, null,
                                    0, "14");
                        }
                    }
                } else if(mPartner.getType().equals("interstitial")) {
                    if(mInterstitialListener != null) {
                        if(yield != null && yield == noYieldValue) {
                            mInterstitialListener.onInterstitialFailed(TAMMediator.this, null,
                                    0, "15");
                            return;
                        }

                        if(yield != null) {
                            mPartner.setYield(yield, mPartner.getPartnerName());
                            mInterstitialListener.onInterstitialLoaded(TAMMediator.this, bidResponse);
                        } else {
                            mInterstitialListener.onInterstitialFailed(TAMMediator.this, null,
                                    0, "14");
                        }
                    }
                }
            }
        }.execute(bidResponse);
    }

    /**
     * Reads the bid under "<type>/<adUnitId>", the key loadInterstitial writes; with no bid, code
     * 3 is reported and nothing is shown.
     */
    @Override
    protected void showInterstitialAd() {
        String adUnitID = mPartner.getAdUnitId();
        // This key must match the one loadInterstitial writes. The bid is removed from the cache
        // before showing, so each cached bid renders at most once.
        DTBAdResponse bidResponse = (DTBAdResponse) Cache.getAdObject(mPartner.getPartnerName(),
                mPartner.getType() + "/" + adUnitID, mPlacement);
        if(bidResponse == null) {
            ChocolateLogger.i(logTag, "showInterstitialAd. adResponse null. INTERNAL_ERROR."
                    + " placement: "+ mPlacement);
            if (mInterstitialListener != null)
                mInterstitialListener.onInterstitialFailed(TAMMediator.this, null,
                        3, null);
            return;
        }

        Cache.removeAdObject(mPartner.getPartnerName(),
                mPartner.getType() + "/" + adUnitID, mPlacement);
        ChocolateLogger.i(logTag, "showInterstitialAd. placement: " + mPlacement
            + " adUnitId: " + adUnitID);

        // Assigned before fetchAd because showing happens in interstitialAdListener.onAdLoaded,
        // which reads this field.
        interstitial = new DTBAdInterstitial(mContext, interstitialAdListener);
        interstitial.fetchAd(bidResponse.getRenderingBundle());
        // will fetch and auto show on onAdLoaded{}
    }

    @Override
    protected void showPushdownAd() {
    }
    @Override
    protected void showRewardedAd() {
    }


    /**
     * Any error other than NO_FILL becomes its enum ordinal as text; for example, an error code at
     * ordinal 2 yields "2".
     */
    static String errorCodeOf(AdError adError) {
        if(adError.getCode() == AdError.ErrorCode.NO_FILL) {
            return null; // don't report NO_FILL
        }
        return "" + adError.getCode().ordinal();
    }

    /**
     * Only clicks are forwarded to the banner listener; every other event is just logged.
     */
    private final DTBAdBannerListener bannerAdListener = new DTBAdBannerListener() {
        @Override public void onAdLoaded(View adView) {
            ChocolateLogger.i(logTag, "banner onAdLoaded. placement: " + mPlacement +
                    " adSize: " + mAdSize.toString()
                    + " adUnitId: " + mPartner.getAdUnitId());
        }
        @Override public void onAdFailed(View adView) {
            ChocolateLogger.i(logTag, "banner onAdFailed. placement: " + mPlacement +
                    " adSize: " + mAdSize.toString()
                    + " adUnitId: " + mPartner.getAdUnitId());
        }
        @Override public void onAdClicked(View adView) {
            ChocolateLogger.i(logTag, "banner onAdClicked. placement: " + mPlacement +
                    " adSize: " + mAdSize.toString()
                    + " adUnitId: " + mPartner.getAdUnitId());
            if(mBannerListener != null)
                mBannerListener.onBannerAdClicked(TAMMediator.this, null);
        }
        @Override public void onImpressionFired(View adView) {
            ChocolateLogger.i(logTag, "banner onImpressionFired. placement: " + mPlacement +
                    " adSize: " + mAdSize.toString()
                    + " adUnitId: " + mPartner.getAdUnitId());
        }
        @Override public void onAdLeftApplication(View adView) {
            ChocolateLogger.i(logTag, "banner onAdLeftApplication. placement: " + mPlacement +
                    " adSize: " + mAdSize.toString()
                    + " adUnitId: " + mPartner.getAdUnitId());
        }
        @Override public void onAdOpen(View adView) {
            ChocolateLogger.i(logTag, "banner onAdOpen. placement: " + mPlacement +
                    " adSize: " + mAdSize.toString()
                    + " adUnitId: " + mPartner.getAdUnitId());
        }
        @Override public void onAdClosed(View adView) {
            ChocolateLogger.i(logTag, "banner onAdClosed. placement: " + mPlacement +
                    " adSize: " + mAdSize.toString()
                    + " adUnitId: " + mPartner.getAdUnitId());
        }
    };
    /**
     * Drives the show phase: onAdLoaded shows the ad, onAdOpen reports shown, onAdClosed reports
     * dismissed, and clicks are forwarded. onAdFailed only logs.
     */
    private final DTBAdInterstitialListener interstitialAdListener = new DTBAdInterstitialListener() {
        @Override public void onAdLoaded(View adView) {
            ChocolateLogger.i(logTag, "interstitial. onAdLoaded. showing. placement: "
                    + mPlacement + " interstitial: " + interstitial);
            // Guards against a load callback arriving when the field holds no interstitial.
            if(interstitial != null) {
                interstitial.show();
            } else {
                ChocolateLogger.e(logTag, "interstitial. onAdLoaded. cannot show. interstitial is null!");
            }
        }
        @Override public void onAdFailed(View adView) {
            ChocolateLogger.i(logTag, "interstitial. onAdFailed. placement: " + mPlacement);
        }
        @Override public void onAdClicked(View adView) {
            ChocolateLogger.i(logTag, "interstitial. onAdClicked. placement: " + mPlacement);
            if(mInterstitialListener != null)
                mInterstitialListener.onInterstitialClicked(TAMMediator.this, null);
        }
        @Override public void onImpressionFired(View adView) {
            ChocolateLogger.i(logTag, "onImpressionFired. placement: " + mPlacement);
        }
        @Override public void onAdLeftApplication(View adView) {
            ChocolateLogger.i(logTag, "interstitial. onAdLeftApplication. placement: " + mPlacement);
        }
        @Override public void onAdOpen(View adView) {
            ChocolateLogger.i(logTag, "interstitial. onAdOpen. placement: " + mPlacement);
            if(mInterstitialListener != null)
                mInterstitialListener.onInterstitialShown(TAMMediator.this, null);
        }
        @Override public void onAdClosed(View adView) {
            ChocolateLogger.i(logTag, "interstitial. onAdClosed. placement: " + mPlacement);
            if(mInterstitialListener != null)
                mInterstitialListener.onInterstitialDismissed(TAMMediator.this, null);
        }
    };

    /**
     * Same flow as loadBanner, but the cache key is "<type>/<adUnitId>" and the size is TAM's
     * interstitial size for this slot.
     */
    private void loadInterstitial() {
        final String adUnitID = mPartner.getAdUnitId();
        ChocolateLogger.w(logTag, "loading interstitial. " + adUnitID
                + " placement: " + mPlacement);

        if (!AdRegistration.isInitialized()) {
            ChocolateLogger.w(logTag, "loading interstitial failed. Requires Activity context.");
            if (mInterstitialListener != null)
                mInterstitialListener.onInterstitialFailed(TAMMediator.this, null,
                        10, null);
            return;
        }

        final DTBAdSize.DTBInterstitialAdSize adSize = new DTBAdSize.DTBInterstitialAdSize(adUnitID);
        DTBAdResponse bidResponse = (DTBAdResponse) Cache.getAdObject(mPartner.getPartnerName(),
                mPartner.getType() + "/" + adUnitID, mPlacement);
        // The price-point label is read here only for the log line; handleBidResponse reads it
        // again for pricing.
        if (bidResponse != null) {
            String pricePoints = bidResponse.getPricePoints(adSize);
            ChocolateLogger.w(logTag, "Found TAM interstitial in cache: " + adUnitID
                    + " placement: " + mPlacement + " price points: " + pricePoints);
            handleBidResponse(bidResponse, adSize, "cache");
            return;
        }

        DTBAdRequest adLoader = new DTBAdRequest();
        adLoader.setSizes(adSize);
        adLoader.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(AdError adError) {
                ChocolateLogger.w(logTag, "interstitial bid request onFailure: " + adError.getMessage());
                if (mInterstitialListener != null)
                    mInterstitialListener.onInterstitialFailed(TAMMediator.this, null,
                            0, errorCodeOf(adError));
            }
            @Override
            public void onSuccess(DTBAdResponse bidResponse) {
                // Stored under the key showInterstitialAd reads, for 600000 ms.
                Cache.putAdObject(mPartner.getPartnerName(), mPartner.getType() + "/"
                                + adUnitID,   mPlacement, bidResponse, cacheTimeoutMs);
                handleBidResponse(bidResponse, adSize, "aps server");
            }
        });
    }

    // Initializes TAM with this partner once, only when given an Activity context.
    private void initWithActivity(Context ctxt) {
        // Once TAM is registered, later mediators skip init, so the app id chosen first stays in
        // effect.
        if (AdRegistration.isInitialized())
            return;

        if (ctxt instanceof Activity) {
            // init takes a list, so the single partner is wrapped in one of size 1.
            List<Partner> partners = new ArrayList<Partner>(1);
            partners.add(mPartner);
            init(ctxt, partners);
        } else {
            ChocolateLogger.w(logTag, "initializeWithActivityContext failed since context is not Activity.");
        }
    }
}
