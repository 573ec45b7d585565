/*
 * Runs a 9x9 Sudoku. newGame fills the whole board by randomized backtracking, blanks 45 random
 * cells and marks the remaining numbers as fixed givens. Tapping a cell that is not fixed selects
 * it, and the number pad writes into the selected cell. After each change, render repaints every
 * cell from board, fixed and selected. conflicts is the one rule check shared by generation,
 * colouring and the win test. initGrid must run before newGame, because render reads cells.
 */
package com.cyranix.sarishabari.presentation.ui

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowCompat
import com.cyranix.sarishabari.R

/**
 * 9x9 Sudoku. The board is a row-major array of 81 cells, and 0 marks a blank.
 */
class SudokuActivity : AppCompatActivity() {

    private lateinit var sudokuGrid: GridLayout
    /**
     * Holds one view per board index, filled by initGrid; render skips any slot that is still
     * null.
     */
    private val cells = arrayOfNulls<TextView>(81)
    private val board = IntArray(81)
    private val fixed = BooleanArray(81)
    /**
     * The index of the chosen cell, or -1 when no cell is chosen. Only cells that are not fixed
     * can become selected.
     */
    private var selected = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sudoku)

        window.statusBarColor = Color.parseColor("#3949AB")
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        sudokuGrid = findViewById(R.id.sudokuGrid)
        initGrid()
        initNumberPad()
        newGame()
    }

    private fun initGrid() {
        // Each cell gets an equal share of the width left after 60 px. For example, 1080 px gives
        // 1020 / 9, which is 113 px per cell.
        val cellSize = (resources.displayMetrics.widthPixels - 60) / 9
        for (i in 0 until 81) {
            val cell = TextView(this)
            val params = GridLayout.LayoutParams()
            params.width = cellSize
            params.height = cellSize
            // Wider gaps before each 3x3 box.
            params.setMargins(if (i % 9 % 3 == 0) 4 else 1, if (i / 9 % 3 == 0) 4 else 1, 1, 1)
            cell.layoutParams = params
            cell.gravity = Gravity.CENTER
            cell.textSize = 20f
            // Taps on given cells are ignored, so givens can never be selected or overwritten.
            cell.setOnClickListener { if (!fixed[i]) { selected = i; render() } }
            cells[i] = cell
            sudokuGrid.addView(cell)
        }
    }

    private fun initNumberPad() {
        val rows = listOf<LinearLayout>(findViewById(R.id.numberPadRow1), findViewById(R.id.numberPadRow2))
        for (n in 1..9) {
            val button = Button(this)
            button.text = n.toString()
            // Zero width with weight 1 splits each row equally among its buttons.
            button.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            button.setOnClickListener { onNumber(n) }
            // 1 to 5 in the first row, 6 to 9 in the second.
            rows[if (n <= 5) 0 else 1].addView(button)
        }
    }

    private fun newGame() {
        // The board is cleared first because conflicts reads the whole board, and numbers left
        // from the previous game would block the fill.
        board.fill(0)
        fillBoard(0)
        // A full valid grid with 45 cells blanked is always solvable.
        (0 until 81).shuffled().take(45).forEach { board[it] = 0 }
        // fixed is set after the blanking step, so exactly the 36 numbers that remain become
        // givens.
        for (i in 0 until 81) fixed[i] = board[i] != 0
        selected = -1
        render()
    }

    // Backtracking over the cells in order, trying the numbers in random order.
    private fun fillBoard(pos: Int): Boolean {
        // Reaching index 81 means every cell holds a number.
        if (pos == 81) return true
        for (n in (1..9).shuffled()) {
            // Cells after pos are still 0 from the clear, so only numbers already placed can cause
            // a conflict.
            if (!conflicts(pos, n)) {
                board[pos] = n
                if (fillBoard(pos + 1)) return true
            }
        }
        // Resetting the cell before returning false means that when an earlier cell retries, it
        // does not see a stale number here.
        board[pos] = 0
        return false
    }

    /** True when another cell in the row, column or box of pos holds n. */
    private fun conflicts(pos: Int, n: Int): Boolean {
        val r = pos / 9
        val c = pos % 9
        for (k in 0 until 9) {
            // box walks the 3x3 block that contains pos. For example, pos 40 (r 4, c 4) with k 5
            // gives (3 + 1) * 9 + 3 + 2 = 41.
            val box = (r / 3 * 3 + k / 3) * 9 + c / 3 * 3 + k % 3
            for (other in intArrayOf(r * 9 + k, k * 9 + c, box)) {
                // Skipping pos itself lets the same check test a number that is already written
                // into the cell.
                if (other != pos && board[other] == n) return true
            }
        }
        return false
    }

    private fun onNumber(n: Int) {
        if (selected < 0) return
        board[selected] = n
        render()
        // The puzzle counts as solved when no cell is blank and no cell clashes with another.
        if ((0 until 81).all { board[it] != 0 && !conflicts(it, board[it]) }) {
            Toast.makeText(this, "অভিনন্দন! সুডোকু সমাধান হয়েছে 🎉", Toast.LENGTH_LONG).show()
        }
    }

    private fun render() {
        for (i in 0 until 81) {
            val cell = cells[i] ?: continue
            cell.text = if (board[i] == 0) "" else board[i].toString()
            // Given numbers are black, entered ones blue, and those that clash red.
            cell.setTextColor(when {
                fixed[i] -> Color.BLACK
                board[i] != 0 && conflicts(i, board[i]) -> Color.RED
                else -> Color.parseColor("#1976D2")
            })
            // The selected cell gets a flat highlight. Every other cell goes back to the drawable,
            // which also clears the previous selection.
            if (i == selected) cell.setBackgroundColor(Color.parseColor("#C5CAE9"))
            else cell.setBackgroundResource(R.drawable.sudoku_cell_bg)
        }
    }
}
