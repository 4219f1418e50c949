/*
 * Holds one ad partner's state during mediation. Subclasses implement loading, showing, pause,
 * resume and clear, and fetchAd routes to a loader based on the partner's type string. The auction
 * code stores status, response time, URL templates and listeners through package setters.
 * MediatorUtils.selectWinner sets status to WON, and isWon and isAdReadyToShow read that value.
 * The build*Url methods fill placeholder tokens in those templates from the partner and stored
 * state, so the partner, the templates and status must be set before these methods are called.
 * partnerComparator ranks Partner objects by order, then yield, then network id.
 */
package com.elviza.android.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import java.net.URLEncoder;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public abstract class Mediator {

	private static final String logTag = "Mediator";

    /**
     * Placeholder tokens are matched literally in tracking URL templates, and String.replace swaps
     * every occurrence, not only the first. These five are package-visible; the private keys below
     * appear only in the reward URL.
     */
    static final String partnerIdKey = "PARTNER_ID";
    static final String statusKey = "STATUS";
    static final String measureKey = "MEASURE";
    static final String responseTimeKey = "RESPONSE_TIME";
    static final String yieldKey = "YIELD";
    private static final String userIdKey = "USER_ID";
    private static final String nameKey = "NAME";
    private static final String amountKey = "AMOUNT";
    private static final String timestampKey = "TIMESTAMP";
    private static final String digestKey = "DIGEST";

    public Context mContext;
	/**
	 * addRelatedPartner appends here with no duplicate check, and getRelatedPartners returns this
	 * same list, so a caller's changes to it show up here.
	 */
	private LinkedList<Partner> relatedPartners = new LinkedList<>();
    public Partner mPartner;
	private View adView;
	private Object nativeAdObject;
	private int errorCode;
	/**
	 * Both auction-result builders use this template, and each calls contains on it, so
	 * setTrackingUrlTemplate must run before either of them.
	 */
	private String trackingUrlTemplate;
	private long responseTime;
    private MediaController mediaController;
	/**
	 * This flag is separate from status: isWon reads status, not this flag, and in this file only
	 * setWinnerFlag and isWinnerFlag touch it.
	 */
	private boolean winnerFlag;
	private String adMarkup;
	/**
	 * setImpressionOrClickTrackingUrl sets this and only buildImpressionUrl reads it; click
	 * tracking uses clickTrackingUrl instead.
	 */
	private String impressionTrackingUrl;
    private String clickTrackingUrl;
    private String lossTrackingUrl;
    private String rewardAdCompleteUrl;
    private boolean hasAd;
	/**
	 * Stays null until setStatus is called, and MediatorUtils.selectWinner sets WON on the chosen
	 * mediator. Both auction-result builders read it.
	 */
	private LVDOConstants.LVDOAdStatus status;
	private String auctionId;
	private String adUrl;
	protected String mAdUnitID;
	/**
	 * Chooses which no-fill threshold sendNoFillTracker applies.
	 */
	private boolean prefetch;
	protected int template;
	protected String mPlacement;
	public long startTime;
	protected AdRequest mLvdoAdRequest;
	protected AdSize mAdSize;

	protected MediationBannerListener mBannerListener;
	public MediationInterstitialListener mInterstitialListener;
	public MediationRewardVideoListener mMediationRewardVideoListener;
	protected MediationPrerollVideoListener mPrerollVideoListener;
	protected MediationNativeAdListener nativeAdListener;

	/**
	 * Orders partners with a non-zero order first, by order, then by yield, then by network id, so
	 * partners with order 0 come last, ranked only by yield and id. Example: orders 2 and 5 put the
	 * first partner first whatever the yields; orders 0 and 5 put the second first.
	 */
	protected static final Comparator<Partner> partnerComparator = new Comparator<Partner>() {
		@Override
		public int compare(Partner partnerOne, Partner partnerTwo) {
			// A partner with an order comes before one without, so the ordering stays transitive.
			if ((partnerOne.getOrder() == 0) != (partnerTwo.getOrder() == 0)) {
				return partnerOne.getOrder() == 0 ? 1 : -1;
			}
			// Use partner order only if BOTH are non-zero. Lower value is higher priority.
			if (partnerOne.getOrder() != 0 && partnerTwo.getOrder() != 0) {
				// When both orders are non-zero and equal, the comparison falls through to yield.
				if (partnerOne.getOrder() < partnerTwo.getOrder()) {
					return -1; // PartnerOne should be first
				}
				if (partnerOne.getOrder() > partnerTwo.getOrder()) {
					return 1; // PartnerTwo should be first
				}
			}
			// Otherwise sort by yield. (Higher value is higher yield.)
			if (partnerOne.getYield() > partnerTwo.getYield()) {
				return -1;
			}
			if (partnerOne.getYield() < partnerTwo.getYield()) {
				return 1;
			}
			// As a last resort, sort by id. (Higher value is higher pos.)
			if (partnerOne.getAdNetworkId() > partnerTwo.getAdNetworkId()) {
				return -1;
			}
			if (partnerOne.getAdNetworkId() < partnerTwo.getAdNetworkId()) {
				return 1;
			}
			// Returns zero only on a full tie of order, yield and network id.
			return 0;
		}
	};

	/**
	 * Only the partner and context are set here. Listeners, ad size, templates and status arrive
	 * later through setters. fetchAd and the URL builders need a non-null partner, and
	 * isBannerSupported needs setAdSize first.
	 */
	public Mediator(Partner p, Context context) {
		this.mPartner = p;
		this.mContext = context;
	}

	/**
	 * Subclasses must implement this; the other load methods default to doing nothing.
	 */
	abstract protected void loadInterstitialAd();

	protected void loadPreRollAd() {
	}

	protected void loadRewardedAd(){

	}

	/**
	 * Matches substrings of the partner type, and the first match wins, checked in the order
	 * banner, interstitial, preroll, rewardvideo, native. A type containing none of these does
	 * nothing. Banners go straight to showBannerAd. For example, Partner.setType turns "inview"
	 * into "banner", so that type lands in showBannerAd.
	 */
	void fetchAd() {
		if (mPartner.getType().contains("banner")) {
			showBannerAd();
		} else if (mPartner.getType().contains("interstitial")) {
			loadInterstitialAd();
		} else if (mPartner.getType().contains("preroll")) {
			loadPreRollAd();
		} else if (mPartner.getType().contains("rewardvideo")) {
			loadRewardedAd();
		} else if (mPartner.getType().contains("native")) {
			loadNativeAd();
		}
	}

	String getAuctionId() {
		return auctionId;
	}

	String getAdUrl() {
		return adUrl;
	}

	void setAdUnitId(String adUnitId) {
		mAdUnitID = adUnitId;
	}

	void setAuctionId(String id) {
		auctionId = id;
	}

	void setAdUrl(String url) {
		adUrl = url;
	}

	MediaController getMediaController() {
		return mediaController;
	}

	public View getAdView() {
		return adView;
	}

	public int getErrorCode() {
		return errorCode;
	}

	protected Object getNativeAdObject() {
		return nativeAdObject;
	}

	public LinkedList<Partner> getRelatedPartners() {
		return relatedPartners;
	}

	@Deprecated
	protected View getView() {
		return getAdView();
	}

	String getAdMarkup() {
		return adMarkup;
	}

	void setPlacement(String placement) {
		mPlacement = placement;
	}

	/**
	 * Here, being ready to show means having won the auction; subclasses may override this.
	 */
	protected boolean isAdReadyToShow() {
		return isWon();
	}

	/**
	 * Only a 300 by 250 size passes.
	 */
	protected boolean isBannerSupported() {
		return mAdSize.getWidth() == 300 && mAdSize.getHeight() == 250;
	}

	protected boolean isPrefetch() {
		return prefetch;
	}

	protected boolean isTestModeEnabled() {
		return Chocolate.isTestModeEnabled();
	}

	String getRewardAdCompleteUrl() {
		return rewardAdCompleteUrl;
	}

	String getClickTrackingUrl() {
		return clickTrackingUrl;
	}

	String getLossTrackingUrl() {
		return lossTrackingUrl;
	}

	boolean hasAd() {
		return hasAd;
	}

	boolean isWon() {
		return status != null && status == LVDOConstants.LVDOAdStatus.WON;
	}

	void pauseMediator() {
		pause();
	}

	void resumeMediator() {
		resume();
	}

	/**
	 * Registers with the LocalBroadcastManager instance for mContext; unregisterReceiver below
	 * looks up the same instance to remove it.
	 */
	protected void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, filter);
	}

	@Deprecated
	public void saveView(View view) {
		setAdView(view);
	}

	/**
	 * The mContext parameter shadows the field, and the parameter is what gets passed on. The
	 * threshold is 35000 when prefetching and 6000 otherwise. A response time above the threshold
	 * is reported as not available after the auction; otherwise it is reported as an empty
	 * response. For example, when not prefetching, 7000 reports AD_NOT_AVAILABLE_AFTER_AUCTION and
	 * 5000 reports RESPONSE_EMPTY.
	 */
	public void sendNoFillTracker(Context mContext, Mediator mediator, Partner partner, int responseTime) {
		if (prefetch) {
			if (responseTime > 35000) {
				TrackingHelper.trackMediatorPartner(mContext, mediator, partner, responseTime, LVDOConstants.LVDOAdStatus.AD_NOT_AVAILABLE_AFTER_AUCTION.getMeasure());
			} else {
				TrackingHelper.trackMediatorPartner(mContext, mediator, partner, responseTime, LVDOConstants.LVDOAdStatus.RESPONSE_EMPTY.getMeasure());
			}
		} else {
			if (responseTime > 6000) {
				TrackingHelper.trackMediatorPartner(mContext, mediator, partner, responseTime, LVDOConstants.LVDOAdStatus.AD_NOT_AVAILABLE_AFTER_AUCTION.getMeasure());
			} else {
				TrackingHelper.trackMediatorPartner(mContext, mediator, partner, responseTime, LVDOConstants.LVDOAdStatus.RESPONSE_EMPTY.getMeasure());
			}
		}
	}

	public void setAdSize(AdSize adSize) {
		this.mAdSize = adSize;
	}

	public void setAdView(View adView) {
		this.adView = adView;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Despite the name, this stores only the impression template that buildImpressionUrl fills.
	 */
	public void setImpressionOrClickTrackingUrl(String impressionTrackingUrl) {
		this.impressionTrackingUrl = impressionTrackingUrl;
	}

	protected void setPrefetch(boolean prefect) {
		this.prefetch = prefect;
	}

	/**
	 * Partner fields go through the MediatorUtils helpers, which give null, -1 or 0 instead of
	 * throwing when mPartner is null.
	 */
	@Override
	public String toString() {
		return "Mediator(" + MediatorUtils.getPartnerName(this) + ") " +
						" Priority: " + MediatorUtils.getPriority(this) +
						"  Yield: " + MediatorUtils.getYield(this) +
						"  Type: " + MediatorUtils.getPartnerType(this) +
						"  Response Time: " + this.getResponseTime() +
						"  hasAd ->" + this.hasAd +
                        "  isWinner -> " + this.isWon() +
                        "  AuctionId: " + this.auctionId +
						"  Status: " +
						this.status;
	}

	protected void trackNonAuctionEvent(Context context, String eventName, String extra1, String pri) {
		TrackingHelper.trackEvent(context, eventName, extra1, pri);
	}

	protected void unregisterReceiver(BroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
	}

	//------------------------------------------------------------
	// Native methods
	//------------------------------------------------------------

	void setNativeAdObject(Object nativeAdObject) {
		this.nativeAdObject = nativeAdObject;
	}

	//------------------------------------------------------------
	// Auctioning methods
	//------------------------------------------------------------

    String buildImpressionUrl(String measure) {

	    // Needs the impression template set first. Only PARTNER_ID and MEASURE are filled, and the
	    // measure comes from the caller, not from status.
	    String impressionTrackingUrlTemplate = impressionTrackingUrl;
	    String url = impressionTrackingUrlTemplate;
	    if (url.contains(partnerIdKey)) {
		    url = url.replace(partnerIdKey, mPartner.getPartnerId());
	    }
	    if (url.contains(measureKey)) {
	    	url = url.replace(measureKey, measure);
	    }
	    return url;
    }

    protected abstract void clear();

	protected void destroyNative() {
	}

	protected void fireMediatorImpressionEvent() {
    	return;
    }

	boolean isWinnerFlag() {
		return winnerFlag;
	}

	protected void init(Context context, List<Partner> partners) {
	}

	/**
	 * These are defaults for subclasses to override: not adaptive, no concurrent requests, not
	 * GDPR-ready, while the skip-button overlay at 349 stays enabled.
	 */
	protected boolean isAdaptiveBannerAd() {
		return false;
	}

	protected boolean isConcurrentRequestAllowed(String appId) {
		return false;
	}

	protected boolean isGDPRReady() {
		return false;
	}

	protected boolean isSkipButtonOverlayEnabled() {
		return true;
	}

	protected void loadNativeAd() {

	}

	/**
	 * The default minimum Android API level is Jelly Bean MR1; subclasses may override it.
	 */
	protected int minSDKIntVersion() {
		return android.os.Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	protected void nativePrefetch(Context context, List<Partner> partners) {

	}

	protected abstract void pause();

	/**
	 * By default no native view is rendered and null is returned.
	 */
	protected View renderNativeAdView() {
		return null;
	}

	protected abstract void resume();

	protected abstract void showBannerAd();

	protected abstract void showInterstitialAd();

	protected void showPreRollAd(ViewGroup container) {

	}

	protected abstract void showPushdownAd();

	protected void showRewardedAd() {
	}

	/**
	 * Fills PARTNER_ID from the partner, STATUS and MEASURE from status, RESPONSE_TIME from
	 * responseTime, and YIELD from Partner.getYield, which includes the revenue share. The log
	 * line reads status even when the template lacks those tokens, so status must be set. For
	 * example, the template "...?p=PARTNER_ID&t=RESPONSE_TIME" with partner id 7 and time 420
	 * gives "...?p=7&t=420", followed by "&pri=" with the priority and a fixed v parameter.
	 */
	String buildAuctionResultUrl() {
		String auctionUrl = trackingUrlTemplate;
		String url = auctionUrl;
		if (url.contains(partnerIdKey)) {
			url = url.replace(partnerIdKey, mPartner.getPartnerId());
		}
		// Pass the status of the ad.
		if (url.contains(statusKey)) {
			url = url.replace(statusKey, status.getStatusValue());
		}

		// Pass the measurement or reason the status is what it is
		if (url.contains(measureKey)) {
			url = url.replace(measureKey, status.getMeasure());
		}

		// pass the time taken to respond
		if (url.contains(responseTimeKey)) {
			url = url.replace(responseTimeKey, responseTime + "");
		}

		// pass the yield of the partner
		if (url.contains(yieldKey)) {
			url = url.replace(yieldKey, mPartner.getYield() + "");
		}

		ChocolateLogger.i("auc_res", getAuctionId() + "\t" + mPartner.getPartnerName() + "\t" + status.getMeasure() + "\t" + responseTime + "\t" + mPartner.getYield() + "\t" + mPartner.getPriority());
		return url + "&pri=" + mPartner.getPriority() + "&v=4.6.0";
	}

	LVDOConstants.LVDOAdStatus getStatus() {
		return status;
	}

	//------------------------------------------------------------
	// Setters & Getters
	//------------------------------------------------------------

	void setTrackingUrlTemplate(String auctionResultUrlTemplate) {
		this.trackingUrlTemplate = auctionResultUrlTemplate;
	}

    void setAdMarkup(String adMark) {
	    this.adMarkup = adMark;
    }

	long getResponseTime() {
		return responseTime;
	}

	void setRewardAdCompleteUrl(String url) {
    	this.rewardAdCompleteUrl = url;
	}

    void setClickTrackingUrl(String clickUrl) {
        this.clickTrackingUrl = clickUrl;
    }

    void setLossTrackingUrl(String lossUrl) {
        lossTrackingUrl = lossUrl;
    }

    void setHasAd(boolean hasAd) {
        this.hasAd = hasAd;
    }

	/**
	 * Works like buildAuctionResultUrl, except that MEASURE comes from mMeasure instead of status.
	 * Status is still read for the STATUS token.
	 */
	String buildAuctionResultUrlWithMeasure(String mMeasure) {
		String template = trackingUrlTemplate;
		String url = template;
		if (url.contains(partnerIdKey)) {
			url = url.replace(partnerIdKey, mPartner.getPartnerId());
		}
		// Pass the status of the ad.
		if (url.contains(statusKey)) {
			url = url.replace(statusKey, status.getStatusValue());
		}

		// Pass the measurement or reason the status is what it is
		if (url.contains(measureKey)) {
			url = url.replace(measureKey, mMeasure);
		}

		// pass the time taken to respond
		if (url.contains(responseTimeKey)) {
			url = url.replace(responseTimeKey, responseTime + "");
		}

		// pass the yield of the partner
		if (url.contains(yieldKey)) {
			url = url.replace(yieldKey, mPartner.getYield() + "");
		}

		ChocolateLogger.i("auc_res", getAuctionId() + "\t" + mPartner.getPartnerName() + "\t" + mMeasure + "\t" + responseTime + "\t" + mPartner.getYield() + "\t" + mPartner.getPriority());
		return url + "&pri=" + mPartner.getPriority() + "&v=4.6.0";
	}

	void setBannerListener(MediationBannerListener mBannerListener) {
		this.mBannerListener = mBannerListener;
	}

	void setNativeAdListener(MediationNativeAdListener nativeAdListener) {
		this.nativeAdListener = nativeAdListener;
	}

	void setInterstitialListener(MediationInterstitialListener mInterstitialListener) {
		this.mInterstitialListener = mInterstitialListener;
	}

	void setPrerollVideoListener(MediationPrerollVideoListener mVideoListener) {
		this.mPrerollVideoListener = mVideoListener;
	}

	void setRewardVideoListener(MediationRewardVideoListener rewardVideoListener) {
		this.mMediationRewardVideoListener = rewardVideoListener;
	}

	void setTemplate(int template) {
		this.template = template;
	}

	/**
	 * Casts immediately, so an argument of another type throws ClassCastException here; null is
	 * stored as null.
	 */
	void setLvdoAdRequest(Object o) {
		this.mLvdoAdRequest = (AdRequest)o;
	}


	void setStatus(LVDOConstants.LVDOAdStatus status) {
		this.status = status;
	}

	/**
	 * Fills the reward-complete template with the partner id, the URL-encoded user id, name and
	 * amount, and the current time in milliseconds. A digest is added only when the template has
	 * DIGEST and isSecure is true.
	 */
	String buildRewardAdTrackingUrl(String appKey, String userId, String name, String amount, String pemKey, boolean isSecure) {

		// A null or empty template returns an empty string and leaves the stored URL unchanged.
		if (TextUtils.isEmpty(rewardAdCompleteUrl)) {
			ChocolateLogger.w(logTag, "getRewardAdTrackingUrl failed. uuuuu. mRewardAdCompleteUrl is empty.");
			return "";
		}

		String url = rewardAdCompleteUrl;

		if (url.contains(partnerIdKey)) {
			url = url.replace(partnerIdKey, mPartner.getPartnerId());
		}
		if (url.contains(userIdKey)) {
			url = url.replace(userIdKey, encodeParam(userId));
		}
		if (url.contains(nameKey)) {
			url = url.replace(nameKey, encodeParam(name));
		}
		if (url.contains(amountKey)) {
			url = url.replace(amountKey, encodeParam(amount));
		}
		// A single timestamp feeds both the URL and the digest, so the two match.
		long timestamp = System.currentTimeMillis();
		if (url.contains(timestampKey)) {
			url = url.replace(timestampKey, timestamp + "");
		}

		String digest = "";
		// Without isSecure, a DIGEST token stays in the URL literally. The digest input uses the
		// raw, unencoded values, and StringBuilder appends any null value as "null". sha256Hex is
		// then applied twice.
		if (url.contains(digestKey) && isSecure) {
			StringBuilder sb = new StringBuilder();
			sb.append(appKey).append(pemKey).append(userId).append(amount).append(name).append(timestamp);
			ChocolateLogger.i(logTag, "getRewardAdTrackingUrl uuuuu. computing digest.");

			try {
				digest = LVDOAdUtil.sha256Hex(LVDOAdUtil.sha256Hex(sb.toString()));
			} catch (Exception e) {
				ChocolateLogger.e(logTag, "getSHA256 failed. uuuuu.", e);
			}
			// If hashing threw an exception, digest is still empty, so the token is replaced with
			// nothing.
			url = url.replace(digestKey, digest);
		}

		// The filled-in URL replaces the stored one.
		rewardAdCompleteUrl = url;
		// The stored template has been overwritten, so a later call finds no tokens left and
		// returns this same URL with the first timestamp and digest.
		return url;
	}

	/**
	 * Null or empty input gives an empty string. Otherwise the value is UTF-8 form-encoded, so "a
	 * b&c" becomes "a+b%26c". If encoding throws, the raw value is returned.
	 */
	private String encodeParam(final String param) {
		try {
			if (param == null || param.isEmpty()) {return "";}
			return URLEncoder.encode(param, "UTF-8");
		} catch (Exception e) {
			return param;
		}
	}

	void setResponseTime(long responseTime) {
		this.responseTime = responseTime;
	}

	void setMediaController(MediaController mediaController) {
        this.mediaController = mediaController;
	}

	void setWinnerFlag(boolean flag) {
		winnerFlag = flag;
	}

	void addRelatedPartner(Partner p) {
		relatedPartners.add(p);
	}

}
