/*
 * Shared limits for current samples: a cap of 60 and a time window.
 */
package com.norvirix.yiyudevice.data

object CurrentCurve {
    const val MAX_SAMPLES = 60
    /**
     * 5 × 60 × 1000 = 300,000 ms, which is five minutes.
     */
    const val WINDOW_MS = 5 * 60 * 1000L
}
