/*
 * Declares a ViewModel and the one immutable snapshot type that describes everything the app's
 * screens show: the selected tab, the user, farms and ponds, device status and current history,
 * the schedule, activity log paging, alarm data, and transient error or focus fields. The
 * ViewModel itself holds no mutable fields, so all of this state lives in UiState values.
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

/**
 * A default UiState describes the first launch. isBootstrapping and hasMoreActivity start true,
 * every list, map and set starts empty, and user and schedule start null. UiState is a data class,
 * so equality compares every field. Setting pendingActivityFocusId to the same id twice gives
 * equal snapshots unless activityFocusTrigger changes too, for example from 0 to 1. Device-keyed
 * fields such as statuses, currentHistory and controllingDeviceIds all use the device id string as
 * the key.
 */
class AppViewModel : ViewModel() {

    // UI 状态快照。
    data class UiState(
        val selectedTab: AppTab = AppTab.Feed,
        val user: AppUser? = null,
        val deployments: List<DeviceDeployment> = emptyList(),
        val ponds: List<Pond> = emptyList(),
        val farms: List<Farm> = emptyList(),
        val selectedFarmId: String = "",
        val statuses: Map<String, DeviceStatus> = emptyMap(),
        // 已查询过状态的设备 id 集合。
        val queriedStatusDeviceIds: Set<String> = emptySet(),
        // 状态快照已过期的标志。
        val isStatusSnapshotExpired: Boolean = false,
        // 每台设备的电流采样历史。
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
        val hasMoreActivity: Boolean = true,
        val alarmCounts: AlarmCounts = AlarmCounts(),
        val alarmJobs: List<AlarmJob> = emptyList(),
        val alarmRecords: List<AlarmDeliveryRecord> = emptyList(),
        val alarmBatchItems: List<AlarmBatchItem> = emptyList(),
        val alarmPhone: String = "",
        val activityCategory: String = "",
        val activityDevice: String = "",
        val isBootstrapping: Boolean = true,
        // 控制调用进行中的设备 id 集合。
        val controllingDeviceIds: Set<String> = emptySet(),
        val errorMessage: String? = null,
        // 待定位的日志 id。
        val pendingActivityFocusId: String? = null,
        // 日志定位的触发计数器。
        val activityFocusTrigger: Int = 0,
        // 注入到动作日志顶部的日志项。
        val injectedActivity: ActivityLog? = null,
        val isHandlingNotificationFocus: Boolean = false,
    )

}
