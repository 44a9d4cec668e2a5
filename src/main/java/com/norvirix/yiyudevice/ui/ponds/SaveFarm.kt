/*
 * Saves a farm name: a null farm creates a new farm, otherwise the given one is renamed.
 */
package com.norvirix.yiyudevice.ui.ponds

import com.norvirix.yiyudevice.data.Farm
import com.norvirix.yiyudevice.ui.AppViewModel

internal suspend fun saveFarm(
    viewModel: AppViewModel,
    farm: Farm?,
    farmName: String,
) {
    if (farm == null) viewModel.createFarm(farmName) else viewModel.renameFarm(farm, farmName)
}
