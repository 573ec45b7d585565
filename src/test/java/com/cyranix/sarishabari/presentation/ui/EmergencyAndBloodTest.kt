/*
 * Checks the emergency screen and the blood-donor list under Robolectric, reusing the seeding,
 * layout and click helpers from DirectoryGroup2Test.kt. The emergency screen shows six built-in
 * contacts until a record appears under its node, and then lists only the stored ones. Both
 * screens must stop updating once they are destroyed.
 */
package com.cyranix.sarishabari.presentation.ui

import android.content.Intent
import android.os.Looper
import com.cyranix.sarishabari.R
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EmergencyAndBloodTest {

    @Test
    fun emergencyShowsDefaultsUntilContactsAreStored() {
        // openWith clears the whole database and writes only to the unrelated node "other", so the
        // emergency node starts empty.
        val activity = openWith(EmergencyActivity::class.java, "other", emptyMap(), emptyMap())
        var list = rows(activity, R.id.emergencyRecyclerView)
        // With nothing stored, the six default entries appear, and the first one dials 999.
        assertEquals(6, list.size)
        assertEquals("জাতীয় জরুরি সেবা", list[0].text(R.id.emergencyName))
        val call = clickFor(activity, list[0].findViewById(R.id.btnCall))!!
        assertEquals(Intent.ACTION_DIAL to "tel:999", call.action to call.dataString)

        FirebaseDatabase.getInstance().getReference("emergency/a")
            .setValue(mapOf("name" to "Thana", "type" to "পুলিশ", "phone" to "100", "address" to "Sadar"))
        // The open screen's listener receives the new record when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        list = rows(activity, R.id.emergencyRecyclerView)
        // single() fails unless the one stored record replaced all six defaults.
        assertEquals(listOf("Thana", "পুলিশ", "Sadar"), listOf(R.id.emergencyName, R.id.emergencyType, R.id.emergencyAddress).map { list.single().text(it) })
        assertEquals("tel:100", clickFor(activity, list[0].findViewById(R.id.btnCall))!!.dataString)
    }

    @Test
    fun closedScreensStopListening() {
        assertStopsListeningOnceClosed(EmergencyActivity::class.java, "emergency", R.id.emergencyRecyclerView)
        assertStopsListeningOnceClosed(BloodDonorListActivity::class.java, "blood", R.id.bloodRecyclerView)
    }

    @Test
    fun bloodDonorsAreListed() {
        val activity = openWith(BloodDonorListActivity::class.java, "blood",
            mapOf("name" to "Rahim", "bloodGroup" to "A+", "address" to "Pingna", "lastDonation" to "2024-01-05"),
            mapOf("name" to "Karim", "bloodGroup" to "O-", "address" to "Aona", "lastDonation" to "2023-11-20"))
        val list = rows(activity, R.id.bloodRecyclerView)
        assertEquals(listOf("A+", "Rahim", "Pingna"), listOf(R.id.bloodGroupBadge, R.id.donorName, R.id.donorAddress).map { list[0].text(it) })
        assertEquals(listOf("O-", "Karim"), listOf(R.id.bloodGroupBadge, R.id.donorName).map { list[1].text(it) })
        // contains is used because the date sits inside other text in that view.
        assertEquals(true, list[1].text(R.id.lastDonation).contains("2023-11-20"))
    }
}
