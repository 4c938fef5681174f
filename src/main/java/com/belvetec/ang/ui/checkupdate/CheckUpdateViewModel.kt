/*
 * Drives the update screen. checkForUpdates fetches the latest release on the IO dispatcher and
 * compares its versionCode with the installed one. The result is either a toast, or a filled
 * updateResult with showUpdateDialog raised. The pre-release choice is saved in settings and read
 * back when the view model is built. dismissUpdateDialog only lowers the flag and leaves
 * updateResult as it was.
 */
package com.belvetec.ang.ui.checkupdate

import android.app.Application
import android.os.Build
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.R
import com.belvetec.ang.dto.NexusRelease
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.NexusAccountManager
import com.belvetec.ang.ui.base.BaseViewModel
import com.belvetec.ang.util.HttpUtil
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every field may be null; downloadUrl is null when the release lists no downloads.
 */
data class CheckUpdateResult(val latestVersion: String?, val releaseNotes: String?, val downloadUrl: String?)

class CheckUpdateViewModel(application: Application) : BaseViewModel(application) {
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Seeded from the stored setting, so a new view model keeps the last choice.
     */
    private val _checkPreRelease = MutableStateFlow(MmkvManager.decodeSettingsBool(KEY_CHECK_PRE_RELEASE, false))
    val checkPreRelease: StateFlow<Boolean> = _checkPreRelease.asStateFlow()

    private val _showUpdateDialog = MutableStateFlow(false)
    val showUpdateDialog: StateFlow<Boolean> = _showUpdateDialog.asStateFlow()

    private val _updateResult = MutableStateFlow<CheckUpdateResult?>(null)
    val updateResult: StateFlow<CheckUpdateResult?> = _updateResult.asStateFlow()

    fun toggleCheckPreRelease(enabled: Boolean) {
        // The setting is stored before the flow changes; the next check reads the flow's value.
        MmkvManager.encodeSettings(KEY_CHECK_PRE_RELEASE, enabled)
        _checkPreRelease.value = enabled
    }

    /** Fetches the newest release; a newer one than the installed app opens the dialog. */
    fun checkForUpdates() {
        viewModelScope.launch {
            _isLoading.value = true
            // The check uses whatever pre-release value is current when it starts.
            val release = withContext(Dispatchers.IO) { latestRelease(_checkPreRelease.value) }
            // Cleared before branching, so the spinner also stops on failure.
            _isLoading.value = false
            when {
                release == null -> toastError(R.string.update_check_failed)
                // Equal codes count as already current; only a strictly greater versionCode opens
                // the dialog.
                release.versionCode <= installedVersionCode() -> toastSuccess(R.string.update_already_latest)
                else -> {
                    _updateResult.value = CheckUpdateResult(
                        release.version, release.notes, pickDownload(release.downloads, Build.SUPPORTED_ABIS)
                    )
                    _showUpdateDialog.value = true
                }
            }
        }
    }

    fun dismissUpdateDialog() {
        _showUpdateDialog.value = false
    }

    /**
     * Read from the package manager on every check.
     */
    private fun installedVersionCode() = getApplication<Application>().run { packageManager.getPackageInfo(packageName, 0).longVersionCode }

    /** The newest release, or null when the cabinet can't be read. */
    private fun latestRelease(preRelease: Boolean): NexusRelease? {
        val url = "${NexusAccountManager.BASE_URL}/api/app/release/latest?prerelease=$preRelease"
        val response = HttpUtil.requestJson(urlString = url, timeoutMs = NexusAccountManager.TIMEOUT_MS)
        // runCatching turns a Gson parse error into null, so bad JSON reads as a failed check.
        return if (response.isSuccessful) runCatching { Gson().fromJson(response.body, NexusRelease::class.java) }.getOrNull() else null
    }

    /**
     * pickDownload example: ABIs [arm64-v8a, armeabi-v7a] with downloads {armeabi-v7a: v7,
     * universal: u} gives v7. If no ABI matches, it falls back to the map's first value, and an
     * empty map gives null.
     */
    companion object {
        private const val KEY_CHECK_PRE_RELEASE = "pref_check_update_pre_release"

        /** The download for the first of [abis] that has one, else the first download. */
        fun pickDownload(downloads: Map<String, String>, abis: Array<String>): String? =
            abis.firstNotNullOfOrNull { downloads[it] } ?: downloads.values.firstOrNull()
    }
}
