/*
 * Compares items by Pond.sortOrder; a non-Pond element throws ClassCastException.
 */
package com.norvirix.yiyudevice.ui

import com.norvirix.yiyudevice.data.Pond

internal class PondSortOrderComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Pond).sortOrder, (b as Pond).sortOrder)
}
