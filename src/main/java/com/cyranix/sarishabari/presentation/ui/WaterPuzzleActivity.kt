/*
 * Runs a colour-sorting puzzle: tubes hold stacks of colour segments, the player taps a source
 * tube and then a target tube to pour, and a level is won when every tube is empty or holds four
 * segments of one colour. The tubes list is the only game state, and every change to it is
 * followed by renderTubes, which rebuilds all tube views from scratch. Pours and the extra-tube
 * action push a snapshot onto undoStack first, so undo can restore it. startNewLevel resets undo,
 * the extra tube and the selection, then deals a shuffled layout sized by level; it runs on start,
 * on restart, on skip and after a win.
 */
package com.cyranix.sarishabari.presentation.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Bundle
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.button.MaterialButton
import com.cyranix.sarishabari.R
import java.util.Stack

class WaterPuzzleActivity : AppCompatActivity() {

    private lateinit var tubeContainer: GridLayout
    private lateinit var restartButton: MaterialButton
    private lateinit var undoButton: MaterialButton
    private lateinit var addTubeButton: MaterialButton
    private lateinit var newGameButton: MaterialButton
    private lateinit var levelText: TextView
    
    /**
     * Each Stack holds colour ints with index 0 at the bottom and the last element as the visible
     * top segment.
     */
    private var tubes = mutableListOf<Stack<Int>>()
    /**
     * Index of the tube picked as the pour source, or -1 when no tube is picked.
     */
    private var selectedTubeIndex = -1
    /**
     * Snapshots of tubes taken before each change, stored as plain lists bottom first; an empty
     * stack disables the undo button.
     */
    private val undoStack = Stack<List<List<Int>>>()
    private var level = 1
    /**
     * Allows one extra tube per level; startNewLevel and undo clear it.
     */
    private var extraTubeAdded = false
    /**
     * Segments per tube; dealing, move checks, drawing and the win test all use it.
     */
    private val tubeCapacity = 4

    private lateinit var soundPool: SoundPool
    /**
     * Sound ids from SoundPool.load, set in setupSounds and passed to play on a pour or a win.
     */
    private var soundPour = 0
    private var soundWin = 0

    private val availableColors = listOf(
        Color.parseColor("#F44336"), // Red
        Color.parseColor("#2196F3"), // Blue
        Color.parseColor("#4CAF50"), // Green
        Color.parseColor("#FFEB3B"), // Yellow
        Color.parseColor("#9C27B0"), // Purple
        Color.parseColor("#FF9800"), // Orange
        Color.parseColor("#795548"), // Brown
        Color.parseColor("#607D8B")  // Grey
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_water_puzzle)

        window.statusBarColor = Color.parseColor("#1B2428")

