/*
 * Account screen state; a default instance is loading, logged out, with no status or error.
 */
package com.belvetec.ang.ui.account

import com.belvetec.ang.dto.NexusAccountStatus

data class NexusAccountUiState(
    val loggedIn: Boolean = false,
    val username: String? = null,
    val status: NexusAccountStatus? = null,
    val loading: Boolean = true,
    val syncing: Boolean = false,
    val errorRes: Int? = null,
)
