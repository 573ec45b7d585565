/*
 * Runs one online tic-tac-toe game stored in Firebase Realtime Database under tictactoe/<room
 * code>, for a player whose code and symbol arrive as intent extras. A tap marks the cell locally
 * and sends that mark and the handed-over turn in one updateChildren call. A single value listener
 * on the room then redraws all nine cells, sets the turn, shows or hides the waiting overlay and
 * runs the local win check. The board array, isMyTurn and gameOver are shared by the tap handler
 * and that listener. On destroy the listener is detached, and the X player deletes the room, which
 * the opponent's listener reads as a missing room.
 */
package com.cyranix.sarishabari.presentation.ui

import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowCompat
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.cyranix.sarishabari.R
import java.util.HashMap

class TicTacToeOnlineActivity : AppCompatActivity() {

    private lateinit var database: DatabaseReference
    private lateinit var roomCode: String
    private lateinit var mySymbol: String
    private var isMyTurn = false
    /**
     * Set once in onCreate; every database call below goes through it with a safe call.
     */
    private var roomRef: DatabaseReference? = null
    /**
     * Kept so onDestroy can detach the same listener it registered.
     */
    private var eventListener: ValueEventListener? = null

    private lateinit var buttons: List<Button>
    private lateinit var statusText: TextView
    private lateinit var tvRoomCode: TextView
    /**
     * Local copy of the cells in row-major order, index 0 top-left to 8 bottom-right, where null
     * means empty; each snapshot overwrites all nine entries.
     */
    private var board = Array<String?>(9) { null }
    /**
     * Once true it blocks taps and freezes the status text; nothing in this class sets it back to
     * false.
     */
    private var gameOver = false

    private lateinit var soundPool: SoundPool
    /**
     * Sample IDs returned by SoundPool.load in setupSounds and later passed to play.
     */
    private var soundMove = 0
    private var soundGameOver = 0

