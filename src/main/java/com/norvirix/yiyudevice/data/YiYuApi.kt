/*
 * Wraps each server endpoint the app calls as a suspend function. Each one hands a path, an
 * optional HTTP method, an optional query map and an optional body object to ApiClient.request,
 * which decodes the reply into the given response class. The nested data classes are the request
 * bodies, and their field names are what gets sent. Nothing is stored here, so every call stands
 * alone, and any session or error handling belongs to ApiClient. Several paths are shared by more
 * than one function and are told apart only by method or body, so changing a path affects all of
 * them.
 */
package com.norvirix.yiyudevice.data

/**
 * A singleton with no properties, only body types and request functions, so callers write
 * YiYuApi.login(...) and never need an instance.
 */
object YiYuApi {
    data class LoginBody(val identifier: String, val password: String)
    data class PasswordResetRequestBody(val email: String)
    data class PhonePasswordResetRequestBody(val phone: String)
    data class PhonePasswordResetConfirmBody(val phone: String, val code: String, val newPassword: String)
    data class ChangePasswordBody(val currentPassword: String, val newPassword: String)
    data class EmailVerificationRequestBody(val email: String)
    /**
     * register never passes acceptedTerms, so every registration sends true. email and displayName
     * may be null.
     */
    data class RegisterBody(
        val phone: String,
        val email: String?,
        val password: String,
        val displayName: String? = null,
        val acceptedTerms: Boolean = true
    )
    /**
     * Shared by createFarm (name only), renameFarm (both fields) and createPond (farmId only), so
     * whichever field a call does not use stays null.
     */
    data class FarmBody(val farmId: String? = null, val name: String? = null)
    data class FarmShareBody(val farmId: String, val phone: String)
    data class PondMoveBody(val pondId: String, val farmId: String)
    data class DeviceAliasBody(val alias: String)
    data class AccountNicknameBody(val displayName: String)
    /**
     * switchDevice forwards its state argument into s unchanged.
     */
    data class SwitchBody(val s: Int)
    data class DeploymentBody(val deviceId: String, val pondId: String, val cellIndex: Int)
    data class DeviceCellMoveBody(val deviceId: String, val pondId: String, val targetCellIndex: Int)
    data class PondUpdateBody(val pondId: String, val name: String? = null, val cellRows: Int? = null)
    data class ImportDeploymentsBody(val deployments: List<DeploymentBody>)
    /**
     * The enabled flag, the whole actions list and the caller-supplied expectedRevision string all
     * go out together in one PUT body.
     */
    data class ScheduleSaveBody(val enabled: Boolean, val actions: List<ScheduleAction>, val expectedRevision: String)
    data class AlarmPhoneBody(val phone: String)
    data class PushTokenBody(
        val token: String,
        val environment: String,
        val platform: String
    )
    data class BadgeReadBody(val eventId: String)
    /**
     * deleteAccount sets only password, so reason is always null in the bodies this object builds.
     */
    data class AccountDeletionBody(
        val password: String? = null,
        val reason: String? = null
    )

    /**
     * No method argument is passed, so ApiClient.request's default method applies. The platform
     * string is the only query parameter.
     */
    suspend fun appVersion(platform: String): AppVersionResponse =
        ApiClient.request(
            path = "app-version",
            query = mapOf("platform" to platform),
            responseType = AppVersionResponse::class.java
        )

    suspend fun login(identifier: String, password: String): AuthResponse =
        ApiClient.request(
            path = "auth/login",
            method = "POST",
            data = LoginBody(identifier, password),
            responseType = AuthResponse::class.java
        )

    /**
     * This shares its path with requestPhonePasswordReset. The only difference between the two
     * requests is the body field, email here and phone there.
     */
    suspend fun requestPasswordReset(email: String): BasicResponse =
        ApiClient.request(
            path = "auth/password-reset/request",
            method = "POST",
            data = PasswordResetRequestBody(email),
            responseType = BasicResponse::class.java
        )

    suspend fun requestPhonePasswordReset(phone: String): BasicResponse =
        ApiClient.request(
            path = "auth/password-reset/request",
            method = "POST",
            data = PhonePasswordResetRequestBody(phone),
            responseType = BasicResponse::class.java
        )

    /**
     * The password argument is sent under the name newPassword, next to phone and code.
     */
    suspend fun confirmPhonePasswordReset(phone: String, code: String, password: String): BasicResponse =
        ApiClient.request(
            path = "auth/password-reset/confirm",
            method = "POST",
            data = PhonePasswordResetConfirmBody(phone, code, password),
            responseType = BasicResponse::class.java
        )

