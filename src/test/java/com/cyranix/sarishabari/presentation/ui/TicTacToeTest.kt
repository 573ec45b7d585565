/*
 * Exercises the tic-tac-toe menu, the local two-player and AI games, and the online room flow
 * under Robolectric, with the database emptied before each test. tap clicks cells by the resource
 * names btn0 to btn8, resolved at run time, and drains the looper after each click, so AI replies
 * and database updates land before the next tap. setup drives the online setup screen with a room
 * code and returns the screen together with whatever it started, where null means the code was
 * refused. online opens a game screen from that intent, and two such screens play one room through
 * the shared database.
 */
package com.cyranix.sarishabari.presentation.ui

import android.app.Activity
import android.content.Intent
import android.media.SoundPool
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.cyranix.sarishabari.R
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class TicTacToeTest {

    @Before
    fun clearDatabase() {
        FirebaseDatabase.getInstance().reference.removeValue()
        // Draining the looper lets any work the removal posted to the main thread finish before
        // the test starts.
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun Activity.tap(vararg cells: Int) = cells.forEach {
        // Cells are looked up by name, so tap(4) clicks the view whose id is btn4.
        findViewById<View>(resources.getIdentifier("btn$it", "id", packageName)).performClick()
        idle()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun game(mode: String) = Robolectric.buildActivity(TicTacToeActivity::class.java,
        Intent().putExtra(TicTacToeActivity.EXTRA_MODE, mode)).setup().get()

    @Test
    fun menuStartsEachMode() {
        val menu = Robolectric.buildActivity(TicTacToeMenuActivity::class.java).setup().get()
        for ((id, mode) in listOf(R.id.btnAI to TicTacToeActivity.MODE_AI, R.id.btnFriend to TicTacToeActivity.MODE_FRIEND)) {
            menu.findViewById<View>(id).performClick()
            val started = shadowOf(menu).nextStartedActivity
            assertEquals(TicTacToeActivity::class.java.name, started.component?.className)
            assertEquals(mode, started.getStringExtra(TicTacToeActivity.EXTRA_MODE))
        }
        menu.findViewById<View>(R.id.btnOnline).performClick()
        assertEquals(TicTacToeOnlineSetupActivity::class.java.name, shadowOf(menu).nextStartedActivity.component?.className)
    }

    @Test
    fun friendGameCountsWinAndDraw() {
        val game = game(TicTacToeActivity.MODE_FRIEND)
        // X takes 0, 1 and 2 while O takes 3 and 4, so X completes the top row on the fifth tap.
        game.tap(0, 3, 1, 4, 2)
        assertTrue(game.text(R.id.statusText).contains("X"))
        game.tap(5) // ignored after the win
        assertEquals("", game.text(R.id.btn5))
        assertEquals("1" to "0", game.text(R.id.tvPlayer1Score) to game.text(R.id.tvPlayer2Score))

        game.findViewById<View>(R.id.resetButton).performClick()
        // X ends with 0, 2, 3, 7 and 8, O with 1, 4, 5 and 6, and neither holds a line, so the
        // board fills as a draw and the 1 to 0 score from before the reset stays.
        game.tap(0, 1, 2, 4, 3, 5, 7, 6, 8)
        assertTrue(game.text(R.id.statusText).contains("ড্র"))
        assertEquals("1" to "0", game.text(R.id.tvPlayer1Score) to game.text(R.id.tvPlayer2Score))
    }

    @Test
    fun aiTakesCentreBlocksAndWins() {
        val game = game(TicTacToeActivity.MODE_AI)
        // X opens in the corner and the AI answers in the centre.
        game.tap(0)
        assertEquals("O", game.text(R.id.btn4))
        // X now threatens 0-1-2, and O blocks at 2.
        game.tap(1)
        assertEquals("O", game.text(R.id.btn2))
        // X threatens 0-3-6, but O completes 2-4-6 first.
        game.tap(3)
        assertEquals("O", game.text(R.id.btn6))
        // The AI's win counts for player 2.
        assertEquals("0" to "1", game.text(R.id.tvPlayer1Score) to game.text(R.id.tvPlayer2Score))
    }

    private fun setup(code: String, create: Boolean): Pair<Activity, Intent?> {
        val setup = Robolectric.buildActivity(TicTacToeOnlineSetupActivity::class.java).setup().get()
        setup.findViewById<EditText>(R.id.etRoomCode).setText(code)
        setup.findViewById<View>(if (create) R.id.btnCreateRoom else R.id.btnJoinRoom).performClick()
        idle()
        return setup to shadowOf(setup).nextStartedActivity
    }

    private fun online(intent: Intent) = Robolectric.buildActivity(TicTacToeOnlineActivity::class.java, intent).setup().get()

    @Test
    fun onlineRoomIsSharedBetweenTwoPlayers() {
        // A two-character code is refused, with a toast that contains the Bengali digit three.
        assertNull(setup("ab", true).second)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("৩"))
        // The creator's screen shows the waiting overlay until a second player joins.
        val x = online(setup("room1", true).second!!)
        idle()
        assertEquals(View.VISIBLE, x.findViewById<View>(R.id.waitingOverlay).visibility)

        assertNull(setup("nope", false).second)
        assertEquals("ভুল রুম কোড!", ShadowToast.getTextOfLatestToast())
        val oIntent = setup("room1", false).second!!
        // The joining player is sent in as O.
        assertEquals("O", oIntent.getStringExtra("symbol"))
        // A third player joining the same room is refused.
        assertNull(setup("room1", false).second)
        assertEquals("এই রুমটি ইতিমধ্যে পূর্ণ!", ShadowToast.getTextOfLatestToast())
        // A code in use makes no new room over the running game, nor does one a database key can't hold.
        assertNull(setup("room1", true).second)
        assertEquals("এই কোডের রুম ইতিমধ্যে আছে!", ShadowToast.getTextOfLatestToast())
        assertNull(setup("ro.om", true).second)
        assertEquals("ভুল রুম কোড!", ShadowToast.getTextOfLatestToast())

        val o = online(oIntent)
        idle()
        // O joining reaches X's screen through the database and hides its overlay.
        assertEquals(View.GONE, x.findViewById<View>(R.id.waitingOverlay).visibility)
        // soundPool is read by reflection, so this breaks if that private field is renamed or
        // changes type.
        val oSounds = shadowOf(ReflectionHelpers.getField<SoundPool>(o, "soundPool"))
        assertFalse(oSounds.wasResourcePlayed(R.raw.game_move))
        o.tap(0) // not O's turn
        assertEquals("", o.text(R.id.btn0))

        // X's move reaches O's board through the shared room.
        x.tap(0)
        assertEquals("X", o.text(R.id.btn0))
        // The move sound plays when the turn comes back to O.
        assertTrue(oSounds.wasResourcePlayed(R.raw.game_move))
        // X ends with 0, 1 and 2 against O's 3 and 4, so X wins, and each side sees its own result
        // text.
        o.tap(3); x.tap(1); o.tap(4); x.tap(2)
        assertEquals("O", x.text(R.id.btn4))
        assertEquals("আপনি জিতেছেন! 🎉", x.text(R.id.statusText))
        assertEquals("বিপক্ষ জিতেছে! 😢", o.text(R.id.statusText))
    }
}
