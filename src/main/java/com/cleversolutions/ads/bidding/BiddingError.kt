package com.cleversolutions.ads.bidding

/** Codes: 0 internal, 3 no fill, else the HTTP code of a failed bid request. */
class BiddingError(val code: Int, val message: String)
