/*
 * Runs the SDK's one-time setup outside an Activity. It stores the app id, downloads an init
 * config for that id, parses the config into partners grouped by network type, and initializes one
 * mediator per group. A single eager instance holds the shared state: the init state, the retry
 * count, the start time of the current attempt, the caller's callback and the parsed partner map.
 * init drives the flow and calls fetchInitConfig, which calls initMediators; each step ends by
 * setting the state and reporting to the stored callback. Calls made while a request is in
 * progress are ignored, and I/O failures are retried by init calling itself.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ChocolateInternalNonActivity {
    private static final String logTag = "ChocolateInternalNonActivity";
    private static final String initTimestampKey = "com.vdopia.ads.lw.INIT_TIMESTAMP_NON_ACTIVITY";
    /**
     * Upper bound for a whole config fetch, measured from the start of the attempt; a fetch that
     * returns after 7000 ms is treated as failed even if it succeeded.
     */
    private static final long timeoutMillis = 7000;
    /**
     * Counts I/O failures in the current init sequence; it is reset to 0 on a successful fetch and
     * when init gives up.
     */
    private int retryCount;
    private enum InitState {
        not_initialized,
        initializing,
        initialized,
        failed
    }
    private InitState state = InitState.not_initialized;
    private long startTimeMillis;
    private InitCallback callback;
    /**
     * Replaced wholesale by the parsed config, and getPartners hands out this live map, so a
     * caller holding the old reference keeps seeing the old map.
     */
    private Map<String, List<Partner>> partners = new HashMap<>(60);
    private static ChocolateInternalNonActivity instance = new ChocolateInternalNonActivity();
    private ChocolateInternalNonActivity() { }

    static ChocolateInternalNonActivity getInstance() {
        return instance;
    }

    Map<String, List<Partner>> getPartners() {
        return partners;
    }

    boolean isInitialized() {
        return state == InitState.initialized;
    }

    boolean isInitializing() {
        return state == InitState.initializing;
    }

    /**
     * A null initCallback keeps any callback stored earlier, so a retry or a later call without
     * one still reports to it.
     */
    void init(final Context context, final String appId, final InitCallback initCallback) {
        if (!TextUtils.isEmpty(appId)) {
            LVDOAdUtil.saveApiKey(context, appId);
        }

        ChocolateLogger.d(logTag, "init()");
        if (initCallback != null) {
            callback = initCallback;
        }

        // give up after two failed config requests
        if (retryCount >= 2) {
            // Trace: the first IOException sets retryCount to 1 and recurses, the second sets it
            // to 2 and recurses, and this branch then resets it to 0, marks the state failed and
            // calls onError once.
            retryCount = 0;
            state = InitState.failed;
            if (callback != null) {
                callback.onError("init failed. please try again.");
            }
            return;
        }

        if (state == InitState.initializing) {
            ChocolateLogger.w(logTag, "init alreadying initializing: " + appId);
            return;
        }

        // The start time is taken per attempt, so each retry gets its own 7000 ms window.
        startTimeMillis = System.currentTimeMillis();
        state = InitState.initializing;

        try {
            ChocolateLogger.d(logTag, "getInitConfig() retryCount: " + retryCount);
            fetchInitConfig(context, appId);
        } catch (IOException ioe) {
            retryCount++;
            // Leaving the initializing state before recursing is required, otherwise the
            // already-initializing check would swallow the retry.
            state = InitState.not_initialized;
            init(context, appId, callback);
        } catch (Exception e) {
            ChocolateLogger.e(logTag, "Chocolate.init() failed", e);
            state = InitState.failed;
            // Only this path posts onError through LVDOAdUtil.runOnUiThread; the other callbacks
            // run on the thread that called init. This path also uses the argument rather than the
            // stored callback.
            LVDOAdUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (initCallback != null) {
                        initCallback.onError("init failed. please try again.");
                    }
                }
            });
        }
    }

    private void fetchInitConfig(Context context, final String appId)
            throws Exception {

        final Context mContext = context;

        final CachedHttpMessage cachedHttpMessage = new CachedHttpMessage(mContext, appId, "https://serve.example/adserver/ssp/getinitconfig/" + appId + "/4.6.0");
        String json = cachedHttpMessage.getString();

        // check that getInitConfig did not take too long
        long timeSpentMillis = System.currentTimeMillis() - startTimeMillis;
        // The check runs after getString returns, so it does not cut a slow request short; it only
        // discards the result.
        if (timeSpentMillis > timeoutMillis) {
            ChocolateLogger.e(logTag, "Chocolate.init() timed out: " + (System.currentTimeMillis() - startTimeMillis));
            state = InitState.failed;
            if (callback != null) {
                callback.onError("init failed. please try again.");
            }
            return;
        }

        // A parse exception reaches init's generic catch and ends in failed.
        partners = ChocolateInternal.parseInitConfig(context, json);
        retryCount = 0;
        initMediators(context, partners);
    }

    private void initMediators(Context context, Map<String, List<Partner>>partners) {
        // Empty config still counts as initialized and calls onSuccess, but no timestamp is
        // stored.
        if (partners.size() == 0) {
            ChocolateLogger.w(logTag, "No partners to initialize, but that's ok.");
            state = InitState.initialized;
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }
        for (String adNetworkType : partners.keySet()) {
            List<Partner> lvdoPartners = partners.get(adNetworkType);
            if (lvdoPartners == null || lvdoPartners.size() <= 0) {
                continue;
            }
            // The first partner of each group picks the mediator type, while the whole group is
            // handed to that mediator's init.
            Partner lvdoPartner = lvdoPartners.get(0);
            Mediator med = MediationPartnerFactoryUtil.createMediator(lvdoPartner, context);
            if (med != null) {
                try {
                    // A failing mediator is only logged; the loop continues and the SDK still ends
                    // up initialized.
                    med.init(context, lvdoPartners);
                } catch (Throwable t) {
                    ChocolateLogger.e(logTag, "mediator.init failed: " + MediatorUtils.getPartnerName(med), t);
                }
            }
        }
        markSuccessTimestamp(context);
        state = InitState.initialized;
        if (callback != null) {
            callback.onSuccess();
        }
    }

    private void markSuccessTimestamp(Context context) {
        try {
            // apply writes in the background; any exception here is logged and does not affect the
            // initialized state set afterwards.
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putLong(initTimestampKey, System.currentTimeMillis())
                    .apply();
        } catch (Exception e) {
            ChocolateLogger.e(logTag, "markSuccessTimestamp() failed", e);
        }
    }

}
