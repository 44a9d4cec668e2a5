/*
 * Keeps OkHttp cookies across restarts as one JSON array of Stored records under a single
 * SharedPreferences key. saveFromResponse merges incoming cookies into that array, keyed by name,
 * domain and path. loadForRequest drops expired entries and rebuilds Cookie objects that match the
 * request URL. Every call to load and persist happens inside synchronized(lock), so each
 * read-modify-write runs as one step.
 */
package com.norvirix.yiyudevice.data

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * 持久化的 CookieJar，把服务端 Set-Cookie 写入 SharedPreferences。
 */
class PersistentCookieJar(context: Context) : CookieJar {

    /**
     * The application context is used so that holding the jar does not keep a shorter-lived
     * context alive.
     */
    private val prefs = context.applicationContext.getSharedPreferences("yiyu.cookies", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * A shared monitor that stops two concurrent merges from overwriting each other's updates.
     */
    private val lock = Any()

    /**
     * Every field has a default, so Kotlin emits a no-arg constructor, and a JSON record that
     * lacks a field keeps the default value.
     */
    private data class Stored(
        val name: String = "",
        val value: String = "",
        val domain: String = "",
        val path: String = "/",
        val expiresAt: Long = 0L,
        val secure: Boolean = false,
        val hostOnly: Boolean = false,
    )

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // An empty list returns before storage is touched.
        if (cookies.isEmpty()) return
        synchronized(lock) {
            // The merge key has the form "name|domain|path", so a cookie whose name matches but
            // whose path differs is kept as a separate entry.
            val existing = load().associateBy { "${it.name}|${it.domain}|${it.path}" }.toMutableMap()
            cookies.forEach { cookie ->
                val key = "${cookie.name}|${cookie.domain}|${cookie.path}"
                // A non-positive expiry deletes the matching entry instead of storing it; a past
                // positive expiry is still stored and dropped on the next load.
                if (cookie.expiresAt <= 0L) {
                    existing.remove(key)
                } else {
                    existing[key] = Stored(
                        name = cookie.name,
                        value = cookie.value,
                        domain = cookie.domain,
                        path = cookie.path,
                        expiresAt = cookie.expiresAt,
                        secure = cookie.secure,
                        hostOnly = cookie.hostOnly,
                    )
                }
            }
            // The whole array is rewritten on every save.
            persist(existing.values.toList())
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        // One timestamp is read so that every entry is compared against the same instant.
        val nowTs = System.currentTimeMillis()
        return synchronized(lock) {
            // The check is strict, so an entry with expiresAt equal to nowTs is already dropped.
            val stored = load().filter { it.expiresAt > nowTs }
            // 清理已过期的 cookie
            if (stored.size != load().size) persist(stored)
            // A stored entry with an empty domain takes the request's host, and an empty path
            // becomes "/". Only cookies whose domain, path and secure flag match the request are
            // sent.
            stored.mapNotNull { s ->
                val domain = s.domain.ifEmpty { url.host }
                val path = s.path.ifEmpty { "/" }
                // hostOnlyDomain matches only the exact host, while domain() also matches
                // subdomains.
                Cookie.Builder()
                    .name(s.name)
                    .value(s.value)
                    .apply { if (s.hostOnly) hostOnlyDomain(domain) else domain(domain) }
                    .path(path)
                    .expiresAt(s.expiresAt)
                    .apply { if (s.secure) secure() }
                    .build()
                    .takeIf { it.matches(url) }
            }
        }
    }

    /**
     * After clear, load finds no key and returns an empty list.
     */
    fun clear() {
        synchronized(lock) {
            prefs.edit().remove(KEY).apply()
        }
    }

    private fun load(): List<Stored> {
        // A missing key means no cookies.
        val raw = prefs.getString(KEY, null) ?: return emptyList()
        return try {
            gson.fromJson(raw, Array<Stored>::class.java)?.toList() ?: emptyList()
        } catch (e: JsonSyntaxException) {
            emptyList()
        }
    }

    private fun persist(items: List<Stored>) {
        // apply updates the in-memory preferences at once, so the next load sees the change, and
        // the disk write happens in the background.
        prefs.edit().putString(KEY, gson.toJson(items)).apply()
    }

    private companion object {
        const val KEY = "yy_session_cookies"
    }
}
