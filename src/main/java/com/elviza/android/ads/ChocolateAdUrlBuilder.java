/*
 * Assembles a video ad request URL by appending a fixed query template to a server URL and filling
 * its [vdo_...] placeholders from maps of values. buildAdUrl builds one map in createMainParams
 * (format, size, targeting, device), extends it in addRequestParams (AdRequest fields, user agent,
 * device model), runs one replaceVariables pass and appends constant parameters. finalizeUrl is a
 * separate pass that fills timestamp and default placeholders and then signs the text with an MD5
 * of its query part. Placeholders with no value in a pass stay in the text unchanged.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the ad request URL by filling in its placeholder variables.
 */
final class ChocolateAdUrlBuilder {

    // Placeholders (as regular expressions) filled in from the AdRequest and the device
    private static final String
            outputPlaceholder = "\\[vdo_output\\]",
            sdkVastType = "sdkvast", vastType = "vast",
            canRequester = "\\[vdo_requester\\]", canDif = "\\[vdo_dif\\]", uaPlaceholder = "\\[vdo_ua\\]",
            canCb = "\\[vdo_cb\\]",
            canType = "\\[vdo_type\\]", canAppDomain = "\\[vdo_appDomain\\]", canAppBundle = "\\[vdo_appBundle\\]",
            canAppName = "\\[vdo_appName\\]", canAppStoreUrlUpper = "\\[vdo_appStoreURL\\]", canAppStoreUrl = "\\[vdo_appStoreUrl\\]",
            canCategory = "\\[vdo_Category\\]", dntPlaceholder = "\\[vdo_dnt\\]", canPos = "\\[vdo_pos\\]",
            canLinearity = "\\[vdo_linearity\\]", canPublisherDomain = "\\[vdo_publisherdomain\\]",
            canDeviceModel = "\\[vdo_devicemodel\\]", canDeviceType = "\\[vdo_devicetype\\]", canDeviceOs = "\\[vdo_deviceos\\]", canDeviceOsVersion = "\\[vdo_deviceosv\\]",
            paramsTemplate =
            "&requester=[vdo_requester]&dif=[vdo_dif]&ua=[vdo_ua]&cb=[vdo_cb]&type=[vdo_type]&appDomain=[vdo_appDomain]&appBundle=[vdo_appBundle]&appName=[vdo_appName]&appStoreUrl=[vdo_appStoreUrl]&category=[vdo_Category]&dnt=[vdo_dnt]&pos=[vdo_pos]&linearity=[vdo_linearity]&publisherdomain=[vdo_publisherdomain]&devicetype=[vdo_devicetype]&devicemodel=[vdo_devicemodel]&deviceos=[vdo_deviceos]&deviceosv=[vdo_deviceosv]",
            phoneSize = "320x480",
            tabletSize = "768x1024";
    /**
     * Tag passed to every log call in this class.
     */
    private static final String logTag = "ChocolateAdUrlBuilder";
    /**
     * Sent twice: through [vdo_version] and as displaymanagerver in the constant suffix of
     * buildAdUrl.
     */
    private final static String sdkVersion = "4.6.0";

    // Parameter values
    private static final String
            dpidValue = "dpid", appTypeValue = "app",
            enabledValue = "1", utf8Charset = "UTF-8", na = "na";

    /**
     * Prefixed to logged encoding exceptions, so the log line reads as the exception type followed
     * by its text.
     */
    private final static String encodingErrorPrefix = "UnsupportedEncodingException:";

