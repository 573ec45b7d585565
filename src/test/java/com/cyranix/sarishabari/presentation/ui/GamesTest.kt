package com.cyranix.sarishabari.presentation.ui

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.cyranix.sarishabari.R
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.PriorityQueue
import kotlin.math.abs

// Each game is driven through its own screen; frames of the views that move in onDraw are drawn here.
@RunWith(RobolectricTestRunner::class)
class GamesTest {

    private val looper get() = shadowOf(Looper.getMainLooper())
    private fun idle(ms: Long = 0) = looper.idleFor(Duration.ofMillis(ms))
    private fun <T : Activity> open(c: Class<T>): T = Robolectric.buildActivity(c).setup().get().also { idle() }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun frames(v: View, n: Int) { val c = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)); repeat(n) { v.draw(c) } }
    private fun touch(v: View, action: Int, x: Float, y: Float, t: Long = 0) =
        v.dispatchTouchEvent(MotionEvent.obtain(0, t, action, x, y, 0))
    private fun swipe(v: View, dx: Float, dy: Float) {
        touch(v, MotionEvent.ACTION_DOWN, 150f, 150f)
        touch(v, MotionEvent.ACTION_MOVE, 150f + dx / 2, 150f + dy / 2, 20)
        touch(v, MotionEvent.ACTION_UP, 150f + dx, 150f + dy, 40)
    }

    @Test fun memoryTurnsBackAMissAndAnnouncesTheWin() {
        val a = open(MemoryGameActivity::class.java)
        val grid = a.findViewById<RecyclerView>(R.id.memoryGrid)
        fun card(i: Int) = grid.findViewHolderForAdapterPosition(i)!!.itemView
        fun face(i: Int) = card(i).findViewById<TextView>(R.id.cardContent)
        val icons = (0 until 16).map { face(it).text.toString() }
        val other = icons.indexOfFirst { it != icons[0] }
        card(0).performClick(); card(other).performClick(); idle()
        assertEquals("চাল: 1", a.text(R.id.movesText))
        assertEquals(View.VISIBLE, face(other).visibility)
        idle(1000)
        assertEquals(View.GONE, face(0).visibility)
        assertEquals(View.GONE, face(other).visibility)
        icons.indices.groupBy { icons[it] }.values.forEach { (p, q) -> card(p).performClick(); card(q).performClick(); idle() }
        assertEquals("চাল: 9", a.text(R.id.movesText))
        assertTrue(a.text(R.id.pairsText).endsWith("8/8"))
        assertEquals("অভিনন্দন! আপনি জিতেছেন! \uD83C\uDF89", ShadowToast.getTextOfLatestToast())
    }

    @Test fun snakeTurnsByButtonAndBySwipe() {
        val screen = Robolectric.buildActivity(SnakeGameActivity::class.java).setup()
        val a = screen.get().also { idle() }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cardButtonControl).performClick(); idle()
        assertTrue(a.shown(R.id.controlsLayout))
        // Heading right from (5,5) the snake lives for 15 ticks of 150 ms; turned up it hits the wall within 6.
        a.click(R.id.btnStart)
        screen.pause().resume() // the game goes on after the app is left and reopened
        idle(1000)
        assertTrue(!a.shown(R.id.gameOverText) && !a.shown(R.id.btnStart))
        // Left right after up, before the snake has stepped up, would turn it back into its neck: it is refused.
        a.findViewById<View>(R.id.btnUp).performClick()
        a.findViewById<View>(R.id.btnLeft).performClick()
        idle(300)
        assertTrue(!a.shown(R.id.gameOverText))
        idle(1000)
        assertTrue(a.shown(R.id.gameOverText) && a.shown(R.id.btnStart))
        a.click(R.id.btnStart)
        assertEquals("স্কোর: 0", a.text(R.id.scoreText))
        swipe(a.findViewById(R.id.snakeView), 0f, -200f)
        idle(1000)
        assertTrue(a.text(R.id.gameOverText).startsWith("খেলা শেষ!"))
    }

    @Test fun game2048ScoresMergesKeepsTheBestAndEnds() {
        val a = open(Game2048Activity::class.java)
        val v = a.findViewById<Game2048View>(R.id.gameView)
        v.grid = arrayOf(intArrayOf(2, 2, 0, 0), IntArray(4), IntArray(4), IntArray(4))
        swipe(v, -200f, 0f)
        assertEquals(4, v.grid[0][0])
        assertEquals("SCORE: 4", a.text(R.id.scoreText))
        assertEquals("BEST: 4", a.text(R.id.bestScoreText))
        a.click(R.id.btnRestart)
        assertEquals("SCORE: 0", a.text(R.id.scoreText))
        // Moved right, the last row leaves one cell whose neighbours (8 above, 16 beside) take no new tile.
        v.grid = arrayOf(intArrayOf(2, 4, 2, 4), intArrayOf(4, 2, 4, 2), intArrayOf(8, 4, 2, 4), intArrayOf(16, 8, 32, 0))
        swipe(v, 200f, 0f)
        assertTrue(a.shown(R.id.gameOverText))
        assertEquals("Game Over!", ShadowToast.getTextOfLatestToast())
        assertEquals("BEST: 4", open(Game2048Activity::class.java).text(R.id.bestScoreText))
    }

    // A tall screen keeps the first gap within reach whatever its random height; a jump every 46 frames passes it.
    @Config(qualifiers = "h1000dp")
    @Test fun flappyBirdScoresAPipeAndKeepsTheBest() {
        val a = open(FlappyBirdActivity::class.java)
        val v = a.findViewById<View>(R.id.flappyBirdView)
        val content = a.findViewById<View>(android.R.id.content)
        content.performClick()
        assertTrue(!a.shown(R.id.startView))
        var f = 0
        while (!a.shown(R.id.gameOverText) && f < 1000) {
            frames(v, 1)
            if (++f % 46 == 0 && a.text(R.id.tvScore) == "0") content.performClick()
        }
        val score = a.text(R.id.tvScore)
        assertTrue(a.shown(R.id.gameOverText) && score.toInt() >= 1)
        assertEquals("সেরা: $score", a.text(R.id.tvBestScore))
        assertEquals("সেরা: $score", open(FlappyBirdActivity::class.java).text(R.id.tvBestScore))
    }

    @Test fun puzzle15CountsMovesAndAnnouncesTheSolvedBoard() {
        val a = open(Puzzle15Activity::class.java)
        val grid = a.findViewById<ViewGroup>(R.id.puzzleGrid)
        grid.getChildAt(0).performClick()
        assertEquals("চাল: 0", a.text(R.id.tvMoves))
        val path = solve15(IntArray(16) { (grid.getChildAt(it) as Button).text.toString().toIntOrNull() ?: 0 })
        path.forEach { grid.getChildAt(it).performClick() }
        assertEquals("চাল: ${path.size}", a.text(R.id.tvMoves))
        assertEquals("অসাধারণ! আপনি জিতেছেন। চাল: ${path.size}", ShadowToast.getTextOfLatestToast())
        val time = a.text(R.id.tvTimer)
        idle(3000)
        assertEquals(time, a.text(R.id.tvTimer))
    }

    // Weighted A* over the Manhattan distance: returns the cells to tap.
    private fun solve15(start: IntArray): List<Int> {
        fun enc(t: IntArray) = t.fold(0L) { k, v -> k * 16 + v }
        fun dec(k: Long) = IntArray(16) { ((k shr (4 * (15 - it))) and 15).toInt() }
        fun h(t: IntArray) = t.indices.sumOf { if (t[it] == 0) 0 else abs(it / 4 - (t[it] - 1) / 4) + abs(it % 4 - (t[it] - 1) % 4) }
        val from = HashMap<Long, Pair<Long, Int>>()
        val cost = hashMapOf(enc(start) to 0)
        val queue = PriorityQueue<Pair<Int, Long>>(compareBy { it.first }).apply { add(0 to enc(start)) }
        var k: Long
        while (true) {
            k = queue.poll()!!.second
            val t = dec(k)
            if (h(t) == 0) break
            val e = t.indexOf(0)
            for (m in listOf(e - 4, e + 4, if (e % 4 > 0) e - 1 else -1, if (e % 4 < 3) e + 1 else -1)) if (m in 0..15) {
                val n = t.clone().also { it[e] = it[m]; it[m] = 0 }
                val g = cost[k]!! + 1
                if (g < (cost[enc(n)] ?: Int.MAX_VALUE)) { cost[enc(n)] = g; from[enc(n)] = k to m; queue.add(g + 5 * h(n) to enc(n)) }
            }
        }
        val path = mutableListOf<Int>()
        while (k != enc(start)) { val (p, m) = from[k]!!; path.add(0, m); k = p }
        return path
    }

    // On a screen as narrow as the paddle (220 px) the ball is never lost; at this height level 1's
    // bricks all break within 80 frames whichever way the ball sets off.
    @Config(qualifiers = "w220dp-h552dp")
    @Test fun brickBreakerSavesTheNextLevelAndReadsItBack() {
        FirebaseDatabase.getInstance().reference.removeValue()
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("brick@test.bd", "secret1").result.user!!.uid
        val a = open(BrickBreakerActivity::class.java)
        val v = a.findViewById<View>(R.id.brickBreakerView)
        assertEquals("লেভেল: 1", a.text(R.id.tvLevel))
        a.click(R.id.btnStart)
        var f = 0
        while (!a.shown(R.id.startOverlay) && f++ < 5000) frames(v, 1)
        assertEquals("লেভেল 1 শেষ! 🎉", a.text(R.id.tvStatus))
        assertEquals("স্কোর: 150", a.text(R.id.tvScore))
        idle()
        val saved = FirebaseDatabase.getInstance().getReference("game_data/$uid/brick_breaker/current_level").get().result
        assertEquals(2, saved.getValue(Int::class.java))
        assertEquals("লেভেল: 2", open(BrickBreakerActivity::class.java).text(R.id.tvLevel))
        FirebaseAuth.getInstance().signOut()
    }

    // Tall enough that the ball above the paddle is well below the bricks.
    @Config(qualifiers = "h700dp")
    @Test fun brickBreakerStartedBeforeTheLoadAndAFastBallOnThePaddle() {
        val screen = Robolectric.buildActivity(BrickBreakerActivity::class.java).create()
        val a = screen.get()
        // Start pressed before the saved level loads: the late load resets the game and gives the button back.
        a.findViewById<View>(R.id.btnStart).performClick()
        screen.start().resume().visible()
        idle()
        assertTrue(a.shown(R.id.startOverlay))
        // At level 150 the ball falls 35 px a frame: from 1 px above the paddle's 30 px band it still bounces.
        val v = a.findViewById<BrickBreakerView>(R.id.brickBreakerView)
        v.currentLevel = 150
        v.resetGame()
        ReflectionHelpers.setField(v, "ballY", v.height - 121f)
        ReflectionHelpers.setField(v, "ballDY", 35f)
        v.isPlaying = true
        frames(v, 5)
        assertEquals(3, v.lives)
    }

    @Test fun blockBlastScoresPausesResumesAndClearsAMixedLine() {
        val a = open(BlockBlastActivity::class.java)
        val v = a.findViewById<BlockBlastView>(R.id.blockBlastView)
        idle(2000)
        assertEquals("সময়: 00:02", a.text(R.id.tvTimer))
        val cell = (v.width - 20f) / 12
        fun score() = a.text(R.id.tvScore).removePrefix("স্কোর: ").toInt()
        // Drags the piece of a tray slot onto the first cell (row-major) where it fits; returns the score gained.
        fun place(slot: Int): Int {
            val before = score()
            for (r in 0 until 16) for (c in 0 until 12) {
                touch(v, MotionEvent.ACTION_DOWN, slot * v.width / 3f + v.width / 18f, 10 + 16 * cell + 50)
                touch(v, MotionEvent.ACTION_UP, 10 + c * cell, 10 + r * cell)
                if (score() != before) return score() - before
            }
            return 0
        }
        a.click(R.id.btnPause)
        assertTrue(a.shown(R.id.pauseOverlay))
        assertEquals(0, place(0))
        idle(3000)
        assertEquals("সময়: 00:02", a.text(R.id.tvTimer))
        a.click(R.id.btnResume)
        assertTrue(!a.shown(R.id.pauseOverlay))
        idle(1000)
        assertEquals("সময়: 00:03", a.text(R.id.tvTimer))
        assertTrue(place(0) in 1..4)
        // Pieces come in five random colours, so the first full line is almost surely mixed; it clears for 100.
        var gained = 0
        var placed = 1
        while (gained < 100 && placed < 60) {
            gained = place(placed % 3)
            placed++
        }
        assertTrue(gained > 100)
        assertTrue(!a.shown(R.id.gameOverOverlay))
    }

    @Test fun waterSortPoursUndoesAddsATubeAndSolvesTheLevel() {
        val a = open(WaterPuzzleActivity::class.java)
        val tubes = a.findViewById<ViewGroup>(R.id.tubeContainer)
        // Colours of each tube, bottom to top, as drawn.
        fun state() = (0 until tubes.childCount).map { i ->
            val tube = tubes.getChildAt(i) as ViewGroup
            (0 until tube.childCount).mapNotNull { (tube.getChildAt(it).background as? GradientDrawable)?.color?.defaultColor }.reversed()
        }
        fun pour(from: Int, to: Int) { tubes.getChildAt(from).performClick(); tubes.getChildAt(to).performClick() }
        assertEquals("Level 1", a.text(R.id.levelText))
        val start = state()
        assertEquals(listOf(4, 4, 4, 0, 0), start.map { it.size })
        assertTrue(!a.findViewById<View>(R.id.btnUndo).isEnabled)
        pour(0, 3)
        assertEquals(start[0].last(), state()[3].first())
        assertTrue(state()[0].size < 4)
        a.click(R.id.btnUndo)
        assertEquals(start, state())
        a.click(R.id.btnAddTube)
        assertEquals(6, tubes.childCount)
        assertTrue(!a.findViewById<View>(R.id.btnAddTube).isEnabled)
        assertEquals("অতিরিক্ত টিউব যোগ করা হয়েছে!", ShadowToast.getTextOfLatestToast())
        solveWater(state(), HashSet())!!.forEach { (f, t) -> pour(f, t) }
        val win = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("আপনি লেভেল 1 সফলভাবে সম্পন্ন করেছেন!", win.findViewById<TextView>(android.R.id.message)!!.text.toString())
        win.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals("Level 2", a.text(R.id.levelText))
    }

    // Depth-first search over the game's pour rule (the whole top run, as far as it fits).
    private fun solveWater(s: List<List<Int>>, seen: HashSet<List<List<Int>>>): List<Pair<Int, Int>>? {
        if (s.all { it.isEmpty() || (it.size == 4 && it.all { c -> c == it[0] }) }) return emptyList()
        if (!seen.add(s)) return null
        for (f in s.indices) for (t in s.indices) {
            val src = s[f]
            val dst = s[t]
            if (f == t || src.isEmpty() || dst.size == 4 || (dst.isNotEmpty() && dst.last() != src.last())) continue
            var n = 0
            while (n < src.size && src[src.size - 1 - n] == src.last() && dst.size + n < 4) n++
            val next = s.toMutableList().also { it[f] = src.dropLast(n); it[t] = dst + src.takeLast(n) }
            solveWater(next, seen)?.let { return listOf(f to t) + it }
        }
        return null
    }

    @Test fun bubbleShooterPopsAMatchOfThreeAndScores() {
        val a = open(BubbleShooterActivity::class.java)
        val v = a.findViewById<View>(R.id.bubbleShooterView)
        // Shots aimed across the top until one lands beside two of its colour.
        var shot = 0
        while (a.text(R.id.scoreText) == "Score: 0" && shot < 40) {
            val x = 10f + (shot++ * 67) % (v.width - 20)
            touch(v, MotionEvent.ACTION_DOWN, x, 0f)
            touch(v, MotionEvent.ACTION_UP, x, 0f)
            frames(v, 60)
        }
        assertTrue(a.text(R.id.scoreText).removePrefix("Score: ").toInt() >= 30)
    }

    // A phone-shaped screen, whose bottom row lies above the shooter.
    @Config(qualifiers = "w360dp-h740dp")
    @Test fun bubbleShooterKeepsEveryShotAndEndsAtTheBottomRow() {
        val a = open(BubbleShooterActivity::class.java)
        val v = a.findViewById<View>(R.id.bubbleShooterView)
        val grid = ReflectionHelpers.getField<Array<Array<BubbleShooterView.Bubble?>>>(v, "grid")
        fun count() = grid.sumOf { row -> row.count { it != null } }
        fun shoot(x: Float) { touch(v, MotionEvent.ACTION_DOWN, x, 0f); touch(v, MotionEvent.ACTION_UP, x, 0f); frames(v, 60) }
        // Shot straight up under a lone bubble, whatever its row, the shot stops beside it and adds a second one.
        for (row in 0..14 step 2) {
            grid.forEach { it.fill(null) }
            grid[row][4] = BubbleShooterView.Bubble(Color.BLACK)
            shoot(v.width / 2f)
            assertEquals(2, count())
        }
        // A shot that pops nothing but reaches the bottom row ends the game: a new grid of two rows.
        grid.forEach { it.fill(null) }
        grid[16][4] = BubbleShooterView.Bubble(Color.BLACK)
        shoot(v.width / 2f)
        assertTrue(grid[17].all { it == null })
        assertEquals(17, count())
    }
}
