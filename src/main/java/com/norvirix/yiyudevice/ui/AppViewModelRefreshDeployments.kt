/*
 * Fills in missing scheduleEnabled flags by querying each device's schedule in its own async
 * child, with the semaphore capping simultaneous API calls. It returns once every child has
 * finished.
 */
package com.norvirix.yiyudevice.ui

import com.norvirix.yiyudevice.data.YiYuApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun CoroutineScope.refreshDeploymentSchedules(
    ids: List<String>,
    limiter: Semaphore,
    model: AppViewModel,
    accountId: Int,
) {
    ids.map { deviceId ->
        async {
            // 查询失败时不更新该设备
            val enabled = limiter.withPermit {
                try {
                    YiYuApi.schedule(deviceId).row?.isEnabled == true
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the scope stops the work instead of being
                    // treated as a failed query.
                    throw e
                } catch (e: Exception) {
                    null
                }
            }
            // The write is skipped when the query failed or the signed-in account changed
            // meanwhile. Only deployments still null are set, for example enabled true becomes 1.
            if (enabled != null && model._state.value.user?.id == accountId) {
                val s = model._state.value
                model._state.value = s.copy(deployments = s.deployments.map { deployment ->
                    if (deployment.deviceId == deviceId && deployment.scheduleEnabled == null) {
                        deployment.copy(scheduleEnabled = if (enabled) 1 else 0)
                    } else {
                        deployment
                    }
                })
            }
        }
    }.awaitAll()
}
