/*
 * The four ad formats; the manager keeps at most one loaded agent per value.
 */
package com.cleversolutions.ads

enum class AdType {
    Banner,
    Interstitial,
    Rewarded,
    Native
}
