package com.belvetec.ang.handler

/** Marks for the main screen, taken when it resumes. */
object SettingsChangeManager {
    @Volatile
    private var setupGroupTab = false

    fun makeSetupGroupTab() {
        setupGroupTab = true
    }

    /** True once after [makeSetupGroupTab]. */
    fun resetSetupGroupTab(): Boolean = setupGroupTab.also { setupGroupTab = false }
}
