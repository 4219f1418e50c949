/*
 * Connects the MoPub SDK to the Mediator base class and loads and shows banner, native,
 * interstitial and rewarded ads, one partner at a time. Each load first calls
 * prepareRelatedPartners to pick the best-ranked partner. On a failure callback it sends a no-fill
 * tracker, takes the next related partner and reloads, until the list is empty and the failure
 * goes to the matching listener. Loaded banners and native ads go into Cache, and interstitials
 * into a static map, so later requests can reuse them. Rewarded loads depend on the static
 * sdkInitialized flag, which init or an on-demand SDK initialization sets.
 */
package com.elviza.android.ads.mopub;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;

import com.elviza.android.ads.AdSize;
import com.elviza.android.ads.Cache;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.ElviZaAds;
import com.elviza.android.ads.LVDOAdUtil;
import com.elviza.android.ads.Mediator;
import com.elviza.android.ads.Partner;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedAdListener;
import com.mopub.mobileads.MoPubRewardedAds;
import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.AdapterHelper;
import com.mopub.nativeads.FacebookAdRenderer;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MoPubMediator extends Mediator {

	static final String LOG_TAG = "MoPubMediator";

	/**
	 * The three prefixes are joined in this order. The gender and marital prefixes start with a
	 * comma, so age 30, gender m and marital single give "m_age:30,m_gender:m,m_marital:single".
	 */
	private static final String AGE_KEYWORD_PREFIX = "m_age:";
	private static final String GENDER_KEYWORD_PREFIX = ",m_gender:";
	private static final String MARITAL_KEYWORD_PREFIX = ",m_marital:";

	/**
	 * Static, so it is shared by every instance. It is set by init's callback only for an Activity
	 * context with type exactly "rewardvideo", or by loadRewardedAd's own initialization. Nothing
	 * here resets it.
	 */
	private static boolean sdkInitialized;

	/**
	 * Pairs a native ad with the loader that produced it, so Cache stores one object and
	 * destroyNative can release both.
	 */
	private static class Wrapper {

		MoPubNative nativeLoader;
		NativeAd nativeAd;

		Wrapper(MoPubNative loader, NativeAd ad) {
			this.nativeLoader = loader;
			this.nativeAd = ad;
		}
	}

	/**
	 * Static and shared by all mediator instances. Entries are added in onInterstitialLoaded and
	 * removed in showInterstitialAd, keyed by cacheKey.
	 */
	private static final Map<String, MoPubInterstitial> interstitialCache = new Hashtable<>();

	private MoPubView bannerView;
	private MoPubNative nativeLoader;
	private MoPubInterstitial interstitial;

	public MoPubMediator(Partner partner, Context c) {
		super(partner, c);
	}

	@Override
	protected int minSDKIntVersion() {
		return Build.VERSION_CODES.KITKAT;
	}

	@Override
	protected boolean isConcurrentRequestAllowed(String adUnitId) {
		return false;
	}

	@Override
	protected boolean isAdReadyToShow() {
		// The type is matched by substring, and getPartnerType returns "" for a missing partner or
		// type. Any other type falls back to the base class check.
		if (getPartnerType().contains("interstitial")) {
			return interstitial != null && interstitial.isReady();
		} else if (getPartnerType().contains("rewardvideo")) {
			return MoPubRewardedAds.hasRewardedAd(mPartner.getAdUnitId());
		}
		return super.isAdReadyToShow();
	}

	@Override
	protected void destroyNative() {
		if(getNativeAdObject() != null) {
			// The cast relies on loadNative always handing a Wrapper to onNativeAdLoaded, which
			// makes it the stored native ad object.
			Wrapper w = (Wrapper) getNativeAdObject();
			w.nativeAd.destroy();
			w.nativeLoader.destroy();
		}

	}

	@Override
	protected void init(final Context context, final List<Partner> partners) {
		// A null or empty list returns before anything is posted to the UI thread.
		if(partners == null || partners.size() == 0){
			return;
		}
		final Set<String> adUnitIds = new HashSet<>(16);
		LVDOAdUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < partners.size(); i++) {
					try {
						final Partner p = partners.get(i);
						// The set makes the SDK initialize once per distinct ad unit id, even when
						// several partners share one id.
						if (!adUnitIds.contains(p.getAdUnitId())) {
							adUnitIds.add(p.getAdUnitId());
							SdkConfiguration config = new SdkConfiguration.Builder(p.getAdUnitId()).withLogLevel(ElviZaAds.isTestModeEnabled() ? MoPubLog.LogLevel.DEBUG : MoPubLog.LogLevel.NONE).build();
							MoPub.initializeSdk(context, config, new SdkInitializationListener() {
								@Override
								public void onInitializationFinished() {
									ChocolateLogger.d(LOG_TAG, "onInitializationFinished: " + p.getAdUnitId());
									// Here the type must equal "rewardvideo" exactly, while
									// isAdReadyToShow matches by substring.
									if (context instanceof Activity && p.getType().equals("rewardvideo")) {
										sdkInitialized = true;
									}
								}
							});
						}
					} catch (Exception e) {
						ChocolateLogger.e(LOG_TAG, "init failed:", e);
					}
				}
			}
		});
	}

	@Override
	protected boolean isGDPRReady() {
		return true;
	}

	@Override
	protected void clear() {
		ChocolateLogger.i(LOG_TAG, "clear: " + bannerView);
		if (bannerView != null) {
			// Any Throwable from destroy is logged so clear never propagates it. Only the banner
			// view is released here.
			try {
				bannerView.destroy();
			} catch (Throwable t) {
				ChocolateLogger.e(LOG_TAG, "clear: " + t);
			}
		}
	}

	@Override
	protected void pause() {
	}

	@Override
	protected void resume() {
	}

	@Override
	protected boolean isBannerSupported() {
		// These are the only three sizes that getMoPubAdSize maps to a MoPub height.
		return mAdSize.equals(AdSize.MEDIUM_RECTANGLE_300_250) || mAdSize.equals(AdSize.BANNER_320_50) || mAdSize.equals(AdSize.LEADERBOARD_728_90);
	}

	@Override
	protected void showBannerAd() {
		// Resets the partner order and the start time before the first banner attempt.
		prepareRelatedPartners();
		loadBannerAd();
	}

	private MoPubView.MoPubAdSize getMoPubAdSize(){
		if(mAdSize.equals(AdSize.MEDIUM_RECTANGLE_300_250)){
			return MoPubView.MoPubAdSize.HEIGHT_250;
		}
		else if(mAdSize.equals(AdSize.BANNER_320_50)){
			return MoPubView.MoPubAdSize.HEIGHT_50;
		}
		else if(mAdSize.equals(AdSize.LEADERBOARD_728_90)){
			return MoPubView.MoPubAdSize.HEIGHT_90;
		}
		// Any other size falls back to the 50-pixel height.
		return MoPubView.MoPubAdSize.HEIGHT_50;
	}

	/**
	 * Tries Cache first and reuses a view only if it was created with the current context.
	 * Otherwise it builds a new view with autorefresh off, so each call yields a single load. The
	 * listener calls this method again on failure while related partners remain.
	 */
	private void loadBannerAd(){
		final MoPubView.BannerAdListener bannerAdListener = new MoPubView.BannerAdListener() {
			@Override
			public void onBannerLoaded(MoPubView banner) {
				ChocolateLogger.w(LOG_TAG, "onBannerLoaded");
				if (mBannerListener != null) {
					// The view is cached under the partner that actually filled, which may be a
					// later partner in the retry chain.
					Cache.putView(mPartner.getPartnerName(), mAdSize.toString(),mPlacement, bannerView);
					mBannerListener.onBannerAdLoaded(MoPubMediator.this, bannerView);
				}
			}

			@Override
			public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
				ChocolateLogger.w(LOG_TAG, "onBannerFailed");
				// startTime is set only in prepareRelatedPartners, so each no-fill duration counts
				// from the first attempt. With related partners [B, C], A fails and B loads; if B
				// then fails too, C loads and B's no-fill time includes A's attempt.
				if(getRelatedPartners().size() > 0){
					sendNoFillTracker(mContext, MoPubMediator.this, mPartner, (int)(System.currentTimeMillis() - startTime));
					mPartner = getRelatedPartners().removeFirst();
					ChocolateLogger.i(LOG_TAG, "banner failed; will make another attempt for " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());
					// The retry builds a new view, so the failed one is released first.
					banner.destroy();
					loadBannerAd();
				}
				else
					if (mBannerListener != null) {
						// The failure passes a null view. The message is null for NO_FILL and is
						// the numeric code as text otherwise.
						mBannerListener.onBannerAdFailed(MoPubMediator.this, null, errorCode.getIntCode(), moPubErrorToString(errorCode));
					}
			}

			@Override
			public void onBannerClicked(MoPubView banner) {
				ChocolateLogger.w(LOG_TAG, "onBannerClicked");
				if (mBannerListener != null) {
					mBannerListener.onBannerAdClicked(MoPubMediator.this, bannerView);
				}
			}

			@Override
			public void onBannerExpanded(MoPubView banner) {
				ChocolateLogger.w(LOG_TAG, "onBannerExpanded");
			}

			@Override
			public void onBannerCollapsed(MoPubView banner) {
				ChocolateLogger.w(LOG_TAG, "onBannerCollapsed");
			}
		};

		ChocolateLogger.i(LOG_TAG, "load banner ad.  adUnitId: " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());

		try {
			View v = Cache.getView(mPartner.getPartnerName(), mAdSize.toString(),mPlacement);
			if (v != null) {
				// A view bound to another context is not reused. Instead it is dropped from Cache
				// below and a new one is built.
				if ( v.getContext() != null && v.getContext().equals(mContext)) {
					ChocolateLogger.d(LOG_TAG, "BannerCache. found banner view in cache: " + v + " for key: " + mPartner.getPartnerName() + " " + mAdSize.toString());
					if (mBannerListener != null) {
						// The cached view is adopted only when a listener is present, but the
						// method returns either way without loading.
						bannerView = (MoPubView) v;
						bannerView.setBannerAdListener(bannerAdListener);
						mBannerListener.onBannerAdLoaded(this, bannerView);
					}
					return;
				} else {
					ChocolateLogger.w(LOG_TAG, "BannerCache. found banner view in cache, but different original context.  view context: " + v.getContext() + " current: " + mContext + " for: " + mPartner.getPartnerName());
					Cache.removeView(mPartner.getPartnerName(), mAdSize.toString(),mPlacement);
				}
			}
		} catch (Throwable t) {
			ChocolateLogger.e(LOG_TAG, "cached banner ad failed: " + t);
		}

		// The view is created for the current partner, which changes on each retry.
		bannerView = new MoPubView(mContext);
		bannerView.setAdUnitId(mPartner.getAdUnitId());
		bannerView.setAdSize(getMoPubAdSize());
		bannerView.setTesting(ElviZaAds.isTestModeEnabled());
		bannerView.setBannerAdListener(bannerAdListener);
		// With autorefresh disabled, the view does not load further ads by itself after this
		// request.
		bannerView.setAutorefreshEnabled(false);

		bannerView.loadAd();
	}

	@Override
	protected void loadNativeAd() {
		prepareRelatedPartners();
		loadNative();
	}

	@Override
	protected void loadInterstitialAd() {
		if (!(mContext instanceof Activity)) {
			//activity must be presented in order to load mopub interstitial
			mInterstitialListener.onInterstitialFailed(this, null, 10,null);
			return;
		}
		prepareRelatedPartners();
		loadInterstitial();
	}

	@Override
	protected void loadRewardedAd() {
		if (!(mContext instanceof Activity)) {
			//activity must be presented in order to load mopub rewarded videos
			mMediationRewardVideoListener.onRewardedVideoFailed(this, null, 10,null);
			return;
		}
		prepareRelatedPartners();
		// Rewarded loads wait for SDK initialization. loadRewardedInstances runs from the
		// completion callback, not right away.
		if (!sdkInitialized) {
			ChocolateLogger.w(LOG_TAG, "loadRewardedAd.  mopub sdk not initialized.  initializing...");
			// The configuration uses the current partner's ad unit id, chosen just above by
			// prepareRelatedPartners.
			SdkConfiguration config = new SdkConfiguration.Builder(mPartner.getAdUnitId()).withLogLevel(ElviZaAds.isTestModeEnabled() ? MoPubLog.LogLevel.DEBUG : MoPubLog.LogLevel.NONE).build();
			MoPub.initializeSdk(mContext, config, new SdkInitializationListener() {
				@Override
				public void onInitializationFinished() {
					// The flag is set before loading so later requests skip initialization.
					sdkInitialized = true;

					ChocolateLogger.i(LOG_TAG, "loadRewardedAd. onInitializationFinished: " + mPartner.getAdUnitId());
					loadRewardedInstances();
				}
			});
		} else {
			ChocolateLogger.i(LOG_TAG, "loadRewardedAd. mopub already initialized. " + mPartner.getAdUnitId());
			loadRewardedInstances();
		}
	}

	private String getPartnerType(){
		// Returns "" rather than null, so the contains checks in isAdReadyToShow simply fail.
		return mPartner != null && mPartner.getType() != null ? mPartner.getType() : "";
	}

	@Override
	protected void showInterstitialAd() {
		if (interstitial != null && interstitial.isReady()) {
			interstitial.show();
			// The entry is removed after showing so a later load cannot hand out the instance that
			// was just shown.
			interstitialCache.remove(cacheKey(mPartner.getType(), mPartner.getAdUnitId(), orientation));
		} else {
			// Error code 3 is reported when there is no ready interstitial to show.
			mInterstitialListener.onInterstitialFailed(this, interstitial, 3,null);
		}
	}

	@Override
	protected void showRewardedAd() {
		if (MoPubRewardedAds.hasRewardedAd(mPartner.getAdUnitId())) {
			MoPubRewardedAds.showRewardedAd(mPartner.getAdUnitId());
		} else {
			// Error code 11 is reported when the SDK holds no rewarded ad for the current ad unit.
			mMediationRewardVideoListener.onRewardedVideoFailed(this, null, 11, null);
		}
	}

	@Override
	protected void showPushdownAd() {
	}

	static String moPubErrorToString(MoPubErrorCode errorCode) {
		// NO_FILL becomes null, and any other code n becomes the string form of n.
		return errorCode.getIntCode() != MoPubErrorCode.NO_FILL.getIntCode() ? "" + errorCode.getIntCode() : null;
	}

	static String nativeErrorToString(NativeErrorCode errorCode) {
		// Same rule for native codes: NETWORK_NO_FILL gives null, and any other code gives its
		// number as text.
		return errorCode.getIntCode() != NativeErrorCode.NETWORK_NO_FILL.getIntCode() ? "" + errorCode.getIntCode() : null;
	}

	/**
	 * Builds "type/adUnitId", for example "interstitial/abc", with "/orientation" appended when
	 * orientation caching is enabled. If that check throws, the key is returned without the
	 * orientation.
	 */
	private String cacheKey(String adType, String adUnitId, int orientation) {
		StringBuilder builder = new StringBuilder(adType + '/' + adUnitId);
		try {
			if (ElviZaAds.isOrientationCacheEnabled()) {
				builder.append('/').append(orientation);
			}
		} catch (Throwable t) {
			ChocolateLogger.e(LOG_TAG, "fullscreenAdKey failed", t);
		}
		return builder.toString();
	}

	/**
	 * Set in loadInterstitial, and read by the listener and showInterstitialAd so all three build
	 * the same cache key.
	 */
	private int orientation;

	/**
	 * A single listener instance is attached to every interstitial this mediator creates or takes
	 * from the cache.
	 */
	private final MoPubInterstitial.InterstitialAdListener interstitialAdListener = new MoPubInterstitial.InterstitialAdListener() {

		// Used only in the dismissal log line.
		boolean isSameInterstitial(MoPubInterstitial first, MoPubInterstitial second) {
			return first != null && first.equals(second);
		}

		@Override
		public void onInterstitialLoaded(MoPubInterstitial interstitial) {
			// Also called directly by loadInterstitial on a cache hit, which stores the same
			// instance again under the same key.
			interstitialCache.put(cacheKey(mPartner.getType(), mPartner.getAdUnitId(), orientation), interstitial);
			if (mInterstitialListener != null) {
				mInterstitialListener.onInterstitialLoaded(MoPubMediator.this, interstitial);
			}
		}

		@Override
		public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
			// The failed instance is destroyed before any retry. loadInterstitial then creates a new
			// one for the next partner.
			if (interstitial != null) {
				destroyInterstitial(interstitial);
				ChocolateLogger.d(LOG_TAG, "onInterstitialFailed");
			}
			try {
				// Same partner fallback as the banner path. If the fallback throws, the failure is
				// reported with the original error code.
				if(getRelatedPartners().size() > 0){
					ChocolateLogger.i(LOG_TAG, "onInterstitialFailed() sent no-fill for " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());

					sendNoFillTracker(mContext, MoPubMediator.this, mPartner, (int)(System.currentTimeMillis() - startTime));
					mPartner = getRelatedPartners().removeFirst();
					ChocolateLogger.i(LOG_TAG, "onInterstitialFailed() make another attempt for " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());
					loadInterstitial();
				}
				else
					if (mInterstitialListener != null) {
						mInterstitialListener.onInterstitialFailed(MoPubMediator.this, null, errorCode.getIntCode(), moPubErrorToString(errorCode));
					}
			}catch (Exception e){
				ChocolateLogger.e(LOG_TAG, "", e);
				mInterstitialListener.onInterstitialFailed(MoPubMediator.this, null, errorCode.getIntCode(), moPubErrorToString(errorCode));
			}
		}

		@Override
		public void onInterstitialShown(MoPubInterstitial interstitial) {
			if (mInterstitialListener != null) {
				mInterstitialListener.onInterstitialShown(MoPubMediator.this, interstitial);
			}
		}

		@Override
		public void onInterstitialClicked(MoPubInterstitial interstitial) {
			if (mInterstitialListener != null) {
				mInterstitialListener.onInterstitialClicked(MoPubMediator.this, interstitial);
			}
		}

		@Override
		public void onInterstitialDismissed(MoPubInterstitial interstitial) {
			if (mInterstitialListener != null) {
				mInterstitialListener.onInterstitialDismissed(MoPubMediator.this, interstitial);
			}
			// The instance is destroyed after dismissal. Its cache entry was already removed when
			// it was shown.
			if (interstitial != null) {
				destroyInterstitial(interstitial);
				ChocolateLogger.d(LOG_TAG, "onInterstitialDismissed.  interstitial destroyed. same? " + isSameInterstitial(MoPubMediator.this.interstitial, interstitial) + " isReady?: " + interstitial.isReady());
			}
		}
	};

	/**
	 * Swallows any Throwable, so a failing destroy does not stop the retry or dismissal flow.
	 */
	private void destroyInterstitial(MoPubInterstitial interstitial) {
		if (interstitial != null) {
			try {
				interstitial.destroy();
			} catch (Throwable ex) {}
		}
	}


	/**
	 * Registered globally through setRewardedAdListener. The adUnitId arguments are ignored, so
	 * every callback is attributed to the current mPartner.
	 */
	private final MoPubRewardedAdListener rewardedAdListener = new MoPubRewardedAdListener() {
		@Override
		public void onRewardedAdLoadSuccess(String adUnitId) {
			ChocolateLogger.d(LOG_TAG, "onRewardedVideoLoadSuccess");
			if (mMediationRewardVideoListener != null) {
				mMediationRewardVideoListener.onRewardedVideoLoaded(MoPubMediator.this, null);
			}
		}

		@Override
		public void onRewardedAdLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
			try{
				ChocolateLogger.d(LOG_TAG, "onRewardedVideoLoadFailure " + errorCode);
				// Same partner fallback as the other formats. Final failure reports code 0, and an
				// exception here reports code 3.
				if(getRelatedPartners().size() > 0){
					ChocolateLogger.i(LOG_TAG, "onRewardedVideoLoadFailure() sent no-fill for " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());

					sendNoFillTracker(mContext, MoPubMediator.this, mPartner, (int)(System.currentTimeMillis() - startTime));
					mPartner = getRelatedPartners().removeFirst();
					ChocolateLogger.i(LOG_TAG, "onRewardedVideoLoadFailure() make another attempt for " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());

					loadRewardedInstances();
				}else
					if (mMediationRewardVideoListener != null) {
						mMediationRewardVideoListener.onRewardedVideoFailed(MoPubMediator.this, null, 0, moPubErrorToString(errorCode));
					}
			}catch (Exception e){
				ChocolateLogger.e(LOG_TAG, "", e);
				mMediationRewardVideoListener.onRewardedVideoFailed(MoPubMediator.this, null, 3, moPubErrorToString(errorCode));
			}
		}

		@Override
		public void onRewardedAdStarted(String adUnitId) {
			ChocolateLogger.d(LOG_TAG, "onRewardedVideoStarted");
			if (mMediationRewardVideoListener != null) {
				mMediationRewardVideoListener.onRewardedVideoShown(MoPubMediator.this, null);
			}
		}

		@Override
		public void onRewardedAdShowError(String adUnitId, MoPubErrorCode errorCode) {
			ChocolateLogger.d(LOG_TAG, "onRewardedVideoPlaybackError");
			if (mMediationRewardVideoListener != null) {
				// Playback errors are always reported with code 3, whatever the SDK error code is.
				mMediationRewardVideoListener.onRewardedVideoShownError(MoPubMediator.this, null, 3);
			}
		}

		@Override
		public void onRewardedAdClicked(String adUnitId) {
			ChocolateLogger.d(LOG_TAG, "onRewardedVideoClicked");
		}

		@Override
		public void onRewardedAdCompleted(Set<String> adUnitIds, MoPubReward reward) {
			ChocolateLogger.d(LOG_TAG, "onRewardedVideoCompleted");
			if (mMediationRewardVideoListener != null) {
				mMediationRewardVideoListener.onRewardedVideoCompleted(MoPubMediator.this, null);
			}
		}

		@Override
		public void onRewardedAdClosed(String adUnitId) {
			ChocolateLogger.d(LOG_TAG, "onRewardedVideoClosed");
			if (mMediationRewardVideoListener != null) {
				mMediationRewardVideoListener.onRewardedVideoDismissed(MoPubMediator.this, null);
			}
		}
	};

	private void isWon(){
	}

	private void readAge(){
		if (mLvdoAdRequest != null){
			// Age is overwritten whenever a request exists, even with a null value.
			age = mLvdoAdRequest.getAge();
		}
	}

	// Reads the targeting values used as interstitial keywords.
	private void readTargeting() {
		// This early return is what lets readGender read mLvdoAdRequest without its own null
		// check.
		if (mLvdoAdRequest == null) {
			return;
		}
		isWon();
		readAge();
		readMaritalStatus();
		readGender();
	}

	/**
	 * Per-instance targeting values used in the interstitial keywords. Gender and marital status
	 * are only overwritten by non-null values, so a previous request's value stays when a later
	 * one is null.
	 */
	private String age, gender, maritalStatus;

	private void readGender(){
		if (mLvdoAdRequest.getGender() != null){
			gender = mLvdoAdRequest.getGender();
		}

	}

	private void readMaritalStatus() {
		if (mLvdoAdRequest != null && mLvdoAdRequest.getMaritalStatus() != null) {
			maritalStatus = mLvdoAdRequest.getMaritalStatus();
		}
	}

	/**
	 * Appends a space after each keyword, so {"a", "b"} gives "a b " in set iteration order, and
	 * an empty set gives "".
	 */
	private String joinKeywords(Set<String> keywords) {
		StringBuilder sb = new StringBuilder(64);
		for (String k : keywords) {
			sb.append(k).append(' ');
		}
		return sb.toString();
	}

	/**
	 * A cached Wrapper counts only if both parts are present and the ad has not been destroyed.
	 */
	private boolean hasValidNativeAd(Wrapper ad) {
		return ad != null && ad.nativeAd != null && !ad.nativeAd.isDestroyed() && ad.nativeLoader != null;
	}

	private FacebookAdRenderer createFacebookAdRenderer() {
		// Binds the fs_mopub_fb_medium_native_ad layout's views to the ad's title, text, icon,
		// media, call to action and ad choices.
		FacebookAdRenderer.FacebookViewBinder faceBookBinder = new FacebookAdRenderer.FacebookViewBinder.Builder(R.layout.fs_mopub_fb_medium_native_ad)
				.titleId(R.id.native_title)
				.textId(R.id.native_text)
				.adIconViewId(R.id.native_icon)
				.mediaViewId(R.id.native_media_view)
				.callToActionId(R.id.native_cta)
				.adChoicesRelativeLayoutId(R.id.native_privacy_information_icon_layout)
				.build();
		return new FacebookAdRenderer(faceBookBinder);
	}

	private MoPubStaticNativeAdRenderer createStaticNativeAdRenderer() {
		// Template 0 uses the small layout and any other value the medium one. Only template 1
		// binds a main image, which matches the MAIN_IMAGE asset requested in loadNative.
		ViewBinder.Builder builder = new ViewBinder.Builder(template == 0 ? R.layout.elviza_small_native_template : R.layout.elviza_medium_native_template)
				.iconImageId(R.id.mopub_icon)
				.titleId(R.id.primary)
				.textId(R.id.body)
				.callToActionId(R.id.cta)
				.privacyInformationIconImageId(R.id.native_privacy_information_icon_image);
		if (template == 1) {
			builder.mainImageId(R.id.mopub_media);
		}
		ViewBinder viewBinder = builder.build();
		return new MoPubStaticNativeAdRenderer(viewBinder);
	}

	@Override
	protected View renderNativeAdView() {
		ChocolateLogger.i(LOG_TAG, "renderNativeAdView");
		Wrapper w = (Wrapper) getNativeAdObject();
		// Impressions are ignored, and only clicks are forwarded to nativeAdListener.
		w.nativeAd.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {

			@Override
			public void onImpression(View view) {
			}

			@Override
			public void onClick(View view) {
				if (nativeAdListener != null) {
					nativeAdListener.onNativeAdClicked(MoPubMediator.this);
				}
			}
		});
		AdapterHelper h = new AdapterHelper(mContext, 0, 2);
		// The view is built by the SDK from the wrapped ad, not inflated here.
		View v = h.getAdView(null, null, w.nativeAd, new ViewBinder.Builder(0).build());
		// The small template hides the media view if the rendered layout has one.
		if (template == 0) {
			View mediaView = v.findViewById(R.id.native_media_view);
			if (mediaView != null) {
				mediaView.setVisibility(View.GONE);
			}
		}
		return v;
	}

	// Puts the current partner back, sorts all partners and continues with the first one.
	private void prepareRelatedPartners(){
		// The only place startTime is reset, so every retry's no-fill time counts from here.
		startTime = System.currentTimeMillis();
		// The current partner is put back so it is ranked with the others. If A is current and the
		// related list is [B, C], sorting might give [B, A, C], and then B becomes mPartner with
		// [A, C] left for retries.
		getRelatedPartners().add(mPartner);
		Collections.sort(getRelatedPartners(), Mediator.partnerComparator);
		mPartner = getRelatedPartners().removeFirst();
	}

	private void loadInterstitial(){
		readTargeting();
		// Orientation is read on each attempt, so a rotation between loads changes the cache key
		// when orientation caching is on.
		orientation = mContext.getResources().getConfiguration().orientation;
		interstitial = interstitialCache.get(cacheKey(mPartner.getType(), mPartner.getAdUnitId(), orientation));

		// On a cache hit, the listener is reattached and the loaded callback fires at once without
		// a network request.
		if (interstitial != null && interstitial.isReady()) {
			interstitial.setInterstitialAdListener(interstitialAdListener);
			interstitialAdListener.onInterstitialLoaded(interstitial);
			ChocolateLogger.d(LOG_TAG, "loadInterstitialAd. found Mopub interstitial in cache. ad id:" + mPartner.getAdUnitId());
		} else {

			// A cached instance that is not ready is destroyed before a new one replaces it.
			if (interstitial != null) {
				ChocolateLogger.d(LOG_TAG, "loadInterstitialAd. destroyed old instance. ad id:" + mPartner.getAdUnitId());
				destroyInterstitial(interstitial);
			}

			// The cast relies on the Activity check in loadInterstitialAd, which runs before the
			// first attempt and before any retry.
			interstitial = new MoPubInterstitial((Activity) mContext, mPartner.getAdUnitId());
			interstitial.setInterstitialAdListener(interstitialAdListener);

			// Targeting keywords are set only when a request exists and COPPA is not enabled.
			if (mLvdoAdRequest != null && !mLvdoAdRequest.isCOPPAEnabled()) {
				ChocolateLogger.i(LOG_TAG, AGE_KEYWORD_PREFIX + age + GENDER_KEYWORD_PREFIX + gender + MARITAL_KEYWORD_PREFIX + maritalStatus);
				interstitial.setKeywords(AGE_KEYWORD_PREFIX + age + GENDER_KEYWORD_PREFIX + gender + MARITAL_KEYWORD_PREFIX + maritalStatus);
			}

			ChocolateLogger.d(LOG_TAG, "loadInterstitialAd. did not find Mopub interstitial in cache. ad id:" + mPartner.getAdUnitId());

			interstitial.setTesting(ElviZaAds.isTestModeEnabled());
			interstitial.load();
		}
	}

	private void loadNative(){
		ChocolateLogger.i(LOG_TAG, "loadNativeAd.  adUnitId: " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());

		// The cache key adds the template to the native size name, so small and medium native ads
		// are cached separately.
		Wrapper cachedNativeAd = (Wrapper) Cache.getAdObject(mPartner.getPartnerName(), AdSize.NATIVE.toString() + template, mPlacement);
		if (hasValidNativeAd(cachedNativeAd)) {
			ChocolateLogger.i(LOG_TAG, "loadNativeAd. found cached ad. template: " + template + " placement: " + mPlacement);
			// A valid cached ad is returned without a new request.
			nativeAdListener.onNativeAdLoaded(MoPubMediator.this, cachedNativeAd);
			return;
		}

		MoPubNative.MoPubNativeNetworkListener listener = new MoPubNative.MoPubNativeNetworkListener() {


			@Override
			public void onNativeFail(NativeErrorCode errorCode) {
				ChocolateLogger.i(LOG_TAG, "onNativeFail " + errorCode);
				if(getRelatedPartners().size() > 0){
					sendNoFillTracker(mContext, MoPubMediator.this, mPartner, (int)(System.currentTimeMillis() - startTime));
					mPartner = getRelatedPartners().removeFirst();
					ChocolateLogger.i(LOG_TAG, "native ad failed; will make another attempt for " + mPartner.getAdUnitId() + " ad network id: " + mPartner.getAdNetworkId());
					// The retry builds a new loader, so the failed one is released first.
					nativeLoader.destroy();
					loadNative();
				}
				else
					if (nativeAdListener != null) {
						nativeAdListener.onNativeAdFailed(MoPubMediator.this, errorCode.getIntCode(), nativeErrorToString(errorCode));
					}
			}

			@Override
			public void onNativeLoad(NativeAd nativeAd) {
				ChocolateLogger.i(LOG_TAG, "onNativeLoad");
				// Wraps the nativeLoader field, which holds the loader created for this attempt.
				Wrapper w = new Wrapper(nativeLoader, nativeAd);
				Cache.putAdObject(mPartner.getPartnerName(), AdSize.NATIVE.toString() + template, mPlacement, w);
				nativeAdListener.onNativeAdLoaded(MoPubMediator.this, w);
			}
		};

		nativeLoader = new MoPubNative(mContext, mPartner.getAdUnitId(), listener);
		EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(
				RequestParameters.NativeAdAsset.TITLE,
				RequestParameters.NativeAdAsset.TEXT,
				RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT,
				RequestParameters.NativeAdAsset.ICON_IMAGE);
		// The main image is requested only for template 1, matching the renderer binding.
		if (template == 1) {
			desiredAssets.add(RequestParameters.NativeAdAsset.MAIN_IMAGE);
		}


		RequestParameters.Builder builder = new RequestParameters.Builder().desiredAssets(desiredAssets);

		if (mLvdoAdRequest != null && mLvdoAdRequest.getKeywords() != null) {
			builder.keywords(joinKeywords(mLvdoAdRequest.getKeywords()));
		}

		// Both renderers are registered on each new loader before the request is made.
		nativeLoader.registerAdRenderer(createFacebookAdRenderer());
		nativeLoader.registerAdRenderer(createStaticNativeAdRenderer());

		nativeLoader.makeRequest(builder.build());
	}

	private void loadRewardedInstances(){
		ChocolateLogger.d(LOG_TAG, "loadRewardedInstances() number of instances: " + getRelatedPartners().size() + " adUnitId: " + mPartner.getAdUnitId());


		// The global listener is set on every call, so it points to this mediator before any load.
		MoPubRewardedAds.setRewardedAdListener(rewardedAdListener);
		// An ad the SDK already holds is reported as loaded immediately, and no fetch is started.
		if (MoPubRewardedAds.hasRewardedAd(mPartner.getAdUnitId())) {
			ChocolateLogger.d(LOG_TAG, "loadRewardedInstances.  rewarded video exists. " + mPartner.getAdUnitId());
			rewardedAdListener.onRewardedAdLoadSuccess(mPartner.getAdUnitId());
		} else {
			ChocolateLogger.d(LOG_TAG, "loadRewardedInstances.  rewarded video does not exist.  fetch from mopub: " + mPartner.getAdUnitId());
			MoPubRewardedAds.loadRewardedAd(mPartner.getAdUnitId());
		}
	}


}