    suspend fun changePassword(currentPassword: String, newPassword: String): BasicResponse =
        ApiClient.request(
            path = "auth/password",
            method = "POST",
            data = ChangePasswordBody(currentPassword, newPassword),
            responseType = BasicResponse::class.java
        )

    suspend fun requestEmailVerification(email: String): BasicResponse =
        ApiClient.request(
            path = "user/email",
            method = "POST",
            data = EmailVerificationRequestBody(email),
            responseType = BasicResponse::class.java
        )

    /**
     * RegisterBody is built positionally, so the argument order must stay phone, email, password,
     * displayName. acceptedTerms keeps its default.
     */
    suspend fun register(phone: String, email: String?, password: String, displayName: String?): AuthResponse =
        ApiClient.request(
            path = "auth/register",
            method = "POST",
            data = RegisterBody(phone, email, password, displayName),
            responseType = AuthResponse::class.java
        )

    /**
     * me and logout both decode into AuthResponse. logout posts with no body.
     */
    suspend fun me(): AuthResponse = ApiClient.request(path = "auth/me", responseType = AuthResponse::class.java)
    suspend fun logout(): AuthResponse =
        ApiClient.request(path = "auth/logout", method = "POST", responseType = AuthResponse::class.java)
    /**
     * takeIf turns an empty password into null, so an empty string and null produce the same
     * AccountDeletionBody(password = null, reason = null).
     */
    suspend fun deleteAccount(password: String?): BasicResponse =
        ApiClient.request(
            path = "user/account",
            method = "DELETE",
            data = AccountDeletionBody(password = password?.takeIf { it.isNotEmpty() }),
            responseType = BasicResponse::class.java
        )
    /**
     * Shares user/account with deleteAccount: PATCH changes the display name here, while DELETE is
     * used there.
     */
    suspend fun updateNickname(displayName: String): AuthResponse =
        ApiClient.request(
            path = "user/account",
            method = "PATCH",
            data = AccountNicknameBody(displayName),
            responseType = AuthResponse::class.java
        )
    /**
     * ponds and farms pass neither a method nor a query, so both rely entirely on
     * ApiClient.request's defaults.
     */
    suspend fun ponds(): PondsResponse = ApiClient.request(path = "user/ponds", responseType = PondsResponse::class.java)
    suspend fun farms(): FarmsResponse = ApiClient.request(path = "user/farms", responseType = FarmsResponse::class.java)
    suspend fun createFarm(name: String): FarmsResponse =
        ApiClient.request(
            path = "user/farms",
            method = "POST",
            data = FarmBody(name = name),
            responseType = FarmsResponse::class.java
        )
    suspend fun renameFarm(farmId: String, name: String): FarmsResponse =
        ApiClient.request(
            path = "user/farms",
            method = "PATCH",
            data = FarmBody(farmId = farmId, name = name),
            responseType = FarmsResponse::class.java
        )
    /**
     * Deleting a farm, pond or device passes the id in the query map rather than in a body. Here
     * the key is farm_id.
     */
    suspend fun deleteFarm(farmId: String): FarmsResponse =
        ApiClient.request(
            path = "user/farms",
            method = "DELETE",
            query = mapOf("farm_id" to farmId),
            responseType = FarmsResponse::class.java
        )

    suspend fun farmShares(farmId: String): FarmSharesResponse =
        ApiClient.request(
            path = "user/farms/shares",
            query = mapOf("farm_id" to farmId),
            responseType = FarmSharesResponse::class.java
        )

    suspend fun shareFarm(farmId: String, phone: String): FarmSharesResponse =
        ApiClient.request(
            path = "user/farms/shares",
            method = "POST",
            data = FarmShareBody(farmId = farmId, phone = phone),
            responseType = FarmSharesResponse::class.java
        )

    /**
     * recipientUserId is a Long and is converted with toString because the query values are
     * strings. For example, 42L goes out as "42".
     */
    suspend fun revokeFarmShare(farmId: String, recipientUserId: Long): FarmSharesResponse =
        ApiClient.request(
            path = "user/farms/shares",
            method = "DELETE",
            query = mapOf(
                "farm_id" to farmId,
                "recipient_user_id" to recipientUserId.toString()
            ),
            responseType = FarmSharesResponse::class.java
        )