    /**
     * Map keys are regular expressions with escaped brackets because replaceAll and replaceFirst
     * treat them as patterns; unescaped, [vdo_ak] would be a character class matching single
     * letters.
     */
    private static final String
            mpsdkName = "mpsdk", containerValue = "androidWebNot",
            akPlaceholder = "\\[vdo_ak\\]",
            ciPlaceholder = "\\[vdo_ci\\]",
            aiPlaceholder = "\\[vdo_ai\\]",
            diPlaceholder = "\\[vdo_di\\]",
            tsPlaceholder = "\\[vdo_ts\\]",
            duPlaceholder = "\\[vdo_du\\]",
            signPlaceholder = "\\[vdo_sign\\]",
            callerPlaceholder = "\\[vdo_caller\\]",
            adFormatPlaceholder = "\\[vdo_adFormat\\]",
            fullscreenPlaceholder = "\\[vdo_fullscreen\\]",
            containerPlaceholder = "\\[vdo_container\\]",
            targetParamsPlaceholder = "\\[vdo_target_params\\]",
            versionPlaceholder = "\\[vdo_version\\]",
            showClosePlaceholder = "\\[vdo_showClose\\]",
            sleepAfterPlaceholder = "\\[vdo_sleepAfter\\]",
            adSizePlaceholder = "\\[vdo_adSize\\]";

    /**
     * Only static methods exist, so no instance is ever needed.
     */
    private ChocolateAdUrlBuilder() {
    }

    /**
     * Size must not be null, because isFullscreenSize calls toString on it; request may be null,
     * which leaves the requester, app, category, position and user-agent placeholders unfilled.
     */
    static String buildAdUrl(Context context, String accessKey, AdRequest request, AdSize size, String videoServerUrl) {
        Map<String, String> mainParams;
        String params = paramsTemplate;

        // Appending the template first lets a single substitution pass fill placeholders in both
        // the server URL and the template.
        videoServerUrl += params;

        // Targeting parameters are left out for COPPA requests
        String targetParams = "";
        // A null request also means no targeting parameters.
        if (request != null && !request.isCOPPAEnabled()) {
            targetParams = LVDOAdUtil.appendUserParams(request, context);
        }
        // A null result from appendUserParams is treated the same as having no targeting.
        if (targetParams == null) {
            targetParams = "";
        }

        mainParams = createMainParams(accessKey, context, targetParams, size);

        // Adds to the same map that createMainParams returned, so both sets of values go through
        // one replaceVariables call.
        mainParams = addRequestParams(context, mainParams, request);

        // Placeholders absent from this map, such as [vdo_ts], [vdo_du] and [vdo_sign], remain in
        // the URL; finalizeUrl is the method that fills them.
        videoServerUrl = replaceVariables(videoServerUrl, mainParams);

        // Appended after substitution, so these constant values are never scanned for
        // placeholders.
        videoServerUrl += "&apiFramework=2&channelType=app&displaymanager=chocolate&displaymanagerver=" + sdkVersion + "&us_privacy=" + ChocolateInternal.x;

        return videoServerUrl;
    }


    /**
     * Signs the text between the first '?' and the first "&t=" with MD5 and puts the lowercase hex
     * digest in place of the first [vdo_sign]. When "&t=" is missing or comes before the '?', or
     * when the digest throws, md5 stays empty and the placeholder is simply removed. For
     * "x?a=1&t=5&s=[vdo_sign]" the hashed part begins at "a=1". getBytes uses the platform's
     * default charset.
     */
    private static String signUrl(String str) {
        String md5 = "";

        // Find the query parameters that come before "&t="
        int startT = str.indexOf('?') + 1;
        int endT = str.indexOf("&t=");
        String substr = null;
        if (startT >= 0 && startT < str.length() && endT > startT && endT < str.length()) {
            // Compute md5 sum of request parameters for the sign parameter
            substr = str.substring(startT, endT);
            substr += "test string to check logging";
            try {
                MessageDigest md5digest = MessageDigest.getInstance("MD5");
                byte digest[] = md5digest.digest(substr.getBytes());
                md5 = toHex(digest);
                LVDOAdUtil.log(logTag, "substr:" + substr + ". md5:" + md5 + ". str:" + str);
            } catch (Exception e) {
                ChocolateLogger.e(logTag, "Exception while creating digest : " + e);
            }
        }

        // The replacement is computed once for the log and again for the return value; both calls
        // give the same result.
        LVDOAdUtil.log(logTag, str + " converted to " + str.replaceFirst(signPlaceholder, md5));
        return str.replaceFirst(signPlaceholder, md5);
    }

