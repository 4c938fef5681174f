/*
 * Holds the account screen's state as one immutable NexusAccountUiState in a StateFlow and updates
 * it from NexusAccountManager calls. Construction runs refresh, which reads the stored session
 * and, if logged in, fetches the subscription status. login, syncSubscription and loadStatus run
 * their manager calls in viewModelScope coroutines and publish each outcome by copying the state,
 * so the UI only observes uiState. Login failures become string resource ids in errorRes, while
 * sync and status outcomes are reported through toasts.
 */
package com.belvetec.ang.ui.account

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.R
import com.belvetec.ang.handler.NexusAccountManager
import com.belvetec.ang.ui.base.BaseViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class NexusAccountViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Only this class writes the state; uiState exposes it read-only.
     */
    private val _uiState = MutableStateFlow(NexusAccountUiState())
    val uiState: StateFlow<NexusAccountUiState> = _uiState.asStateFlow()

    init {
        refresh()
    }

    /** Re-reads the persisted session and, when logged in, the subscription status. */
    fun refresh() {
        // Read once so the same value sets both loggedIn and loading: loading is true only when a
        // status fetch will follow.
        val loggedIn = NexusAccountManager.isLoggedIn
        _uiState.update {
            it.copy(
                loggedIn = loggedIn,
                username = NexusAccountManager.username(),
                loading = loggedIn,
                errorRes = null,
            )
        }
        if (!loggedIn) {
            _uiState.update { it.copy(status = null, loading = false) }
            return
        }
        loadStatus()
    }

    fun login(username: String, password: String) {
        val cleanUser = username.trim()
        // The username is trimmed but the password is checked as given; an empty field sets an
        // error without launching any network call.
        if (cleanUser.isEmpty() || password.isEmpty()) {
            _uiState.update { it.copy(errorRes = R.string.nexus_account_error_empty) }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(syncing = true, errorRes = null) }
            // Each LoginResult maps to either null for success or an error message id, so the
            // single check below decides the path.
            val errorRes = when (NexusAccountManager.login(cleanUser, password)) {
                NexusAccountManager.LoginResult.Success -> null
                NexusAccountManager.LoginResult.InvalidCredentials -> R.string.nexus_account_error_credentials
                NexusAccountManager.LoginResult.Blocked -> R.string.nexus_account_error_blocked
                NexusAccountManager.LoginResult.TooManyAttempts -> R.string.nexus_account_error_too_many
                NexusAccountManager.LoginResult.NetworkError -> R.string.nexus_account_error_network
            }
            if (errorRes != null) {
                _uiState.update { it.copy(syncing = false, errorRes = errorRes) }
                return@launch
            }
            toastSuccess(R.string.nexus_account_welcome)
            _uiState.update { it.copy(loggedIn = true, username = cleanUser, syncing = false, errorRes = null) }
            loadStatus()
        }
    }

    /** Syncs the subscription with the account and reports the outcome. */
    fun syncSubscription() {
        if (!NexusAccountManager.isLoggedIn) return
        viewModelScope.launch {
            _uiState.update { it.copy(syncing = true, errorRes = null) }
            when (NexusAccountManager.syncSubscription()) {
                NexusAccountManager.SyncResult.Success -> {
                    toastSuccess(R.string.nexus_account_updated)
                    loadStatus()
                }
                NexusAccountManager.SyncResult.Unauthorized -> {
                    toastError(R.string.nexus_account_session_expired)
                    onSessionLost()
                }
                NexusAccountManager.SyncResult.NoSubscription -> {
                    toastError(R.string.nexus_account_error_no_subscription)
                    loadStatus()
                }
                NexusAccountManager.SyncResult.NetworkError -> {
                    toastError(R.string.nexus_account_update_failed)
                    loadStatus()
                }
            }
            // Runs after every branch; loadStatus starts its own coroutine, so syncing can clear
            // before the refreshed status arrives.
            _uiState.update { it.copy(syncing = false) }
        }
    }

    fun logout() {
        NexusAccountManager.logout()
        _uiState.update {
            it.copy(loggedIn = false, username = null, status = null, loading = false, errorRes = null)
        }
    }

    /**
     * On Unauthorized it drops the logged-in flag and status; any other result clears loading and
     * stores whatever status came back, which may be null.
     */
    private fun loadStatus() {
        viewModelScope.launch {
            val (result, status) = NexusAccountManager.status()
            if (result == NexusAccountManager.SyncResult.Unauthorized) {
                toastError(R.string.nexus_account_session_expired)
                _uiState.update { it.copy(loggedIn = false, status = null, loading = false) }
                return@launch
            }
            _uiState.update { it.copy(loading = false, status = status) }
        }
    }

    /**
     * Clears both progress flags along with the session fields, since it is reached from inside a
     * sync.
     */
    private fun onSessionLost() {
        _uiState.update {
            it.copy(loading = false, syncing = false, loggedIn = false, status = null)
        }
    }
}
