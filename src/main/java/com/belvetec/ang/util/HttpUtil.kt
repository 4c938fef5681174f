/*
 * Makes blocking HTTP calls for JSON: it opens a connection, optionally sends a JSON body, and
 * returns the status with the body text. For codes outside 200–299 it reads the error stream.
 * Network failures are logged and come back as NO_RESPONSE with a null body rather than thrown;
 * CheckUpdateViewModel calls it on Dispatchers.IO.
 */
package com.belvetec.ang.util

import com.belvetec.ang.dto.HttpJsonResponse
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object HttpUtil {
    /** A request that reached no server: callers read it as a network error. */
    const val NO_RESPONSE = -1

    fun requestJson(
        urlString: String,
        method: String = "GET",
        body: String? = null,
        headers: Map<String, String> = emptyMap(),
        timeoutMs: Int,
    ): HttpJsonResponse {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(urlString).openConnection() as HttpURLConnection
            conn.requestMethod = method
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            if (body != null) {
                conn.doOutput = true
                // Set after the caller's headers, so it replaces any Content-Type they passed.
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            // errorStream can be null, which gives a null body.
            HttpJsonResponse(code, stream?.bufferedReader()?.use { it.readText() })
        } catch (e: IOException) {
            LogUtil.e("HttpUtil", "$method $urlString failed", e)
            HttpJsonResponse(NO_RESPONSE, null)
        } finally {
            // Runs after success and after a caught failure alike.
            conn?.disconnect()
        }
    }
}
