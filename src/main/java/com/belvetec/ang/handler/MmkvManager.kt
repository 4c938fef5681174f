/*
 * Keeps app state in two MMKV instances. Subscriptions are JSON strings under their guid in one
 * instance. Every profile of every subscription sits as one JSON map under pref_profiles in the
 * settings instance. Each profile write reads the whole map, changes it and writes it back, so it
 * builds on what is currently stored.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV

/** Settings, subscriptions and profiles in MMKV (initialized by AngApplication). */
object MmkvManager {
    private const val ID_SETTING = "SETTING"
    private const val ID_SUB = "SUB"
    private const val KEY_PROFILES = "pref_profiles"
    /**
     * A LinkedHashMap keeps insertion order through Gson, so profiles come back in the order they
     * were added.
     */
    private val PROFILES_TYPE = object : TypeToken<LinkedHashMap<String, ProfileItem>>() {}.type

    private val gson = Gson()
    /**
     * Resolved on each access, so touching this object before MMKV.initialize is harmless as long
     * as no storage is read.
     */
    private val settingsStorage get() = MMKV.mmkvWithID(ID_SETTING)
    private val subStorage get() = MMKV.mmkvWithID(ID_SUB)

    fun decodeSettingsString(key: String): String? = settingsStorage.decodeString(key)
    fun encodeSettings(key: String, value: String?): Boolean = settingsStorage.encode(key, value)
    fun encodeSettings(key: String, value: Boolean): Boolean = settingsStorage.encode(key, value)
    fun decodeSettingsBool(key: String, defaultValue: Boolean): Boolean = settingsStorage.decodeBool(key, defaultValue)

    fun decodeSubscription(guid: String): SubscriptionItem? =
        subStorage.decodeString(guid)?.let { gson.fromJson(it, SubscriptionItem::class.java) }

    fun encodeSubscription(guid: String, item: SubscriptionItem) {
        subStorage.encode(guid, gson.toJson(item))
    }

    /**
     * Keys whose JSON is missing are skipped; the order is whatever allKeys returns.
     */
    fun decodeSubscriptions(): List<SubscriptionCache> =
        subStorage.allKeys().mapNotNull { guid -> decodeSubscription(guid)?.let { SubscriptionCache(guid, it) } }

    /** Every profile, guid to profile, in the order they were added. */
    private fun profiles(): Map<String, ProfileItem> =
        decodeSettingsString(KEY_PROFILES)?.let { gson.fromJson<Map<String, ProfileItem>>(it, PROFILES_TYPE) }.orEmpty()

    /** Profiles of the subscription [subId], as guid to profile. */
    fun decodeProfiles(subId: String): List<Pair<String, ProfileItem>> =
        profiles().toList().filter { it.second.subscriptionId == subId }

    /** Replaces the profiles of subscription [subId] with [added] (guid to profile) in one write. */
    fun encodeProfiles(subId: String, added: Map<String, ProfileItem>) {
        // Example: stored {g1: A of sub1, g2: B of sub2}, with added {g3: C} for sub1, gives {g2:
        // B, g3: C}. An empty added map clears the group, and a reused guid is overwritten in
        // place.
        encodeSettings(KEY_PROFILES, gson.toJson(profiles().filterValues { it.subscriptionId != subId } + added))
    }

    fun removeProfiles(guids: Collection<String>) {
        // Guids that aren't stored are ignored; the rest keep their order.
        encodeSettings(KEY_PROFILES, gson.toJson(profiles() - guids.toSet()))
    }
}
