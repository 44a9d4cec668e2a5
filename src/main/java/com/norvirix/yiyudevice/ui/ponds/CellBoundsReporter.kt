/*
 * Works as a layout callback for one grid cell, recording that cell's bounds in root coordinates
 * into a shared snapshot map keyed by cell index.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

internal class CellBoundsReporter(
    private val cellBounds: SnapshotStateMap<Int, Rect>,
    private val index: Int,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        val bounds = coordinates.boundsInRoot()
        // Writes only on change, because every write to the snapshot map notifies its readers.
        if (cellBounds[index] != bounds) {
            cellBounds[index] = bounds
        }
    }
}
