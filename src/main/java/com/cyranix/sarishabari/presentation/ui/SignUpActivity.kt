/*
 * Registers a new account. signUpUser checks that name, email and password are filled in, then
 * asks FirebaseAuth to create the user. On success it writes the name and email under users/<uid>
 * in the realtime database, opens MainActivity and finishes. On failure the user stays on the form
 * and sees the error message in a toast.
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
import com.google.firebase.database.FirebaseDatabase
import com.cyranix.sarishabari.MainActivity
import com.cyranix.sarishabari.R

class SignUpActivity : AppCompatActivity() {

    private lateinit var etName: EditText
    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)

        window.statusBarColor = getColor(R.color.primary_green)
        // With light status bars turned off, the icons are drawn white over the green bar, unlike
        // on the list screens.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false

        etName = findViewById(R.id.etName)
        etEmail = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)

        findViewById<Button>(R.id.btnSignUp).setOnClickListener { signUpUser() }
        // Sign-up was opened from login, so finishing returns there.
        findViewById<TextView>(R.id.tvLogin).setOnClickListener { finish() }
    }

    private fun signUpUser() {
        val name = etName.text.toString().trim()
        val email = etEmail.text.toString().trim()
        val password = etPassword.text.toString().trim()

        // Checks run in field order and stop at the first empty field, so only one field shows an
        // error at a time. Because the values are trimmed first, a field holding only spaces
        // counts as empty.
        if (name.isEmpty()) {
            etName.error = "নাম লিখুন"
            return
        }
        if (email.isEmpty()) {
            etEmail.error = "ইমেইল লিখুন"
            return
        }
        if (password.isEmpty()) {
            etPassword.error = "পাসওয়ার্ড লিখুন"
            return
        }

        val auth = FirebaseAuth.getInstance()
        // Passing the activity to the completion listener scopes the listener to it, so the
        // callback is dropped if the activity stops first.
        auth.createUserWithEmailAndPassword(email, password)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    val uid = auth.currentUser?.uid ?: ""
                    // The profile write is started without waiting for it to finish; MainActivity
                    // opens right away.
                    FirebaseDatabase.getInstance().getReference("users").child(uid)
                        .setValue(mapOf("name" to name, "email" to email))
                    startActivity(Intent(this, MainActivity::class.java))
                    // Finishing takes sign-up off the back stack, so pressing Back in MainActivity
                    // does not return to the form.
                    finish()
                } else {
                    Toast.makeText(this, "রেজিস্ট্রেশন ব্যর্থ: ${task.exception?.message}", Toast.LENGTH_SHORT).show()
                }
            }
    }
}
