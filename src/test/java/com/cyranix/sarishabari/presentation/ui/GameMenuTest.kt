/*
 * Taps each of the eleven cards on the game menu in turn and checks that the activity the tap
 * started is the matching game screen, read from the intent Robolectric recorded.
 */
package com.cyranix.sarishabari.presentation.ui

import android.view.View
import com.cyranix.sarishabari.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameMenuTest {
    @Test
    fun eachCardStartsItsGame() {
        val activity = Robolectric.buildActivity(GameMenuActivity::class.java).setup().get()
        mapOf(
            R.id.cardTicTacToe to TicTacToeMenuActivity::class.java, R.id.cardSudoku to SudokuActivity::class.java,
            R.id.cardMemory to MemoryGameActivity::class.java, R.id.cardSnake to SnakeGameActivity::class.java,
            R.id.card2048 to Game2048Activity::class.java, R.id.cardFlappy to FlappyBirdActivity::class.java,
            R.id.cardPuzzle15 to Puzzle15Activity::class.java, R.id.cardBrickBreaker to BrickBreakerActivity::class.java,
            R.id.cardBlockBlast to BlockBlastActivity::class.java, R.id.cardWaterPuzzle to WaterPuzzleActivity::class.java,
            R.id.cardBubble to BubbleShooterActivity::class.java
        ).forEach { (id, game) ->
            activity.findViewById<View>(id).performClick()
            // nextStartedActivity removes the intent it returns, so each pass sees only the
            // current card's launch. A card that starts nothing fails the test.
            assertEquals(game.name, shadowOf(activity).nextStartedActivity.component?.className)
        }
    }
}
