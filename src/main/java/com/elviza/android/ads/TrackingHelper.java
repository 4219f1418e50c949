/*
 * Turns ad mediation results and SDK events into tracking items, stores them in the shared
 * tracking database and posts the stored batch as JSON. Each tracking method hands the database
 * write, and any HTTP post, to a Runnable on WorkQueueManager. That Runnable holds the database
 * instance's lock, so the insert, the JSON build and the delete after success happen together.
 * trackEventImmediate always posts, postMediatorTrackers posts only when no mediator has won, and
 * the other methods only store, so their items go out with the next post. A 200 response deletes
 * every stored auction; any other result keeps them for the next attempt.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TrackingHelper {

    private static final String TAG = "TrackingHelper";

    private TrackingHelper() {
    }

    /**
     * Returns true as soon as one mediator's status value equals the WON value. Mediators without
     * a status are passed over.
     */
    private static boolean hasWonMediator(List<Mediator> mediators) {
        for (int i = 0; i < mediators.size(); i++) {
            Mediator m = mediators.get(i);

            if (m.getStatus() != null && m.getStatus().getValue().equals(LVDOConstants.LVDOAdStatus.WON.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores one item per mediator. When none of them won, it posts the whole stored batch to the
     * click tracking URL of the first mediator that has one.
     */
    static void postMediatorTrackers(final Context context, final List<Mediator> mediators) {
        WorkQueueManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Locking the shared instance keeps other queued tasks from adding or deleting
                    // rows between the JSON build and the delete after success. Any failure is
                    // caught below, and the stored items wait for a later post.
                    synchronized (TrackingDb.getInstance(context)) {
                        String clickUrl = null;

                        for (int i = 0; mediators != null && i < mediators.size(); i++) {
                            Mediator mediator = mediators.get(i);
                            if (clickUrl == null) {
                                clickUrl = mediator.getClickTrackingUrl();
                            }

                            TrackingDb.AuctionItem auctionItem = createAuctionItemFromMediator(mediator);
                            TrackingDb.getInstance(context).createAuctionItem(auctionItem);
                        }

                        JSONObject json = buildRequestJson(context);
                        // Example: with three mediators where the second has status WON, nothing
                        // is posted and all three items stay stored. With none won and a URL
                        // found, every stored auction, older ones included, is sent.
                        if (!hasWonMediator(mediators) && clickUrl != null) {
                            HttpMessage httpMessage = new HttpMessage(clickUrl);
                            HttpMessage.HttpResponse result = httpMessage.post(json.toString());
                            ChocolateLogger.d(TAG, "trackEventSendImmediate: result: " + result);

                            // Only an exact 200 clears the store; any other status leaves every
                            // record for the next post.
                            if (result.statusCode == 200) {
                                TrackingDb.getInstance(context).deleteAllAuctions();
                                ChocolateLogger.i(TAG, "posted tracker (1): " + clickUrl);
                            }
                        }
                    }
                } catch (Throwable throwable) {
                    ChocolateLogger.e(TAG, "trackEventSendImmediate() failed, will re-try later.", throwable);
                }
            }
        });
    }

    /**
     * The status value becomes the measure, or null while the mediator has no status. Numbers are
     * turned into text by concatenation; for example, a yield of 1.5 becomes "1.5".
     */
    private static TrackingDb.AuctionItem createAuctionItemFromMediator(Mediator mediator) {
        // The ad markup is passed in the pfr position, so buildPfrJson wraps it as a JSON object
        // under the key pfr.
        return newFullAuctionItem(mediator.getAuctionId(), mediator.getStatus() != null ? mediator.getStatus().getValue() : null, mediator.getAdMarkup(),
                mediator.mPartner.getPartnerId(), "" + mediator.mPartner.getYield(), "" + mediator.mPartner.getPri(),
                "" + mediator.getResponseTime(), mediator.getAuctionSecret(), mediator.getClickTrackingUrl());
    }

    // Will wait for later tracking.
    static void trackMediator(final Context context, final Mediator mediator) {
        TrackingDb.AuctionItem auctionItem = createAuctionItemFromMediator(mediator);
        saveAuctionItem(context, false, auctionItem);
    }

    /**
     * Stores the same fields as createAuctionItemFromMediator, but uses the caller's measure in
     * place of the status value and leaves pfr empty.
     */
    static void trackMediatorMeasure(final Context context, final Mediator mediator, String measure) {
        saveAuctionItem(context, false, mediatorAuctionItem(mediator, measure));
    }

    /**
     * Uses the given partner's id, yield and pri and the given response time. The auction id,
     * secret and click URL still come from the mediator.
     */
    static void trackMediatorPartner(final Context context, final Mediator mediator, final Partner partner, final int responseTime, String measure) {
        TrackingDb.AuctionItem auctionItem = partnerAuctionItem(mediator, partner, responseTime, measure);
        saveAuctionItem(context, false, auctionItem);
    }

    /**
     * Stores a gdpr item under a fresh random auction id. When that item is in the batch,
     * buildRequestJson adds the advertising id and api key to the request.
     */
    static void trackGdpr(final Context context, int status) {
        saveAuctionItem(context, false, newGdprAuctionItem(status));
    }

    /**
     * This will always batch the tracking.
     *
     * @param context
     * @param partnerId
     * @param measure
     * @param pfr
     */
    static void trackEvent(final Context context, final String partnerId, final String measure, final String pfr) {
        // Each event gets its own random auctionId, so it becomes a separate auction in the next
        // request.
        TrackingDb.AuctionItem auctionItem = newAuctionItem(partnerId, measure, pfr);
        saveAuctionItem(context, false, auctionItem);
    }

    /**
     * This will send a POST off immediately.
     *
     * @param context
     * @param auctionId
     * @param measure
     * @param partnerId
     * @param yieldCpm
     * @param priCpm
     * @param responseTime
     * @param secretCode
     * @param clickUrl
     */
    static void trackEventImmediate(final Context context, final String auctionId, final String measure,
                                    final String partnerId, final String yieldCpm, final String priCpm,
                                    final String responseTime, final String secretCode, final String clickUrl) {
        // pfr is null, so no extra3 is stored. Passing true posts the whole stored batch to
        // clickUrl, not just this item.
        TrackingDb.AuctionItem auctionItem = newFullAuctionItem(auctionId, measure, null, partnerId,
                yieldCpm, priCpm, responseTime, secretCode, clickUrl);
        saveAuctionItem(context, true, auctionItem);
    }

    /**
     * Builds the auctions array from every stored auction, with one tracker object per item and
     * null or empty fields left out. When any item has a gdpr status, a hasGDPR flag is set on the
     * outer object; buildRequestJson reads that flag but does not copy it.
     */
    private static JSONObject buildAuctionsJson(Context context) throws JSONException {
        JSONObject json = new JSONObject();

        JSONArray auctionsArray = new JSONArray();

        List<TrackingDb.Auction> auctionList = TrackingDb.getInstance(context).getAllAuctions();

        for (int i = 0; i < auctionList.size(); i++) {
            TrackingDb.Auction auction = auctionList.get(i);
            JSONObject auctionObj = new JSONObject();
            auctionObj.put("id", auction.auctionId);

            // The secret comes only from the auction's first item; secrets on later items are not
            // sent.
            String secret = getFirstSecret(auction);

            if (!TextUtils.isEmpty(secret)) {
                auctionObj.put("secret", secret);
            }
            JSONArray trackersArray = new JSONArray();


            for (int j = 0; j < auction.items.size(); j++) {
                TrackingDb.AuctionItem auctionItem = auction.items.get(j);

                JSONObject ato = new JSONObject();

                if (!TextUtils.isEmpty(auctionItem.measure)) {
                    ato.put("measure", auctionItem.measure);
                }
                if (!TextUtils.isEmpty(auctionItem.timestamp)) {
                    ato.put("timestamp", auctionItem.timestamp);
                }
                if (!TextUtils.isEmpty(auctionItem.partnerId)) {
                    ato.put("partner_id", auctionItem.partnerId);
                }
                if (!TextUtils.isEmpty(auctionItem.pri)) {
                    ato.put("pri", auctionItem.pri);
                }
                if (!TextUtils.isEmpty(auctionItem.responseTime)) {
                    ato.put("response_time", auctionItem.responseTime);
                }
                if (!TextUtils.isEmpty(auctionItem.yield)) {
                    ato.put("yield", auctionItem.yield);
                }
                if (!TextUtils.isEmpty(auctionItem.gdprStatus)) {
                    // gdprStatus is stored as text and sent as a number, so "1" becomes 1. It is
                    // only written from an int, in newGdprAuctionItem.
                    ato.put("gdpr_status", Integer.valueOf(auctionItem.gdprStatus));
                    json.put("hasGDPR", true);
                }
                if (!TextUtils.isEmpty(auctionItem.pfr)) {
                    // pfr is stored as a JSON object with a pfr key by buildPfrJson, so the inner
                    // string is unwrapped here. Text that does not parse is left out of the
                    // tracker.
                    try {
                        JSONObject extra = new JSONObject(auctionItem.pfr);
                        if (extra.has("pfr")) {
                            ato.put("pfr", extra.getString("pfr"));
                        }
                    } catch (Exception ignored) {}
                }
                trackersArray.put(ato);
            }
            auctionObj.put("trackers", trackersArray);
            auctionsArray.put(auctionObj);
        }
        json.put("auctions", auctionsArray);
        return json;
    }

    /**
     * Writes the item on the work queue thread. When sendTrackingImmediately is set, it also posts
     * the full stored batch to the item's extra1 URL and clears the store after a 200. The insert
     * happens before the JSON is built, so the new item is included in the batch it triggers.
     */
    private static void saveAuctionItem(final Context context, final boolean sendTrackingImmediately, final TrackingDb.AuctionItem auctionItem) {
        WorkQueueManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (TrackingDb.getInstance(context)) {
                    TrackingDb.getInstance(context).createAuctionItem(auctionItem);

                    if (sendTrackingImmediately) {
                        try {
                            // For items built by newFullAuctionItem, extra1 holds the caller's
                            // click URL; newAuctionItem and newGdprAuctionItem put a fixed tracker
                            // address there.
                            String clickUrl = auctionItem.extra1;
                            final JSONObject json = buildRequestJson(context);

                            HttpMessage httpMessage = new HttpMessage(clickUrl);
                            HttpMessage.HttpResponse result = httpMessage.post(json.toString());
                            ChocolateLogger.d(TAG, "saveAuctionItem: result: " + result);

                            if (result.statusCode == 200) {
                                TrackingDb.getInstance(context).deleteAllAuctions();
                                ChocolateLogger.i(TAG, "posted tracker (2): " + clickUrl);
                            }
                        } catch (Throwable th) {
                            ChocolateLogger.e(TAG, "trackEventSendImmediate() failed", th);
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds a standalone event item with a random UUID as its auctionId, so it forms its own
     * auction. It is stamped with the current time, and its pfr text is wrapped by buildPfrJson.
     */
    private static TrackingDb.AuctionItem newAuctionItem(String partnerId, String measure, String pfr) {
        TrackingDb.AuctionItem auctionItem = new TrackingDb.AuctionItem();
        auctionItem.auctionId = UUID.randomUUID().toString();
        auctionItem.measure = measure;
        auctionItem.partnerId = partnerId;
        auctionItem.timestamp = LVDOAdUtil.getCurrentTimestamp();
        auctionItem.extra1 = "https://tracker.example/trk";
        auctionItem.pfr = buildPfrJson(pfr);
        return auctionItem;
    }

    /**
     * The int status is stored as text, so 1 becomes "1", and buildAuctionsJson turns it back into
     * a number.
     */
    private static TrackingDb.AuctionItem newGdprAuctionItem(int gdprStatus) {
        TrackingDb.AuctionItem auctionItem = new TrackingDb.AuctionItem();
        auctionItem.auctionId = UUID.randomUUID().toString();
        auctionItem.measure = "gdpr";
        auctionItem.timestamp = LVDOAdUtil.getCurrentTimestamp();
        auctionItem.extra1 = "https://tracker.example/trk";
        auctionItem.gdprStatus = "" + gdprStatus;
        return auctionItem;
    }

    /**
     * Fills every field except gdprStatus. clickUrl goes into extra1, where saveAuctionItem reads
     * it as the post target.
     */
    private static TrackingDb.AuctionItem newFullAuctionItem(String auctionId, String measure, String pfr, String partnerId,
                                                             String yieldCpm, String priCpm, String responseTime,
                                                             String secretCode, String clickUrl) {
        TrackingDb.AuctionItem auctionItem = new TrackingDb.AuctionItem();
        auctionItem.auctionId = auctionId;
        auctionItem.measure = measure;
        auctionItem.partnerId = partnerId;
        auctionItem.yield = yieldCpm;
        auctionItem.pri = priCpm;
        auctionItem.responseTime = responseTime;
        auctionItem.timestamp = LVDOAdUtil.getCurrentTimestamp();
        auctionItem.auctionSecret = secretCode;
        auctionItem.extra1 = clickUrl;
        auctionItem.pfr = buildPfrJson(pfr);
        return auctionItem;
    }

    /**
     * Wraps non-blank text as a one-key JSON object under "pfr", so "abc" becomes {"pfr":"abc"}.
     * For null or blank input it returns null, and no extra3 value is stored.
     */
    private static String buildPfrJson(String pfr) {
        String pfrJson = null;
        if (pfr != null && !pfr.trim().isEmpty()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("pfr", pfr);
            } catch (Exception ignored) {}
            pfrJson = jsonObject.toString();
        }
        return pfrJson;
    }

    private static TrackingDb.AuctionItem mediatorAuctionItem(Mediator mediator, String measure) {
        return newFullAuctionItem(mediator.getAuctionId(), measure, null, mediator.mPartner.getPartnerId(),
                "" + mediator.mPartner.getYield(), "" + mediator.mPartner.getPri(),
                "" + mediator.getResponseTime(), mediator.getAuctionSecret(), mediator.getClickTrackingUrl());
    }

    private static TrackingDb.AuctionItem partnerAuctionItem(Mediator mediator, Partner partner, int responseTime, String measure) {
        return newFullAuctionItem(mediator.getAuctionId(), measure, null, partner.getPartnerId(),
                "" + partner.getYield(), "" + partner.getPri(),
                "" + responseTime, mediator.getAuctionSecret(), mediator.getClickTrackingUrl());
    }

    /**
     * Wraps the stored auctions together with a version field. The advertising id and api key are
     * added only when at least one stored item carries a gdpr status.
     */
    static JSONObject buildRequestJson(Context context) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("version", "4.6.0");
        JSONObject auctionRequestJson = TrackingHelper.buildAuctionsJson(context);
        // Only the auctions array is copied, so the internal hasGDPR flag never reaches the
        // request.
        json.put("auctions", auctionRequestJson.getJSONArray("auctions"));

        if (auctionRequestJson.has("hasGDPR")) {
            json.put("ifa", LVDOAdUtil.getAdvertisingId(context));
            json.put("apikey", "" + LVDOAdUtil.getApiKey(context));
        }
        return json;
    }

    /**
     * Returns the first item's secret, which may itself be null. An auction without items gives
     * null, and buildAuctionsJson then leaves out the secret field.
     */
    private static String getFirstSecret(TrackingDb.Auction auction) {
        if (auction.items != null && !auction.items.isEmpty()) {
            return auction.items.get(0).auctionSecret;
        }
        return null;
    }

}
