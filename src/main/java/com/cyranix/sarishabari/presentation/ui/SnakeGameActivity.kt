/*
 * Runs a snake game on a grid. A Handler on the main looper keeps re-posting gameRunnable, and
 * each run moves the snake, checks for collisions and passes the snake, food and direction to
 * SnakeGameView to draw. On-screen buttons or swipes on the board set the next direction, and a
 * turn that reverses the last step is refused. The best score and the control method are saved in
 * the "SnakeGame" SharedPreferences, while the speed is kept only in memory. startGame resets the
 * state and starts the loop, gameOver stops it by clearing isPlaying, and onPause and onResume
 * stop and restart it during a game.
 */
package com.cyranix.sarishabari.presentation.ui

import android.graphics.Color
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowCompat

import com.google.android.material.card.MaterialCardView
import com.cyranix.sarishabari.R

import java.util.ArrayList
import java.util.Random

class SnakeGameActivity : AppCompatActivity() {

    /**
     * Because the handler uses the main looper, each tick runs on the UI thread and can update
     * TextViews and play sounds directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var snakeView: SnakeGameView
    private lateinit var scoreText: TextView
    private lateinit var bestScoreText: TextView
    private lateinit var gameOverText: TextView
    
    private lateinit var soundPool: SoundPool
    private var soundEat = 0
    private var soundGameOver = 0

    // Game state
    private var snake = ArrayList<Pair<Int, Int>>()
    /**
     * startGame replaces this value through spawnFood, except when the board reports zero columns
     * or rows, in which case the old food cell stays.
     */
    private var food = Pair(10, 10)
    /**
     * This is the direction asked for by the latest input, and it is read only when the next tick
     * moves the snake.
     */
    var direction = "RIGHT"
    // The direction of the last step taken; a turn is checked against it, so two quick turns
    // before a tick cannot reverse the snake.
    private var movedDirection = "RIGHT"
    private var score = 0
    private var bestScore = 0
    private var isPlaying = false
    private val gridSize = 20
    /**
     * This is the delay in milliseconds between ticks, so a smaller value makes the game faster;
     * 150 is the same as the Medium choice.
     */
    private var gameSpeed: Long = 150L

