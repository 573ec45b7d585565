/*
 * Reads the starting puzzle from SudokuActivity's 81-cell grid, solves a copy with a backtracking
 * search, then enters that solution through the number pad. The first blank gets a conflicting
 * digit and then the right one, to check the red marking appears and clears. The remaining blanks
 * are filled in order, and the solved toast must not show until the last entry.
 */
package com.cyranix.sarishabari.presentation.ui

import android.graphics.Color
import android.os.Looper
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.cyranix.sarishabari.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SudokuTest {
    @Test
    fun puzzleIsSolvableAndChecksEntries() {
        val activity = Robolectric.buildActivity(SudokuActivity::class.java).setup().get()
        val grid = activity.findViewById<GridLayout>(R.id.sudokuGrid)
        val cell = { i: Int -> grid.getChildAt(i) as TextView }
        // Digits 1 to 5 sit in the first pad row at children 0 to 4, and 6 to 9 in the second at
        // children 0 to 3; for example, 7 presses child 1 of numberPadRow2.
        val press = { n: Int ->
            val row = activity.findViewById<LinearLayout>(if (n <= 5) R.id.numberPadRow1 else R.id.numberPadRow2)
            row.getChildAt(if (n <= 5) n - 1 else n - 6).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Blank cells have no number, so toIntOrNull gives null and they read as 0.
        val g = IntArray(81) { cell(it).text.toString().toIntOrNull() ?: 0 }
        val blanks = (0 until 81).filter { g[it] == 0 }
        val first = blanks[0]
        // A given number of the same row or column is wrong in the first blank; the right one stays.
        val clash = (0 until 9).flatMap { listOf(g[first / 9 * 9 + it], g[it * 9 + first % 9]) }.first { it != 0 }
        // solve fills g in place, so from here on g[first] holds the correct digit, while clash
        // was chosen from the givens before.
        assertTrue(solve(g))
        cell(first).performClick()
        press(clash)
        assertEquals(Color.RED, cell(first).currentTextColor)
        press(g[first])
        assertEquals(g[first].toString(), cell(first).text.toString())
        assertNotEquals(Color.RED, cell(first).currentTextColor)

        // No toast may appear before the final blank is filled.
        blanks.drop(1).forEach { i ->
            assertNull(ShadowToast.getTextOfLatestToast())
            cell(i).performClick()
            press(g[i])
        }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("সমাধান"))
    }

    /**
     * Fills the first 0 with each digit from 1 to 9 that is not already in its row, column or 3x3
     * box, recursing on each; a dead end resets the cell to 0 so the caller sees it unchanged.
     */
    private fun solve(g: IntArray): Boolean {
        val p = g.indexOf(0)
        if (p < 0) return true
        for (n in 1..9) {
            // Box cell k for p = 40 (row 4, column 4): row 40/27*3 + k/3 = 3..5 and column 4/3*3 +
            // k%3 = 3..5, the centre box.
            if ((0 until 9).none { k -> g[p / 9 * 9 + k] == n || g[k * 9 + p % 9] == n || g[(p / 27 * 3 + k / 3) * 9 + p % 9 / 3 * 3 + k % 3] == n }) {
                g[p] = n
                if (solve(g)) return true
            }
        }
        g[p] = 0
        return false
    }
}
