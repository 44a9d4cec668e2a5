/*
 * A STAND-IN for the YiYu backend server, not the real server. It keeps accounts, farms, ponds,
 * devices, schedules, activity, badges and alarms in memory and computes every answer from what the
 * app sent before. It also plays the switch devices (status, switch commands, schedule runs) and the
 * alarm call/SMS gateway. It runs in-process on a free loopback port (JDK com.sun.net.httpserver,
 * Gson in snake_case like ApiClient.gson); the app is pointed at it through the JVM system property
 * yiyu.api.baseUrl. Errors are non-2xx answers with {"error": "..."}.
 * The functions under "In-process control" are for tests and the start command; the app never
 * calls them.
 */
package com.norvirix.yiyudevice.stub

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import com.norvirix.yiyudevice.BuildConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.random.Random

object StubServer {
    class Fail(val code: Int, message: String) : Exception(message)

    class User(val id: Int, val phone: String, var email: String?, var password: String, var displayName: String?) {
        var alarmPhone: String? = null
        var alarmUpdatedAt: String? = null
        val unread = linkedSetOf<String>()
        val emailRequests = mutableListOf<String>()
        val visibleName: String get() = displayName?.takeIf { it.isNotBlank() } ?: phone
    }
    class Farm(val id: String, var name: String, val ownerId: Int, var sortOrder: Int) { val shares = linkedSetOf<Int>() }
    class Pond(val id: String, var name: String, var farmId: String, var sortOrder: Int, var cellRows: Int = 3)
    /** A stand-in switch device; pondId is null while it is not deployed on the server. */
    class Device(val id: String) {
        var pondId: String? = null; var cellIndex = 0; var alias: String? = null
        var switchState = 0; var ia = 0.0; var ib = 0.0; var ic = 0.0; var ocPeak = 0.0
        var overCurrent = 0; var powerLost = 0; var neverConfirms = false
        var lastSeen: Instant = Instant.EPOCH; var lastMsgid: String? = null; var lastCmd: String? = null; var lastReason: String? = null
        val label: String get() = alias ?: "智能开关 (${id.takeLast(4)})"
    }
    data class Action(val id: Int? = null, val en: Boolean = false, val minute: Int = 0, val action: String = "on")
    class Schedule(var enabled: Int, var revision: String, @SerializedName("schedule_json") var actions: List<Action>,
                   var syncStatus: String, var updatedAt: String, var confirmedAt: String? = null) {
        @Transient var checkedAt: Instant = Instant.EPOCH
        @Transient val events = mutableListOf<Event>()
    }
    class Event(val id: Long, val eventAt: String, val action: String, val planned: String, val executedAt: String, val ok: Int, val result: String)
    class Activity(val eventId: String, val occurredAt: String, val category: String, val level: String, val deviceId: String?,
                   val deviceLabel: String?, val title: String, val detail: String, val actorEmail: String?, val status: String,
                   val eventCode: String?) {
        @Transient var users: Set<Int> = emptySet()
        @Transient var at: Instant = Instant.EPOCH
    }
    class Cmd(val msgid: String, val deviceId: String, val s: Int, val actor: User?, var status: String = "sent")
    class AlarmJob(val id: Int, val phone: String, val status: String, val createdAt: String, val completedAt: String,
                   val alarmType: String, val deviceId: String, val title: String, val message: String,
                   val attemptCount: Int = 1, val aggregationCount: Int = 1) { @Transient var userId = 0 }
    class AlarmRecord(val id: Int, val jobId: Int, val channel: String?, val eventType: String, val success: Int?,
                      val detail: String, val occurredAt: String, val voiceText: String? = null, val smsContent: String? = null)
    class BatchItem(val jobId: Int, val deviceId: String, val deviceName: String)
    class PushToken(val id: Int, var userId: Int, val deviceToken: String, var platform: String, var environment: String)

    private val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
    private var server: HttpServer? = null
    private var baseUrl = ""
    private var seq = 0
    private fun next() = ++seq

    val users = linkedMapOf<Int, User>()
    val farms = linkedMapOf<String, Farm>()
    val ponds = linkedMapOf<String, Pond>()
    val devices = linkedMapOf<String, Device>()
    val schedules = mutableMapOf<String, Schedule>()
    /** Newest first. */
    val activities = mutableListOf<Activity>()
    val alarmJobs = mutableListOf<AlarmJob>()
    val alarmRecords = mutableListOf<AlarmRecord>()
    val batchItems = mutableListOf<BatchItem>()
    val pushTokens = mutableListOf<PushToken>()
    /** Addresses that asked for a password reset by email. */
    val resetEmails = mutableListOf<String>()
    private val sessions = mutableMapOf<String, Int>()
    private val resetCodes = mutableMapOf<String, String>()
    private val commands = mutableMapOf<String, Cmd>()
    private var latestVersion = BuildConfig.VERSION_NAME
    private var updateUrl: String? = null
    private var releaseNotes: String? = null
    /** The stand-in's time: schedule runs, timestamps and "today" follow it. */
    var clock: Clock = Clock.systemDefaultZone()
    /** While true every request fails with 503, as when the phone cannot reach the server. */
    @Volatile var unreachable = false

