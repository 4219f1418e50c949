/*
 * Serves the SDK's own ads as one mediation partner. It builds an ad request URL, fetches and
 * parses a VAST response, and wraps the result in a full-screen, banner or pre-roll ad object that
 * the base Mediator later shows. Interstitial, rewarded and pre-roll loads go through
 * ChocolateAdFetcherTask, whose listener creates the ad object on success; banners are built and
 * loaded directly. The loaded ad objects are kept in fields so that show, clear, readiness and
 * pause/resume calls can reach them, so a load must finish before the matching show. The VAST
 * price and priority also feed back into the partner's yield and priority level through the
 * CPMBidderListener methods.
 */
package com.elviza.android.ads;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

class ChocolateMediator extends Mediator implements CPMBidderListener {	
    private final static String logTag = "ChocolateMediator";
    private ChocolatePrerollAd prerollAd;
    private ChocolateBannerAd bannerAd;
    private ChocolateFullScreenAd fullScreenAd;
    /**
     * Static, so the WebView user agent is read once per process and shared by every instance.
     */
    private static String cachedUserAgent;

    /**
     * Tag strings passed to fetch in place of a built URL when ChocolateInternal.enabledFlag is
     * set.
     */
    final static String testVast4 = "test vast 4";
    final static String testVast2 = "test vast 2";
    final static String testVastVpaid = "test vast vpaid";
    final static String testVastTagInExtension = "test vast 4 in extension";

    ChocolateMediator(Partner lvdoPartner, Context context) {
    	super(lvdoPartner, context);
        ChocolateLogger.d("medlogs", lvdoPartner.getPartnerName() + " has been initialized");
    }

    /**
     * Error code 4 is reported when the partner's ad URL is not secure, and 3 when the context is
     * not an Activity or building the ad throws; fetch failures pass their own code through.
     * isIncent chooses both the rewarded listener and the ad kind named to the fetcher.
     */
    private void requestFullScreenAd(final boolean isIncent) {
        if (mPartner.isAdURLSecure()==false) {
            if (isIncent) {
                mMediationRewardVideoListener.onRewardedVideoFailed(this, null, 4, null);
            } else {
                mInterstitialListener.onInterstitialFailed(this, null, 4, null);
            }
            return;
        }

        if (mLvdoAdRequest != null) {
            // The user agent is set before the Activity check, so it is set even for requests that
            // then fail with code 3.
            mLvdoAdRequest.setUserAgent(getUserAgent());
        }
        if (!(mContext instanceof Activity)) {
            if (isIncent) {
                mMediationRewardVideoListener.onRewardedVideoFailed(this,
                        null, 3, null);
            } else {
                mInterstitialListener.onInterstitialFailed(this,
                        null, 3, null);
            }
            return;
        }
        String url = ChocolateAdUrlBuilder.buildAdUrl(mContext, mAdUnitID,
                                                    mLvdoAdRequest, mAdSize, mPartner.getAdURLSecure());
        ChocolateLogger.d("ChocolateMediator", "CHOC AD URL = " + url);
        ChocolateAdFetcherTask.VastXmlParserListener vastXmlParserListener = new ChocolateAdFetcherTask.VastXmlParserListener() {
            @Override
            public void onComplete(VASTXmlParser vastXmlParser) {
                try {
                    // Price and priority are applied before the ad object is created, so the
                    // partner's yield is updated even if creating or loading the ad then throws.
                    onPriceCPMUpdated(vastXmlParser.getPriceCPM());
                    onPriorityLevelUpdated(vastXmlParser.getPriorityLevel());

                    // Replaces any earlier full-screen ad in the field without calling destroyView
                    // on it.
                    fullScreenAd = new ChocolateFullScreenAd(mContext, isIncent, mPlacement);
                    final ChocolateFullScreenAdListener fullScreenAdListener;
                    if (isIncent) {
                        fullScreenAdListener = new ChocolateFullScreenAdListener(ChocolateMediator.this, mPartner, mMediationRewardVideoListener);
                    } else {
                        fullScreenAdListener = new ChocolateFullScreenAdListener(ChocolateMediator.this, mPartner, mInterstitialListener);
                    }
                    fullScreenAd.setListener(fullScreenAdListener);
                    fullScreenAd.load(vastXmlParser);
                } catch (Throwable e) {
                    ChocolateLogger.e(logTag, "failed:", e);
                    if (isIncent) {
                        mMediationRewardVideoListener.onRewardedVideoFailed(ChocolateMediator.this,
                                null, 3, null);
                    } else {
                        mInterstitialListener.onInterstitialFailed(ChocolateMediator.this,
                                null, 3, null);
                    }
                }
            }

            @Override
            public void onFailed(int errorCode) {
                if (isIncent) {
                    mMediationRewardVideoListener.onRewardedVideoFailed(ChocolateMediator.this,
                            null, errorCode, null);
                } else {
                    mInterstitialListener.onInterstitialFailed(ChocolateMediator.this, null, errorCode, null);
                }
            }
        };
        ChocolateAdFetcherTask adFetcherTask = new ChocolateAdFetcherTask(mContext,
                isIncent ? "rewardvideo" : "interstitial", vastXmlParserListener);
        if (ChocolateInternal.enabledFlag) {
            // test tags
            adFetcherTask.fetch(isIncent ? testVast2 : testVastVpaid);
        } else {
            // real tag
            adFetcherTask.fetch(url);
        }
    }

