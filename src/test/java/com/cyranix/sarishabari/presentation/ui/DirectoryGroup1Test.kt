/*
 * A parameterized test covers ten directory screens that share one flow. Each screen lists rows
 * from a database node and filters them by name regardless of case. Tapping a row opens a detail
 * dialog, whose call button dials the phone and whose map button opens the stored location or a
 * geo search on the address. The dialog shows a placeholder when no image is stored. Each case
 * supplies the screen, its node, the list's id, the field shown beside the name, and the row and
 * dialog view ids. DirectoryGroup1OtherTest covers extra fields and the police search.
 */
package com.cyranix.sarishabari.presentation.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.cyranix.sarishabari.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// openWith, rows, text and clickFor come from DirectoryGroup2Test.kt.

private fun Activity.dialogOf(listId: Int, row: Int): android.app.Dialog {
    // No idle is run here, so the dialog must be shown during the click itself.
    rows(this, listId)[row].performClick()
    return ShadowDialog.getLatestDialog()
}

private fun android.app.Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

/** Directories whose list, name search and detail dialog follow the same path. */
@RunWith(ParameterizedRobolectricTestRunner::class)
class DirectoryGroup1Test(
    private val cls: Class<out Activity>, private val node: String, private val listId: Int,
    private val second: String, // the field shown next to the name
    private val rowIds: List<Int>, // name, second, address (0 where the row has none)
    private val dialogIds: List<Int> // name, second
) {
    companion object {
        /**
         * Builds the ids from a naming pattern. For example, p = hospital gives
         * hospitalRecyclerView, hospitalName, hospitalType and hospitalAddress, and d = Hospital
         * gives dialogHospitalName and dialogHospitalType. The second field of these cases is
         * always type.
         */
        private fun case(cls: Class<out Activity>, node: String, p: String, d: String) = arrayOf(cls, node,
            id("${p}RecyclerView"), "type", listOf(id("${p}Name"), id("${p}Type"), id("${p}Address")), listOf(id("dialog${d}Name"), id("dialog${d}Type")))

        /**
         * Looks up an R.id field by name. An unknown name throws NoSuchFieldException while the
         * cases are being built.
         */
        private fun id(name: String) = R.id::class.java.getField(name).getInt(null)

        /**
         * The test name is {1}, the database node. Doctor and teacher are listed in full because
         * their second field differs and their rows have no address (0).
         */
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
        fun cases() = listOf(
            arrayOf(DoctorListActivity::class.java, "doctors", R.id.doctorRecyclerView, "specialty",
                listOf(R.id.doctorName, R.id.doctorSpecialty, 0), listOf(R.id.dialogDoctorName, R.id.dialogDoctorSpecialty)),
            arrayOf(TeacherListActivity::class.java, "teachers", R.id.teacherRecyclerView, "subject",
                listOf(R.id.teacherName, R.id.teacherSubject, 0), listOf(R.id.dialogTeacherName, R.id.dialogTeacherSubject)),
            case(HospitalListActivity::class.java, "hospitals", "hospital", "Hospital"),
            case(SchoolListActivity::class.java, "schools", "school", "School"),
            case(RestaurantListActivity::class.java, "restaurants", "restaurant", "Restaurant"),
            case(HotelListActivity::class.java, "hotels", "hotel", "Hotel"),
            case(ShopListActivity::class.java, "shops", "shop", "Shop"),
            case(TransportListActivity::class.java, "transports", "transport", "Transport"),
            case(PoliceListActivity::class.java, "police", "police", "Police"),
            case(FireServiceListActivity::class.java, "fire_service", "fireService", "FireService")
        )
    }

    @Test
    fun closedScreenStopsListening() = assertStopsListeningOnceClosed(cls, node, listId)

    @Test
    fun listsSearchesAndOpensDetails() {
        // Alpha has every field. Beta has no phone and no locationUrl, so the two dialogs take
        // different branches.
        val activity = openWith(cls, node,
            mapOf("name" to "Alpha", second to "Kind one", "phone" to "01711", "address" to "Station Road", "locationUrl" to "https://maps.example/a"),
            mapOf("name" to "Beta", second to "Kind two", "address" to "Bazar Road"))
        val list = rows(activity, listId)
        assertEquals(listOf("Alpha" to "Kind one", "Beta" to "Kind two"), list.map { it.text(rowIds[0]) to it.text(rowIds[1]) })
        // The address is checked only for screens whose row shows one.
        if (rowIds[2] != 0) assertEquals("Station Road", list[0].text(rowIds[2]))

        val search = activity.findViewById<EditText>(R.id.searchEditText)
        // BET matches Beta even though the case differs. Clearing the text brings back both rows.
        search.setText("BET")
        assertEquals(listOf("Beta"), rows(activity, listId).map { it.text(rowIds[0]) })
        search.setText("")
        assertEquals(2, rows(activity, listId).size)

        var dialog = activity.dialogOf(listId, 0)
        assertEquals(listOf("Alpha", "Kind one", "Station Road", "01711"),
            (dialogIds + R.id.dialogAddress + R.id.dialogPhone).map { dialog.text(it) })
        // no image stored: the dialog shows a placeholder, not an empty box
        assertNotNull(dialog.findViewById<ImageView>(id(activity.resources.getResourceEntryName(dialogIds[0]).replace("Name", "Image"))).drawable)
        val call = clickFor(activity, dialog.findViewById(R.id.dialogBtnCall))!!
        // The call button opens the dialer with ACTION_DIAL. It does not place the call directly.
        assertEquals(Intent.ACTION_DIAL to "tel:01711", call.action to call.dataString)
        assertEquals("https://maps.example/a", clickFor(activity, dialog.findViewById(R.id.dialogBtnMap))!!.dataString)

        dialog = activity.dialogOf(listId, 1)
        assertEquals("Beta", dialog.text(dialogIds[0]))
        // Without a locationUrl, the map falls back to a geo query on the address, with spaces
        // percent-encoded.
        assertEquals("geo:0,0?q=Bazar%20Road", clickFor(activity, dialog.findViewById(R.id.dialogBtnMap))!!.dataString)
        // Without a phone number, the phone section is hidden, and the call button starts nothing
        // and shows a toast instead.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.phoneSection).visibility)
        assertNull(clickFor(activity, dialog.findViewById(R.id.dialogBtnCall)))
        assertEquals("ফোন নম্বর নেই", ShadowToast.getTextOfLatestToast())
    }
}

