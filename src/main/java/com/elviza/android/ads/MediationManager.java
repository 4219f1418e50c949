/*
 * Runs one ad request as an auction across mediation partners. A load method stores the context,
 * size, request and placement, and requestConfig then checks GDPR status and the API key before
 * posting a config request. The network result comes back through onHandleWebServiceResult, and
 * performMediation builds one Mediator per partner name, starts a timeout timer and calls fetchAd
 * on each on the UI thread. Adapters report back through onMediatorFilled, onMediatorNoFill and
 * onAdResponse. Once every mediator has a status or the timer fires, performActionWhenDone picks a
 * winner, guarded by auctionDone so its body runs at most once, and passes the winner to the
 * subclass's loadWinner.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Implements RemoteResponseHandler so the config network job can deliver its result back to this
 * instance; subclasses supply listener wiring, winner loading, pause, resume and clear.
 */
abstract class MediationManager implements RemoteResponseHandler {
    public static final String TAG = "MediationManager";
    private static final String PHONE_SIZE = "320x480";
    private static final String TABLET_SIZE = "768x1024";
    private static final String COPPA_FALSE = "False";
    /**
     * Never assigned in this class, yet performMediation calls contains on it and it keys
     * in-progress state and A/B test lookup, so a subclass has to set it before any load call.
     */
    String adType;
    String placementId;
    /**
     * Replaced with a fresh list by each performMediation call and sorted there, so it is null
     * until the config response has been handled.
     */
    List<Mediator> mediators;
    boolean auctionFlag;
    /**
     * Written under the instance lock in performActionWhenDone; once non-null, onAdResponse no
     * longer ends the auction.
     */
    Mediator winner;
    AdSize adSize;
    AdRequest adRequest;
    private String apiKey;
    /**
     * Only loadNativeAd sets this; performMediation passes it to every mediator as its template.
     */
    int adFormat;
    int adLimit;
    MediationResponse.CapInterval capInterval;
    int bannerRefreshSeconds;
    /**
     * Set just before the timer starts; every mediator response time is measured from it.
     */
    private long requestStartTime;
    /**
     * Held weakly so the manager does not keep the Context alive; each get() may return null once
     * it is collected.
     */
    WeakReference<Context> contextRef;
    /**
     * Raises the auction timeout from 6000 to 35000 ms and is copied to each mediator, so it must
     * be set before performMediation runs.
     */
    private boolean prefetch;
    /**
     * One-shot flag: the first compareAndSet from false to true owns the auction result, and
     * nothing here sets it back to false.
     */
    private final AtomicBoolean auctionDone = new AtomicBoolean(false);
    private MediationManager.TimeoutTask timeoutTask;
    private Timer timer;

    protected abstract void setAdListener(Partner partner, Mediator mediator);

    public abstract void pause();

    protected abstract void loadWinner(Mediator mediator);

    public abstract void resume();

    protected abstract void clear();

