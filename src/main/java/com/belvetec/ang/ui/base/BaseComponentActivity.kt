/*
 * Base for Compose screens: onCreate sets MaterialTheme content from each subclass's
 * ScreenContent.
 */
package com.belvetec.ang.ui.base

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

abstract class BaseComponentActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Subclasses that override onCreate must call super, or no content is set.
        setContent { MaterialTheme { ScreenContent() } }
    }

    @Composable
    abstract fun ScreenContent()
}
