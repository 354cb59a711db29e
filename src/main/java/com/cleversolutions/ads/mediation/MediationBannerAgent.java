/*
 * Adds a size and a refresh timer to the agent. Each successful load posts requestAd 30 s later on
 * the main thread and replaces any earlier pending refresh, so a loaded banner reloads on that
 * cycle. Pausing cancels the pending refresh, and resuming reschedules it if an ad is cached.
 * disposeAd cancels the pending refresh.
 */
package com.cleversolutions.ads.mediation;

import android.view.View;
import android.view.ViewGroup;
import com.cleversolutions.ads.AdSize;
import com.cleversolutions.basement.CASHandler;
import com.cleversolutions.basement.CASJob;

/** An agent whose ad is a view. Once loaded it reloads itself every 30 s unless paused. */
public abstract class MediationBannerAgent extends MediationAgent {
    private static final long REFRESH_INTERVAL_MILLIS = 30_000L;

    private AdSize size = new AdSize(320, 50);
    private CASJob refreshJob;
    private boolean refreshPaused;

    public abstract View getView();

    public AdSize getSize() {
        return size;
    }

    public void setSize(AdSize size) {
        this.size = size;
    }

    @Override
    protected void onAdLoaded() {
        super.onAdLoaded();
        // Each load, including one started by a refresh, restarts the 30 s countdown.
        scheduleRefresh();
    }

    public void setRefreshTimerPause(boolean paused) {
        refreshPaused = paused;
        // Resuming starts a full 30 s interval again, not the time that was left.
        if (paused) cancelRefresh();
        else if (isAdCached()) scheduleRefresh();
    }

    private void scheduleRefresh() {
        // Cancelling first keeps at most one refresh pending.
        cancelRefresh();
        if (!refreshPaused) refreshJob = CASHandler.INSTANCE.post(REFRESH_INTERVAL_MILLIS, this::requestAd);
    }

    private void cancelRefresh() {
        if (refreshJob != null) refreshJob.cancel();
        refreshJob = null;
    }

    @Override
    public void disposeAd() {
        cancelRefresh();
        super.disposeAd();
    }

    public final void destroyMainThread(Object target) {
        // Null targets are ignored; the removal happens on a later main-thread turn.
        if (target != null) CASHandler.INSTANCE.post(() -> onDestroyMainThread(target));
    }

    /** Detaches a view from its parent. */
    protected void onDestroyMainThread(Object target) {
        // Does nothing for a non-view or for a view without a ViewGroup parent.
        if (target instanceof View && ((View) target).getParent() instanceof ViewGroup) {
            ((ViewGroup) ((View) target).getParent()).removeView((View) target);
        }
    }
}
