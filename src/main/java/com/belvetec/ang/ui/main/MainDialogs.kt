/*
 * Shows the main screen's confirmation dialogs from state the caller holds. Each true flag, or a
 * non-null removal target, composes one dialog. Its confirm and dismiss callbacks go straight
 * through, so the caller must clear that state to hide the dialog. Nothing stops several from
 * being composed together.
 */
package com.belvetec.ang.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R
import com.belvetec.ang.ui.compose.ConfirmDialog
import com.belvetec.ang.ui.compose.DeleteConfirmDialog

/**
 * Dialog hosts for the main screen.
 */
@Composable
fun MainDialogs(
    showDelAllConfirm: Boolean,
    onDismissDelAll: () -> Unit,
    onConfirmDelAll: () -> Unit,

    showDelDuplicateConfirm: Boolean,
    onDismissDelDuplicate: () -> Unit,
    onConfirmDelDuplicate: () -> Unit,

    showDelInvalidConfirm: Boolean,
    onDismissDelInvalid: () -> Unit,
    onConfirmDelInvalid: () -> Unit,

    showRemoveConfirm: ServerDeleteTarget?,
    onDismissRemove: () -> Unit,
    onConfirmRemove: (String) -> Unit,

    showNexusLoginPrompt: Boolean,
    onDismissNexusPrompt: () -> Unit,
    onConfirmNexusPrompt: () -> Unit,
) {
    // The account prompt uses the generic ConfirmDialog with its own login and later labels. The
    // delete prompts below share DeleteConfirmDialog instead.
    if (showNexusLoginPrompt) {
        ConfirmDialog(
            title = stringResource(R.string.nexus_account_prompt_title),
            message = stringResource(R.string.nexus_account_prompt_message),
            confirmLabel = stringResource(R.string.nexus_account_prompt_login),
            dismissLabel = stringResource(R.string.nexus_account_prompt_later),
            onConfirm = onConfirmNexusPrompt,
            onDismiss = onDismissNexusPrompt,
        )
    }

    // The bulk delete prompts differ only in their title string and callbacks.
    if (showDelAllConfirm) {
        DeleteConfirmDialog(
            title = stringResource(R.string.confirm_delete_visible_profiles),
            onConfirm = onConfirmDelAll,
            onDismiss = onDismissDelAll,
        )
    }

    if (showDelDuplicateConfirm) {
        DeleteConfirmDialog(
            title = stringResource(R.string.confirm_delete_duplicate_profiles),
            onConfirm = onConfirmDelDuplicate,
            onDismiss = onDismissDelDuplicate,
        )
    }

    if (showDelInvalidConfirm) {
        DeleteConfirmDialog(
            title = stringResource(R.string.confirm_delete_invalid_profiles),
            onConfirm = onConfirmDelInvalid,
            onDismiss = onDismissDelInvalid,
        )
    }

    // A null target shows nothing. A non-null target both opens the dialog and supplies its data:
    // profileName is shown as itemName, and the captured guid is handed to onConfirmRemove on
    // confirm.
    showRemoveConfirm?.let { target ->
        DeleteConfirmDialog(
            title = stringResource(R.string.confirm_delete_profile),
            onConfirm = { onConfirmRemove(target.guid) },
            onDismiss = onDismissRemove,
            itemName = target.profileName,
        )
    }
}
