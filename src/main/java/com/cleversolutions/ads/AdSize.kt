package com.cleversolutions.ads

/** Ad size in dp. */
class AdSize(val width: Int, val height: Int)
