/*
 * Shows Culture entries from the Firebase Realtime Database node "culture" in a list and opens a
 * detail dialog when one is tapped. cultureList is the one list shared with CultureAdapter: the
 * value listener clears and refills it in place, then tells the adapter to redraw. onCreate sets
 * up the RecyclerView before starting the load because the listener's callback uses adapter. The
 * listener stays attached until onDestroy removes it through the saved reference and listener.
 */
package com.cyranix.sarishabari.presentation.ui

import android.app.Dialog
import android.graphics.Color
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
import com.cyranix.sarishabari.domain.model.Culture
import com.cyranix.sarishabari.presentation.ui.adapter.CultureAdapter

class CultureListActivity : AppCompatActivity() {

    private var dataRef: DatabaseReference? = null
    private var eventListener: ValueEventListener? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: CultureAdapter
    /**
     * The adapter keeps this same instance, so it must be changed in place and never reassigned,
     * or the list on screen stops following the data.
     */
    private val cultureList = mutableListOf<Culture>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_culture_list)

        // Light Status Bar (Dark text on green background)
        window.statusBarColor = getColor(R.color.primary_green)
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true

        setupToolbar()
        setupRecyclerView()
        // Must come after setupRecyclerView, because onDataChange calls
        // adapter.notifyDataSetChanged and adapter is lateinit.
        loadCultureData()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener {
            finish()
        }
    }

    private fun setupRecyclerView() {
        recyclerView = findViewById(R.id.cultureRecyclerView)

        adapter = CultureAdapter(cultureList) { culture ->
            showCultureDetailDialog(culture)
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun showCultureDetailDialog(culture: Culture) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_culture_detail)

        // ডায়ালগটি বড় করে দেখানোর জন্য
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Width is 95% of the screen, so 1080 px gives 1026 px; height wraps the content.
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.95).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)

        val image = dialog.findViewById<ImageView>(R.id.dialogCultureImage)
        // With an empty URL nothing is loaded, and the image keeps whatever the layout sets.
        if (culture.imageUrl.isNotEmpty()) {
            image.load(culture.imageUrl) {
                crossfade(true)
                placeholder(R.drawable.ic_tool_culture)
                error(R.drawable.ic_tool_culture)
            }
        }

        dialog.findViewById<TextView>(R.id.dialogCultureTitle).text = culture.title
        dialog.findViewById<TextView>(R.id.dialogCultureContent).text = culture.content

        dialog.findViewById<TextView>(R.id.btnClose).setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    private fun loadCultureData() {
        // Firebase Realtime Database Instance
        val database = FirebaseDatabase.getInstance()
        val myRef = database.getReference("culture")

        // ডাটা পরিবর্তন বা রিয়েল-টাইমে ডাটা আনার জন্য ValueEventListener
        dataRef = myRef
        // The listener runs once with the current data and again on every change under the node.
        // Keeping both the reference and the listener lets onDestroy detach it.
        eventListener = myRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Without clearing, each update would add a second copy of every entry.
                cultureList.clear() // আগের ডাটা ক্লিয়ার করা

                for (postSnapshot in snapshot.children) {
                    // Firebase এর plain old Java object (POJO) ম্যাপিং
                    val culture = postSnapshot.getValue(Culture::class.java)
                    // Children that map to null are skipped, so they add no empty rows.
                    if (culture != null) {
                        cultureList.add(culture)
                    }
                }

                // ডাটা আসার পর লিস্ট আপডেট করা
                adapter.notifyDataSetChanged()
            }

            // On failure the list keeps its last contents, and only a short toast is shown.
            override fun onCancelled(databaseError: DatabaseError) {
                // ডাটা পড়া বাতিল হলে এখানে ধরা পড়বে
                Toast.makeText(this@CultureListActivity, "ডাটা লোড করতে সমস্যা হয়েছে", Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching stops callbacks into this activity once it is gone; if loading never ran, both
        // fields are null and nothing happens.
        eventListener?.let { dataRef?.removeEventListener(it) }
    }
}