    /**
     * Sends both ids in the body and decodes the reply as PondsResponse, like the other pond
     * calls.
     */
    suspend fun movePond(pondId: String, farmId: String): PondsResponse =
        ApiClient.request(
            path = "user/ponds/move",
            method = "POST",
            data = PondMoveBody(pondId = pondId, farmId = farmId),
            responseType = PondsResponse::class.java
        )

    /**
     * renamePond and updatePondRows both go through updatePond. Each sets one field and leaves the
     * other null.
     */
    suspend fun renamePond(pondId: String, name: String): PondsResponse =
        updatePond(pondId = pondId, name = name)

    suspend fun updatePondRows(pondId: String, cellRows: Int): PondsResponse =
        updatePond(pondId = pondId, cellRows = cellRows)

    suspend fun createPond(farmId: String): PondsResponse =
        ApiClient.request(
            path = "user/ponds",
            method = "POST",
            data = FarmBody(farmId = farmId),
            responseType = PondsResponse::class.java
        )

    suspend fun deletePond(pondId: String): PondsResponse =
        ApiClient.request(
            path = "user/ponds",
            method = "DELETE",
            query = mapOf("pond_id" to pondId),
            responseType = PondsResponse::class.java
        )

    /**
     * The single PATCH helper for user/ponds. name and cellRows default to null, so each public
     * wrapper fills only the field it changes.
     */
    private suspend fun updatePond(pondId: String, name: String? = null, cellRows: Int? = null): PondsResponse =
        ApiClient.request(
            path = "user/ponds",
            method = "PATCH",
            data = PondUpdateBody(pondId = pondId, name = name, cellRows = cellRows),
            responseType = PondsResponse::class.java
        )
    suspend fun devices(): DevicesResponse =
        ApiClient.request(path = "user/devices", responseType = DevicesResponse::class.java)
    /**
     * The arguments fill DeploymentBody in the order deviceId, pondId, cellIndex.
     * importDeployments sends lists of this same type.
     */
    suspend fun addDevice(deviceId: String, pondId: String, cellIndex: Int): BasicResponse =
        ApiClient.request(
            path = "user/devices",
            method = "POST",
            data = DeploymentBody(deviceId, pondId, cellIndex),
            responseType = BasicResponse::class.java
        )
    suspend fun moveDeviceCell(deviceId: String, pondId: String, targetCellIndex: Int): BasicResponse =
        ApiClient.request(
            path = "user/devices/move",
            method = "POST",
            data = DeviceCellMoveBody(deviceId, pondId, targetCellIndex),
            responseType = BasicResponse::class.java
        )
    suspend fun deleteDevice(deviceId: String): BasicResponse =
        ApiClient.request(
            path = "user/devices",
            method = "DELETE",
            query = mapOf("device_id" to deviceId),
            responseType = BasicResponse::class.java
        )
    /**
     * Unlike the user/devices calls, the alias, switch and schedule calls put deviceId into the
     * path itself through string interpolation.
     */
    suspend fun setDeviceAlias(deviceId: String, alias: String): BasicResponse =
        ApiClient.request(
            path = "devices/$deviceId/alias",
            method = "PATCH",
            data = DeviceAliasBody(alias),
            responseType = BasicResponse::class.java
        )
    /**
     * The list is wrapped in ImportDeploymentsBody, and the reply is decoded as DevicesResponse
     * rather than BasicResponse.
     */
    suspend fun importDeployments(deployments: List<DeploymentBody>): DevicesResponse =
        ApiClient.request(
            path = "user/devices/import",
            method = "POST",
            data = ImportDeploymentsBody(deployments),
            responseType = DevicesResponse::class.java
        )
    /**
     * All ids are joined into one comma-separated query value. For example, listOf("a1", "b2") is
     * sent as ids=a1,b2.
     */
    suspend fun deviceStatuses(ids: List<String>): DeviceStatusesResponse =
        ApiClient.request(
            path = "h5/device-status",
            query = mapOf("ids" to ids.joinToString(",")),
            responseType = DeviceStatusesResponse::class.java
        )
    /**
     * Posts the state integer as SwitchBody.s and decodes a SwitchResponse. This is a separate
     * call from the lookup in switchCommand.
     */
    suspend fun switchDevice(deviceId: String, state: Int): SwitchResponse =
        ApiClient.request(
            path = "devices/$deviceId/switch",
            method = "POST",
            data = SwitchBody(state),
            responseType = SwitchResponse::class.java
        )
    /**
     * Reads with the default method, sending device_id and msgid as the two query parameters.
     */
    suspend fun switchCommand(deviceId: String, msgid: String): SwitchCommandResponse =
        ApiClient.request(
            path = "h5/switch-command",
            query = mapOf("device_id" to deviceId, "msgid" to msgid),
            responseType = SwitchCommandResponse::class.java
        )
    /**
     * schedule, saveSchedule and syncSchedule share devices/{deviceId}/schedule and differ only by
     * method. Reading uses the default method, saving uses PUT with a body, and syncing uses POST
     * with no body. All three decode to ScheduleResponse.
     */
    suspend fun schedule(deviceId: String): ScheduleResponse =
        ApiClient.request(path = "devices/$deviceId/schedule", responseType = ScheduleResponse::class.java)
    suspend fun saveSchedule(
        deviceId: String,
        enabled: Boolean,
        actions: List<ScheduleAction>,
        expectedRevision: String
    ): ScheduleResponse =
        ApiClient.request(
            path = "devices/$deviceId/schedule",
            method = "PUT",
            data = ScheduleSaveBody(enabled, actions, expectedRevision),
            responseType = ScheduleResponse::class.java
        )
    suspend fun syncSchedule(deviceId: String): ScheduleResponse =
        ApiClient.request(
            path = "devices/$deviceId/schedule",
            method = "POST",
            responseType = ScheduleResponse::class.java
        )
    /**
     * limit defaults to 20 and is sent as text. An empty deviceId becomes null, and mode, cursor
     * and id may be null, so this map has nullable values and ApiClient.request's query parameter
     * must accept them. For example, activity("x") builds category "x", limit "20" and four null
     * entries.
     */
    suspend fun activity(
        category: String,
        limit: Int = 20,
        deviceId: String? = null,
        mode: String? = null,
        cursor: String? = null,
        id: String? = null
    ): ActivityResponse =
        ApiClient.request(
            path = "user/activity",
            query = mapOf(
                "category" to category,
                "limit" to limit.toString(),
                "device_id" to deviceId?.takeIf { it.isNotEmpty() },
                "mode" to mode,
                "cursor" to cursor,
                "id" to id
            ),
            responseType = ActivityResponse::class.java
        )
    /**
     * Call history comes from user/alarm-calls. The contact phone lives under h5/alarm-contact,
     * where it is read with the default method and changed with PATCH by updateAlarmContact.
     */
    suspend fun alarmCalls(): AlarmResponse =
        ApiClient.request(path = "user/alarm-calls", responseType = AlarmResponse::class.java)
    suspend fun alarmContact(): AlarmContactResponse =
        ApiClient.request(path = "h5/alarm-contact", responseType = AlarmContactResponse::class.java)
    suspend fun updateAlarmContact(phone: String): AlarmContactResponse =
        ApiClient.request(
            path = "h5/alarm-contact",
            method = "PATCH",
            data = AlarmPhoneBody(phone),
            responseType = AlarmContactResponse::class.java
        )

