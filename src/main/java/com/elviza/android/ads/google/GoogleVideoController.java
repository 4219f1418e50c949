/*
 * Plays a preroll video ad inside a RelativeLayout, using ExoPlayer with the IMA ads loader, and
 * reports each stage of the ad to a GooglePrerollAdListener. The constructor merges the request's
 * custom targeting into the ad tag URL and lays out a centered PlayerView. setUpPlayer must run
 * before playAd, because it builds the player that playAd uses. IMA events pass through
 * handleAdEvent and handleAdErrorEvent to the listener, while the shared flags adError,
 * adDisplayed and paused steer those callbacks, window focus changes and pause or resume.
 * releasePlayer frees the loader and player on completion, on a start after an error, and on
 * detach.
 */
package com.elviza.android.ads.google;

import android.content.Context;
import android.net.Uri;
import android.widget.RelativeLayout;

import com.elviza.android.ads.AdRequest;
import com.elviza.android.ads.ChocolateLogger;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.net.URLEncoder;
import java.util.Iterator;

class GoogleVideoController extends RelativeLayout {

    private static final String TAG = "PrerollView";
    private SimpleExoPlayer player;
    private String adTagUrl;
    private String slotId;
    private GooglePrerollAdListener listener;
    private PlayerView playerView;
    private ImaAdsLoader adsLoader;
    private String appName;
    /**
     * adDisplayed is true from STARTED until completion, and only focus changes set paused. Once
     * adError is set it stays set, which blocks the shown and completed callbacks.
     */
    private boolean paused, adDisplayed, adError;

