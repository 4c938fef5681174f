/*
 * Subscription settings stored as JSON by guid; SubscriptionCache pairs one with its key.
 */
package com.belvetec.ang.dto.entities

data class SubscriptionItem(
    var remarks: String = "",
    var url: String = "",
    var enabled: Boolean = true,
    var autoUpdate: Boolean = false,
    var updateInterval: Long = 0L,
)

data class SubscriptionCache(val guid: String, val subscription: SubscriptionItem)
