package com.belvetec.ang.dto.entities

/** One server profile, read from a `scheme://credentials@server:port?parameters#name` link. */
data class ProfileItem(
    val remarks: String,
    val protocol: String,
    val server: String,
    val port: Int,
    val credentials: String,
    val parameters: String,
    val subscriptionId: String,
)
