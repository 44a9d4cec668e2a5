/*
 * Gson type token that keeps List<Pond>'s element type for deserialization.
 */
package com.norvirix.yiyudevice.ui

import com.google.gson.reflect.TypeToken
import com.norvirix.yiyudevice.data.Pond

internal class AppViewModelReadAnonymousPondsType : TypeToken<List<Pond>>()
