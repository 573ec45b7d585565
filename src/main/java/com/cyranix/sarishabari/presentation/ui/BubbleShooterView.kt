/*
 * Runs a bubble-shooter game inside a custom Android View: a row-offset grid of colored bubbles
 * fills in from the top, and the player fires bubbles from the bottom centre by touch. A touch
 * release sets the projectile's velocity, and each onDraw frame advances it through
 * updateProjectile until it touches the top or a bubble. snapToGrid then places it and runs
 * matching, removal of floating bubbles and the win/lose check, and reloads the shooter. The grid,
 * projectile, isFiring, score and level are shared by all of these steps. Score, level completion
 * and sound events go out through listener lambdas, and moving to the next level needs a call to
 * nextLevel.
 */
package com.cyranix.sarishabari.presentation.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import java.util.Random
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

class BubbleShooterView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    // Grid Configuration
    private val rows = 18
    /**
     * Odd rows are shifted right by one radius, so initGrid leaves their last column empty:
     * getBubbleX(odd, 8) would sit exactly on the right edge.
     */
    private val cols = 9
    
    // Grid State: [row][col]
    private val grid = Array(rows) { arrayOfNulls<Bubble>(cols) }
    
    // Animation State
    private var revealedRows = 0
    /**
     * revealedRows limits how many rows onDraw shows during the reveal animation.
     */
    private var isAnimatingStart = false

    // Bubble Colors
    private val colors = intArrayOf(
        Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW,
        Color.MAGENTA, Color.CYAN
    )
    
    // Shooter
    private var shooterX = 0f
    private var shooterY = 0f
    private var projectile: Bubble? = null
    /**
     * This starts from all six colors, and prepareProjectile later narrows it to colors present on
     * the grid.
     */
    private var nextProjectileColor = colors.random()
    /**
     * True while a shot is in flight. It blocks touch input and makes onDraw step the projectile
     * every frame.
     */
    private var isFiring = false
    /**
     * The angle is in radians from atan2 with screen y pointing down, so upward aims lie between
     * -π and 0.
     */
    private var aimAngle = 0f
    private var isAiming = false

    // Visuals
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var bubbleRadius = 0f
    /**
     * This is overwritten with bubbleRadius in onSizeChanged.
     */
    private var gridTopMargin = 80f

    // Particles
    private val fallingBubbles = mutableListOf<FallingBubble>()
    private val bgParticles = mutableListOf<BackgroundParticle>()
    private val random = Random()

    // Level
    private var level = 1

    /**
     * Bubble serves as both grid cell and projectile. A grid cell only uses color, because its
     * position comes from row and column. The projectile uses x and y in pixels and dx and dy in
     * pixels per frame.
     */
    data class Bubble(
        var color: Int,
        var x: Float = 0f,
        var y: Float = 0f,
        var dx: Float = 0f,
        var dy: Float = 0f
    )

    /**
     * vy is in pixels per frame and grows each frame in updateFallingBubbles.
     */
    data class FallingBubble(
        val color: Int,
        var x: Float,
        var y: Float,
        var vy: Float = 5f
    )

    /**
     * A background particle rises by speed pixels per drawn frame.
     */
    data class BackgroundParticle(
        var x: Float,
        var y: Float,
        val radius: Float,
        val speed: Float,
        val opacity: Float = 0.3f
    )

    /**
     * This runs before any size is known, which is harmless because positions are computed from
     * row and column at draw time.
     */
    init {
        initGrid()
    }

    private fun initGrid() {
        // Fill top rows based on level, KEEPING THE LAST ROW EMPTY
        val rowsToFill = (2 + (level / 2)).coerceAtMost(rows - 5)
        val colorCount = (3 + (level / 3)).coerceAtMost(colors.size)
        val currentColors = colors.take(colorCount)

        // Clear grid first
        for (r in 0 until rows) {
            for (c in 0 until cols) {
                grid[r][c] = null
            }
        }

        // Fill rows
        for (r in 0 until rowsToFill) {
            for (c in 0 until cols) {
                // Odd rows have one less column in this layout
                if (r % 2 == 1 && c == cols - 1) continue
                grid[r][c] = Bubble(color = currentColors.random())
            }
        }
        
        // Start unfolding from the top
        startFillAnimation()
    }

    private fun startFillAnimation() {
        revealedRows = 0
        isAnimatingStart = true
        // The runnable re-posts itself every 100 ms and reveals one more row each time. After 18
        // ticks all rows show, and the next tick clears isAnimatingStart.
        postDelayed(object : Runnable {
            override fun run() {
                if (revealedRows < rows) {
                    revealedRows++
                    invalidate()
                    postDelayed(this, 100) // 100ms per row
                } else {
                    isAnimatingStart = false
                }
            }
        }, 100)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The radius is width / 9 / 2, so nine bubbles span the width exactly. For example, w =
        // 1080 gives a radius of 60, and the shooter sits 90 px above the bottom.
        bubbleRadius = (w.toFloat() / cols) / 2f
        gridTopMargin = bubbleRadius
        
        shooterX = w / 2f
        shooterY = h - (bubbleRadius * 1.5f)
        
        initBackgroundParticles(w, h)
        // The first projectile is created here, once the shooter position is known from the
        // layout.
        prepareProjectile()
    }

    private fun initBackgroundParticles(w: Int, h: Int) {
        bgParticles.clear()
        repeat(25) {
            bgParticles.add(
                BackgroundParticle(
                    x = random.nextFloat() * w,
                    y = random.nextFloat() * h,
                    radius = 1f + random.nextFloat() * 2f,
                    speed = 0.2f + random.nextFloat() * 0.5f
                )
            )
        }
    }

    /**
     * The first call creates the projectile. Later calls reuse the same object and load it with
     * nextProjectileColor, which is re-rolled if that color no longer appears on the grid. Each
     * call then parks the projectile at the shooter with zero velocity and draws a new next color,
     * so the player is only handed colors that are still on the board.
     */
    private fun prepareProjectile() {
        val availableColors = getColorsOnGrid()
        
        if (projectile == null) {
            projectile = Bubble(color = availableColors.random())
        } else {
            // Ensure current projectile color is still valid if possible
            if (!availableColors.contains(nextProjectileColor)) {
                nextProjectileColor = availableColors.random()
            }
            projectile?.color = nextProjectileColor
        }
        
        projectile?.let {
            it.x = shooterX
            it.y = shooterY
            it.dx = 0f
            it.dy = 0f
        }
        nextProjectileColor = availableColors.random()
    }

    private fun getColorsOnGrid(): List<Int> {
        val currentOnGrid = mutableSetOf<Int>()
        for (r in 0 until rows) {
            for (c in 0 until cols) {
                grid[r][c]?.let { currentOnGrid.add(it.color) }
            }
        }
        // When the grid is empty, this falls back to the same level palette initGrid uses, so
        // random() never gets an empty list.
        return if (currentOnGrid.isEmpty()) colors.take((3 + (level / 3)).coerceAtMost(colors.size)) else currentOnGrid.toList()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // 0. Draw Animated Background
        drawAnimatedBackground(canvas)

        // 1. Draw Static Grid (with Fill Animation)
        val rowsToDraw = revealedRows.coerceAtMost(rows)
        for (r in 0 until rowsToDraw) {
            for (c in 0 until cols) {
                grid[r][c]?.let { bubble ->
                    val x = getBubbleX(r, c)
                    val y = getBubbleY(r)
                    drawBubble(canvas, x, y, bubble.color)
                }
            }
        }

        // 2. Draw Aiming Guide
        if (isAiming && !isFiring) {
            drawAimGuide(canvas)
        }

        // 3. Draw Projectile
        projectile?.let { p ->
            drawBubble(canvas, p.x, p.y, p.color)
        }

        // 4. Draw Next Bubble (Smaller, with Swap Button look)
        drawBubble(canvas, shooterX + (bubbleRadius * 3), shooterY, nextProjectileColor, 180, 0.7f)
        
        // Draw Swap Hint
        paint.color = Color.WHITE
        paint.textSize = 30f
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText("Swap", shooterX, shooterY + (bubbleRadius * 1.5f), paint)

        // 5. Draw Falling Particles
        drawFallingBubbles(canvas)
        
        // Physics advances once per drawn frame, so speeds and gravity are per frame, not per unit
        // of time.
        if (isFiring || fallingBubbles.isNotEmpty()) {
            if (isFiring) updateProjectile()
            updateFallingBubbles()
            invalidate()
        }
    }

    private fun updateFallingBubbles() {
        val iterator = fallingBubbles.iterator()
        while (iterator.hasNext()) {
            val fb = iterator.next()
            fb.y += fb.vy
            // Gravity adds 1.5 to vy each frame. Starting from vy = 5, the bubble moves 5, 6.5, 8…
            // px per frame and is removed once it passes a radius below the bottom edge.
            fb.vy += 1.5f // gravity
            if (fb.y > height + bubbleRadius) {
                iterator.remove()
            }
        }
    }

    private fun drawFallingBubbles(canvas: Canvas) {
        for (fb in fallingBubbles) {
            drawBubble(canvas, fb.x, fb.y, fb.color)
        }
    }

    /**
     * Each particle is moved right after it is drawn and wraps to the bottom at a new random x
     * once it passes the top. The invalidate at the end makes the view redraw continuously.
     */
    private fun drawAnimatedBackground(canvas: Canvas) {
        paint.style = Paint.Style.FILL
        for (p in bgParticles) {
            paint.color = Color.WHITE
            paint.alpha = (p.opacity * 255).toInt()
            canvas.drawCircle(p.x, p.y, p.radius, paint)
            
            p.y -= p.speed
            if (p.y < 0) {
                p.y = height.toFloat()
                p.x = random.nextFloat() * width
            }
        }
        paint.alpha = 255
        invalidate()
    }

    /**
     * Traces up to 40 steps of 20 px along aimAngle, flipping dx at the side walls and dotting
     * every other step. It stops at the top margin or near a bubble, using the same 1.8-radius
     * test as the real shot.
     */
    private fun drawAimGuide(canvas: Canvas) {
        var x = shooterX
        var y = shooterY
        var dx = cos(aimAngle)
        val dy = sin(aimAngle)
        
        val step = 20f
        paint.color = projectile?.color ?: Color.WHITE
        paint.alpha = 150
        
        for (i in 0 until 40) {
            x += dx * step
            y += dy * step
            
            // Simple wall bounce prediction
            if (x < bubbleRadius || x > width - bubbleRadius) {
                dx *= -1
            }
            
            if (i % 2 == 0) {
                canvas.drawCircle(x, y, 5f, paint)
            }
            
            // Stop if hitting top or a bubble (approximate)
            if (y < bubbleRadius + gridTopMargin || checkGuideCollision(x, y)) break
        }
        paint.alpha = 255
    }

    private fun checkGuideCollision(x: Float, y: Float): Boolean {
        // Very simple collision check for guide
        for (r in 0 until rows) {
            for (c in 0 until cols) {
                if (grid[r][c] != null) {
                    val bx = getBubbleX(r, c)
                    val by = getBubbleY(r)
                    if (dist(x, y, bx, by) < bubbleRadius * 1.8f) return true
                }
            }
        }
        return false
    }

    /**
     * Even-row centres sit at r, 3r, 5r… and odd rows add r. With r = 60, cell (0,0) is at x = 60
     * and cell (1,0) at x = 120.
     */
    private fun getBubbleX(row: Int, col: Int): Float {
        val offset = if (row % 2 == 1) bubbleRadius else 0f
        return (col * (bubbleRadius * 2)) + bubbleRadius + offset
    }

    private fun getBubbleY(row: Int): Float {
        // Rows are 1.6 radii apart, less than a diameter, so rows nest into each other. With r =
        // 60 and a margin of 60, row 0 is at y = 120, row 1 at y = 216, and row 17 at y = 1752.
        return (row * (bubbleRadius * 1.6f)) + bubbleRadius + gridTopMargin
    }

    /**
     * The body is drawn 2 px smaller than the radius. The shine is a quarter-radius circle offset
     * up and left, with its alpha scaled from 100: about 70 when alpha is 180.
     */
    private fun drawBubble(canvas: Canvas, cx: Float, cy: Float, color: Int, alpha: Int = 255, scale: Float = 1.0f) {
        val r = bubbleRadius * scale
        paint.color = color
        paint.alpha = alpha
        paint.style = Paint.Style.FILL
        canvas.drawCircle(cx, cy, r - 2, paint)
        
        // Shine
        paint.color = Color.WHITE
        paint.alpha = (100 * (alpha / 255f)).toInt()
        canvas.drawCircle(cx - r/3, cy - r/3, r/4, paint)
        paint.alpha = 255 // Reset
    }

    private fun swapBubbles() {
        if (projectile == null) return
        val tempColor = projectile!!.color
        projectile!!.color = nextProjectileColor
        nextProjectileColor = tempColor
        invalidate()
    }

    /**
     * The projectile moves by its velocity each frame. Contact counts when its centre comes within
     * 1.8 radii of any occupied cell, slightly before the bubbles actually touch at 2 radii.
     */
    private fun updateProjectile() {
        val p = projectile ?: return
        p.x += p.dx
        p.y += p.dy

        // Wall Bounce
        if (p.x < bubbleRadius || p.x > width - bubbleRadius) {
            p.dx *= -1
            soundEffectListener?.invoke(SoundType.BOUNCE)
        }

        // Top Collision
        if (p.y < bubbleRadius + gridTopMargin) {
            snapToGrid(p)
            return
        }

        // Grid Collision
        for (r in 0 until rows) {
            for (c in 0 until cols) {
                if (grid[r][c] != null) {
                    val bx = getBubbleX(r, c)
                    val by = getBubbleY(r)
                    if (dist(p.x, p.y, bx, by) < bubbleRadius * 1.8f) {
                        snapToGrid(p)
                        return
                    }
                }
            }
        }
        
        // Check if fell out of bounds
        if (p.y > height) {
            isFiring = false
            prepareProjectile()
        }
    }

    private fun snapToGrid(p: Bubble) {
        isFiring = false
        // This inverts getBubbleY and getBubbleX with rounding. With r = 60, p.y = 230 gives (230
        // − 120) / 96 ≈ 1.15, so row 1. That row is odd, so p.x = 200 gives (200 − 120) / 120 ≈
        // 0.67, so column 1.
        val r = ((p.y - bubbleRadius - gridTopMargin) / (bubbleRadius * 1.6f)).roundToInt().coerceIn(0, rows - 1)
        val offset = if (r % 2 == 1) bubbleRadius else 0f
        val c = ((p.x - bubbleRadius - offset) / (bubbleRadius * 2)).roundToInt().coerceIn(0, cols - 1)

        // If the target cell and all of its neighbors are occupied, no bubble is placed and no
        // match or level check runs. The shooter is still reloaded.
        if (grid[r][c] == null) {
            grid[r][c] = Bubble(p.color)
            checkMatch(r, c)
        } else {
            // Slot already taken: the shot takes the nearest free cell beside it
            getNeighbors(r, c).filter { (nr, nc) -> grid[nr][nc] == null }
                .minByOrNull { (nr, nc) -> dist(p.x, p.y, getBubbleX(nr, nc), getBubbleY(nr)) }
                ?.let { (nr, nc) -> grid[nr][nc] = Bubble(p.color); checkMatch(nr, nc) }
        }

        // Reloading happens after matching, so the new colors reflect the grid after any pops.
        prepareProjectile()
    }

    /**
     * A flood fill collects the connected cells of the landed bubble's color. Three or more are
     * popped for 10 points each, so 4 bubbles give 40, and dropDisconnected then clears anything
     * left hanging.
     */
    private fun checkMatch(r: Int, c: Int) {
        val color = grid[r][c]?.color ?: return
        val matches = mutableSetOf<Pair<Int, Int>>()
        findMatches(r, c, color, matches)

        if (matches.size >= 3) {
            score += matches.size * 10
            scoreChangedListener?.invoke(score)
            soundEffectListener?.invoke(SoundType.POP)
            // Create falling particles before clearing grid
            for (m in matches) {
                grid[m.first][m.second]?.let { bubble ->
                    fallingBubbles.add(FallingBubble(bubble.color, getBubbleX(m.first, m.second), getBubbleY(m.first)))
                }
                grid[m.first][m.second] = null
            }
            dropDisconnected()
        }
        checkLevelComplete()
    }

    /**
     * This runs after every landed shot, popped or not. An empty grid wins; otherwise any bubble
     * in the bottom row ends the game.
     */
    private fun checkLevelComplete() {
        var count = 0
        for (r in 0 until rows) {
            for (c in 0 until cols) {
                if (grid[r][c] != null) count++
            }
        }
        if (count == 0) {
            soundEffectListener?.invoke(SoundType.WIN)
            // The listener receives the finished level and current score. level is not incremented
            // here, because nextLevel does that.
            levelCompleteListener?.invoke(level, score)
        } else {
            // Check Game Over (any bubble on the bottom-most row)
            val bottomRow = rows - 1
            for (c in 0 until cols) {
                if (grid[bottomRow][c] != null) {
                    gameOver()
                    return
                }
            }
        }
    }

    /**
     * Resets score and level to 1, rebuilds the grid with a fresh reveal animation, and reloads
     * the existing projectile object.
     */
    private fun gameOver() {
        soundEffectListener?.invoke(SoundType.GAMEOVER)
        isFiring = false
        // Reset game
        score = 0
        level = 1
        initGrid()
        prepareProjectile()
        invalidate()
        scoreChangedListener?.invoke(0)
    }

    /**
     * Score carries over between levels. The new grid gets more rows and colors according to the
     * formulas in initGrid.
     */
    fun nextLevel() {
        level++
        initGrid()
        prepareProjectile()
        invalidate()
    }

    /**
     * A recursive depth-first search in which matches also acts as the visited set. The bounds and
     * color checks come first, so callers may pass any neighbor coordinates.
     */
    private fun findMatches(r: Int, c: Int, color: Int, matches: MutableSet<Pair<Int, Int>>) {
        if (r !in 0 until rows || c !in 0 until cols || grid[r][c] == null || grid[r][c]?.color != color || matches.contains(r to c)) return
        matches.add(r to c)
        for ((nr, nc) in getNeighbors(r, c)) {
            findMatches(nr, nc, color, matches)
        }
    }

    /**
     * Neighbors are for offset rows. Odd rows are shifted right, so their diagonal neighbors in
     * adjacent rows are columns c and c+1. Even rows use c−1 and c. Coordinates outside the grid
     * are dropped.
     */
    private fun getNeighbors(r: Int, c: Int): List<Pair<Int, Int>> {
        val neighbors = mutableListOf<Pair<Int, Int>>()
        val odd = r % 2 == 1
        
        val potential = if (odd) {
            listOf(r to c - 1, r to c + 1, r - 1 to c, r - 1 to c + 1, r + 1 to c, r + 1 to c + 1)
        } else {
            listOf(r to c - 1, r to c + 1, r - 1 to c - 1, r - 1 to c, r + 1 to c - 1, r + 1 to c)
        }

        for ((nr, nc) in potential) {
            if (nr in 0 until rows && nc in 0 until cols) neighbors.add(nr to nc)
        }
        return neighbors
    }

    /**
     * Marks every bubble reachable from any row-0 bubble, then removes the rest as falling bubbles
     * for 5 points each. After a pop, the score listener is therefore called twice, once here and
     * once in checkMatch.
     */
    private fun dropDisconnected() {
        val connected = mutableSetOf<Pair<Int, Int>>()
        for (c in 0 until cols) {
            if (grid[0][c] != null) {
                findConnectedToRoot(0, c, connected)
            }
        }
        // Everything NOT in connected is floating
        for (r in 0 until rows) {
            for (c in 0 until cols) {
                if (grid[r][c] != null && !connected.contains(r to c)) {
                    grid[r][c]?.let { bubble ->
                        fallingBubbles.add(FallingBubble(bubble.color, getBubbleX(r, c), getBubbleY(r)))
                    }
                    grid[r][c] = null
                    score += 5 // simple drop bonus
                }
            }
        }
        scoreChangedListener?.invoke(score)
    }

    /**
     * The same search as findMatches but ignoring color.
     */
    private fun findConnectedToRoot(r: Int, c: Int, connected: MutableSet<Pair<Int, Int>>) {
        if (r !in 0 until rows || c !in 0 until cols || grid[r][c] == null || connected.contains(r to c)) return
        connected.add(r to c)
        for ((nr, nc) in getNeighbors(r, c)) {
            findConnectedToRoot(nr, nc, connected)
        }
    }

    /**
     * All input is ignored while a shot is in flight.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (isFiring) return true

        when (event.action) {
            MotionEvent.ACTION_DOWN -> { isAiming = true }
            MotionEvent.ACTION_UP -> {
                isAiming = false
                val dx = event.x - shooterX
                val dy = event.y - shooterY

                // Check for Swap Button click (extended area for the text)
                if (dist(event.x, event.y, shooterX, shooterY) < bubbleRadius * 3) {
                    swapBubbles()
                    return true
                }

                // Only releases above the shooter fire. For example, releasing straight up gives
                // an angle of −π/2 and a velocity of (0, −25).
                if (dy < 0) {
                    soundEffectListener?.invoke(SoundType.SHOOT)
                    aimAngle = atan2(dy, dx)
                    val speed = 25f
                    projectile?.dx = cos(aimAngle) * speed
                    projectile?.dy = sin(aimAngle) * speed
                    isFiring = true
                }
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - shooterX
                val dy = event.y - shooterY
                // Moves that point downward leave the previous aim angle in place.
                if (dy < 0) {
                    aimAngle = atan2(dy, dx)
                    invalidate()
                }
            }
        }
        return true
    }

    private fun dist(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        return sqrt((x1 - x2).pow(2) + (y1 - y2).pow(2))
    }

    /**
     * score is raised by checkMatch and dropDisconnected and reset to 0 only by gameOver.
     */
    private var score = 0
    private var scoreChangedListener: ((Int) -> Unit)? = null
    private var levelCompleteListener: ((Int, Int) -> Unit)? = null
    private var soundEffectListener: ((SoundType) -> Unit)? = null

    /**
     * The view only reports these events through soundEffectListener and plays no audio itself.
     */
    enum class SoundType { SHOOT, POP, WIN, GAMEOVER, BOUNCE }

    /**
     * Each setter replaces any earlier listener, so there is at most one listener of each kind.
     */
    fun setScoreListener(listener: (Int) -> Unit) {
        scoreChangedListener = listener
    }

    fun setLevelCompleteListener(listener: (Int, Int) -> Unit) {
        levelCompleteListener = listener
    }

    fun setSoundEffectListener(listener: (SoundType) -> Unit) {
        soundEffectListener = listener
    }
}
