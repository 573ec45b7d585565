/*
 * Drives the submission form and the map screen under Robolectric, checking both what the user
 * sees and what lands in the database. The form activity is built lazily through act, so the first
 * use in each test wipes the whole database and only then creates the screen. submit writes one
 * value per field in fieldIds order, clicks submit and drains the main looper; records then reads
 * user_submissions back as one map of named fields per child. pick answers the activity's next
 * for-result launch with a chosen URI, so a later submit has an image to upload.
 */
package com.cyranix.sarishabari.presentation.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import com.cyranix.sarishabari.MainActivity
import com.cyranix.sarishabari.R
import com.google.android.material.navigation.NavigationView
import com.google.firebase.database.FirebaseDatabase
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MapAndSubmitTest {
    /**
     * The wipe runs before the activity is built, so it cannot erase anything the activity writes
     * while it starts.
     */
    private val act by lazy {
        FirebaseDatabase.getInstance().reference.removeValue()
        Robolectric.buildActivity(SubmitDetailsActivity::class.java).setup().get()
    }
    private val fieldIds = listOf(R.id.categoryInput, R.id.nameInput, R.id.phoneInput, R.id.addressInput, R.id.detailsInput)
    /**
     * One value per entry of fieldIds by index; full.take(n) fills the first n fields and submit
     * leaves the rest empty.
     */
    private val full = listOf("ডাক্তার", "রহিম", "01700000000", "সরিষাবাড়ী", "শিশু")

    /**
     * Main-thread callbacks, such as the upload stub's posted result, only run when the looper is
     * drained here.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun text(id: Int) = act.findViewById<EditText>(id)
    private fun button() = act.findViewById<View>(R.id.submitButton)

    private fun submit(values: List<String> = emptyList()) {
        // getOrElse writes "" for each missing index, so a field set by an earlier submit is
        // always cleared rather than left over.
        fieldIds.forEachIndexed { i, id -> text(id).setText(values.getOrElse(i) { "" }) }
        button().performClick()
        idle()
    }

    /**
     * The looper is drained between get() and reading result so that any pending main-thread work
     * runs before the snapshot is used.
     */
    private fun records() = FirebaseDatabase.getInstance().getReference("user_submissions").get()
        .also { idle() }.result.children.map { r ->
            listOf("category", "name", "phone", "address", "details", "imageUrl", "status")
                .associateWith { r.child(it).getValue(String::class.java) }
        }

    private fun pick(uri: Uri) {
        act.findViewById<View>(R.id.imagePickerCard).performClick()
        // The card click must launch an activity for result; otherwise
        // nextStartedActivityForResult is null and this line throws.
        val request = shadowOf(act).nextStartedActivityForResult.intent
        shadowOf(act).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    @Test
    fun drawerMapItemOpensMapOfSarishabari() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.nav_map, 0)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(MapActivity::class.java.name, intent.component?.className)
        val map = Robolectric.buildActivity(MapActivity::class.java, intent).setup().get()
        val web = map.findViewById<WebView>(R.id.mapWebView)
        assertTrue(web.settings.javaScriptEnabled)
        assertEquals(
            "https://www.openstreetmap.org/export/embed.html?bbox=89.76,24.68,89.90,24.80&layer=mapnik&marker=24.74,89.83",
            shadowOf(web).lastLoadedUrl
        )
    }

    @Test
    fun emptyRequiredFieldsAreFlaggedInOrder() {
        // Each call fills one more field, so each assertion sees the next missing field flagged:
        // category by toast, then name, phone and address as field errors.
        submit()
        assertEquals("অনুগ্রহ করে ক্যাটাগরি নির্বাচন করুন", ShadowToast.getTextOfLatestToast())
        submit(full.take(1))
        assertEquals("নাম লিখুন", text(R.id.nameInput).error.toString())
        submit(full.take(2))
        assertEquals("ফোন নম্বর লিখুন", text(R.id.phoneInput).error.toString())
        submit(full.take(3))
        assertEquals("ঠিকানা লিখুন", text(R.id.addressInput).error.toString())
        assertTrue(records().isEmpty())
    }

    @Test
    fun fullFormPushesPendingRecordAndClears() {
        submit(full)
        val fields = listOf("category", "name", "phone", "address", "details").zip(full).toMap()
        // Exactly one record, holding the five typed values plus an empty imageUrl and status
        // pending.
        assertEquals(listOf(fields + mapOf("imageUrl" to "", "status" to "pending")), records())
        fieldIds.forEach { assertEquals("", text(it).text.toString()) }
        assertTrue(button().isEnabled)
    }

    @Test
    fun pickedImageIsUploadedAndFormForgetsIt() {
        val bytes = byteArrayOf(1, 2, 3)
        val photo = Uri.parse("content://photos.test/1")
        // The content resolver now serves these three bytes for the photo URI, which the upload
        // stub copies.
        shadowOf(act.contentResolver).registerInputStreamSupplier(photo) { bytes.inputStream() }
        pick(photo)
        assertEquals(View.GONE, act.findViewById<View>(R.id.placeholderLayout).visibility)
        submit(full)
        // The upload stub stores the copy as a file and returns its file URI, so reading that URI
        // back must give the same three bytes.
        val url = records().single()["imageUrl"]!!
        assertArrayEquals(bytes, act.contentResolver.openInputStream(Uri.parse(url))!!.readBytes())

        // The cleared form shows the placeholder again and the next record carries no image.
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.placeholderLayout).visibility)
        submit(full)
        // Two records now: the first keeps the uploaded URL, the second has an empty imageUrl.
        assertEquals(setOf(url, ""), records().map { it["imageUrl"] }.toSet())
    }

    @Test
    fun unreadableImageShowsUploadError() {
        // The file is never created, so opening it fails, the upload reports an error and nothing
        // is pushed.
        pick(Uri.fromFile(File(act.cacheDir, "missing.png")))
        submit(full)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ছবি আপলোড ব্যর্থ: "))
        assertTrue(button().isEnabled)
        assertTrue(records().isEmpty())
    }
}
