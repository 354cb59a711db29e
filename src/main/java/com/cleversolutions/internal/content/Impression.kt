package com.cleversolutions.internal.content

import com.cleversolutions.ads.AdType

/** One shown ad, as analytics reports it. */
interface Impression {
    fun getPriceAccuracy(): Int

    fun getNetwork(): String

    fun getAdType(): AdType

    fun getIdentifier(): String

    fun getRevenue(): Double
}
