/*
 * Collects a user's listing submission (category, name, phone, address, optional details and an
 * optional image) and writes it to Firebase Realtime Database under user_submissions with a
 * pending status. Tapping the submit button runs validation. It then either uploads the chosen
 * image through Cloudinary's MediaManager and saves the returned URL, or saves straight away with
 * no image. The picked image URI is kept in imageUri from the picker callback until the upload.
 * The submit button stays disabled for the whole asynchronous round trip and is re-enabled by the
 * callbacks that report the outcome.
 */
package com.cyranix.sarishabari.presentation.ui

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import com.cloudinary.android.MediaManager
import com.cloudinary.android.callback.ErrorInfo
import com.cloudinary.android.callback.UploadCallback
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.database.FirebaseDatabase
import com.cyranix.sarishabari.R

class SubmitDetailsActivity : AppCompatActivity() {

    /**
     * The view fields are lateinit and assigned only in initViews, so any method that touches them
     * must run after onCreate has called initViews.
     */
    private lateinit var categoryInput: AutoCompleteTextView
    private lateinit var nameInput: TextInputEditText
    private lateinit var phoneInput: TextInputEditText
    private lateinit var addressInput: TextInputEditText
    private lateinit var detailsInput: TextInputEditText
    private lateinit var submitButton: MaterialButton
    private lateinit var btnBack: ImageButton
    private lateinit var imagePickerCard: MaterialCardView
    private lateinit var selectedImage: ImageView
    private lateinit var placeholderLayout: LinearLayout

    /**
     * Set only by the picker callback and reset by clearForm; submitData branches on it to decide
     * whether an upload happens first.
     */
    private var imageUri: Uri? = null

