package com.belvetec.ang.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.UUID

object Utils {
    /** A new random id. */
    fun getUuid(): String = UUID.randomUUID().toString().replace("-", "")

    /** Opens [uri] in whatever app views it. */
    fun openUri(context: Context, uri: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    }
}
