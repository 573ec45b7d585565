/*
 * Lets the player choose how to play tic-tac-toe. The AI and friend buttons open TicTacToeActivity
 * with the matching EXTRA_MODE value, and the online button opens TicTacToeOnlineSetupActivity
 * instead.
 */
package com.cyranix.sarishabari.presentation.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowCompat
import com.cyranix.sarishabari.R

class TicTacToeMenuActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tic_tac_toe_menu)

        window.statusBarColor = Color.parseColor("#7B1FA2")
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        findViewById<View>(R.id.btnAI).setOnClickListener { startGame(TicTacToeActivity.MODE_AI) }
        findViewById<View>(R.id.btnFriend).setOnClickListener { startGame(TicTacToeActivity.MODE_FRIEND) }
        findViewById<View>(R.id.btnOnline).setOnClickListener {
            startActivity(Intent(this, TicTacToeOnlineSetupActivity::class.java))
        }
    }

    private fun startGame(mode: String) {
        // The mode travels as a string extra. TicTacToeActivity treats only MODE_AI as AI play, so
        // any other value gives a two-player game.
        startActivity(Intent(this, TicTacToeActivity::class.java).putExtra(TicTacToeActivity.EXTRA_MODE, mode))
    }
}
