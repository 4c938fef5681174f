package com.belvetec.ang.dto

/** One language's translators. The defaults stand when Gson finds no such field. */
data class TranslatorsCredit(
    val language: String = "",
    val contributors: List<String> = emptyList(),
)
