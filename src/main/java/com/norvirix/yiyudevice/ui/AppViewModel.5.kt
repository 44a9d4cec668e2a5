/*
 * Keeps one UI state flow that farm and pond edits rewrite. Each edit calls the API, replaces the
 * matching list in state with the rows it returns, and turns any exception into a report and a
 * false result. When no user is signed in, pond loading and renaming skip the API and work on
 * ponds held locally.
 */
package com.norvirix.yiyudevice.ui

import androidx.lifecycle.ViewModel
import com.norvirix.yiyudevice.data.Farm
import com.norvirix.yiyudevice.data.Pond
import com.norvirix.yiyudevice.data.YiYuApi
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel : ViewModel() {
    companion object

    /**
     * Every update copies the whole state, so fields an edit does not touch keep their values.
     */
    private val _state = MutableStateFlow(UiState())

    suspend fun deleteFarm(farm: Farm): Boolean = try {
        // Throws when signed out, before any API call; the catch below turns that into a report
        // and false.
        check(_state.value.user != null) { "请先登录后管理养殖场" }
        // A null rows list counts as empty, which clears the farms in state.
        val rows = YiYuApi.deleteFarm(farm.id).rows ?: emptyList()
        _state.value = _state.value.copy(farms = rows)
        // 删除的是当前选中的养殖场时，回到默认养殖场
        if (_state.value.selectedFarmId == farm.id) {
            selectFarm("farm-default")
        }
        true
    } catch (e: Exception) {
        report(e)
        false
    }

    suspend fun movePond(pond: Pond, targetFarm: Farm): Boolean = try {
        check(_state.value.user != null) { "请先登录后移动鱼塘" }
        val rows = YiYuApi.movePond(pond.id, targetFarm.id).rows ?: emptyList()
        // Sorting by pondId keeps the same order that loading and renaming use.
        _state.value = _state.value.copy(ponds = rows.sortedBy { it.pondId })
        true
    } catch (e: Exception) {
        report(e)
        false
    }

    private suspend fun loadPondsInternal() {
        // 未登录时使用本地保存的鱼塘
        if (_state.value.user == null) {
            _state.value = _state.value.copy(ponds = readAnonymousPonds())
            return
        }
        val list = try {
            val rows = YiYuApi.ponds().rows ?: emptyList()
            // An empty server list falls back to Pond.defaults.
            if (rows.isEmpty()) Pond.defaults else rows.sortedBy { it.pondId }
        } catch (e: Exception) {
            // A failure also falls back to the defaults, and unlike the other methods it is not
            // reported.
            Pond.defaults
        }
        _state.value = _state.value.copy(ponds = list)
    }

    suspend fun renamePond(pond: Pond, newName: String): Boolean {
        // For example, "  A1 " becomes "A1", while all-whitespace input becomes empty and is
        // rejected.
        val name = newName.trim()
        if (name.isEmpty()) {
            _state.value = _state.value.copy(errorMessage = "鱼塘名称不能为空")
            return false
        }
        // 未登录时只在本地改名
        if (_state.value.user == null) {
            // The local rename matches on id, but the server call below passes pondId.
            val ponds = _state.value.ponds.map { if (it.id == pond.id) it.copy(name = name) else it }
            _state.value = _state.value.copy(ponds = ponds)
            return true
        }
        return try {
            val rows = YiYuApi.renamePond(pond.pondId, name).rows ?: emptyList()
            if (rows.isNotEmpty()) {
                _state.value = _state.value.copy(ponds = rows.sortedBy { it.pondId })
            } else {
                // An empty reply triggers a full reload instead of clearing the list.
                loadPondsInternal()
            }
            true
        } catch (e: Exception) {
            report(e)
            false
        }
    }
}
