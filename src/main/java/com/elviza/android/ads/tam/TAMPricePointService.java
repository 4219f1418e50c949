/*
 * Keeps the local price point table in step with a remote price server and answers lookups from
 * that table. checkForUpdates runs checkForUpdatesBlocking on an AsyncTask, and checkInProgress
 * lets only one such task run at a time. The blocking check fetches a version number and, when it
 * is newer than the one stored in shared preferences, fetches the full list, parses it and
 * replaces the table contents. The check time is saved only when the table holds rows, so an empty
 * table makes the next call check again. isReady gives the answer callers should test before
 * getPricePoint.
 */
package com.elviza.android.ads.tam;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elviza.android.ads.AsyncTask;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.HttpMessage;
import com.elviza.android.ads.LVDOAdUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class TAMPricePointService
{
    private static final String logTag = "PricePointService";
    /**
     * True from the start of a background check until its onPostExecute.
     */
    private static final AtomicBoolean checkInProgress = new AtomicBoolean(false);
    /**
     * True while a newer version is being downloaded and stored, which makes isReady return false.
     */
    private static final AtomicBoolean updateInProgress = new AtomicBoolean(false);
    private static final String lastCheckKey = "elviza_last_pp_check";
    private static final String dbVersionKey = "elviza_pp_db_vers";
    /**
     * 86,400,000 ms.
     */
    private static final long oneDayMillis = 1000 * 60 * 60 * 24;
    /**
     * Null until it is read from preferences in this process or set after a check that leaves rows
     * in the table.
     */
    static Long lastCheckTime = null;

    static boolean isReady(Context context)
    {
        // getCount may query the table and, being synchronized, waits for any write in progress.
        return !updateInProgress.get() && !TAMPricePointDb.getInstance(context).isUpdating() && TAMPricePointDb.getInstance(context).getCount() > 0;
    }

    static TAMPricePointDb.PricePoint getPricePoint(Context context, String key)
    {
        TAMPricePointDb.PricePoint ret = null;
        // A null or empty key returns null without a query; the same key is matched against both
        // columns.
        if(key != null && !key.isEmpty())
        {
            ret = TAMPricePointDb.getInstance(context).getPricePointBy(key, key);
        }
        return ret;
    }

    private static long getLastCheckTime(SharedPreferences prefs)
    {
        if(lastCheckTime == null)
        {
            // first time this runtime session.
            ChocolateLogger.i(logTag, "getLastPricePointCheck. first time.");
            // Defaults to 0 when nothing is saved, so the current time minus 0 is more than a day
            // and the first check goes ahead.
            lastCheckTime = prefs.getLong(lastCheckKey, 0);
        }
        else
        {
            // already loaded during this session.
            ChocolateLogger.i(logTag, "getLastPricePointCheck. optimized.");
        }
        return lastCheckTime;
    }

    /**
     * Check for pp updates.  Runs in the background.
     */
    static void checkForUpdates(final Context context)
    {
        // Quick return on the calling thread, using only the in-memory time; while that time is
        // null, the background check loads it from preferences.
        if(lastCheckTime != null && System.currentTimeMillis() - lastCheckTime < oneDayMillis)
        {
            ChocolateLogger.i(logTag, "checkForUpdates.  already checked within 1 day.  optimized.");
            return;
        }

        // A second call while a check runs fails compareAndSet and is only logged.
        if(checkInProgress.compareAndSet(false, true))
        {
            new AsyncTask<Void, Void>()
            {
                @Override protected Void doInBackground(Void... params)
                {
                    checkForUpdatesBlocking(context);
                    return null;
                }

                @Override protected void onPostExecute(Void unused)
                {
                    checkInProgress.set(false);
                }
            }.execute();
        }
        else
        {
            ChocolateLogger.w(logTag, "checkForUpdates already in progress..");
        }
    }

    /**
     * Designed to run on a background Thread.
     */
    static void checkForUpdatesBlocking(Context context)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // has it been at least a day?
        if (System.currentTimeMillis() - getLastCheckTime(prefs) < oneDayMillis)
        {
            ChocolateLogger.i(logTag, "checkForUpdatesBlocking.  already checked within 1 day.");
            return;
        }

        try
        {
            ChocolateLogger.i(logTag, "checkForUpdatesBlocking.. checking remote..");

            // get the version...
            HttpMessage versionRequest = new HttpMessage(buildUrl(true));
            JSONObject jsonObject = new JSONObject(versionRequest.getString());
            // version?
            int version = jsonObject.getInt("version");

            // get our db version...
            int ds_version = prefs.getInt(dbVersionKey, 0);

            // For example, stored 3 and remote 4 leads to an update, while stored 4 and remote 4
            // does not; a missing preference counts as 0.
            if (ds_version < version)
            {
                updateInProgress.set(true);
                ChocolateLogger.i(logTag, "checkForUpdates.. updating to newer pp version..");

                // get the price points ...
                HttpMessage pricePointsRequest = new HttpMessage(buildUrl(false));
                jsonObject = new JSONObject(pricePointsRequest.getString());

                // update the database, parsed first so a bad response keeps the old rows
                List<TAMPricePointDb.PricePoint> pricePoints = parsePricePoints(jsonObject);
                TAMPricePointDb.getInstance(context).deleteAll();
                TAMPricePointDb.getInstance(context).insertPricePoints(pricePoints, 0);
                // The version is saved only when rows exist, so an empty or failed insert is
                // retried at the next check.
                if (TAMPricePointDb.getInstance(context).getCount() > 0)
                {
                    prefs.edit().putInt(dbVersionKey, version).commit();
                }
                ChocolateLogger.i(logTag, "checkForUpdates.. updated to pp version: " + version);
            }
            else
            {
                ChocolateLogger.i(logTag, "checkForUpdates.. already in sync. version: " + version);
            }

            // Not moving the timestamp while the table is empty keeps the daily limit from
            // delaying a retry.
            if (TAMPricePointDb.getInstance(context).getCount() > 0)
            {
                lastCheckTime = System.currentTimeMillis();
                prefs.edit().putLong(lastCheckKey, lastCheckTime).commit();
            }
        }
        catch (Exception e)
        {
            ChocolateLogger.e(logTag, "checkForUpdates failed", e);
        }
        // Runs after success and after a caught Exception; an Error escapes before this line.
        updateInProgress.set(false);
    }

    private static String buildUrl(boolean versionOnly)
    {
        // Both requests use the same endpoint, and the versionOnly flag selects the version-only
        // reply.
        String ret =
                "https://serve.priceserver.example/adserver/ssp/prices/" + LVDOAdUtil.getApiKey() +
                "?versionOnly=" + (versionOnly?"true":"false");
        return ret;
    }

    private static List<TAMPricePointDb.PricePoint> parsePricePoints(JSONObject jsonObject)
    {
        List<TAMPricePointDb.PricePoint> ret = null;
        try
        {
            JSONArray points = jsonObject.getJSONArray("pricePoints");
            ret = new ArrayList<TAMPricePointDb.PricePoint>(points.length());
            for(int x = 0; x < points.length(); x++)
            {
                JSONObject point = points.getJSONObject(x);
                TAMPricePointDb.PricePoint p = new TAMPricePointDb.PricePoint(
                        point.getString("key"),
                        point.getString("encodedKey"),
                        (float)point.getDouble("price"));
                ret.add(p);
            }
        }
        catch (Throwable e)
        {
            // Any parse failure, such as a missing "key", "encodedKey" or "price", propagates
            // unchanged, so checkForUpdatesBlocking stops before deleteAll.
            throw sneakyThrowUnchecked(e);
        }

        ChocolateLogger.i(logTag, "#price points ingested: " + ret.size());
        return ret;
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrowUnchecked(Throwable t) throws T {
        // The cast to T is erased at runtime, so the Throwable passed in is thrown with its own
        // type; the RuntimeException return type lets callers write throw before the call.
        throw (T)t;
    }
}
