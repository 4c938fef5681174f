/*
 * Holds stateless Compose pieces shared by the screens; each takes its values and callbacks from
 * the caller. DeleteConfirmDialog is ConfirmDialog with the delete and cancel labels filled in.
 * verticalScrollbar must follow verticalScroll in the modifier chain, so it measures and draws
 * over the full content.
 */
package com.belvetec.ang.ui.compose

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppTopBar(title: String, onBackClick: () -> Unit, isLoading: Boolean = false) {
    Column {
        TopAppBar(
            title = { Text(title) },
            navigationIcon = {
                IconButton(onClick = onBackClick) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
                }
            },
        )
        // The progress line sits below the bar and takes space only while loading.
        if (isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}

@Composable
fun NavigationBarsSpacer() {
    // Pads the bottom of a screen by the navigation-bar inset.
    Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
}

@Composable
fun SettingsMenuItem(icon: Painter, title: String, onClick: () -> Unit) {
    ListItem({ Text(title) }, Modifier.clickable(onClick = onClick), leadingContent = { Icon(icon, null) })
}

@Composable
fun SettingsSwitchItem(icon: Painter, title: String, isChecked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Tapping anywhere on the row flips the value; the Switch reports its own taps through the
    // same callback.
    ListItem(
        { Text(title) },
        Modifier.clickable { onCheckedChange(!isChecked) },
        leadingContent = { Icon(icon, null) },
        trailingContent = { Switch(isChecked, onCheckedChange) },
    )
}

@Composable
fun VersionInfoBlock(versionText: String) {
    Text(versionText, Modifier.fillMaxWidth().padding(16.dp), textAlign = TextAlign.Center)
}

/** A thumb on the right edge; it goes after verticalScroll, so it draws over the whole content. */
fun Modifier.verticalScrollbar(scrollState: ScrollState): Modifier = drawWithContent {
    drawContent()
    // Skips drawing when maxValue is 0, with nothing to scroll, or Int.MAX_VALUE, which
    // ScrollState holds before its bounds are measured.
    if (scrollState.maxValue in 1 until Int.MAX_VALUE) {
        // size is the whole content here, so the content height minus maxValue is the visible
        // height.
        val viewport = size.height - scrollState.maxValue
        val thumb = viewport * viewport / size.height
        // Example: content 3000 and maxValue 2000 give viewport 1000 and thumb about 333. At value
        // 1000 the top is 1000 + 667 × 0.5 ≈ 1333, which centres the thumb in the visible range
        // 1000–2000.
        val top = scrollState.value + (viewport - thumb) * scrollState.value / scrollState.maxValue
        drawRect(Color.Gray, Offset(size.width - 4.dp.toPx(), top), Size(4.dp.toPx(), thumb))
    }
}

@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    dismissLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Tapping outside or pressing back calls onDismiss, the same as the dismiss button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(dismissLabel) } },
    )
}

/** Asks before a delete; [itemName] names the one item, else the dialog says it can't be undone. */
@Composable
fun DeleteConfirmDialog(title: String, onConfirm: () -> Unit, onDismiss: () -> Unit, itemName: String? = null) {
    ConfirmDialog(
        title = title,
        message = itemName ?: stringResource(R.string.delete_cannot_undo),
        confirmLabel = stringResource(R.string.delete),
        dismissLabel = stringResource(R.string.cancel),
        onConfirm = onConfirm,
        onDismiss = onDismiss,
    )
}
