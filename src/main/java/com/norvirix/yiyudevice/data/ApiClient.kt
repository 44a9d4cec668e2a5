/*
 * Sends JSON requests over OkHttp to paths resolved against a base URL and decodes the replies
 * with a snake_case Gson. init must run first: it builds the single client with a persistent
 * cookie jar, and until it runs every request fails with status 0. request and requestUnit both go
 * through execute, which runs on the IO dispatcher. execute turns a non-2xx reply into
 * ApiException, using the server's error field or a status message, and any IOException into
 * status 0. checkAppVersion fetches the server's latest version and compares it with this build's
 * version part by part.
 */
package com.norvirix.yiyudevice.data

import android.content.Context
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * The one HTTP client of the app. Sessions are cookies kept by [PersistentCookieJar]; the base URL
 * comes from the system property yiyu.api.baseUrl, else the production address.
 */
object ApiClient {
    /**
     * Used only when the system property is missing or blank.
     */
    private const val DEFAULT_BASE_URL = "https://app.example/api/"
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Maps snake_case JSON keys to camelCase properties in both directions, e.g. latest_version to
     * latestVersion.
     */
    val gson: Gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .create()

    /**
     * Both stay null until init runs, and execute fails with status 0 while client is null.
     */
    private var appContext: Context? = null
    private var client: OkHttpClient? = null

    /**
     * Read again on every access, so a changed system property applies to the next request. A
     * missing trailing slash is added so relative paths land under the base path, e.g. a base
     * ending in api becomes api/.
     */
    val baseUrl: HttpUrl
        get() = (System.getProperty("yiyu.api.baseUrl")?.takeIf { it.isNotBlank() } ?: DEFAULT_BASE_URL)
            .let { if (it.endsWith("/")) it else "$it/" }
            .toHttpUrl()

    /** The host of the base URL in use; update links open only on it. */
    val BASE_URL_HOST: String get() = baseUrl.host

    /** Safe to call more than once: a second call with the same application changes nothing. */
    @Synchronized
    fun init(context: Context) {
        val app = context.applicationContext
        // Returns early only for the same application object; any other application rebuilds the
        // client with a new cookie jar.
        if (client != null && appContext === app) return
        appContext = app
        client = OkHttpClient.Builder()
            .cookieJar(PersistentCookieJar(app))
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    suspend fun <T> request(
        path: String,
        method: String = "GET",
        query: Map<String, String?> = emptyMap(),
        data: Any? = null,
        responseType: Class<T>
    ): T {
        val body = execute(path, method, query, data)
        // A blank body is parsed as an empty object, because Gson returns null for empty input.
        return gson.fromJson(body.ifBlank { "{}" }, responseType)
    }

    suspend fun requestUnit(
        path: String,
        method: String = "GET",
        query: Map<String, String?> = emptyMap(),
        data: Any? = null
    ) {
        // The body text is discarded, so only failures reach the caller, as ApiException.
        execute(path, method, query, data)
    }

    /** A notice when the server's latest version is newer than this build, else null. */
    suspend fun checkAppVersion(): AppVersionNotice? {
        val response = YiYuApi.appVersion("android")
        // A missing or blank latest version gives no notice.
        val latest = response.latestVersion?.takeIf { it.isNotBlank() } ?: return null
        // An equal or older server version also gives null.
        if (compareVersions(latest, AppInfo.version) <= 0) return null
        return AppVersionNotice(latest, response.updateUrl.orEmpty(), response.releaseNotes)
    }

    internal fun compareVersions(a: String, b: String): Int {
        // Each dot-separated part is compared as an integer, and non-numeric or missing parts
        // count as 0. So 1.2 equals 1.2.0, and 1.2.3 against 1.2.10 compares 3 with 10 and gives a
        // negative result.
        val left = a.split('.').map { it.toIntOrNull() ?: 0 }
        val right = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(left.size, right.size)) {
            val diff = left.getOrElse(i) { 0 }.compareTo(right.getOrElse(i) { 0 })
            if (diff != 0) return diff
        }
        return 0
    }

    private suspend fun execute(path: String, method: String, query: Map<String, String?>, data: Any?): String =
        withContext(Dispatchers.IO) {
            val http = client ?: throw ApiException(0, "网络未初始化")
            // Leading slashes are stripped so the path resolves under the base path instead of
            // replacing it. newBuilder returns null for an unresolvable path, and the !! then
            // throws.
            val url = baseUrl.newBuilder(path.trimStart('/'))!!.apply {
                // Null values drop the parameter entirely rather than sending an empty one.
                query.forEach { (key, value) -> if (value != null) addQueryParameter(key, value) }
            }.build()
            // OkHttp rejects a body on GET and requires one for POST, PUT and PATCH. So a GET
            // without data sends none, and other methods without data send an empty JSON body.
            val requestBody = when {
                data != null -> gson.toJson(data).toRequestBody(JSON)
                method == "GET" -> null
                else -> "".toRequestBody(JSON)
            }
            val request = Request.Builder().url(url).method(method, requestBody).build()
            try {
                // The blocking execute is why this runs on Dispatchers.IO, and use closes the
                // response.
                http.newCall(request).execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        // An unparsable body or a missing error field falls back to the
                        // status-code message.
                        val message = runCatching { gson.fromJson(text, ErrorEnvelope::class.java)?.error }.getOrNull()
                        throw ApiException(response.code, message ?: "请求失败（${response.code}）")
                    }
                    text
                }
            } catch (e: IOException) {
                // Timeouts (15 s connect, 30 s read) and other IOExceptions all become status 0,
                // and the cause is dropped.
                throw ApiException(0, "网络连接失败，请稍后重试")
            }
        }
}
