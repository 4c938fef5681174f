package com.belvetec.ang.dto

/**
 * Entitlement/quota state of the current account.
 */
data class NexusAccountStatus(
    /** Plan id, or null when there is none. */
    val plan: String?,

    /** Whether the subscription is currently active. */
    val isActive: Boolean,

    /** Subscription expiry in epoch millis; null when there is no expiry. */
    val expiresAtMs: Long?,

    /** Traffic consumed, in bytes. */
    val trafficUsedBytes: Long,

    /** Traffic allowance, in bytes. */
    val trafficLimitBytes: Long,

    /** Total traffic, in bytes. */
    val totalBytes: Long,
) {
    /** Days until [expiresAtMs] from now, never negative; null when there is no expiry. */
    val daysLeft: Long?
        get() = expiresAtMs?.let { expiry -> ((expiry - System.currentTimeMillis()) / MILLIS_PER_DAY).coerceAtLeast(0L) }

    private companion object {
        /**
         * This is 86,400,000 ms. Integer division truncates, so 36 hours left gives 1 day, and a
         * past expiry is clamped to 0.
         */
        const val MILLIS_PER_DAY = 24L * 60 * 60 * 1000
    }
}
