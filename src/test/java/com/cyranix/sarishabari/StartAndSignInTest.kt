/*
 * Covers the launch and account flow: splash routing by the onboarding flag and sign-in state, the
 * three-page onboarding pager, sign-up with its users record, sign-out from the menu, and sign-in
 * with a wrong and then the right password. Each test first signs out and clears the database
 * root. The flag in app_prefs is not cleared here, so the first splash in a test expects it to be
 * unset at the start.
 */
package com.cyranix.sarishabari

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.viewpager2.widget.ViewPager2
import com.cyranix.sarishabari.presentation.ui.LoginActivity
import com.cyranix.sarishabari.presentation.ui.MenuActivity
import com.cyranix.sarishabari.presentation.ui.OnboardingActivity
import com.cyranix.sarishabari.presentation.ui.SignUpActivity
import com.cyranix.sarishabari.presentation.ui.SplashActivity
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Advances the main looper clock by ms and runs every task due by then. With the default 0 it runs
 * only the tasks already due.
 */
private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
/**
 * Pops the next started activity and returns its class name, or null if nothing was started.
 * Because the entry is popped, a second call sees the next start.
 */
private fun opened(a: Activity): String? = shadowOf(a).nextStartedActivity?.component?.className
/**
 * Idles after the click so that work the handler posts has run before the assertions.
 */
private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); idle() }
/**
 * Only sets the text. Nothing is clicked and the looper is not idled.
 */
private fun type(a: Activity, id: Int, s: String) = a.findViewById<EditText>(id).setText(s)

@RunWith(RobolectricTestRunner::class)
class StartAndSignInTest {
    // Both getters fetch anew on each access instead of caching a value.
    private val auth get() = FirebaseAuth.getInstance()
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    @Before
    fun reset() {
        auth.signOut()
        FirebaseDatabase.getInstance().reference.removeValue()
        // Runs any work posted by the sign-out and the removal before the test starts.
        idle()
    }

    /** Starts the splash, lets its 2.5 s run, and returns the screen that it opens. */
    private fun splashOpens(): String? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Before the delay has passed, the splash must not have started anything.
        assertNull(opened(splash))
        // Idles exactly the 2.5 s in the KDoc, so the splash's routing runs within this call.
        idle(2500)
        assertTrue(splash.isFinishing)
        return opened(splash)
    }

    @Test
    fun firstStartShowsOnboardingThenLaterStartsGoToLoginOrHome() {
        // First start, with no flag and no user: the splash routes to onboarding.
        assertEquals(OnboardingActivity::class.java.name, splashOpens())

        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val next = onboarding.findViewById<MaterialButton>(R.id.btnNext)
        // After one Next click, the button still shows its next-page label.
        click(onboarding, R.id.btnNext)
        assertEquals("পরবর্তী", next.text.toString())
        click(onboarding, R.id.btnNext)
        // Two clicks reach page index 2, the last page. The button label changes there, and the
        // flag stays unset until the last page is left.
        assertEquals(2, onboarding.findViewById<ViewPager2>(R.id.viewPager).currentItem)
        assertEquals("শুরু করুন", next.text.toString())
        assertFalse(prefs.getBoolean("onboarding_completed", false))
        // The third click leaves onboarding. It opens LoginActivity and stores
        // onboarding_completed as true.
        click(onboarding, R.id.btnNext)
        assertEquals(LoginActivity::class.java.name, opened(onboarding))
        assertTrue(prefs.getBoolean("onboarding_completed", false))

        // With the flag set and no user, the splash goes to login. Once a user exists, it goes to
        // MainActivity.
        assertEquals(LoginActivity::class.java.name, splashOpens())
        auth.createUserWithEmailAndPassword("start@example.bd", "pass123")
        assertEquals(MainActivity::class.java.name, splashOpens())
    }

    @Test
    fun skipEndsOnboarding() {
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        // Skip does the same as the last Next click: it sets the flag, opens LoginActivity and
        // finishes onboarding.
        click(onboarding, R.id.btnSkip)
        assertEquals(LoginActivity::class.java.name, opened(onboarding))
        assertTrue(onboarding.isFinishing)
        assertTrue(prefs.getBoolean("onboarding_completed", false))
    }

    @Test
    fun signUpSignOutAndSignIn() {
        val signUp = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        type(signUp, R.id.etEmail, "rahim@example.bd")
        type(signUp, R.id.etPassword, "secret1")
        // With no name entered, sign-up puts an error on etName and no account is created.
        click(signUp, R.id.btnSignUp)
        assertNotNull(signUp.findViewById<EditText>(R.id.etName).error)
        assertNull(auth.currentUser)
        type(signUp, R.id.etName, "রহিম")
        click(signUp, R.id.btnSignUp)
        // A successful sign-up goes straight to MainActivity.
        assertEquals(MainActivity::class.java.name, opened(signUp))
        val uid = auth.currentUser!!.uid
        // Task.getResult throws IllegalStateException if the read has not completed yet.
        val user = FirebaseDatabase.getInstance().getReference("users/$uid").get().result
        // Only the name and email children are compared, so other fields stored under the user do
        // not affect this check.
        assertEquals(mapOf("name" to "রহিম", "email" to "rahim@example.bd"),
            listOf("name", "email").associateWith { user.child(it).getValue(String::class.java) })

        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        // Logout must start LoginActivity with FLAG_ACTIVITY_CLEAR_TASK so no earlier screen stays
        // on the back stack, and it must sign the user out.
        menu.findViewById<View>(R.id.menuLogout).performClick()
        val out = shadowOf(menu).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, out.component?.className)
        assertTrue(out.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertNull(auth.currentUser)

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // An empty form is rejected with an error on the email field.
        click(login, R.id.btnLogin)
        assertNotNull(login.findViewById<EditText>(R.id.etEmail).error)
        type(login, R.id.etEmail, "rahim@example.bd")
        type(login, R.id.etPassword, "wrong")
        // A wrong password starts nothing, keeps the user signed out and shows a toast that
        // contains the auth error message.
        click(login, R.id.btnLogin)
        assertNull(opened(login))
        assertTrue(ShadowToast.getTextOfLatestToast().contains("The password is invalid."))
        assertNull(auth.currentUser)
        type(login, R.id.etPassword, "secret1")
        click(login, R.id.btnLogin)
        assertEquals(MainActivity::class.java.name, opened(login))
        assertEquals(uid, auth.currentUser?.uid)

        // The sign-up link on the login screen opens SignUpActivity.
        click(login, R.id.tvSignUp)
        assertEquals(SignUpActivity::class.java.name, opened(login))
    }
}
