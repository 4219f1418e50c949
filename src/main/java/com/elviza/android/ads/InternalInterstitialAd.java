/*
 * Loads and shows one interstitial ad through a mediation manager, and keeps a process-wide cache
 * of ready ads keyed by the caller's key, plus the orientation when ElvizaInternal.a is set.
 * requestGdprAndLoad checks consent and then calls loadAd, which reuses the current ready ad,
 * takes one from the cache, or starts a new mediation request, all behind a two-second throttle
 * shared by every instance. A wrapping listener forwards events to the caller, caches ads as they
 * load, and starts a background prefetch after a dismissal or after a failure that was not
 * refused. Each load can be shown only once.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.text.TextUtils;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

class InternalInterstitialAd implements ChocolatePlatformAd {
  private static final String TAG = "InternalInterstitialAd";
  private LVDOInterstitialAdListener listener;
  private InterstitialMediationManager mediationManager;
  /**
   * Wall-clock time in milliseconds after which the ad counts as expired; zero means it never
   * expires.
   */
  private long expiryTime;
  private boolean shown;
  private LVDOInterstitialAd interstitialAd;
  private String lastRequestKey;
  /**
   * Static, so the two-second throttle in loadAd applies across all instances. It is reset to zero
   * on dismissal and on failures that were not refused, so the next load is not throttled.
   */
  private static long lastRequestTime;
  /**
   * Set by prefetch and cleared when loadAd starts a new request; while it is set, a cache hit in
   * loadAd sends no RECYCLED tracking event.
   */
  private static boolean prefetching;
  private Context context;
  private int orientation;

  /**
   * Shared by all instances and by prefetch; it holds one ad per cache key, and a later put
   * replaces the earlier entry.
   */
  private static Map<String, LVDOInterstitialAd> adCache = new Hashtable<>();

  InternalInterstitialAd(Context context, final LVDOInterstitialAdListener externalListener, LVDOInterstitialAd interstitialAd) {
    Chocolate.initialize(context);
    this.interstitialAd = interstitialAd;
    this.context = context;
    // Ads loaded through this listener are cached under this orientation, which loadAd updates
    // before each cache lookup.
    this.orientation = context.getResources().getConfiguration().orientation;
    listener =
        new LVDOInterstitialAdListener() {

          @Override
          public void onInterstitialDismissed(LVDOInterstitialAd ad, final String key) {
            lastRequestTime = 0;
            if (externalListener != null) {
              externalListener.onInterstitialDismissed(interstitialAd, key);
            }
            // Reuses the manager's last request when a manager exists, and otherwise builds a new
            // AdRequest from the context.
            prefetch(context, mediationManager != null?mediationManager.adRequest:new AdRequest(context), key);
          }

          @Override
          public void onInterstitialClicked(LVDOInterstitialAd ad, String key) {
            if (externalListener != null) {
              externalListener.onInterstitialClicked(interstitialAd, key);
            }
          }

          @Override
          public void onInterstitialLoaded(LVDOInterstitialAd ad, final String key) {
            // A cached ad that is still ready is kept; only a missing or stale entry is replaced.
            // The caller's listener always receives the wrapper passed to the constructor, not the
            // ad object reported by the mediation layer.
            LVDOInterstitialAd alreadyCachedAd = getCachedAd(key, InternalInterstitialAd.this.orientation);
            if (alreadyCachedAd == null || !alreadyCachedAd.isReady()) {
              cacheAd(ad, key, InternalInterstitialAd.this.orientation);
            }
            if (externalListener != null) {
              externalListener.onInterstitialLoaded(interstitialAd, key);
            }
          }

          @Override
          public void onInterstitialShown(LVDOInterstitialAd ad, String key) {
            if (externalListener != null) {
              externalListener.onInterstitialShown(interstitialAd, key);
            }
          }

          @Override
          public void onInterstitialFailed(LVDOInterstitialAd ad, final String key, int reason) {
            // A throttled load (5) keeps the throttle, and neither it nor a load refused for
            // consent (12) starts a prefetch.
            boolean refused = reason == 5 || reason == 12;
            if (!refused) {
              lastRequestTime = 0;
            }
            if (externalListener != null) {
              externalListener.onInterstitialFailed(interstitialAd, key, reason);
            }
            if (!refused) {
              prefetch(context, mediationManager != null?mediationManager.adRequest:new AdRequest(context), key);
            }
          }
        };
  }

  /**
   * Runs on the UI thread and clears the manager only when no ready ad is held, so an ad that is
   * loaded but not yet shown survives for a later show.
   */
  @Override
  public void destroyView() {
    LVDOAdUtil.runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            if (!isReady() && mediationManager != null) {
              try {
                mediationManager.clear();
              } catch (Exception e) {
                ChocolateLogger.e(TAG, "mediationManager.clear() failed ", e);
              }
              mediationManager = null;
            }
          }
        });
  }
  
  /**
   * Sets the expiry 60 minutes from now: a refresh at time T gives T + 3,600,000 ms.
   */
  void refreshExpiry() {
    expiryTime = TimeUnit.MINUTES.toMillis(60) + System.currentTimeMillis();
  }

  @Override
  public String getWinningPartnerName() {
    return mediationManager != null ? mediationManager.getWinnerName() : "";
  }

  /**
   * Ready only when the winning mediator says it is ready, the ad has not expired, a winner name
   * exists and the ad has not been shown. Any exception counts as not ready.
   */
  @Override
  public boolean isReady() {
    try {
      return mediationManager != null
          && mediationManager.winner != null
          && mediationManager.winner.isAdReadyToShow()
          && !isExpired()
          && !TextUtils.isEmpty(getWinningPartnerName())
          && !shown;
    } catch (Exception e) {
      ChocolateLogger.e(TAG, "isReady() failed: " + e);
      return false;
    }
  }

  /**
   * A second call after a successful show fails with reason 7. An expired ad is expired on the
   * manager and fails with 11. A missing winner, or a showAd that throws, fails with 3. shown is
   * set before showAd and rolled back if showAd throws, so a failed attempt can be retried.
   */
  public void show() {
    if (shown) {
      if (listener != null) {
        listener.onInterstitialFailed(interstitialAd, lastRequestKey, 7);
      }
      return;
    }
    if (!TextUtils.isEmpty(getWinningPartnerName())) {
      if (isExpired()) {
        mediationManager.expireAd();
        if (listener != null) {
          listener.onInterstitialFailed(interstitialAd, lastRequestKey, 11);
        }
        return;
      }
      try {
        shown = true;
        mediationManager.showAd();
        return;
      } catch (Exception e) {
        shown = false;
        ChocolateLogger.e(TAG, "show() interstitial failed", e);
      }
    }
    ChocolateLogger.e(TAG, "Could not show interstitial ad.  winning partner -> " + getWinningPartnerName());
    if (listener != null) {
      listener.onInterstitialFailed(interstitialAd, lastRequestKey, 3);
    }
  }

  /**
   * Within two seconds of the last request on any instance, the load fails at once with reason 5
   * and the timestamp stays unchanged. For example, loads at 0 ms and 1500 ms: the second fails,
   * and a third at 2100 ms goes ahead. Otherwise the time is stamped, and the method re-announces
   * an ad that is already ready, then tries the cache, then starts a new mediation request.
   */
  private void loadAd(final AdRequest adRequest, final String key) {
    if (System.currentTimeMillis() - lastRequestTime > 2000L) {
      lastRequestTime = System.currentTimeMillis();
      if (isReady()) {
        if (listener != null) {
          LVDOAdUtil.fireTrackEvent(mediationManager.winner, LVDOConstants.LVDOAdStatus.RECYCLED.getValue());
          listener.onInterstitialLoaded(interstitialAd, key);
        }
        return;
      }
      orientation = context.getResources().getConfiguration().orientation;
      // check in the cache
      LVDOInterstitialAd cachedAd = getCachedAd(key, orientation);
      // A null adRequest allows any partner; otherwise the cached winner must be on the request's
      // allowed partner list.
      if (cachedAd != null && cachedAd.isReady() && listener != null) {
        ChocolateLogger.i(TAG, "loadAd. found cached ad: " + cachedAd.getWinningPartnerName() + " key: interstitial/" + key);

        // check the partner list
        if (adRequest == null || adRequest.isPartnerAllowed(cachedAd.getWinningPartnerName())) {
          this.mediationManager = cachedAd.getMediationManager();
          this.mediationManager.setListener(listener);
          lastRequestKey = key;
          expiryTime = cachedAd.getExpiryTime();
          shown = false;
          // The entry leaves the cache because this instance now owns its manager. The expiry is
          // copied from the cached ad, so the time already spent in the cache still counts.
          removeCachedAd(key, orientation);
          Mediator mediator = mediationManager.winner;
          // Points the mediator at this instance's context in place of the one it was prefetched
          // with.
          mediator.mContext = context;
          if (!prefetching) {
            LVDOAdUtil.fireTrackEvent(mediator, LVDOConstants.LVDOAdStatus.RECYCLED.getValue());
          }
          listener.onInterstitialLoaded(interstitialAd, key);
          return;
        }
      }
      // Resets the per-load state before a new manager replaces the old one; an expiry of 0 leaves
      // the ad unexpired until expiryTime is set.
      lastRequestKey = key;
      prefetching = false;
      shown = false;
      expiryTime = 0;
      mediationManager = new InterstitialMediationManager(context, interstitialAd);
      mediationManager.requestAd(context, adRequest, key, listener);
    } else {
      if (listener != null) {
        listener.onInterstitialFailed(interstitialAd, key, 5);
      }
    }
  }

  private boolean isExpired() {
    return expiryTime != 0 && System.currentTimeMillis() > expiryTime;
  }

  void pauseMediation() {
    if (mediationManager != null) {
      try {
        mediationManager.pause();
      } catch (Exception e) {
        ChocolateLogger.e(TAG, "pause() failed", e);
      }
    }
  }

  void resumeMediation() {
    if (mediationManager != null) {
      try {
        mediationManager.resume();
      } catch (Exception e) {
        ChocolateLogger.e(TAG, "resume() failed", e);
      }
    }
  }

  private static LVDOInterstitialAd getCachedAd(String key, int orientation) {
    return adCache.get(buildCacheKey(key, orientation));
  }

  private static void removeCachedAd(String key, int orientation) {
    adCache.remove(buildCacheKey(key, orientation));
  }

  /**
   * Only status 0 goes on to loadAd; any other status fails the load with reason 12 and passes the
   * status to trackGdpr.
   */
  void requestGdprAndLoad(final AdRequest adRequest, final String key) {
    GDPRUtil.checkGdprStatus(context, new GDPRUtil.GDPRStatusListener() {
      @Override
      public void onGDPRStatus(int statusCode) {
        if (statusCode == 0) {
          loadAd(adRequest, key);
        } else {
          if (listener != null) {
            listener.onInterstitialFailed(interstitialAd, key, 12);
          }
          TrackingHelper.trackGdpr(context, statusCode);
        }
      }
    });
  }

  /**
   * Works without any instance: on the UI thread it stops early if the cache already holds a ready
   * ad from a partner the request allows. Otherwise it builds a standalone LVDOInterstitialAd
   * whose successful load is stored in the cache. A null request never counts as allowing the
   * partner, so it always fetches again. The orientation is read once when the task runs, and the
   * result is cached under it even if the device rotates before the ad loads.
   */
  static void prefetch(final Context context, final AdRequest request, final String key) {
    // Set before the task is posted, so any loadAd that hits the cache in the meantime skips its
    // RECYCLED event.
    prefetching = true;
    LVDOAdUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ChocolateLogger.d(TAG, "interstitial prefetch...");
        final int orientation = context.getResources().getConfiguration().orientation;
        LVDOInterstitialAd ad = getCachedAd(key, orientation);
        if (ad != null && ad.isReady()) {
          if (request != null && request.isPartnerAllowed(ad.getWinningPartnerName())) {
            ChocolateLogger.d(TAG, "prefetch. interstitial ad already in cache: " + ad.getWinningPartnerName() + " key: interstitial/" + key);
            return;
          }
          ChocolateLogger.d(TAG, "prefetch. " + ad.getWinningPartnerName() + " in cache, but not qualified in partner list");
        }

        LVDOInterstitialAdListenerImpl listener = new LVDOInterstitialAdListenerImpl() {
          @Override
          public void onInterstitialLoaded(LVDOInterstitialAd ad, String key) {
            ChocolateLogger.i(TAG, "prefetch. success: " + ad.getWinningPartnerName() + " key: interstitial/" + key + "/" + context.getResources().getConfiguration().orientation);
            cacheAd(ad, key, orientation);
          }
        };

        LVDOInterstitialAd ia = new LVDOInterstitialAd(context, null);
        ia.setMediationManager(new InterstitialMediationManager(context, ia));
        ia.getMediationManager().setPrefetching(true);
        ia.getMediationManager().requestAd(context, request, key, listener);
      }
    });
  }

  void setMediationManager(InterstitialMediationManager mediationManager) {
    this.mediationManager = mediationManager;
  }

  long getExpiryTime() {
    return expiryTime;
  }

  InterstitialMediationManager getMediationManager() {
    return mediationManager;
  }

  private static void cacheAd(LVDOInterstitialAd ad, String key, int orientation) {
    adCache.put(buildCacheKey(key, orientation), ad);
  }

  /**
   * Key "home" gives "interstitial/home", or "interstitial/home/1" when ElvizaInternal.a is true
   * and the orientation is 1 (portrait).
   */
  private static String buildCacheKey(String key, int orientation) {
    StringBuilder cacheKey = new StringBuilder("interstitial/" + key);
    if (ElvizaInternal.a) {
      cacheKey.append('/').append(orientation);
    }
    return cacheKey.toString();
  }
}
