/*
 * Hosts a BubbleShooterView and turns its callbacks into screen updates, sounds and a
 * level-complete dialog. onCreate builds the SoundPool first, then wires three listeners: score
 * changes rewrite scoreText, sound events map each SoundType to a loaded sample, and level
 * completion opens showWinDialog. The dialog awards up to three stars, and its button calls
 * nextLevel on the view. The SoundPool lives from onCreate until onDestroy releases it.
 */
package com.cyranix.sarishabari.presentation.ui

import android.graphics.Color
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Bundle
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowCompat
import com.cyranix.sarishabari.R

class BubbleShooterActivity : AppCompatActivity() {

    private lateinit var bubbleShooterView: BubbleShooterView
    private lateinit var scoreText: TextView
    private lateinit var levelText: TextView

    // SoundPool variables
    private lateinit var soundPool: SoundPool
    /**
     * Sample ids stay 0 until initSounds replaces them with the ids returned by SoundPool.load.
     */
    private var soundShoot = 0
    private var soundPop = 0
    private var soundWin = 0
    private var soundGameOver = 0
    private var soundBounce = 0 // বাউন্সের জন্য game_move ব্যবহার করা হবে
    private var soundStar = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bubble_shooter)

        // ১. স্ট্যাটাস বার কালো করার লজিক
        window.statusBarColor = getColor(R.color.black)
        // Turning light status bars off keeps the icons light so they stay visible on the black
        // bar.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false

        // ২. সাউন্ড পুল ইনিশিয়ালাইজ করা
        initSounds()

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        scoreText = findViewById(R.id.scoreText)
        levelText = findViewById(R.id.levelText)
        bubbleShooterView = findViewById(R.id.bubbleShooterView)

        bubbleShooterView.setScoreListener { score ->
            scoreText.text = "Score: $score"
        }

        bubbleShooterView.setLevelCompleteListener { currentLevel, score ->
            showWinDialog(currentLevel, score)
        }

        // ৩. BubbleShooterView থেকে সাউন্ড ইভেন্ট রিসিভ করা
        bubbleShooterView.setSoundEffectListener { type ->
            when (type) {
                // Each branch plays its sample once at normal speed (loop 0, rate 1f); soundPool
                // is assigned in initSounds, which must run before any event arrives.
                BubbleShooterView.SoundType.SHOOT -> {
                    soundPool.play(soundShoot, 1f, 1f, 0, 0, 1f)
                }
                BubbleShooterView.SoundType.POP -> {
                    soundPool.play(soundPop, 1f, 1f, 0, 0, 1f)
                }
                BubbleShooterView.SoundType.WIN -> {
                    soundPool.play(soundWin, 1f, 1f, 0, 0, 1f)
                }
                BubbleShooterView.SoundType.GAMEOVER -> {
                    soundPool.play(soundGameOver, 1f, 1f, 0, 0, 1f)
                }
                BubbleShooterView.SoundType.BOUNCE -> {
                    // বাউন্সের শব্দ ছোট ভলিউমে
                    soundPool.play(soundBounce, 0.5f, 0.5f, 0, 0, 1f)
                }
            }
        }
    }

    private fun initSounds() {
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        // At most five sounds can play at once, so rapid shots, pops and bounces share these
        // streams.
        soundPool = SoundPool.Builder()
            .setMaxStreams(5)
            .setAudioAttributes(audioAttributes)
            .build()

        // Loading is asynchronous, so a play issued before a sample is ready may stay silent.
        // Shoot and bounce load the same raw file, giving two separate ids.
        soundShoot = soundPool.load(this, R.raw.game_move, 1)
        soundPop = soundPool.load(this, R.raw.snake_eat, 1)
        soundWin = soundPool.load(this, R.raw.game_gameover, 1)
        soundGameOver = soundPool.load(this, R.raw.snake_gameover, 1)
        soundBounce = soundPool.load(this, R.raw.game_move, 1)
        soundStar = soundPool.load(this, R.raw.star_win, 1)
    }

    override fun onDestroy() {
        super.onDestroy()
        soundPool.release() // মেমোরি ক্লিন করার জন্য
    }

    /**
     * Shows the win dialog and awards stars by comparing the score with fractions of currentLevel
     * * 100.
     */
    private fun showWinDialog(currentLevel: Int, score: Int) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_bubble_win, null)
        // With cancelling off, the Next button is the only way out, so closing the dialog always
        // advances the level.
        val builder = AlertDialog.Builder(this).setView(dialogView).setCancelable(false)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val tvLevelInfo = dialogView.findViewById<TextView>(R.id.tvLevelInfo)
        val tvWinScore = dialogView.findViewById<TextView>(R.id.tvWinScore)
        val btnNextLevel = dialogView.findViewById<Button>(R.id.btnNextLevel)
        val star1 = dialogView.findViewById<ImageView>(R.id.star1)
        val star2 = dialogView.findViewById<ImageView>(R.id.star2)
        val star3 = dialogView.findViewById<ImageView>(R.id.star3)

        tvLevelInfo.text = "লেভেল $currentLevel সম্পন্ন হয়েছে"
        tvWinScore.text = "স্কোর: $score"

        // Example: at level 3 the base is 300, so the thresholds are 150, 240 and 360; a score of
        // 250 earns the first two stars and dims the third.
        val baseScore = currentLevel * 100
        val gold = Color.parseColor("#FFD700")
        val stars = listOf(star1, star2, star3)
        val thresholds = listOf(0.5, 0.8, 1.2)

        // Every star starts at scale 0. Earned stars grow back with an overshoot after 600 ms
        // times their position, so they appear one by one. Unearned stars are shown at full size
        // but faded to 30% alpha.
        stars.forEachIndexed { index, star ->
            star.scaleX = 0f
            star.scaleY = 0f
            if (score >= (baseScore * thresholds[index])) {
                // The star sound's rate rises by 0.1 per index (1.0, 1.1, 1.2), so each later star
                // sounds higher.
                star.postDelayed({
                    star.setColorFilter(gold)
                    star.animate().scaleX(1f).scaleY(1f).setDuration(500).setInterpolator(OvershootInterpolator()).start()
                    // তারা ওঠার সময় ভিন্ন পিচে সাউন্ড প্লে
                    soundPool.play(soundStar, 1f, 1f, 0, 0, 1f + (index * 0.1f))
                }, (index + 1) * 600L)
            } else {
                star.scaleX = 1f
                star.scaleY = 1f
                star.alpha = 0.3f
            }
        }

        btnNextLevel.setOnClickListener {
            bubbleShooterView.nextLevel()
            // levelText is written only here, as the level just finished plus one.
            levelText.text = "Level: ${currentLevel + 1}"
            dialog.dismiss()
        }
        dialog.show()
    }
}