    //to get the default UA.

    private String getUserAgent(){
        // The WebView is created only on the first call; later requests reuse the cached string.
        if(cachedUserAgent == null) {
            WebView webView = new WebView(mContext);
            cachedUserAgent = webView.getSettings().getUserAgentString();
        }
        return cachedUserAgent;
    }

    @Override
    protected void clear() {
        ChocolateLogger.e(logTag, "clear ");
        if (fullScreenAd != null) {
            fullScreenAd.destroyView();
        }
        if (bannerAd != null) {
            bannerAd.destroyView();
        }
        if (prerollAd != null) {
            prerollAd.destroyView();
        }
    }

    /**
     * Only the first non-null ad is consulted, in the order full-screen, banner, pre-roll; with
     * none loaded the base class decides.
     */
    @Override
    protected  boolean isAdReadyToShow() {
        if (fullScreenAd != null) {
            return fullScreenAd.isReady();
        } else if (bannerAd != null) {
            return bannerAd.isReady();
        } else if (prerollAd != null) {
            return prerollAd.isReady();
        }
        return super.isAdReadyToShow();
    }

    @Override
    protected void pause() {

    }

    @Override
    protected void resume() {

    }

    @Override
    protected boolean isGDPRReady() {
        return true;
    }

    @Override
    protected boolean isConcurrentRequestAllowed(String tag) {
        // Any tag containing banner may run alongside other requests; all other tags fall back to
        // the base rule.
        if (tag.contains("banner")) {
            return true;
        }
        return super.isConcurrentRequestAllowed(tag);
    }

    @Override
    protected void loadInterstitialAd() {
        requestFullScreenAd(false);
    }

    /**
     * Unlike the full-screen and banner paths, this one has no secure-URL or Activity check, and
     * the size is always PREROLL_320_480 rather than mAdSize.
     */
    @Override
    protected void loadPreRollAd() {

        if (mLvdoAdRequest != null) {
            mLvdoAdRequest.setUserAgent(getUserAgent());
        }
        String adTag = ChocolateAdUrlBuilder.buildAdUrl(mContext, mAdUnitID,
                                    mLvdoAdRequest, AdSize.PREROLL_320_480, mPartner.getAdURLSecure());
        ChocolateAdFetcherTask adFetcherTask = new ChocolateAdFetcherTask(mContext,
                "preroll" + AdSize.PREROLL_320_480.toString(), new ChocolateAdFetcherTask.VastXmlParserListener() {
            @Override
            public void onComplete(VASTXmlParser vastXmlParser) {
                // prerollAd is set only here, so showPreRollAd, pauseMediator and resumeMediator
                // reach a pre-roll only after this callback has run.
                prerollAd = new ChocolatePrerollAd(ChocolateMediator.this);
                prerollAd.load(vastXmlParser);
            }

            @Override
            public void onFailed(int errorCode) {
                mPrerollVideoListener.onPrerollAdFailed(ChocolateMediator.this,
                        null, errorCode, null);
            }
        });
        // test tag when enabled, real tag otherwise
        adFetcherTask.fetch(ChocolateInternal.enabledFlag ? testVastTagInExtension : adTag);
    }

