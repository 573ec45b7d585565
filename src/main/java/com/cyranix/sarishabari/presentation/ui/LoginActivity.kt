/*
 * Signs a user in with email and password through Firebase Auth, opening MainActivity and closing
 * itself on success. The sign-up link starts SignUpActivity without finishing this screen.
 */
package com.cyranix.sarishabari.presentation.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import com.google.firebase.auth.FirebaseAuth
import com.cyranix.sarishabari.MainActivity
import com.cyranix.sarishabari.R

class LoginActivity : AppCompatActivity() {

    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        window.statusBarColor = getColor(R.color.primary_green)
        // false asks for light status-bar icons, unlike the list screens, which set true.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false

        etEmail = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)

        findViewById<Button>(R.id.btnLogin).setOnClickListener { loginUser() }
        findViewById<TextView>(R.id.tvSignUp).setOnClickListener {
            startActivity(Intent(this, SignUpActivity::class.java))
        }
    }

    private fun loginUser() {
        val email = etEmail.text.toString().trim()
        // The password is trimmed like the email, so surrounding spaces are never sent.
        val password = etPassword.text.toString().trim()

        // Each check marks its field and returns, so at most one error shows per tap and Firebase
        // is not called.
        if (email.isEmpty()) {
            etEmail.error = "ইমেইল লিখুন"
            return
        }
        if (password.isEmpty()) {
            etPassword.error = "পাসওয়ার্ড লিখুন"
            return
        }

        // The result arrives later on the main thread; binding the listener to this activity drops
        // it once the activity stops.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    startActivity(Intent(this, MainActivity::class.java))
                    // Login leaves the back stack, so Back from home does not return here.
                    finish()
                } else {
                    Toast.makeText(this, "লগইন ব্যর্থ: ${task.exception?.message}", Toast.LENGTH_SHORT).show()
                }
            }
    }
}
