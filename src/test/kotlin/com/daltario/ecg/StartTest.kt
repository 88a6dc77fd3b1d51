/*
 * Drives the splash screen under Robolectric through its two start paths. On a first start it
 * shows a consent dialog and then moves to the guide screen. On a later start, with the agreement,
 * the isFirst flag and a login already stored, it skips the dialog and opens the main screen with
 * its four tabs. Each test builds SplashActivity, advances its looper one second at a time until
 * another activity has been started, and checks that the server recorded the version check call.
 */
package com.daltario.ecg

import android.Manifest
import android.view.View
import android.widget.TextView
import com.daltario.ecg.utils.SharedPreferenceUtils
import com.lxj.androidktx.core.putBoolean
import com.lxj.androidktx.core.sp
import com.daltario.ecg.ui.GuideActivity
import com.daltario.ecg.ui.SplashActivity
import com.daltario.ecg.ui.account.LoginActivity
import com.daltario.ecg.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Start and consent. */
@RunWith(EcgTestRunner::class)
class StartTest {

    @Before
    fun setUp() {
        server.reset()
        //the user grants what the app asks for after the consent
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // Sets the versionNumOut that the appCheck call answers with. It is done after reset so
        // that this test's value is the one served.
        server.content.obj("version").addProperty("versionNumOut", "1.2.6")
    }

    /**
     * Pops the next started activity from the shadow application, so each call consumes one start;
     * it returns null when nothing was started.
     */
    private fun nextScreen() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className

    @Test
    fun firstStartAsksConsentThenGuides() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Tapping confirm is the consent. The second test stores the agreement beforehand instead,
        // and so expects no dialog at all.
        dialog.findViewById<TextView>(com.lxj.androidktx.R.id.tv_confirm).performClick()
        //the version answer comes from the server; the splash then waits out its time
        waitUntil { shadowOf(splash.mainLooper).idleFor(Duration.ofSeconds(1)); shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        assertTrue(server.state.calls.contains("/YLAPI/Api/app/version/appCheck"))
        assertEquals(GuideActivity::class.java.name, nextScreen())
        assertTrue(splash.isFinishing)
    }

    @Test
    fun secondStartWithStoredLoginOpensMain() {
        SharedPreferenceUtils.setAgreePrivacyAgreement(true)
        // With the agreement stored, isFirst set to false and a signed-in user, this start is
        // expected to reach main rather than the guide screen.
        RuntimeEnvironment.getApplication().sp().putBoolean("isFirst", false)
        signIn()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertNull(ShadowDialog.getLatestDialog())
        //the version answer comes from the server; the splash then waits out its time
        waitUntil { shadowOf(splash.mainLooper).idleFor(Duration.ofSeconds(1)); shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        assertTrue(server.state.calls.contains("/YLAPI/Api/app/version/appCheck"))
        // Consumes the intent that peekNextStartedActivity only looked at inside waitUntil. It is
        // reused to build MainActivity, so the activity gets the same extras.
        val main = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component?.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, main).setup().get()
        // Waits until the main screen has attached a fragment before checking that each of the
        // four tab views is shown.
        waitUntil { activity.supportFragmentManager.fragments.isNotEmpty() }
        listOf(R.id.mHomeTab, R.id.mExpertTab, R.id.mNewsTab, R.id.mMyTab).forEach {
            assertTrue(activity.findViewById<View>(it).isShown)
        }
    }
}