    /**
     * Load Reward Interstitial
     */
    @Override
    protected void loadRewardedAd() {
        requestFullScreenAd(true);
    }

    @Override
    protected void showBannerAd() {
        ChocolateLogger.d(logTag, "showNativeAd");
        // Unlike the full-screen path, mBannerListener is null-checked before each failure
        // callback.
        if (mPartner.isAdURLSecure()==false) {
        	if(mBannerListener!=null){
        		mBannerListener.onBannerAdFailed(this, null, 4, null);
        	}
            return;
        }

        if (mLvdoAdRequest != null) {
            mLvdoAdRequest.setUserAgent(getUserAgent());
        }

        try {
            String url = ChocolateAdUrlBuilder.buildAdUrl(mContext, mAdUnitID,
                    mLvdoAdRequest, mAdSize, mPartner.getAdURLSecure());
            ChocolateLogger.d("ChocolateMediator", "CHOC AD URL = " + url);
            // bannerAd is assigned before load, so isAdReadyToShow and pauseMediator see it while
            // it is still loading.
            bannerAd = new ChocolateBannerAd(mContext, mAdSize, mPlacement);
            ChocoalteNativeAdListener adListener = new ChocoalteNativeAdListener(
                    ChocolateMediator.this, mPartner, mBannerListener);
            bannerAd.load(url, adListener,ChocolateMediator.this);
        } catch (Throwable e) {
            if(mBannerListener!=null){
                mBannerListener.onBannerAdFailed(this,null, 3,null);
            }
            ChocolateLogger.e(logTag, "failed: ", e);
        }
    }

    @Override
    void pauseMediator() {
        // A pre-roll takes precedence; a banner is paused only when no pre-roll exists, and
        // full-screen ads are not paused here.
        ChocolateLogger.e(logTag, "onPause");
        try {
            if (prerollAd != null) {
                prerollAd.pause();
            } else if (bannerAd != null) {
                bannerAd.pause();
            }
        } catch (Exception e) {
            ChocolateLogger.e(logTag, "onPause", e);
        }
    }

    @Override
    void resumeMediator() {
        ChocolateLogger.e(logTag, "onResume");
        try {
            if (prerollAd != null) {
                prerollAd.resume();
            } else if (bannerAd != null) {
                bannerAd.resume();
            }
        } catch (Exception e) {
            ChocolateLogger.e(logTag, "onResume", e);
        }
    }

    @Override
    public void onPriceCPMUpdated(float priceCPM) {
        float yield = mPartner.getEfficiency();
        ChocolateLogger.d("ChocolateMediator","CPM : "+priceCPM+"EFF : "+yield);
        // Worked example: a CPM of 2.0 with efficiency 0.5 sets the yield to 1.0; a negative
        // efficiency leaves 2.0 as it is, and a negative CPM leaves the yield unchanged.
        if (priceCPM >= 0.0f) {
            if (yield >= 0.0f) {
                priceCPM = priceCPM * yield;
            }
            ChocolateLogger.v("ChocolateMediator","Final Yield Value In ChocolateMediator  : "+priceCPM);
            mPartner.setYield(priceCPM);
        }
    }

    @Override
    public void onPriorityLevelUpdated(int prioritylevel) {
        ChocolateLogger.d("ChocolateMediator","Priority In ChocolateMediator : "+prioritylevel);
        // Zero and negative levels are ignored, keeping the partner's current priority.
        if (prioritylevel > 0 ) {
            mPartner.setPriorityLevel(prioritylevel);
        }
    }


	@Override
	protected void showInterstitialAd() {		
		// fullScreenAd is set only in the fetch's onComplete, so a successful load must come first
		// or the field is still null.
		fullScreenAd.show();
	}

	@Override
	protected void showPreRollAd(ViewGroup viewGroup) {
		prerollAd.show(viewGroup);
	}

	@Override
	protected void showRewardedAd() {
        // Rewarded and interstitial ads share the fullScreenAd field, so whichever loaded last is
        // the one shown.
        fullScreenAd.show();
	}

    @Override
    protected void showPushdownAd() {

    }

}