    /**
     * deletePushToken builds the same PushTokenBody from the same three values, so removing a
     * token takes the token, environment and platform again.
     */
    suspend fun uploadPushToken(
        token: String,
        environment: String,
        platform: String
    ): PushTokenResponse =
        ApiClient.request(
            path = "user/push-token",
            method = "POST",
            data = PushTokenBody(token, environment, platform),
            responseType = PushTokenResponse::class.java
        )

    suspend fun deletePushToken(
        token: String,
        environment: String,
        platform: String
    ) {
        // Uses requestUnit instead of request, so no response type is decoded and the function
        // returns Unit. The body is sent with a DELETE.
        ApiClient.requestUnit(
            path = "user/push-token",
            method = "DELETE",
            data = PushTokenBody(token, environment, platform)
        )
    }

    /**
     * badge, resetBadge and reportReadActivity share user/badge. The default method reads, DELETE
     * resets, and POST with an eventId reports that event as read. Each returns BadgeResponse.
     */
    suspend fun badge(): BadgeResponse =
        ApiClient.request(path = "user/badge", responseType = BadgeResponse::class.java)

    suspend fun resetBadge(): BadgeResponse =
        ApiClient.request(path = "user/badge", method = "DELETE", responseType = BadgeResponse::class.java)

    suspend fun reportReadActivity(eventId: String): BadgeResponse =
        ApiClient.request(
            path = "user/badge",
            method = "POST",
            data = BadgeReadBody(eventId),
            responseType = BadgeResponse::class.java
        )
}
