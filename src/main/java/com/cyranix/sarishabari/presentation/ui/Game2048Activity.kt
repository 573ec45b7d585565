/*
 * Runs the 2048 screen, connecting a Game2048View to the score labels, a game-over label and sound
 * effects through three callbacks the view invokes. The best score is read from private
 * preferences at startup and saved again whenever a reported score beats it. The callbacks are
 * assigned before setupSounds builds the SoundPool, but they read soundPool only when they run.
 * The pool is released in onDestroy.
 */
package com.cyranix.sarishabari.presentation.ui

import android.content.SharedPreferences
import android.graphics.Color
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowCompat

import com.cyranix.sarishabari.R

class Game2048Activity : AppCompatActivity() {

    private lateinit var gameView: Game2048View
    private lateinit var scoreText: TextView
    private lateinit var bestScoreText: TextView
    private lateinit var gameOverText: TextView
    private lateinit var prefs: SharedPreferences
    private var bestScore = 0

    private lateinit var soundPool: SoundPool
    private var soundMove = 0
    private var soundGameOver = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_2048)

        window.statusBarColor = Color.parseColor("#EDC22E")
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        gameView = findViewById(R.id.gameView)
        scoreText = findViewById(R.id.scoreText)
        bestScoreText = findViewById(R.id.bestScoreText)
        gameOverText = findViewById(R.id.gameOverText)

        // The file name and the best_score key must match the write inside onScoreChanged, or the
        // best score will not carry over between launches.
        prefs = getSharedPreferences("Game2048", MODE_PRIVATE)
        bestScore = prefs.getInt("best_score", 0)
        bestScoreText.text = "BEST: $bestScore"

        // Only a strictly higher score is saved: with a best of 500, a score of 520 stores 520,
        // while a score of 500 writes nothing; apply() saves in the background.
        gameView.onScoreChanged = { score ->
            scoreText.text = "SCORE: $score"
            if (score > bestScore) {
                bestScore = score
                bestScoreText.text = "BEST: $bestScore"
                prefs.edit().putInt("best_score", bestScore).apply()
            }
        }

        gameView.onMove = {
            soundPool.play(soundMove, 1f, 1f, 0, 0, 1f)
        }

        gameView.onGameOver = {
            gameOverText.visibility = View.VISIBLE
            soundPool.play(soundGameOver, 1f, 1f, 0, 0, 1f)
            Toast.makeText(this, "Game Over!", Toast.LENGTH_LONG).show()
        }

        findViewById<View>(R.id.btnRestart).setOnClickListener {
            resetGame()
        }

        setupSounds()
    }

    private fun setupSounds() {
        // অডিও অ্যাট্রিবিউট সেট করা
        val audioAttributes = AudioAttributes.Builder()
            // গেম সাউন্ডের জন্য USAGE_GAME ব্যবহার করতে হয়
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        // At most five sounds can play at once.
        soundPool = SoundPool.Builder()
            .setMaxStreams(5)
            .setAudioAttributes(audioAttributes)
            .build()

        // Loading is asynchronous, and the returned IDs are what play() takes later in the
        // callbacks.
        soundMove = soundPool.load(this, R.raw.game_move, 1)
        soundGameOver = soundPool.load(this, R.raw.game_gameover, 1)
    }

    /**
     * Clears the current score and the game-over label but leaves bestScore and the saved value
     * untouched.
     */
    private fun resetGame() {
        gameView.resetGame()
        gameOverText.visibility = View.GONE
        scoreText.text = "SCORE: 0"
    }

    override fun onDestroy() {
        // After release, the pool must not be played.
        super.onDestroy()
        soundPool.release()
    }
}
