/*
 * Hosts the block game view and wires its callbacks to the score label, the game-over overlay and
 * short sound effects. A main-thread Handler counts elapsed seconds while isTimerRunning is set.
 * Pausing, resuming, restarting, game over and leaving the screen each switch this timer together
 * with the view's isPaused flag and the overlays. The SoundPool is built before the sound callback
 * is assigned and is released in onDestroy.
 */
package com.cyranix.sarishabari.presentation.ui

import android.graphics.Color
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowCompat

import com.cyranix.sarishabari.R

class BlockBlastActivity : AppCompatActivity() {

    private lateinit var gameView: BlockBlastView
    private lateinit var tvScore: TextView
    private lateinit var tvFinalScore: TextView
    private lateinit var tvTimer: TextView
    private lateinit var btnPause: View
    private lateinit var btnResume: Button
    private lateinit var btnRestart: Button
    private lateinit var pauseOverlay: View
    private lateinit var gameOverOverlay: View

    private val handler = Handler(Looper.getMainLooper())
    private var secondsElapsed = 0
    private var isTimerRunning = false

    private lateinit var soundPool: SoundPool
    private var soundPick = 0
    private var soundPlace = 0
    private var soundBlast = 0

    /**
     * Reposts itself one second later while the flag is set, so clearing the flag together with
     * removeCallbacks ends the loop. It runs on the main looper, so it can update tvTimer
     * directly.
     */
    private val timerRunnable = object : Runnable {
        override fun run() {
            if (isTimerRunning) {
                secondsElapsed++
                tvTimer.text = "সময়: ${formatTime(secondsElapsed)}"
                handler.postDelayed(this, 1000)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_block_blast)

        window.statusBarColor = Color.parseColor("#212121")
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        gameView = findViewById(R.id.blockBlastView)
        tvScore = findViewById(R.id.tvScore)
        tvFinalScore = findViewById(R.id.tvFinalScore)
        tvTimer = findViewById(R.id.tvTimer)
        btnPause = findViewById(R.id.btnPause)
        btnResume = findViewById(R.id.btnResume)
        pauseOverlay = findViewById(R.id.pauseOverlay)
        gameOverOverlay = findViewById(R.id.gameOverOverlay)
        btnRestart = findViewById(R.id.btnRestart)

        setupSounds()

        gameView.onScoreChanged = {
            tvScore.text = "স্কোর: $it"
        }

        // Game over stops the clock, so the final time shown is the time at which play ended.
        gameView.onGameOver = {
            stopTimer()
            gameOverOverlay.visibility = View.VISIBLE
            tvFinalScore.text = "আপনার স্কোর: ${gameView.score}\nসময়: ${formatTime(secondsElapsed)}"
        }

        // Unknown type strings play nothing. The arguments are left and right volume, priority 0,
        // no loop and normal rate.
        gameView.onSoundTrigger = { type ->
            when (type) {
                "pick" -> soundPool.play(soundPick, 0.5f, 0.5f, 0, 0, 1f)
                "place" -> soundPool.play(soundPlace, 0.6f, 0.6f, 0, 0, 1f)
                "blast" -> soundPool.play(soundBlast, 1f, 1f, 0, 0, 1f)
            }
        }

        btnPause.setOnClickListener { pauseGame() }
        btnResume.setOnClickListener { resumeGame() }
        btnRestart.setOnClickListener {
            resetGame()
            gameOverOverlay.visibility = View.GONE
        }

        startTimer()
    }

    private fun startTimer() {
        isTimerRunning = true
        // The first tick comes one second after starting, so the label reads 00:01 only after a
        // full second.
        handler.postDelayed(timerRunnable, 1000)
    }

    private fun stopTimer() {
        isTimerRunning = false
        handler.removeCallbacks(timerRunnable)
    }

    private fun pauseGame() {
        stopTimer()
        gameView.isPaused = true
        pauseOverlay.visibility = View.VISIBLE
    }

    private fun resumeGame() {
        startTimer()
        gameView.isPaused = false
        pauseOverlay.visibility = View.GONE
    }

    /**
     * The labels are reset here directly instead of waiting for a score callback. The timer
     * restarts from zero, and the pause overlay is cleared in case restart was pressed while
     * paused.
     */
    private fun resetGame() {
        secondsElapsed = 0
        tvScore.text = "স্কোর: 0"
        tvTimer.text = "সময়: 00:00"
        gameView.resetGame()
        gameView.isPaused = false
        pauseOverlay.visibility = View.GONE
        startTimer()
    }

    /**
     * Formats minutes and seconds, zero-padded, so 125 seconds gives 02:05. Minutes keep growing
     * past 59.
     */
    private fun formatTime(seconds: Int): String = "%02d:%02d".format(seconds / 60, seconds % 60)

    /**
     * Leaving the screen pauses both the game and the timer. Play continues only through the
     * resume button, since no onResume restarts it.
     */
    override fun onPause() {
        super.onPause()
        pauseGame()
    }

    override fun onDestroy() {
        super.onDestroy()
        soundPool.release()
    }

    private fun setupSounds() {
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        // At most five sounds play at the same time.
        soundPool = SoundPool.Builder()
            .setMaxStreams(5)
            .setAudioAttributes(audioAttributes)
            .build()

        // pick and place load the same clip and differ only in playback volume.
        soundPick = soundPool.load(this, R.raw.game_move, 1)
        soundPlace = soundPool.load(this, R.raw.game_move, 1)
        soundBlast = soundPool.load(this, R.raw.snake_eat, 1)
    }
}
