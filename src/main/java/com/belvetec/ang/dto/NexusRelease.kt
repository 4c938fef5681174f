package com.belvetec.ang.dto

import com.google.gson.annotations.SerializedName

/**
 * A published APK release.
 *
 * @property version Version string.
 * @property versionCode Integer version code.
 * @property publishedAt Publication timestamp.
 * @property notes Release notes.
 * @property downloads Channel -> APK URL.
 */
data class NexusRelease(
    @SerializedName("version") val version: String,
    @SerializedName("versionCode") val versionCode: Int = 0,
    @SerializedName("publishedAt") val publishedAt: String = "",
    @SerializedName("notes") val notes: String = "",
    @SerializedName("downloads") val downloads: Map<String, String> = emptyMap(),
)
