/*
 * Loads and shows one rewarded ad through a RewardedMediationManager, reporting outcomes to the
 * caller's listener through a wrapping listener built in the constructor. A load passes a consent
 * check, then a static two-second throttle, then reuses a ready winner or a ready ad from the
 * static cache before starting a fresh mediation request. Dismissal and failures other than codes
 * 5 and 12 start a static prefetch that fills the cache for later loads. A successful load caches
 * its ad unless a ready one is already cached for that key. Once expiryTime is set, the winner
 * stops counting as ready an hour later, and isShowing blocks a second show.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.text.TextUtils;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Wraps one rewarded ad and its mediation manager. Loaded ads are shared through a static cache
 * keyed by "rewardvideo/" + adKey, plus "/" + orientation when ElvizaInternal.enabled is set.
 */
class InternalRewardedAd implements ChocolatePlatformAd {

    private static final String TAG = "InternalRewardedAd";

    /**
     * Public ad object handed to every outward callback in place of whatever ad the mediation
     * layer passes in.
     */
    private final LVDORewardedAd rewardedAd;
    private Context context;
    /**
     * Null until a load starts; replaced by a cached ad's manager on reuse and dropped by
     * destroyView when its winner is not ready.
     */
    private RewardedMediationManager mediationManager;
    private LVDORewardedAdListener listener;

    private String adKey;
    /**
     * Zero means no expiry is set, and isExpired then never reports expiry.
     */
    private long expiryTime = 0;
    /**
     * Set by showRewardAd just before showAd, and cleared if showAd throws or when loadAd adopts a
     * cached ad or starts a fresh request.
     */
    private boolean isShowing;
    /**
     * These four values are stored by showRewardAd before any of its checks run, so they change
     * even when the show then fails.
     */
    String userId = "";
    String secretKey = "";
    String customData = "";
    String placementName = "";

    /**
     * Static and shared by all instances; keys come from buildCacheKey, so lookups and stores must
     * use the same orientation to match.
     */
    private static Map<String, LVDORewardedAd> cachedAds = new Hashtable<>();
    /**
     * Captured at construction and refreshed by loadAd; the loaded callback uses it to pick the
     * cache key.
     */
    private int orientation;
    /**
     * Static flag set by prefetch and cleared when loadAd starts a fresh request; while set,
     * reusing a cached ad skips the RECYCLED track event.
     */
    private static boolean prefetching;

    InternalRewardedAd(final Context context, final LVDORewardedAdListener _listener,
                       LVDORewardedAd rewardedAd) {
        Chocolate.initialize(context);
        this.rewardedAd = rewardedAd;
        this.context = context;
        this.orientation = context.getResources().getConfiguration().orientation;
        // Forwards each event with this.rewardedAd and adds throttle resets, prefetching and
        // caching around the caller's listener.
        this.listener = new LVDORewardedAdListener() {
            @Override
            public void onRewardedVideoCompleted(LVDORewardedAd ad, String adKey) {
                if(_listener != null) {
                    _listener.onRewardedVideoCompleted(rewardedAd, adKey);
                }
            }

            @Override
            public void onRewardedVideoDismissed(LVDORewardedAd ad, String adKey) {
                // Clears the static throttle so the next loadAd can run at once instead of failing
                // with code 5.
                lastLoadTime = 0;
                if(_listener != null) {
                    _listener.onRewardedVideoDismissed(rewardedAd, adKey);
                }
                // Uses the current manager's request when there is one, otherwise a new AdRequest;
                // no prefetch listener is passed.
                prefetch(context, mediationManager != null ? mediationManager.adRequest : new AdRequest(context), adKey, null);
            }

            @Override
            public void onRewardedVideoFailed(LVDORewardedAd ad, String adKey, int errorCode) {
                // A throttled load (5) keeps the throttle, and neither it nor a load refused for
                // consent (12) starts a prefetch.
                boolean refused = errorCode == 5 || errorCode == 12;
                if(!refused) {
                    lastLoadTime = 0;
                }
                if(_listener != null) {
                    _listener.onRewardedVideoFailed(rewardedAd, adKey, errorCode);
                }
                if(!refused) {
                    prefetch(context, mediationManager != null ? mediationManager.adRequest : new AdRequest(context), adKey, null);
                }
            }

            @Override
            public void onRewardedVideoLoaded(LVDORewardedAd ad, String adKey) {
                // The local shadows the field; a cached ad that is still ready is kept rather than
                // overwritten by this one.
                LVDORewardedAd rewardedAd = getCachedAd(adKey, orientation);
                if(rewardedAd == null || !rewardedAd.isReady()) {
                    cacheAd(ad,  adKey, orientation);
                }
                if(_listener != null) {
                    // Reports the field object, not the ad that just loaded.
                    _listener.onRewardedVideoLoaded(InternalRewardedAd.this.rewardedAd, adKey);
                }
            }

            @Override
            public void onRewardedVideoShown(LVDORewardedAd ad, String adKey) {
                if(_listener != null) {
                    _listener.onRewardedVideoShown(rewardedAd, adKey);
                }
            }

            @Override
            public void onRewardedVideoShownError(LVDORewardedAd ad, String adKey, int errorCode) {
                if(_listener != null) {
                    _listener.onRewardedVideoShownError(rewardedAd, adKey, errorCode);
                }
            }
        };
    }

