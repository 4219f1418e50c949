/*
 * Static helpers shared by the ad mediation code. They cover device and app facts (package,
 * version, network type, tablet flag, charging, heap), identity values (API key, advertising id or
 * ANDROID_ID, hashed email and phone appended to targeting params), dispatch onto the main looper
 * or a worker thread, and tracking calls that hand mediators to TrackingHelper or queue HTTP GETs
 * on WorkQueueManager. The API key is shared static state: saveApiKey and fetchApiKey set it, and
 * loadApiKey reads it before falling back to default shared preferences. The advertising id lives
 * in LVDOConstants.advertisingId; fetchAdIdentifier fills it and getAdIdentifier reads it, so
 * calls made before the fetch completes get ANDROID_ID.
 */
package com.elviza.android.ads;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Final with a private constructor, so it is never instantiated; every field, method and nested
 * type here is static.
 */
public final class LVDOAdUtil {

    //#region fields and constructs

    private static final String TAG = "LVDOAdUtil";
    // Preference key for saving apiKey
    private static final String API_KEY_PREF_KEY = "com.vdopia.ads.lw.API_KEY";
    /**
     * SimpleDateFormat is not thread-safe, so getCurrentTimestamp uses this instance only while
     * holding its lock.
     */
    static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Global event names.
     */
    static final String SHOWN_ERROR_EVENT = "ShownError";

    static final String LOAD_EVENT = "Load";

    static final String FAIL_EVENT = "Fail";

    static final String CLOSE_EVENT = "Close";

    static final String CLICK_EVENT = "Click";

    static final String LOCAL_BROADCAST_MESSAGE = "ChocolateLocalBroadcastMessage";
    /**
     * Process-wide cached API key, null until set. saveApiKey sets it, loadApiKey sets it when
     * preferences hold a value, and fetchApiKey's onPostExecute sets it, possibly to null.
     */
    private static String apiKey = null;
    /**
     * Boxed so that null means the version code has not been read yet; a failed lookup leaves it
     * null, so the next getAppVersionCode call tries again.
     */
    private static Long cachedVersionCode = null;
    
    /**
     * If the memory is less than 5% memory, report low memory
     */
    private static final float LOW_MEMORY_THRESHOLD = 5f;

    static {
        // Timestamps from getCurrentTimestamp are in GMT rather than the device zone; a device at
        // UTC+2 showing 14:00 local produces 12:00:00.
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    //#endregion

    //#region private constructor
    private LVDOAdUtil() {
    }
    //#endregion

    //#region fire tracking events

    static synchronized void fireTrackEvent(final Mediator mediator, final String eventName) {
        // Synchronized on the class, so it is serialized with fireMediatorTrack and
        // handleMediatorTimeouts. A null mediator is logged and dropped instead of being passed to
        // TrackingHelper.
        if (mediator == null) {
            ChocolateLogger.e("trklogs", "fireTrackEvent(mediator == null) please investigate!");
            return;
        }
        TrackingHelper.trackMediatorMeasure(Chocolate.getContext(), mediator, eventName);
    }
    //#endregion

    //#region private static helper methods

    /**
     * Performs an MD5 hash on the given str to produce an MD5 hash-string.
     */
    private static String md5Hex(String str) {
        // Null or empty input returns this empty string without any hashing.
        String md5Hex = "";

        // MD5
        if ((str != null) && (str.length() > 0)) {
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                // Every encoded byte is hashed, also for non-ASCII input.
                md5.update(str.getBytes());
                // BigInteger(1, ...) reads the 16 digest bytes as a positive number, so no minus
                // sign appears when the top bit is set. %032X left-pads with zeros to exactly 32
                // uppercase hex digits, which keeps a digest starting with byte 0x00 at full
                // length.
                md5Hex = String.format(Locale.US, "%032X", new BigInteger(1, md5.digest()));
            } catch (NoSuchAlgorithmException e) {
                ChocolateLogger.info(TAG, e);
                md5Hex = str.substring(0, 32);
            }
        }

        return md5Hex;
    }

    private static String tagString(String tag) {
        // Null gives the empty string; otherwise the tag gets a leading label, e.g. "x" becomes "
        // TAG: x".
        return (tag == null) ? "" : " TAG: " + tag;
    }

