/*
 * Builds an Android view for a Pangle feed ad and wires it to the SDK's interaction and video
 * callbacks. renderNativeAdView inflates a small or medium layout and fills in the title, source,
 * icon, call-to-action and ad logo. Views the user can tap are gathered as click views, and icon
 * and media views are gathered as creative views. Both lists are then registered with the ad, so
 * the SDK reports clicks through a listener that forwards them to the mediation listener. The
 * medium layout also gets a video or the first image in its media container. When the video errors
 * or completes, addVideoCoverImage replaces the video with a cover image it downloads.
 */
package com.elviza.android.ads.pangle;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.MediationNativeAdListener;
import com.elviza.android.ads.Mediator;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

class PangleNativeAdHelper {
    private static final String logTag = "PangleMediatorNAD";
    static ViewGroup renderNativeAdView(final Context context, final Mediator mediator, final MediationNativeAdListener nativeAdListener, final TTFeedAd ttFeedAd, int template) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Template 0 selects the small layout, and any other value selects the medium one. Only
        // template 1 fills the description, so template 2 would show the medium layout with its
        // body text unset.
        ViewGroup nativeAdView = (ViewGroup) layoutInflater.inflate(template == 0?R.layout.elviza_small_native_template : R.layout.elviza_medium_native_template, null);
        List<View> clickViews = new ArrayList<>();
        List<View> creativeViews = new ArrayList<>();

        // assign native title
        ChocolateLogger.i(logTag, "ad.getTitle() " + ttFeedAd.getTitle());
        TextView titleView = nativeAdView.findViewById(R.id.primary);
        titleView.setText(ttFeedAd.getTitle());
        // The title is always a click view. Source, call-to-action and logo join the list only
        // when the ad supplies them.
        clickViews.add(titleView);

        // assign native description
        if(template == 1) {
            ChocolateLogger.i(logTag, "ad.getDescription() " + ttFeedAd.getDescription());
            TextView desc = nativeAdView.findViewById(R.id.body);
            desc.setText(ttFeedAd.getDescription());
            clickViews.add(desc);
        }

        // When the ad has no source, the layout's own text in that view is left as is.
        if (ttFeedAd.getSource() != null) {
            ChocolateLogger.i(logTag, "ad.getSource() " + ttFeedAd.getSource());
            TextView source = nativeAdView.findViewById(R.id.ad_notification_view);
            source.setText(ttFeedAd.getSource());
            clickViews.add(source);
        }

        // assign the icon
        TTImage icon = ttFeedAd.getIcon();
        if(icon != null && icon.isValid()) {
            ChocolateLogger.i(logTag, "icon.getImageUrl() " + icon.getImageUrl() + " w: " + icon.getWidth() + " h: " + icon.getHeight());
            ImageView iconView = new ImageView(context);
            PangleImageHelper.loadImage(context, icon.getImageUrl(), iconView);

            FrameLayout iconContainer = nativeAdView.findViewById(R.id.icon_container);
            FrameLayout.LayoutParams iconLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // The icon container is cleared before the new ImageView goes in, so the icon is the
            // container's only child.
            iconContainer.removeAllViews();
            iconContainer.addView(iconView, iconLayoutParams);
            creativeViews.add(iconView);
        }

        if(ttFeedAd.getButtonText() != null) {
            ChocolateLogger.i(logTag, "ad.getButtonText() " + ttFeedAd.getButtonText());
            Button call2Action = nativeAdView.findViewById(R.id.cta);
            call2Action.setText(ttFeedAd.getButtonText());
            clickViews.add(call2Action);
        }

        //privacy policy
        Bitmap adLogo = ttFeedAd.getAdLogo();
        ChocolateLogger.i(logTag, "ad.getAdLogoView: " + ttFeedAd.getAdLogoView() + " ad.getAdLogo: " + ttFeedAd.getAdLogo());
        if(adLogo != null) {
            ImageView adLogoView = nativeAdView.findViewById(R.id.native_privacy_information_icon_image);
            adLogoView.setImageBitmap(adLogo);
            clickViews.add(adLogoView);
        }

        // The small template has no media container, so views are registered here with at most the
        // icon as a creative view.
        if(template == 0) {
            ttFeedAd.registerViewForInteraction(nativeAdView, creativeViews, clickViews, createInteractionListener(mediator, nativeAdListener));
            return nativeAdView;
        }

