/*
 * Fixed grid and pond-count limits; Pond.rowCount enforces the row bounds.
 */
package com.norvirix.yiyudevice.data

object PondGrid {
    const val COLUMNS = 3
    const val DEFAULT_ROWS = 3
    const val MIN_ROWS = 3
    const val MAX_ROWS = 5
    const val MIN_PONDS = 1
    const val MAX_PONDS = 12
}
