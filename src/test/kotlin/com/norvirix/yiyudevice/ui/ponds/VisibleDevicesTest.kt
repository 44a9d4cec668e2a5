package com.norvirix.yiyudevice.ui.ponds

import com.norvirix.yiyudevice.data.DeviceDeployment
import com.norvirix.yiyudevice.data.DeviceStatus
import com.norvirix.yiyudevice.data.Pond
import org.junit.Assert.assertEquals
import org.junit.Test

class VisibleDevicesTest {
    private val deployments = listOf(
        DeviceDeployment("10000001", "p1", deviceAlias = "增氧机"),
        DeviceDeployment("10000002", "p1"),
        DeviceDeployment("10000003", "p1"),
        DeviceDeployment("10000004", "p2"),
    )
    private val statuses = mapOf(
        "10000001" to DeviceStatus(online = 1),
        "10000002" to DeviceStatus(online = 1, stale = 1),
        "10000004" to DeviceStatus(online = 1, overCurrentFault = 1),
    )
    private val pondById = mapOf("p1" to Pond("p1", "东塘"), "p2" to Pond("p2", "西塘"))

    private fun ids(filter: DeviceListFilter, query: String = "") =
        visibleDevices(deployments, statuses, filter, query, pondById).map { it.deviceId.takeLast(1) }

    @Test
    fun filterByStateThenSearchIdAliasAndPondName() {
        assertEquals(listOf("1", "2", "3", "4"), ids(DeviceListFilter.ALL))
        assertEquals(listOf("1", "4"), ids(DeviceListFilter.ONLINE))
        // stale counts as offline, and so does a device with no status
        assertEquals(listOf("2", "3"), ids(DeviceListFilter.OFFLINE))
        assertEquals(listOf("4"), ids(DeviceListFilter.ALARM))
        assertEquals(listOf("1"), ids(DeviceListFilter.ALL, " 增氧 "))
        assertEquals(listOf("2"), ids(DeviceListFilter.ALL, "0002"))
        assertEquals(listOf("4"), ids(DeviceListFilter.ALL, "西塘"))
        assertEquals(listOf("1"), ids(DeviceListFilter.ONLINE, "东塘"))
    }
}
