/*
 * Hosts a brick breaker game and stores the next level at
 * game_data/<user>/brick_breaker/current_level in Firebase Realtime Database. The activity wires
 * labels, a start overlay and sounds to callbacks that BrickBreakerView exposes. At start the
 * saved level is fetched asynchronously and applied through resetGame. The view reports score,
 * lives, end of round and sound events. The overlay button then reads the status text those
 * callbacks wrote to decide whether to advance a level, reset score and lives, or restart from
 * level 1 before resuming play.
 */
package com.cyranix.sarishabari.presentation.ui

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowCompat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.cyranix.sarishabari.R

class BrickBreakerActivity : AppCompatActivity() {
    private lateinit var gameView: BrickBreakerView
    private lateinit var tvScore: TextView
    private lateinit var tvLives: TextView
    private lateinit var tvLevel: TextView
    private lateinit var tvStatus: TextView
    private lateinit var btnStart: Button
    private lateinit var startOverlay: View

    // Sound Engine
    private lateinit var soundPool: android.media.SoundPool
    /**
     * Sound ids returned by SoundPool.load in setupSounds; each stays 0 until that method runs.
     */
    private var soundWall: Int = 0
    private var soundBrick: Int = 0
    private var soundLost: Int = 0

    /**
     * Evaluated when the activity is constructed; if no user is signed in, the path uses the guest
     * key.
     */
    private val userId = FirebaseAuth.getInstance().currentUser?.uid ?: "guest"
    private val dbRef = FirebaseDatabase.getInstance().reference
        .child("game_data")
        .child(userId)
        .child("brick_breaker")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_brick_breaker)

        // Status Bar Setup
        window.statusBarColor = Color.parseColor("#1A1A1A")
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false

        // Toolbar & Views Initialization
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        gameView = findViewById(R.id.brickBreakerView)
        tvScore = findViewById(R.id.tvScore)
        tvLives = findViewById(R.id.tvLives)
        tvLevel = findViewById(R.id.tvLevel)
        tvStatus = findViewById(R.id.tvStatus)
        startOverlay = findViewById(R.id.startOverlay)
        btnStart = findViewById(R.id.btnStart)

        // Database থেকে আপনার আগের শেষ করা লেভেল লোড করা হচ্ছে
        loadGameData()
        // Must run before any sound callback fires, because soundPool is lateinit.
        setupSounds()

        // Game Callbacks & Logic
        gameView.onScoreChanged = { score -> tvScore.text = "স্কোর: $score" }

        gameView.onLivesChanged = { lives ->
            tvLives.text = "জীবন: $lives"
            // একটি জীবন গেলে (আরও বাকি থাকলে) ওভারলে এবং বাটন দেখাবে
            if (lives > 0) {
                startOverlay.visibility = View.VISIBLE
                tvStatus.text = "জীবন হারিয়েছেন! চালুন..."
                btnStart.text = "আবার শুরু"
            }
        }

        gameView.onGameOver = { won ->
            startOverlay.visibility = View.VISIBLE
            if (won) {
                // Level 200 is the last. A win below it saves currentLevel + 1, so winning level 7
                // stores 8. A win on level 200 saves nothing and offers a full restart.
                if (gameView.currentLevel < 200) {
                    tvStatus.text = "লেভেল ${gameView.currentLevel} শেষ! 🎉"
                    btnStart.text = "পরের লেভেল"
                    saveGameData(gameView.currentLevel + 1) // পরের লেভেল Firebase এ সেভ করা হচ্ছে
                } else {
                    tvStatus.text = "আপনি সব লেভেল শেষ করেছেন! 🏆"
                    btnStart.text = "নতুন গেম শুরু"
                }
            } else {
                tvStatus.text = "খেলা শেষ! 😢"
                btnStart.text = "আবার চেষ্টা করুন"
            }
        }

        // Sound Triggers
        gameView.onSoundTrigger = { type ->
            when (type) {
                "paddle", "wall" -> soundPool.play(soundWall, 0.5f, 0.5f, 0, 0, 1f)
                "brick" -> soundPool.play(soundBrick, 0.7f, 0.7f, 0, 0, 1f)
                "lost" -> soundPool.play(soundLost, 0.8f, 0.8f, 0, 0, 1f)
            }
        }

        btnStart.setOnClickListener {
            // যদি লেভেল শেষ করে থাকেন, তাহলে পরবর্তী লেভেল যাবে
            if (tvStatus.text.toString().contains("লেভেল") && tvStatus.text.toString().contains("শেষ")
                && !tvStatus.text.toString().contains("সব লেভেল শেষ")) {
                // The view's level is advanced here; the value saved in onGameOver was already
                // currentLevel + 1, so both agree.
                gameView.currentLevel += 1
                tvLevel.text = "লেভেল: ${gameView.currentLevel}"
                gameView.resetGame()
            }
            // যদি ফেইল করে থাকেন, তাহলে স্কোর ও জীবন রিসেট হবে
            else if (tvStatus.text.toString().contains("খেলা শেষ")) {
                tvScore.text = "স্কোর: 0"
                tvLives.text = "জীবন: 3"
                gameView.lives = 3
                gameView.score = 0
                gameView.resetGame()
            }
            // সব লেভেল শেষ করার পর লেভেল ১ থেকে আবার শুরু
            else if (tvStatus.text.toString().contains("সব লেভেল শেষ")) {
                gameView.currentLevel = 1
                tvScore.text = "স্কোর: 0"
                tvLives.text = "জীবন: 3"
                tvLevel.text = "লেভেল: 1"
                gameView.lives = 3
                gameView.score = 0
                gameView.resetGame()
            }

            // Runs after every branch, so any resetGame happens first; then isPlaying is set and
            // invalidate requests a redraw.
            startOverlay.visibility = View.GONE
            gameView.isPlaying = true
            gameView.invalidate()
        }
    }

    private fun saveGameData(level: Int) {
        // Overwrites the single stored level; score and lives are not saved.
        dbRef.child("current_level").setValue(level)
    }

    private fun loadGameData() {
        // Only the success path is handled. A missing value falls back to level 1, so a first-time
        // player starts at 1.
        dbRef.child("current_level").get().addOnSuccessListener {
            val savedLevel = it.getValue(Int::class.java) ?: 1
            gameView.currentLevel = savedLevel
            tvLevel.text = "লেভেল: $savedLevel"
            gameView.resetGame() // ডাটা আসার পর গ্রিড ড্র করা
            // resetGame stops play, so a start pressed before the load needs the button again.
            startOverlay.visibility = View.VISIBLE
        }
    }

    private fun setupSounds() {
        val audioAttributes = android.media.AudioAttributes.Builder()
            .setUsage(android.media.AudioAttributes.USAGE_GAME)
            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        // At most five streams play at once.
        soundPool = android.media.SoundPool.Builder()
            .setMaxStreams(5)
            .setAudioAttributes(audioAttributes)
            .build()

        soundWall = soundPool.load(this, R.raw.game_move, 1)
        soundBrick = soundPool.load(this, R.raw.snake_eat, 1)
        soundLost = soundPool.load(this, R.raw.game_gameover, 1)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the loaded sounds; soundPool was created in onCreate, so it is initialized by this
        // point.
        soundPool.release()
    }
}
