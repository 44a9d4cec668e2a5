/*
 * Gson type token for decoding a JSON object into a String-to-Int map.
 */
package com.norvirix.yiyudevice.ui

import com.google.gson.reflect.TypeToken

internal class AppViewModelReadAnonymousPondRowsType : TypeToken<Map<String, Int>>()
