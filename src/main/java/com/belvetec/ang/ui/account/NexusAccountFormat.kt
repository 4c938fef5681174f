/*
 * Turns byte counts into 1024-step units and epoch milliseconds into dd.MM.yyyy dates.
 */
package com.belvetec.ang.ui.account

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object NexusAccountFormat {
    private val DATE_FORMATTER = DateTimeFormatter.ofPattern("dd.MM.yyyy")

    fun bytes(value: Long, units: List<String>, locale: Locale = Locale.getDefault()): String {
        val safeValue = value.coerceAtLeast(0L)
        // Picks the largest step not above the value: 1536 gives index 1, scaled 1.5, shown as
        // "1.5" plus units[1]; 0 falls back to index 0.
        val unitIndex = UNIT_STEPS.indexOfLast { safeValue >= it }.coerceAtLeast(0)
        val scaled = safeValue.toDouble() / UNIT_STEPS[unitIndex]
        // Plain bytes and values of 100 or more are truncated to whole numbers.
        val formatted = if (unitIndex == 0 || scaled >= 100.0) {
            scaled.toLong().toString()
        } else {
            String.format(locale, "%.1f", scaled)
        }
        // A missing unit label leaves no trailing space.
        return "$formatted ${units.getOrElse(unitIndex) { "" }}".trim()
    }

    fun date(epochMillis: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        return Instant.ofEpochMilli(epochMillis)
            .atZone(zone)
            .format(DATE_FORMATTER)
    }

    private val UNIT_STEPS = longArrayOf(
        1L,
        1024L,
        1024L * 1024L,
        1024L * 1024L * 1024L,
        1024L * 1024L * 1024L * 1024L,
    )
}
