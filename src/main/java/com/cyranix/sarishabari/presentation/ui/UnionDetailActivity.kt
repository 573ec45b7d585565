/*
 * Shows one union's description, village list and representatives, keyed by the UNION_ID extra.
 * onCreate finishes early when there is no id. Otherwise it binds views, builds the adapter and
 * attaches two Firebase Realtime Database listeners: one on unions/<id>, and one on the whole
 * representatives node, which is filtered on the device by area. Both listeners stay live and
 * update the screen on each change until onDestroy removes them. The adapter wraps
 * representativeList itself, so the listener refills that list in place and then notifies the
 * adapter.
 */
package com.cyranix.sarishabari.presentation.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.cyranix.sarishabari.R
import com.cyranix.sarishabari.domain.model.Representative
import com.cyranix.sarishabari.domain.model.UnionDetail
import com.cyranix.sarishabari.presentation.ui.adapter.RepresentativeAdapter

class UnionDetailActivity : AppCompatActivity() {

    private lateinit var unionId: String
    private lateinit var unionName: String
    private lateinit var descriptionTv: TextView
    private lateinit var villagesTv: TextView
    private lateinit var repsTitleTv: TextView
    private lateinit var repsRecyclerView: RecyclerView
    
    /**
     * This same instance is handed to RepresentativeAdapter, so it must be mutated in place rather
     * than reassigned, or the adapter would stop seeing updates.
     */
    private val representativeList = arrayListOf<Representative>()
    private lateinit var repsAdapter: RepresentativeAdapter

    /**
     * Each reference is kept together with its listener so that onDestroy can detach exactly what
     * was attached. They stay null, and onDestroy does nothing, when onCreate finished before
     * loading began.
     */
    private var unionRef: DatabaseReference? = null
    private var unionListener: ValueEventListener? = null
    private var repsRef: DatabaseReference? = null
    private var repsListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_union_detail)

        // ১. Intent থেকে ডাটা নেওয়া
        unionId = intent.getStringExtra("UNION_ID") ?: ""
        // Falls back to a fixed Bengali label when no name was passed. This value becomes the
        // toolbar title, and it is also the area matched for ids that have no Bengali mapping.
        unionName = intent.getStringExtra("UNION_NAME") ?: "ইউনিয়ন তথ্য"

        // ২. যদি unionId না থাকে তবে ক্লোজ করুন
        if (unionId.isEmpty()) {
            // finish() does not stop onCreate, so the return is needed to skip view setup and
            // listener registration. onDestroy still runs later, with null listeners.
            finish()
            return
        }

        // ৩. Status Bar সেটআপ
        window.statusBarColor = getColor(R.color.primary_green)
        
        WindowCompat.getInsetsController(window, window.decorView)?.let { controller ->
            // সাদা আইকন চাইলে false করুন
            controller.isAppearanceLightStatusBars = true 
        }

        // Order matters here. setupRecyclerView uses repsRecyclerView from initViews, and the
        // representatives callback uses repsAdapter, so loading starts last.
        initViews()
        setupToolbar()
        setupRecyclerView()
        
        // ৪. ডাটা লোড করা শুরু করুন
        loadUnionData()
        loadRepresentatives()
    }

    private fun initViews() {
        descriptionTv = findViewById(R.id.descriptionTv)
        villagesTv = findViewById(R.id.villagesTv)
        repsTitleTv = findViewById(R.id.repsTitleTv)
        repsRecyclerView = findViewById(R.id.representativesRecyclerView)
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = unionName // ইউনিয়নের নাম টাইটেলে সেট করা
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun setupRecyclerView() {
        repsAdapter = RepresentativeAdapter(representativeList)
        repsRecyclerView.layoutManager = LinearLayoutManager(this)
        repsRecyclerView.adapter = repsAdapter
    }

    private fun loadUnionData() {
        val database = FirebaseDatabase.getInstance()
        unionRef = database.getReference("unions").child(unionId)

        // addValueEventListener returns the listener it was given, and that listener is stored for
        // removal. The callback fires once with the current data and again on every change under
        // unions/<id>.
        unionListener = unionRef?.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()) {
                    val union = snapshot.getValue(UnionDetail::class.java)
                    // A null result from getValue leaves both texts as they were.
                    union?.let {
                        // Empty fields get placeholder text rather than leaving the view blank.
                        descriptionTv.text = it.description.ifEmpty { "বর্ণনা পাওয়া যায়নি" }
                        villagesTv.text = it.villages.ifEmpty { "গ্রামের তালিকা পাওয়া যায়নি" }
                    }
                } else {
                    // A missing node shows its own placeholders, distinct from the empty-field
                    // ones above.
                    descriptionTv.text = "তথ্য এখনো যোগ করা হয়নি।"
                    villagesTv.text = "তালিকা এখনো যোগ করা হয়নি।"
                }
            }

            override fun onCancelled(error: DatabaseError) {
                Toast.makeText(this@UnionDetailActivity, "ডাটা লোড করতে সমস্যা হয়েছে", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun loadRepresentatives() {
        val database = FirebaseDatabase.getInstance()
        // The whole representatives node is listened to, and each record is matched to this union
        // by its area field. The area is compared against a Bengali name derived from unionId. Ids
        // with no entry in that mapping, such as pourosova, compare against unionName instead,
        // which is the title passed from UnionActivity.
        repsRef = database.getReference("representatives")
        
        // ইউনিয়নের আইডিকে বাংলা নামে রূপান্তর (RTDB এ যেভাবে সেভ করা আছে)
        val dbUnionName = when(unionId) {
            "satpoa" -> "সাতপোয়া ইউনিয়ন"
            "pogoldigha" -> "পোগলদিঘা ইউনিয়ন"
            "doyail" -> "ডোয়াইল ইউনিয়ন"
            "pingna" -> "পিংনা ইউনিয়ন"
            "bhatara" -> "ভাটারা ইউনিয়ন"
            "aona" -> "আওনা ইউনিয়ন"
            "mahadan" -> "মহাদান ইউনিয়ন"
            "kamrabad" -> "কামরাবাদ ইউনিয়ন"
            else -> unionName
        }

        repsListener = repsRef?.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Clearing first makes each callback rebuild the list from the full snapshot, so
                // removed or edited records do not linger as duplicates.
                representativeList.clear()
                if (snapshot.exists()) {
                    for (snap in snapshot.children) {
                        val rep = snap.getValue(Representative::class.java)
                        rep?.let {
                            // শুধুমাত্র এই ইউনিয়নের নেতার তথ্য ফিল্টার করা
                            if (it.area == dbUnionName) {
                                representativeList.add(it)
                            }
                        }
                    }
                }
                
                // যদি ডাটা থাকে তবেই টাইটেল দেখাবে
                if (representativeList.isNotEmpty()) {
                    // The heading shows only when at least one representative matched; a missing
                    // node or no matches hides it.
                    repsTitleTv.visibility = View.VISIBLE
                } else {
                    repsTitleTv.visibility = View.GONE
                }
                // A full refresh, since any position in the list may have changed.
                repsAdapter.notifyDataSetChanged()
            }

            override fun onCancelled(error: DatabaseError) {
                // Only a toast is shown; the list and the heading keep their previous state.
                Toast.makeText(this@UnionDetailActivity, "ডাটা লোড করতে সমস্যা হয়েছে", Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching here stops the callbacks from updating views of a destroyed activity. Without
        // it, the listeners would keep running and keep holding this activity.
        unionListener?.let { unionRef?.removeEventListener(it) }
        repsListener?.let { repsRef?.removeEventListener(it) }
    }
}
