/*
 * Shows a splash screen with entrance animations, then sends the user to one of three screens
 * after a fixed delay. onCreate sets the layout and status bar, starts the animations, and posts
 * the route check on the main looper. checkUserLogin reads the onboarding flag from shared
 * preferences, then checks Firebase Auth's current user. It opens the chosen activity and closes
 * the splash.
 */
package com.cyranix.sarishabari.presentation.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import com.google.firebase.auth.FirebaseAuth
import com.cyranix.sarishabari.MainActivity
import com.cyranix.sarishabari.R

@SuppressLint("CustomSplashScreen")
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // সরাসরি সিস্টেম বার রঙ সেট করা
        window.statusBarColor = Color.parseColor("#2193b0")
        // false asks for light status bar icons so they show against the colour set above.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false

        setupAnimations()

        // Navigation waits 2.5 s, after the progress fade-in has finished at 1.5 s. A splash closed
        // or destroyed by then opens nothing.
        Handler(Looper.getMainLooper()).postDelayed({
            if (!isFinishing && !isDestroyed) checkUserLogin()
        }, 2500)
    }

    private fun setupAnimations() {
        // The same Animation instance is started on all three views, so they animate together.
        val zoomIn = AnimationUtils.loadAnimation(this, R.anim.splash_anim)
        findViewById<View>(R.id.logoCard).startAnimation(zoomIn)
        findViewById<View>(R.id.appName).startAnimation(zoomIn)
        findViewById<View>(R.id.appSlogan).startAnimation(zoomIn)

        val progress = findViewById<View>(R.id.splashProgress)
        progress.alpha = 0f
        // The progress view starts invisible and fades in over 500 ms after a 1000 ms delay.
        progress.animate().alpha(1f).setDuration(500).setStartDelay(1000).start()
    }

    private fun checkUserLogin() {
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        // A missing key counts as not completed, so a first launch goes to onboarding.
        val onboardingCompleted = prefs.getBoolean("onboarding_completed", false)

        // ১. যদি আগে দেখা না হয়ে থাকে তবে অনবোর্ডিং দেখাবে
        val intent = if (!onboardingCompleted) {
            Intent(this, OnboardingActivity::class.java)
        } else {
            // ২. অনবোর্ডিং শেষ হলে চেক করবে লগইন করা আছে কি না
            val auth = FirebaseAuth.getInstance()
            // A non-null currentUser means Firebase Auth still holds a signed-in session.
            if (auth.currentUser != null) {
                Intent(this, MainActivity::class.java)
            } else {
                Intent(this, LoginActivity::class.java)
            }
        }

        startActivity(intent)
        // Finishing removes the splash from the back stack, so Back does not return to it. The
        // fade transition is set after both calls and replaces the default animation.
        finish()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }
}
