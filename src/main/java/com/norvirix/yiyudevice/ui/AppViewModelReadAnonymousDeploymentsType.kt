/*
 * Gson type token that keeps List<DeviceDeployment>'s element type for deserialization.
 */
package com.norvirix.yiyudevice.ui

import com.google.gson.reflect.TypeToken
import com.norvirix.yiyudevice.data.DeviceDeployment

internal class AppViewModelReadAnonymousDeploymentsType : TypeToken<List<DeviceDeployment>>()