    private lateinit var waitingOverlay: View
    private lateinit var tvWaitingRoomCode: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tic_tac_toe_online)

        // A missing extra becomes an empty string.
        roomCode = intent.getStringExtra("room_code") ?: ""
        mySymbol = intent.getStringExtra("symbol") ?: ""
        // X moves first, matching the turn "X" that createRoom writes into a new room.
        isMyTurn = mySymbol == "X"

        // স্ট্যাটাস বারের রঙ ও হালকা আইকন সেট করা
        window.statusBarColor = getColor(R.color.primary_green)
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true

        database = FirebaseDatabase.getInstance().reference
        roomRef = database.child("tictactoe").child(roomCode)
        roomRef?.keepSynced(true) // লোকাল ক্যাশে ডেটা জমা রাখার জন্য

        setupToolbar()
        setupSounds()
        // initUI must run before listenToGame, because the listener's callback writes to buttons,
        // statusText and waitingOverlay, which are lateinit and would throw if still unset.
        initUI()
        listenToGame()
    }

    private fun setupSounds() {
        val attrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        soundPool = SoundPool.Builder().setMaxStreams(5).setAudioAttributes(attrs).build()
        soundMove = soundPool.load(this, R.raw.game_move, 1)
        soundGameOver = soundPool.load(this, R.raw.game_gameover, 1)
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun initUI() {
        statusText = findViewById(R.id.statusText)
        tvRoomCode = findViewById(R.id.tvRoomCode)
        waitingOverlay = findViewById(R.id.waitingOverlay)
        tvWaitingRoomCode = findViewById(R.id.tvWaitingRoomCode)

        tvRoomCode.text = "রুম কোড: $roomCode"
        tvWaitingRoomCode.text = "কোড: $roomCode"

        statusText.text = if (isMyTurn) "আপনার চাল ($mySymbol)" else "বিপক্ষের চাল..."

        // বোতাম btn0..btn8 নাম দিয়ে খুঁজে বের করা
        buttons = (0..8).map { i ->
            val resId = resources.getIdentifier("btn$i", "id", packageName)
            findViewById<Button>(resId).also { button ->
                button.setOnClickListener { onFieldClick(i) }
            }
        }
    }

    private fun onFieldClick(index: Int) {
        // Ignores taps on the opponent's turn, after the game has ended, or on a filled cell; with
        // board[4] = "O", tapping cell 4 does nothing.
        if (!isMyTurn || gameOver || board[index] != null) return

        // The mark appears before the server confirms it; the next snapshot rewrites the cell from
        // server data anyway.
        board[index] = mySymbol
        buttons[index].text = mySymbol
        buttons[index].setTextColor(getColor(if (mySymbol == "X") com.google.android.material.R.color.design_default_color_primary else com.google.android.material.R.color.design_default_color_error))

        // Clearing the turn here blocks a second tap while the write is still on its way to the
        // server.
        isMyTurn = false
        statusText.text = "বিপক্ষের চাল..."
        soundPool.play(soundMove, 1f, 1f, 0, 0, 1f)

        updateFirebaseMove(index)
    }

    private fun updateFirebaseMove(index: Int) {
        // The cell and the turn go out as one multi-path update, so the opponent never sees the
        // mark without the turn change; X tapping cell 4 sends board/4 = X and turn = O.
        val updates = HashMap<String, Any>().apply {
            put("board/$index", mySymbol)
            put("turn", if (mySymbol == "X") "O" else "X")
        }
        roomRef?.updateChildren(updates)
    }

    private fun listenToGame() {
        eventListener = roomRef?.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A room that vanishes while the game is still running is read as the opponent
                // leaving; after a finished game the screen stays open.
                if (!snapshot.exists()) {
                    if (!gameOver) {
                        Toast.makeText(this@TicTacToeOnlineActivity, "বিপক্ষ খেলোয়াড় গেম থেকে বের হয়ে গেছে!", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                    return
                }

                // An absent flag reads as false.
                val p2Joined = snapshot.child("p2Joined").getValue(Boolean::class.java) ?: false
                // Only the creator, X, waits for a second player; for O the overlay is always
                // hidden.
                if (mySymbol == "X" && !p2Joined) {
                    waitingOverlay.visibility = View.VISIBLE
                } else {
                    waitingOverlay.visibility = View.GONE
                }

                val boardSnap = snapshot.child("board")
                // All nine cells are rebuilt from the snapshot, so a missing child clears the cell
                // to null and empty text; the colour is set only for filled cells.
                for (i in 0..8) {
                    val value = boardSnap.child(i.toString()).getValue(String::class.java)
                    board[i] = value
                    buttons[i].text = value ?: ""
                    if (value != null) {
                        buttons[i].setTextColor(getColor(if (value == "X") com.google.android.material.R.color.design_default_color_primary else com.google.android.material.R.color.design_default_color_error))
                    }
                }

                val currentTurn = snapshot.child("turn").getValue(String::class.java)
                // The opponent's move hands the turn back: play its sound (one's own tap already did).
                if (currentTurn == mySymbol && !isMyTurn && !gameOver) {
                    soundPool.play(soundMove, 1f, 1f, 0, 0, 1f)
                }
                // Any turn value other than this player's symbol, null included, means waiting.
                isMyTurn = currentTurn == mySymbol

                // The win check runs after the board was refreshed from this snapshot, so it
                // judges server state.
                checkWinnerLocally()

                // Once the game is over, the result text written by checkWinnerLocally is left in
                // place.
                if (!gameOver) {
                    if (mySymbol == "X" && !p2Joined) {
                        statusText.text = "বিপক্ষের জন্য অপেক্ষা করছি..."
                    } else {
                        statusText.text = if (isMyTurn) "আপনার চাল ($mySymbol)" else "বিপক্ষের চাল..."
                    }
                }
            }

            // Only a message is shown; the activity stays open.
            override fun onCancelled(error: DatabaseError) {
                Toast.makeText(this@TicTacToeOnlineActivity, "কানেকশন লস্ট!", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun checkWinnerLocally() {
        // The three rows, three columns and two diagonals, as index triples into the row-major
        // board.
        val wins = arrayOf(intArrayOf(0,1,2), intArrayOf(3,4,5), intArrayOf(6,7,8), intArrayOf(0,3,6), intArrayOf(1,4,7), intArrayOf(2,5,8), intArrayOf(0,4,8), intArrayOf(2,4,6))
        for (w in wins) {
            // The null check keeps three empty cells from counting as a line; X in cells 2, 4 and
            // 6 matches the last triple.
            if (board[w[0]] != null && board[w[0]] == board[w[1]] && board[w[0]] == board[w[2]]) {
                gameOver = true
                // Comparing the winning mark with this player's symbol picks the win or loss
                // message.
                statusText.text = if (board[w[0]] == mySymbol) "আপনি জিতেছেন! 🎉" else "বিপক্ষ জিতেছে! 😢"
                soundPool.play(soundGameOver, 1f, 1f, 0, 0, 1f)
                return
            }
        }
        // Reached only when no line matched, so a full board that holds a winning line is reported
        // as a win, not a draw.
        if (board.all { it != null }) {
            gameOver = true
            statusText.text = "ড্র হয়েছে! 🤝"
            soundPool.play(soundGameOver, 1f, 1f, 0, 0, 1f)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The listener is removed before the room is deleted, so this activity doesn't receive its
        // own deletion as a missing-room snapshot.
        eventListener?.let { roomRef?.removeEventListener(it) }
        // The room stays synced only while this activity runs.
        roomRef?.keepSynced(false)
        // Only the creator deletes the room; the opponent's listener then finds no room and closes
        // that screen if its game is still running.
        if (mySymbol == "X") roomRef?.removeValue()
        soundPool.release()
    }
}