    @Override
    public void destroyView() {
        // The check and clear run on the UI thread; a manager whose winner is still ready is kept.
        // A failing clear is only logged, and the reference is dropped either way.
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the winner is still valid, allow the show() to be called
                if(!isReady() && mediationManager != null) {
                    try {
                        mediationManager.clear();
                    } catch (Exception e){
                        ChocolateLogger.e(TAG, "mediationManager.clear() failed ", e);
                    }
                    mediationManager = null;
                }
            }
        });
    }

    void updateExpiryTime() {
        // One hour, 3,600,000 ms, counted from the moment of the call.
        long oneHour = TimeUnit.MINUTES.toMillis(60);
        expiryTime = System.currentTimeMillis() + oneHour;
    }

    /**
     * @return the partner corresponding to the winning ad
     */
    @Override
    public String getWinningPartnerName() {
        return mediationManager != null ? mediationManager.getWinnerName() : "";
    }

    /**
     * @return true if winning ad is available to show
     */
    @Override
    public boolean isReady() {
        try {
            // Any exception thrown while checking the winner is logged and counts as not ready.
            return mediationManager != null && mediationManager.winner != null &&
                    mediationManager.winner.isAdReadyToShow() && !isExpired() &&
                    !TextUtils.isEmpty(getWinningPartnerName()) && !isShowing;
        } catch (Exception e){
            ChocolateLogger.e(TAG, "isReady() failed", e);
        }
        return false;
    }

    /**
     * Show rewarded ad to user. Listen for events for ad.
     */
    public void showRewardAd(final String secretKey, final String userId, final String customData, final String placementName) throws IllegalArgumentException {
        // A second show while one is running reports code 7 and leaves all state untouched.
        if(isShowing) {
            if(listener != null) {
                listener.onRewardedVideoFailed(rewardedAd, adKey, 7);
            }
            return;
        }
        this.userId = userId;
        this.secretKey = secretKey;
        this.customData = customData;
        this.placementName = placementName;
        // If the winner is still valid, allow the show() to be called
        if(!TextUtils.isEmpty(getWinningPartnerName())) {
            // Disallow Rewarded Ad show call if passed expiry time
            if(isExpired()) {
                // An expired winner is told to expire and the failure is reported as code 11;
                // nothing is shown.
                mediationManager.expireAd();
                if(listener != null) {
                    listener.onRewardedVideoFailed(rewardedAd, adKey, 11);
                }
                return;
            } else if(mediationManager.auctionFlag && TextUtils.isEmpty(secretKey)) {
                // Thrown to the caller after the four values were already stored; no listener
                // event is fired.
                throw new IllegalArgumentException("Please enter valid secret key for getting server-to-server callback.");
            }
            try {
                // isShowing is set before showAd, so isReady reports false while the ad is on
                // screen; it is cleared again if showAd throws.
                isShowing = true;
                mediationManager.showAd();
                return;
            } catch (Exception e) {
                isShowing = false;
                ChocolateLogger.e(TAG, "showRewardAd() failed", e);
            }
        }
        // Reached when there is no winning partner name or showAd threw; both are reported as
        // shown error 3.
        ChocolateLogger.e(TAG, "Could not show rewarded ad.  winning partner -> " + getWinningPartnerName());
        if(listener != null) {
            listener.onRewardedVideoShownError(rewardedAd, adKey, 3);
        }
    }

    /**
     * Static, so a load in one instance throttles loads in every other instance too.
     */
    private static long lastLoadTime = 0;
    private void loadAd(AdRequest adRequest, final String adKey) {
        // Example: a load at t=10,000 sets lastLoadTime; a load at t=11,500 differs by 1,500 and
        // fails with code 5 without moving lastLoadTime, while a load at t=12,001 differs by 2,001
        // and passes.
        if(System.currentTimeMillis() - lastLoadTime <= 2000) {
            if(listener != null) {
                listener.onRewardedVideoFailed(rewardedAd, adKey, 5);
            }
            return;
        }
        lastLoadTime = System.currentTimeMillis();
        // A winner that is still ready is reused; the RECYCLED event and loaded callback fire only
        // when a listener exists.
        if(isReady()) {
            if (listener != null) {
                LVDOAdUtil.fireTrackEvent(mediationManager.winner, LVDOConstants.LVDOAdStatus.RECYCLED.getValue());
                listener.onRewardedVideoLoaded(rewardedAd, adKey);
            }
            return;
        }

        // Refreshed so the cache lookup matches the current screen orientation.
        orientation = context.getResources().getConfiguration().orientation;
        LVDORewardedAd rewardedAd = getCachedAd(adKey, orientation);
        // Reuse also needs a listener; without one the code falls through to a fresh request.
        if(rewardedAd != null && rewardedAd.isReady() && listener != null) {
            ChocolateLogger.i(TAG, "loadAd. found cached ad: " + rewardedAd.getWinningPartnerName() + " key: rewardvideo/" + adKey);
            if(adRequest != null && !adRequest.isPartnerAllowed(rewardedAd.getWinningPartnerName())) {
                // Do nothing. Fall through to default mediationManager.
            } else {
                // Adopts the cached ad's manager and rebinds its listener and ad, so later events
                // reach this wrapper and report this.rewardedAd.
                mediationManager = rewardedAd.getMediationManager();
                this.adKey = adKey;
                // Reset the listener in case it got reset
                mediationManager.setListener(listener);
                mediationManager.setRewardedAd(this.rewardedAd);
                // Copy winner's expiry time
                expiryTime =  rewardedAd.getExpiryTime();
                isShowing = false;
                // Both key forms are removed. When ElvizaInternal.enabled is false they are the
                // same key.
                cachedAds.remove("rewardvideo/" + adKey);
                removeCachedAd(adKey, orientation);
                // Points the reused winner at this instance's context instead of the one it was
                // prefetched with.
                mediationManager.winner.mContext = context;
                // Don't send request* track event if this was a prefetched call
                if(!prefetching) {
                    LVDOAdUtil.fireTrackEvent(mediationManager.winner, LVDOConstants.LVDOAdStatus.RECYCLED.getValue());
                }
                listener.onRewardedVideoLoaded(this.rewardedAd, adKey);
                return;
            }
        }
        this.adKey = adKey;
        // A real request ends any prefetch mode, so later cache reuse fires its RECYCLED event
        // again.
        prefetching = false;
        isShowing = false;
        // Reset the expiry time for the ad.
        expiryTime = 0;
        mediationManager = new RewardedMediationManager(context, this.rewardedAd);
        mediationManager.requestAd(adRequest, adKey, listener);
    }

    private boolean isExpired() {
        // Example: expiryTime 0 is never expired; set at 1,000,000 it becomes 4,600,000, and the
        // ad is expired from 4,600,001 on.
        return expiryTime != 0 && System.currentTimeMillis() > expiryTime;
    }

    void pauseMediation() {
        if(mediationManager != null) {
            try {
                mediationManager.pause();
            } catch (Exception e) {
                ChocolateLogger.e(TAG, "pause() failed", e);
            }
        }
    }
    void resumeMediation() {
        if(mediationManager != null) {
            try {
                mediationManager.resume();
            } catch (Exception e) {
                ChocolateLogger.e(TAG, "resume() failed", e);
            }
        }
    }

    private static LVDORewardedAd getCachedAd(String adKey, int orientation) {
        return cachedAds.get(buildCacheKey(adKey, orientation));
    }
    private static void removeCachedAd(String adKey, int orientation) {
        cachedAds.remove(buildCacheKey(adKey, orientation));
    }

    /**
     * Status 0 goes on to loadAd; any other status reports code 12 and records the status with
     * TrackingHelper.
     */
    void checkGdprAndLoad(AdRequest data, String key) {
        GDPRUtil.checkGdprStatus(context, new GDPRUtil.GDPRStatusListener() {
            @Override
            public void onGDPRStatus(int gdprStatus) {
                if(gdprStatus == 0) {
                    InternalRewardedAd.this.loadAd(data, key);
                } else {
                    if(listener != null) {
                        listener.onRewardedVideoFailed(rewardedAd, key, 12);
                    }
                    TrackingHelper.trackGdpr(context, gdprStatus);
                }
            }
        });
    }

    static void prefetch(final Context context, final AdRequest adRequest, final String key, final LVDORewardedAdListenerImpl adListener) {
        // Set before the work is posted to the UI thread, and shared with every instance.
        prefetching = true;
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChocolateLogger.i(TAG, "rewarded prefetch...");
                // Read when the runnable runs and used both for the lookup and for caching the
                // result.
                final int orientation = context.getResources().getConfiguration().orientation;
                LVDORewardedAd rewardedAd = getCachedAd(key, orientation);
                // A ready cached ad stops the prefetch only when adRequest is non-null and allows
                // its partner; with a null request, a new request is made anyway.
                if (rewardedAd != null && rewardedAd.isReady()) {
                    if(adRequest != null && adRequest.isPartnerAllowed(rewardedAd.getWinningPartnerName())) {
                        ChocolateLogger.i(TAG, "prefetch. rewarded ad already in cache: " + rewardedAd.getWinningPartnerName() + " key: rewardvideo/" + key);
                        return;
                    } else {
                        ChocolateLogger.i(TAG, "prefetch. " + rewardedAd.getWinningPartnerName() + " in cache, but not qualified in partner list: " + (adRequest != null ? adRequest.getPartnerNames() : ""));
                    }
                }
                // Only load and failure are handled; a failure just signals that the prefetch
                // finished and caches nothing.
                LVDORewardedAdListenerImpl listenerImpl = new LVDORewardedAdListenerImpl() {
                    @Override
                    public void onRewardedVideoFailed(LVDORewardedAd ad, String adKey, int errorCode) {
                        if(adListener != null) {
                            adListener.onPrefetchFinished();
                        }
                    }

                    @Override
                    public void onRewardedVideoLoaded(LVDORewardedAd ad, String adKey) {
                        ChocolateLogger.i(TAG, "prefetch. success: " + ad.getWinningPartnerName() + " key: rewardvideo/" + adKey);
                        // Stores under the orientation captured above, replacing any ad already
                        // under that key.
                        cacheAd(ad, adKey, orientation);
                        if(adListener != null) {
                            adListener.onPrefetchFinished();
                        }
                    }
                };
                // A standalone ad with no listener whose manager is marked as prefetching, so its
                // result reaches only listenerImpl.
                final LVDORewardedAd prefetchedAd = new LVDORewardedAd(context, null);
                prefetchedAd.setMediationManager(new RewardedMediationManager(context, prefetchedAd));
                prefetchedAd.getMediationManager().setPrefetching(true);
                prefetchedAd.getMediationManager().requestAd(adRequest, key, listenerImpl);
            }
        });
    }

    long getExpiryTime() {
        return expiryTime;
    }

    void setMediationManager(RewardedMediationManager rewardedMediationManager) {
        this.mediationManager = rewardedMediationManager;
    }

    RewardedMediationManager getMediationManager() {
        return mediationManager;
    }

    private static void cacheAd(LVDORewardedAd rewardedAd, String adKey, int orientation) {
        cachedAds.put(buildCacheKey(adKey, orientation), rewardedAd);
    }

    private static String buildCacheKey(String adKey, int orientation) {
        // Example: adKey "abc" with orientation 2 gives "rewardvideo/abc/2" when
        // ElvizaInternal.enabled is set, and "rewardvideo/abc" otherwise.
        String key = "rewardvideo/" + adKey;
        if (ElvizaInternal.enabled) {
            key += "/" + orientation;
        }
        return key;
    }
}
