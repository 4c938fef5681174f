/*
 * Turns one subscription into stored profiles. updateConfigViaSub fetches the URL through HttpUtil
 * and passes the body to parseSubscription, which yields ProfileItems through the LINK pattern.
 * MmkvManager.encodeProfiles then swaps that subscription's group in a single write. A failed
 * request or content without any valid link leaves the stored profiles untouched.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.util.HttpUtil
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils
import java.net.URLDecoder
import java.util.Base64

object AngConfigManager {
    private const val TAG = "AngConfigManager"
    private const val TIMEOUT_MS = 15000
    /**
     * Groups are the scheme, optional credentials before '@', the server, a required numeric port,
     * an optional query and an optional fragment; optional groups that don't match come back as
     * empty strings.
     */
    private val LINK = Regex("""([A-Za-z][\w+.-]*)://(?:([^@]*)@)?([^:/?#]*):(\d+)/?(?:\?([^#]*))?(?:#(.*))?""")

    /** [configCount] profiles stored; [successCount] and [failureCount] subscriptions updated or not. */
    data class SubscriptionUpdateResult(val configCount: Int, val successCount: Int, val failureCount: Int)

    /** Downloads the subscription and replaces its group's profiles when the content holds any. */
    fun updateConfigViaSub(sub: SubscriptionCache): SubscriptionUpdateResult {
        val response = HttpUtil.requestJson(urlString = sub.subscription.url, timeoutMs = TIMEOUT_MS)
        val profiles = if (response.isSuccessful) parseSubscription(response.body.orEmpty(), sub.guid) else emptyList()
        if (profiles.isEmpty()) {
            LogUtil.w(TAG, "No profiles from ${sub.subscription.remarks} (HTTP ${response.code})")
            return SubscriptionUpdateResult(0, 0, 1)
        }
        // Every update draws fresh random guids, so a profile's guid changes on each sync.
        MmkvManager.encodeProfiles(sub.guid, profiles.associateBy { Utils.getUuid() })
        return SubscriptionUpdateResult(profiles.size, 1, 0)
    }

    /** Reads the content, Base64 or plain text, one link a line; lines that are no link are skipped. */
    fun parseSubscription(content: String, subId: String): List<ProfileItem> {
        val text = try {
            // Whitespace is stripped first so wrapped Base64 still decodes; plain links contain
            // ':', which Base64 rejects, so they fall through to the catch below.
            String(Base64.getDecoder().decode(content.filterNot(Char::isWhitespace)))
        } catch (e: IllegalArgumentException) {
            content
        }
        // A port too large for Int becomes 0, which MainViewModel.removeInvalidProfiles later
        // drops.
        return text.lines().mapNotNull { line ->
            LINK.matchEntire(line.trim())?.destructured?.let { (scheme, cred, server, port, params, name) ->
                ProfileItem(decode(name), scheme, server, port.toIntOrNull() ?: 0, decode(cred), params, subId)
            }
        }
    }

    /**
     * A malformed percent escape keeps the raw text instead of dropping the line.
     */
    private fun decode(value: String): String = runCatching { URLDecoder.decode(value, "UTF-8") }.getOrDefault(value)
}