    /**
     * After gameOver clears isPlaying inside checkCollision, this tick still draws and posts
     * itself once more; that run sees isPlaying false and ends the loop.
     */
    private val gameRunnable = object : Runnable {
        override fun run() {
            if (isPlaying) {
                moveSnake()
                checkCollision()
                snakeView.updateGame(snake, food, direction)
                handler.postDelayed(this, gameSpeed)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_snake_game)

        // Setup Status Bar
        window.statusBarColor = Color.parseColor("#4CAF50")
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        snakeView = findViewById(R.id.snakeView)
        scoreText = findViewById(R.id.scoreText)
        bestScoreText = findViewById(R.id.bestScoreText)
        gameOverText = findViewById(R.id.gameOverText)

        // Load Best Score
        val prefs = getSharedPreferences("SnakeGame", MODE_PRIVATE)
        bestScore = prefs.getInt("best_score", 0)
        bestScoreText.text = "সেরা: $bestScore"

        // Visibility based on preferences
        val controlsLayout = findViewById<View>(R.id.controlsLayout)
        val currentControl = prefs.getInt("control_method", 0)
        // Only value 0 shows the button panel. Swipes on the board work whatever this value is,
        // because setupControls always attaches the swipe listener.
        controlsLayout.visibility = if (currentControl == 0) View.VISIBLE else View.GONE

        setupControls()

        findViewById<View>(R.id.btnStart).setOnClickListener { startGame() }
        
        // Settings Click Listener
        findViewById<View>(R.id.btnSettings).setOnClickListener { showSettingsDialog() }

        setupSounds()

        // Ask for the control method on launch
        showControlDialog(isFirstTime = true)
    }

    private fun setupSounds() {
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        // At most five sounds can play at the same time; a sixth play would have to share those
        // streams.
        soundPool = SoundPool.Builder()
            .setMaxStreams(5)
            .setAudioAttributes(audioAttributes)
            .build()

        // The sound IDs returned by load are kept so that moveSnake and gameOver can play them
        // later.
        soundEat = soundPool.load(this, R.raw.snake_eat, 1)
        soundGameOver = soundPool.load(this, R.raw.snake_gameover, 1)
    }

    private fun showSettingsDialog() {
        val options = arrayOf("গেম স্পিড (Game Speed)", "কন্ট্রোল মেথড (Control Method)")
        AlertDialog.Builder(this)
            .setTitle("গেম সেটিংস")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> showSpeedDialog()
                    1 -> showControlDialog()
                }
            }
            .setNegativeButton("বন্ধ করুন", null)
            .show()
    }

    private fun showSpeedDialog() {
        val speeds = arrayOf("আস্তে (Slow)", "মাঝারি (Medium)", "দ্রুত (Fast)")
        AlertDialog.Builder(this)
            .setTitle("স্পিড নির্বাচন করুন")
            .setSingleChoiceItems(speeds, -1) { dialog, which ->
                gameSpeed = when (which) {
                    // For example, choosing Fast gives 80 ms per tick, which is 12.5 moves per
                    // second; the else branch keeps the current speed.
                    0 -> 250L
                    1 -> 150L
                    2 -> 80L
                    else -> gameSpeed
                }
                dialog.dismiss()
                Toast.makeText(this, "স্পিড সেট করা হয়েছে: ${speeds[which]}", Toast.LENGTH_SHORT).show()
            }
            .show()
    }

    /**
     * When the dialog opens at launch it cannot be cancelled, so the player has to tap a card;
     * when opened from settings it can be dismissed.
     */
    private fun showControlDialog(isFirstTime: Boolean = false) {
        val prefs = getSharedPreferences("SnakeGame", MODE_PRIVATE)
        val currentControl = prefs.getInt("control_method", 0) // 0 for Buttons, 1 for Swipe

        val view = LayoutInflater.from(this).inflate(R.layout.dialog_control_selection, null)
        val dialog = AlertDialog.Builder(this)
            .setView(view)
            .create()

        // The window background is made transparent so that only the inflated card layout shows.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val cardButton = view.findViewById<MaterialCardView>(R.id.cardButtonControl)
        val cardSwipe = view.findViewById<MaterialCardView>(R.id.cardSwipeControl)

        // Initial Highlight
        if (currentControl == 0) {
            // A stroke width of 4 outlines the card for the saved method, so the player can see
            // the current choice.
            cardButton.strokeWidth = 4
            cardSwipe.strokeWidth = 0
        } else {
            cardButton.strokeWidth = 0
            cardSwipe.strokeWidth = 4
        }

        cardButton.setOnClickListener {
            updateControlMethod(0)
            dialog.dismiss()
        }

        cardSwipe.setOnClickListener {
            updateControlMethod(1)
            dialog.dismiss()
        }

        if (isFirstTime) {
            dialog.setCancelable(false)
        } else {
            dialog.setCancelable(true)
        }

        dialog.show()
    }

    /**
     * apply() writes the choice in the background, and the button panel is shown or hidden right
     * away without restarting the game.
     */
    private fun updateControlMethod(method: Int) {
        val prefs = getSharedPreferences("SnakeGame", MODE_PRIVATE)
        prefs.edit().putInt("control_method", method).apply()
        
        val controlsLayout = findViewById<View>(R.id.controlsLayout)
        if (method == 0) { // 0 means Buttons
            controlsLayout.visibility = View.VISIBLE
            Toast.makeText(this, "বাটন কন্ট্রোল চালু করা হয়েছে", Toast.LENGTH_SHORT).show()
        } else { // 1 means Swipe
            controlsLayout.visibility = View.GONE
            Toast.makeText(this, "সোয়াইপ কন্ট্রোল চালু করা হয়েছে", Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupControls() {
        // A new direction is refused only when it is the exact opposite of the last step taken, so
        // the snake cannot turn back into itself.
        findViewById<Button>(R.id.btnUp).setOnClickListener { if (movedDirection != "DOWN") direction = "UP" }
        findViewById<Button>(R.id.btnDown).setOnClickListener { if (movedDirection != "UP") direction = "DOWN" }
        findViewById<Button>(R.id.btnLeft).setOnClickListener { if (movedDirection != "RIGHT") direction = "LEFT" }
        findViewById<Button>(R.id.btnRight).setOnClickListener { if (movedDirection != "LEFT") direction = "RIGHT" }

        // Swipe support directly on the game board
        snakeView.setOnTouchListener(object : OnSwipeTouchListener(this@SnakeGameActivity) {
            // Each swipe uses the same reversal rule as the buttons, comparing against
            // movedDirection and not against a direction that is still pending.
            override fun onSwipeTop() {
                if (movedDirection != "DOWN") direction = "UP"
            }
            override fun onSwipeBottom() {
                if (movedDirection != "UP") direction = "DOWN"
            }
            override fun onSwipeLeft() {
                if (movedDirection != "RIGHT") direction = "LEFT"
            }
            override fun onSwipeRight() {
                if (movedDirection != "LEFT") direction = "RIGHT"
            }
        })
    }

    /**
     * This can run again after a game over, so it resets the score, the snake, the direction and
     * the food before restarting the loop.
     */
    private fun startGame() {
        score = 0
        scoreText.text = "স্কোর: 0"
        gameOverText.visibility = View.GONE
        findViewById<View>(R.id.btnStart).visibility = View.GONE
        
        direction = "RIGHT"
        movedDirection = direction
        snake.clear()
        // Start with a small snake
        snake.add(Pair(5, 5))
        snake.add(Pair(4, 5))
        snake.add(Pair(3, 5))
        spawnFood()
        
        isPlaying = true
        // Any pending tick is removed first, for example the one posted just after gameOver, so
        // two loops never run at once.
        handler.removeCallbacks(gameRunnable)
        handler.post(gameRunnable)
    }

    /**
     * movedDirection is recorded before the move so that later input is checked against this step.
     */
    private fun moveSnake() {
        val head = snake[0]
        movedDirection = direction
        val newHead = when (direction) {
            "UP" -> Pair(head.first, head.second - 1)
            "DOWN" -> Pair(head.first, head.second + 1)
            "LEFT" -> Pair(head.first - 1, head.second)
            "RIGHT" -> Pair(head.first + 1, head.second)
            else -> head
        }

        // The head is always added, and the tail is kept only when food is eaten. For example,
        // (5,5),(4,5),(3,5) moving RIGHT with no food becomes (6,5),(5,5),(4,5).
        snake.add(0, newHead)

        // The food test runs before the wall test, but food always lies inside the board, so a
        // head that has left the board never matches it.
        if (newHead == food) {
            score += 10
            scoreText.text = "স্কোর: $score"
            // New food is placed after the grown snake is complete, so it cannot land on any
            // segment, including the kept tail.
            spawnFood()
            soundPool.play(soundEat, 1f, 1f, 0, 0, 1f)
        } else {
            snake.removeAt(snake.size - 1)
        }
    }

    private fun checkCollision() {
        val head = snake[0]
        // The board size is read from the view on every tick, so walls follow the columns and rows
        // the view currently reports.
        val boardWidth = snakeView.numCols
        val boardHeight = snakeView.numRows

        // Wall collision
        if (head.first < 0 || head.first >= boardWidth || head.second < 0 || head.second >= boardHeight) {
            gameOver()
            return
        }

        // Self collision (start from index 1 to avoid matching the newly added head)
        for (i in 1 until snake.size) {
            if (head == snake[i]) {
                gameOver()
                return
            }
        }
    }

    /**
     * Random cells are drawn until one is not on the snake.
     */
    private fun spawnFood() {
        val random = Random()
        val boardWidth = snakeView.numCols
        val boardHeight = snakeView.numRows

        // Ensure we don't get stuck if width/height is 0
        if (boardWidth <= 0 || boardHeight <= 0) return

        // Without the size guard above, nextInt would throw on a zero bound.
        var newFood: Pair<Int, Int>
        do {
            newFood = Pair(random.nextInt(boardWidth), random.nextInt(boardHeight))
        } while (snake.contains(newFood))
        food = newFood
    }

    /**
     * Clearing isPlaying ends the tick loop and also stops onResume from restarting it while the
     * start button is visible.
     */
    private fun gameOver() {
        isPlaying = false
        gameOverText.visibility = View.VISIBLE
        gameOverText.text = "খেলা শেষ!\nআপনার স্কোর: $score"
        
        // The best score is saved only when it is strictly beaten, so a tie leaves the stored
        // value unchanged.
        if (score > bestScore) {
            bestScore = score
            bestScoreText.text = "সেরা: $bestScore"
            // Save to SharedPreferences
            val prefs = getSharedPreferences("SnakeGame", MODE_PRIVATE)
            prefs.edit().putInt("best_score", bestScore).apply()
        }
        
        findViewById<View>(R.id.btnStart).visibility = View.VISIBLE
        Toast.makeText(this, "খেলা শেষ! স্কোর: $score", Toast.LENGTH_LONG).show()
        
        soundPool.play(soundGameOver, 1f, 1f, 0, 0, 1f)
    }

    override fun onPause() {
        super.onPause()
        // This stops the loop; onResume starts it again for a game still in progress.
        isPlaying = false
        // Pending ticks are removed so that no move happens while the activity is paused.
        handler.removeCallbacks(gameRunnable)
    }

    override fun onResume() {
        super.onResume()
        // The start button stays hidden only while a game is in progress.
        if (!isPlaying && findViewById<View>(R.id.btnStart).visibility != View.VISIBLE) {
            isPlaying = true
            handler.post(gameRunnable)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The SoundPool is released when the activity is destroyed, after which the loaded sounds
        // cannot be played.
        soundPool.release()
    }
}
