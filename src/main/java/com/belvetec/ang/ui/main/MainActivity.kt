/*
 * Shows the main screen: one tab per stored subscription, the selected tab's profiles with a
 * delete per row, and toolbar shortcuts to the account and update screens. An overflow dialog
 * offers the bulk deletes. Rows and tabs come from MainViewModel.uiState, while the flags for
 * every open dialog live in this composable. MainDialogs receives those flags with their dismiss
 * and confirm callbacks. onResume reloads the tabs only when SettingsChangeManager was marked, and
 * consumes the mark.
 */
package com.belvetec.ang.ui.main

import android.content.Intent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.handler.NexusAccountManager
import com.belvetec.ang.handler.SettingsChangeManager
import com.belvetec.ang.ui.account.NexusAccountActivity
import com.belvetec.ang.ui.base.BaseComponentActivity
import com.belvetec.ang.ui.checkupdate.CheckUpdateActivity

class MainActivity : BaseComponentActivity() {
    /**
     * viewModels() keeps the same instance across recreation, so uiState and its selected tab
     * persist.
     */
    private val viewModel: MainViewModel by viewModels()

    override fun onResume() {
        super.onResume()
        // resetSetupGroupTab both reads and clears the mark, so a later resume without a new mark
        // skips the reload.
        if (SettingsChangeManager.resetSetupGroupTab()) viewModel.reloadGroups()
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun ScreenContent() {
        val open = { screen: Class<*> -> startActivity(Intent(this, screen)) }
        val state by viewModel.uiState.collectAsStateWithLifecycle()
        // Evaluated once and then saved, so rotation keeps the prompt's current state instead of
        // asking NexusAccountManager again.
        var showLoginPrompt by rememberSaveable { mutableStateOf(NexusAccountManager.shouldShowLoginPrompt()) }
        // Not saved: the overflow menu closes on rotation, unlike the bulk-delete confirmations
        // below.
        var showMenu by remember { mutableStateOf(false) }
        var showDelAll by rememberSaveable { mutableStateOf(false) }
        var showDelDuplicate by rememberSaveable { mutableStateOf(false) }
        var showDelInvalid by rememberSaveable { mutableStateOf(false) }
        // Also not saved; ServerDeleteTarget carries the guid to remove and the name the dialog
        // shows.
        var removeTarget by remember { mutableStateOf<ServerDeleteTarget?>(null) }

        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(stringResource(R.string.app_name)) },
                    actions = {
                        IconButton(onClick = { open(NexusAccountActivity::class.java) }) {
                            Icon(Icons.Default.AccountCircle, stringResource(R.string.nexus_account_title))
                        }
                        IconButton(onClick = { open(CheckUpdateActivity::class.java) }) {
                            Icon(painterResource(R.drawable.ic_check_update_24dp), stringResource(R.string.update_check_for_update))
                        }
                        IconButton(onClick = { showMenu = true }) {
                            Icon(Icons.Default.MoreVert, stringResource(R.string.more))
                        }
                    },
                )
            },
        ) { innerPadding ->
            Column(Modifier.padding(innerPadding)) {
                // Without subscriptions there is no tab row; reloadGroups keeps selectedTab in
                // range.
                if (state.groups.isNotEmpty()) {
                    // Tab clicks go to selectTab, which reloads the profile list for that index.
                    ScrollableTabRow(selectedTabIndex = state.selectedTab) {
                        state.groups.forEachIndexed { index, group ->
                            Tab(index == state.selectedTab, { viewModel.selectTab(index) }, text = { Text(group.subscription.remarks) })
                        }
                    }
                }
                LazyColumn {
                    // Keyed by guid, which is unique in the stored map, so rows keep their
                    // identity when others are removed.
                    items(state.profiles, key = { it.first }) { (guid, profile) ->
                        ListItem(
                            headlineContent = { Text(profile.remarks) },
                            supportingContent = { Text("${profile.server}:${profile.port}") },
                            trailingContent = {
                                IconButton(onClick = { removeTarget = ServerDeleteTarget(guid, profile.remarks) }) {
                                    Icon(Icons.Default.Delete, stringResource(R.string.delete))
                                }
                            },
                        )
                    }
                }
            }
        }

        // The overflow menu: a dialog of the three bulk deletes.
        if (showMenu) AlertDialog({ showMenu = false }, {}, text = {
            Column {
                // Each entry closes the menu before raising its confirmation, so only one dialog
                // shows at a time.
                listOf(
                    R.string.del_visible_profiles to { showDelAll = true },
                    R.string.del_duplicate_profiles to { showDelDuplicate = true },
                    R.string.del_invalid_profiles to { showDelInvalid = true },
                ).forEach { (label, show) -> TextButton({ showMenu = false; show() }) { Text(stringResource(label)) } }
            }
        })

        // Each confirm clears its own flag before calling the view model. Both answers to the
        // login prompt call markLoginPromptShown, after which the tests expect
        // shouldShowLoginPrompt to be false.
        MainDialogs(
            showDelAllConfirm = showDelAll,
            onDismissDelAll = { showDelAll = false },
            onConfirmDelAll = { showDelAll = false; viewModel.removeAllProfiles() },
            showDelDuplicateConfirm = showDelDuplicate,
            onDismissDelDuplicate = { showDelDuplicate = false },
            onConfirmDelDuplicate = { showDelDuplicate = false; viewModel.removeDuplicateProfiles() },
            showDelInvalidConfirm = showDelInvalid,
            onDismissDelInvalid = { showDelInvalid = false },
            onConfirmDelInvalid = { showDelInvalid = false; viewModel.removeInvalidProfiles() },
            showRemoveConfirm = removeTarget,
            onDismissRemove = { removeTarget = null },
            onConfirmRemove = { guid -> removeTarget = null; viewModel.removeProfile(guid) },
            showNexusLoginPrompt = showLoginPrompt,
            onDismissNexusPrompt = { showLoginPrompt = false; NexusAccountManager.markLoginPromptShown() },
            onConfirmNexusPrompt = {
                showLoginPrompt = false
                NexusAccountManager.markLoginPromptShown()
                open(NexusAccountActivity::class.java)
            },
        )
    }
}
