/*
 * Signs a user into the account cabinet over HTTP, keeps the bearer token and username in the
 * settings store, and turns the cabinet's per-user UUID into one stored subscription whose servers
 * are fetched through the app's regular subscription update. login saves the token and then calls
 * syncSubscription. syncSubscription and status both read that saved token and clear it when the
 * cabinet answers 401 or 403, so later calls return Unauthorized without any request until login
 * runs again. The subscription GUID has its own key, so each sync rewrites the same entry.
 * Malformed JSON or wrong field types give null or zero rather than an exception.
 */
package com.belvetec.ang.handler

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.belvetec.ang.dto.NexusAccountStatus
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.util.HttpUtil
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils
import java.net.HttpURLConnection
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object NexusAccountManager {

    private const val TAG = "ru.nexus.vpn"
    /** The cabinet; the JVM system property nexus.base.url points it elsewhere (runs and tests). */
    val BASE_URL: String get() = System.getProperty("nexus.base.url") ?: "https://cabinet.example"
    /**
     * Token, user and GUID reads treat a blank stored value as absent, so writing "" is how these
     * values are cleared.
     */
    private const val KEY_JWT = "pref_nexus_jwt"
    private const val KEY_USER = "pref_nexus_user"
    private const val KEY_SUB_GUID = "pref_nexus_sub_guid"
    private const val KEY_LOGIN_PROMPT_SHOWN = "pref_nexus_login_prompt_shown"
    /**
     * hasNexusSubscription finds the entry by this exact remarks value, so changing it would stop
     * existing entries from being recognised.
     */
    private const val SUB_REMARKS = "NEXUS VPN"
    /**
     * Timeout in milliseconds for each cabinet request, which is 15 seconds.
     */
    const val TIMEOUT_MS = 15000

    enum class LoginResult { Success, InvalidCredentials, Blocked, TooManyAttempts, NetworkError }
    enum class SyncResult { Success, Unauthorized, NoSubscription, NetworkError }

    /**
     * Only checks that a non-blank token is stored locally; the cabinet is not asked whether the
     * token is still valid.
     */
    val isLoggedIn: Boolean
        get() = !jwt().isNullOrBlank()

    fun username(): String? = MmkvManager.decodeSettingsString(KEY_USER)?.takeIf { it.isNotBlank() }

    /**
     * Runs on the IO dispatcher. A 200 with a token gives Success whatever the sync returns; a 200
     * without a token gives NetworkError; 401, 403 and 429 map to their own results; any other
     * code gives NetworkError.
     */
    suspend fun login(username: String, password: String): LoginResult = withContext(Dispatchers.IO) {
        val body = JsonObject().apply {
            addProperty("username", username)
            addProperty("password", password)
        }
        val response = HttpUtil.requestJson(
            urlString = "$BASE_URL/api/auth/login",
            method = "POST",
            body = body.toString(),
            timeoutMs = TIMEOUT_MS
        )
        when (response.code) {
            HttpURLConnection.HTTP_OK -> {
                val token = parseAccessToken(response.body)
                if (token.isNullOrBlank()) {
                    LogUtil.w(TAG, "Nexus login: пустой access_token в ответе кабинета")
                    return@withContext LoginResult.NetworkError
                }
                // The token must be stored before syncSubscription runs, because that method reads
                // it back through jwt() and returns Unauthorized without it.
                MmkvManager.encodeSettings(KEY_JWT, token)
                MmkvManager.encodeSettings(KEY_USER, username)
                // Сразу подтягиваем подписку; вход считается успешным и без неё.
                val syncResult = syncSubscription()
                if (syncResult == SyncResult.NetworkError || syncResult == SyncResult.NoSubscription) {
                    LogUtil.w(TAG, "Nexus login: вошли, но подписка не подтянулась")
                }
                LoginResult.Success
            }
            HttpURLConnection.HTTP_UNAUTHORIZED -> LoginResult.InvalidCredentials
            HttpURLConnection.HTTP_FORBIDDEN -> LoginResult.Blocked
            429 -> LoginResult.TooManyAttempts
            else -> LoginResult.NetworkError
        }
    }

    /**
     * Получает UUID подписки из кабинета, пишет (или обновляет) одну подписку
     * «NEXUS VPN» и подтягивает её серверы через штатное обновление подписок. Повторный вызов
     * только обновляет заголовки/URL и серверы — дублей группы не появится.
     */
    suspend fun syncSubscription(): SyncResult = withContext(Dispatchers.IO) {
        // Without a token no request is sent.
        val token = jwt()
        if (token.isNullOrBlank()) return@withContext SyncResult.Unauthorized

        val response = HttpUtil.requestJson(
            urlString = "$BASE_URL/api/user/config",
            headers = authHeader(token),
            timeoutMs = TIMEOUT_MS
        )
        when (response.code) {
            HttpURLConnection.HTTP_OK -> {
                val uuid = parseUuid(response.body)
                // A 200 reply without a usable uuid leaves any stored subscription entry
                // unchanged.
                if (uuid.isNullOrBlank()) return@withContext SyncResult.NoSubscription

                // Один GUID на всех — гарантирует единую группу без дублей.
                val guid = MmkvManager.decodeSettingsString(KEY_SUB_GUID)?.takeIf { it.isNotBlank() }
                    ?: Utils.getUuid()
                // The stored entry is reused if it exists, so only the fields set below are
                // overwritten; if no GUID is stored yet, a new one comes from Utils.getUuid.
                val subItem = MmkvManager.decodeSubscription(guid) ?: SubscriptionItem()
                subItem.remarks = SUB_REMARKS
                subItem.url = subscriptionUrl(uuid)
                subItem.enabled = true
                subItem.autoUpdate = true
                subItem.updateInterval = 24 * 60L
                MmkvManager.encodeSubscription(guid, subItem)
                // The GUID is saved after the item, so the next sync finds and rewrites this same
                // entry.
                MmkvManager.encodeSettings(KEY_SUB_GUID, guid)

                // Success needs at least one successful update; zero gives NetworkError even
                // though the entry and the GUID are already saved.
                val result = AngConfigManager.updateConfigViaSub(SubscriptionCache(guid, subItem))
                if (result.successCount <= 0) {
                    LogUtil.w(TAG, "Nexus sync: профили не подтянулись (failure=${result.failureCount})")
                    return@withContext SyncResult.NetworkError
                }
                // The group tab is set up only after a successful update.
                SettingsChangeManager.makeSetupGroupTab()
                LogUtil.i(TAG, "Nexus sync: подписка обновлена, профилей ${result.configCount}")
                SyncResult.Success
            }
            HttpURLConnection.HTTP_UNAUTHORIZED,
            HttpURLConnection.HTTP_FORBIDDEN -> {
                // Only the token is cleared; the username stays stored, and the next call returns
                // Unauthorized at once.
                clearToken()
                SyncResult.Unauthorized
            }
            else -> SyncResult.NetworkError
        }
    }

    /**
     * A 200 reply can still be paired with a null status when the body cannot be parsed.
     */
    suspend fun status(): Pair<SyncResult, NexusAccountStatus?> = withContext(Dispatchers.IO) {
        val token = jwt()
        if (token.isNullOrBlank()) return@withContext SyncResult.Unauthorized to null
        val response = HttpUtil.requestJson(
            urlString = "$BASE_URL/api/user/stats",
            headers = authHeader(token),
            timeoutMs = TIMEOUT_MS
        )
        when (response.code) {
            HttpURLConnection.HTTP_OK -> SyncResult.Success to parseStatus(response.body)
            HttpURLConnection.HTTP_UNAUTHORIZED,
            HttpURLConnection.HTTP_FORBIDDEN -> {
                clearToken()
                SyncResult.Unauthorized to null
            }
            else -> SyncResult.NetworkError to null
        }
    }

    /** Выход: токен и имя пользователя очищаются, подписка остаётся. */
    fun logout() {
        // Writes empty strings, which the readers treat as absent; the subscription entry and its
        // GUID stay in place.
        MmkvManager.encodeSettings(KEY_JWT, "")
        MmkvManager.encodeSettings(KEY_USER, "")
    }

    /** Есть ли уже подписка «NEXUS VPN». */
    fun hasNexusSubscription(): Boolean =
        MmkvManager.decodeSubscriptions().any { it.subscription.remarks == SUB_REMARKS }

    /** Показывать ли промпт входа: один раз, и только когда входа/подписки ещё нет. */
    fun shouldShowLoginPrompt(): Boolean =
        !MmkvManager.decodeSettingsBool(KEY_LOGIN_PROMPT_SHOWN, false)
            && !isLoggedIn && !hasNexusSubscription()

    /**
     * Once this is set, shouldShowLoginPrompt stays false whatever the login or subscription
     * state.
     */
    fun markLoginPromptShown() {
        MmkvManager.encodeSettings(KEY_LOGIN_PROMPT_SHOWN, true)
    }

    /**
     * The cabinet UUID is sent as the token query parameter; a new UUID replaces the stored URL on
     * the next sync.
     */
    private fun subscriptionUrl(uuid: String) = "$BASE_URL/api/user/subscription?token=$uuid"

    private fun jwt(): String? = MmkvManager.decodeSettingsString(KEY_JWT)?.takeIf { it.isNotBlank() }

    private fun clearToken() {
        MmkvManager.encodeSettings(KEY_JWT, "")
    }

    private fun authHeader(token: String): Map<String, String> = mapOf("Authorization" to "Bearer $token")

    /**
     * Returns null when access_token is missing or is an object or array; a numeric value comes
     * back as its string form.
     */
    private fun parseAccessToken(body: String?): String? =
        parseJson(body)?.get("access_token")?.takeIf { it.isJsonPrimitive }?.asString

    private fun parseUuid(body: String?): String? =
        parseJson(body)?.get("uuid")?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * A missing "subscription" or "traffic" object gives the defaults: plan and expiry null,
     * isActive false, and all byte counts 0.
     */
    private fun parseStatus(body: String?): NexusAccountStatus? {
        val root = parseJson(body) ?: return null
        val traffic = root.getAsJsonObject("traffic")
        val sub = root.getAsJsonObject("subscription")
        return NexusAccountStatus(
            plan = sub?.stringOrNull("plan"),
            isActive = sub?.get("is_active")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
            expiresAtMs = sub?.stringOrNull("expires_at")?.let { parseIsoDate(it) },
            trafficUsedBytes = sub?.longOrZero("traffic_used_bytes") ?: 0L,
            trafficLimitBytes = sub?.longOrZero("traffic_limit_bytes") ?: 0L,
            totalBytes = traffic?.longOrZero("total_bytes") ?: 0L
        )
    }

    /**
     * A null or blank body returns null without logging. JSON that is not an object throws in
     * asJsonObject; the exception is caught and logged, and null is returned.
     */
    private fun parseJson(body: String?): JsonObject? = try {
        body?.takeIf { it.isNotBlank() }?.let { JsonParser.parseString(it).asJsonObject }
    } catch (e: Exception) {
        LogUtil.e(TAG, "Nexus: не разобрал ответ кабинета", e)
        null
    }

    /**
     * OffsetDateTime.parse needs an explicit zone offset in the string; a value without one fails
     * here, is logged, and expiresAtMs becomes null.
     */
    private fun parseIsoDate(value: String): Long? = try {
        OffsetDateTime.parse(value).toInstant().toEpochMilli()
    } catch (e: Exception) {
        LogUtil.w(TAG, "Nexus: не разобрал дату подписки")
        null
    }

    /**
     * Unlike parseUuid, this accepts only JSON strings, so a numeric plan value gives null.
     */
    private fun JsonObject.stringOrNull(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

    /**
     * A numeric string such as "42" gives 42; "abc" or a boolean makes asLong throw, and
     * runCatching turns that into 0.
     */
    private fun JsonObject.longOrZero(key: String): Long =
        get(key)?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asLong }.getOrDefault(0L) } ?: 0L
}
