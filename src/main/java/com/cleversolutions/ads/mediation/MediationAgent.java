/*
 * Base of every network agent. It holds the agent's network, unit id, type and price, tracks
 * whether an ad is loaded, and forwards each event to one listener that setListener replaces.
 * Subclasses call the protected on... methods, which update the loaded flag where needed and then
 * notify the listener if one is set. A shown ad records an impression of cpm / 1000 through
 * CASCore and the analytics reporter. Until setup runs, the agent reports an empty network and
 * unit id and the Interstitial type.
 */
package com.cleversolutions.ads.mediation;

import android.content.Context;
import android.util.Log;
import com.cleversolutions.ads.AdType;
import com.cleversolutions.ads.AdsSettings;
import com.cleversolutions.ads.android.CAS;
import com.cleversolutions.basement.CASHandler;
import com.cleversolutions.internal.content.Impression;
import com.cleversolutions.internal.services.CASCore;

/**
 * One ad of a network. Its events go to one listener: the manager while loading, the fullscreen
 * content while showing.
 */
public abstract class MediationAgent implements Impression {
    /**
     * Every method defaults to doing nothing, so a listener overrides only the events it uses, as
     * the manager and FullscreenAdContent do.
     */
    public interface Listener {
        default void onAdLoaded(MediationAgent agent) {}

        default void onAdFailedToLoad(MediationAgent agent, String message) {}

        default void onAdShown(MediationAgent agent) {}

        default void onAdShowFailed(MediationAgent agent, String message) {}

        default void onAdClicked(MediationAgent agent) {}

        default void onAdCompleted(MediationAgent agent) {}

        default void onAdClosed(MediationAgent agent) {}
    }

    private String network = "";
    private String identifier = "";
    private AdType adType = AdType.Interstitial;
    private double cpm;
    /**
     * Starts at 0; setup and onAdRevenuePaid overwrite it.
     */
    private int priceAccuracy;
    private double revenue;
    private boolean loaded;
    /**
     * One listener at a time: a new one replaces the old without notice, and disposeAd clears it.
     */
    private Listener listener;

    /** Called by whoever creates the agent. */
    public void setup(String network, String identifier, AdType adType, double cpm, int priceAccuracy) {
        this.network = network;
        this.identifier = identifier;
        this.adType = adType;
        this.cpm = cpm;
        this.priceAccuracy = priceAccuracy;
    }

    public abstract void requestAd();

    protected abstract void onRequestMainThread();

    public abstract String getCreativeIdentifier();

    public abstract String getVersionInfo();

    /**
     * Runs onRequestMainThread on a later main-thread turn, even when called from the main thread.
     */
    public final void requestMainThread() {
        CASHandler.INSTANCE.post(this::onRequestMainThread);
    }

    /**
     * Default for agents without a fullscreen ad: it reports a show failure to the listener
     * instead of showing.
     */
    public void showAd() {
        showFailed("Not a fullscreen ad");
    }

    /** Loaded and not yet shown or disposed. */
    public boolean isAdCached() {
        // Set by onAdLoaded; cleared by a failed load, a show and disposeAd.
        return loaded;
    }

    public boolean isShowWithoutNetwork() {
        return true;
    }

    public void disposeAd() {
        loaded = false;
        // Without a listener, later events from this agent reach no one.
        listener = null;
    }

    public Context getContext() {
        return CASCore.INSTANCE.getContextService().getContext();
    }

    public AdsSettings getAdSettings() {
        return CAS.getSettings();
    }

    /**
     * Debug level under tag CAS, prefixed with network and type, e.g. "Mintegral Banner: Load
     * failed (3): No Fill".
     */
    public void log(String text) {
        Log.d("CAS", network + " " + adType + ": " + text);
    }

    protected void onAdLoaded() {
        loaded = true;
        if (listener != null) listener.onAdLoaded(this);
    }

    protected void onAdFailedToLoad(String message, int code) {
        loaded = false;
        log("Load failed (" + code + "): " + message);
        if (listener != null) listener.onAdFailedToLoad(this, message);
    }

    protected void onAdFailedToLoad(int code) {
        // Only code 3 gets the no-fill text; any other code is reported as an internal error.
        onAdFailedToLoad(code == 3 ? "No Fill" : "Internal error", code);
    }

    protected void onAdShown() {
        // Cleared before revenue is paid and the listener notified, so the shown ad no longer
        // counts as cached.
        loaded = false;
        // Revenue per impression is the cpm divided by 1000, e.g. a cpm of 4.0 records 0.004.
        onAdRevenuePaid(cpm / 1000.0, priceAccuracy);
        if (listener != null) listener.onAdShown(this);
    }

    protected void onAdClicked() {
        if (listener != null) listener.onAdClicked(this);
    }

    protected void onAdCompleted() {
        if (listener != null) listener.onAdCompleted(this);
    }

    protected void onAdClosed() {
        if (listener != null) listener.onAdClosed(this);
    }

    protected void showFailed(String message) {
        if (listener != null) listener.onAdShowFailed(this, message);
    }

    /** Records the impression and reports it to analytics. */
    protected void onAdRevenuePaid(double revenue, int accuracy) {
        // Stored first, so the analytics reporter, which reads this agent as an Impression, sees
        // the new revenue and accuracy.
        this.revenue = revenue;
        this.priceAccuracy = accuracy;
        CASCore.INSTANCE.recordImpression(getContext(), revenue);
        CASCore.INSTANCE.getAnalyticsReporter().logImpression(this);
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public String getNetwork() {
        return network;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public AdType getAdType() {
        return adType;
    }

    public double getCpm() {
        return cpm;
    }

    @Override
    public int getPriceAccuracy() {
        return priceAccuracy;
    }

    @Override
    public double getRevenue() {
        return revenue;
    }
}
