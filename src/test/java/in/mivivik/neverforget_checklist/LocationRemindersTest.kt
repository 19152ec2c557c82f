/*
 * Tests location reminders end to end with Robolectric, from a list's menu to the alarm screen and
 * the reminders list. Geocoder is shadowed by KnownPlaces over PLACES, and setUp grants location
 * permissions and turns on GPS before MainActivity starts. The helpers chain together: addLocation
 * runs the permission screen, and openScreen sets the last known fix and starts the location
 * screen. lookUp then runs FetchAddressIntentService on the test thread, and moveTo feeds fixes
 * that make fences start GeoFenceTransitionService, which the tests run by hand. The address
 * lookup must run before Add is usable, as the failed-lookup test shows.
 */
package `in`.mivivik.neverforget_checklist

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.libraries.places.widget.PlaceSearchActivity
import com.google.android.material.tabs.TabLayout
import com.gun0912.tedpermission.TedPermissionActivity
import `in`.mivivik.neverforget_checklist.database_setup.AppDatabase
import `in`.mivivik.neverforget_checklist.models.LocationReminder
import `in`.mivivik.neverforget_checklist.receivers_and_activities.GeoFenceTransitionService
import `in`.mivivik.neverforget_checklist.receivers_and_activities.LocationReminderActivity
import `in`.mivivik.neverforget_checklist.utils.map_package.FetchAddressIntentService
import `in`.mivivik.neverforget_checklist.views.AllRemindersActivity
import `in`.mivivik.neverforget_checklist.views.LocationRemindersFragment
import `in`.mivivik.neverforget_checklist.views.MainActivity
import `in`.mivivik.neverforget_checklist.views.MapActivity
import `in`.mivivik.neverforget_checklist.views.SetLocationReminderActivity
import `in`.mivivik.neverforget_checklist.views.ShowItemsActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Locale
import kotlin.math.abs

/**
 * Builds an Address holding only the fields the tests show or match on: feature name, locality and
 * coordinates.
 */
private fun place(name: String, town: String, lat: Double, lng: Double) =
    Address(Locale.US).apply { featureName = name; locality = town; latitude = lat; longitude = lng }

/** What Android's Geocoder knows here: three places, found by name or within ~200 m. */
private val PLACES = listOf(place("Market", "Springfield", 10.0, 20.0),
    place("Station", "Springfield", 10.005, 20.0), place("Harbour", "Shelbyville", 11.0, 21.0))