        // initViews must run before startNewLevel, which writes to levelText and the buttons
        // through lateinit fields.
        initViews()
        setupListeners()
        setupSounds()
        startNewLevel()
    }

    private fun setupSounds() {
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        soundPool = SoundPool.Builder()
            .setMaxStreams(5)
            .setAudioAttributes(audioAttributes)
            .build()

        soundPour = soundPool.load(this, R.raw.game_move, 1)
        soundWin = soundPool.load(this, R.raw.game_gameover, 1)
    }

    private fun initViews() {
        tubeContainer = findViewById(R.id.tubeContainer)
        restartButton = findViewById(R.id.btnRestart)
        undoButton = findViewById(R.id.btnUndo)
        addTubeButton = findViewById(R.id.btnAddTube)
        newGameButton = findViewById(R.id.btnNewGame)
        levelText = findViewById(R.id.levelText)
        
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun setupListeners() {
        restartButton.setOnClickListener { 
            startNewLevel()
        }
        undoButton.setOnClickListener { undo() }
        addTubeButton.setOnClickListener { addExtraTube() }
        // Moves to the next level without a win.
        newGameButton.setOnClickListener {
            level++
            startNewLevel()
        }
    }

    private fun startNewLevel() {
        levelText.text = "Level $level"
        undoStack.clear()
        extraTubeAdded = false
        addTubeButton.isEnabled = true
        addTubeButton.alpha = 1.0f
        // Runs after undoStack.clear() so the undo button shows as disabled.
        updateUndoButtonState()
        
        generateSolvableLevel()
        renderTubes()
    }

    private fun generateSolvableLevel() {
        tubes.clear()
        selectedTubeIndex = -1
        
        // Colour count grows by one every two levels and is held between 3 and the palette size:
        // level 1 gives 2+0=2, raised to 3; level 4 gives 4; level 20 gives 12, capped at 8.
        val numColors = (2 + (level / 2)).coerceIn(3, availableColors.size)
        // Two tubes are left empty as working space.
        val numExtraTubes = 2 
        val totalTubes = numColors + numExtraTubes

        // Starting layout with one full tube per colour and the working tubes empty.
        val solvedTubes = MutableList(totalTubes) { i ->
            val s = Stack<Int>()
            if (i < numColors) {
                val color = availableColors[i]
                repeat(tubeCapacity) { s.push(color) }
            }
            s
        }

        var currentTubes = solvedTubes
        val shuffleMoves = 100 + (level * 20)

        repeat(shuffleMoves) {
            val nonEmpty = currentTubes.indices.filter { currentTubes[it].isNotEmpty() }
            if (nonEmpty.isNotEmpty()) {
                val src = nonEmpty.random()
                // Candidate targets exclude the source and any full tube; the empty working tubes
                // always qualify at first.
                val notFull = currentTubes.indices.filter { it != src && currentTubes[it].size < tubeCapacity }
                if (notFull.isNotEmpty()) {
                    notFull.random()
                    
                    // Shuffle all color segments and fill the color tubes in order
                    val allLiquid = mutableListOf<Int>()
                    for (c in 0 until numColors) {
                        val color = availableColors[c]
                        repeat(tubeCapacity) { allLiquid.add(color) }
                    }
                    // Every colour appears exactly tubeCapacity times, so the deal fills the first
                    // numColors tubes completely and leaves the working tubes empty.
                    allLiquid.shuffle()
                    
                    tubes.clear()
                    repeat(totalTubes) { tubes.add(Stack()) }
                    
                    var currentTubeIdx = 0
                    for (color in allLiquid) {
                        // Moves to the next tube once the current one holds four segments; with
                        // numColors*4 segments the index stays below numColors.
                        if (tubes[currentTubeIdx].size >= tubeCapacity) {
                            currentTubeIdx++
                        }
                        if (currentTubeIdx < numColors) {
                            tubes[currentTubeIdx].push(color)
                        }
                    }
                    return
                }
            }
        }
    }

    private fun renderTubes() {
        TransitionManager.beginDelayedTransition(tubeContainer)
        tubeContainer.removeAllViews()
        
        // Four tubes per row; GridLayout places further tubes on new rows.
        tubeContainer.columnCount = 4
        // Screen width less 64 px, split four ways; on a 1080 px screen that is 254, and each tube
        // is then 254-32=222 px wide and 555 px tall.
        val tubeWidth = (resources.displayMetrics.widthPixels - 64) / 4
        
        tubes.forEachIndexed { index, _ ->
            val tubeView = createTubeView(index, tubeWidth - 32)
            tubeContainer.addView(tubeView)
        }
    }

    private fun createTubeView(index: Int, width: Int): View {
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = GridLayout.LayoutParams().apply {
                this.width = width
                this.height = (width * 2.5).toInt()
                this.setMargins(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8))
            }
            
            // Vertical Tube shape: Rounded bottom corners
            val tubeBackground = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // Radii go in pairs for top-left, top-right, bottom-right and bottom-left, so the
                // top is square and the bottom is rounded.
                cornerRadii = floatArrayOf(0f, 0f, 0f, 0f, 50f, 50f, 50f, 50f)
                setColor(Color.parseColor("#33FFFFFF"))
                // A selected tube gets a thicker yellow outline; the others get a thin white one.
                setStroke(if (index == selectedTubeIndex) 6 else 2, 
                           if (index == selectedTubeIndex) Color.YELLOW else Color.WHITE)
            }
            background = tubeBackground
            
            val tubePadding = dpToPx(4)
            setPadding(tubePadding, tubePadding, tubePadding, tubePadding * 2)
            // The listener keeps this index; it stays valid because every change rebuilds all
            // views.
            setOnClickListener { onTubeClick(index) }
        }

        val stack = tubes[index]
        val emptySlots = tubeCapacity - stack.size
        if (emptySlots > 0) {
            val spacer = View(this).apply {
                // The spacer weight equals the empty slots and each segment weighs 1, so the
                // weights add up to 4 and each segment fills a quarter of the tube; for example,
                // one segment leaves a spacer of weight 3.
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, emptySlots.toFloat())
            }
            layout.addView(spacer)
        }

        // Walks from the top element down, because the vertical layout adds views top to bottom.
        for (i in stack.size - 1 downTo 0) {
            val color = stack[i]
            val isTopLiquid = i == stack.lastIndex
            val isBottomLiquid = i == 0

            val water = View(this).apply {
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f).apply {
                    setMargins(dpToPx(2), dpToPx(1), dpToPx(2), dpToPx(1))
                }
                
                val liquidDrawable = GradientDrawable().apply {
                    setColor(color)
                    val smallRad = 5f
                    val largeRad = 40f
                    // The top segment gets slightly rounder top corners, and the bottom segment
                    // gets large bottom corners to match the tube's curve.
                    cornerRadii = floatArrayOf(
                        if (isTopLiquid) 10f else smallRad, if (isTopLiquid) 10f else smallRad,
                        if (isTopLiquid) 10f else smallRad, if (isTopLiquid) 10f else smallRad,
                        if (isBottomLiquid) largeRad else smallRad, if (isBottomLiquid) largeRad else smallRad,
                        if (isBottomLiquid) largeRad else smallRad, if (isBottomLiquid) largeRad else smallRad
                    )
                }
                background = liquidDrawable
            }
            layout.addView(water)
        }

        return layout
    }

    private fun onTubeClick(index: Int) {
        // First tap: only a non-empty tube can be picked; taps on empty tubes are ignored.
        if (selectedTubeIndex == -1) {
            if (tubes[index].isNotEmpty()) {
                selectedTubeIndex = index
                renderTubes()
            }
        } else {
            // Tapping the picked tube again clears the selection.
            if (selectedTubeIndex == index) {
                selectedTubeIndex = -1
                renderTubes()
                return
            }

            if (isValidMove(selectedTubeIndex, index)) {
                // The snapshot is taken before the pour so undo returns to the layout before it.
                saveState()
                performMove(selectedTubeIndex, index)
                selectedTubeIndex = -1
                renderTubes()
                checkWin()
            } else {
                // An invalid target just clears the selection, with no pour and no snapshot.
                selectedTubeIndex = -1
                renderTubes()
            }
        }
    }

    private fun isValidMove(from: Int, to: Int): Boolean {
        val source = tubes[from]
        val dest = tubes[to]
        if (source.isEmpty()) return false
        if (dest.size >= tubeCapacity) return false
        // A pour needs an empty target or a matching top colour, and the target must not be full.
        if (dest.isEmpty() || dest.peek() == source.peek()) return true
        return false
    }

    private fun performMove(from: Int, to: Int) {
        val source = tubes[from]
        val dest = tubes[to]
        val colorToMove = source.peek()
        
        soundPool.play(soundPour, 1f, 1f, 0, 0, 1f)

        // Pours the whole run of matching top segments while there is room: source [R,B,B] onto
        // target [G,B] moves both Bs and fills the target to 4.
        while (source.isNotEmpty() && source.peek() == colorToMove && dest.size < tubeCapacity) {
            dest.push(source.pop())
        }
        updateUndoButtonState()
    }

    private fun saveState() {
        // toList copies in index order, so the bottom comes first; undo pushes in the same order
        // to rebuild each stack unchanged.
        val currentState = tubes.map { it.toList() }
        undoStack.push(currentState)
        updateUndoButtonState()
    }

    private fun undo() {
        if (undoStack.isNotEmpty()) {
            val lastState = undoStack.pop()
            // Undoing the extra tube gives it back, to be added again later.
            if (lastState.size < tubes.size) {
                extraTubeAdded = false
                addTubeButton.isEnabled = true
                addTubeButton.alpha = 1.0f
            }
            tubes.clear()
            // Rebuilds fresh stacks from the snapshot, so later moves cannot alter it.
            lastState.forEach { tubes.add(Stack<Int>().apply { it.forEach { color -> push(color) } }) }
            selectedTubeIndex = -1
            renderTubes()
            updateUndoButtonState()
        }
    }

    private fun addExtraTube() {
        if (!extraTubeAdded) {
            // Snapshot before adding the tube, so undo can remove it again.
            saveState()
            tubes.add(Stack())
            extraTubeAdded = true
            addTubeButton.isEnabled = false
            addTubeButton.alpha = 0.5f
            renderTubes()
            Toast.makeText(this, "অতিরিক্ত টিউব যোগ করা হয়েছে!", Toast.LENGTH_SHORT).show()
        }
    }

    private fun updateUndoButtonState() {
        undoButton.isEnabled = undoStack.isNotEmpty()
        undoButton.alpha = if (undoStack.isNotEmpty()) 1.0f else 0.5f
    }

    private fun checkWin() {
        val colorsCount = (2 + (level / 2)).coerceIn(3, availableColors.size)
        val isAllFullOrEmpty = tubes.all { 
            // Passes when each tube is empty, or is full with every segment equal to its bottom
            // one; an empty extra tube does not block a win.
            it.isEmpty() || (it.size == tubeCapacity && it.all { c -> c == it.first() })
        }

        if (isAllFullOrEmpty) {
            soundPool.play(soundWin, 1f, 1f, 0, 0, 1f)
            showWinDialog()
        }
    }

    private fun showWinDialog() {
        val dialogView = LayoutInflater.from(this@WaterPuzzleActivity).inflate(R.layout.dialog_control_selection, null)
        val dialogBuilder = AlertDialog.Builder(this).apply {
            this.setView(dialogView)
            this.setCancelable(false)
        }
        val alertDialog = dialogBuilder.create()
        alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // The custom dialog is prepared but never shown; the win message uses a plain AlertDialog
        val messageTextView = dialogView.findViewById<TextView>(
            dialogView.resources.getIdentifier("textView", "id", packageName)
        )
        
        val builder = AlertDialog.Builder(this)
        builder.setTitle("অভিনন্দন! 🎉")
        builder.setMessage("আপনি লেভেল $level সফলভাবে সম্পন্ন করেছেন!")
        // Confirming the dialog moves to the next level.
        builder.setPositiveButton("পরবর্তী লেভেল") { _, _ ->
            level++
            startNewLevel()
        }
        builder.show()
    }

    private fun dpToPx(dp: Int): Int {
        // Multiplies by screen density and truncates toward zero.
        return (dp * resources.displayMetrics.density).toInt()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the loaded sounds; soundPool is always set in onCreate before this runs.
        soundPool.release()
    }
}
