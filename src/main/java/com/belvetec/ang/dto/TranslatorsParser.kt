package com.belvetec.ang.dto

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.belvetec.ang.util.LogUtil

/**
 * Parses the contents of `translators.json` into a filtered, deduplicated credits list.
 */
object TranslatorsParser {
    private val gson = Gson()

    /**
     * Parses and normalizes the raw [json].
     *
     * Returns an empty list for blank input, malformed JSON, or any parse failure. Entries
     * with a blank language name or no contributors are dropped, and duplicate language
     * names are collapsed (first occurrence wins).
     */
    fun parse(json: String): List<TranslatorsCredit> {
        if (json.isBlank()) return emptyList()
        return try {
            // The anonymous subclass keeps the generic element type that erasure would drop.
            val type = object : TypeToken<List<TranslatorsCredit>>() {}.type
            // A JSON `null` literal makes fromJson return null, which is treated as no entries.
            val raw = gson.fromJson<List<TranslatorsCredit>>(json, type) ?: emptyList()
            // Filtering before distinctBy means an invalid entry can never shadow a later valid
            // one with the same language.
            raw
                .filter { it.language.isNotBlank() && it.contributors.isNotEmpty() }
                .distinctBy { it.language }
        } catch (e: Exception) {
            // Log the parse failure, then degrade to an empty list.
            LogUtil.e("ru.nexus.vpn", "Failed to parse translators.json", e)
            emptyList()
        }
    }
}
