/*
 * Renders the account screen from NexusAccountViewModel.uiState. While logged out it shows a login
 * form; once logged in it shows the signed-in name, the loaded status and the sync and logout
 * buttons. Every button forwards straight to the view model or to onOpenSite. The top bar's
 * progress line runs while either loading or syncing is set, and the site button shows in both
 * states.
 */
package com.belvetec.ang.ui.account

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.ui.compose.AppTopBar

@Composable
fun NexusAccountScreen(viewModel: NexusAccountViewModel, onBack: () -> Unit, onOpenSite: () -> Unit) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Unit labels from resources, handed to every NexusAccountFormat.bytes call below.
    val units = stringArrayResource(R.array.nexus_account_byte_units).toList()
    Scaffold(
        topBar = { AppTopBar(stringResource(R.string.nexus_account_title), onBack, state.loading || state.syncing) },
    ) { innerPadding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val status = state.status
            if (!state.loggedIn) {
                // Typed values survive rotation but are dropped when this branch leaves
                // composition, so after logout the name starts again from state.username and the
                // password starts empty.
                var username by rememberSaveable { mutableStateOf(state.username.orEmpty()) }
                var password by rememberSaveable { mutableStateOf("") }
                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it },
                    label = { Text(stringResource(R.string.nexus_account_username)) },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text(stringResource(R.string.nexus_account_password)) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
                // errorRes is a string resource id; when it is null, no error line shows.
                state.errorRes?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
                // Disabled while state.syncing is true, which blocks a second tap during a running
                // request.
                Button(onClick = { viewModel.login(username, password) }, enabled = !state.syncing) {
                    Text(stringResource(R.string.nexus_account_login))
                }
            } else {
                Text(stringResource(R.string.nexus_account_signed_in_as, state.username.orEmpty()), style = MaterialTheme.typography.titleMedium)
                // A null status, before one is loaded, shows only the name and the buttons.
                if (status != null) {
                    // A null plan shows the no-plan text instead.
                    Text(stringResource(R.string.nexus_account_plan, status.plan ?: stringResource(R.string.nexus_account_no_plan)))
                    Text(stringResource(if (status.isActive) R.string.nexus_account_active else R.string.nexus_account_inactive))
                    status.expiresAtMs?.let {
                        // daysLeft falls back to 0 when an expiry is known but no day count is.
                        Text(stringResource(R.string.nexus_account_expires, NexusAccountFormat.date(it), status.daysLeft ?: 0L))
                    }
                    val used = NexusAccountFormat.bytes(status.trafficUsedBytes, units)
                    Text(stringResource(R.string.nexus_account_traffic, used, NexusAccountFormat.bytes(status.trafficLimitBytes, units)))
                    Text(stringResource(R.string.nexus_account_total, NexusAccountFormat.bytes(status.totalBytes, units)))
                }
                // Sync is disabled while syncing; logout always stays enabled.
                Button(onClick = viewModel::syncSubscription, enabled = !state.syncing) {
                    Text(stringResource(R.string.nexus_account_sync))
                }
                OutlinedButton(onClick = viewModel::logout) { Text(stringResource(R.string.nexus_account_logout)) }
            }
            TextButton(onClick = onOpenSite) { Text(stringResource(R.string.nexus_account_open_site)) }
        }
    }
}
