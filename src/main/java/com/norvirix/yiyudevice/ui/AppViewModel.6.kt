/*
 * Holds the screen's UiState in one flow and offers three suspend operations that change its pond
 * list: resize a pond's rows, add a pond and delete a pond. Each first checks rules against the
 * current state, writing a message to error and returning false on a breach. With no user, changes
 * go to local anonymous storage and are copied into state. With a user, YiYuApi is called and its
 * returned rows, sorted by sortOrder, replace the list, with loadPondsInternal() used when none
 * come back. Exceptions go to report() and yield false.
 */
package com.norvirix.yiyudevice.ui

import androidx.lifecycle.ViewModel
import com.norvirix.yiyudevice.data.Pond
import com.norvirix.yiyudevice.data.YiYuApi
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel : ViewModel() {

    /**
     * Every method replaces this value through copy(), so unrelated fields of UiState keep their
     * values.
     */
    private val _state = MutableStateFlow(UiState())

    suspend fun setPondRows(pond: Pond, newRows: Int): Boolean {
        // An out-of-range count fails before any lookup, while an unchanged count succeeds with no
        // write at all.
        if (newRows !in 3..5) {
            _state.value = _state.value.copy(error = "行数必须为 3-5 之间的整数"); return false
        }
        if (newRows == pond.rowCount) return true
        // Each row holds 3 cells; cells at or beyond this index would be dropped.
        val cellsOfNew = newRows * 3
        // With newRows = 4, cellsOfNew is 12, so a device at cellIndex 13 blocks the change; the
        // highest such index picks the row named in the message.
        val overflow = _state.value.deployments
            .filter { it.pondId == pond.id && it.cellIndex >= cellsOfNew }
            .maxByOrNull { it.cellIndex }
        if (overflow != null) {
            _state.value = _state.value.copy(error = "第 ${pond.rowOf(overflow.cellIndex)} 行还有设备，请先移除该行的设备")
            return false
        }
        // Anonymous resizing saves the count into the whole stored map and changes only the
        // matching pond in state.
        if (_state.value.user == null) {
            val current = readAnonymousPondRows().toMutableMap()
            current[pond.id] = newRows
            saveAnonymousPondRows(current)
            _state.value = _state.value.copy(ponds = _state.value.ponds.map { if (it.id == pond.id) it.copy(rows = newRows) else it })
            return true
        }
        return try {
            val detail = YiYuApi.updatePondRows(pond.pondId, newRows)
            val rows = detail.rows ?: emptyList()
            // An empty or null row list falls back to loadPondsInternal() but still counts as
            // success.
            if (rows.isNotEmpty()) {
                _state.value = _state.value.copy(ponds = rows.sortedBy { it.sortOrder })
                return true
            }
            loadPondsInternal()
            true
        } catch (e: Exception) {
            report(e)
            false
        }
    }

    suspend fun addPond(): Boolean {
        // The 12-pond size cap applies only without a user; signed-in creation leaves limits to
        // the server call.
        if (_state.value.user == null && _state.value.ponds.size >= 12) {
            _state.value = _state.value.copy(error = "最多只能有 12 个鱼塘"); return false
        }
        if (_state.value.user == null) {
            val existing = _state.value.ponds
            // The number of an anonymous pond is made of all digits in its id.
            val maxNum = existing.maxOfOrNull { it.id.filter { c -> c.isDigit() }.toIntOrNull() ?: 0 } ?: 0
            val nextNum = maxOf(maxNum, anonymousPondSeq()) + 1
            if (nextNum > 12) {
                _state.value = _state.value.copy(error = "最多只能有 12 个鱼塘"); return false
            }
            // sortOrder equal to the old list size puts the new pond last.
            val newPond = Pond(id = "pond-$nextNum", name = "${nextNum}号鱼塘", sortOrder = existing.size)
            val mutable = existing + newPond
            saveAnonymousPonds(mutable)
            setAnonymousPondSeq(nextNum)
            _state.value = _state.value.copy(ponds = mutable)
            return true
        }
        return try {
            val created = YiYuApi.createPond(_state.value.selectedFarmId)
            val rows = created.rows ?: emptyList()
            if (rows.isNotEmpty()) {
                _state.value = _state.value.copy(ponds = rows.sortedBy { it.sortOrder })
                return true
            }
            loadPondsInternal()
            true
        } catch (e: Exception) {
            report(e)
            false
        }
    }

    suspend fun deletePond(pond: Pond): Boolean {
        // The last remaining pond can never be deleted, signed in or not.
        if (_state.value.ponds.size <= 1) {
            _state.value = _state.value.copy(error = "至少要保留 1 个鱼塘"); return false
        }
        // Devices are matched by pond.id, while the server call below uses pond.pondId.
        val deviceCount = _state.value.deployments.count { it.pondId == pond.id }
        if (deviceCount > 0) {
            _state.value = _state.value.copy(error = "该鱼塘还有 $deviceCount 台设备，请先移除后再删除鱼塘")
            return false
        }
        if (_state.value.user == null) {
            val next = _state.value.ponds.filter { it.id != pond.id }
            saveAnonymousPonds(next)
            _state.value = _state.value.copy(ponds = next)
            return true
        }
        return try {
            val detail = YiYuApi.deletePond(pond.pondId)
            val rows = detail.rows ?: emptyList()
            if (rows.isNotEmpty()) {
                _state.value = _state.value.copy(ponds = rows.sortedBy { it.sortOrder })
                return true
            }
            loadPondsInternal()
            true
        } catch (e: Exception) {
            report(e)
            false
        }
    }

}
