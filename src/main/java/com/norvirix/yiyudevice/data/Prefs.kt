/*
 * Keeps strings, string sets and longs in one private SharedPreferences file. init must run before
 * any other call, because reading the lateinit sp earlier throws
 * UninitializedPropertyAccessException. Writes use apply(), so they reach memory at once and disk
 * later.
 */
package com.norvirix.yiyudevice.data

import android.content.Context
import android.content.SharedPreferences

/** Minimal SharedPreferences wrapper. */
object Prefs {
    private const val FILE_NAME = "yiyu.native.prefs"
    private lateinit var sp: SharedPreferences

    fun init(context: Context) {
        sp = context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    }

    fun string(key: String, default: String? = null): String? = sp.getString(key, default)

    fun setString(key: String, value: String?) {
        sp.edit().apply {
            // Passing null deletes the key, so later string(key) calls return their default.
            if (value == null) remove(key) else putString(key, value)
        }.apply()
    }

    /**
     * Copies the set because the platform forbids changing the instance it returns.
     */
    fun stringSet(key: String): Set<String> =
        HashSet(sp.getStringSet(key, emptySet()) ?: emptySet())

    fun setStringSet(key: String, values: Set<String>) {
        // Copies the set so later changes by the caller do not alter what is stored.
        sp.edit().putStringSet(key, HashSet(values)).apply()
    }

    fun long(key: String, default: Long = 0L): Long = sp.getLong(key, default)

    fun setLong(key: String, value: Long) {
        sp.edit().putLong(key, value).apply()
    }

    fun remove(key: String) {
        sp.edit().remove(key).apply()
    }

    /** Enumerate keys with a given prefix. */
    fun keysWithPrefix(prefix: String): List<String> =
        sp.all.keys.filter { it.startsWith(prefix) }

    fun contains(key: String): Boolean = sp.contains(key)
}
