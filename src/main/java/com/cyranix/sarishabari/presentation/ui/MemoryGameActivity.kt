/*
 * Runs a card-matching game on a four-column grid of sixteen face-down cards, where each of eight
 * icons appears twice. Taps go from the adapter's click listener into onCardClicked. That method
 * reveals cards through the adapter and counts one move per pair of taps. It then either marks a
 * match or schedules both cards to turn back after one second. The activity keeps the turn state
 * (first card, processing flag, counters), while the adapter keeps per-card revealed and matched
 * flags. startNewGame must run after initViews because it needs the grid and the stat views.
 */
package com.cyranix.sarishabari.presentation.ui

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.cyranix.sarishabari.R

class MemoryGameActivity : AppCompatActivity() {

    private lateinit var memoryGrid: RecyclerView
    private lateinit var movesText: TextView
    private lateinit var pairsText: TextView
    
    private var moves = 0
    private var pairsFound = 0
    /**
     * Set while a second card is face up and being judged. onCardClicked ignores every tap until
     * it is cleared, so a third card can't be opened mid-turn.
     */
    private var isProcessing = false
    /**
     * Position of the first card of the current turn, or null when the next tap starts a new turn.
     */
    private var firstCardPos: Int? = null
    /**
     * Bound to the main looper so the delayed turn-back runs on the UI thread. startNewGame clears
     * it to drop a pending turn-back.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Sixteen entries holding each of eight strings twice. The win check in onCardClicked relies
     * on there being exactly eight pairs.
     */
    private val cardIcons = listOf(
        "\uD83E\uDD81", "\uD83D\uDC2F", "\uD83D\uDC36", "\uD83D\uDC31", "\uD83D\uDC2D", "\uD83D\uDC39", "\uD83D\uDC30", "\uD83E\uDD8A",
        "\uD83E\uDD81", "\uD83D\uDC2F", "\uD83D\uDC36", "\uD83D\uDC31", "\uD83D\uDC2D", "\uD83D\uDC39", "\uD83D\uDC30", "\uD83E\uDD8A"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_memory_game)

        window.statusBarColor = Color.parseColor("#F57C00") // Orange 700
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true

