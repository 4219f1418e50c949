/*
 * Adapts AdColony's interstitial and reward callbacks to the mediation layer's BaseAdListener
 * callbacks. Each outer instance is built for either an interstitial or a rewarded-video listener.
 * That choice, held in isRewardAd, decides which family of base callbacks every SDK event is
 * routed to. The mediator hands the inner InterstitialListener to AdColony for requests and, for
 * rewarded ads, as the reward listener. A filled request is stored through the mediator's
 * cacheInterstitial before the load is reported, so the mediator's show methods can find it.
 */
package com.elviza.android.ads.adcolony;

import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;
import com.elviza.android.ads.BaseAdListener;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.MediationInterstitialListener;
import com.elviza.android.ads.MediationRewardVideoListener;
import com.elviza.android.ads.Partner;

class AdColonyInterstitialAdListener extends BaseAdListener {
    private static final String TAG = "AdColonyMediator";

    /**
     * Set once by the chosen constructor and read by every inner callback; true sends events to
     * the rewarded-video callbacks, false to the interstitial ones.
     */
    private boolean isRewardAd;

    /**
     * Package-private because AdColonyMediator passes this object straight to
     * AdColony.requestInterstitial, setListener and setRewardListener.
     */
    InterstitialListener interstitialListener;

    AdColonyInterstitialAdListener(AdColonyMediator adColonyMediator, Partner partner, MediationInterstitialListener interstitialListener) {
        super(adColonyMediator, partner, interstitialListener);
        this.interstitialListener = new InterstitialListener(adColonyMediator);
        isRewardAd = false;
    }

    AdColonyInterstitialAdListener(AdColonyMediator adColonyMediator, Partner partner, MediationRewardVideoListener rewardVideoListener) {
        super(adColonyMediator, partner, rewardVideoListener);
        interstitialListener = new InterstitialListener(adColonyMediator);
        isRewardAd = true;
    }

    /**
     * An inner, non-static class, so its callbacks read the outer isRewardAd and call the outer
     * BaseAdListener methods directly.
     */
    class InterstitialListener extends AdColonyInterstitialListener implements AdColonyRewardListener {

        private AdColonyMediator mediator;
        InterstitialListener(AdColonyMediator adColonyMediator) {
            this.mediator = adColonyMediator;
        }

        @Override
        public void onReward(AdColonyReward adColonyReward) {
            ChocolateLogger.d(TAG, "Reward for zone id is..."+adColonyReward.getZoneID()+
                    "...Amount is..."+adColonyReward.getRewardAmount()
                    +"...name of reward..."+adColonyReward.getRewardName());
            // The reward listener is registered through AdColony.setRewardListener rather than per
            // request, so a reward is forwarded only when this listener was built for a rewarded
            // ad.
            if(isRewardAd)
                onRewardedVideoCompleted(mMediator,adColonyReward);
        }
        @Override
        public void onRequestFilled(AdColonyInterstitial adColonyInterstitial) {
            ChocolateLogger.d(TAG, "AdColony ad onRequestFilled ... is reward ad ..."+isRewardAd);
            // The ad is cached before the load is reported, so a show triggered from the loaded
            // callback already finds it under the partner type.
            mediator.cacheInterstitial(adColonyInterstitial);
            if(isRewardAd)
                onRewardedVideoLoaded(mMediator,adColonyInterstitial);
            else
                onInterstitialLoaded(mMediator,adColonyInterstitial);
        }

        @Override
        public void onRequestNotFilled(AdColonyZone adColonyZone) {
            ChocolateLogger.d(TAG, "AdColony ad onRequestNotFilled ... is reward ad ..."+isRewardAd);
            // A no-fill reports error code 0 with no extra data.
            if(isRewardAd)
                onRewardedVideoFailed(mMediator, adColonyZone, 0, null);
            else
                onInterstitialFailed(mMediator, adColonyZone, 0, null);
        }

        @Override
        public void onOpened(AdColonyInterstitial ad) {
            ChocolateLogger.d(TAG, "AdColony ad onOpened ... is reward ad ..."+isRewardAd);
            if(isRewardAd)
                onRewardedVideoShown(mMediator,ad);
            else
                onInterstitialShown(mMediator,ad);
        }

        @Override
        public void onExpiring(AdColonyInterstitial ad) {
            ChocolateLogger.d(TAG, "AdColony ad onExpiring ... is reward ad ..."+isRewardAd);
        }

        @Override
        public void onLeftApplication(AdColonyInterstitial ad) {
            ChocolateLogger.d(TAG, "AdColony ad onLeftApplication ... is reward ad ..."+isRewardAd);
        }

        @Override
        public void onClosed(AdColonyInterstitial ad) {
            ChocolateLogger.d(TAG, "AdColony ad onClosed ... is reward ad ..."+isRewardAd);
            // Exceptions from the dismiss callbacks are logged instead of being thrown back into
            // the SDK's callback.
            try {
                if(isRewardAd)
                    onRewardedVideoDismissed(mMediator,ad);
                else
                    onInterstitialDismissed(mMediator,ad);
            }  catch (Throwable e) {
                ChocolateLogger.e(TAG, "onClosed failed: " + e);
            }
        }

        @Override
        public void onIAPEvent(AdColonyInterstitial ad, String product_id, int engagement_type) {
            ChocolateLogger.d(TAG, "AdColony ad onIAPEvent ... is reward ad ..."+isRewardAd);
        }

        @Override
        public void onClicked(AdColonyInterstitial ad) {
            ChocolateLogger.d(TAG, "AdColony ad onClicked ... is reward ad ..."+isRewardAd);
            // Clicks are forwarded only for interstitials; rewarded-video clicks are just logged.
            if(!isRewardAd)
                onInterstitialClicked(mMediator, ad);
        }
    }
    }
