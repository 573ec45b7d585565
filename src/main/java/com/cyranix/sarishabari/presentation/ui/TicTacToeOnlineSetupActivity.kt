/*
 * Lets a player create a tic-tac-toe room under a typed code or join one, then starts
 * TicTacToeOnlineActivity with the code and a symbol as the extras "room_code" and "symbol". Both
 * buttons read the same trimmed field and check it before a one-time read of tictactoe/<code>
 * decides what happens. Creating needs the code to be free, writes the starting room and enters as
 * X only once that write succeeds. Joining needs an existing room whose p2Joined isn't true, marks
 * it true and enters as O.
 */
package com.cyranix.sarishabari.presentation.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowCompat
import com.google.firebase.database.FirebaseDatabase
import com.cyranix.sarishabari.R

class TicTacToeOnlineSetupActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tic_tac_toe_online_setup)

        window.statusBarColor = Color.parseColor("#7B1FA2")
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        val etRoomCode = findViewById<EditText>(R.id.etRoomCode)

        findViewById<View>(R.id.btnCreateRoom).setOnClickListener {
            val code = etRoomCode.text.toString().trim()
            // Creating needs at least three characters, while joining below only needs a non-empty
            // code.
            if (code.length < 3) {
                Toast.makeText(this, "অন্তত ৩ অক্ষরের কোড দিন", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The code becomes a database key, which may not hold . # $ [ ] or /.
            if (code.any { it in ".#\$[]/" }) {
                Toast.makeText(this, "ভুল রুম কোড!", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            createRoom(code)
        }

        findViewById<View>(R.id.btnJoinRoom).setOnClickListener {
            val code = etRoomCode.text.toString().trim()
            if (code.isEmpty()) {
                Toast.makeText(this, "রুম কোড দিন", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (code.any { it in ".#\$[]/" }) {
                Toast.makeText(this, "ভুল রুম কোড!", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            joinRoom(code)
        }
    }

    private fun createRoom(code: String) {
        val database = FirebaseDatabase.getInstance().reference
        val roomRef = database.child("tictactoe").child(code)

        // Starting state read by the game screen: turn X lets the creator move first, p2Joined
        // false keeps the creator's waiting overlay up, and the empty board makes every cell read
        // as null.
        val roomData = hashMapOf(
            "turn" to "X",
            "p2Joined" to false,
            "board" to ""
        )

        // A code already in use is refused, so a running game is never overwritten. The creator
        // enters the game only after the room write succeeds.
        roomRef.get().addOnSuccessListener { snapshot ->
            if (snapshot.exists()) {
                Toast.makeText(this, "এই কোডের রুম ইতিমধ্যে আছে!", Toast.LENGTH_SHORT).show()
                return@addOnSuccessListener
            }
            // setValue replaces the whole node at this path.
            roomRef.setValue(roomData).addOnSuccessListener {
                val intent = Intent(this, TicTacToeOnlineActivity::class.java).apply {
                    putExtra("room_code", code)
                    putExtra("symbol", "X")
                }
                // This screen isn't finished, so closing the game returns here.
                startActivity(intent)
            }.addOnFailureListener {
                Toast.makeText(this, "সার্ভার এরর!", Toast.LENGTH_SHORT).show()
            }
        }.addOnFailureListener {
            Toast.makeText(this, "সার্ভার এরর!", Toast.LENGTH_SHORT).show()
        }
    }

    private fun joinRoom(code: String) {
        val database = FirebaseDatabase.getInstance().reference
        val roomRef = database.child("tictactoe").child(code)

        // A one-time read, not a listener, so the room's state at this moment decides.
        roomRef.get().addOnSuccessListener { snapshot ->
            if (!snapshot.exists()) {
                Toast.makeText(this, "ভুল রুম কোড!", Toast.LENGTH_SHORT).show()
                return@addOnSuccessListener
            }

            // A missing flag is treated as false, so the room counts as open.
            val p2Joined = snapshot.child("p2Joined").getValue(Boolean::class.java) ?: false
            if (p2Joined) {
                Toast.makeText(this, "এই রুমটি ইতিমধ্যে পূর্ণ!", Toast.LENGTH_SHORT).show()
            } else {
                // The flag write isn't awaited; the game screen starts at once, and the creator's
                // listener hides its waiting overlay when the flag arrives.
                roomRef.child("p2Joined").setValue(true)
                val intent = Intent(this, TicTacToeOnlineActivity::class.java).apply {
                    putExtra("room_code", code)
                    putExtra("symbol", "O")
                }
                startActivity(intent)
            }
        }.addOnFailureListener {
            Toast.makeText(this, "সার্ভার এরর!", Toast.LENGTH_SHORT).show()
        }
    }
}
