/*
 * Draws a snake game board from state that is pushed in through updateGame; the view itself holds
 * no game rules. onSizeChanged works out the pixel size of one cell from the width and numCols,
 * and the row count from the height. onDraw uses that cell size to turn grid coordinates into
 * pixels. It draws the food as a circle and each snake cell as a rounded square, with the first
 * cell drawn as the head and its eyes placed by currentDirection. Until the first update it shows
 * one segment at (5,5) and food at (10,10).
 */
package com.cyranix.sarishabari.presentation.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class SnakeGameView(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private val snakePaint = Paint().apply {
        color = Color.parseColor("#4CAF50") // Modern Green
        isAntiAlias = true
    }
    private val headPaint = Paint().apply {
        color = Color.parseColor("#388E3C") // Darker Green for Head
        isAntiAlias = true
    }
    private val foodPaint = Paint().apply {
        color = Color.parseColor("#F44336") // Modern Red
        isAntiAlias = true
    }
    private val eyePaint = Paint().apply {
        color = Color.WHITE
        isAntiAlias = true
    }
    private val pupilPaint = Paint().apply {
        color = Color.BLACK
        isAntiAlias = true
    }

    /**
     * Cells are (column, row) pairs and index 0 is drawn as the head. updateGame swaps in the
     * caller's list by reference, so later changes to that list show up on the next redraw.
     */
    private var snake = ArrayList<Pair<Int, Int>>()
    private var food = Pair(10, 10)
    /**
     * Pixel side of one square cell; stays 40 until the first onSizeChanged.
     */
    private var gridSize = 40
    /**
     * Changing numCols after layout has no effect on gridSize until the view's size changes again.
     */
    var numCols = 20
    var numRows = 30 // Will be updated in onSizeChanged
    private var currentDirection = "RIGHT"

    init {
        snake.add(Pair(5, 5))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0) {
            // Cell size follows the view width; the row count follows the height
            gridSize = w / numCols
            // A width smaller than numCols makes gridSize 0; this guard avoids dividing by zero
            // and keeps the previous numRows.
            if (gridSize > 0) {
                numRows = h / gridSize
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Draw Food (Circle)
        val foodCenterX = food.first * gridSize + gridSize / 2f
        val foodCenterY = food.second * gridSize + gridSize / 2f
        // Half a cell minus 4 px keeps a gap around the food; with gridSize 54 the radius is 23.
        val foodRadius = gridSize / 2f - 4
        canvas.drawCircle(foodCenterX, foodCenterY, foodRadius, foodPaint)

        // Draw Snake (Rounded Rectangles)
        snake.forEachIndexed { index, pos ->
            val left = pos.first * gridSize + 2f
            // A 2 px inset on every side leaves a 4 px gap between neighbouring segments.
            val top = pos.second * gridSize + 2f
            val right = (pos.first + 1) * gridSize - 2f
            val bottom = (pos.second + 1) * gridSize - 2f
            
            val p = if (index == 0) headPaint else snakePaint

            canvas.drawRoundRect(left, top, right, bottom, 12f, 12f, p)

            // Draw Eyes on the Head
            if (index == 0) {
                // Eyes are placed from the cell's outer top-left corner, not from the inset
                // rectangle.
                drawEyes(canvas, left, top, gridSize.toFloat())
            }
        }
    }

    private fun drawEyes(canvas: Canvas, x: Float, y: Float, size: Float) {
        val eyeSize = size / 5
        val pupilSize = size / 10
        
        var ex1 = 0f
        var ey1 = 0f
        var ex2 = 0f
        var ey2 = 0f

        // Both eyes sit at the 30% or 70% mark on the side the snake faces. With size 54 and
        // "RIGHT", both have x = left + 37.8 and y = top + 16.2 or top + 37.8.
        when (currentDirection) {
            "RIGHT" -> {
                ex1 = x + size * 0.7f; ey1 = y + size * 0.3f
                ex2 = x + size * 0.7f; ey2 = y + size * 0.7f
            }
            "LEFT" -> {
                ex1 = x + size * 0.3f; ey1 = y + size * 0.3f
                ex2 = x + size * 0.3f; ey2 = y + size * 0.7f
            }
            "UP" -> {
                ex1 = x + size * 0.3f; ey1 = y + size * 0.3f
                ex2 = x + size * 0.7f; ey2 = y + size * 0.3f
            }
            "DOWN" -> {
                ex1 = x + size * 0.3f; ey1 = y + size * 0.7f
                ex2 = x + size * 0.7f; ey2 = y + size * 0.7f
            }
        }

        canvas.drawCircle(ex1, ey1, eyeSize, eyePaint)
        canvas.drawCircle(ex2, ey2, eyeSize, eyePaint)
        // Pupils are drawn after the whites, at the same centres, so they stay on top.
        canvas.drawCircle(ex1, ey1, pupilSize, pupilPaint)
        canvas.drawCircle(ex2, ey2, pupilSize, pupilPaint)
    }

    /**
     * invalidate only schedules onDraw, so several calls between frames show just the last state.
     * Like any View method, invalidate has to be called on the UI thread.
     */
    fun updateGame(newSnake: ArrayList<Pair<Int, Int>>, newFood: Pair<Int, Int>, direction: String) {
        this.snake = newSnake
        this.food = newFood
        this.currentDirection = direction
        invalidate()
    }
}
