package com.belvetec.ang.ui.main

import android.app.Application
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.base.BaseViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The profile that a delete confirmation names. */
data class ServerDeleteTarget(val guid: String, val profileName: String)

data class MainUiState(
    val groups: List<SubscriptionCache> = emptyList(),
    val selectedTab: Int = 0,
    /** Profiles of the selected tab, as guid to profile. */
    val profiles: List<Pair<String, ProfileItem>> = emptyList(),
)

class MainViewModel(application: Application) : BaseViewModel(application) {
    private val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    init {
        reloadGroups()
    }

    /** Rebuilds the tabs from the stored subscriptions, keeping the selection where it can. */
    fun reloadGroups() {
        val groups = MmkvManager.decodeSubscriptions()
        _uiState.value = MainUiState(groups, _uiState.value.selectedTab.coerceIn(0, (groups.size - 1).coerceAtLeast(0)))
        reloadProfiles()
    }

    fun selectTab(index: Int) {
        _uiState.value = _uiState.value.copy(selectedTab = index)
        reloadProfiles()
    }

    fun removeProfile(guid: String) = remove(listOf(guid))

    fun removeAllProfiles() = remove(_uiState.value.profiles.map { it.first })

    /** Keeps the first of profiles that differ in name only. */
    fun removeDuplicateProfiles() {
        val seen = HashSet<ProfileItem>()
        remove(_uiState.value.profiles.filterNot { seen.add(it.second.copy(remarks = "")) }.map { it.first })
    }

    /** Removes profiles with a blank server or a port outside 1–65535. */
    fun removeInvalidProfiles() =
        remove(_uiState.value.profiles.filter { (_, p) -> p.server.isBlank() || p.port !in 1..65535 }.map { it.first })

    private fun remove(guids: List<String>) {
        MmkvManager.removeProfiles(guids)
        reloadProfiles()
    }

    private fun reloadProfiles() {
        val state = _uiState.value
        val guid = state.groups.getOrNull(state.selectedTab)?.guid
        _uiState.value = state.copy(profiles = guid?.let { MmkvManager.decodeProfiles(it) }.orEmpty())
    }
}
