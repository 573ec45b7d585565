/*
 * Hosts the game screen. It connects the game view's three callbacks to the score and best-score
 * labels, the start and game-over overlays, and the sound effects, and it forwards clicks on the
 * content root to the view's jump. The best score is read from private shared preferences at
 * startup and written back whenever a live score beats it. setupSounds must run before any
 * callback can play a sound, and the pool is released in onDestroy.
 */
package com.cyranix.sarishabari.presentation.ui

import android.graphics.Color
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.content.SharedPreferences

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowCompat

import com.cyranix.sarishabari.R

class FlappyBirdActivity : AppCompatActivity() {

    private lateinit var gameView: FlappyBirdView
    private lateinit var tvScore: TextView
    private lateinit var tvBestScore: TextView
    private lateinit var startView: View
    private lateinit var gameOverText: View
    private lateinit var soundPool: SoundPool
    private lateinit var prefs: SharedPreferences

    /**
     * In-memory copy of the persisted best score; each score reported by the view is compared
     * against it.
     */
    private var bestScore = 0

    /**
     * Sound IDs returned by SoundPool.load; they stay 0 until setupSounds assigns them.
     */
    private var soundJump = 0
    private var soundScore = 0
    private var soundGameOver = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flappy_bird)

        val hexColor = "#70C5CE"
        window.statusBarColor = Color.parseColor(hexColor)
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = true

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        gameView = findViewById(R.id.flappyBirdView)
        tvScore = findViewById(R.id.tvScore)
        tvBestScore = findViewById(R.id.tvBestScore)
        startView = findViewById(R.id.startView)
        gameOverText = findViewById(R.id.gameOverText)

        prefs = getSharedPreferences("FlappyBird", MODE_PRIVATE)
        bestScore = prefs.getInt("best_score", 0)
        tvBestScore.text = "সেরা: $bestScore"

        setupSounds()

        // Called once per pipe passed. With best 4, reaching score 5 updates the label, the field
        // and the preference; apply writes to disk asynchronously.
        gameView.onScoreChanged = { score ->
            tvScore.text = "$score"
            soundPool.play(soundScore, 1f, 1f, 0, 0, 1f)

            if (score > bestScore) {
                bestScore = score
                tvBestScore.text = "সেরা: $bestScore"
                prefs.edit().putInt("best_score", bestScore).apply()
            }
        }

        // A jump right after game over only resets the view and does not call onMove. The next
        // jump reaches here, hides the game-over overlay and puts the label back to 0, because the
        // view's score was already cleared by that reset.
        gameView.onMove = {
            if (startView.visibility == View.VISIBLE) startView.visibility = View.GONE
            if (gameOverText.visibility == View.VISIBLE) {
                gameOverText.visibility = View.GONE
                tvScore.text = "0"
            }
            soundPool.play(soundJump, 1f, 1f, 0, 0, 1f)
        }

        gameView.onGameOver = {
            gameOverText.visibility = View.VISIBLE
            soundPool.play(soundGameOver, 1f, 1f, 0, 0, 1f)
        }

        // The first click starts play, a click during play flaps, and a click after game over
        // resets.
        findViewById<View>(android.R.id.content).setOnClickListener {
            gameView.jump()
        }
    }

    private fun setupSounds() {
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        soundPool = SoundPool.Builder()
            .setMaxStreams(5)
            .setAudioAttributes(audioAttributes)
            .build()

        // Loading is asynchronous, so a play call made before a sample has finished loading can be
        // silent.
        soundJump = soundPool.load(this, R.raw.game_move, 1)
        soundScore = soundPool.load(this, R.raw.snake_eat, 1)
        soundGameOver = soundPool.load(this, R.raw.game_gameover, 1)
    }

    override fun onDestroy() {
        super.onDestroy()
        soundPool.release()
    }
}
