/*
 * Small helpers for random ids and viewing a URI.
 */
package com.belvetec.ang.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.UUID

object Utils {
    /**
     * Gives 32 hex characters: a random UUID without its four hyphens.
     */
    fun getUuid(): String = UUID.randomUUID().toString().replace("-", "")

    fun openUri(context: Context, uri: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    }
}