    // Image picker launcher
    private val pickImage: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // The launcher is registered as a field initializer, so registration happens before
            // the activity reaches STARTED, as AndroidX requires. A cancelled pick delivers null,
            // which leaves any earlier selection in place.
            imageUri = uri
            selectedImage.setImageURI(uri)
            selectedImage.visibility = View.VISIBLE
            placeholderLayout.visibility = View.GONE
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_submit_details)

        // The status bar is painted the primary green, and light status-bar appearance is turned
        // off so its icons are drawn light against it.
        window.statusBarColor = getColor(R.color.primary_green)
        val windowInsetsController =
            WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = false


        // initViews must run first because the dropdown and button setup use the lateinit views.
        // Cloudinary is set up last, which still comes before any upload because uploads start
        // only from a click.
        initViews()
        setupCategoryDropdown()
        setupSubmitButton()
        setupCloudinary()
    }

    private fun setupCloudinary() {

        try {
            val config: Map<String, Any> = mapOf(
                "cloud_name" to "your_cloud_name",
                "secure" to true
            )

            MediaManager.init(this, config)
        } catch (e: Exception) {
        }
    }

    private fun initViews() {
        categoryInput = findViewById(R.id.categoryInput)
        nameInput = findViewById(R.id.nameInput)
        phoneInput = findViewById(R.id.phoneInput)
        addressInput = findViewById(R.id.addressInput)
        detailsInput = findViewById(R.id.detailsInput)
        submitButton = findViewById(R.id.submitButton)
        btnBack = findViewById(R.id.btnBack)
        imagePickerCard = findViewById(R.id.imagePickerCard)
        selectedImage = findViewById(R.id.selectedImage)
        placeholderLayout = findViewById(R.id.placeholderLayout)

        btnBack.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        // Image picker click
        imagePickerCard.setOnClickListener {
            // The MIME filter limits the picker to images; the result arrives in the pickImage
            // callback.
            pickImage.launch("image/*")
        }
    }

    /**
     * The dropdown offers a fixed list of category labels, but the value submitted is whatever
     * text the field holds when validateInputs and saveDataToDatabase read it.
     */
    private fun setupCategoryDropdown() {
        val categories = arrayOf(
            "ডাক্তার",
            "শিক্ষক",
            "হাসপাতাল",
            "স্কুল",
            "রেস্টুরেন্ট",
            "হোটেল",
            "দোকান",
            "যাতায়াত",
            "পুলিশ",
            "ফায়ার সার্ভিস",
            "ব্যাংক",
            "ঔষধ",
            "আইনজীবী",
            "ইলেকট্রনিক্স",
            "প্লাম্বার",
            "মিস্ত্রি",
            "পর্যটন স্থান",
            "ইতিহাস",
            "সংস্কৃতি",
            "রক্তদাতা"
        )

        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_dropdown_item_1line,
            categories
        )
        categoryInput.setAdapter(adapter)
    }

    private fun setupSubmitButton() {
        // Validation gates the submission; if it fails, nothing changes beyond the feedback that
        // validateInputs shows.
        submitButton.setOnClickListener {
            if (validateInputs()) {
                submitData()
            }
        }
    }

    /**
     * Checks the required fields in a fixed order: category, name, phone, address; details is
     * optional. Only the first empty field gets feedback, so with name and phone both blank only
     * nameInput shows an error until the name is filled. Values are trimmed, so whitespace-only
     * input counts as empty. A missing category gets a Toast rather than a field error.
     */
    private fun validateInputs(): Boolean {
        val category = categoryInput.text.toString().trim()
        val name = nameInput.text.toString().trim()
        val phone = phoneInput.text.toString().trim()
        val address = addressInput.text.toString().trim()

        return when {
            category.isEmpty() -> {
                Toast.makeText(this, "অনুগ্রহ করে ক্যাটাগরি নির্বাচন করুন", Toast.LENGTH_SHORT).show()
                false
            }

            name.isEmpty() -> {
                nameInput.error = "নাম লিখুন"
                false
            }

            phone.isEmpty() -> {
                phoneInput.error = "ফোন নম্বর লিখুন"
                false
            }

            address.isEmpty() -> {
                addressInput.error = "ঠিকানা লিখুন"
                false
            }

            else -> true
        }
    }

    private fun submitData() {
        // Disabling the button stops a second tap from starting a duplicate upload or push while
        // the first is in flight. The upload error path and both database callbacks restore it.
        submitButton.isEnabled = false
        submitButton.text = "জমা হচ্ছে..."

        if (imageUri != null) {
            uploadImageAndData()
        } else {
            saveDataToDatabase(null)
        }
    }

    private fun uploadImageAndData() {
        // The upload is unsigned, uses the named upload preset and runs asynchronously once
        // dispatched; the callbacks below carry the flow onward.
        MediaManager.get().upload(imageUri)
            .unsigned("sarishabari_preset")
            .callback(object : UploadCallback {
                override fun onStart(requestId: String) {
                }

                override fun onProgress(requestId: String, bytes: Long, totalBytes: Long) {
                }

                override fun onSuccess(requestId: String, resultData: Map<*, *>) {
                    // A missing or non-String secure_url becomes null through the safe cast.
                    // saveDataToDatabase then stores an empty imageUrl, so the record is still
                    // written without the image link.
                    val downloadUrl = resultData["secure_url"] as? String
                    saveDataToDatabase(downloadUrl)
                }

                override fun onError(requestId: String, error: ErrorInfo) {
                    Toast.makeText(
                        this@SubmitDetailsActivity,
                        "ছবি আপলোড ব্যর্থ: ${error.description}",
                        Toast.LENGTH_SHORT
                    ).show()
                    // On error the form stays filled, including imageUri, so the next tap retries
                    // the same upload.
                    submitButton.isEnabled = true
                    submitButton.text = "জমা দিন"
                }

                override fun onReschedule(requestId: String, error: ErrorInfo) {
                }
            })
            .dispatch()
    }

    private fun saveDataToDatabase(imageUrl: String?) {
        // The fields are read again here rather than passed in from validation. After an image
        // upload, the saved values are what the form holds when the upload finishes, not what it
        // held at tap time.
        val category = categoryInput.text.toString().trim()
        val name = nameInput.text.toString().trim()
        val phone = phoneInput.text.toString().trim()
        val address = addressInput.text.toString().trim()
        val details = detailsInput.text.toString().trim()

        // Every record gets status pending and a timestamp from the device clock in epoch
        // milliseconds. imageUrl is never null, because an absent image becomes an empty string.
        val submissionData = hashMapOf(
            "category" to category,
            "name" to name,
            "phone" to phone,
            "address" to address,
            "details" to details,
            "imageUrl" to (imageUrl ?: ""),
            "status" to "pending",
            "timestamp" to System.currentTimeMillis()
        )

        val database = FirebaseDatabase.getInstance()
        val submissionsRef = database.getReference("user_submissions")

        // push() creates a new child under a generated unique key, so repeated submissions add
        // entries instead of overwriting one another.
        submissionsRef.push().setValue(submissionData)
            .addOnSuccessListener {
                Toast.makeText(
                    this,
                    "তথ্য সফলভাবে জমা হয়েছে! যাচাই করার পর যুক্ত করা হবে।",
                    Toast.LENGTH_LONG
                ).show()
                // The form is cleared only on success, so a failed write leaves the input in place
                // for another attempt.
                clearForm()
                submitButton.isEnabled = true
                submitButton.text = "জমা দিন"
            }
            .addOnFailureListener { e ->
                Toast.makeText(this, "ত্রুটি: ${e.message}", Toast.LENGTH_SHORT).show()
                submitButton.isEnabled = true
                submitButton.text = "জমা দিন"
            }
    }

    /**
     * Resets the text fields and the chosen image so the next submission starts empty. The
     * ImageView is hidden rather than cleared, and a later pick replaces its content.
     */
    private fun clearForm() {
        categoryInput.setText("")
        nameInput.setText("")
        phoneInput.setText("")
        addressInput.setText("")
        detailsInput.setText("")
        imageUri = null
        selectedImage.visibility = View.GONE
        placeholderLayout.visibility = View.VISIBLE
    }
}
