/*
 * Holds the screen state for the app as one immutable UiState value and exposes a suspend call
 * that asks the server to sync a device's schedule. UiState gathers login, farm and pond data,
 * device status snapshots, schedule, paged activity log, alarm data and notification-focus flags.
 * Its derived properties compute counts and farm-filtered views on every access rather than
 * storing them. syncSchedule turns any failure into a false result after passing the error to
 * report.
 */
package com.norvirix.yiyudevice.ui

import androidx.lifecycle.ViewModel
import com.norvirix.yiyudevice.data.ActivityLog
import com.norvirix.yiyudevice.data.ActivitySummary
import com.norvirix.yiyudevice.data.AlarmBatchItem
import com.norvirix.yiyudevice.data.AlarmCounts
import com.norvirix.yiyudevice.data.AlarmDeliveryRecord
import com.norvirix.yiyudevice.data.AlarmJob
import com.norvirix.yiyudevice.data.AppTab
import com.norvirix.yiyudevice.data.AppUser
import com.norvirix.yiyudevice.data.CurrentSample
import com.norvirix.yiyudevice.data.DeviceDeployment
import com.norvirix.yiyudevice.data.DeviceSchedule
import com.norvirix.yiyudevice.data.DeviceStatus
import com.norvirix.yiyudevice.data.Farm
import com.norvirix.yiyudevice.data.Pond
import com.norvirix.yiyudevice.data.ScheduleEvent
import com.norvirix.yiyudevice.data.YiYuApi

class AppViewModel : ViewModel() {

    /**
     * Defaults describe the state before anything has loaded: isBootstrapping is true, there is
     * one default Farm and selectedFarmId is "farm-default", so farm filtering already works on an
     * empty list.
     */
    data class UiState(
        val selectedTab: AppTab = AppTab.PONDS,
        val user: AppUser? = null,
        val deployments: List<DeviceDeployment> = emptyList(),
        val ponds: List<Pond> = emptyList(),
        val farms: List<Farm> = listOf(Farm()),
        val selectedFarmId: String = "farm-default",
        val statuses: Map<String, DeviceStatus> = emptyMap(),
        val queriedStatusDeviceIds: Set<String> = emptySet(),
        val isStatusSnapshotExpired: Boolean = false,
        val currentHistory: Map<String, List<CurrentSample>> = emptyMap(),
        val schedule: DeviceSchedule? = null,
        val scheduleEvents: List<ScheduleEvent> = emptyList(),
        val isScheduleLoading: Boolean = false,
        val isScheduleSaving: Boolean = false,
        val activity: List<ActivityLog> = emptyList(),
        val activitySummary: ActivitySummary = ActivitySummary(),
        val activityDevices: List<String> = emptyList(),
        val isActivityLoading: Boolean = false,
        val isActivityLoadingMore: Boolean = false,
        val hasMoreActivity: Boolean = false,
        val alarmCounts: AlarmCounts = AlarmCounts(),
        val alarmJobs: List<AlarmJob> = emptyList(),
        val alarmRecords: List<AlarmDeliveryRecord> = emptyList(),
        val alarmBatchItems: List<AlarmBatchItem> = emptyList(),
        val alarmPhone: String = "",
        val activityCategory: String = "all",
        val activityDevice: String = "",
        val isBootstrapping: Boolean = true,
        val controllingDeviceIds: Set<String> = emptySet(),
        val errorMessage: String? = null,
        val pendingActivityFocusId: String? = null,
        val activityFocusTrigger: Int = 0,
        val injectedActivity: ActivityLog? = null,
        val isHandlingNotificationFocus: Boolean = false,
    ) {
        // A user is counted as logged in exactly when user is non-null.
        val isAuthenticated: Boolean get() = user != null
        // Only devices with an entry in statuses are counted, so a deployment that has no status
        // yet adds to neither onlineCount nor alarmCount.
        val onlineCount get() = statuses.values.count { it.isOnline }
        val alarmCount get() = statuses.values.count { it.hasAlarm }
        fun deployments(inPond: Pond) = deployments.filter { it.pondId == inPond.id }
        // Returns null when no status has been recorded for that device id.
        fun statusOf(deployment: DeviceDeployment) = statuses[deployment.deviceId]

        // Ponds without a farm belong to the default farm.
        val visiblePonds: List<Pond>
            get() = ponds.filter { (it.farmId ?: "farm-default") == selectedFarmId }

        // A deployment is visible when its pondId matches a visible pond. For example, with
        // selectedFarmId "farm-default", pond A with a null farmId is visible, so a deployment in
        // pond A is too. visiblePonds is filtered again for each deployment checked.
        val visibleDeployments: List<DeviceDeployment>
            get() = deployments.filter { deployment -> visiblePonds.any { it.id == deployment.pondId } }

    }

    /**
     * Returns true only when the API call completes without throwing. Any Exception is sent to
     * report and turned into false, so callers check the Boolean instead of catching.
     */
    suspend fun syncSchedule(deviceId: String): Boolean {
        return try {
            YiYuApi.syncSchedule(deviceId)
            true
        } catch (error: Exception) {
            report(error)
            false
        }
    }

    companion object
}