    static String getAppVersionName(Context context) {
        // A null context returns the empty string rather than throwing; a package lookup failure
        // returns "Unknown".
        if (context == null) {
            return "";
        }
        PackageManager packageManager = context.getPackageManager();

        String appVersion;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ChocolateLogger.info(TAG, e);
            appVersion = "Unknown";
        }
        return appVersion;
    }

    /**
     * Returns the application's package name.
     */
    static String getPackageName(Context context) {
        if (context == null)
            return "";
        String bundle = context.getApplicationContext().getPackageName();

        ChocolateLogger.v("medlogs", "app bundle is .." + bundle);
        return bundle;
    }

    static String getAndroidId(Context context) {
        // Reads ANDROID_ID directly and never consults the cached advertising id, unlike
        // getAdIdentifier; a null context throws here.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int getAdSoundResource() {
        return R.raw.ad_bg_sound;
    }

    //region consolidate getters.

    public static String getApiKey() {
        // Returns only the in-memory value; it is null until saveApiKey, loadApiKey or fetchApiKey
        // has set it.
        return apiKey;
    }

    public static int getViewDisplayPercentage(View view, View view2) {
        Rect rect = new Rect();

        if (view2 != null) {
            view2.getHitRect(rect);
        }

        // getLocalVisibleRect fills rect with the part of view visible on screen, in view's own
        // coordinates, and returns false when none is visible, which yields 0.
        if (view.getLocalVisibleRect(rect)) {
            double viewArea = view.getHeight() * view.getWidth();
            double visibleArea = rect.height() * rect.width();
            // The ratio is truncated by the int cast: a 200x100 view with a visible rect of 200x50
            // gives 10000 / 20000 * 100 = 50.
            return (int) ((visibleArea / viewArea) * 100f);
        }

        return 0;
    }

    public static View getViewParent(View view) {
        // The cast throws ClassCastException if the parent is not itself a View.
        return (View) (view.getParent());
    }

    static String getDeviceType(Context context) {
        // "tablet" only when the isTablet bool resource is true; a null context or a resource
        // failure gives "phone".
        return isTablet(context) ? "tablet" : "phone";
    }

    private static String  getPossibleEmail(Context context) {
        // Returns the first account name, in AccountManager order, that matches
        // Patterns.EMAIL_ADDRESS. It returns null when none matches or when the lookup throws.
        try {
            String possibleEmail = "";
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts = AccountManager.get(context).getAccounts();
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    possibleEmail = account.name;
                    log(TAG, "possibleEmail: " + possibleEmail);
                    return possibleEmail;
                }
            }
        } catch (Throwable t) {
            ChocolateLogger.w(TAG, "can't get email: " + t);
        }
        return null;
    }

    private static String getAdvertisingId(Context context) throws Throwable {
        // Reaches the Play Services client by reflection, invokes its static getAdvertisingIdInfo
        // with a null receiver, then calls getId on the result. Any failure, such as the class
        // being absent, propagates as the declared Throwable.
        Class<?> clientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        Method method = clientClass.getMethod("getAdvertisingIdInfo", Context.class);
        method.setAccessible(true);
        Object adInfo = method.invoke(null, context);
        Method idMethod = adInfo.getClass().getMethod("getId");
        return (String) idMethod.invoke(adInfo);
    }

    static String getInternetConnectionType(Context context) {
        try {

            // Results are "wifi", the mobile subtype name such as "LTE", or "unknown" for other
            // transports. It returns null both when there is no connected network and when the
            // lookup throws.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // checking connectivity of network
            NetworkInfo ni = cm.getActiveNetworkInfo();

            if (ni != null && ni.isConnected()) {
                ChocolateLogger.i(TAG, "getType: " + ni.getType() + " getExtraInfo: " + ni.getExtraInfo()
                                + " getSubtypeName: " + ni.getSubtypeName() + " getState: " + ni.getState()
                                + " getTypeName: " + ni.getTypeName()
                );

                String strType;
                if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                    strType = "wifi";
                } else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // Concatenating with the empty string turns a null subtype name into the text
                    // "null" instead of returning null.
                    strType = ni.getSubtypeName() + "";
                } else {
                    strType = "unknown";
                }
                return strType;
            } else {
                return null;
            }

        } catch (Exception e) {
            ChocolateLogger.e(TAG, "getInternetConnectionTypeString failed: ", e);
        }
        return null;    //No internet
    }

    private static String getPhoneNumber(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getLine1Number may itself return null or empty. A null manager, or any throwable
            // such as a SecurityException without phone-state permission, also gives null.
            return (tm != null) ? tm.getLine1Number() : null;
        } catch (Throwable t) {
            ChocolateLogger.w(TAG, "can't get mobile number: " + t);
            return null;
        }
    }

    public static void log(String tag, String msg) {
        // Null messages are dropped before they reach ChocolateLogger.
        if (msg != null) {
            ChocolateLogger.d(tag, msg);
        }
    }

    static boolean isCharging(Context context) {
        // BatteryManager.isCharging exists only from API 23 (M), so older devices always report
        // not charging.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            return bm.isCharging();
        }
        return false;
    }

    static boolean isTablet(Context context) {
        if (context == null) {
            return false;
        }

        boolean isTablet;
        try {
            // The value comes from a bool resource, which Android can vary by configuration
            // qualifiers; any failure, including a missing resource, counts as not a tablet.
            isTablet = context.getResources().getBoolean(R.bool.isTablet);
        } catch (Throwable t) {
            isTablet = false;
            ChocolateLogger.e(TAG, "Resources.NotFoundException isTablet : " + t);
        }
        return isTablet;
    }

    static boolean isInternetAvailable(Context context) {

        // A null context and any exception both yield false, so callers treat both cases as no
        // network.
        if (context == null) {

            ChocolateLogger.w(TAG, "context is null");
            return false;

        } else {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                // if no network is available networkInfo will be null, otherwise check if we are connected
                return activeNetwork != null && activeNetwork.isConnected();
            } catch (Exception e) {
                ChocolateLogger.e(TAG, "isInternetAvailable failed: ", e);
    		}
    		return false;
    	}
    }

    /**
     * wrap the incoming runnable, no-fail, ready to go with UI
     */
    public static void postDelayed(Runnable runnable, long delay) {
        // Always posts to the main looper, even from the main thread, so a delay of 0 still runs
        // on a later loop turn. The wrapper logs a throwing runnable instead of letting it crash
        // the main thread.
        new Handler(Looper.getMainLooper())
            .postDelayed(wrapRunnable(runnable), delay);
    }

    public static void runOnUiThread(Runnable runnable) {
        // On the main thread the runnable runs synchronously before this returns. From any other
        // thread it is queued and this returns at once, so the caller cannot assume it has run.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            try {
                runnable.run();
            } catch (Throwable t) {
                ChocolateLogger.e(TAG, "runOnUiThread failed", t);
            }
            return;     // Already on UI thread. Run the update logic on this thread
        }
        // Post an update to the UI thread
        new Handler(Looper.getMainLooper())
                .post(wrapRunnable(runnable));
    }

	/**
	 * Saves api key to preferences.
	 */
	public static void saveApiKey(Context context, String apiKey) {
		try {
			// The static field is set before the preference write, so getApiKey sees the new key
			// even if the write throws; apply persists to disk asynchronously.
			LVDOAdUtil.apiKey = apiKey;
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putString(API_KEY_PREF_KEY, apiKey)
                    .apply();
		} catch (Exception e) {
			ChocolateLogger.e(TAG, "saveApiKey() failed", e);
		}
	}

    /**
     * Returns the application's label.
     */
    static String getAppName(Context context) {
        // A null context returns the empty string.
        if (context == null)
            return "";
        // loadLabel also reads a label declared as a literal string, where labelRes is 0.
        String bundle = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();

        ChocolateLogger.v("medlogs", "app name is .." + bundle);
        return bundle;
    }

    static String appendUserParams(AdRequest adRequest, Context context) {
        // Starts from the request's target params, appends pipe-terminated hash fields, then
        // geoType. For a request with no location or geo, a matching account email and no phone
        // number, the result is the params followed by emailhash=<32 hex digits>|geoType=2. A null
        // request returns the empty string.
        String url = "";
        if (adRequest != null) {
            url = adRequest.getTargetParams();
            try {
                String possibleEmail = getPossibleEmail(context);
                if (!TextUtils.isEmpty(possibleEmail)) {
                    // Each appended field ends with "|", and geoType is always appended last
                    // without one.
                    url += "emailhash=" + md5Hex(possibleEmail) + "|";
                }
            } catch (Exception e) {
                ChocolateLogger.e(TAG, "" + e);
            }
            try {
                String phoneNumber = getPhoneNumber(context);
                if (!TextUtils.isEmpty(phoneNumber)) {
                    url += "telhash=" + md5Hex(phoneNumber) + "|";
                }
            } catch (Exception e) {
                ChocolateLogger.e(TAG, "" + e);
            }

            String geoTypeDenom;
            // Location takes precedence over geo: 1 means a location is set, 3 means only a geo
            // value, and 2 means neither.
            if (adRequest.getLocation() != null) {
                geoTypeDenom = "1";
            } else if (adRequest.getGeo() != null) {
                geoTypeDenom = "3";
            } else {
                geoTypeDenom = "2";
            }
            
            try {
                url += "geoType=" + geoTypeDenom;
            } catch (Exception e) {
                ChocolateLogger.e(TAG, "" + e);
            }
        }

        return url;
    }

    static String sha256Hex(String value) throws Exception {
        // Encodes as UTF-8, hashes, and prints the 32 digest bytes as 64 lowercase hex characters;
        // a null value throws.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] digest = md.digest(value.getBytes("UTF-8"));

        StringBuilder hexString = new StringBuilder(digest.length * 2);
        for (int i = 0; i < digest.length; i++) {

            // Masking with 0xff widens the signed byte to 0..255, so byte -1 prints as "ff" rather
            // than "ffffffff". A single digit such as "a" is padded to "0a" on the next line.
            String hex = Integer.toHexString(0xff & digest[i]);
            if (hex.length() == 1) hexString.append('0');
            hexString.append(hex);
        }
        String hash = hexString.toString();
        return hash;
    }
    //#endregion

    /**
     * Returns true is the memory is running low per the LOW_MEMORY_THRESHOLD
     * @return true  is the memory is less than 5%
     */
    static boolean isLowMemory() {
        try {
            // maxMemory is the heap limit and totalMemory is the heap already obtained, free or in
            // use. With a 256 MB max and 245 MB total, about 4.3 percent remains, which is at or
            // below 5, so the result is true.
            long maxMemory = Runtime.getRuntime().maxMemory();
            long totalMemory = Runtime.getRuntime().totalMemory();

            // Fraction of the maximum heap not yet allocated
            float percentAvailable = 1f - (float) totalMemory / maxMemory;

            return (percentAvailable * 100) <= LOW_MEMORY_THRESHOLD;
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "isLowMemory failed ", e);
        }
        return false;
    }

    static int parseIntSafe(String strInt) {
        try {
            // Null, non-numeric or out-of-range text all give 0, e.g. "12a" returns 0, so a real 0
            // cannot be told apart from a parse failure.
            return (strInt != null) ? Integer.parseInt(strInt) : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

	/**
	 * Load api key from preferences.
	 */
	static String loadApiKey(Context context) {
		// The static cache wins, and preferences are read only while it is null. A stored value is
		// cached so later calls skip the read; a missing one returns null and leaves the cache
		// empty.
		if (apiKey != null ) {
			return apiKey;
		}
		try {
            String storedKey = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(API_KEY_PREF_KEY, null);
            if (storedKey != null) {
                apiKey = storedKey;
            }
			return storedKey;
		} catch (Exception e) {
			ChocolateLogger.e(TAG, "getApiKey() failed", e);
		}
		return null;
	}

    /**
     * Use this to call the runnable within a try/catch protected call.  Just in case.
     */
    private static Runnable wrapRunnable(final Runnable runnable) {
        // Catches every Throwable, errors included, and logs it, so the task cannot crash the
        // thread that runs it.
        return new Runnable() {
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable t) {
                    ChocolateLogger.e(TAG, "wrapped runnable failed:", t);
                }
            }
        };
    }

    /**
     * AdIdentifier is now fetched via the Google Advertising Play Services.
     * If that fails, we revert to android Id.
     */
    static String getAdIdentifier(Context context) {
        try {
            // An advertising id cached in LVDOConstants.advertisingId takes priority. Until
            // fetchAdIdentifier fills it, ANDROID_ID is returned, so the identifier can change
            // between calls.
            if (LVDOConstants.advertisingId != null) {
                return LVDOConstants.advertisingId;
            } else {
                return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		} catch ( Exception e ) {
			ChocolateLogger.e(TAG, "getAdIdentifier failed", e);
			// Any exception, such as from a null context, returns the literal "fallback-error" in
			// place of an identifier.
			return "fallback-error";
		}
	}

    static String getCurrentTimestamp() {
        // Each call holds the shared formatter's lock, so concurrent callers take turns. The
        // output has the yyyy-MM-dd HH:mm:ss shape with no zone suffix.
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(new Date());
        }
    }

	static long getAppVersionCode() {
		// Reads the package through Chocolate.getContext() rather than a parameter, so that
		// context must be set before the first call. On failure it logs, returns 0 and leaves the
		// cache empty.
		if (cachedVersionCode != null) {
			return cachedVersionCode;
		} else {
			try{
				Context context = Chocolate.getContext();
				PackageManager manager = Chocolate.getContext().getPackageManager();
                PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
                
                // getLongVersionCode (API 28, P) carries the major version in its high 32 bits;
                // earlier releases only expose the int versionCode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    cachedVersionCode = packageInfo.getLongVersionCode();
                } else {
                    cachedVersionCode = (long) packageInfo.versionCode;
                }

				return cachedVersionCode;
			} catch (Exception e){
				ChocolateLogger.e(TAG, "getAppVersionCode failed: " + e);
			}
		}
		// Default return.
		return 0;
	}

	/**
	 * Reads a raw resource to a string.
	 */
    static String readRawResource(Context context, int rawResourceId) throws IOException {
		// Reads the whole resource into memory in 4096-byte chunks, then decodes it with the
		// platform default charset, which is UTF-8 on Android. An IOException from read propagates
		// to the caller.
		Resources resources = context.getResources();

		InputStream inputStream = resources.openRawResource(rawResourceId);
		// The bytes are decoded once at the end, so no multibyte character is split.
		ByteArrayOutputStream sb = new ByteArrayOutputStream();
        byte[] byteArray = new byte[4096]; 
        int result = 0;
        // The read returns -1 only at end of stream. A return of 0 appends nothing and loops
        // again.
        while ((result = inputStream.read(byteArray)) != -1) {
            sb.write(byteArray, 0, result);
		}

		inputStream.close();
		return sb.toString();
	}

    static String readAssetFile(Context context, String assetFilePath) throws IOException {
		// Uses the same chunked read as readRawResource, but opens a path relative to the assets
		// folder; a missing file makes open throw FileNotFoundException.
		AssetManager assetManager = context.getAssets();

		InputStream inputStream = assetManager.open(assetFilePath);
		// The bytes are decoded once at the end, so no multibyte character is split.
		ByteArrayOutputStream sb = new ByteArrayOutputStream();
        byte[] byteArray = new byte[4096]; 
        int result = 0;
        while ((result = inputStream.read(byteArray)) != -1) {
            sb.write(byteArray, 0, result);
		}

		inputStream.close();
		return sb.toString();
	}

    static synchronized void handleMediatorTimeouts(final List<Mediator> mediators,
                                                    final boolean usesAdmobSDK,
                                                    final String eventType) {

        // Only mediators still at AD_AVAILABLE or with no status are changed and collected; any
        // other status is left alone and not reported. Both branches clear the partner's
        // in-progress flag for eventType before the whole list goes to TrackingHelper in one call.
        final List<Mediator> timedOutMediators = new ArrayList<>(16);

        for (int i = 0; i < mediators.size(); i++) {
            Mediator mediator = mediators.get(i);

            if (mediator.getStatus() == LVDOConstants.LVDOAdStatus.AD_AVAILABLE) {
                // An ad that is still only available when the timeout fires is recorded as LOST.
                mediator.setStatus(LVDOConstants.LVDOAdStatus.LOST);
                MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), eventType, false);
                timedOutMediators.add(mediator);
            } else if (mediator.getStatus() == null) {
                mediator.setStatus(LVDOConstants.LVDOAdStatus.TIMEOUT);
                MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), eventType, false);

                if (usesAdmobSDK) {
                    // With the AdMob SDK, a mediator with no status whose elapsed value from
                    // getResponseTime() is under 35000 has its TIMEOUT replaced by RESPONSE_EMPTY.
                    // Otherwise the cutoff is 6000. For example, getResponseTime() = 10000 stays
                    // TIMEOUT under AdMob but becomes RESPONSE_EMPTY elsewhere only if below 6000,
                    // so it stays TIMEOUT there too.
                    if (mediator.getResponseTime() < 35000L) {
                        mediator.setStatus(LVDOConstants.LVDOAdStatus.RESPONSE_EMPTY);
                    }
                } else {
                    if (mediator.getResponseTime() < 6000L) {
                        mediator.setStatus(LVDOConstants.LVDOAdStatus.RESPONSE_EMPTY);
					}
				}
                timedOutMediators.add(mediator);
			}
		}
        // The list is passed on even when it is empty.
        TrackingHelper.postMediatorTrackers(Chocolate.getContext(), timedOutMediators);
	}

    //#region tracking events
    /**
     * Fires a tracking event for the given mediator.
     */
    static synchronized void fireMediatorTrack(Mediator mediator) {
        // Synchronized on the class like fireTrackEvent; a null mediator is logged and dropped.
        if (mediator == null) {
            ChocolateLogger.e("trklogs", "fireTrackEvent(mediator == null) please investigate!");
            return;
        }
        TrackingHelper.trackMediator(Chocolate.getContext(), mediator);
    }

    /**
     * runs an imp or click
     */
    static void fireImpressionOrClickTrack(Mediator mediator, String track_trigger) {
        // Unlike the other track methods, this one is not synchronized. A null mediator is only
        // logged at debug level, and mPartner must be non-null or the call below throws.
        if (mediator == null) {
            ChocolateLogger.d("trklogs", "fireImpressionOrClickTrack() failed. mediator null.  please investigate.  measure: " + track_trigger);

            return;
        }

        // Numeric partner values are sent as strings by concatenating with the empty string, e.g.
        // priority 3 is sent as "3".
        TrackingHelper.trackEventImmediate(Chocolate.getContext(),
                         mediator.getAuctionId(),
                         track_trigger,
                         mediator.mPartner.getPartnerId(),
                         "" + mediator.mPartner.getYield(),
                         "" + mediator.mPartner.getPriority(),
                         "" + mediator.getResponseTime(),
                         mediator.getAdUrl(),
                         mediator.getClickTrackingUrl()
        );
    }

    /**
     * fire a reward ad complete tracking.
     */
    static void fireRewardAdCompleteTrack(Mediator mediator, final String appKey, final String rewardedUserId, final String rewardedName, final String rewardedAmount, final boolean isS2SEnabled) {


        // A null mediator is logged with every reward field and dropped without sending anything.
        if (mediator == null) {
            ChocolateLogger.e("trklogs", "fireRewardAdCompleteTrack() failed. uuuuuu. mediator: " + mediator + " rewardedUserId: " + rewardedUserId + " rewardedName: " + rewardedName + " rewardedAmount: " + rewardedAmount + " isS2SEnabled: " + isS2SEnabled);
            return;
        }

        // The auction id comes from the mediator itself; all other URL parts come from the caller.
        String finalUrl = mediator.buildRewardAdTrackingUrl(appKey, rewardedUserId, rewardedName, rewardedAmount, mediator.getAuctionId(),isS2SEnabled);

        ChocolateLogger.i(TAG, "fireRewardAdCompleteTrack. uuuuu. isS2SEnabled: " + isS2SEnabled + " final url: " + finalUrl);
        // The partner name is passed as the measure argument.
        executeHttpGet(finalUrl, MediatorUtils.getPartnerName(mediator), "reward complete");
    }

    /**
     * Executes the http GET
     */
    static void executeHttpGet(String uri, String measure, String info) {
        // Queues an HttpGetRunnable on the shared WorkQueueManager and returns without waiting for
        // the request; the runnable receives the manager itself and the label "insecure".
        ChocolateLogger.i(TAG, "executeHttpGet uuuuu. url: " + uri);

        WorkQueueManager wm = WorkQueueManager.getInstance();
        wm.execute(new HttpGetRunnable(wm, uri, "insecure"));
    }

    //#endregion

    static void clearResources(final List<Mediator> mediators) {
        // Each clear runs on the main thread, at once if called from it, otherwise posted. The
        // null check sits inside the runnable, so a null list posts a no-op, and an exception from
        // one mediator is logged before the loop moves to the next.
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mediators == null)
                    return;

				for (int i = 0; i < mediators.size(); i++) {
					Mediator mediator = mediators.get(i);
                    try {
                        mediator.clear();
                    } catch (Exception e) {
						ChocolateLogger.e(TAG, "clearResources() failed", e);
					}
                }
            }
        });
    }

    /**
     * Runs the runnable directly when called off the main thread, otherwise on a new thread
     * with the given priority. The thread used is returned.
     */
    static Thread runOnWorkerThread(Runnable runnable, int priority) {
        // On a background thread the task runs synchronously before this returns, priority is
        // ignored, and only Exceptions are caught. The main-thread path starts a new thread
        // without joining it, and wrapRunnable there catches every Throwable.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                runnable.run();
            } catch (Exception e) {
				ChocolateLogger.e(TAG, "runOnWorkerThread failed:", e);
			}
            return Thread.currentThread();
        } else {
            Thread thread = new Thread(wrapRunnable(runnable));
            thread.setPriority(priority);
            thread.start();
            return thread;
        }
    }

    static Thread runOnWorkerThreadDefault(Runnable runnable) {
        // Thread.NORM_PRIORITY is 5.
        return LVDOAdUtil.runOnWorkerThread(runnable, Thread.NORM_PRIORITY);
    }

    static LVDOConstants.LVDOAdStatus toAdStatus(int status) {
        // Codes 0, 2 and 3 map to RESPONSE_EMPTY and 1 maps to MALFORMED_RESPONSE. Every other
        // int, including negatives, maps to NON_SECURE; e.g. 4 gives NON_SECURE.
        switch (status) {
            case 0:
            case 2:
            case 3:
                return LVDOConstants.LVDOAdStatus.RESPONSE_EMPTY;

            case 1:
                return LVDOConstants.LVDOAdStatus.MALFORMED_RESPONSE;

            default:
                return LVDOConstants.LVDOAdStatus.NON_SECURE;
        }
    }

    static void fetchApiKey(final Context context, final ApiKeyCallback callback) {
        // loadApiKey runs in doInBackground and its result is handed to onPostExecute. There the
        // static apiKey is overwritten even with null, and exactly one of the two callbacks fires.
        new AsyncTask<Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return LVDOAdUtil.loadApiKey(context);
            }

            @Override
            protected void onPostExecute(String result) {
                apiKey = result;
                if (apiKey != null) {
                    callback.onFoundApiKey(apiKey);
                } else {
                    callback.onApiKeyNotFound();
                }
            }
        }.execute();
    }


    /**
     * Receives fetchApiKey's outcome: onFoundApiKey with a non-null key, or onApiKeyNotFound when
     * the key was null.
     */
    static interface ApiKeyCallback {
        void onFoundApiKey(String result);

        void onApiKeyNotFound();
    }

    static void fetchAdIdentifier(final Context context) {
        // Called from the main thread, this starts a new thread; called from a worker thread, it
        // blocks the caller until Play Services answers. It fetches only while no id is cached,
        // and any failure leaves advertisingId unchanged, so getAdIdentifier keeps returning
        // ANDROID_ID.
        runOnWorkerThreadDefault(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(LVDOConstants.advertisingId)) {
                    try {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                        LVDOConstants.advertisingId = adInfo.getId();
                        ChocolateLogger.d(TAG, "ADIDENTIFIER : " + LVDOConstants.advertisingId);
                    } catch (Throwable e) {
                        ChocolateLogger.e(TAG, "Error getting Google Play Services AD ID: " + e);
                    }
                }
            }
        });
    }

    static boolean isTrackingDisabled(Context context) {
        // Returns false for every context, including null.
        return false;
    }
}
