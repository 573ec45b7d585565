/*
 * A 4x4 sliding-tile number game that is drawn and played entirely inside one custom View. Touch
 * events go to a GestureDetector, and its fling handler picks the stronger axis and calls one of
 * four move methods. Each move packs and merges rows or columns of grid and adds merged values to
 * score. Only when a cell actually changed does it call afterMove, which spawns a tile, redraws
 * and fires the callbacks. tileSize starts at zero, so drawing gives real tiles only after
 * onSizeChanged has run.
 */
package com.cyranix.sarishabari.presentation.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

class Game2048View(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Indexed as grid[row][column]. A 0 marks an empty cell, and any other entry is the tile's
     * value.
     */
    var grid = Array(4) { IntArray(4) }
    /**
     * Running total of every merged tile value. It is set back to 0 only by resetGame.
     */
    var score = 0
    /**
     * Called with the current score after resetGame and after every move that changed the board.
     */
    var onScoreChanged: ((Int) -> Unit)? = null
    var onGameOver: (() -> Unit)? = null
    var onGameWon: (() -> Unit)? = null
    var onMove: (() -> Unit)? = null

    private var gridSize = 4
    private var tileSize = 0f
    private var padding = 16f

    private val gridPaint = Paint().apply { color = Color.parseColor("#BBADA0") }
    private val tilePaint = Paint().apply { isAntiAlias = true }
    private val textPaint = Paint().apply {
        color = Color.parseColor("#776E65")
        textSize = 64f
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true claims the down event, so the detector keeps receiving the gesture and
        // can later report onFling.
        override fun onDown(e: MotionEvent) = true

        override fun onFling(
            e1: MotionEvent?, e2: MotionEvent,
            velocityX: Float, velocityY: Float
        ): Boolean {
            // Without the starting event no displacement can be measured, so the fling is ignored.
            if (e1 == null) return false
            val diffX = e2.x - e1.x
            val diffY = e2.y - e1.y
            // The axis with the larger displacement wins, and both distance and velocity must
            // exceed 100. For example, diffX = -150 and diffY = 40 choose horizontal, and with
            // |velocityX| > 100 this calls moveLeft. A fling on that axis is consumed even when it
            // is too short to move.
            return if (abs(diffX) > abs(diffY)) {
                if (abs(diffX) > 100 && abs(velocityX) > 100) {
                    if (diffX > 0) moveRight() else moveLeft()
                }
                true
            } else {
                if (abs(diffY) > 100 && abs(velocityY) > 100) {
                    if (diffY > 0) moveDown() else moveUp()
                }
                true
            }
        }
    })

    /**
     * Deals the first two tiles before any listener can be attached, so this first onScoreChanged
     * call reaches nobody.
     */
    init {
        resetGame()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(event)
    }

    fun resetGame() {
        // A new array is created, so any outside reference to the old grid keeps the old values.
        grid = Array(gridSize) { IntArray(gridSize) }
        score = 0
        addRandomTile()
        addRandomTile()
        invalidate()
        onScoreChanged?.invoke(score)
    }

    /**
     * Picks uniformly among all empty cells. On a full board nothing is placed.
     */
    private fun addRandomTile() {
        val empty = mutableListOf<Pair<Int, Int>>()
        for (r in 0 until gridSize) {
            for (c in 0 until gridSize) {
                if (grid[r][c] == 0) empty.add(Pair(r, c))
            }
        }
        if (empty.isNotEmpty()) {
            val (r, c) = empty.random()
            // 90% chance of a 2, otherwise a 4
            grid[r][c] = if (Math.random() < 0.9) 2 else 4
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The width minus gridSize + 1 gaps, split into gridSize tiles. For example, w = 1000
        // gives (1000 - 16*5) / 4 = 230. Height is not used.
        tileSize = (w - padding * (gridSize + 1)) / gridSize.toFloat()
        textPaint.textSize = tileSize * 0.4f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(Color.parseColor("#BBADA0"))

        for (r in 0 until gridSize) {
            for (c in 0 until gridSize) {
                // Each cell is offset by one gap plus c strides of tile plus gap. For example, c =
                // 2 with tileSize 230 gives 16 + 2*246 = 508.
                val l = padding + c * (tileSize + padding)
                val t = padding + r * (tileSize + padding)
                val ri = l + tileSize
                val b = t + tileSize

                val value = grid[r][c]
                tilePaint.color = getTileColor(value)
                val rect = RectF(l, t, ri, b)
                canvas.drawRoundRect(rect, 16f, 16f, tilePaint)

                if (value > 0) {
                    textPaint.color = getTextColor(value)
                    val fontMetrics = textPaint.fontMetrics
                    // Ascent is negative and descent positive, so subtracting their average moves
                    // the baseline until the text is vertically centred in the tile.
                    val textY = tileSize / 2 + t - (fontMetrics.ascent + fontMetrics.descent) / 2
                    canvas.drawText(value.toString(), tileSize / 2 + l, textY, textPaint)
                }
            }
        }
    }

    /**
     * Matches exact values only, so any value not listed, such as 4096, gets the dark fallback
     * colour.
     */
    private fun getTileColor(value: Int): Int {
        return when (value) {
            0 -> Color.parseColor("#CDC1B4")
            2 -> Color.parseColor("#EEE4DA")
            4 -> Color.parseColor("#EDE0C8")
            8 -> Color.parseColor("#F2B179")
            16 -> Color.parseColor("#F59563")
            32 -> Color.parseColor("#F67C5F")
            64 -> Color.parseColor("#F65E3B")
            128 -> Color.parseColor("#EDCF72")
            256 -> Color.parseColor("#EDCC61")
            512 -> Color.parseColor("#EDC850")
            1024 -> Color.parseColor("#EDC53F")
            2048 -> Color.parseColor("#EDC22E")
            else -> Color.parseColor("#3C3A32")
        }
    }

    private fun getTextColor(value: Int): Int {
        // Dark text for 2 and 4 on their light tiles, white for everything larger.
        return if (value <= 4) Color.parseColor("#776E65") else Color.WHITE
    }

    /**
     * Zeros are dropped first, then equal neighbours merge from the left edge, and the absorbed
     * entry is zeroed so each tile merges at most once per move. For example, [2,2,2,2] becomes
     * [4,0,4,0] and then [4,4,0,0], not [8,0,0,0], and adds 8 to score.
     */
    private fun moveLeft() {
        var moved = false
        for (r in 0 until gridSize) {
            val row = grid[r].filter { it != 0 }.toMutableList()
            for (i in 0 until row.size - 1) {
                if (row[i] == row[i + 1]) {
                    row[i] *= 2
                    score += row[i]
                    row[i + 1] = 0
                }
            }
            val newRow = row.filter { it != 0 }.toMutableList()
            while (newRow.size < gridSize) newRow.add(0)
            for (c in 0 until gridSize) {
                // A cell-by-cell comparison with the old row. An already packed row such as
                // [2,4,0,0] sets nothing, so no new tile appears.
                if (grid[r][c] != newRow[c]) moved = true
                grid[r][c] = newRow[c]
            }
        }
        if (moved) afterMove()
    }

    private fun moveRight() {
        var moved = false
        for (r in 0 until gridSize) {
            val row = grid[r].filter { it != 0 }.toMutableList()
            // Reversing makes merges start from the right edge. For example, [2,2,2,0] packs to
            // [2,2,2], reverses to [2,2,2], merges to [4,2], pads to [4,2,0,0] and ends as
            // [0,0,2,4].
            row.reverse()
            for (i in 0 until row.size - 1) {
                if (row[i] == row[i + 1]) {
                    row[i] *= 2
                    score += row[i]
                    row[i + 1] = 0
                }
            }
            val newRow = row.filter { it != 0 }.toMutableList()
            while (newRow.size < gridSize) newRow.add(0)
            newRow.reverse()
            for (c in 0 until gridSize) {
                if (grid[r][c] != newRow[c]) moved = true
                grid[r][c] = newRow[c]
            }
        }
        if (moved) afterMove()
    }

    private fun moveUp() {
        var moved = false
        for (c in 0 until gridSize) {
            // The column is read top to bottom, so it merges exactly like a row in moveLeft.
            val col = mutableListOf<Int>()
            for (r in 0 until gridSize) {
                if (grid[r][c] != 0) col.add(grid[r][c])
            }
            for (i in 0 until col.size - 1) {
                if (col[i] == col[i + 1]) {
                    col[i] *= 2
                    score += col[i]
                    col[i + 1] = 0
                }
            }
            val newCol = col.filter { it != 0 }.toMutableList()
            while (newCol.size < gridSize) newCol.add(0)
            for (r in 0 until gridSize) {
                if (grid[r][c] != newCol[r]) moved = true
                grid[r][c] = newCol[r]
            }
        }
        if (moved) afterMove()
    }

    private fun moveDown() {
        var moved = false
        for (c in 0 until gridSize) {
            val col = mutableListOf<Int>()
            for (r in 0 until gridSize) {
                if (grid[r][c] != 0) col.add(grid[r][c])
            }
            // Reversed so pairs merge starting from the bottom row, mirroring moveRight.
            col.reverse()
            for (i in 0 until col.size - 1) {
                if (col[i] == col[i + 1]) {
                    col[i] *= 2
                    score += col[i]
                    col[i + 1] = 0
                }
            }
            val newCol = col.filter { it != 0 }.toMutableList()
            while (newCol.size < gridSize) newCol.add(0)
            newCol.reverse()
            for (r in 0 until gridSize) {
                if (grid[r][c] != newCol[r]) moved = true
                grid[r][c] = newCol[r]
            }
        }
        if (moved) afterMove()
    }

    /**
     * The new tile is added before isGameOver, so the check sees the board the player will face
     * next.
     */
    private fun afterMove() {
        addRandomTile()
        invalidate()
        onScoreChanged?.invoke(score)
        onMove?.invoke()
        if (isGameOver()) {
            onGameOver?.invoke()
        }
    }

    /**
     * A move remains if any cell is empty or equals its right or lower neighbour. Checking only
     * those two directions covers every adjacent pair once.
     */
    private fun isGameOver(): Boolean {
        for (r in 0 until gridSize) {
            for (c in 0 until gridSize) {
                if (grid[r][c] == 0) return false
                if (c < gridSize - 1 && grid[r][c] == grid[r][c + 1]) return false
                if (r < gridSize - 1 && grid[r][c] == grid[r + 1][c]) return false
            }
        }
        return true
    }
}
