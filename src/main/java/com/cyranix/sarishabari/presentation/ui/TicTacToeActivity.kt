/*
 * Plays tic-tac-toe on nine buttons, indexed 0 to 8 row by row. onCellClick places the current
 * player's mark through makeMove. makeMove checks the eight LINES for a win, then checks for a
 * full board, and otherwise passes the turn. In AI mode, a second makeMove plays O at the cell
 * aiMove picks. Scores survive resetBoard, which only clears the board and gives X the first move
 * again. SoundPool clips play on each move and at the end of each game, and the pool is released
 * in onDestroy.
 */
package com.cyranix.sarishabari.presentation.ui

import android.graphics.Color
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowCompat
import com.cyranix.sarishabari.R

/**
 * Local tic-tac-toe: player 1 is X, player 2 is O, played by a friend or by the AI.
 */
class TicTacToeActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_MODE = "mode"
        const val MODE_AI = "ai"
        const val MODE_FRIEND = "friend"
        /**
         * The eight winning index triples: three rows, three columns and the two diagonals of the
         * row-major 3x3 board.
         */
        private val LINES = arrayOf(intArrayOf(0,1,2), intArrayOf(3,4,5), intArrayOf(6,7,8), intArrayOf(0,3,6), intArrayOf(1,4,7), intArrayOf(2,5,8), intArrayOf(0,4,8), intArrayOf(2,4,6))
    }

    private lateinit var buttons: List<Button>
    private lateinit var statusText: TextView
    private lateinit var tvPlayer1Score: TextView
    private lateinit var tvPlayer2Score: TextView
    private lateinit var player1Card: View
    private lateinit var player2Card: View

    private var isAiMode = false
    /**
     * null marks an empty cell; otherwise the cell holds "X" or "O".
     */
    private val board = Array<String?>(9) { null }
    private var currentPlayer = "X"
    private var gameOver = false
    private var scoreX = 0
    private var scoreO = 0

    private lateinit var soundPool: SoundPool
    private var soundMove = 0
    private var soundGameOver = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tic_tac_toe)

        // A missing mode or any value other than MODE_AI, including MODE_FRIEND, gives two-player
        // play.
        isAiMode = intent.getStringExtra(EXTRA_MODE) == MODE_AI

        window.statusBarColor = Color.parseColor("#7B1FA2")
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        val attrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        // load returns each sound id at once while decoding continues in the background, so a play
        // call made before loading finishes may stay silent.
        soundPool = SoundPool.Builder().setMaxStreams(5).setAudioAttributes(attrs).build()
        soundMove = soundPool.load(this, R.raw.game_move, 1)
        soundGameOver = soundPool.load(this, R.raw.game_gameover, 1)

        statusText = findViewById(R.id.statusText)
        tvPlayer1Score = findViewById(R.id.tvPlayer1Score)
        tvPlayer2Score = findViewById(R.id.tvPlayer2Score)
        player1Card = findViewById(R.id.player1Card)
        player2Card = findViewById(R.id.player2Card)

        // The layout must define ids btn0 to btn8, so list position i matches board index i.
        buttons = (0..8).map { i ->
            val resId = resources.getIdentifier("btn$i", "id", packageName)
            findViewById<Button>(resId).also { it.setOnClickListener { onCellClick(i) } }
        }
        findViewById<View>(R.id.resetButton).setOnClickListener { resetBoard() }

        resetBoard()
    }

    private fun onCellClick(index: Int) {
        // Taps after the game has ended, or on a cell that is already taken, do nothing.
        if (gameOver || board[index] != null) return
        makeMove(index)
        // In AI mode, O answers at once.
        if (isAiMode && !gameOver) makeMove(aiMove())
    }

    private fun makeMove(index: Int) {
        board[index] = currentPlayer
        buttons[index].text = currentPlayer
        buttons[index].setTextColor(Color.parseColor(if (currentPlayer == "X") "#1976D2" else "#D32F2F"))
        soundPool.play(soundMove, 1f, 1f, 0, 0, 1f)

        // The win check runs before the turn passes, so currentPlayer still names the winner for
        // the score and the message.
        if (LINES.any { l -> l.all { board[it] == currentPlayer } }) {
            gameOver = true
            if (currentPlayer == "X") scoreX++ else scoreO++
            statusText.text = "$currentPlayer জিতেছে! 🎉"
        } else if (board.all { it != null }) {
            // This branch is reached only when no line was completed, so a last move that fills
            // the board and also completes a line counts as a win.
            gameOver = true
            statusText.text = "ড্র হয়েছে! 🤝"
        } else {
            currentPlayer = if (currentPlayer == "X") "O" else "X"
        }
        if (gameOver) soundPool.play(soundGameOver, 1f, 1f, 0, 0, 1f)
        updateUI()
    }

    /** Win if O can, else block X, else take the centre, else any free cell. */
    private fun aiMove(): Int =
        findLineEnd("O") ?: findLineEnd("X") ?: (if (board[4] == null) 4 else null)
            ?: board.indices.filter { board[it] == null }.random()

    // The free cell that completes a line holding two of the symbol, if any.
    private fun findLineEnd(symbol: String): Int? {
        // LINES are scanned in order and the first match wins, so rows come before columns and
        // diagonals when several lines qualify.
        for (l in LINES) {
            val cells = l.map { board[it] }
            if (cells.count { it == symbol } == 2 && cells.contains(null)) return l[cells.indexOf(null)]
        }
        return null
    }

    private fun resetBoard() {
        // Scores are left untouched, so they add up across rounds.
        board.fill(null)
        buttons.forEach { it.text = "" }
        currentPlayer = "X"
        gameOver = false
        updateUI()
    }

    private fun updateUI() {
        tvPlayer1Score.text = scoreX.toString()
        tvPlayer2Score.text = scoreO.toString()
        // The card of the player to move stays bright.
        player1Card.alpha = if (currentPlayer == "X") 1f else 0.5f
        player2Card.alpha = if (currentPlayer == "O") 1f else 0.5f
        // After a win or a draw, the result message stays on screen in place of the turn prompt.
        if (!gameOver) statusText.text = "$currentPlayer এর চাল"
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releasing the pool frees its loaded clips.
        soundPool.release()
    }
}