    GoogleVideoController(Context context, String zoneTagUrl, String slotId, GooglePrerollAdListener listener, AdRequest adRequest) {
        super(context);
        this.slotId = slotId;
        this.listener = listener;
        // Concatenating with an empty string turns a null app name into the text "null", so the
        // user agent built in setUpPlayer always has a value.
        appName = "" + adRequest.getAppName();
        adTagUrl = addCustomTargeting(zoneTagUrl, adRequest);
        // The view is created here but is added to the layout only in setUpPlayer.
        playerView = new PlayerView(getContext());
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT, TRUE);
        playerView.setLayoutParams(lp);
    }

    /**
     * The configuration is ignored, and the one loader built in setUpPlayer is returned for every
     * request.
     */
    private AdsLoader getAdsLoader(MediaItem.AdsConfiguration adsConfiguration) {
        return adsLoader;
    }


    /**
     * Adds each non-null targeting value to the cust_params parameter, with the value URL-encoded
     * and the separators written as %3D and %26. For example, with targeting {k:"v"},
     * "...&cust_params=a%3Db&env=vp" becomes "...&cust_params=a%3Db%26k%3Dv&env=vp", and a URL
     * without cust_params gets "&cust_params=k%3Dv" appended.
     */
    private String addCustomTargeting(String zoneTagUrl, AdRequest request) {

        try {
            if (request.getCustomTargeting() != null && request.getCustomTargeting().length() > 0) {
                StringBuilder customParam = new StringBuilder();
                Iterator<String> keys = request.getCustomTargeting().keys();

                while (keys.hasNext()) {

                    String key = keys.next();
                    String value = request.getCustomTargeting().optString(key, null);

                    if (value != null) {
                        if (customParam.length() > 0) {
                            customParam.append("%26");
                        }
                        customParam.append(key).append("%3D").append(URLEncoder.encode(value, "UTF-8"));
                        ChocolateLogger.i(TAG, "addCustomTargeting: " + key + "=" + value);
                    }
                }

                int startIndex = zoneTagUrl.indexOf("cust_params=");

                if (startIndex != -1) {
                    StringBuilder sb = new StringBuilder(zoneTagUrl);
                    String substring = "cust_params=";
                    startIndex += substring.length();
                    // The next "&" after the parameter marks where its value ends, so the new
                    // pairs are inserted there; if there is none, the value runs to the end of the
                    // URL and they are appended.
                    int endIndex = sb.indexOf("&", startIndex);

                    if (endIndex != -1) {
                        sb.insert(endIndex, "%26" + customParam.toString());
                        zoneTagUrl = sb.toString();
                    } else {
                        zoneTagUrl = sb.toString() + "%26" + customParam.toString();
                    }

                } else {
                    zoneTagUrl += "&cust_params=" + customParam.toString();
                }

                return zoneTagUrl;
            }

        } catch (Exception ex) {
            ChocolateLogger.e(TAG, "addCustomParams: ", ex);
        }

        return zoneTagUrl;
    }

    /**
     * The completion callback fires only if no error was reported; either way, the view is emptied
     * and the player is freed.
     */
    private void onAdCompleted() {
        adDisplayed = false;
        if (!adError) {
            listener.onPrerollAdCompleted(this, slotId);
        }
        ChocolateLogger.i(TAG, "adCompleted.  isAdError?: " + adError);
        removeAllViews();
        releasePlayer();
    }

    /**
     * adError is set before the listener call, so a later STARTED or ALL_ADS_COMPLETED is not
     * reported as success.
     */
    private void handleAdErrorEvent(AdErrorEvent event) {
        ChocolateLogger.e(TAG, "handleAdErrorEvent: " + event.getError().toString());
        adError = true;
        listener.onPrerollAdFailed(this, slotId, 3);
    }


    private void handleAdEvent(AdEvent adEvent) {

        switch (adEvent.getType()) {
            case LOADED:
                ChocolateLogger.i(TAG, "Event: " + adEvent.getType());
                listener.onPrerollAdLoaded(this, slotId);
                break;
            case STARTED:
                ChocolateLogger.i(TAG, "Event: " + adEvent.getType());
                onAdStarted();
                break;
            case TAPPED:
                ChocolateLogger.i(TAG, "Event: " + adEvent.getType());
                listener.onPrerollAdClicked(this, slotId);
                break;
            case COMPLETED:
                // A preroll sends COMPLETED and then ALL_ADS_COMPLETED; only the last completes it.
                ChocolateLogger.i(TAG, "Event: " + adEvent.getType());
                break;
            // After onAdCompleted has already freed the player, this second release finds player
            // null and only clears the view's player again.
            case ALL_ADS_COMPLETED:
                ChocolateLogger.i(TAG, "Event : " + adEvent.getType());
                onAdCompleted();
                releasePlayer();
            default:
                break;
        }
    }

    /**
     * If an error came before the ad started, the ad is torn down instead of being reported as
     * shown.
     */
    private void onAdStarted() {
        adDisplayed = true;
        if (!adError) {
            listener.onPrerollAdShown(this, slotId);
        } else {
            ChocolateLogger.e(TAG, "Ad Playback Error");
            removeAllViews();
            releasePlayer();
        }
    }

    /**
     * The loader is detached from the player before either is released, and the player field is
     * then nulled so that later calls skip this block. Failures are logged rather than thrown.
     */
    void releasePlayer() {
        try {
            if (player != null) {
                adsLoader.setPlayer(null);
                adsLoader.release();
                playerView.setPlayer(null);
                player.release();
                player = null;
                ChocolateLogger.i(TAG, "Player released");
            }
            playerView.setPlayer(null);
        } catch (Exception ex) {
            ChocolateLogger.e(TAG, "destroy", ex);
        }
    }

    /**
     * The paused flag is not changed here; onWindowFocusChanged updates it after this call.
     */
    void pausePlayer() {
        if (player != null && adDisplayed && !paused) {
            ChocolateLogger.i(TAG, "player pause");
            player.pause();
        }
    }

    /**
     * Precondition: setUpPlayer has run and the player has not been released, otherwise player is
     * null.
     */
    void playAd() {
        player.setPlayWhenReady(true);
        ChocolateLogger.i(TAG, "playAd");
    }

    /**
     * prepare() loads the ad, but playback waits for playAd, because ExoPlayer does not play until
     * play-when-ready is set. The built-in controls are hidden.
     */
    void setUpPlayer() {
        this.addView(playerView);
        adsLoader = new ImaAdsLoader.Builder(getContext())
                .setAdEventListener(new AdEvent.AdEventListener() {
                    @Override
                    public void onAdEvent(AdEvent adEvent) {
                        handleAdEvent(adEvent);
                    }
                }).setAdErrorListener(new AdErrorEvent.AdErrorListener() {
                    @Override
                    public void onAdError(AdErrorEvent adErrorEvent) {
                        handleAdErrorEvent(adErrorEvent);
                    }
                }).build();
        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), appName));

        DefaultMediaSourceFactory adsMediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
        adsMediaSourceFactory.setAdsLoaderProvider(this::getAdsLoader);
        adsMediaSourceFactory.setAdViewProvider(playerView);

        // The content is a bundled asset, and the ad tag attached to the media item makes the IMA
        // loader play the preroll before it.
        Uri contentUri = Uri.parse("file:///android_asset/vpaid_blankvideo.mp4");
        Uri adTagUri = Uri.parse(adTagUrl);
        MediaItem mediaItem = new MediaItem.Builder().setUri(contentUri).setAdTagUri(adTagUri).build();

        player = new SimpleExoPlayer.Builder(getContext()).setMediaSourceFactory(adsMediaSourceFactory).build();
        playerView.setPlayer(player);
        playerView.setUseController(false);

        // The IMA loader must be given the player before prepare so that it can follow playback.
        adsLoader.setPlayer(player);
        player.setMediaItem(mediaItem);
        player.prepare();
    }

    void resumePlayer() {
        if (player != null && adDisplayed && paused) {
            ChocolateLogger.i(TAG, "player resume");
            player.play();
        }
    }

    /**
     * Leaving the window frees the player, so a detached view does not keep it.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ChocolateLogger.i(TAG, "onDetachedFromWindow");
        releasePlayer();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ChocolateLogger.i(TAG, "onWindowFocusChanged hasFocus:" + hasFocus + " isPaused: " + paused + " isAdDisplayed: " + adDisplayed);

        if (hasFocus) {
            if (adDisplayed && paused) {
                resumePlayer();
                paused = false;
            }
        } else {
            if (adDisplayed && !paused) {
                pausePlayer();
                paused = true;
            }
        }

    }
}
