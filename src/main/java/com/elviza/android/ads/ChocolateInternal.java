/*
 * Runs the SDK's one-time setup and keeps per-device ad state in the app's default shared
 * preferences. init checks the GDPR status, then initPostGdpr starts a worker thread that fetches
 * the init config, parses it into partner lists grouped by partner name, initializes one mediator
 * per name and prefetches rewarded and interstitial ads. The shared singleton holds the init
 * state, the callback, the request and the partner map, and retries after IO failures. Static
 * helpers keep a session counter, custom segment properties, A/B test values and per-unit
 * impression caps and pacing.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class ChocolateInternal {
    private static final String TAG = "ChocolateInternal";
    
    /**
     * Twelve seconds, counted from initStartTime. fetchInitConfig and getInitState both compare
     * against it.
     */
    private static final long INIT_TIMEOUT_MS = 12000;
    /**
     * Thirty minutes (1,800,000 ms). A gap longer than this between incrementSession calls counts
     * as a new session.
     */
    private static final long SESSION_TIMEOUT_MS = 1000 * 60 * 30;

    private static final String KEY_SESSION_COUNT = "com.vdopia.ads.lw.SESSION_COUNT";
    private static final String KEY_LAST_SESSION = "com.vdopia.ads.lw.LAST_SESSION";
    private static final String KEY_INIT_TIMESTAMP = "com.vdopia.ads.lw.INIT_TIMESTAMP";
    private static final String KEY_AB_TEST_PREFIX = "com.vdopia.ads.lw.AB_TEST_";
    private static final String KEY_CUSTOM_SEGMENT_PROPS = "com.vdopia.ads.lw.CUSTOM_SEGMENT_PROPS";

    static boolean enabledFlag;
    static boolean consentFlag;
    /**
     * Eager singleton. Instance methods read state both through this and through getInstance(),
     * and both refer to this same object.
     */
    private static ChocolateInternal INSTANCE = new ChocolateInternal();
    private ChocolateInternal() {}

    private long initStartTime;

    enum InitState {
        not_initialized,
        initializing,
        initialized,
        failed
    }

    /**
     * Moves from not_initialized to initializing when a fetch starts, then to initialized or
     * failed. A non-zero GDPR status or an IO retry sets it back to not_initialized.
     */
    private InitState initState = InitState.not_initialized;

    private InitCallback callback;
    private AdRequest adRequest;
    /**
     * Replaced as a whole by the parsed result in fetchInitConfig. Until then it is an empty map.
     */
    private Map<String, List<Partner>> partnerMap = new HashMap<String, List<Partner>>(60);

    /**
     * Counts IO failures of the config fetch. initPostGdpr gives up at 2, and a successful parse
     * resets it to 0.
     */
    private int retryCount;
    static String category;
    static String requester;
    static String appSiteDetail;
    static String appDomain;
    static String publisherDomain;
    static String appName;
    static String appStoreUrl;
    /**
     * Replaced in parseInitConfig only when the config reports country US and state CA. Otherwise
     * it keeps its current value.
     */
    static String usPrivacyString = "1---";

    /**
     * HOUR_MILLIS is 3,600,000 and DAY_MILLIS is 86,400,000. They are the two capping windows used
     * by shouldSkipAd and recordImpression.
     */
    private static long HOUR_MILLIS = 1000 * 60 * 60;
    private static long DAY_MILLIS = HOUR_MILLIS * 24;
    /**
     * Each suffix is appended to an ad unit id, so every unit has its own last-impression time,
     * window start and count.
     */
    private static final String LAST_TS_SUFFIX = "_last_chocolate_ts";
    private static final String START_TS_SUFFIX = "_chocolate_start_ts";
    private static final String IMPR_COUNT_SUFFIX = "_chocolate_impr_count";
    /**
     * Static, so the screen-on receiver is registered at most once per process, however many times
     * init succeeds.
     */
    private static boolean receiverRegistered;

    static ChocolateInternal getInstance() {
        return INSTANCE;
    }

    /**
     * Returns 1 when nothing is stored or reading fails, matching the first value
     * incrementSession stores.
     */
    static int getSessionCount(final Context appContext) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(appContext)
                    .getInt(KEY_SESSION_COUNT, 1);
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "incrementSession() failed", e);
            return 1;
        }
    }


    /**
     * Counts a new session only when more than 30 minutes have passed since the last counted one.
     * With nothing stored, lastSession is 0, so the first call always stores count 1 and the
     * current time. A second call ten minutes later changes nothing. Calls inside the window do
     * not move the timestamp, so the window is measured from the start of a session, not from its
     * last activity.
     */
    static void incrementSession(final Context appContext) {
        try {
            final long lastSession = PreferenceManager.getDefaultSharedPreferences(appContext)
                    .getLong(KEY_LAST_SESSION, 0);
            if (System.currentTimeMillis() - lastSession > SESSION_TIMEOUT_MS) {
                int sessionCount = PreferenceManager.getDefaultSharedPreferences(appContext)
                        .getInt(KEY_SESSION_COUNT, 0);
                PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                        .putInt(KEY_SESSION_COUNT, ++sessionCount)
                        .putLong(KEY_LAST_SESSION, System.currentTimeMillis())
                        .apply();
            }
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "incrementSession() failed", e);
        }
    }

    /**
     * Returns null when nothing is stored, the name is absent, or the stored JSON fails to parse.
     * The parse failure is logged.
     */
    static String getCustomSegmentProperty(final Context appContext, String name) {
        try {
            String json = PreferenceManager.getDefaultSharedPreferences(appContext)
                    .getString(KEY_CUSTOM_SEGMENT_PROPS, null);
            if (json == null) {
                return null;
            }
            JSONObject jso = new JSONObject(json);
            return jso.optString(name, null);
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "getCustomSegmentProperty() failed", e);
            return null;
        }
    }

    static JSONObject getAllCustomSegmentProperties(final Context appContext) {
        try {
            String json = PreferenceManager.getDefaultSharedPreferences(appContext)
                    .getString(KEY_CUSTOM_SEGMENT_PROPS, null);
            if (json == null) {
                return null;
            }
            return new JSONObject(json);
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "getAllCustomSegmentProperties() failed", e);
            return null;
        }
    }

    /**
     * Reads the stored JSON object, changes one entry and writes the whole object back with
     * apply(). An empty or null name does nothing.
     */
    static void setCustomSegmentProperty(final Context appContext, String name, String value) {
        try {
            if (TextUtils.isEmpty(name)) {
                return;
            }
            String json = PreferenceManager.getDefaultSharedPreferences(appContext)
                    .getString(KEY_CUSTOM_SEGMENT_PROPS, null);
            JSONObject jso;
            if (json != null) {
                jso = new JSONObject(json);
            } else {
                jso = new JSONObject();
            }
            // A null value for an existing name deletes it. Any other value is written through
            // put.
            if (jso.has(name) && value == null) {
                jso.remove(name);
            } else {
                jso.put(name, value);
            }
            PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                .putString(KEY_CUSTOM_SEGMENT_PROPS, jso.toString()).apply();
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "setCustomSegmentProperty() failed", e);
        }
    }

    /**
     * Writes the object back even when the name was absent. With nothing stored, this leaves an
     * empty JSON object under the key instead of no key.
     */
    static void deleteCustomSegmentProperty(final Context appContext, String name) {
        try {
            if (TextUtils.isEmpty(name)) {
                return;
            }
            String json = PreferenceManager.getDefaultSharedPreferences(appContext)
                    .getString(KEY_CUSTOM_SEGMENT_PROPS, null);
            JSONObject jso;
            if (json != null) {
                jso = new JSONObject(json);
            } else {
                jso = new JSONObject();
            }
            if (jso.has(name)) {
                jso.remove(name);
            }
            PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                    .putString(KEY_CUSTOM_SEGMENT_PROPS, jso.toString()).apply();
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "deleteCustomSegmentProperty() failed", e);
        }
    }

    /**
     * Removes the whole stored object, so the get methods return null afterwards.
     */
    static void deleteAllCustomSegmentProperties(final Context appContext) {
        try {
            PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                    .remove(KEY_CUSTOM_SEGMENT_PROPS).apply();
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "deleteAllCustomSegmentProperties() failed", e);
        }
    }

    /**
     * Each test name has its own preference key, the prefix plus the name. It returns null when
     * nothing is stored or parsing fails.
     */
    static JSONObject getABTest(final Context appContext, String name) {
        try {
            String json = PreferenceManager.getDefaultSharedPreferences(appContext)
                    .getString(KEY_AB_TEST_PREFIX + name, null);
            if (json == null) {
                return null;
            }
            return new JSONObject(json);
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "getABTest() failed", e);
            return null;
        }
    }

    /**
     * A null values object is ignored. An object whose "action" is "clear" removes the stored
     * test. Anything else replaces the stored JSON as a whole.
     */
    static void setABTest(final Context appContext, String name, JSONObject values) {
        try {
            if (values != null) {
                if (values.optString("action", "").equals("clear")) {
                    PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                            .remove(KEY_AB_TEST_PREFIX + name).apply();
                } else {
                    PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                            .putString(KEY_AB_TEST_PREFIX + name, values.toString()).apply();
                }
            }
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "setABTest() failed", e);
        }
    }

    /**
     * Written only after partners were initialized in initPartners. It is not read anywhere in
     * this class.
     */
    private void markSuccessTimestamp(final Context appContext) {
        try {
            PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                    .putLong(KEY_INIT_TIMESTAMP, System.currentTimeMillis()).apply();
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "markSuccessTimestamp() failed", e);
        }
    }

    /**
     * Counts stay until clearImpressionCap or a window reset in recordImpression.
     */
    static int getImpressionCount(final Context appContext, String name) {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getInt(name + IMPR_COUNT_SUFFIX, 0);
    }

    /**
     * Removes the count, the window start and the last-impression time together. The next
     * shouldSkipAd then blocks neither by cap nor by pacing.
     */
    static void clearImpressionCap(final Context appContext, String name) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().remove(name + IMPR_COUNT_SUFFIX)
                .remove(name + LAST_TS_SUFFIX).remove(name + START_TS_SUFFIX).apply();
    }

    /**
     * Returns null when the ad may be shown, otherwise the reason it is blocked. With capping
     * disabled, it always returns BLKED_AD_CONTROL. The cap is checked before pacing. Example:
     * with an hour interval, cap 3 and three impressions recorded 20 minutes into the window, it
     * returns BLKED_CAP. Errors are logged and give null, so a failure never blocks an ad.
     */
    static LVDOConstants.LVDOAdStatus shouldSkipAd(final Context appContext,
        String unitId, MediationResponse.CapInterval interval, int impressionCap, int pacingMinutes, boolean enableCapping) {

        if (!enableCapping) {
            return LVDOConstants.LVDOAdStatus.BLKED_AD_CONTROL;
        }

        try {
            // The cap applies only with an interval and a positive cap. Any interval other than
            // hour uses the day window. With an expired or missing window the ad is not blocked
            // here; recordImpression starts a new window.
            if (interval != null && impressionCap > 0) {
                long window = interval == MediationResponse.CapInterval.hour ? HOUR_MILLIS : DAY_MILLIS;
                long startTimestamp = PreferenceManager.getDefaultSharedPreferences(appContext).getLong(unitId + START_TS_SUFFIX, 0);
                if (startTimestamp > 0 && System.currentTimeMillis() - startTimestamp < window) {
                    int count = PreferenceManager.getDefaultSharedPreferences(appContext).getInt(unitId + IMPR_COUNT_SUFFIX, 0);
                    if (count >= impressionCap) {
                        return LVDOConstants.LVDOAdStatus.BLKED_CAP;
                    }
                }
            }

            // Pacing works even without a cap. Example: with 5 minutes pacing (300,000 ms) and the
            // last impression 4 minutes ago, it returns BLKED_PACING. With no stored time the
            // difference from 0 is huge, so nothing is blocked.
            if (pacingMinutes > 0) {
                long lastTimestamp = PreferenceManager.getDefaultSharedPreferences(appContext).getLong(unitId + LAST_TS_SUFFIX, 0);
                if (System.currentTimeMillis() - lastTimestamp < pacingMinutes * 1000 * 60L) {
                    return LVDOConstants.LVDOAdStatus.BLKED_PACING;
                }
            }
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "shouldSkipAd() failed", e);
        }
        return null;
    }

    /**
     * Must be called after each shown ad for shouldSkipAd to see it. It uses the same interval and
     * cap rules, so both methods agree on the window.
     */
    static void recordImpression(final Context appContext, String unitId,
                            MediationResponse.CapInterval interval, int impressionCap) {
        try {
            final long now = System.currentTimeMillis();
            if (interval != null && impressionCap > 0) {
                long window =interval == MediationResponse.CapInterval.hour ? HOUR_MILLIS : DAY_MILLIS;
                long startTimestamp = PreferenceManager.getDefaultSharedPreferences(appContext).getLong(unitId + START_TS_SUFFIX, 0);

                // A window starts at the first impression and runs for a fixed length, not a
                // sliding one. Example: with a day interval, an impression 25 hours after the
                // start resets the start to now and the count to 1.
                if (startTimestamp > 0) {
                    if (now - startTimestamp < window) {
                        //  within time window
                        int count = PreferenceManager.getDefaultSharedPreferences(appContext).getInt(unitId + IMPR_COUNT_SUFFIX, 0);
                        PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                            .putInt(unitId + IMPR_COUNT_SUFFIX, ++count).apply();
                    } else {
                        //  time window has expired, so reset
                        PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                            .putLong(unitId + START_TS_SUFFIX, now)
                            .putInt(unitId + IMPR_COUNT_SUFFIX, 1).apply();
                    }
                } else {
                    PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                        .putLong(unitId + START_TS_SUFFIX, now)
                        .putInt(unitId + IMPR_COUNT_SUFFIX, 1).apply();
                }
            }
            // Stored for every impression, capped or not, so pacing in shouldSkipAd always has a
            // last time to compare.
            PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                    .putLong(unitId + LAST_TS_SUFFIX, now).apply();
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "recordImpression() failed", e);
        }
    }

    /**
     * The config URL is the fixed endpoint followed by the api key and a fixed suffix. The key is
     * inserted as given, with no encoding.
     */
    static String getInitConfigUrl(String apiKey) {
        return "https://initconfig.example/adserver/ssp/getinitconfig/" + apiKey + "/4.6.0";
    }

    /**
     * Skips the GDPR check in init and passes a null callback, so the stored callback, if any,
     * receives the result. A null adRequest is replaced once by a fresh one built from the
     * context.
     */
    void initWithStoredKey(final Context context) {
        adRequest = adRequest == null ? new AdRequest(context) : adRequest;
        LVDOAdUtil.fetchApiKey(context, new LVDOAdUtil.ApiKeyCallback() {
            @Override
            public void onApiKeyNotFound() {
                ChocolateLogger.w(TAG, "onApiKeyNotFound");
            }

            @Override
            public void onFoundApiKey(String apiKey) {
                initPostGdpr(context, apiKey, adRequest, null);
            }
        });
    }

    /**
     * A null callback or adRequest keeps the one already stored. A later init with a new callback
     * replaces the old one, even if a fetch is already running.
     */
    void init(final Context context, final String apiKey, AdRequest adRequest, InitCallback callback) {
        Chocolate.setContext(context);

        ChocolateLogger.d(TAG, "init() app version code: " + LVDOAdUtil.getAppVersionCode());
        // save this callback
        if (callback != null) {
            this.callback = callback;
        }

        // save the apikey only when one is given
        if (!TextUtils.isEmpty(apiKey)) {
            LVDOAdUtil.saveApiKey(context, apiKey);
        }

        this.adRequest = adRequest != null ? adRequest : this.adRequest;

        GDPRUtil.getGDPRStatus(context, new GDPRUtil.GDPRStatusListener() {
            @Override
            public void onGDPRStatus(int gdpr) {
                // Only GDPR status 0 continues to the fetch. Any other status resets the state and
                // calls no callback, so the caller is not told.
                if (gdpr == 0) {
                    // An empty key keeps the stored one.
                    initPostGdpr(context, TextUtils.isEmpty(apiKey) ? LVDOAdUtil.loadApiKey(context) : apiKey, adRequest, callback);
                } else {
                    initState = InitState.not_initialized;
                }
            }
        });
    }

    private void initPostGdpr(final Context context, final String apiKey, final AdRequest adRequest, final InitCallback callback) {
        ChocolateLogger.d(TAG, "initPostGDPR");
        Chocolate.setContext(context);

        if (callback != null) {
            this.callback = callback;
        }

        // Saves the key again on every attempt, retries included, so the stored key matches the
        // key of the last fetch.
        LVDOAdUtil.saveApiKey(context, apiKey);
        this.adRequest = adRequest != null ? adRequest : this.adRequest;

        // Checked before the initializing guard. Two IO failures (attempt 1 sets retryCount to 1,
        // attempt 2 sets it to 2) lead here on the next call, which resets the counter for a later
        // init, marks failure and reports the error. That report runs on the worker thread of the
        // failed attempt.
        if (retryCount >= 2) {
            retryCount = 0;
            ChocolateInternal.getInstance().initState = InitState.failed;
            if (this.callback != null) {
                this.callback.onError("init failed. please try again.");
            }
            return;
        }


        // A second call while a fetch runs starts no new thread, but the callback and request it
        // passed have already been stored above.
        if (ChocolateInternal.getInstance().initState == InitState.initializing) {
            ChocolateLogger.w(TAG, "init alreadying initializing: " + apiKey);
            return;
        } else {
            ChocolateInternal.getInstance().initState = InitState.initializing;
            // Set with the state, so the timeout counts from the start of each fetch attempt,
            // retries included, and getInitState never reads an earlier attempt's time.
            initStartTime = System.currentTimeMillis();
        }

        // The fetch, parse and partner initialization all run on this new thread, so the success
        // callback in initPartners is also called off the UI thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    ChocolateLogger.d(TAG, "getInitConfig() retryCount: " + retryCount);
                    fetchInitConfig(context, apiKey);
                } catch (IOException e) {
                    retryCount++;
                    // The state must leave initializing first, or the recursive call would stop at
                    // the already-initializing guard instead of retrying.
                    ChocolateInternal.getInstance().initState = InitState.not_initialized;
                    // retry right away
                    initPostGdpr(context, apiKey, adRequest, ChocolateInternal.this.callback);
                } catch (final Throwable e) {
                    ChocolateLogger.e(TAG, "Chocolate.init() failed", e);
                    initState = InitState.failed;

                    // Non-IO failures are not retried. The error goes to the stored callback,
                    // posted to the UI thread.
                    LVDOAdUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ChocolateInternal.this.callback != null) {
                                ChocolateInternal.this.callback.onError("init failed. please try again.");
                            }
                        }
                    });
                }
            }
        }.start();
    }

    boolean isInitializing() {
        return ChocolateInternal.getInstance().initState == InitState.initializing;
    }

    boolean isInitialized() {
        return ChocolateInternal.getInstance().initState == InitState.initialized;
    }

    /**
     * A stuck initializing state becomes failed only when this is queried 12 s or more after the
     * attempt started.
     */
    InitState getInitState() {
        // When initStartTime is still 0 the difference is always large, but the state is then not
        // initializing, so it is left as it is.
        if (System.currentTimeMillis() - initStartTime > INIT_TIMEOUT_MS) {
            if (initState == InitState.initializing) {
                initState = InitState.failed;
            }
        }
        return initState;
    }

    /**
     * Returns the live map, not a copy, and it is replaced after each successful fetch.
     */
    Map<String, List<Partner>> getPartners() {
        return partnerMap;
    }

    /**
     * The timeout is checked only after the fetch returns, so a slow response is dropped rather
     * than cut off. When that happens, retryCount is left unchanged and the error goes to the
     * callback on this worker thread.
     */
    private void fetchInitConfig(final Context context, String apiKey) throws Exception {

        final String url = getInitConfigUrl(apiKey);

        CachedHttpMessage cu = new CachedHttpMessage(context, apiKey, url);
        String json  = cu.getString();

        if (System.currentTimeMillis() - initStartTime > INIT_TIMEOUT_MS) {
            ChocolateLogger.e(TAG, "Chocolate.init() timed out: " + (System.currentTimeMillis() - initStartTime));
            initState = InitState.failed;

            if (callback != null) {
                callback.onError("init failed. please try again.");
            }
            return;
        }

        // The parsed map is stored before partners are initialized, so getPartners already shows
        // it while initPartners runs.
        partnerMap = parseInitConfig(context, json);
        retryCount = 0;

        initPartners(context, partnerMap);
    }

    /**
     * Errors in the location and app-site part are logged and do not stop partner parsing. A
     * malformed top-level JSON string throws to the caller, which reports a non-IO failure. The
     * remaining top-level keys are each read as a possible partner entry.
     */
    static Map<String, List<Partner>> parseInitConfig(final Context context, String json) throws Exception {
        JSONObject j = new JSONObject(json);

        // parse state code and country code
        try {
            // Both codes are upper-cased, so "us" and "ca" also match.
            if (j.has("StateCode") && j.has("CountryCode")) {
                String countryCode = j.getString("CountryCode").toUpperCase();
                String stateCode = j.getString("StateCode").toUpperCase();
                if (countryCode.equals("US") && stateCode.equals("CA")) {
                    // read the US privacy string from shared preferences
                    LVDOAdUtil.runOnWorkerThreadDefault(new Runnable() {
                        @Override
                        public void run() {
                            ChocolateInternal.usPrivacyString = PreferenceManager.getDefaultSharedPreferences(Chocolate.getContext()).getString("IABUSPrivacy_String", "1NNN");
                        }
                    });
                }
            }

            // parse app site details
            if (j.has("AppSiteDetail")) {
                JSONObject appSiteDetail = j.getJSONObject("AppSiteDetail");
                appDomain = optStringOrNull(appSiteDetail, "AppDomain");
                appName = optStringOrNull(appSiteDetail, "AppName");
                ChocolateInternal.appSiteDetail = optStringOrNull(appSiteDetail, "AppSiteDetail");
                appStoreUrl = optStringOrNull(appSiteDetail, "AppStoreUrl");
                category = optStringOrNull(appSiteDetail, "Category");
                publisherDomain = optStringOrNull(appSiteDetail,"PublisherDomain");
                requester = optStringOrNull(appSiteDetail, "Requester");
            }
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "parseInitConfig: " + e);
        }

        // setup country filter
        CountryFilter.parse(context, j);

        Map<String, List<Partner>> partners = new HashMap<String, List<Partner>>();

        Iterator<String> keys = j.keys();
        while (keys.hasNext()) {
            try {
                String key = keys.next();
                // Top-level values that are not JSON objects, such as the country and state
                // strings, throw here and are logged and skipped by the catch below.
                JSONObject o = j.getJSONObject(key);


                // Entries with no partner_name, or named CHOCOLATE, are not added to the map.
                if (o.has("partner_name") && !o.getString("partner_name").equals(LVDOConstants.PARTNER.CHOCOLATE.toString())) {

                    //  for limited mediation, only allow the Google partners to be created
                    if (ElviZaAds.automatedTestMode == ElviZaAds.AutomatedTestMode.LIMITED_MEDIATION) {
                        if (o.getString("partner_name").equals(LVDOConstants.PARTNER.GOOGLE.toString())
                                || o.getString("partner_name").equals(LVDOConstants.PARTNER.GOOGLEADMOB.toString())) {
                            ChocolateLogger.w(TAG, "AutomatedTestMode is LIMITED_MEDIATION. KEEP: " + o.getString("partner_name"));
                        } else {
                            ChocolateLogger.w(TAG, "AutomatedTestMode is LIMITED_MEDIATION. SKIP: " + o.getString("partner_name"));
                            continue;
                        }
                    }

                    // Entries with the same partner name share one list, in the order the key
                    // iterator returns them.
                    Partner partner = PartnerUtil.createPartner(o);
                    // parse the ad_format field and get at the size and type of the ad unit
                    applyAdFormat(partner, o.getString("ad_format"));
                    if (partners.containsKey(partner.getPartnerName())) {
                        partners.get(partner.getPartnerName()).add(partner);
                    } else {
                        List<Partner> list = new ArrayList<Partner>(64);
                        list.add(partner);
                        partners.put(partner.getPartnerName(), list);
                    }
                }
            } catch (Exception e) {
                ChocolateLogger.e(TAG, "parseInitConfig: ", e);
            }
        }

        return partners;
    }

    
        /**
         * Treats a missing value, an empty string and the text "null" in any case, with
         * surrounding spaces, all as null. Example: " NULL " gives null, and "app" is returned
         * unchanged.
         */
        private static String optStringOrNull(JSONObject jso, String key) {
            if (jso == null || key == null) {
                return null;
            }
            String value = jso.optString(key, null);
            if (!TextUtils.isEmpty(value)) {
                if (value.trim().toLowerCase().equals("null")) {
                    return null;
                }
                return value;
            }
            return null;
        }

    /**
     * Expects a type and a size joined by "|", such as "banner|320x50", which gives type "banner"
     * and width 320 by height 50. A format with no "|" throws at parts[1], and the caller's
     * per-entry catch then drops that partner.
     */
    private static void applyAdFormat(Partner partner, String adFormat) {
        String[] parts = adFormat.split("\\|");
        partner.setType(parts[0].trim());
        String[] sizeParts = parts[1].split("x");
        // A size with no "x" or with a zero side, such as "0x0", leaves the implied size unset.
        if (sizeParts.length > 1) {
            int width = Integer.parseInt(sizeParts[0]);
            int height = Integer.parseInt(sizeParts[1]);
            if (width != 0 && height != 0) {

                // 320x50 becomes 728x90 on a tablet
                if (width == 320 && height == 50 && LVDOAdUtil.isTablet(Chocolate.getContext())) {
                    width = 728;
                    height = 90;
                }
                partner.setImpliedSize(new AdSize(width, height));
            }
        }
        ChocolateLogger.i(TAG, "setAdUnitTypeAdSize. partnerName: " + partner.getPartnerName() + " adUnitType: "
                + partner.getType() + " Size: " + partner.getImpliedSize());
    }

    /**
     * An empty map is marked initialized, tells the callback of success and returns early, so no
     * success timestamp, screen receiver or prefetch happens in that case.
     */
    private void initPartners(final Context context, Map<String, List<Partner>> partnerMap) {
        // An empty map is valid here and is treated as a success.
        if (partnerMap.size() == 0) {
            ChocolateLogger.w(TAG, "No partners to initialize, but that's ok.");
            initState = InitState.initialized;
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }

        // initialize all partners
        for (String parnterName : partnerMap.keySet()) {
            List<Partner> partners = partnerMap.get(parnterName);
            if (partners != null && partners.size() > 0) {
                // skip partner if country not supported
                if (!CountryFilter.isSupported(context, parnterName)) {
                    ChocolateLogger.i(TAG, "init.  country not supported for: " + parnterName);
                    continue;
                }

                Mediator mediationPartner = MediationPartnerFactoryUtil.createMediator(partners.get(0), context);
                if (mediationPartner != null) {
                    // A mediator that throws is logged and skipped, so the other partners still
                    // initialize and the run still counts as a success.
                    try {
                        mediationPartner.init(context, partners);
                    } catch (Throwable e) {
                        ChocolateLogger.e(TAG, "mediator.init failed: " + MediatorUtils.getPartnerName(mediationPartner), e);
                    }
                }
            }
        }
        markSuccessTimestamp(context);
        initState = InitState.initialized;

        if (callback != null) {
            callback.onSuccess();
        }

        if (!receiverRegistered) {
            receiverRegistered = true;
            try {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_SCREEN_ON);

                // Registered on the application context, so it is not tied to the context passed
                // in.
                context.getApplicationContext().registerReceiver(new ScreenStateReceiver(), intentFilter);
            } catch (Throwable e) {
                ChocolateLogger.e(TAG, "failed to register receiver: ", e);
            }
        }

        // hasAdUnitType matches by substring, so any type containing "rewardvideo" or
        // "interstitial" counts. When both are present, the rewarded prefetch runs first.
        if (hasAdUnitType(partnerMap, "rewardvideo") &&
                hasAdUnitType(partnerMap, "interstitial")) {
            // prefetch the interstitial once the rewarded prefetch is done
            LVDORewardedAdListenerImpl listener = new LVDORewardedAdListenerImpl() {
                @Override
                void onPrefetchFinished() {
                    InternalInterstitialAd.prefetch(context, getAdRequest(context), null);
                }
            };
            InternalRewardedAd.prefetch(context, getAdRequest(context), null, listener);

        } else if (hasAdUnitType(partnerMap, "rewardvideo")) {
            LVDORewardedAdListenerImpl listener = new LVDORewardedAdListenerImpl();
            InternalRewardedAd.prefetch(context, getAdRequest(context), null, listener);

        } else if (hasAdUnitType(partnerMap, "interstitial")) {
            InternalInterstitialAd.prefetch(context, getAdRequest(context), null);
        }
    }

    /**
     * A new request built here is not stored, so each call without a stored request builds another
     * one.
     */
    private AdRequest getAdRequest(Context context) {
        return this.adRequest != null ? this.adRequest : new AdRequest(context);
    }

    /**
     * Returns true at the first partner whose type contains the text. An exception, for example a
     * partner with no type set, is logged and the method returns false.
     */
    private static boolean hasAdUnitType(Map<String, List<Partner>> partnerMap, String adUnitType) {
        try {
            for (String partnerName : partnerMap.keySet()) {
                List<Partner> partnerList = partnerMap.get(partnerName);
                if (partnerList != null) {
                    for (Partner partner : partnerList) {
                        if (partner.getType().contains(adUnitType)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "hasAdUnitType: " + e);
        }
        return false;
    }
}
