/*
 * A single-view brick-breaker game that draws bricks, a paddle and a ball on a Canvas and steps
 * the physics once per frame inside onDraw. resetGame lays out a level from currentLevel and the
 * view size and leaves the game paused until a caller sets isPlaying to true. While playing,
 * onDraw calls updateLogic and then invalidate, so the loop continues until a loss, a cleared
 * board or game over clears isPlaying. Touches move the paddle, and callbacks report sound cues,
 * score, lives and the game result to the host.
 */
package com.cyranix.sarishabari.presentation.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class BrickBreakerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    // Paint tools for drawing
    private val ballPaint = Paint().apply { color = Color.WHITE; isAntiAlias = true }
    private val paddlePaint = Paint().apply { color = Color.parseColor("#E91E63"); isAntiAlias = true }
    private val brickPaint = Paint().apply { isAntiAlias = true }

    // Game State variables
    private var ballX = 0f
    private var ballY = 0f
    private var ballDX = 10f 
    private var ballDY = -10f
    private val ballRadius = 20f

    private var paddleX = 0f
    private var paddleWidth = 200f
    private val paddleHeight = 30f

    /**
     * isDestroyed is flipped in place rather than removing the brick, so the list keeps its layout
     * and hit bricks are simply skipped.
     */
    data class Brick(val rect: RectF, val color: Int, var isDestroyed: Boolean = false)
    private val bricks = mutableListOf<Brick>()
    
    /**
     * resetGame never changes score, lives or currentLevel, so the host must set them, with
     * currentLevel set before calling resetGame.
     */
    var score = 0
    var lives = 3
    var currentLevel = 1
    var isPlaying = false

    // Sound callback: "wall", "paddle", "brick" or "lost"
    var onSoundTrigger: ((String) -> Unit)? = null
    
    var onScoreChanged: ((Int) -> Unit)? = null
    var onLivesChanged: ((Int) -> Unit)? = null
    /**
     * Receives true when every brick is destroyed and false when the last life is lost.
     */
    var onGameOver: ((Boolean) -> Unit)? = null

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Bricks, paddle and ball positions all depend on width and height, which are zero until
        // the first layout pass.
        resetGame()
    }

    fun resetGame() {
        calculateDifficulty()
        paddleX = (width - paddleWidth) / 2
        resetBall()
        initBricks()
        isPlaying = false
        invalidate()
    }

    // Paddle shrinks by 1.5 per level, down to a minimum of 80
    private fun calculateDifficulty() {
        // Level 1 gives 220, and from level 95 on the formula drops below 80, so the width stays
        // at 80.
        paddleWidth = maxOf(80f, 220f - (currentLevel - 1) * 1.5f) // Mile smoothly chhoto hobe
    }

    private fun resetBall() {
        // Speed grows by 0.25 per level, capped at 35
        val speed = minOf(35f, 12f + (currentLevel - 1) * 0.25f)
        ballX = width / 2f
        ballY = height - 150f
        ballDX = speed * (if (Math.random() > 0.5) 1 else -1)
        ballDY = -speed
    }

    private fun initBricks() {
        bricks.clear()
        // One extra column every 10 levels and one extra row every 5, so columns reach 12 at level
        // 71 and rows reach 15 at level 61.
        val cols = minOf(12, 5 + (currentLevel - 1) / 10) 
        val rows = minOf(15, 3 + (currentLevel - 1) / 5)  
        val padding = 20f
        val brickWidth = (width - padding * 2) / cols
        // Caps each row at 60 px so that all rows together fit within a third of the view height.
        val brickHeight = minOf(60f, (height / 3f) / rows)
        
        val colors = intArrayOf(Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.MAGENTA, Color.BLUE, Color.LTGRAY)

        for (r in 0 until rows) {
            for (c in 0 until cols) {
                val left = c * brickWidth + padding
                val top = r * brickHeight + 180f 
                bricks.add(Brick(
                    RectF(left + 3f, top + 3f, left + brickWidth - 3f, top + brickHeight - 3f),
                    colors[r % colors.size]
                ))
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (isPlaying) updateLogic()

        for (b in bricks) if (!b.isDestroyed) {
            brickPaint.color = b.color
            canvas.drawRoundRect(b.rect, 8f, 8f, brickPaint)
        }

        canvas.drawRoundRect(paddleX, height - 100f, paddleX + paddleWidth, height - 100f + paddleHeight, 10f, 10f, paddlePaint)
        canvas.drawCircle(ballX, ballY, ballRadius, ballPaint)

        if (isPlaying) invalidate()
    }

    private fun updateLogic() {
        ballX += ballDX
        ballY += ballDY

        // Wall Collisions
        if (ballX - ballRadius < 0 || ballX + ballRadius > width) {
            ballDX *= -1
            onSoundTrigger?.invoke("wall")
        }
        if (ballY - ballRadius < 0) {
            ballDY *= -1
            onSoundTrigger?.invoke("wall")
        }

        // Paddle Collision: the ball's edge must have been above the paddle's bottom before this
        // step, so a ball faster than the 30px paddle cannot step past it.
        if (ballY + ballRadius > height - 100f && ballY + ballRadius - ballDY < height - 70f) {
            if (ballX > paddleX && ballX < paddleX + paddleWidth) {
                ballDY *= -1
                // Ranges from -1 at the paddle's left end to 1 at its right end, so a hit halfway
                // into the right half with ballDY of 12 sets ballDX to 0.5 × 17 = 8.5.
                val hit = (ballX - (paddleX + paddleWidth / 2)) / (paddleWidth / 2)
                ballDX = hit * (5f + Math.abs(ballDY)) 
                onSoundTrigger?.invoke("paddle")
            }
        }

        // Brick Collisions
        var brickHit = false
        for (b in bricks) {
            if (!brickHit && !b.isDestroyed && RectF.intersects(b.rect, RectF(ballX - ballRadius, ballY - ballRadius, ballX + ballRadius, ballY + ballRadius))) {
                b.isDestroyed = true
                ballDY *= -1
                score += 10
                onScoreChanged?.invoke(score)
                onSoundTrigger?.invoke("brick")
                brickHit = true
                
                if (bricks.all { it.isDestroyed }) {
                    isPlaying = false
                    onGameOver?.invoke(true)
                }
            }
        }

        // Bottom (Lost) Sound
        if (ballY > height) {
            lives--
            onLivesChanged?.invoke(lives)
            onSoundTrigger?.invoke("lost")
            if (lives > 0) {
                isPlaying = false 
                // After a lost life the ball is re-centred with a fresh random direction and the
                // game waits for the host to resume.
                resetBall()
            } else {
                isPlaying = false
                onGameOver?.invoke(false)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action != MotionEvent.ACTION_MOVE && event.action != MotionEvent.ACTION_DOWN) {
            return super.onTouchEvent(event)
        }
        // Centres the paddle under the finger, and returning true for ACTION_DOWN keeps the
        // following move events coming to this view.
        paddleX = event.x - paddleWidth / 2
        if (paddleX < 0) paddleX = 0f
        if (paddleX + paddleWidth > width) paddleX = width - paddleWidth
        return true
    }
}