/** The screens whose rows, dialogs or search differ from the shared path. */
@RunWith(RobolectricTestRunner::class)
class DirectoryGroup1OtherTest {

    /**
     * Visibility of the four optional sections, in the order experience, education, time and fee.
     */
    private fun sections(dialog: android.app.Dialog) =
        listOf(R.id.experienceSection, R.id.educationSection, R.id.timeSection, R.id.feeSection)
            .map { dialog.findViewById<View>(it).visibility == View.VISIBLE }

    @Test
    fun teacherShowsDesignationInstituteAndOnlyTheSectionsItHas() {
        // Alpha has experience and a fee but no education or time. Beta has only a name, so all of
        // Beta's sections must be hidden.
        val activity = openWith(TeacherListActivity::class.java, "teachers",
            mapOf("name" to "Alpha", "designation" to "Head teacher", "institute" to "Pilot School", "experience" to "10 years", "fee" to "500"),
            mapOf("name" to "Beta"))
        val row = rows(activity, R.id.teacherRecyclerView)[0]
        assertEquals("Head teacher" to "Pilot School", row.text(R.id.teacherDesignation) to row.text(R.id.teacherInstitution))
        val dialog = activity.dialogOf(R.id.teacherRecyclerView, 0)
        assertEquals(listOf("Head teacher", "Pilot School", "10 years", "500"),
            listOf(R.id.dialogDesignation, R.id.dialogInstitution, R.id.dialogExperience, R.id.dialogFee).map { dialog.text(it) })
        assertEquals(listOf(true, false, false, true), sections(dialog))
        // no address: the row hides, and the map searches for the institute
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.addressSection).visibility)
        // The teacher has no address, so the map searches for the institute, with spaces encoded.
        assertEquals("geo:0,0?q=Pilot%20School", clickFor(activity, dialog.findViewById(R.id.dialogBtnMap))!!.dataString)
        assertEquals(listOf(false, false, false, false), sections(activity.dialogOf(R.id.teacherRecyclerView, 1)))
    }

    @Test
    fun doctorShowsHospitalAndOnlyTheSectionsItHas() {
        // Alpha has education and a time, and Beta has only experience, so the visible sections
        // swap between the two.
        val activity = openWith(DoctorListActivity::class.java, "doctors",
            mapOf("name" to "Alpha", "hospital" to "Upazila Health Complex", "education" to "MBBS", "availableTime" to "5-9 pm"),
            mapOf("name" to "Beta", "experience" to "3 years"))
        assertEquals("Upazila Health Complex", rows(activity, R.id.doctorRecyclerView)[0].text(R.id.doctorHospital))
        var dialog = activity.dialogOf(R.id.doctorRecyclerView, 0)
        assertEquals(listOf("Upazila Health Complex", "MBBS", "5-9 pm"),
            listOf(R.id.dialogHospital, R.id.dialogEducation, R.id.dialogTime).map { dialog.text(it) })
        assertEquals(listOf(false, true, true, false), sections(dialog))
        dialog = activity.dialogOf(R.id.doctorRecyclerView, 1)
        assertEquals(listOf(true, false, false, false), sections(dialog))
    }

    @Test
    fun schoolShowsEstablishedWhenStored() {
        // The established section appears only when the field is stored.
        val activity = openWith(SchoolListActivity::class.java, "schools", mapOf("name" to "Alpha", "established" to "1950"), mapOf("name" to "Beta"))
        var dialog = activity.dialogOf(R.id.schoolRecyclerView, 0)
        assertEquals(View.VISIBLE to "1950", dialog.findViewById<View>(R.id.establishedSection).visibility to dialog.text(R.id.dialogEstablished))
        dialog = activity.dialogOf(R.id.schoolRecyclerView, 1)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.establishedSection).visibility)
    }

    @Test
    fun policeSearchesTypeNotAddress() {
        val activity = openWith(PoliceListActivity::class.java, "police",
            mapOf("name" to "Alpha", "type" to "Thana", "address" to "Station Road"), mapOf("name" to "Beta", "type" to "Outpost"))
        val search = activity.findViewById<EditText>(R.id.searchEditText)
        // outpost matches Beta's type regardless of case. Station matches only Alpha's address, so
        // no row remains.
        search.setText("outpost")
        assertEquals(listOf("Beta"), rows(activity, R.id.policeRecyclerView).map { it.text(R.id.policeName) })
        search.setText("Station")
        assertEquals(0, rows(activity, R.id.policeRecyclerView).size)
    }
}