    // ---------------------------------------------------------------- In-process control

    /** Starts once on a free loopback port; returns the base URL (ending in "/api/"). */
    @Synchronized
    fun start(): String {
        if (server == null) {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            http.createContext("/") { handle(it) }
            http.start()
            val host = http.address.address.hostAddress.let { if (':' in it) "[$it]" else it }
            baseUrl = "http://$host:${http.address.port}/api/"
            server = http
        }
        return baseUrl
    }

    @Synchronized
    fun stop() { server?.stop(0); server = null }

    /** Forgets every account, farm, device, log, alarm and setting. */
    @Synchronized
    fun reset() {
        listOf(users, farms, ponds, devices, schedules, sessions, resetCodes, commands).forEach { it.clear() }
        listOf(activities, alarmJobs, alarmRecords, batchItems, pushTokens, resetEmails).forEach { it.clear() }
        latestVersion = BuildConfig.VERSION_NAME; updateUrl = null; releaseNotes = null
        clock = Clock.systemDefaultZone(); unreachable = false
    }

    @Synchronized fun user(phone: String): User? = users.values.firstOrNull { it.phone == phone }
    @Synchronized fun device(id: String): Device? = devices[id]
    /** The last password-reset code "sent" by SMS to this phone. */
    @Synchronized fun resetCode(phone: String): String? = resetCodes[phone]

    @Synchronized
    fun setCurrents(deviceId: String, ia: Double, ib: Double, ic: Double) {
        hw(deviceId).apply { this.ia = ia; this.ib = ib; this.ic = ic; ocPeak = maxOf(ocPeak, ia, ib, ic) }
    }

    /** A device that never confirms switch commands (h5/switch-command keeps reporting "sent"). */
    @Synchronized fun setNeverConfirms(deviceId: String, never: Boolean = true) { hw(deviceId).neverConfirms = never }

    /**
     * The device reports a fault, type "over_current" (it trips off) or "power_lost": sets its flag,
     * records an alert row (unread for every account that sees the device) and, for each such
     * account with an alarm phone, an alarm job with the gateway's SMS and call records.
     * Returns the alert's event id.
     */
    @Synchronized
    fun raiseFault(deviceId: String, type: String): String {
        val d = hw(deviceId)
        val typeText = if (type == "over_current") "超流告警" else "断电告警"
        if (type == "over_current") { d.overCurrent = 1; d.switchState = 0; d.ocPeak = maxOf(d.ocPeak, d.ia, d.ib, d.ic) } else d.powerLost = 1
        d.lastReason = type
        val detail = if (type == "over_current") "电流峰值 ${d.ocPeak}A 超过限值，已自动断开" else "设备电源中断"
        val users = audience(d)
        val row = log("alert", typeText, detail, users, null, d, type, "critical")
        users.forEach { this.users[it]?.unread?.add(row.eventId) }
        val pond = d.pondId?.let { ponds[it] }
        val at = now().atZone(clock.zone)
        val message = "${at.monthValue}月${at.dayOfMonth}日 %02d:%02d共有1条告警，%s，%s（%s），同时发生%s，请及时处理。【告警序号：%s】"
            .format(at.hour, at.minute, pond?.name ?: "未分配鱼塘", d.alias ?: "设备", d.id.takeLast(4), typeText, row.eventId)
        users.mapNotNull { this.users[it] }.filter { !it.alarmPhone.isNullOrEmpty() }.forEach { u ->
            val job = AlarmJob(next(), u.alarmPhone!!, "completed", ts(), ts(), type, d.id, typeText, message).also { it.userId = u.id }
            alarmJobs.add(0, job)
            batchItems.add(BatchItem(job.id, d.id, "第${d.cellIndex + 1}个格仔" + (d.alias?.let { "，$it" } ?: "")))
            listOf(
                AlarmRecord(next(), job.id, "sms", "sms_sending", null, "", ts()),
                AlarmRecord(next(), job.id, "sms", "sms_success", 1, "", ts(), smsContent = message),
                AlarmRecord(next(), job.id, "call", "call_dialing", null, "", ts()),
                AlarmRecord(next(), job.id, "call", "call_connected", 1, "call answered", ts()),
                AlarmRecord(next(), job.id, "call", "play_started", null, "", ts(), voiceText = message),
                AlarmRecord(next(), job.id, "call", "play_finished", 1, "voice delivered", ts()),
                AlarmRecord(next(), job.id, "call", "call_disconnected", 1, "", ts()),
                AlarmRecord(next(), job.id, null, "completed", 1, "", ts()),
            ).forEach { alarmRecords.add(it) }
        }
        return row.eventId
    }

