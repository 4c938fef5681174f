/*
 * Robolectric tests that build the real activities and view models against a local CabinetServer
 * and MMKV storage. They check shown texts, stored profiles, toasts and started intents. The
 * server starts first, and its url is published in the nexus.base.url system property before any
 * screen is built. Storage is seeded and read back through MmkvManager.
 */
package com.belvetec.ang

import android.content.Intent
import cabinet.CabinetServer
import com.belvetec.ang.dto.TranslatorsCredit
import com.belvetec.ang.dto.TranslatorsParser
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.NexusAccountManager
import com.belvetec.ang.ui.account.NexusAccountActivity
import com.belvetec.ang.ui.account.NexusAccountViewModel
import com.belvetec.ang.ui.checkupdate.CheckUpdateActivity
import com.belvetec.ang.ui.checkupdate.CheckUpdateViewModel.Companion.pickDownload
import com.belvetec.ang.ui.main.MainActivity
import com.belvetec.ang.ui.main.MainViewModel
import java.io.File
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Profiles are keyed by their name, so names must be unique across all seeds in a test;
     * otherwise a later seed takes over the earlier guid.
     */
    private fun seed(sub: String, vararg profiles: ProfileItem) {
        MmkvManager.encodeSubscription(sub, SubscriptionItem(remarks = sub))
        MmkvManager.encodeProfiles(sub, profiles.associate { it.remarks to it.copy(subscriptionId = sub) })
    }

    /**
     * subscriptionId stays empty here; seed fills it in.
     */
    private fun profile(name: String, server: String = "a.test", port: Int = 443) =
        ProfileItem(name, "vless", server, port, "id", "security=tls", "")

    private fun names(sub: String) = MmkvManager.decodeProfiles(sub).map { it.second.remarks }

    /**
     * setup() runs create, start and resume, so onResume and the first composition happen before
     * any assertion.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Ui.idle() }

    /**
     * The !! fails the test when no activity was started.
     */
    private fun MainActivity.opened() = shadowOf(this).nextStartedActivity.component!!.className

    /** The start (README), then the login prompt: once, "later" or "log in". */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun start() {
        System.setProperty("nexus.base.url", CabinetServer.start().url)
        launch()
        println("The main screen shows: ${Ui.texts()}")
        // Relies on the NATIVE graphics mode set on this test.
        Ui.screenshot(File("target/main-screen.png"))
        assertTrue(Ui.texts().containsAll(listOf("Nexus VPN", "Sign in to Nexus", "Log in", "Later")))
        // Declining marks the prompt as shown, so the next launch leaves it out.
        Ui.click("Later")
        launch()
        assertFalse("Sign in to Nexus" in Ui.texts())

        // Resetting the stored flag brings the prompt back for the next launch.
        MmkvManager.encodeSettings("pref_nexus_login_prompt_shown", false)
        val activity = launch()
        Ui.click("Log in")
        assertEquals(NexusAccountActivity::class.java.name, activity.opened())
        assertFalse(NexusAccountManager.shouldShowLoginPrompt())
        MmkvManager.encodeSettings("pref_nexus_login_prompt_shown", false)
        // With the seeded subscription stored, the prompt is expected to stay off even though the
        // flag was reset.
        seed("NEXUS VPN")
        assertFalse(NexusAccountManager.shouldShowLoginPrompt())
    }

    @Test
    fun tabsProfilesAndDeletes() {
        seed("Work", profile("One"), profile("Two", "b.test", 8443))
        seed("Home", profile("Three"))
        // Marked shown up front so the prompt does not cover the list.
        NexusAccountManager.markLoginPromptShown()
        val activity = launch()
        // Both tab titles show, along with the first tab's profiles and their server:port lines.
        assertTrue(Ui.texts().containsAll(listOf("Work", "Home", "One", "a.test:443", "Two", "b.test:8443")))

        Ui.click("Home")
        assertTrue("Three" in Ui.texts() && "One" !in Ui.texts())
        // Cancel in the bulk confirmation keeps the tab's profiles; the later Delete removes only
        // this tab's profiles.
        Ui.click("More")
        Ui.click("Delete profiles of this tab")
        Ui.click("Cancel")
        assertEquals(listOf("Three"), names("Home"))
        Ui.click("More")
        Ui.click("Delete profiles of this tab")
        Ui.click("Delete")
        assertTrue(names("Home").isEmpty() && "Three" !in Ui.texts())

        Ui.click("Work")
        Ui.click("Delete") // the last profile's
        // The single-delete confirmation names the chosen profile.
        assertTrue("Two" in Ui.texts() && "Delete this profile?" in Ui.texts())
        Ui.click("Delete")
        assertEquals(listOf("One"), names("Work"))

        Ui.click("Nexus account")
        assertEquals(NexusAccountActivity::class.java.name, activity.opened())
        Ui.click("Check for update")
        assertEquals(CheckUpdateActivity::class.java.name, activity.opened())
    }

    @Test
    fun duplicateAndInvalidRules() {
        // Worked case: A copy matches A except in its name and goes; Other port differs in its
        // port and stays.
        seed(
            "Work", profile("A"), profile("A copy"), profile("Other port", port = 444),
            profile("Blank", server = " "), profile("Port 0", port = 0), profile("Too high", port = 65536),
        )
        // A view model built directly runs reloadGroups in init, so its list is the selected tab's
        // profiles.
        val viewModel = MainViewModel(RuntimeEnvironment.getApplication())
        viewModel.removeDuplicateProfiles()
        // Blank, Port 0 and Too high survive the duplicate pass because their server or port
        // differs from A.
        assertEquals(listOf("A", "Other port", "Blank", "Port 0", "Too high"), names("Work"))
        viewModel.removeInvalidProfiles()
        // The invalid pass then drops the blank server, port 0 and port 65536.
        assertEquals(listOf("A", "Other port"), names("Work"))
    }
}