    /**
     * Returns a new map, so each URL build starts from fresh values. Device values (dnt, ad
     * identifier) are added at the end through addDeviceParams.
     */
    private static Map<String, String> createMainParams(String accessKey, Context context, String targetParams, AdSize size) {
        Map<String, String> mainParams = new HashMap<String, String>();
        mainParams.put(akPlaceholder, accessKey);
        mainParams.put(outputPlaceholder, vastType);
        mainParams.put(sleepAfterPlaceholder, "0");
        mainParams.put(adFormatPlaceholder, "preappvideo");
        mainParams.put(versionPlaceholder, sdkVersion);
        mainParams.put(containerPlaceholder, containerValue);

        // Fullscreen sizes pick the tablet or phone size for the device
        if (isFullscreenSize(size)) {
            mainParams.put(fullscreenPlaceholder, "1");
            boolean tablet = LVDOAdUtil.isTablet(context);
            ChocolateLogger.d(logTag, "Tablet Loading : " + tablet);
            if (tablet)
                mainParams.put(adSizePlaceholder, tabletSize);
            else
                mainParams.put(adSizePlaceholder, phoneSize);
        } else {
            mainParams.put(fullscreenPlaceholder, "0");
            // Any other size is sent as its toString text, with fullscreen set to 0.
            mainParams.put(adSizePlaceholder, size.toString());
        }

        mainParams.put(showClosePlaceholder, enabledValue);

        try {
            // An empty JSON object "{}" is sent as an empty value, and any other text is
            // URL-encoded with UTF-8. If encoding throws, [vdo_target_params] gets no value and
            // stays in the URL.
            if (!"{}".equals(targetParams)) {
                mainParams.put(targetParamsPlaceholder, URLEncoder.encode(targetParams, utf8Charset));
            } else {
                mainParams.put(targetParamsPlaceholder, URLEncoder.encode("", utf8Charset));
            }
        } catch (UnsupportedEncodingException e) {
            ChocolateLogger.e(logTag, encodingErrorPrefix + e);
        }
        return addDeviceParams(context, mainParams);
    }

    /**
     * A null input is returned as null. Placeholders must be filled before signing, so the digest
     * covers the final values and not the placeholder names.
     */
    static String finalizeUrl(String str, Context context) {
        if (str != null)
            // Replace all vars and sign
            str = signUrl(replaceVariables(str, createDefaultParams(context)));
        return str;
    }

    private static boolean isFullscreenSize(AdSize size) {
        // The switch uses String.equals on the size's text, so only exact matches with the two
        // fullscreen sizes count.
        switch (size.toString()) {
            case phoneSize:
            case tabletSize:
                return true;
            default:
                return false;
        }
    }

    /**
     * Fills the identifier-style placeholders with "na" and [vdo_ts] with Unix time in whole
     * seconds, for example 1700000000123 ms gives 1700000000.
     */
    private static Map<String, String> createDefaultParams(Context context) {
        Map<String, String> defaultParams = new HashMap<String, String>();
        defaultParams.put(duPlaceholder, na);
        defaultParams.put(ciPlaceholder, na);
        defaultParams.put(aiPlaceholder, na);
        defaultParams.put(tsPlaceholder, Long.toString(System.currentTimeMillis() / 1000L));
        defaultParams = addDeviceParams(context, defaultParams);
        return defaultParams;
    }