    /**
     * init overwrites this reference on every load, so the constructor's context only matters
     * until the first load call.
     */
    MediationManager(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Reached from TimeoutTask on the timer thread or from onAdResponse once all mediators have a
     * status; the compareAndSet lets only the first caller through, so a late timeout after an
     * early finish does nothing.
     */
    private void performActionWhenDone() {
        ChocolateLogger.d(TAG, "performActionWhenDone : has fill: " + (this.winner != null) + " isTimedOut..." + (!allPartnersResponded()) + " mediators: " + (this.mediators == null ? 0 : this.mediators.size()));
        if (this.auctionDone.compareAndSet(false, true)) {
            // The auction is over either way, so the timer's thread is ended.
            this.timer.cancel();
            // A winner already set skips selection; only the response-time tracking below still
            // runs.
            if (this.winner == null) {
                if (!this.mediators.isEmpty()) {
                    Mediator mediator = null;
                    synchronized (this) {
                        mediator = MediatorUtils.selectWinner(this.mediators);
                        this.winner = mediator;
                    }
                    // If selectWinner returns null, for example when no mediator filled, the
                    // request ends as an error with code 0.
                    if (mediator != null) {
                        notifyWinner(mediator);
                    } else {
                        handleAdError(0, null);
                    }
                } else {
                    handleAdError(0, null);
                }
            }
            ChocolateLogger.d(TAG, "PerformActionOnAuctionDone FIRING FINAL TRACKING FOR : ALL");
            int i = 0;
            while (this.mediators != null && i < this.mediators.size()) {
                // A zero response time means neither onMediatorFilled nor onMediatorNoFill ran for
                // this mediator. Example: with a 6000 ms timeout, one mediator answering at 1200
                // ms keeps 1200, while a silent one is given about 6000.
                if (this.mediators.get(i).getResponseTime() == 0) {
                    this.mediators.get(i).setResponseTime(System.currentTimeMillis() - this.requestStartTime);
                }
                i++;
            }
            LVDOAdUtil.handleMediatorTimeouts(this.mediators, this.prefetch, this.adType);
        }
    }

    String getWinnerName() {
        return MediatorUtils.getPartnerName(this.winner);
    }

    boolean isPrefetch() {
        return this.prefetch;
    }

    /**
     * Only clears the partner's in-progress flag; every call in this class passes a null mediator,
     * so for those calls this base version does nothing.
     */
    protected void handleAdError(int responseCode, Mediator mediator) {
        if (mediator != null) {
            MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), this.adType, false);
        }
    }

    @Override
    public void onHandleWebServiceResult(WebServiceResult result) {
        switch (result.getRequestType()) {
            case 777:
                handleConfigResult(result);
                return;
            default:
                return;
        }
    }

    /**
     * A null adRequest is replaced with a new AdRequest for the context, so later steps always get
     * a request object to read.
     */
    private void init(Context context, AdSize adSize, AdRequest adRequest, String placementId) {
        this.contextRef = new WeakReference<>(context);
        this.adSize = adSize;
        this.placementId = placementId;
        if (adRequest != null) {
            this.adRequest = adRequest;
        } else {
            this.adRequest = new AdRequest(context);
        }
    }

    /**
     * The load entry points differ only in the AdSize they pass to init; each then starts the same
     * config flow.
     */
    void prepareAd(Context context, AdRequest adRequest, AdSize adSize, String placementId) {
        init(context, adSize, adRequest, placementId);
        requestConfig(context);
    }

    void requestDefaultAd(Context context, AdRequest adRequest, String placementId) {
        init(context, AdSize.REQUEST_DEFAULT, adRequest, placementId);
        requestConfig(context);
    }

    /**
     * Server COPPA is applied only if the request lets the server control it. Any non-empty value
     * other than "False" in any case enables it: "true" or "1" enables, while null, "" or "FALSE"
     * disables.
     */
    private void applyCoppa(MediationResponse mediationResponse) {
        String coppa = mediationResponse.getCoppa();
        ChocolateLogger.d(TAG, "Coppa from response: " + coppa);
        if (this.adRequest.isCoppaServerControlled()) {
            if (!TextUtils.isEmpty(coppa) && !coppa.equalsIgnoreCase(COPPA_FALSE)) {
                this.adRequest.setCOPPAEnabled(true);
            } else {
                this.adRequest.setCOPPAEnabled(false);
            }
        }
    }

    void loadAd(Context context, AdRequest adRequest, AdSize adSize, String placementId) {
        init(context, adSize, adRequest, placementId);
        requestConfig(context);
    }

    /**
     * The template id is stored before requestConfig, so performMediation can hand it to each
     * mediator.
     */
    void loadNativeAd(Context context, AdRequest adRequest, int templateId, String placementId) {
        init(context, AdSize.NATIVE, adRequest, placementId);
        this.adFormat = templateId;
        requestConfig(context);
    }

    void loadDefaultAd(Context context, AdRequest adRequest, String placementId) {
        init(context, AdSize.LOAD_DEFAULT, adRequest, placementId);
        requestConfig(context);
    }

    /**
     * Records the fill and its elapsed time but does not end the auction; onAdResponse decides
     * that.
     */
    void onMediatorFilled(Mediator mediator) {
        mediator.setHasAd(true);
        mediator.setResponseTime(System.currentTimeMillis() - this.requestStartTime);
        synchronized (this) {
            // A non-null status means this mediator already reported; it is logged and processing
            // continues.
            if (mediator.getStatus() != null) {
                ChocolateLogger.w(TAG, " FILL BUT MULTIPLE RESPONSE : " + mediator);
            }
            if (!this.auctionDone.get()) {
                // Before the auction ends, a fill is tracked once; a repeat fill that already has
                // AD_AVAILABLE fires nothing.
                if (mediator.getStatus() == null || mediator.getStatus() != LVDOConstants.LVDOAdStatus.AD_AVAILABLE) {
                    ChocolateLogger.d(TAG, " FIRING SI FOR : " + mediator);
                    mediator.setStatus(LVDOConstants.LVDOAdStatus.AD_AVAILABLE);
                    LVDOAdUtil.fireMediatorTrack(mediator);
                }
            } else {
                ChocolateLogger.d(TAG, " FIRING SI_TO FOR : " + mediator);
                // A fill after the auction ended is tracked separately and cannot become the
                // winner, since selection is already over.
                mediator.setStatus(LVDOConstants.LVDOAdStatus.AD_AVAILABLE_AFTER_AUCTION);
                LVDOAdUtil.fireMediatorTrack(mediator);
            }
        }
    }

    private void requestConfig(Context context) {
        // In the bypass test mode the request fails with code 16 and no GDPR check or network call
        // is made.
        if (ElviZaAds.automatedTestMode == ElviZaAds.AutomatedTestMode.BYPASS_ALL_ADS) {
            handleAdError(16, null);
        } else {
            GDPRUtil.checkGDPRStatus(context, new GDPRUtil.GDPRStatusListener() {
                @Override
                public void onGDPRStatus(int status) {
                    // Only status 0 continues to the config request; any other status ends with
                    // error 12 and reports that status to GDPR tracking.
                    if (status == 0) {
                        ChocolateInternal.incrementSession(context);
                        MediationManager.this.apiKey = LVDOAdUtil.getApiKey();
                        if (MediationManager.this.apiKey == null) {
                            // No cached key: the config request is posted only after the key
                            // arrives asynchronously, and code 8 is raised if none is found.
                            LVDOAdUtil.fetchApiKey(context, new LVDOAdUtil.ApiKeyCallback() {
                                @Override
                                public void onFoundApiKey(String apiKey) {
                                    MediationManager.this.apiKey = apiKey;
                                    new GetConfigNetworkJobThread(MediationManager.this, MediationManager.this.getConfigUrl(), MediationManager.this.buildConfigRequest(MediationManager.this.apiKey)).startNetworkJob();
                                }

                                @Override
                                public void onApiKeyNotFound() {
                                    MediationManager.this.handleAdError(8, null);
                                }
                            });
                            // Both branches return so the GDPR error lines below run only for a
                            // non-zero status.
                            return;
                        } else {
                            new GetConfigNetworkJobThread(MediationManager.this, MediationManager.this.getConfigUrl(), MediationManager.this.buildConfigRequest(MediationManager.this.apiKey)).startNetworkJob();
                            return;
                        }
                    }
                    MediationManager.this.handleAdError(12, null);
                    TrackingHelper.trackGdpr(MediationManager.this.contextRef.get(), status);
                }
            });
        }
    }

    /**
     * Optional fields are added only when present: age is parsed with parseIntSafe, gender is
     * passed as is, custom params only when non-empty, and A/B test data only when non-null.
     */
    private PostGetConfig buildConfigRequest(String str) {
        PostGetConfig postGetConfig = new PostGetConfig(str, this.adType, this.adSize, "4.6.0", this.placementId);
        if (!(this.adRequest == null || this.adRequest.getAge() == null)) {
            postGetConfig.setAge(LVDOAdUtil.parseIntSafe(this.adRequest.getAge()));
        }
        if (!(this.adRequest == null || this.adRequest.getGender() == null)) {
            postGetConfig.setGender(this.adRequest.getGender());
        }
        postGetConfig.setDeviceType(LVDOAdUtil.getDeviceType(this.contextRef.get()));
        postGetConfig.setAdIdentifier(LVDOAdUtil.getAdIdentifier(this.contextRef.get())).setConnectionType(LVDOAdUtil.getInternetConnectionType(this.contextRef.get()));
        JSONObject customParams = Chocolate.getCustomParams(this.contextRef.get());
        if (customParams != null && customParams.length() > 0) {
            postGetConfig.setCustomParams(customParams);
        }
        JSONObject abTest = ChocolateInternal.getABTest(this.contextRef.get(), this.adType);
        if (abTest != null) {
            postGetConfig.setABTest(abTest);
        }
        postGetConfig.setSessionCount(ChocolateInternal.getSessionCount(this.contextRef.get()));
        postGetConfig.setExtraParams(Chocolate.getExtraParams(this.contextRef.get()));
        return postGetConfig;
    }

    private void handleConfigResult(WebServiceResult result) {
        // A zero status code with a response object starts mediation; zero with a null object
        // fails with code 2; any other status passes the result's own error code on.
        if (result.getStatusCode() == 0) {
            MediationResponse response = (MediationResponse) result.getResponseObject();
            if (response != null) {
                performMediation(response);
            } else {
                handleAdError(2, null);
            }
        } else {
            handleAdError(result.getErrorCode(), null);
        }
    }

    /**
     * Fires the expire event for the winner only; with no winner nothing is tracked.
     */
    void expireAd() {
        if (this.winner != null) {
            LVDOAdUtil.fireImpressionOrClickTrack(this.winner, LVDOConstants.LVDOAdStatus.AD_EXPIRE_EVENT.getCode());
        }
    }

    private void performMediation(MediationResponse mediationResponse) {
        this.mediators = new ArrayList(16);
        this.auctionFlag = mediationResponse.getAuctionFlag();
        List<Partner> responsePartners = mediationResponse.getPartners();
        // May remove entries from the response's own list in place.
        List<Partner> partners = filterPartners(responsePartners);
        if (partners.size() == 0) {
            ChocolateLogger.w(TAG, "warning: no partners; returning no fill");
            handleAdError(0, null);
            return;
        }
        this.adLimit = mediationResponse.getAdLimit();
        this.capInterval = mediationResponse.getCapInterval();
        this.bannerRefreshSeconds = mediationResponse.getBannerAdRefreshSeconds();
        // A non-null status means a server-set cap or ad-control limit has been reached; the
        // request ends as no fill and that status code is tracked at once.
        LVDOConstants.LVDOAdStatus skipStatus = ChocolateInternal.shouldSkipAd(this.contextRef.get(), this.adType, mediationResponse.getCapInterval(), mediationResponse.getAdLimit(), mediationResponse.getAdControlLimit(), mediationResponse.getAdControlPeriod());
        if (skipStatus != null) {
            ChocolateLogger.w(TAG, "warning: reached ad control limits set by server; returning no fill: " + skipStatus);
            handleAdError(0, null);
            TrackingHelper.trackEventImmediate(this.contextRef.get(), mediationResponse.getAuctionId(), skipStatus.getCode(), null, null, null, null, mediationResponse.getSecret(), mediationResponse.getClickTrackingUrl());
            return;
        }
        // Groups partners by name. Example: partners A, B, A give two mediators, and the second A
        // is attached to the first as a related partner. A mediator skipped below still stays in
        // this map, so later partners with that name attach to it and are not tried on their own.
        Map<String, Mediator> hashMap = new HashMap<>(16);
        for (int i = 0; i < partners.size(); i++) {
            Partner partner = partners.get(i);
            partner.setType(this.adType);
            if (!CountryFilter.isCountrySupported(this.contextRef.get(), partner.getPartnerName())) {
                ChocolateLogger.i(TAG, "performMediation.  country not supported for: " + partner.getPartnerName());
            } else if (hashMap.containsKey(partner.getPartnerName())) {
                Mediator mediator = hashMap.get(partner.getPartnerName());
                if (mediator != null) {
                    mediator.addRelatedPartner(partner);
                }
            } else {
                Mediator created = MediationPartnerFactoryUtil.createMediator(partner, this.contextRef.get());
                if (created != null) {
                    hashMap.put(partner.getPartnerName(), created);
                }
                // A failed creation is not put in the map, so a later partner with the same name
                // tries creation again.
                if (created == null) {
                    ChocolateLogger.w(TAG, "Skipping mediation on partner: " + (partner != null ? partner.getPartnerName() : "Null") + " adapter does not exist.");
                } else {
                    // In limited mediation test mode only the GOOGLE and GOOGLEADMOB partners are
                    // kept.
                    if (ElviZaAds.automatedTestMode == ElviZaAds.AutomatedTestMode.LIMITED_MEDIATION) {
                        if (created.mPartner.getPartnerName().equals(LVDOConstants.PARTNER.GOOGLE.toString()) || created.mPartner.getPartnerName().equals(LVDOConstants.PARTNER.GOOGLEADMOB.toString())) {
                            ChocolateLogger.w(TAG, "AutomatedTestMode is LIMITED_MEDIATION.  KEEP: " + created.mPartner.getPartnerName());
                        } else {
                            ChocolateLogger.w(TAG, "AutomatedTestMode is LIMITED_MEDIATION.  SKIP: " + created.mPartner.getPartnerName());
                            continue;
                        }
                    }
                    if (Build.VERSION.SDK_INT < created.minSDKIntVersion()) {
                        ChocolateLogger.e(TAG, "Skipping mediation on partner: " + MediatorUtils.getPartnerName(created) + " min sdk not met: " + created.minSDKIntVersion() + " device: " + Build.VERSION.SDK_INT);
                    } else {
                        created.setAdSize(this.adSize);
                        // Banner ad types keep only mediators that support banners; the others are
                        // dropped without tracking.
                        if (!this.adType.contains("banner") || created.isBannerSupported()) {
                            created.setTemplate(this.adFormat);
                            created.setPlacement(this.placementId);
                            created.setPrefetch(this.prefetch);
                            created.setAdUnitId(this.apiKey);
                            created.setAuctionId(mediationResponse.getAuctionId());
                            created.setAdUrl(mediationResponse.getSecret());
                            created.setLvdoAdRequest(this.adRequest);
                            created.setClickTrackingUrl(mediationResponse.getClickTrackingUrl());
                            created.setTrackingUrlTemplate(mediationResponse.getTrackingUrlTemplate());
                            created.setImpressionOrClickTrackingUrl(mediationResponse.getImpressionOrClickTrackingUrl());
                            created.setRewardAdCompleteUrl(mediationResponse.getRewardAdCompleteUrl());
                            // If a request for this partner and ad type is already running, the
                            // mediator is rejected and tracked as CONCURRENT_REJECT unless it
                            // allows concurrency; otherwise the in-progress flag is set here.
                            if (MediationStateManager.isAdRequestInProgress(MediatorUtils.getPartnerName(created), this.adType)) {
                                if (!created.isConcurrentRequestAllowed(this.adType)) {
                                    ChocolateLogger.e(TAG, "Concurrent request of this type not allowed by this mediator: " + MediatorUtils.getPartnerName(created) + " " + this.adType);
                                    created.setStatus(LVDOConstants.LVDOAdStatus.CONCURRENT_REJECT);
                                    LVDOAdUtil.fireMediatorTrack(created);
                                    continue;
                                }
                            } else {
                                MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(created), this.adType, true);
                            }
                            // The listener is attached before the mediator joins the list, so
                            // callbacks are wired before fetchAd runs.
                            setAdListener(partner, created);
                            this.mediators.add(created);
                        }
                    }
                }
            }
        }
        if (this.mediators.isEmpty()) {
            ChocolateLogger.w("medlogs", "There are no mediation partners; no auction");
            handleAdError(0, null);
            return;
        }
        // Sorting fixes the order in which fetchAd is called and the order selectWinner receives.
        MediatorUtils.sortMediators(this.mediators);
        applyCoppa(mediationResponse);
        ChocolateLogger.d("testlogs", "Time Taken For Yield Optimization And Initialization Of Parallel Request for mediators");
        ChocolateLogger.d(TAG, "START TIMER");
        this.requestStartTime = System.currentTimeMillis();
        // 6000 ms for normal requests and 35000 ms for prefetch, counted from requestStartTime.
        long timeoutMillis = 6000;
        this.timer = new Timer();
        MediationManager.TimeoutTask task = new TimeoutTask();
        this.timeoutTask = task;
        // prefetch requests get a longer auction timeout
        if (this.prefetch) {
            timeoutMillis = 35000;
        }
        this.timer.schedule(task, timeoutMillis);
        // fetchAd runs on the UI thread. Each call is wrapped in a try, so one adapter's exception
        // does not stop the rest; a mediator that throws and never reports keeps a null status, so
        // the auction then ends only by timeout.
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChocolateLogger.d(MediationManager.TAG, "About to request to list of mediators size: " + MediationManager.this.mediators.size());
                for (int index = 0; index < MediationManager.this.mediators.size(); index++) {
                    try {
                        Mediator mediator = MediationManager.this.mediators.get(index);
                        ChocolateLogger.d(MediationManager.TAG, "Requesting to.." + mediator);
                        mediator.fetchAd();
                    } catch (Exception e) {
                        ChocolateLogger.e(MediationManager.TAG, "mediator.fetchAd() ", e);
                    }
                }
            }
        });
    }

    /**
     * Filtering happens only when the request names partners. Example: [GOOGLE] keeps only GOOGLE
     * partners, while [GOOGLE, ALL] returns the list unchanged, because ALL anywhere cancels
     * filtering.
     */
    private List<Partner> filterPartners(List<Partner> list) {
        if (!(this.adRequest == null || this.adRequest.getPartnerNames() == null || this.adRequest.getPartnerNames().size() <= 0)) {
            Set<String> hashSet = new HashSet<>();
            boolean shouldFilter = false;
            int i = 0;
            while (true) {
                if (i >= this.adRequest.getPartnerNames().size()) {
                    shouldFilter = true;
                    break;
                }
                LVDOConstants.PARTNER partner = this.adRequest.getPartnerNames().get(i);
                if (partner.toString().equals(LVDOConstants.PARTNER.ALL.toString())) {
                    break;
                } else {
                    hashSet.add(partner.toString());
                }
                i++;
            }
            if (!shouldFilter) {
                return list;
            }
            // Walks backwards so that removing by index does not shift entries that have not been
            // checked yet.
            for (int size = list.size() - 1; size >= 0; size--) {
                if (!hashSet.contains(list.get(size).getPartnerName())) {
                    list.remove(size);
                }
            }
        }
        return list;
    }

    /**
     * Attaches any native object or view first, then ends the auction early if every mediator now
     * has a status. It needs performMediation to have run, because timeoutTask and mediators are
     * set there.
     */
    void onAdResponse(Mediator mediator, Object nativeAdObject, View nativeAdView) {
        if (nativeAdObject != null) {
            mediator.setNativeAdObject(nativeAdObject);
        }
        if (nativeAdView != null) {
            mediator.setAdView(nativeAdView);
        }
        ChocolateLogger.d(TAG, "Response Received for " + MediatorUtils.getPartnerName(mediator) + " status: " + MediatorUtils.getStatus(mediator));
        synchronized (this) {
            if (this.winner == null) {
                if (!this.auctionDone.get()) {
                    if (allPartnersResponded()) {
                        // Cancelling the task stops the pending timeout; even if it had already
                        // fired, auctionDone would block a second result.
                        this.timeoutTask.cancel();
                        performActionWhenDone();
                    } else {
                        ChocolateLogger.d(TAG, "Waiting for all partners to respond...");
                    }
                }
            }
        }
    }

    /**
     * A null status means a mediator has not answered yet; an empty list counts as all responded.
     */
    private boolean allPartnersResponded() {
        for (int i = 0; i < this.mediators.size(); i++) {
            if (this.mediators.get(i).getStatus() == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * WON is tracked on the calling thread, which may be the timer thread, while loadWinner always
     * runs on the UI thread.
     */
    private void notifyWinner(final Mediator mediator) {
        if (mediator != null) {
            ChocolateLogger.d(TAG, "FIRING WIN FOR : " + mediator);
            mediator.setStatus(LVDOConstants.LVDOAdStatus.WON);
            LVDOAdUtil.fireMediatorTrack(mediator);
        }
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mediator != null) {
                    MediationManager.this.loadWinner(mediator);
                    ChocolateLogger.d(MediationManager.TAG, "Winner is : " + String.valueOf(mediator));
                    return;
                }
                MediationManager.this.handleAdError(0, null);
            }
        });
    }

    /**
     * Stores the error details and elapsed time and, like onMediatorFilled, leaves ending the
     * auction to onAdResponse.
     */
    void onMediatorNoFill(Mediator mediator, int errorCode, String adMarkup) {
        mediator.setHasAd(false);
        mediator.setErrorCode(errorCode);
        mediator.setAdMarkup(adMarkup);
        mediator.setResponseTime(System.currentTimeMillis() - this.requestStartTime);
        synchronized (this) {
            if (mediator.getStatus() != null) {
                ChocolateLogger.w(TAG, " NO FILL BUT MULTIPLE RESPONSE : " + mediator);
            }
            if (!this.auctionDone.get()) {
                // Before the auction ends, only the first report sets a status, mapped from the
                // error code by toAdStatus.
                if (mediator.getStatus() == null) {
                    ChocolateLogger.d(TAG, "FIRING UI FOR : " + mediator);
                    mediator.setStatus(LVDOAdUtil.toAdStatus(errorCode));
                    LVDOAdUtil.fireMediatorTrack(mediator);
                }
            } else if (mediator.getStatus() == null || mediator.getStatus() == LVDOConstants.LVDOAdStatus.TIMEOUT) {
                ChocolateLogger.d(TAG, " FIRING UI_TO FOR : " + mediator);
                mediator.setStatus(LVDOConstants.LVDOAdStatus.AD_NOT_AVAILABLE_AFTER_AUCTION);
                LVDOAdUtil.fireMediatorTrack(mediator);
            }
        }
    }

    /**
     * Only affects requests whose performMediation runs after this call.
     */
    void setPrefetch(boolean isTurbo) {
        this.prefetch = isTurbo;
    }

    private String getConfigUrl() {
        return "https://config.example/adserver/ssp/getconfig";
    }

    /**
     * Runs on the Timer's own thread, not the UI thread, and goes through the same one-shot check
     * as the all-responded path.
     */
    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            ChocolateLogger.d(MediationManager.TAG, "TIMEOUT OCCURRED");
            MediationManager.this.performActionWhenDone();
        }
    }
}