        setupToolbar()
        initViews()
        startNewGame()
    }

    private fun setupToolbar() {
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
    }

    private fun initViews() {
        memoryGrid = findViewById(R.id.memoryGrid)
        movesText = findViewById(R.id.movesText)
        pairsText = findViewById(R.id.pairsText)
        // Four columns over sixteen cards gives a 4x4 grid.
        memoryGrid.layoutManager = GridLayoutManager(this, 4)
        findViewById<MaterialButton>(R.id.btnReset).setOnClickListener { startNewGame() }
    }

    /**
     * A fresh adapter gets new state arrays, so every card starts face down. Dropping a pending
     * turn-back and resetting the turn fields first means no half-finished turn carries over.
     */
    private fun startNewGame() {
        handler.removeCallbacksAndMessages(null)
        moves = 0
        pairsFound = 0
        isProcessing = false
        firstCardPos = null
        updateStats()
        
        // shuffled returns a new list, so cardIcons keeps its fixed order for the next game.
        val shuffledCards = cardIcons.shuffled()
        adapter = MemoryAdapter(shuffledCards) { pos -> onCardClicked(pos) }
        memoryGrid.adapter = adapter
        
        Toast.makeText(this, "স্মৃতি পরীক্ষা শুরু! শুভকামনা!", Toast.LENGTH_SHORT).show()
    }

    /**
     * Reassigned on every new game. The delayed turn-back reads this property only when it runs,
     * so a callback left pending would act on the new game's cards.
     */
    private lateinit var adapter: MemoryAdapter

    /**
     * The first tap of a turn only reveals and remembers its card. The second tap reveals, counts
     * a move and compares the two texts. Example: taps on 3 then 9 set firstCardPos to 3, raise
     * moves to 1, then compare cards[3] with cards[9].
     */
    private fun onCardClicked(position: Int) {
        // Matched cards keep their revealed flag, so this one check rejects taps both on the open
        // first card and on cards already matched.
        if (isProcessing || adapter.isCardRevealed(position)) return

        adapter.revealCard(position)

        if (firstCardPos == null) {
            firstCardPos = position
        } else {
            moves++
            updateStats()
            // Locks input before comparing. On a match it is released at once; on a mismatch it is
            // released only after the delayed hide.
            isProcessing = true

            val p1 = firstCardPos!!
            val p2 = position
            val card1 = adapter.getCardContent(p1)
            val card2 = adapter.getCardContent(p2)

            if (card1 == card2) {
                // Match!
                pairsFound++
                updateStats()
                // Clearing the first position ends the turn, so the next tap starts a fresh pair.
                firstCardPos = null
                isProcessing = false
                adapter.setMatched(p1, p2)
                
                // Eight matched pairs means all sixteen cards are open and the game is won.
                if (pairsFound == 8) {
                    Toast.makeText(this, "অভিনন্দন! আপনি জিতেছেন! \uD83C\uDF89", Toast.LENGTH_LONG).show()
                }
            } else {
                // No match
                handler.postDelayed({
                    // Runs one second later. Both cards flip back and the turn fields reset only
                    // now, so no new turn can start while the wrong pair is still shown.
                    adapter.hideCard(p1)
                    adapter.hideCard(p2)
                    firstCardPos = null
                    isProcessing = false
                }, 1000)
            }
        }
    }

    /**
     * Refreshes both labels from the counters. The pairs label always shows a total of eight.
     */
    private fun updateStats() {
        movesText.text = "চাল: $moves"
        pairsText.text = "\u099c\u09cb\u09a1\u09bc\u09be: $pairsFound/8"
    }

    /**
     * Holds the shuffled card texts plus parallel revealed and matched flags indexed by position.
     * Every state change calls notifyItemChanged, so only the affected card is rebound.
     */
    inner class MemoryAdapter(private val cards: List<String>, private val onClick: (Int) -> Unit) :
        RecyclerView.Adapter<MemoryAdapter.ViewHolder>() {

        private val revealedState = BooleanArray(cards.size)
        private val matchedState = BooleanArray(cards.size)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_memory_card, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Every bind rebuilds the card from the flags, so a recycled holder never keeps a
            // stale face or background. A card shows its face when revealed or matched, and only
            // matched cards get the tinted background.
            holder.cardContent.text = cards[position]
            
            // Handle visibility based on state
            if (revealedState[position] || matchedState[position]) {
                holder.cardBack.visibility = View.GONE
                holder.cardContent.visibility = View.VISIBLE
                holder.container.setBackgroundColor(if (matchedState[position]) Color.parseColor("#C8E6C9") else Color.WHITE)
            } else {
                holder.cardBack.visibility = View.VISIBLE
                holder.cardContent.visibility = View.GONE
                holder.container.setBackgroundColor(Color.parseColor("#FFFFFF"))
            }

            // Filters out taps on open cards before calling back. onCardClicked checks again
            // because the activity owns the turn rules.
            holder.itemView.setOnClickListener {
                if (!matchedState[position] && !revealedState[position]) {
                    onClick(position)
                }
            }
        }

        override fun getItemCount() = cards.size

        fun isCardRevealed(position: Int) = revealedState[position]
        fun getCardContent(position: Int) = cards[position]

        fun revealCard(position: Int) {
            revealedState[position] = true
            notifyItemChanged(position)
        }

        fun hideCard(position: Int) {
            revealedState[position] = false
            notifyItemChanged(position)
        }

        /**
         * Sets only the matched flags. The revealed flags stay true, which is what lets
         * isCardRevealed reject later taps on matched cards.
         */
        fun setMatched(p1: Int, p2: Int) {
            matchedState[p1] = true
            matchedState[p2] = true
            notifyItemChanged(p1)
            notifyItemChanged(p2)
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val cardBack: ImageView = view.findViewById(R.id.cardBack)
            val cardContent: TextView = view.findViewById(R.id.cardContent)
            val container: View = view.findViewById(R.id.cardView)
        }
    }
}
