/*
 * Shows a scrolling list of History records read from the "history" node of Firebase Realtime
 * Database, and opens a detail dialog when a row is tapped. onCreate wires the toolbar and builds
 * the adapter over the shared historyList, then attaches a value listener. Each snapshot refills
 * that same list and tells the adapter to redraw. The listener and its reference are kept so
 * onDestroy can detach them.
 */
package com.cyranix.sarishabari.presentation.ui

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.load

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.cyranix.sarishabari.R
import com.cyranix.sarishabari.domain.model.History
import com.cyranix.sarishabari.presentation.ui.adapter.HistoryAdapter

class HistoryListActivity : AppCompatActivity() {

    /**
     * Kept so onDestroy removes the listener from the same reference it was added to; null until
     * loadHistoryData runs.
     */
    private var dataRef: DatabaseReference? = null
    private var eventListener: ValueEventListener? = null
    private lateinit var adapter: HistoryAdapter
    private lateinit var recyclerView: RecyclerView
    /**
     * The adapter holds this exact list instance, so the listener mutates it in place; replacing
     * the list object would leave the adapter showing stale rows.
     */
    private val historyList = mutableListOf<History>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history_list)
        window.statusBarColor = getColor(R.color.primary_green)
        WindowCompat.getInsetsController(window, window.decorView)
            .isAppearanceLightStatusBars = true

        setupToolbar()
        // Must come before loadHistoryData, because onDataChange calls
        // adapter.notifyDataSetChanged and adapter is lateinit.
        setupRecyclerView()
        loadHistoryData()
    }

    private fun setupToolbar() {
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }
    }

    private fun setupRecyclerView() {
        recyclerView = findViewById(R.id.historyRecyclerView)
        // Row taps are routed back here, and the tapped item is passed straight to the dialog.
        adapter = HistoryAdapter(historyList) { history ->
            showHistoryDetailDialog(history)
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    /**
     * Builds a new Dialog on every call, filled only from the History passed in, not from
     * historyList.
     */
    private fun showHistoryDetailDialog(history: History) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_history_detail)

        // dialog এর width ও height সেট করা
        dialog.window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(0))
            // The dialog is 95% of screen width, truncated to whole pixels: a 1080 px wide screen
            // gives 1026 px, and the height wraps the content.
            val width = (resources.displayMetrics.widthPixels * 0.95).toInt()
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        val image = dialog.findViewById<ImageView>(R.id.dialogHistoryImage)

        // ছবি লোড করা
        if (history.imageUrl.isNotEmpty()) {
            image.load(history.imageUrl) {
                crossfade(true)
                placeholder(R.drawable.ic_tool_history)
                error(R.drawable.ic_tool_history)
            }
        }

        dialog.findViewById<TextView>(R.id.dialogHistoryTitle).text = history.title
        dialog.findViewById<TextView>(R.id.dialogHistoryContent).text = history.content

        dialog.findViewById<TextView>(R.id.btnClose).setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    private fun loadHistoryData() {
        val db = FirebaseDatabase.getInstance()
        val ref = db.getReference("history")

        dataRef = ref
        // addValueEventListener returns the listener it was given. It fires once with the current
        // data and again on every change under "history".
        eventListener = ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Clearing first makes each snapshot replace the whole list rather than append to
                // it.
                historyList.clear()

                for (snap in snapshot.children) {
                    // Children that cannot be mapped to History come back null and are skipped, so
                    // the list can be shorter than the child count.
                    val history = snap.getValue(History::class.java)
                    history?.let { historyList.add(it) }
                }

                adapter.notifyDataSetChanged()
            }

            // On failure the current list is left as it is and only a short toast is shown.
            override fun onCancelled(error: DatabaseError) {
                Toast.makeText(this@HistoryListActivity, "ডাটা লোড করতে সমস্যা হয়েছে", Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops callbacks from reaching this destroyed activity; if no listener was attached, both
        // fields are null and nothing happens.
        eventListener?.let { dataRef?.removeEventListener(it) }
    }
}