    /**
     * Modifies and returns the map it receives. A null field on the request is sent as "na"
     * through urlEncode, and both spellings of the app store URL placeholder get the same value.
     */
    private static Map<String, String> addRequestParams(Context context, Map<String, String> params, AdRequest request) {
        Map<String, String> allParams = params;
        try {
            if (null != request) {
                allParams.put(canRequester, urlEncode(request.getRequester()));
                allParams.put(canAppDomain, urlEncode(request.getAppDomain()));
                allParams.put(canAppBundle, urlEncode(request.getAppBundle()));
                allParams.put(canAppName, urlEncode(request.getAppName()));
                allParams.put(canAppStoreUrlUpper, urlEncode(request.getAppStoreUrl()));
                allParams.put(canAppStoreUrl, urlEncode(request.getAppStoreUrl()));
                allParams.put(canCategory, urlEncode(request.getCategory()));
                allParams.put(canPublisherDomain, urlEncode(request.getPublisherDomain()));
                allParams.put(canPos, "0");
            }
            // These four values sit in the same try block as the request fields, so an exception
            // from a request getter also leaves them unset.
            allParams.put(canDif, dpidValue);
            allParams.put(canCb, Long.toString(System.currentTimeMillis() / 1000L));
            allParams.put(canLinearity, "1");
            allParams.put(canDeviceOs, "android");
        } catch (Exception e) {
            ChocolateLogger.e(logTag, "Exception : " + e);
        }
        if (request != null) {
            // Any exception while encoding the user agent is only logged, leaving [vdo_ua] in the
            // URL.
            try {
                allParams.put(uaPlaceholder, URLEncoder.encode(request.getUserAgent(), utf8Charset));
            } catch (Exception e) {
                ChocolateLogger.e(logTag, encodingErrorPrefix + e);
            }
        }
        try {
            // The model and OS release strings are URL-encoded because they can contain spaces and
            // other characters that are not allowed in a query.
            allParams.put(canDeviceModel, URLEncoder.encode(Build.MODEL, utf8Charset));
            allParams.put(canDeviceOsVersion, URLEncoder.encode(Build.VERSION.RELEASE, utf8Charset));
            allParams.put(canDeviceType, LVDOAdUtil.getDeviceType(context));
        } catch (Exception e) {
            ChocolateLogger.e(logTag, encodingErrorPrefix + e);
        }
        return allParams;
    }

    /**
     * Every key is a regex and every value a replacement string, so each key replaces all of its
     * matches. HashMap order is unspecified, which has no effect here because no key's pattern
     * matches another key's value.
     */
    private static String replaceVariables(String str, Map<String, String> variables) {
        String modifiedString = str;

        // Replace all dynamic values
        for (String placeholder : variables.keySet()) {
            LVDOAdUtil.log(logTag, "Replacing Variables " + placeholder + " to " + variables.get(placeholder));
            modifiedString = modifiedString.replaceAll(placeholder, variables.get(placeholder));
        }

        LVDOAdUtil.log("Vdopia Replacing", str + " converted to " + modifiedString);

        return modifiedString;
    }

    /**
     * Modifies and returns the map it receives; only the Do Not Track flag and the ad identifier
     * are added.
     */
    private static Map<String, String> addDeviceParams(Context context, Map<String, String> params) {
        Map<String, String> allParams = params;

        /*Check if Do Not Track (DNT) is active*/
        if (LVDOConstants.doNotTrack)
            allParams.put(dntPlaceholder, enabledValue);
        else
            allParams.put(dntPlaceholder, "0");

        // Device details
        allParams.put(diPlaceholder, LVDOAdUtil.getAdIdentifier(context));
        return allParams;
    }

    /**
     * Writes each byte as two lowercase hex digits, so a 16-byte MD5 digest becomes 32 characters.
     */
    private static String toHex(byte[] bytes) {
        final StringBuilder hex = new StringBuilder();

        for (byte b : bytes) {
            // Masking with 0xFF turns the signed byte into 0–255: byte -1 becomes 255, written as
            // "ff".
            int value = (b & 0xFF);
            // Values below 16 are padded with a leading zero: 0x0A gives "0a", not "a".
            if (value < 0x10) {
                hex.append("0");
            }

            hex.append(Integer.toHexString(value));

        }

        return hex.toString();
    }

    /**
     * Returns "na" both for a null input and when encoding throws, so the map never gets a null
     * value from this method.
     */
    private static String urlEncode(String str) {
        String encodedStr = na;
        try {
            if (str != null) {
                encodedStr = URLEncoder.encode(str, utf8Charset);
            }
        } catch (UnsupportedEncodingException e) {
            ChocolateLogger.e(logTag, encodingErrorPrefix + e);
        }
        return encodedStr;
    }
}