        //add media view
        FrameLayout adContainer = nativeAdView.findViewById(R.id.media_view_container);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Clears the media container so the video or image added below is the only media shown.
        adContainer.removeAllViews();
        // Image modes 5 and 50 take the video branch, and 3 and 33 take the image branch. Any
        // other mode leaves the media container empty.
        if (ttFeedAd.getImageMode() == 5 ||
                ttFeedAd.getImageMode() == 50) {
            // video ad
            View videoView = ttFeedAd.getAdView();
            ChocolateLogger.i(logTag, "ad.getAdView (video): " + ttFeedAd.getAdView());
            if(videoView != null) {
                // An Android view that already has a parent cannot be added to another one. If the
                // SDK's video view is still attached elsewhere, its old parent is emptied first,
                // which removes any siblings as well. A failure there is logged and the add is
                // still attempted.
                if(videoView.getParent() != null && videoView.getParent() instanceof ViewGroup) {
                    try {
                        ((ViewGroup) videoView.getParent()).removeAllViews();
                    }
                    catch (Exception e) {
                        ChocolateLogger.e(logTag, "", e);
                    }
                }
                // The listener captures the media container so a cover image can replace the video
                // after an error or when playback completes.
                ttFeedAd.setVideoAdListener(createVideoAdListener(adContainer, layoutParams, ttFeedAd));
                creativeViews.add(videoView);
                adContainer.addView(videoView, layoutParams);
            }
        }
        else if ((ttFeedAd.getImageMode() == 3 ||
                ttFeedAd.getImageMode() == 33) &&
                ttFeedAd.getImageList() != null && !ttFeedAd.getImageList().isEmpty()) {
            // image ad
            TTImage image = ttFeedAd.getImageList().get(0);
            ChocolateLogger.i(logTag, "ad.getImage: " + image.getImageUrl() + " " + image.getWidth() + "/" + image.getHeight());
            if(image.isValid()) {
                ImageView creativeImage = new ImageView(context);
                PangleImageHelper.loadImage(context, image.getImageUrl(), creativeImage);
                adContainer.addView(creativeImage, layoutParams);
                creativeViews.add(creativeImage);
            }
        }

        // Registration comes after the media is added so the video or image view is included among
        // the creative views.
        ttFeedAd.registerViewForInteraction(nativeAdView, creativeViews, clickViews, createInteractionListener(mediator, nativeAdListener));

        return nativeAdView;
    }

    /**
     * Does nothing when the ad has no valid cover image. The frame's current contents stay until a
     * bitmap is delivered.
     */
    private static void addVideoCoverImage(final FrameLayout frameLayout, final FrameLayout.LayoutParams layoutParams, final TTFeedAd ttFeedAd) {
        if(ttFeedAd.getVideoCoverImage() == null || !ttFeedAd.getVideoCoverImage().isValid()) {
            return;
        }

        final ImageView coverImage = new ImageView(frameLayout.getContext());
        coverImage.setLayoutParams(layoutParams);

        try {
            DownloadBitmapTask task = new DownloadBitmapTask(frameLayout.getContext()) {
                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    // Runs when the task hands back a bitmap: the frame's views, such as the
                    // video, are replaced by the cover. A null bitmap still clears the frame and
                    // adds an empty image view.
                    frameLayout.removeAllViews();
                    coverImage.setImageBitmap(bitmap);
                    frameLayout.addView(coverImage);
                }
            };
            task.execute(new URL(ttFeedAd.getVideoCoverImage().getImageUrl()));
        }
        catch (MalformedURLException e) {
            ChocolateLogger.e(logTag, "addCoverImage failed", e);
        }
    }

    /**
     * Taps on click views and on creative views both reach the mediation listener as a single
     * native-click event. Impressions are not forwarded, and a null listener ignores clicks.
     */
    private static TTNativeAd.AdInteractionListener createInteractionListener(final Mediator mediator, final MediationNativeAdListener nativeAdListener) {
        return new TTNativeAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, TTNativeAd ad) {
                ChocolateLogger.i(logTag, "native onAdClicked.  view: " + view);
                if(nativeAdListener != null) nativeAdListener.onNativeAdClicked(mediator);
            }

            @Override
            public void onAdCreativeClick(View view, TTNativeAd ad) {
                ChocolateLogger.i(logTag, "native onAdCreativeClick.  view: " + view);
                if(nativeAdListener != null) nativeAdListener.onNativeAdClicked(mediator);
            }

            @Override
            public void onAdShow(TTNativeAd ad) {
            }
        };
    }

    /**
     * Builds the video listener for a feed ad. Only an error or completion changes the UI, by
     * showing the cover image in the captured frame; the other callbacks just log.
     */
    private static TTFeedAd.VideoAdListener createVideoAdListener(final FrameLayout frameLayout, final FrameLayout.LayoutParams layoutParams, final TTFeedAd ttFeedAd) {
        return new TTFeedAd.VideoAdListener() {
            @Override
            public void onVideoLoad(TTFeedAd ttFeedAd) {
                ChocolateLogger.i(logTag, "onVideoLoad");
            }

            @Override
            public void onVideoError(int i, int i1) {
                ChocolateLogger.i(logTag, "onVideoError");
                // onVideoError has no ad parameter, so it uses the captured feed ad to find the
                // cover image.
                addVideoCoverImage(frameLayout, layoutParams, ttFeedAd);
            }

            @Override
            public void onVideoAdStartPlay(TTFeedAd ttFeedAd) {
                ChocolateLogger.i(logTag, "onVideoAdStartPlay");
            }

            @Override
            public void onVideoAdPaused(TTFeedAd ttFeedAd) {
                ChocolateLogger.i(logTag, "onVideoAdPaused");
            }

            @Override
            public void onVideoAdContinuePlay(TTFeedAd ttFeedAd) {
                ChocolateLogger.i(logTag, "onVideoAdContinuePlay");
            }

            @Override
            public void onProgressUpdate(long l, long l1) {
                ChocolateLogger.i(logTag, "onProgressUpdate " + l + " | " + l1);
            }

            @Override
            public void onVideoAdComplete(TTFeedAd ad) {
                ChocolateLogger.i(logTag, "onVideoAdComplete");
                // Here the parameter is named ad, so ttFeedAd still refers to the captured feed ad
                // rather than the callback argument.
                addVideoCoverImage(frameLayout, layoutParams, ttFeedAd);
            }
        };
    }
}