    @Synchronized fun clearFaults(deviceId: String) { hw(deviceId).apply { overCurrent = 0; powerLost = 0 } }

    /** What app-version answers; a url of null points at this server's /download/. */
    @Synchronized
    fun setLatestVersion(version: String, url: String? = null, notes: String? = null) {
        latestVersion = version; updateUrl = url; releaseNotes = notes
    }

    // ---------------------------------------------------------------- HTTP

    private fun handle(ex: HttpExchange) {
        val (code, out) = try {
            if (unreachable) throw Fail(503, "网络不可用")
            200 to synchronized(this) { route(ex) }
        } catch (e: Fail) {
            e.code to mapOf("error" to e.message)
        } catch (e: Exception) {
            e.printStackTrace()
            500 to mapOf("error" to "服务器内部错误")
        }
        val bytes = gson.toJson(out).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun now(): Instant = clock.instant()
    private fun ts(at: Instant = now()) = at.truncatedTo(ChronoUnit.SECONDS).toString()
    private fun ok(vararg pairs: Pair<String, Any?>) = mapOf<String, Any?>("ok" to true, *pairs)
    private fun JsonObject.s(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString
    private fun JsonObject.need(key: String): String = s(key)?.trim()?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "缺少参数 $key")
    private fun JsonObject.int(key: String): Int = s(key)?.toIntOrNull() ?: throw Fail(400, "参数 $key 无效")

    private fun route(ex: HttpExchange): Any {
        runSchedules()
        val method = ex.requestMethod
        val path = ex.requestURI.rawPath.removePrefix("/api/").trimEnd('/')
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val b = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
        val token = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("yiyu_sid=") }?.substringAfter('=')
        val me = token?.let { sessions[it] }?.let { users[it] }
        val u by lazy { me ?: throw Fail(401, "请先登录") }

        Regex("devices/([^/]+)/(alias|switch|schedule)").matchEntire(path)?.let { m ->
            val d = control(me, m.groupValues[1])
            return when ("$method ${m.groupValues[2]}") {
                "PATCH alias" -> {
                    if (d.pondId == null) throw Fail(404, "设备不存在")
                    d.alias = b.s("alias")?.trim()?.ifEmpty { null }
                    log("device", "修改设备别名", "别名改为 ${d.label}", audience(d), u, d); ok()
                }
                "POST switch" -> {
                    val s = b.int("s").takeIf { it == 0 || it == 1 } ?: throw Fail(400, "开关状态无效")
                    val cmd = Cmd("m" + next(), d.id, s, me).also { commands[it.msgid] = it }
                    d.lastMsgid = cmd.msgid; d.lastCmd = if (s == 1) "on" else "off"
                    ok("topic" to "yiyu/${d.id}/cmd", "payload" to mapOf("msgid" to cmd.msgid, "cmd" to "switch", "s" to s))
                }
                "GET schedule" -> ok("row" to schedules[d.id], "events" to schedules[d.id]?.events.orEmpty().reversed())
                "PUT schedule" -> saveSchedule(u, d, b)
                "POST schedule" -> {
                    val sc = schedules[d.id] ?: throw Fail(404, "尚未设置定时计划")
                    sc.syncStatus = "synced"; sc.confirmedAt = ts(); sc.checkedAt = now()
                    ok("row" to sc, "events" to sc.events.reversed())
                }
                else -> throw Fail(405, "不支持的请求")
            }
        }
        return when ("$method $path") {
            "GET app-version" -> ok("latest_version" to latestVersion, "release_notes" to releaseNotes,
                "update_url" to (updateUrl ?: "http://${ex.requestHeaders.getFirst("Host")}/download/yiyu-$latestVersion.apk"))
            "POST auth/register" -> register(ex, b)
            "POST auth/login" -> {
                val id = b.need("identifier")
                val found = users.values.firstOrNull { it.phone == id || it.email.equals(id, ignoreCase = true) }
                if (found == null || found.password != b.s("password")) {
                    found?.let { log("account", "登录失败", "密码错误，登录失败", setOf(it.id), it, code = "login_failed", level = "warning", status = "failed") }
                    throw Fail(401, "账号或密码错误")
                }
                log("account", "登录成功", "账号登录", setOf(found.id), found, code = "login_success")
                auth(ex, found)
            }
            "GET auth/me" -> ok("authenticated" to (me != null), "user" to me?.let(::userRow))
            "POST auth/logout" -> {
                token?.let { sessions.remove(it) }
                ex.responseHeaders.add("Set-Cookie", "yiyu_sid=; Path=/; Max-Age=0")
                ok("authenticated" to false)
            }
            "POST auth/password" -> {
                if (u.password != b.s("current_password")) throw Fail(400, "当前密码不正确")
                u.password = b.need("new_password"); ok("message" to "密码已修改")
            }
            "POST auth/password-reset/request" -> {
                val phone = b.s("phone")
                if (phone != null) {
                    if (user(phone) == null) throw Fail(404, "该手机号尚未注册")
                    val code = "%04d".format(Random.nextInt(10000))
                    resetCodes[phone] = code
                    println("[stub server] 短信验证码 $phone: $code")
                    ok("message" to "验证码已发送")
                } else {
                    resetEmails.add(b.need("email")); ok("message" to "重置邮件已发送")
                }
            }
            "POST auth/password-reset/confirm" -> {
                val phone = b.need("phone")
                if (resetCodes[phone] == null || resetCodes[phone] != b.s("code")?.trim()) throw Fail(400, "验证码错误或已过期")
                user(phone)!!.password = b.need("new_password"); resetCodes.remove(phone)
                ok("message" to "密码已重置")
            }
            "POST user/email" -> {
                val email = b.need("email")
                if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) throw Fail(400, "邮箱格式不正确")
                u.emailRequests.add(email); ok("message" to "验证邮件已发送")
            }
            "PATCH user/account" -> {
                val name = b.need("display_name")
                if (name.codePointCount(0, name.length) > 64) throw Fail(400, "昵称不能超过64个字符")
                u.displayName = name; ok("authenticated" to true, "user" to userRow(u))
            }
            "DELETE user/account" -> {
                if (b.s("password").isNullOrEmpty()) throw Fail(400, "请输入密码")
                if (b.s("password") != u.password) throw Fail(400, "密码不正确")
                deleteUser(u); ok("message" to "账户已删除")
            }
            "GET user/farms" -> ok("rows" to farmRows(u))
            "POST user/farms" -> {
                val f = Farm("farm-" + next(), b.need("name"), u.id, farmsOf(u).count { it.ownerId == u.id })
                farms[f.id] = f; ok("farm_id" to f.id, "rows" to farmRows(u))
            }
            "PATCH user/farms" -> { farm(u, b.s("farm_id"), own = true).name = b.need("name"); ok("farm_id" to b.s("farm_id"), "rows" to farmRows(u)) }
            "DELETE user/farms" -> {
                val f = farm(u, q["farm_id"], own = true)
                if (farmsOf(u).count { it.ownerId == u.id } <= 1) throw Fail(400, "至少要保留 1 个养殖场")
                if (devices.values.any { d -> ponds[d.pondId]?.farmId == f.id }) throw Fail(400, "该养殖场还有设备，请先移除后再删除")
                ponds.values.removeAll { it.farmId == f.id }; farms.remove(f.id)
                ok("rows" to farmRows(u))
            }
            "GET user/farms/shares" -> ok("rows" to shareRows(farm(u, q["farm_id"], own = true)))
            "POST user/farms/shares" -> {
                val f = farm(u, b.s("farm_id"), own = true)
                val to = user(b.need("phone")) ?: throw Fail(404, "该手机号尚未注册")
                if (to.id == u.id) throw Fail(400, "不能分享给自己")
                f.shares.add(to.id); ok("rows" to shareRows(f))
            }
            "DELETE user/farms/shares" -> {
                val f = farm(u, q["farm_id"], own = true)
                q["recipient_user_id"]?.toIntOrNull()?.let { f.shares.remove(it) }; ok("rows" to shareRows(f))
            }
            "GET user/ponds" -> ok("rows" to pondRows(u))
            "POST user/ponds" -> {
                val f = farm(u, b.s("farm_id"))
                val inFarm = ponds.values.filter { it.farmId == f.id }
                if (inFarm.size >= 12) throw Fail(400, "最多只能有 12 个鱼塘")
                val n = (inFarm.maxOfOrNull { it.name.takeWhile(Char::isDigit).toIntOrNull() ?: 0 } ?: 0) + 1
                addPond(f, "${n}号鱼塘"); ok("rows" to pondRows(u))
            }
            "PATCH user/ponds" -> {
                val p = pond(u, b.s("pond_id"))
                b.s("name")?.let { p.name = it.trim().ifEmpty { throw Fail(400, "鱼塘名称不能为空") } }
                b.s("cell_rows")?.let {
                    val rows = it.toIntOrNull()?.takeIf { r -> r in 3..5 } ?: throw Fail(400, "行数必须为 3-5 之间的整数")
                    devices.values.filter { d -> d.pondId == p.id && d.cellIndex >= rows * 3 }.maxByOrNull { d -> d.cellIndex }
                        ?.let { d -> throw Fail(400, "第 ${d.cellIndex / 3 + 1} 行还有设备，请先移除该行的设备") }
                    p.cellRows = rows
                }
                ok("rows" to pondRows(u))
            }
            "DELETE user/ponds" -> {
                val p = pond(u, q["pond_id"])
                val count = devices.values.count { it.pondId == p.id }
                if (count > 0) throw Fail(400, "该鱼塘还有 $count 台设备，请先移除后再删除鱼塘")
                ponds.remove(p.id); ok("rows" to pondRows(u))
            }
            "POST user/ponds/move" -> {
                val p = pond(u, b.s("pond_id"))
                val f = farm(u, b.s("farm_id"))
                if (p.farmId != f.id) {
                    if (ponds.values.count { it.farmId == f.id } >= 12) throw Fail(400, "最多只能有 12 个鱼塘")
                    p.sortOrder = (ponds.values.filter { it.farmId == f.id }.maxOfOrNull { it.sortOrder } ?: -1) + 1
                    p.farmId = f.id
                }
                ok("rows" to pondRows(u))
            }
            "GET user/devices" -> ok("rows" to deviceRows(u))
            "POST user/devices" -> { deploy(u, b.need("device_id"), pond(u, b.s("pond_id")), b.int("cell_index")); ok() }
            "POST user/devices/move" -> {
                val d = owned(u, b.s("device_id"))
                val p = pond(u, b.s("pond_id"))
                val target = b.int("target_cell_index")
                if (target !in 0 until p.cellRows * 3) throw Fail(400, "目标格位不在当前鱼塘内")
                devices.values.firstOrNull { it.pondId == p.id && it.cellIndex == target && it !== d }
                    ?.let { it.pondId = d.pondId; it.cellIndex = d.cellIndex }
                d.pondId = p.id; d.cellIndex = target; ok()
            }
            "DELETE user/devices" -> {
                val d = owned(u, q["device_id"])
                log("device", "删除设备", "从 ${ponds[d.pondId]?.name} 移除", audience(d), u, d)
                d.pondId = null; d.alias = null; schedules.remove(d.id); ok()
            }
            "POST user/devices/import" -> {
                val own = farmsOf(u).firstOrNull { it.ownerId == u.id }
                b.getAsJsonArray("deployments")?.map { it.asJsonObject }.orEmpty().forEach { dep ->
                    val p = ponds[dep.s("pond_id")]?.takeIf { canSee(u, it) } ?: dep.s("pond_id")?.filter(Char::isDigit)?.toIntOrNull()
                        ?.let { n -> ponds.values.filter { it.farmId == own?.id }.sortedBy { it.sortOrder }.getOrNull(n - 1) }
                    if (p != null) runCatching { deploy(u, dep.need("device_id"), p, dep.int("cell_index")) }
                }
                ok("rows" to deviceRows(u))
            }
            "GET h5/device-status" -> ok("rows" to q["ids"].orEmpty().split(',').map { it.trim() }.distinct()
                .filter { it.matches(Regex("\\d{8}")) && (devices[it]?.pondId == null || canSee(me, devices[it]!!)) }
                .map { statusRow(hw(it)) })
            "GET h5/switch-command" -> {
                val cmd = commands[q["msgid"]]?.takeIf { it.deviceId == q["device_id"] } ?: throw Fail(404, "指令不存在")
                val d = hw(cmd.deviceId)
                if (cmd.status == "sent" && !d.neverConfirms && d.powerLost == 0) {
                    cmd.status = "confirmed"; d.switchState = cmd.s; d.lastSeen = now()
                    if (cmd.s == 1) d.overCurrent = 0
                    val word = if (cmd.s == 1) "接通" else "断开"
                    log("operation", "远程$word", "${cmd.actor?.visibleName ?: "访客"}远程${word}电源", audience(d), cmd.actor, d)
                }
                ok("row" to mapOf("status" to cmd.status, "switch_state" to d.switchState))
            }
            "GET user/activity" -> activity(u, q)
            "GET user/badge" -> badge(u)
            "POST user/badge" -> { u.unread.remove(b.need("event_id")); badge(u) }
            "DELETE user/badge" -> { u.unread.clear(); badge(u) }
            "GET h5/alarm-contact" -> ok("phone" to u.alarmPhone, "updated_at" to u.alarmUpdatedAt)
            "PATCH h5/alarm-contact" -> {
                val phone = b.s("phone")?.trim().orEmpty()
                if (phone.isNotEmpty() && !phone.matches(Regex("1[3-9]\\d{9}"))) throw Fail(400, "请输入有效的中国大陆手机号")
                u.alarmPhone = phone.ifEmpty { null }; u.alarmUpdatedAt = ts()
                ok("phone" to u.alarmPhone, "updated_at" to u.alarmUpdatedAt)
            }
            "GET user/alarm-calls" -> {
                val jobs = alarmJobs.filter { it.userId == u.id && it.phone == u.alarmPhone }
                val ids = jobs.map { it.id }.toSet()
                ok("configured" to (u.alarmPhone != null), "phone" to u.alarmPhone,
                    "counts" to mapOf("total" to jobs.size, "pending" to jobs.count { it.status == "pending" || it.status == "processing" },
                        "completed" to jobs.count { it.status == "completed" }, "failed" to jobs.count { it.status == "failed" }),
                    "jobs" to jobs, "records" to alarmRecords.filter { it.jobId in ids }, "batch_items" to batchItems.filter { it.jobId in ids })
            }
            "POST user/push-token" -> {
                val token = b.need("token")
                val row = pushTokens.firstOrNull { it.deviceToken == token }
                    ?: PushToken(next(), u.id, token, "", "").also { pushTokens.add(it) }
                row.userId = u.id; row.platform = b.s("platform").orEmpty(); row.environment = b.s("environment").orEmpty()
                ok("row" to row)
            }
            "DELETE user/push-token" -> { pushTokens.removeAll { it.deviceToken == b.s("token") && it.userId == u.id }; ok() }
            else -> throw Fail(404, "接口不存在")
        }
    }

    // ---------------------------------------------------------------- accounts

    private fun register(ex: HttpExchange, b: JsonObject): Any {
        val phone = b.need("phone")
        if (!phone.matches(Regex("1[3-9]\\d{9}"))) throw Fail(400, "请输入有效的中国大陆手机号")
        if (user(phone) != null) throw Fail(409, "该手机号已注册")
        val email = b.s("email")?.trim()?.lowercase()?.ifEmpty { null }
        if (email != null && users.values.any { it.email == email }) throw Fail(409, "该邮箱已被使用")
        if (b.s("accepted_terms") != "true") throw Fail(400, "请先同意用户协议")
        val u = User(next(), phone, email, b.need("password"), b.s("display_name")?.trim())
        users[u.id] = u
        val f = Farm("farm-" + next(), "默认养殖场", u.id, 0).also { farms[it.id] = it }
        (1..5).forEach { addPond(f, "${it}号鱼塘") }
        log("account", "注册账号", "新账号注册成功", setOf(u.id), u)
        return auth(ex, u)
    }

    private fun auth(ex: HttpExchange, u: User): Any {
        val token = UUID.randomUUID().toString()
        sessions[token] = u.id
        ex.responseHeaders.add("Set-Cookie", "yiyu_sid=$token; Path=/; Max-Age=2592000; HttpOnly")
        return ok("authenticated" to true, "user" to userRow(u))
    }

    private fun userRow(u: User) = mapOf("id" to u.id, "display_name" to u.displayName, "visible_name" to u.visibleName,
        "phone" to u.phone, "email" to u.email, "role_name" to "普通用户")

    private fun deleteUser(u: User) {
        val owned = farms.values.filter { it.ownerId == u.id }.map { it.id }.toSet()
        devices.values.filter { ponds[it.pondId]?.farmId in owned }.forEach { it.pondId = null; it.alias = null; schedules.remove(it.id) }
        ponds.values.removeAll { it.farmId in owned }
        farms.keys.removeAll(owned)
        farms.values.forEach { it.shares.remove(u.id) }
        sessions.values.removeAll { it == u.id }
        pushTokens.removeAll { it.userId == u.id }
        users.remove(u.id)
    }

    // ---------------------------------------------------------------- farms, ponds, devices

    private fun farmsOf(u: User) = farms.values.filter { it.ownerId == u.id }.sortedBy { it.sortOrder } +
        farms.values.filter { u.id in it.shares }.sortedBy { it.sortOrder }

    private fun farm(u: User, id: String?, own: Boolean = false): Farm {
        val f = farms[id]?.takeIf { it.ownerId == u.id || u.id in it.shares } ?: throw Fail(404, "养殖场不存在")
        if (own && f.ownerId != u.id) throw Fail(403, "只有养殖场所有者可以进行此操作")
        return f
    }

    private fun canSee(u: User?, p: Pond) = u != null && farms[p.farmId]?.let { it.ownerId == u.id || u.id in it.shares } == true
    private fun canSee(u: User?, d: Device) = ponds[d.pondId]?.let { canSee(u, it) } == true
    private fun pond(u: User, id: String?) = ponds[id]?.takeIf { canSee(u, it) } ?: throw Fail(404, "鱼塘不存在")
    private fun owned(u: User, id: String?) = devices[id]?.takeIf { canSee(u, it) } ?: throw Fail(404, "设备不存在")

    /** The physical stand-in device: any 8-digit id, known from the first time it is named. */
    private fun hw(id: String): Device {
        if (!id.matches(Regex("\\d{8}"))) throw Fail(400, "设备编号必须是8位数字")
        return devices.getOrPut(id) { Device(id).also { it.lastSeen = now() } }
    }

    /** A device deployed on the server answers only to accounts that see it; others only to anyone (guest mode). */
    private fun control(u: User?, id: String) = hw(id).also { if (it.pondId != null && !canSee(u, it)) throw Fail(403, "无权操作该设备") }

    /** The accounts that see a device: its farm's owner and share recipients. */
    private fun audience(d: Device): Set<Int> = farms[ponds[d.pondId]?.farmId]?.let { it.shares + it.ownerId } ?: emptySet()

    private fun addPond(f: Farm, name: String) {
        val sort = (ponds.values.filter { it.farmId == f.id }.maxOfOrNull { it.sortOrder } ?: -1) + 1
        Pond("pond-%05d".format(next()), name, f.id, sort).also { ponds[it.id] = it }
    }

    private fun deploy(u: User, id: String, p: Pond, cell: Int) {
        if (!id.matches(Regex("\\d{8}"))) throw Fail(400, "设备编号必须是8位数字")
        if (devices[id]?.pondId != null) throw Fail(409, "这个设备已经添加")
        if (cell !in 0 until p.cellRows * 3) throw Fail(400, "该鱼塘当前为 ${p.cellRows} 行，最多 ${p.cellRows * 3} 个格位")
        if (devices.values.any { it.pondId == p.id && it.cellIndex == cell }) throw Fail(409, "这个格位已经被占用")
        val d = hw(id).apply { pondId = p.id; cellIndex = cell; lastSeen = now() }
        log("device", "添加设备", "部署到 ${p.name} 第 ${cell + 1} 格", audience(d), u, d)
    }

    private fun farmRows(u: User) = farmsOf(u).map { f ->
        val o = users[f.ownerId]!!
        mapOf("farm_id" to f.id, "name" to f.name, "sort_order" to f.sortOrder, "is_owner" to (f.ownerId == u.id),
            "owner_name" to o.visibleName, "owner_email" to o.email, "owner_user_id" to o.id)
    }

    private fun shareRows(f: Farm) = f.shares.mapNotNull { users[it] }
        .map { mapOf("recipient_user_id" to it.id, "phone" to it.phone, "email" to it.email, "display_name" to it.displayName) }

    private fun pondRows(u: User) = farmsOf(u).flatMap { f ->
        ponds.values.filter { it.farmId == f.id }.sortedBy { it.sortOrder }.map {
            mapOf("pond_id" to it.id, "name" to it.name, "sort_order" to it.sortOrder, "cell_rows" to it.cellRows,
                "farm_id" to f.id, "owner_user_id" to f.ownerId, "is_owner" to (f.ownerId == u.id))
        }
    }

    private fun deviceRows(u: User) = devices.values.filter { canSee(u, it) }.map {
        val owner = farms[ponds[it.pondId]!!.farmId]!!.ownerId == u.id
        mapOf("device_id" to it.id, "pond_id" to it.pondId, "cell_index" to it.cellIndex, "permission" to if (owner) "owner" else "shared",
            "device_alias" to it.alias, "schedule_enabled" to (schedules[it.id]?.enabled ?: 0), "is_owner" to owner)
    }

    private fun statusRow(d: Device): Map<String, Any?> {
        if (d.powerLost == 0) d.lastSeen = now()
        return mapOf("device_id" to d.id, "device_alias" to d.alias, "online" to 1 - d.powerLost, "stale" to 0,
            "switch_state" to d.switchState, "power_lost" to d.powerLost, "over_current_fault" to d.overCurrent,
            "last_seen_age_sec" to Duration.between(d.lastSeen, now()).seconds, "last_seen_at" to ts(d.lastSeen),
            "last_msgid" to d.lastMsgid, "last_cmd" to d.lastCmd, "last_reason" to d.lastReason,
            "ia" to d.ia, "ib" to d.ib, "ic" to d.ic, "oc_limit" to 30.0, "oc_peak" to d.ocPeak,
            "boot_version" to "2.3.1", "boot_project" to "yiyu-switch", "updated_at" to ts())
    }

    // ---------------------------------------------------------------- schedules

    private fun saveSchedule(u: User, d: Device, b: JsonObject): Any {
        val old = schedules[d.id]
        if ((old?.revision ?: "") != b.s("expected_revision").orEmpty()) throw Fail(409, "定时计划已在别处修改，请刷新后重试")
        val actions = gson.fromJson(b.get("actions") ?: throw Fail(400, "缺少参数 actions"), Array<Action>::class.java).toList()
        if (actions.any { it.minute !in 0 until 1440 || it.action !in setOf("on", "off") }) throw Fail(400, "定时动作无效")
        val enabled = if (b.s("enabled") == "true") 1 else 0
        val sc = Schedule(enabled, ((old?.revision?.toIntOrNull() ?: 0) + 1).toString(), actions, "pending", ts())
        old?.let { sc.events.addAll(it.events) }
        schedules[d.id] = sc
        log("operation", "修改定时计划", "定时计划已${if (enabled == 1) "启用" else "停用"}，共 ${actions.size} 条", audience(d), u, d)
        return ok("row" to sc)
    }

    /** The devices run the due actions of their synced, enabled schedules (at most two days back). */
    private fun runSchedules() {
        val end = now()
        schedules.forEach { (id, sc) ->
            if (sc.enabled != 1 || sc.syncStatus != "synced") return@forEach
            val from = maxOf(sc.checkedAt, end.minus(Duration.ofDays(2)))
            sc.checkedAt = end
            val d = devices[id] ?: return@forEach
            var day = LocalDate.ofInstant(from, clock.zone)
            val due = mutableListOf<Pair<Instant, Action>>()
            while (!day.isAfter(LocalDate.ofInstant(end, clock.zone))) {
                sc.actions.filter { it.en }.forEach { a ->
                    val at = day.atTime(a.minute / 60, a.minute % 60).atZone(clock.zone).toInstant()
                    if (at.isAfter(from) && !at.isAfter(end)) due.add(at to a)
                }
                day = day.plusDays(1)
            }
            due.sortedBy { it.first }.forEach { (at, a) ->
                val word = if (a.action == "on") "接通" else "断开"
                if (d.powerLost == 0) d.switchState = if (a.action == "on") 1 else 0
                val done = d.powerLost == 0
                sc.events.add(Event(next().toLong(), ts(at), a.action, "%02d:%02d".format(a.minute / 60, a.minute % 60), ts(at),
                    if (done) 1 else 0, if (done) "已$word" else "设备断电，未执行"))
                if (done) log("operation", "定时$word", "按定时计划${word}电源", audience(d), null, d, at = at)
            }
        }
    }

    // ---------------------------------------------------------------- activity and badge

    private fun log(category: String, title: String, detail: String, users: Set<Int>, actor: User?, d: Device? = null,
                    code: String? = null, level: String = "info", status: String = "success", at: Instant = now()): Activity {
        val row = Activity(next().toString(), ts(at), category, level, d?.id, d?.label, title, detail,
            actor?.let { it.email ?: it.phone }, status, code)
        row.users = users; row.at = at
        activities.add(0, row)
        return row
    }

    private fun activity(u: User, q: Map<String, String>): Any {
        val category = q["category"] ?: "all"
        val deviceId = q["device_id"]
        val limit = (q["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 100)
        val mine = activities.filter { u.id in it.users }
        val scoped = mine.filter { deviceId == null || it.deviceId == deviceId }
        val today = scoped.filter { LocalDate.ofInstant(it.at, clock.zone) == LocalDate.now(clock) }
        val meta = arrayOf("summary" to mapOf("today" to today.size, "operation" to today.count { it.category == "operation" },
            "alert" to today.count { it.category == "alert" }, "device" to today.count { it.category == "device" },
            "account" to today.count { it.category == "account" }), "devices" to mine.mapNotNull { it.deviceId }.distinct())
        if (q["mode"] == "metadata") return ok("category" to category, "device_id" to deviceId, *meta)
        val before = q["cursor"]?.let { it.toLongOrNull() ?: throw Fail(400, "cursor 无效") }
        val from = q["id"]?.let { it.toLongOrNull() ?: throw Fail(400, "id 无效") }
        val rows = scoped.filter { (category == "all" || it.category == category) &&
            (before == null || it.eventId.toLong() < before) && (from == null || it.eventId.toLong() <= from) }
        val page = rows.take(limit)
        val next = if (rows.size > limit) page.last().eventId else null
        return ok("category" to category, "device_id" to deviceId, "rows" to page, "next_cursor" to next,
            *(if (q["mode"] == "rows") emptyArray() else meta))
    }

    private fun badge(u: User) = ok("count" to u.unread.size, "eventIds" to u.unread.toList())
}