/** Location reminders end to end: set, go off, and the LOCATION tab's list, delete and clear. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LocationRemindersTest.KnownPlaces::class])
class LocationRemindersTest {
    /** The geocoding backend, which Robolectric's Geocoder lacks. */
    @Implements(Geocoder::class)
    class KnownPlaces {
        /**
         * Reverse lookup keeps the places within 0.002 degrees on both axes, up to max of them. A
         * fix at 10.0, 20.0 returns Market only, since Station lies 0.005 degrees north, and 40.0,
         * 40.0 returns nothing.
         */
        @Implementation
        fun getFromLocation(lat: Double, lng: Double, max: Int): List<Address> =
            PLACES.filter { abs(it.latitude - lat) < 0.002 && abs(it.longitude - lng) < 0.002 }.take(max)

        /**
         * Forward lookup matches featureName exactly and answers through the listener form of the
         * call, inside the call itself; "Harbour" gives the Shelbyville place.
         */
        @Implementation
        fun getFromLocationName(name: String, max: Int, listener: Geocoder.GeocodeListener) =
            listener.onGeocode(PLACES.filter { it.featureName == name }.take(max))
    }

    private val app = RuntimeEnvironment.getApplication()
    // Its shadow sets the last known fix, turns the GPS provider on or off and simulates moves.
    private val locations = app.getSystemService(LocationManager::class.java)
    private lateinit var db: AppDatabase
    private lateinit var main: MainActivity
    // Looked up through main on each access.
    private val lists get() = main.findViewById<RecyclerView>(R.id.listRecyclerView)

    @Before
    fun setUp() {
        db = freshDatabase()
        // Permissions and GPS are set before MainActivity starts, and tests that need other values
        // override them afterwards.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        shadowOf(locations).setProviderEnabled(GPS_PROVIDER, true)
        main = startWithLists(db, "Groceries", "Trip")
    }

    // Runs every task already posted to the main looper without moving the clock forward.
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun fix(lat: Double, lng: Double) =
        Location(GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() }

    /** A list row's more menu, add location; the permission screen runs; returns what opens next. */
    private fun addLocation(row: Int, grant: Boolean = true): Intent? {
        // The menu item starts the permission library's activity rather than the location screen,
        // and the next line builds that intent into a live activity.
        chooseRowMenuItem(lists, row, R.id.addLocation)
        val ask = shadowOf(app).nextStartedActivity
        val ted = Robolectric.buildActivity(TedPermissionActivity::class.java, ask).setup().get()
        if (!grant) {
            val request = shadowOf(ted).lastRequestedPermission
            // Every requested permission is answered as denied, using the request's own code and
            // order.
            val denied = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
            // Cleared first, so the return value can only be something started after the denial.
            shadowOf(app).clearNextStartedActivities()
            ted.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied)
            (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        }
        // Lets the permission result reach the list screen, which starts the location screen only
        // when access is granted.
        idle()
        return shadowOf(app).nextStartedActivity
    }

    /** Runs the address lookup a screen started; its answer comes back on the main looper. */
    private fun lookUp() {
        // Taking the service from the started-services queue both checks its class and removes it,
        // so later checks see only newer services.
        val intent = shadowOf(app).nextStartedService
        assertEquals(FetchAddressIntentService::class.java.name, intent.component!!.className)
        // handleIntent runs the lookup on the test thread instead of a worker.
        Robolectric.buildIntentService(FetchAddressIntentService::class.java, intent).create().handleIntent()
        idle()
    }

    /** Standing at [here], opens the location screen for list [row]; its address is looked up. */
    private fun openScreen(row: Int, here: Location): SetLocationReminderActivity {
        // Set before the screen is built, so the fix is already known when the screen starts.
        shadowOf(locations).setLastKnownLocation(GPS_PROVIDER, here)
        val screen = Robolectric.buildActivity(SetLocationReminderActivity::class.java, addLocation(row)).setup().get()
        lookUp()
        return screen
    }

    /** A new fix from the device's GPS. */
    private fun moveTo(here: Location) {
        // Whatever the fix posts to the main looper runs in idle() before the caller checks
        // anything.
        shadowOf(locations).simulateLocation(here)
        idle()
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Sets a reminder on list [row] at [here] with [radius] m; the geofence's first report is dropped. */
    private fun setReminder(row: Int, here: Location, radius: Int) {
        val screen = openScreen(row, here)
        // Progress is taken as metres; for example, 120 shows as "120 m" in the test below.
        screen.findViewById<SeekBar>(R.id.radiusSlider).progress = radius
        screen.findViewById<View>(R.id.addButton).performClick()
        // Cleared so that each later move shows exactly the services it causes.
        shadowOf(app).clearStartedServices()
    }

    @Test
    fun addLocationSavesTheReminderAndRegistersItsGeofence() {
        val screen = openScreen(1, fix(10.0, 20.0))
        assertEquals(SetLocationReminderActivity::class.java.name, screen.intent.component!!.className)
        // Row 1 is Trip, so the screen receives list id 2 and its name.
        assertEquals(listOf(2, "Trip"), listOf(screen.intent.getIntExtra("id", 0), screen.intent.getStringExtra("name")))
        // The address is featureName and locality on two lines, taken from the reverse lookup of
        // 10.0, 20.0.
        assertEquals("Market\nSpringfield", text(screen, R.id.locationView))
        assertEquals("10.0 \n 20.0", text(screen, R.id.coordinatesView))
        val slider = screen.findViewById<SeekBar>(R.id.radiusSlider)
        // Progress below the minimum shows 10 m and progress above the maximum shows 500 m; values
        // in between show as set.
        slider.progress = 3
        assertEquals("10 m", text(screen, R.id.radiusText))
        slider.progress = 900
        assertEquals("500 m", text(screen, R.id.radiusText))
        slider.progress = 120
        assertEquals("120 m", text(screen, R.id.radiusText))

        screen.findViewById<View>(R.id.addButton).performClick()
        // The saved row holds the auto id, list name, list id, address, latitude, longitude and
        // the 120 m radius.
        waitUntil { rows(db, "SELECT * FROM LocationRemindersTable") ==
            listOf(listOf("1", "Trip", "2", "Market\nSpringfield", "10", "20", "120")) }
        // Standing inside, the new fence reports at once; 133 m away is outside, 111 m inside.
        assertEquals(GeoFenceTransitionService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        moveTo(fix(10.0012, 20.0))
        assertNull(shadowOf(app).nextStartedService)
        moveTo(fix(10.001, 20.0))
        assertEquals("Trip", shadowOf(app).nextStartedService.getStringExtra("locationListName"))

        // The snackbar appears after adding, and its action closes the screen.
        assertEquals(screen.getString(R.string.loc_reminder_message), snackbarText(screen))
        screen.findViewById<View>(R.id.snackbar_action).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun deniedPermissionOpensNothing() {
        // Denied at the app level too, so the permission screen really has to ask and the denial
        // path runs.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        assertNull(addLocation(0, grant = false))
    }

    @Test
    fun gpsOffOffersTheSettingsAndAsksAgainAfterCancel() {
        // With GPS off, the screen asks for a resolution through an intent sender request.
        shadowOf(locations).setProviderEnabled(GPS_PROVIDER, false)
        val screen = openScreen(0, fix(10.0, 20.0))
        val first = shadowOf(screen).lastIntentSenderRequest
        // Sending that request opens the system location settings.
        first.send()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // Cancelling the result shows a dialog, and its switchOn button asks again with a new
        // request.
        shadowOf(screen).callOnActivityResult(first.requestCode, Activity.RESULT_CANCELED, null)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.switchOn).performClick()
        idle()
        assertNotSame(first, shadowOf(screen).lastIntentSenderRequest)
    }

    @Test
    fun failedLookupShowsCannotFindLocationAndKeepsMapAndAddOff() {
        // 40.0, 40.0 is far from every known place, so the reverse lookup returns no address.
        val screen = openScreen(0, fix(40.0, 40.0))
        assertEquals("Cannot Find Location", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.findViewById<View>(R.id.mapImage).isEnabled)
        assertFalse(screen.findViewById<View>(R.id.addButton).isEnabled)
    }

    @Test
    fun aRefusedGeofenceIsShownAndNothingIsSaved() {
        // Only fine location is denied while coarse stays granted from setUp, so the screen opens
        // but the geofence is refused.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
        shadowOf(locations).setLastKnownLocation(GPS_PROVIDER, fix(10.0, 20.0))
        // Built directly with list id 1, skipping the list menu and the permission screen.
        val screen = Robolectric.buildActivity(SetLocationReminderActivity::class.java,
            Intent(app, SetLocationReminderActivity::class.java).putExtra("id", 1).putExtra("name", "Groceries")).setup().get()
        lookUp()
        screen.findViewById<View>(R.id.addButton).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(snackbarText(screen)!!.startsWith("Location reminder not set"))
        settle()
        assertTrue(rows(db, "SELECT * FROM LocationRemindersTable").isEmpty())
    }

    /** Drags the map down by [dy] pixels, held 300 ms. */
    private fun drag(map: MapActivity, dy: Float) {
        val wrapper = map.findViewById<View>(R.id.map)
        // DOWN and the later events share one downTime, and the 300 ms idle makes the MOVE and UP
        // arrive 300 ms after the DOWN, matching their eventTime of t + 300.
        val t = SystemClock.uptimeMillis()
        wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // MOVE and UP both land dy pixels below the DOWN point, at x 100.
        for (action in listOf(MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) {
            wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, action, 100f, 100f + dy, 0))
        }
    }

    @Test
    fun mapDragAndSearchChooseThePlaceAndBackKeepsIt() {
        val screen = openScreen(0, fix(10.0, 20.0))
        screen.findViewById<View>(R.id.mapImage).performClick()
        // The map opens for a result, and its intent is replayed into a real MapActivity.
        val toMap = shadowOf(screen).nextStartedActivityForResult.intent
        val map = Robolectric.buildActivity(MapActivity::class.java, toMap).setup().get()
        // The map starts on the place already chosen on the location screen.
        assertEquals("Market\nSpringfield", text(map, R.id.locationView))

        // After a 117 px drag, the lookup started by the map returns Station.
        drag(map, 117f)
        lookUp()
        assertEquals("Station\nSpringfield", text(map, R.id.locationView))

        map.findViewById<View>(R.id.locationLayout).performClick()
        val toSearch = shadowOf(map).nextStartedActivityForResult.intent
        val search = Robolectric.buildActivity(PlaceSearchActivity::class.java, toSearch).setup().get()
        // The search screen's content root holds a form whose first child is the text field and
        // whose second child runs the search when clicked.
        val form = search.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        (form.getChildAt(0) as EditText).setText("Harbour")
        form.getChildAt(1).performClick()
        idle()
        // The search result is handed back by hand, and the map then shows the place that the name
        // lookup of "Harbour" returned.
        shadowOf(map).receiveResult(toSearch, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        assertEquals("Harbour\nShelbyville", text(map, R.id.locationView))

        map.findViewById<View>(R.id.confirmButton).performClick()
        // Confirm returns Harbour and its coordinates to the location screen.
        shadowOf(screen).receiveResult(toMap, shadowOf(map).resultCode, shadowOf(map).resultIntent)
        assertEquals("Harbour\nShelbyville", text(screen, R.id.locationView))
        assertEquals("11.0 \n 21.0", text(screen, R.id.coordinatesView))

        screen.findViewById<View>(R.id.mapImage).performClick()
        val again = shadowOf(screen).nextStartedActivityForResult.intent
        // Reopening the map starts from the last confirmed place rather than the current fix.
        val back = Robolectric.buildActivity(MapActivity::class.java, again).setup().get()
        assertEquals("Harbour\nShelbyville", text(back, R.id.locationView))
        // Back also sends a result, and the screen still shows Harbour after receiving it.
        back.onBackPressed()
        shadowOf(screen).receiveResult(again, shadowOf(back).resultCode, shadowOf(back).resultIntent)
        assertEquals("Harbour\nShelbyville", text(screen, R.id.locationView))
    }

    @Test
    fun enteringEachFenceNotifiesWithItsListAndPlaceAndStopOpensThatList() {
        // Sets three fences: Market with 50 m on Groceries, and Station with 100 m and Harbour
        // with 300 m on Trip.
        setReminder(0, fix(10.0, 20.0), 50)
        setReminder(1, fix(10.005, 20.0), 100)
        setReminder(1, fix(11.0, 21.0), 300)
        waitUntil { rows(db, "SELECT * FROM LocationRemindersTable").size == 3 }
        // Moving far from all three first makes each following move a new entry.
        moveTo(fix(30.0, 30.0))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Each fix lies inside one fence only: 11.002 is about 222 m from Harbour (300 m), and
        // 10.0003 is about 33 m from Market (50 m). 10.0058 is about 89 m from Station (100 m) and
        // about 645 m from Market.
        for ((here, list) in listOf(fix(11.002, 21.0) to listOf("Trip", "Harbour\nShelbyville", "2"),
                fix(10.0003, 20.0) to listOf("Groceries", "Market\nSpringfield", "1"),
                fix(10.0058, 20.0) to listOf("Trip", "Station\nSpringfield", "2"))) {
            moveTo(here)
            val sent = shadowOf(app).nextStartedService
            // Exactly one service starts per move, so leaving Market for Station adds nothing
            // else.
            assertNull(shadowOf(app).nextStartedService)
            // Runs the transition service by hand, and this is what posts the notification.
            Robolectric.buildIntentService(GeoFenceTransitionService::class.java, sent).create().handleIntent()
            val posted = notifications.allNotifications.last()
            // The expanded view must show the list name and the place.
            assertTrue(shownTexts(posted.bigContentView.apply(app, null)).containsAll(list.take(2)))

            // The notification's full-screen intent opens the alarm screen.
            val alarm = Robolectric.buildActivity(LocationReminderActivity::class.java,
                shadowOf(posted.fullScreenIntent).savedIntent).setup().get()
            assertEquals(list.take(2), listOf(text(alarm, R.id.closeText), text(alarm, R.id.reminderNameText)))
            alarm.findViewById<View>(R.id.stopButton).performClick()
            // Stop cancels the notification, closes the alarm and opens the matching list by name
            // and id.
            assertTrue(notifications.allNotifications.isEmpty())
            assertTrue(alarm.isFinishing)
            val opened = shadowOf(alarm).nextStartedActivity
            assertEquals(ShowItemsActivity::class.java.name, opened.component!!.className)
            assertEquals(listOf(list[0], list[2]), listOf(opened.getStringExtra("listName"), "${opened.getIntExtra("listId", 0)}"))
        }
    }

    @Test
    fun locationTabListsDeletesAndClearsReminders() {
        runBlocking {
            // Inserted straight into the table, bypassing the screens and the geofences.
            listOf(LocationReminder(0, "Groceries", 1, "Market\nSpringfield", 10.0, 20.0, 50),
                LocationReminder(0, "Trip", 2, "Station\nSpringfield", 10.005, 20.0, 250),
                LocationReminder(0, "Trip", 2, "Harbour\nShelbyville", 11.0, 21.0, 500))
                .forEach { db.locationReminderDao().insertLocationReminder(it) }
        }
        shadowOf(main).clickMenuItem(R.id.reminderSettings)
        val screen = Robolectric.buildActivity(AllRemindersActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Tab index 1 is the LOCATION tab.
        screen.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        idle()
        // The fragment is found by its type among the activity's fragments.
        val tab = screen.supportFragmentManager.fragments.first { it is LocationRemindersFragment }.requireView()
        val list = tab.findViewById<RecyclerView>(R.id.remindersList)
        waitUntil { list.adapter!!.itemCount == 3 }
        assertEquals(listOf("Groceries", "Trip", "Trip"), rowTexts(list, R.id.nameTextView))
        // The radius column shows metres without a unit.
        assertEquals(listOf("50", "250", "500"), rowTexts(list, R.id.radiusText))
        assertEquals(listOf("Market\nSpringfield", "Station\nSpringfield", "Harbour\nShelbyville"),
            rowTexts(list, R.id.locationText))

        list.getChildAt(1).findViewById<View>(R.id.moreButton).performClick()
        // Deleting row 1 removes Station, which has auto id 2, while ids 1 and 3 keep their
        // numbers.
        choosePopupItem(R.id.delete)
        waitUntil { rowTexts(list, R.id.locationText) == listOf("Market\nSpringfield", "Harbour\nShelbyville") }
        assertEquals(listOf(listOf("1"), listOf("3")), rows(db, "SELECT locationReminderAutoId FROM LocationRemindersTable"))

        // Clear asks for confirmation first. The positive button empties the table, and the tab
        // then swaps the list for its empty text.
        shadowOf(screen).clickMenuItem(R.id.locationClear)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { tab.findViewById<View>(R.id.textView).visibility == View.VISIBLE }
        assertEquals(View.GONE, list.visibility)
        assertTrue(rows(db, "SELECT * FROM LocationRemindersTable").isEmpty())
    }
}
