package com.telradex.common

import android.content.Context

/**
 * Holds when a store review may be asked for: after minUsageMs of foreground use and minLaunches
 * app launches, as counted by the given AppStatistics.
 */
class GoogleReviewManager(val minUsageMs: Long, val minLaunches: Int, val stats: AppStatistics, val context: Context)
