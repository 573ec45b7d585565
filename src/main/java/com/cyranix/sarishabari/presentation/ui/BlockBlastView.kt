/*
 * A custom Android view that runs a block-placing puzzle on a 12 by 16 grid of colour ints, where
 * 0 marks an empty cell. Three random pieces wait in a tray under the board. A touch-down picks
 * one, each move redraws it under the finger, and lifting the finger snaps it to the nearest cell
 * if it fits there. Placing writes its colour into the grid and scores a point per block, then
 * full rows and columns are cleared with particle bursts. A new set is dealt once all three are
 * placed, and the host learns of score, sounds and game over through callbacks.
 */
package com.cyranix.sarishabari.presentation.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import java.util.Random

class BlockBlastView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val gridPaint = Paint().apply { color = Color.parseColor("#333333"); style = Paint.Style.FILL }
    private val gridBorderPaint = Paint().apply { color = Color.parseColor("#444444"); style = Paint.Style.STROKE; strokeWidth = 2f }
    private val blockPaint = Paint().apply { isAntiAlias = true }

    private val gridCols = 12
    private val gridRows = 16
    /**
     * Indexed row first, grid[row][col]; a nonzero value is the colour drawn in that cell.
     */
    private val grid = Array(gridRows) { IntArray(gridCols) }
    
    private val pieces = mutableListOf<Piece>()
    private val random = Random()
    private var cellSize = 0f
    private var gridLeft = 0f
    private var gridTop = 0f
    
    var isPaused = false

    private val particles = mutableListOf<Particle>()
    
    /**
     * Inner so it can share the view's random. Velocity is up to 12.5 px per frame either way.
     * Alpha drops 0.03 per update, so the 34th call returns false (1 - 34 × 0.03 = -0.02). Size
     * starts in 10..25 and shrinks 3% per call.
     */
    inner class Particle(var x: Float, var y: Float, val color: Int) {
        var vx = (random.nextFloat() - 0.5f) * 25f
        var vy = (random.nextFloat() - 0.5f) * 25f
        var alpha = 1f
        var size = random.nextFloat() * 15f + 10f
        fun update(): Boolean {
            x += vx; y += vy; alpha -= 0.03f; size *= 0.97f
            return alpha > 0
        }
    }

    /**
     * Each template lists cell offsets from the piece's top-left, with x as column and y as row.
     */
    private val pieceTemplates = listOf(
        listOf(Point(0, 0)), listOf(Point(0, 0), Point(1, 0)), listOf(Point(0, 0), Point(0, 1)),
        listOf(Point(0, 0), Point(1, 0), Point(2, 0)), listOf(Point(0, 0), Point(0, 1), Point(0, 2)),
        listOf(Point(0, 0), Point(1, 0), Point(0, 1), Point(1, 1)),
        listOf(Point(0, 0), Point(1, 0), Point(2, 0), Point(0, 1)),
        listOf(Point(0, 0), Point(0, 1), Point(0, 2), Point(1, 2)),
        listOf(Point(0, 0), Point(1, 0), Point(2, 0), Point(3, 0))
    )

    private val colors = intArrayOf(
        Color.parseColor("#FF5252"), Color.parseColor("#FFD740"), Color.parseColor("#69F0AE"),
        Color.parseColor("#40C4FF"), Color.parseColor("#E040FB")
    )

    var score = 0
    var onScoreChanged: ((Int) -> Unit)? = null
    var onGameOver: (() -> Unit)? = null
    var onSoundTrigger: ((String) -> Unit)? = null

    /**
     * Equality covers blocks, colour and isPlaced only, so two dealt pieces can be equal. The draw
     * loop therefore compares against selectedPiece by identity. currentX/currentY are the tray
     * position in pixels.
     */
    data class Piece(val blocks: List<Point>, val color: Int, var isPlaced: Boolean = false) {
        var currentX = 0f
        var currentY = 0f
    }

    init {
        // Runs before the view has a size, so cellSize is 0 here and the tray positions are
        // recomputed in onSizeChanged.
        generateNewPieces()
    }

    /**
     * Takes whatever size the parent offers, whatever the spec mode.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Only the width sets the cell size, with a 10 px margin on each side. For example, 1080
        // px gives (1080 - 20) / 12 ≈ 88.3 px and a board about 1413 px tall.
        cellSize = (w - 20f) / gridCols
        gridLeft = 10f
        gridTop = 10f
        updatePiecesPosition()
    }

    private fun updatePiecesPosition() {
        val boardHeight = gridRows * cellSize
        val pieceAreaTop = gridTop + boardHeight + 40f
        val pieceWidth = width / 3f
        pieces.forEachIndexed { i, piece ->
            if (!piece.isPlaced) {
                // Each piece gets a third of the view width, inset by a sixth of that slot. At
                // 1080 px the pieces sit at x = 60, 420 and 780.
                piece.currentX = (i * pieceWidth + pieceWidth / 6f)
                piece.currentY = pieceAreaTop + 10f
            }
        }
    }

    private fun generateNewPieces() {
        pieces.clear()
        // Always exactly three pieces. Template and colour are drawn independently with
        // replacement, so repeats can occur.
        for (i in 0..2) {
            val template = pieceTemplates[random.nextInt(pieceTemplates.size)]
            val color = colors[random.nextInt(colors.size)]
            pieces.add(Piece(template, color))
        }
        updatePiecesPosition()
        invalidate()
        // Checked right after dealing, so a fresh set that fits nowhere ends the game at once.
        checkGameOver()
    }

    override fun onDraw(canvas: Canvas) {
        // 1. Draw Grid
        for (r in 0 until gridRows) {
            for (c in 0 until gridCols) {
                val left = gridLeft + c * cellSize
                val top = gridTop + r * cellSize
                val rect = RectF(left + 2, top + 2, left + cellSize - 2, top + cellSize - 2)
                if (grid[r][c] != 0) {
                    blockPaint.color = grid[r][c]
                    canvas.drawRoundRect(rect, 8f, 8f, blockPaint)
                } else {
                    canvas.drawRoundRect(rect, 8f, 8f, gridPaint)
                    canvas.drawRoundRect(rect, 8f, 8f, gridBorderPaint)
                }
            }
        }

        // 2. Draw Particles
        val it = particles.iterator()
        while (it.hasNext()) {
            val p = it.next()
            if (p.update()) {
                blockPaint.color = p.color
                blockPaint.alpha = (p.alpha * 255).toInt()
                canvas.drawCircle(p.x, p.y, p.size, blockPaint)
            } else { it.remove() }
        }
        blockPaint.alpha = 255

        // 3. Draw Pieces
        for (piece in pieces) {
            if (!piece.isPlaced && piece !== selectedPiece) {
                // Tray pieces are drawn at 90% of a cell. The dragged piece is drawn at full size,
                // at the finger position minus the grab offset.
                drawPiece(canvas, piece, piece.currentX, piece.currentY, cellSize * 0.9f)
            }
        }

        // 4. Draw Selected Piece
        selectedPiece?.let { drawPiece(canvas, it, touchX - offsetX, touchY - offsetY, cellSize) }

        if (particles.isNotEmpty()) invalidate()
    }

    private fun drawPiece(canvas: Canvas, piece: Piece, x: Float, y: Float, scale: Float) {
        blockPaint.color = piece.color
        piece.blocks.forEach { p ->
            val bx = x + p.x * scale
            val by = y + p.y * scale
            canvas.drawRoundRect(RectF(bx + 2, by + 2, bx + scale - 2, by + scale - 2), 8f, 8f, blockPaint)
        }
    }

    private var selectedPiece: Piece? = null
    private var touchX = 0f
    private var touchY = 0f
    private var offsetX = 0f
    private var offsetY = 0f

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false while paused means the view does not take the gesture.
        if (isPaused) return false
        touchX = event.x; touchY = event.y
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // The hit box is a fixed pixel range from 50 before to 200 after the piece origin,
                // whatever the cell size. The loop does not stop at a hit, so if boxes overlap the
                // last matching piece wins.
                for (p in pieces) {
                    if (!p.isPlaced &&
                        touchX > p.currentX - 50 && touchX < p.currentX + 200 &&
                        touchY > p.currentY - 50 && touchY < p.currentY + 200) {
                        selectedPiece = p
                        offsetX = touchX - p.currentX
                        offsetY = touchY - p.currentY
                        onSoundTrigger?.invoke("pick")
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> invalidate()
            MotionEvent.ACTION_UP -> {
                selectedPiece?.let {
                    // Adding half a cell before truncating rounds to the nearest cell. With cell
                    // 88, left 10 and a piece left edge at 150, (150 - 10 + 44) / 88 ≈ 2.09 gives
                    // column 2. toInt truncates toward zero, so values between -1 and 0 also snap
                    // to 0.
                    val gx = ((touchX - offsetX - gridLeft + cellSize / 2) / cellSize).toInt()
                    val gy = ((touchY - offsetY - gridTop + cellSize / 2) / cellSize).toInt()
                    if (canPlace(it, gx, gy)) {
                        placePiece(it, gx, gy)
                        onSoundTrigger?.invoke("place")
                        clearLines()
                        // A new set comes only when all three are placed; otherwise only the
                        // remaining pieces are tested for a fit.
                        if (pieces.all { p -> p.isPlaced }) generateNewPieces()
                        else checkGameOver()
                    }
                    // On a failed drop the piece's tray position is unchanged, so it is drawn back
                    // in its slot.
                    selectedPiece = null
                    invalidate()
                }
            }
        }
        return true
    }

    private fun canPlace(piece: Piece, gx: Int, gy: Int): Boolean {
        return piece.blocks.all { p ->
            val tx = gx + p.x; val ty = gy + p.y
            // The bounds tests short-circuit before grid is indexed.
            tx in 0 until gridCols && ty in 0 until gridRows && grid[ty][tx] == 0
        }
    }

    private fun placePiece(piece: Piece, gx: Int, gy: Int) {
        // Does not check bounds itself; callers run canPlace first.
        piece.blocks.forEach { p -> grid[gy + p.y][gx + p.x] = piece.color }
        piece.isPlaced = true
        // One point per block, so a straight four scores 4.
        score += piece.blocks.size
        onScoreChanged?.invoke(score)
    }

    private fun clearLines() {
        val rowsToClear = mutableListOf<Int>()
        val colsToClear = mutableListOf<Int>()

        // Both scans finish before anything is zeroed, so a cell where a full row and a full
        // column cross counts toward both lines.
        for (r in 0 until gridRows) {
            // A row clears when every cell is filled, whatever its colours.
            if ((0 until gridCols).all { grid[r][it] != 0 }) {
                rowsToClear.add(r)
            }
        }

        for (c in 0 until gridCols) {
            if ((0 until gridRows).all { grid[it][c] != 0 }) {
                colsToClear.add(c)
            }
        }

        if (rowsToClear.isNotEmpty() || colsToClear.isNotEmpty()) {
            rowsToClear.forEach { r ->
                val color = grid[r][0]
                for (c in 0 until gridCols) {
                    createParticles(gridLeft + c * cellSize + cellSize / 2, gridTop + r * cellSize + cellSize / 2, color)
                    grid[r][c] = 0
                }
            }
            colsToClear.forEach { c ->
                // Rows are zeroed first, so the colour comes from a cell of the column that is
                // still filled.
                val color = (0 until gridRows).map { grid[it][c] }.firstOrNull { it != 0 } ?: 0
                for (r in 0 until gridRows) {
                    // Cells already zeroed by a row clear get no second burst.
                    if (grid[r][c] != 0) {
                        createParticles(gridLeft + c * cellSize + cellSize / 2, gridTop + r * cellSize + cellSize / 2, color)
                    }
                    grid[r][c] = 0
                }
            }
            
            val totalCleared = rowsToClear.size + colsToClear.size
            // A flat 100 per cleared line; one row plus one column gives 200.
            score += (totalCleared * 100)
            onScoreChanged?.invoke(score)
            onSoundTrigger?.invoke("blast")
            invalidate()
        }
    }

    private fun createParticles(x: Float, y: Float, color: Int) {
        // Twenty particles per cleared cell, so a full row adds 240.
        for (i in 0 until 20) particles.add(Particle(x, y, color))
    }

    private fun checkGameOver() {
        // Tries every origin cell for each unplaced piece, up to 3 × 16 × 12 = 576 canPlace calls.
        val canAnyPieceFit = pieces.any { piece ->
            !piece.isPlaced && (0 until gridRows).any { y ->
                (0 until gridCols).any { x -> canPlace(piece, x, y) }
            }
        }
        if (!canAnyPieceFit) onGameOver?.invoke()
    }

    /**
     * The score is set to 0 without calling onScoreChanged. isPaused and selectedPiece are left as
     * they are.
     */
    fun resetGame() {
        for (r in 0 until gridRows) {
            for (c in 0 until gridCols) grid[r][c] = 0
        }
        particles.clear()
        score = 0
        generateNewPieces()
    }
}
