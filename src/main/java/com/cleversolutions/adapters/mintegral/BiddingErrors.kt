package com.cleversolutions.adapters.mintegral

import com.cleversolutions.ads.bidding.BiddingError

/** An SDK load error: code 3 (no fill) when the SDK gives no reason or reports no fill, else 0. */
internal fun toBiddingError(message: String?): BiddingError {
    if (message.isNullOrEmpty() || message.contains("no fill", ignoreCase = true))
        return BiddingError(3, message ?: "No Fill")
    return BiddingError(0, message)
}
