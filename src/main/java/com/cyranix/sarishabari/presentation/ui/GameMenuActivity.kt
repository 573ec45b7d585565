/*
 * A menu screen that shows the available games as cards in a grid and opens the chosen game.
 * onCreate inflates the layout, colours the status bar, wires the toolbar's back action, attaches
 * a launcher to each card and then staggers the cards' entrance animation. Each launch pushes a
 * new activity on top, so returning from a game lands back on this menu.
 */
package com.cyranix.sarishabari.presentation.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.GridLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowCompat
import com.cyranix.sarishabari.R

class GameMenuActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_menu)

        // A green status bar whose icons are drawn dark, because the light-status-bar appearance
        // flag is set.
        window.statusBarColor = getColor(R.color.primary_green)
        WindowCompat.getInsetsController(window, window.decorView)
            .isAppearanceLightStatusBars = true

        setupToolbar()
        setupClickListeners()
        animateCards()
    }

    private fun animateCards() {
        // If the layout has no gridLayout, the entrance animation is skipped and the cards simply
        // show.
        val gridLayout: GridLayout = findViewById(R.id.gridLayout) ?: return
        for (i in 0 until gridLayout.childCount) {
            val card = gridLayout.getChildAt(i)
            // Each card starts invisible and 50 pixels low, then fades and slides into place over
            // 400 ms. Its delay grows by 50 ms per index, so the card at i = 5 starts after 250
            // ms.
            card.alpha = 0f
            card.translationY = 50f
            card.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(400)
                .setStartDelay(i * 50L)
                .start()
        }
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The navigation icon finishes this activity, returning to whatever screen opened it.
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun setupClickListeners() {
        // Each card id maps to exactly one game activity, started with an explicit Intent and no
        // extras.
        findViewById<View>(R.id.cardTicTacToe).setOnClickListener {
            startActivity(Intent(this, TicTacToeMenuActivity::class.java))
        }
        findViewById<View>(R.id.cardSudoku).setOnClickListener {
            startActivity(Intent(this, SudokuActivity::class.java))
        }
        findViewById<View>(R.id.cardMemory).setOnClickListener {
            startActivity(Intent(this, MemoryGameActivity::class.java))
        }
        findViewById<View>(R.id.cardSnake).setOnClickListener {
            startActivity(Intent(this, SnakeGameActivity::class.java))
        }
        findViewById<View>(R.id.card2048).setOnClickListener {
            startActivity(Intent(this, Game2048Activity::class.java))
        }
        findViewById<View>(R.id.cardFlappy).setOnClickListener {
            startActivity(Intent(this, FlappyBirdActivity::class.java))
        }
        findViewById<View>(R.id.cardPuzzle15).setOnClickListener {
            startActivity(Intent(this, Puzzle15Activity::class.java))
        }
        findViewById<View>(R.id.cardBrickBreaker).setOnClickListener {
            startActivity(Intent(this, BrickBreakerActivity::class.java))
        }
        findViewById<View>(R.id.cardBlockBlast).setOnClickListener {
            startActivity(Intent(this, BlockBlastActivity::class.java))
        }
        findViewById<View>(R.id.cardWaterPuzzle).setOnClickListener {
            startActivity(Intent(this, WaterPuzzleActivity::class.java))
        }
        findViewById<View>(R.id.cardBubble).setOnClickListener {
            startActivity(Intent(this, BubbleShooterActivity::class.java))
        }
    }
}
