/*
 * Finds every window's root view by reading a hidden list from WindowManagerGlobal, picks out each
 * Compose root, and collects the merged semantics nodes from all of them. Reading, clicking and
 * typing all look through that node list. Actions run the main looper afterwards so the screen
 * settles. waitFor polls the screen, and screenshot paints every window onto one bitmap.
 */
package com.belvetec.ang

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.*
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import org.robolectric.shadows.ShadowLooper

/** Reads and drives the Compose screens of every open window (activities and dialogs). */
object Ui {
    fun idle() = ShadowLooper.idleMainLooper()

    fun waitFor(done: () -> Boolean) {
        // Checks up to 200 times with 50 ms sleeps between tries, so it waits about ten seconds
        // before failing.
        repeat(200) {
            idle()
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out; the screen shows ${texts()}")
    }

    @Suppress("UNCHECKED_CAST")
    private fun windows() = WindowManagerGlobal::class.java.getDeclaredField("mViews")
        .apply { isAccessible = true }.get(WindowManagerGlobal.getInstance()) as List<View>

    /**
     * Searches depth-first and keeps only the first Compose root it finds under each window.
     */
    private fun View.composeRoot(): ViewRootForTest? = this as? ViewRootForTest
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).composeRoot() } }

    private fun nodes() = windows().mapNotNull { it.composeRoot() }.flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }

    private fun SemanticsNode.labels() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Every text and content description shown. */
    fun texts() = nodes().flatMap { it.labels() }

    /**
     * lastOrNull picks the last matching node, so when labels repeat, a node from a later window
     * wins over earlier ones.
     */
    private fun <T : Function<Boolean>> act(label: String, key: SemanticsPropertyKey<AccessibilityAction<T>>): T =
        nodes().lastOrNull { label in it.labels() && key in it.config }?.config?.get(key)?.action
            ?: throw AssertionError("no $label in ${texts()}")

    fun click(label: String) = act(label, SemanticsActions.OnClick)().also { idle() }

    fun type(label: String, value: String) = act(label, SemanticsActions.SetText)(AnnotatedString(value)).also { idle() }

    /** Draws every window, the later ones centred over the first, into a PNG. */
    fun screenshot(file: File) {
        val views = windows()
        // The first window sets the bitmap size, so a larger later window gets a negative offset
        // and is cropped.
        val bitmap = Bitmap.createBitmap(views[0].width, views[0].height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        views.forEach {
            canvas.save()
            canvas.translate((bitmap.width - it.width) / 2f, (bitmap.height - it.height) / 2f)
            it.draw(canvas)
            canvas.restore()
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
