/*
 * Simulates and draws the game entirely on this view's canvas. Each onDraw during play first
 * advances physics and pipes through updateLogic, then paints, then invalidates itself to request
 * the next frame, so game speed is tied to frame rate. The state moves from idle to playing (the
 * first jump), then to game over (gameOver), then back to idle (resetGame on the next jump or on a
 * size change). Events reach the host only through onMove, onScoreChanged and onGameOver.
 */
package com.cyranix.sarishabari.presentation.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

import java.util.Random

class FlappyBirdView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * The circle centre in pixels from the top; velocity is in pixels per frame, with positive
     * values pointing down.
     */
    private var birdY = 0f
    private var birdVelocity = 0f

    private var isGameOver = false
    private var isPlaying = false

    // Listeners for Logic
    var onGameOver: (() -> Unit)? = null
    var onScoreChanged: ((Int) -> Unit)? = null
    var onMove: (() -> Unit)? = null // Event to trigger sound

    var score = 0

    private val birdPaint = Paint().apply { color = Color.YELLOW; style = Paint.Style.FILL }

    // Green fill with a black border for pipes
    private val pipePaint = Paint().apply { color = Color.parseColor("#75B855"); style = Paint.Style.FILL }
    private val pipeBorderPaint = Paint().apply { color = Color.BLACK; style = Paint.Style.STROKE; strokeWidth = 5f }

    // Physics
    private val gravity = 0.6f
    /**
     * Setting the velocity to -14 with gravity 0.6 makes the bird rise for about 23 frames (14 /
     * 0.6 ≈ 23.3) before it falls again.
     */
    private val jumpStrength = -14f
    private val birdRadius = 35f

    private val pipes = mutableListOf<Pipe>()
    private val pipeWidth = 140f

    /**
     * addPipe keeps each top pipe at least minPipeHeight tall. For a height of 2000 the top pipe
     * ends in [150, 1300), so the bottom pipe, which starts 550 lower, is also at least 150 tall.
     */
    private val pipeGap = 550f
    private val pipeSpeed = 6f
    private val minPipeHeight = 150f

    /**
     * x is the left edge, and topHeight is where the top pipe ends. scored ensures that each pipe
     * adds at most one point.
     */
    data class Pipe(var x: Float, val topHeight: Float, var scored: Boolean = false)

    private val random = Random()

    /**
     * Width and height are 0 before layout, and both birdY and the spawn position depend on them,
     * so the game is rebuilt on every size change.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        resetGame()
    }

    /**
     * isPlaying is left false, so the bird and pipes stay frozen until the next jump calls
     * startGame.
     */
    fun resetGame() {
        birdY = height / 2f
        birdVelocity = 0f
        pipes.clear()
        score = 0
        isGameOver = false
        isPlaying = false
        addPipe()
        invalidate()
    }

    fun startGame() {
        isPlaying = true
        isGameOver = false
        invalidate()
    }

    fun jump() {
        if (isGameOver) {
            resetGame()
            return
        }
        if (!isPlaying) startGame()

        birdVelocity = jumpStrength
        onMove?.invoke() // Trigger Sound Logic
    }

    private fun addPipe() {
        // The new pipe appears at the right edge, with its top height drawn uniformly between
        // minPipeHeight and maxPipeTop.
        val maxPipeTop = height - pipeGap - minPipeHeight
        val top = minPipeHeight + random.nextFloat() * (maxPipeTop - minPipeHeight)
        pipes.add(Pipe(width.toFloat(), top))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (isPlaying && !isGameOver) {
            updateLogic()
        }

        // Draw Pipes (Green with Black Border)
        for (pipe in pipes) {
            // Top Pipe
            canvas.drawRect(pipe.x, 0f, pipe.x + pipeWidth, pipe.topHeight, pipePaint)
            canvas.drawRect(pipe.x, 0f, pipe.x + pipeWidth, pipe.topHeight, pipeBorderPaint)

            // Bottom Pipe
            canvas.drawRect(pipe.x, pipe.topHeight + pipeGap, pipe.x + pipeWidth, height.toFloat(), pipePaint)
            canvas.drawRect(pipe.x, pipe.topHeight + pipeGap, pipe.x + pipeWidth, height.toFloat(), pipeBorderPaint)
        }

        // Bird (Simple Circle)
        val birdX = width / 3f
        canvas.drawCircle(birdX, birdY, birdRadius, birdPaint)

        // Bird Eye (White dot for style)
        canvas.drawCircle(birdX + 15f, birdY - 10f, 8f, Paint().apply { color = Color.WHITE })
        canvas.drawCircle(birdX + 18f, birdY - 10f, 4f, Paint().apply { color = Color.BLACK })

        // Beak
        val beakPath = Path().apply {
            moveTo(birdX + 35f, birdY)
            lineTo(birdX + 55f, birdY + 5f)
            lineTo(birdX + 35f, birdY + 10f)
            close()
        }
        canvas.drawPath(beakPath, Paint().apply { color = Color.RED })

        // The self-invalidation chain stops as soon as play ends. gameOver's own invalidate draws
        // the final frame.
        if (isPlaying && !isGameOver) invalidate()
    }

    /**
     * Velocity is updated before position, so a jump made this frame already moves the bird upward
     * by 13.4 px.
     */
    private fun updateLogic() {
        birdVelocity += gravity
        birdY += birdVelocity

        // Boundary Check
        if (birdY < 0 || birdY > height) gameOver()

        val birdX = width / 3f
        val iterator = pipes.iterator()

        while (iterator.hasNext()) {
            val pipe = iterator.next()
            pipe.x -= pipeSpeed

            // Collision
            if (birdX + birdRadius > pipe.x && birdX - birdRadius < pipe.x + pipeWidth) {
                if (birdY - birdRadius < pipe.topHeight || birdY + birdRadius > pipe.topHeight + pipeGap) {
                    gameOver()
                }
            }

            // Score Update
            if (!pipe.scored && pipe.x + pipeWidth < birdX) {
                pipe.scored = true
                score++
                onScoreChanged?.invoke(score) // Update UI & Sound
            }

            if (pipe.x + pipeWidth < 0) iterator.remove()
        }

        // Spawn new pipe logic
        if (pipes.isEmpty() || pipes.last().x < width * 0.4f) addPipe()
    }

    private fun gameOver() {
        isGameOver = true
        isPlaying = false
        onGameOver?.invoke() // Trigger Sound Logic
        invalidate()
    }
}
