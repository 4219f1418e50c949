/*
 * Base banner PlayAdCallback that only logs each playback event under the mediator's tag and
 * reports nothing to any listener. VungleMediator subclasses it anonymously and overrides
 * onAdClick to forward clicks, so the other events stay log-only.
 */
package com.elviza.android.ads.vungle;

import com.elviza.android.ads.ChocolateLogger;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.error.VungleException;

/**
 * Package-private, so it is used only from this package.
 */
class BannerPlayAdCallback implements PlayAdCallback
{
    @Override
    public void creativeId(String id)
    {
        ChocolateLogger.i(VungleMediator.TAG, "creativeId: " + id);
    }

    @Override
    public void onAdClick(String id)
    {
        ChocolateLogger.i(VungleMediator.TAG, "onAdClick: " + id);
    }

    @Override
    public void onAdEnd(String id)
    {
        ChocolateLogger.i(VungleMediator.TAG, "onAdEnd: " + id);
    }

    @Override
    public void onAdEnd(String id, boolean completed, boolean isCTAClicked)
    {
        ChocolateLogger.i(VungleMediator.TAG, "onAdEnd: " + id + " completed: " + completed + " isCTAClicked: " + isCTAClicked);
    }

    @Override
    public void onAdLeftApplication(String id)
    {
        ChocolateLogger.i(VungleMediator.TAG, "onAdLeftApplication: " + id);
    }

    @Override
    public void onAdRewarded(String id)
    {
        ChocolateLogger.i(VungleMediator.TAG, "onAdRewarded: " + id);
    }

    @Override
    public void onAdStart(String id)
    {
        ChocolateLogger.i(VungleMediator.TAG, "onAdStart: " + id);
    }

    @Override
    public void onAdViewed(String id)
    {
        ChocolateLogger.i(VungleMediator.TAG, "onAdViewed: " + id);
    }

    /**
     * Playback errors are only logged here, so a banner that fails after it was reported loaded
     * raises no listener callback.
     */
    @Override
    public void onError(String id, VungleException error)
    {
        ChocolateLogger.i(VungleMediator.TAG, "onError: " + id + " error: " + error);
    }
}
