/*
 * Renders the activity filter card: a horizontally scrolling row of category chips and, when the
 * state has devices, a device filter below it. Every value is read from the shared UiState, and
 * every selection goes back to the view model.
 */
package com.norvirix.yiyudevice.ui.logs

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.norvirix.yiyudevice.ui.AppViewModel
import com.norvirix.yiyudevice.ui.common.SectionCard

internal class LogsFilterItem(private val viewModel: AppViewModel, private val state: State<AppViewModel.UiState>) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SectionCard(contentPadding = PaddingValues(14.dp)) {
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // A chip shows as selected when its category equals activityCategory. Tapping
                    // only sends the category to the view model, so the highlight moves once the
                    // state changes.
                    CATEGORIES.forEach { (category, label) ->
                        FilterChip(
                            label,
                            state.value.activityCategory == category
                        ) { viewModel.setActivityCategory(category) }
                    }
                }
                // With an empty device list, the spacer and device filter are skipped and only the
                // chip row remains.
                if (state.value.activityDevices.isNotEmpty()) {
                    Spacer(Modifier.height(12.dp))
                    // Device id -> non-blank alias; deployment aliases override status aliases.
                    val deviceAliases = remember(
                        state.value.deployments,
                        state.value.statuses
                    ) {
                        // Keyed on deployments and statuses, so the map is rebuilt only when one
                        // of them changes. Because put overwrites, a device with status alias A
                        // and deployment alias B ends up mapped to B.
                        buildMap {
                            state.value.statuses.forEach { (deviceId, status) ->
                                status.deviceAlias?.takeIf(String::isNotBlank)
                                    ?.let { put(deviceId, it) }
                            }
                            state.value.deployments.forEach { deployment ->
                                deployment.deviceAlias?.takeIf(String::isNotBlank)
                                    ?.let { put(deployment.deviceId, it) }
                            }
                        }
                    }
                    // The device the filter reports is passed unchanged to setActivityDevice.
                    DeviceFilter(
                        state.value.activityDevices,
                        state.value.activityDevice,
                        deviceAliases
                    ) { viewModel.setActivityDevice(it) }
                }
            }

    }
}
