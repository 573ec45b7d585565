/*
 * Runs a 4x4 sliding-tile puzzle in which the tiles array holds the number shown in each cell,
 * with 0 for the empty cell, whose index is kept in emptyPos. Each new game zeroes the counters,
 * shuffles the numbers into a solvable layout, draws them onto sixteen buttons built once, and
 * restarts a once-a-second timer on the main-thread handler. A tap moves a tile only when it
 * borders the empty cell, then counts the move, redraws and checks for the solved order, which
 * stops the timer. initGrid must run before any rendering, since rendering writes into the buttons
 * it creates.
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
import android.widget.GridLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowCompat
import com.cyranix.sarishabari.R
import java.util.Collections

class Puzzle15Activity : AppCompatActivity() {

    private lateinit var puzzleGrid: GridLayout
    private lateinit var tvMoves: TextView
    private lateinit var tvTimer: TextView
    
    private val timerHandler = Handler(Looper.getMainLooper())
    private var seconds = 0
    private var moves = 0
    /**
     * Gates taps and timer ticks; it is cleared only on a win and set again by startNewGame.
     */
    private var isPlaying = false

    /**
     * Cell i is buttons[i] and tiles[i], read row by row, so index 13 is row 3, column 1.
     */
    private val buttons = arrayOfNulls<Button>(16)
    private val tiles = IntArray(16)
    private var emptyPos = 15 // 0-based index of the empty (bottom-right)
    
    private lateinit var soundPool: SoundPool
    private var soundClick: Int = 0
    private var soundWin: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_puzzle15)

        window.statusBarColor = Color.parseColor("#FF9800")
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        puzzleGrid = findViewById(R.id.puzzleGrid)
        tvMoves = findViewById(R.id.tvMoves)
        tvTimer = findViewById(R.id.tvTimer)

        setupSounds()

        initGrid()
        startNewGame()

        findViewById<Button>(R.id.btnReset).setOnClickListener { startNewGame() }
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
        
        // load returns sample IDs that play() uses later; loading is asynchronous, so a play
        // issued before it finishes is silent.
        soundClick = soundPool.load(this, R.raw.game_move, 1)
        soundWin = soundPool.load(this, R.raw.snake_eat, 1)
    }

    private fun initGrid() {
        val displayMetrics = resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        // Splits the screen width less 100 px into four columns: on a 1080 px wide screen each
        // button is 245 px square, plus 4 px of margin on each side.
        val btnSize = (screenWidth - 100) / 4

        for (i in 0 until 16) {
            val button = Button(this)
            val params = GridLayout.LayoutParams()
            params.width = btnSize
            params.height = btnSize
            params.setMargins(4, 4, 4, 4)
            button.layoutParams = params
            button.textSize = 24f
            button.setTextColor(Color.WHITE)
            button.setBackgroundResource(android.R.drawable.btn_default)
            button.background.setTint(Color.parseColor("#FFB74D"))
            
            // Each listener captures its own index i, so a button always reports the same cell
            // while the number it shows changes.
            button.setOnClickListener { onTileClick(i) }
            buttons[i] = button
            puzzleGrid.addView(button)
        }
    }

    private fun startNewGame() {
        moves = 0
        seconds = 0
        updateUI()
        
        shuffleTiles()
        isPlaying = true
        startTimer()
    }

    private fun shuffleTiles() {
        val list = (1..15).toMutableList()
        Collections.shuffle(list)
        
        for (i in 0 until 15) {
            tiles[i] = list[i]
        }
        // The empty cell always starts bottom-right, which the parity rule in isSolvable relies
        // on.
        tiles[15] = 0
        emptyPos = 15

        // Ensure solvability
        if (!isSolvable()) {
            // Swapping two neighbouring numbered tiles changes the inversion count by exactly one,
            // flipping its parity and turning an unsolvable layout into a solvable one.
            val tmp = tiles[0]
            tiles[0] = tiles[1]
            tiles[1] = tmp
        }
        
        renderTiles()
    }

    private fun isSolvable(): Boolean {
        var inversions = 0
        // Counts pairs, in row order, where a larger number comes before a smaller one, skipping
        // 0; scanning fifteen cells covers every number because the empty cell is at index 15
        // whenever this runs.
        for (i in 0 until 15) {
            for (j in i + 1 until 15) {
                if (tiles[i] > tiles[j] && tiles[i] != 0 && tiles[j] != 0) {
                    inversions++
                }
            }
        }
        // Rows are counted from the bottom starting at 1: emptyPos 15 is in row 3, giving 4 - 3 =
        // 1, an odd row, so the layout is solvable only with an even inversion count.
        val emptyRowFromBottom = 4 - (emptyPos / 4)
        return if (emptyRowFromBottom % 2 == 0) inversions % 2 != 0 else inversions % 2 == 0
    }

    private fun renderTiles() {
        for (i in 0 until 16) {
            // Hiding the button rather than removing it keeps the grid's shape and leaves the
            // empty cell untappable.
            if (tiles[i] == 0) {
                buttons[i]?.text = ""
                buttons[i]?.visibility = View.INVISIBLE
            } else {
                buttons[i]?.text = tiles[i].toString()
                buttons[i]?.visibility = View.VISIBLE
            }
        }
    }

    private fun onTileClick(position: Int) {
        if (!isPlaying) return

        if (isAdjacent(position, emptyPos)) {
            soundPool.play(soundClick, 1f, 1f, 0, 0, 1f)
            // The tapped tile and the empty cell swap places, so emptyPos must follow to the
            // tapped index.
            tiles[emptyPos] = tiles[position]
            tiles[position] = 0
            emptyPos = position
            moves++
            updateUI()
            renderTiles()
            checkWin()
        }
    }

    private fun isAdjacent(p1: Int, p2: Int): Boolean {
        val r1 = p1 / 4
        val c1 = p1 % 4
        val r2 = p2 / 4
        val c2 = p2 % 4
        // Compares rows and columns rather than index distance, so cells 3 and 4, one apart but on
        // different rows, are not adjacent.
        return (Math.abs(r1 - r2) == 1 && c1 == c2) || (Math.abs(c1 - c2) == 1 && r1 == r2)
    }

    private fun checkWin() {
        // If cells 0 to 14 hold 1 to 15 in order, the 0 must be in cell 15, so it needs no check.
        for (i in 0 until 15) {
            if (tiles[i] != i + 1) return
        }
        isPlaying = false
        timerHandler.removeCallbacksAndMessages(null)
        soundPool.play(soundWin, 1f, 1f, 0, 0, 1f)
        Toast.makeText(this, "অসাধারণ! আপনি জিতেছেন। চাল: $moves", Toast.LENGTH_LONG).show()
    }

    private fun updateUI() {
        tvMoves.text = "চাল: $moves"
    }

    private fun startTimer() {
        // Clears any chain left from an earlier game, so Reset never leaves two timers running.
        timerHandler.removeCallbacksAndMessages(null)
        val runnable = object : Runnable {
            override fun run() {
                // Each run reschedules itself one second later only while playing; once isPlaying
                // is false the chain ends by itself.
                if (isPlaying) {
                    seconds++
                    val mins = seconds / 60
                    val secs = seconds % 60
                    // For example, 125 seconds shows as 02:05.
                    tvTimer.text = String.format("সম\u09df: %02d:%02d", mins, secs)
                    timerHandler.postDelayed(this, 1000)
                }
            }
        }
        timerHandler.post(runnable)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the timer from posting to this Activity's views after it is destroyed.
        timerHandler.removeCallbacksAndMessages(null)
        soundPool.release()
    }
}