@RunWith(RobolectricTestRunner::class)
class NexusAccountTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, which
     * stopCabinet stops.
     */
    private val cabinet = CabinetServer.start().also { System.setProperty("nexus.base.url", it.url) }

    @After
    fun stopCabinet() = cabinet.stop()

    /**
     * single fails unless exactly one subscription carries that title.
     */
    private fun nexusProfiles() = MmkvManager.decodeSubscriptions().single { it.subscription.remarks == "NEXUS VPN" }
        .let { sub -> MmkvManager.decodeProfiles(sub.guid).map { it.second.remarks } }

    private fun toastShows(text: String) = Ui.waitFor { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun loginStatusSyncLogoutAndSite() {
        NexusAccountManager.markLoginPromptShown()
        // The main screen is built first so its later pause and resume can show the synced tab.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = Robolectric.buildActivity(NexusAccountActivity::class.java).setup().get()
        // The padded name is expected back trimmed in the signed-in line.
        Ui.type("Username", " alice ")
        Ui.type("Password", "wonderland")
        Ui.click("Log in")
        toastShows("Welcome!")
        Ui.waitFor { "Total traffic: 5.0 GB" in Ui.texts() }
        assertTrue(Ui.texts().containsAll(listOf("Signed in as alice", "Plan: premium", "Active", "Traffic: 1.5 GB of 100 GB")))
        assertTrue(Ui.texts().any { it.startsWith("Expires 15.01.2030 (") })
        assertEquals(listOf("Amsterdam 1", "Frankfurt"), nexusProfiles())
        // The new tab appearing here depends on the setup mark being set during login, since
        // onResume reloads only then.
        main.pause().resume()
        Ui.idle()
        assertTrue(Ui.texts().containsAll(listOf("NEXUS VPN", "Frankfurt", "de.cabinet.test:8443")))

        // Changing the server's links lets the sync show that the group is replaced, not merged.
        cabinet.data.users[0].links = listOf("ss://key@fr.cabinet.test:8388#Paris")
        Ui.click("Sync subscription")
        toastShows("Subscription updated")
        assertEquals(listOf("Paris"), nexusProfiles())

        // Logout returns to the form but keeps the synced profiles and leaves the prompt off.
        Ui.click("Log out")
        assertTrue("Password" in Ui.texts() && !NexusAccountManager.isLoggedIn && !NexusAccountManager.shouldShowLoginPrompt())
        assertEquals(listOf("Paris"), nexusProfiles())

        Ui.click("Open the account site")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://account-portal.example", intent.action to intent.dataString)
    }

    @Test
    fun loginErrorsNoSubscriptionAndExpiredSession() {
        val viewModel = NexusAccountViewModel(RuntimeEnvironment.getApplication())
        // Logs in, waits until syncing ends and returns the error resource id, which is null on
        // success.
        fun errorAfter(user: String, password: String): Int? {
            viewModel.login(user, password)
            Ui.waitFor { !viewModel.uiState.value.syncing }
            return viewModel.uiState.value.errorRes
        }
        assertEquals(R.string.nexus_account_error_empty, errorAfter("  ", "x"))
        assertEquals(R.string.nexus_account_error_blocked, errorAfter("mallory", "blocked"))
        // Five wrong passwords report bad credentials; the sixth attempt is expected to report too
        // many tries.
        repeat(5) { assertEquals(R.string.nexus_account_error_credentials, errorAfter("nobody", "x")) }
        assertEquals(R.string.nexus_account_error_too_many, errorAfter("nobody", "x"))

        assertEquals(null, errorAfter("bob", "nosub"))
        // A user without a subscription logs in, but sync reports none, and the status has no
        // plan, expiry or day count and is inactive.
        viewModel.syncSubscription()
        toastShows("No active subscription")
        val status = runBlocking { NexusAccountManager.status() }.second!!
        assertTrue(status.plan == null && status.expiresAtMs == null && status.daysLeft == null && !status.isActive)

        assertEquals(null, errorAfter("alice", "wonderland"))
        // Clearing the server's tokens makes the next sync see an expired session, which logs out
        // but keeps the username.
        cabinet.tokens.clear()
        viewModel.syncSubscription()
        toastShows("Session expired, log in again")
        Ui.waitFor { !viewModel.uiState.value.syncing }
        assertTrue(!viewModel.uiState.value.loggedIn && NexusAccountManager.username() == "alice")

        // With the server stopped, login is expected to report the network error.
        cabinet.stop()
        assertEquals(R.string.nexus_account_error_network, errorAfter("alice", "wonderland"))
    }

    @Test
    fun subscriptionContentRules() {
        // Two links and one non-link line; the plain text fails Base64 decoding and is read as is.
        val links = "vless://id@a.test:443?security=tls#A%20one\nnot a link\ntrojan://p%40ss@b.test:8443#B"
        val plain = AngConfigManager.parseSubscription(links, "g")
        assertEquals(plain, AngConfigManager.parseSubscription(Base64.getEncoder().encodeToString(links.toByteArray()), "g"))
        assertEquals(listOf("A one", "B"), plain.map { it.remarks })
        // Credentials are percent-decoded, and a link without '?' has empty parameters.
        assertEquals(ProfileItem("B", "trojan", "b.test", 8443, "p@ss", "", "g"), plain[1])
    }
}

