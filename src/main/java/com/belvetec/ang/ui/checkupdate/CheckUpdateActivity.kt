/*
 * Shows the update-check screen and its release dialog, driven entirely by state flows held in
 * CheckUpdateViewModel, which the activity owns. The screen collects loading, pre-release,
 * dialog-visibility and result state, and sends taps back as toggleCheckPreRelease,
 * checkForUpdates and dismissUpdateDialog calls. The dialog appears only when the view model both
 * raises showUpdateDialog and holds a non-null result. Its confirm button closes the dialog and
 * then opens the download link if one is present.
 */
package com.belvetec.ang.ui.checkupdate

import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.core.CoreNativeManager
import com.belvetec.ang.ui.base.BaseComponentActivity
import com.belvetec.ang.ui.compose.AppTopBar
import com.belvetec.ang.ui.compose.NavigationBarsSpacer
import com.belvetec.ang.ui.compose.SettingsMenuItem
import com.belvetec.ang.ui.compose.SettingsSwitchItem
import com.belvetec.ang.ui.compose.VersionInfoBlock
import com.belvetec.ang.ui.compose.verticalScrollbar
import com.belvetec.ang.util.Utils

/**
 * Holds no data of its own; every value comes from the view model's flows, so the screen
 * recomposes whenever one of them emits.
 */
@Composable
fun CheckUpdateScreen(
    viewModel: CheckUpdateViewModel,
    onBackClick: () -> Unit
) {
    val context = LocalContext.current
    // Lifecycle-aware collection pauses while the activity is below the started state, so hidden
    // screens do not keep consuming the flows.
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
    val checkPreRelease by viewModel.checkPreRelease.collectAsStateWithLifecycle()
    val showUpdateDialog by viewModel.showUpdateDialog.collectAsStateWithLifecycle()
    val updateResult by viewModel.updateResult.collectAsStateWithLifecycle()

    val libVersion = CoreNativeManager.libVersion
    // Joins the fixed app version with the native library version; for example, a libVersion of
    // "x" yields "v1.0.2 (x)".
    val versionText = "v1.0.2 ($libVersion)"

    // Passing zero content insets stops the Scaffold from padding the content for system bars;
    // only its own top bar affects innerPadding.
    Scaffold(
        topBar = {
            AppTopBar(
                stringResource(id = R.string.update_check_for_update),
                onBackClick,
                isLoading
            )
        },
        contentWindowInsets = WindowInsets(0)
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 预发布开关
            SettingsSwitchItem(
                icon = painterResource(R.drawable.ic_source_code_24dp),
                title = stringResource(R.string.update_check_pre_release),
                isChecked = checkPreRelease,
                onCheckedChange = remember(viewModel) { { viewModel.toggleCheckPreRelease(it) } }
            )

            // 检查更新菜单项
            SettingsMenuItem(
                icon = painterResource(R.drawable.ic_check_update_24dp),
                title = stringResource(R.string.update_check_for_update),
                onClick = remember(viewModel) { { viewModel.checkForUpdates() } }
            )

            // 版本信息
            VersionInfoBlock(versionText = versionText)

            NavigationBarsSpacer()
        }
    }

    // 更新对话框
    if (showUpdateDialog && updateResult != null) {
        // Copies the delegated state into a local value so the lambdas below capture one fixed
        // result; the !! cannot fail because the condition above already checked for null, and
        // smart casts do not work on delegated properties.
        val currentUpdateResult = updateResult!!
        
        // A missing latestVersion or releaseNotes shows as empty text rather than blocking the
        // dialog.
        AlertDialog(
            onDismissRequest = remember(viewModel) { { viewModel.dismissUpdateDialog() } },
            title = {
                Text(
                    text = stringResource(
                        R.string.update_new_version_found,
                        currentUpdateResult.latestVersion ?: ""
                    )
                )
            },
            text = {
                val scrollState = rememberScrollState()
                Text(
                    text = currentUpdateResult.releaseNotes ?: "",
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(scrollState)
                        .verticalScrollbar(scrollState)
                )
            },
            confirmButton = {
                TextButton(
                    onClick = remember(viewModel, currentUpdateResult, context) {
                        {
                            // Closes the dialog before leaving the app; if downloadUrl is null,
                            // the tap only closes it and opens nothing.
                            viewModel.dismissUpdateDialog()
                            currentUpdateResult.downloadUrl?.let { url ->
                                Utils.openUri(context, url)
                            }
                        }
                    }
                ) {
                    Text(text = stringResource(R.string.update_now))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = remember(viewModel) { { viewModel.dismissUpdateDialog() } }
                ) {
                    Text(text = stringResource(R.string.update_later))
                }
            },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }
}

/**
 * Supplies the screen through BaseComponentActivity's ScreenContent hook.
 */
class CheckUpdateActivity : BaseComponentActivity() {
    /**
     * The viewModels delegate scopes the view model to this activity, so loading and dialog state
     * survive configuration changes.
     */
    private val viewModel: CheckUpdateViewModel by viewModels()

    @Composable
    override fun ScreenContent() {
        // Back navigation finishes the activity directly instead of going through the view model.
        CheckUpdateScreen(viewModel = viewModel, onBackClick = { finish() })
    }
}
