/*
 * Describes one pond and its cell grid, which has a fixed column count and a variable row count
 * bounded by PondGrid. The derived properties clamp the row count to that range and map a
 * zero-based cell index to a one-based row and column. defaults supplies five sample ponds.
 */
package com.norvirix.yiyudevice.data

data class Pond(
    val pondId: String = "",
    val name: String = "",
    val subtitle: String? = null,
    val sortOrder: Int = 0,
    val address: String? = null,
    val cellRows: Int? = null,
    val farmId: String? = null,
    val ownerUserId: Long? = null,
    val isOwner: Boolean? = null,
) {
    val id: String get() = pondId

    // 超出允许范围的行数回退为默认行数
    val rowCount: Int
        get() = cellRows?.takeIf { it in PondGrid.MIN_ROWS..PondGrid.MAX_ROWS } ?: PondGrid.DEFAULT_ROWS
    /**
     * For example, cellRows = 4 gives 12 cells, and a null or out-of-range cellRows gives 3 × 3 =
     * 9 cells.
     */
    val cellCount: Int get() = rowCount * PondGrid.COLUMNS
    val canAddRow: Boolean get() = rowCount < PondGrid.MAX_ROWS
    val canRemoveRow: Boolean get() = rowCount > PondGrid.MIN_ROWS
    val maxCellIndex: Int get() = cellCount - 1

    /**
     * Valid indexes run from 0 to maxCellIndex; for example, index 4 gives row 2 and column 2.
     */
    fun rowOf(cellIndex: Int): Int = cellIndex / PondGrid.COLUMNS + 1
    fun columnOf(cellIndex: Int): Int = cellIndex % PondGrid.COLUMNS + 1

    /**
     * This reads address, not subtitle, so a null or empty address shows the placeholder text.
     */
    val displaySubtitle: String
        get() = address?.takeIf { it.isNotEmpty() } ?: "点击展开添加设备"

    companion object {
        /**
         * None of these ponds sets an address, so each one shows the placeholder as its
         * displaySubtitle.
         */
        val defaults = listOf(
            Pond("pond-1", "1号鱼塘", subtitle = "南沙测试基地", sortOrder = 0),
            Pond("pond-2", "2号鱼塘", subtitle = "南区 · A02", sortOrder = 1),
            Pond("pond-3", "3号鱼塘", subtitle = "北区 · B01", sortOrder = 2),
            Pond("pond-4", "4号鱼塘", subtitle = "北区 · B02", sortOrder = 3),
            Pond("pond-5", "5号鱼塘", subtitle = "实验区 · C01", sortOrder = 4),
        )
    }
}