@RunWith(RobolectricTestRunner::class)
class CheckUpdateTest {
    @Test
    fun checkForUpdate() {
        // x86 is listed first, yet the expected download is the arm64-v8a file, because
        // pickDownload takes the first listed ABI the release has a file for.
        ShadowBuild.setSupportedAbis(arrayOf("x86", "arm64-v8a"))
        val cabinet = CabinetServer.start().also { System.setProperty("nexus.base.url", it.url) }
        var controller = Robolectric.buildActivity(CheckUpdateActivity::class.java).setup()
        Ui.idle()
        assertTrue("v1.0.2 (stand-in core 0.1)" in Ui.texts())
        // Without pre-releases no newer build exists, so only the latest-version toast shows.
        Ui.click("Check for update")
        Ui.waitFor { ShadowToast.getTextOfLatestToast() == "You have the latest version" }
        assertFalse("Update now" in Ui.texts())

        Ui.click("Include pre-releases")
        // Recreated to check that the pre-release choice still applies afterwards.
        controller = controller.recreate()
        Ui.click("Check for update")
        Ui.waitFor { "New version found: 1.1.0-beta1" in Ui.texts() }
        assertTrue("Beta: faster connect." in Ui.texts())
        // Later dismisses the dialog without starting any activity.
        Ui.click("Later")
        assertTrue("Update now" !in Ui.texts() && shadowOf(controller.get()).nextStartedActivity == null)

        Ui.click("Check for update")
        Ui.waitFor { "Update now" in Ui.texts() }
        Ui.click("Update now")
        val intent = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://downloads.cabinet.test/ang-1.1.0-beta1-arm64-v8a.apk", intent.action to intent.dataString)
        assertEquals("u", pickDownload(mapOf("universal" to "u", "x86" to "x"), arrayOf("mips"))) // no ABI's: the first

        cabinet.stop()
        // With the server stopped, the check fails and shows its toast.
        Ui.click("Check for update")
        Ui.waitFor { ShadowToast.getTextOfLatestToast() == "Update check failed" }
    }
}

@RunWith(RobolectricTestRunner::class)
class TranslatorsParserTest {
    @Test
    fun parseKeepsValidCreditsInOrder() {
        // Of seven entries, those with a blank or missing language, no contributors or a repeated
        // language are expected to drop, leaving three in order.
        val json = """[{"language": "Русский", "contributors": ["anna"]}, {"language": " ", "contributors": ["x"]},
            {"language": "Deutsch", "contributors": []}, {"contributors": ["y"]}, {"language": "Español", "contributors": ["eva"]},
            {"language": "Русский", "contributors": ["z"]}, {"language": "中文", "contributors": ["li"]}]"""
        assertEquals(
            listOf(TranslatorsCredit("Русский", listOf("anna")), TranslatorsCredit("Español", listOf("eva")), TranslatorsCredit("中文", listOf("li"))),
            TranslatorsParser.parse(json),
        )
        // Whitespace, a JSON null and cut-off JSON are all expected to give an empty list.
        listOf(" ", "null", "[{").forEach { assertEquals(emptyList<TranslatorsCredit>(), TranslatorsParser.parse(it)) }
    }
}
