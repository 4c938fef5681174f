package com.belvetec.ang.ui.account

import com.belvetec.ang.dto.NexusAccountStatus

data class NexusAccountUiState(
    val isLoggedIn: Boolean = false,
    val username: String? = null,
    val status: NexusAccountStatus? = null,
    val isLoading: Boolean = true,
    val isBusy: Boolean = false,
    val errorRes: Int? = null,
)
