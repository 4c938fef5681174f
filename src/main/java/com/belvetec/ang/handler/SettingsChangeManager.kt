package com.belvetec.ang.handler

/** Marks for the main screen, taken when it resumes. */
object SettingsChangeManager {
    @Volatile
    private var setupGroupTab = false

    /** The subscription groups changed: the main screen rebuilds its tabs. */
    fun makeSetupGroupTab() {
        setupGroupTab = true
    }

    /** Takes the mark: true once after [makeSetupGroupTab]. */
    fun resetSetupGroupTab(): Boolean = setupGroupTab.also { setupGroupTab = false }
}
