/*
 * Hosts the account screen. The view model is scoped to this activity, back closes the activity,
 * and the site action opens a fixed web address through Utils.
 */
package com.belvetec.ang.ui.account

import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import com.belvetec.ang.ui.base.BaseComponentActivity
import com.belvetec.ang.util.Utils

class NexusAccountActivity : BaseComponentActivity() {
    private val viewModel: NexusAccountViewModel by viewModels()

    @Composable
    override fun ScreenContent() {
        NexusAccountScreen(
            viewModel = viewModel,
            onBack = { finish() },
            onOpenSite = { Utils.openUri(this, "https://account-portal.example") },
        )
    }
}
