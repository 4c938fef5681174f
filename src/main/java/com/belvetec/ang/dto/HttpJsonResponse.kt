package com.belvetec.ang.dto

/**
 * Minimal HTTP response holder: the HTTP status code plus the raw body (the body may be null).
 * [isSuccessful] is true for 2xx status codes.
 */
data class HttpJsonResponse(
    val code: Int,
    val body: String?,
) {
    /**
     * The range is inclusive, so 200 and 299 both count as success, even with a null body.
     */
    val isSuccessful: Boolean get() = code in 200..299
}
