/*
 * Tests time reminders through the UI under Robolectric. Each test starts from an empty database
 * and a MainActivity showing Groceries and Trip. It sets reminders through a row's more menu and
 * the date and time dialog, then checks the saved rows, the shadow AlarmManager, the notifications
 * and the TIME tab of AllRemindersActivity. Room works off the main thread, so every check after a
 * tap goes through waitUntil or settle.
 */
package `in`.mivivik.neverforget_checklist

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.TextView
import android.widget.TimePicker
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import `in`.mivivik.neverforget_checklist.database_setup.AppDatabase
import `in`.mivivik.neverforget_checklist.models.LocationReminder
import `in`.mivivik.neverforget_checklist.models.Reminder
import `in`.mivivik.neverforget_checklist.receivers_and_activities.TimeReminderActivity
import `in`.mivivik.neverforget_checklist.receivers_and_activities.TimeReminderReceiver
import `in`.mivivik.neverforget_checklist.views.AllRemindersActivity
import `in`.mivivik.neverforget_checklist.views.LocationRemindersFragment
import `in`.mivivik.neverforget_checklist.views.MainActivity
import `in`.mivivik.neverforget_checklist.views.ShowItemsActivity
import `in`.mivivik.neverforget_checklist.views.TimeRemindersFragment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

/** Time reminders: set, go off, list, delete and clear them in the TIME tab; both tabs' updates. */
@RunWith(RobolectricTestRunner::class)
class TimeRemindersTest {
    private lateinit var db: AppDatabase
    private lateinit var activity: MainActivity
    /**
     * Looked up again on each read, so it is always MainActivity's list of checklists, never a
     * reminders screen's list.
     */
    private val list get() = activity.findViewById<RecyclerView>(R.id.listRecyclerView)
    private val alarms get() = shadowOf(activity.getSystemService(AlarmManager::class.java))

    @Before
    fun setUp() {
        db = freshDatabase()
        activity = startWithLists(db, "Groceries", "Trip")
    }

    /**
     * Taps the add item of the row's more menu. The date and time dialog this opens is the newest
     * dialog Robolectric has recorded.
     */
    private fun openPicker(row: Int): Dialog {
        chooseRowMenuItem(list, row, R.id.add)
        return ShadowDialog.getLatestDialog()
    }

    /** Picks [day] at [hour]:[minute] in the date and time dialog of [row] and taps OK. */
    private fun setReminder(row: Int, day: Calendar, hour: Int, minute: Int) {
        val dialog = openPicker(row)
        dialog.findViewById<DatePicker>(R.id.reminderDatePicker)
            .updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        val time = dialog.findViewById<TimePicker>(R.id.reminderTimePicker)
        time.hour = hour
        time.minute = minute
        // OK hands the picked time to the app, which saves the reminder and schedules its alarm in
        // the background, so callers must wait before checking either.
        dialog.findViewById<Button>(R.id.pickerOkButton).performClick()
    }

    @Test
    fun reminderIsSavedWithItsAlarmAndGoesOffOnItsList() {
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        // The app's trigger time falls at second 1 of the picked minute. For 21:05 the expected
        // value is tomorrow at 21:05:01.000, and the check below allows up to 999 ms more.
        val expected = (tomorrow.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, 21); set(Calendar.MINUTE, 5); set(Calendar.SECOND, 1); set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        setReminder(1, tomorrow, 21, 5)
        waitUntil { snackbarText(activity) == "Reminder set successfully" }
        // Calendar.MONTH counts from 0, hence the +1. Day 5 of month index 2 is stored as "5/3/"
        // followed by the year, with no leading zeros.
        val date = "${tomorrow.get(Calendar.DAY_OF_MONTH)}/${tomorrow.get(Calendar.MONTH) + 1}/${tomorrow.get(Calendar.YEAR)}"
        val row = rows(db, "SELECT listName, nameId, date, time, reminderId FROM RemindersTable").single()
        assertEquals(listOf("Trip", "2", date, "9:05 PM"), row.take(4))
        val reminderId = row[4].toLong()
        assertTrue(reminderId - expected in 0..999)

        val alarm = alarms.scheduledAlarms.single()
        // The saved reminderId is the same number the alarm is set for: an RTC_WAKEUP wall-clock
        // time in ms.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(reminderId, alarm.triggerAtTime)
        assertEquals(TimeReminderReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)

        // fireAlarm sends the alarm's PendingIntent to TimeReminderReceiver, which posts a
        // notification on the AllNotifications channel.
        alarms.fireAlarm(alarm)
        waitUntil { notifications().isNotEmpty() }
        val notification = notifications().single()
        assertEquals("AllNotifications", notification.channelId)
        assertNotNull(activity.getSystemService(NotificationManager::class.java).getNotificationChannel("AllNotifications"))
        val alarmScreenIntent = shadowOf(notification.fullScreenIntent).savedIntent
        assertEquals(TimeReminderActivity::class.java.name, alarmScreenIntent.component!!.className)

        val alarmScreen = Robolectric.buildActivity(TimeReminderActivity::class.java, alarmScreenIntent).setup().get()
        assertEquals("Trip", alarmScreen.findViewById<TextView>(R.id.reminderNameText).text.toString())
        assertEquals("9:05 PM", alarmScreen.findViewById<TextView>(R.id.timeText).text.toString())
        // Stop finishes the alarm screen, removes the notification and opens the list's items,
        // passing Trip's id 2 and its name.
        alarmScreen.findViewById<Button>(R.id.stopButton).performClick()
        assertTrue(alarmScreen.isFinishing)
        assertTrue(notifications().isEmpty())
        val opened = shadowOf(alarmScreen).nextStartedActivity
        assertEquals(ShowItemsActivity::class.java.name, opened.component!!.className)
        assertEquals(2, opened.getIntExtra("listId", 0))
        assertEquals("Trip", opened.getStringExtra("listName"))
    }

    /** Groceries at 8:00 AM and Trip at 9:30 AM tomorrow, each with its alarm. */
    private fun setTwoReminders() {
        // Each wait lets one save and alarm finish before the next dialog opens, so the alarm
        // count goes from 1 to 2.
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        setReminder(0, tomorrow, 8, 0)
        waitUntil { alarms.scheduledAlarms.size == 1 }
        setReminder(1, tomorrow, 9, 30)
        waitUntil { alarms.scheduledAlarms.size == 2 }
    }

    @Test
    fun twoRemindersGoingOffKeepTheirOwnAlarmScreens() {
        setTwoReminders()
        alarms.scheduledAlarms.toList().forEach { alarms.fireAlarm(it) }
        waitUntil { notifications().size == 2 }
        // Each notification's full-screen intent must keep its own listName and time extras. Two
        // PendingIntents that Android counts as equal would share one set of extras and show the
        // same list twice.
        val shown = notifications().map { shadowOf(it.fullScreenIntent).savedIntent }
            .map { it.getStringExtra("listName") + " " + it.getStringExtra("time") }
        assertEquals(setOf("Groceries 8:00 AM", "Trip 9:30 AM"), shown.toSet())
    }

    @Test
    fun aPastTimeIsMovedToAnHourFromNow() {
        // In the day's first minute no time of today is past yet: wait it out.
        while (Calendar.getInstance().run { get(Calendar.HOUR_OF_DAY) == 0 && get(Calendar.MINUTE) == 0 }) Thread.sleep(1000)
        val dialog = openPicker(0)
        val time = dialog.findViewById<TimePicker>(R.id.reminderTimePicker)
        // The picker opens at the current time: an hour back, or in the 00 hour a minute back, is past.
        if (time.hour > 0) time.hour -= 1 else time.minute -= 1
        // The app moves a past time to one hour from now, correcting the picker as soon as it
        // changes, with no OK tap. For example, picking 13:20 at 14:20 gives 15:20. The minute may
        // be one off if the clock ticks between the two readings.
        val inAnHour = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, 1) }
        assertEquals(inAnHour.get(Calendar.HOUR_OF_DAY), time.hour)
        assertEquals(inAnHour.get(Calendar.MINUTE).toDouble(), time.minute.toDouble(), 1.0)
    }

    private fun openReminders(): Pair<AllRemindersActivity, View> {
        // Robolectric only records the intent to start AllRemindersActivity, so the test builds
        // that screen from it. Each call therefore gives a new screen with its own tabs.
        shadowOf(activity).clickMenuItem(R.id.reminderSettings)
        val screen = Robolectric.buildActivity(AllRemindersActivity::class.java, shadowOf(activity).nextStartedActivity)
            .setup().get()
        return screen to screen.supportFragmentManager.fragments.first { it is TimeRemindersFragment }.requireView()
    }

    @Test
    fun timeTabGreysPastRemindersAndShowsEmptyTextWithNone() {
        val (_, emptyTab) = openReminders()
        waitUntil { emptyTab.findViewById<View>(R.id.textView).isShown }

        val now = System.currentTimeMillis()
        runBlocking {
            // Groceries' trigger time is an hour before now and Trip's a day (86,400,000 ms) after
            // now, one on each side.
            db.reminderDao().insertReminder(Reminder(0, "Groceries", 1, "1/1/2020", "9:00 AM", now - 3_600_000))
            db.reminderDao().insertReminder(Reminder(0, "Trip", 2, "1/1/2099", "9:00 AM", now + 86_400_000))
        }
        val (screen, tab) = openReminders()
        val list = tab.findViewById<RecyclerView>(R.id.remindersList)
        waitUntil { list.adapter!!.itemCount == 2 }
        assertEquals(listOf("Groceries", "Trip"), rowTexts(list, R.id.nameText))
        val colors = (0 until 2).map { (list.getChildAt(it).findViewById<View>(R.id.lLayout).background as ColorDrawable).color }
        // Past rows get the veryLightGrey background and future rows white, each as a
        // ColorDrawable on the row's lLayout.
        assertEquals(listOf(screen.getColor(R.color.veryLightGrey), screen.getColor(R.color.white)), colors)
    }

    @Test
    fun deletingOneReminderCancelsItsAlarmAndClearingCancelsAll() {
        setTwoReminders()
        val (screen, tab) = openReminders()
        val list = tab.findViewById<RecyclerView>(R.id.remindersList)
        waitUntil { list.adapter!!.itemCount == 2 }
        rowTexts(list, R.id.nameText)
        // Row 0 of the TIME tab is Groceries here, so deleting it leaves Trip's row and only
        // Trip's alarm.
        list.getChildAt(0).findViewById<View>(R.id.moreButton).performClick()
        choosePopupItem(R.id.delete)
        waitUntil { rows(db, "SELECT listName FROM RemindersTable") == listOf(listOf("Trip")) }
        assertEquals(listOf("Trip"), alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent.getStringExtra("listName") })

        shadowOf(screen).clickMenuItem(R.id.timeClear)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { rows(db, "SELECT * FROM RemindersTable").isEmpty() }
        assertTrue(alarms.scheduledAlarms.isEmpty())

        // A reminder set after the clear, while this screen is still open, stays.
        setReminder(0, Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }, 10, 0)
        // setReminder goes through MainActivity's list, while list here is the still-open TIME
        // tab, which must now show only the new Groceries reminder.
        waitUntil { rowTexts(list, R.id.nameText) == listOf("Groceries") }
        // Extra looper passes give any late effect of the clear a chance to land. The new row and
        // its alarm must survive them.
        settle()
        assertEquals(listOf(listOf("Groceries")), rows(db, "SELECT listName FROM RemindersTable"))
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test
    fun eachTabViewMadeAgainHearsEveryChangeOnce() {
        // Detaching and then attaching each tab destroys and remakes its view. The test then
        // counts onChanged calls on the new view's adapter, after settle lets the reload from
        // attaching finish.
        val fragments = openReminders().first.supportFragmentManager
        for (kind in listOf(TimeRemindersFragment::class.java, LocationRemindersFragment::class.java)) {
            val tab = fragments.fragments.first { kind.isInstance(it) }
            fragments.beginTransaction().detach(tab).commitNow()
            fragments.beginTransaction().attach(tab).commitNow()
            val adapter = tab.requireView().findViewById<RecyclerView>(R.id.remindersList).adapter!!
            settle()
            var changes = 0
            adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() { changes++ }
            })
            // One reminderDeleted broadcast on ForgetEvents must reach the adapter as exactly one
            // onChanged. A registration surviving from the earlier view would add a second call.
            LocalBroadcastManager.getInstance(activity)
                .sendBroadcast(Intent("ForgetEvents").putExtra("message", "reminderDeleted"))
            settle()
            assertEquals(1, changes)

            // A row written straight to the database must also show up once: itemCount reaches 1
            // and the count reaches 2. The count is checked again after settle to catch any late
            // extra call.
            runBlocking {
                if (tab is TimeRemindersFragment) db.reminderDao().insertReminder(Reminder(0, "Trip", 2, "1/1/2099", "9:00 AM", 1L))
                else db.locationReminderDao().insertLocationReminder(LocationReminder(0, "Trip", 2, "Park\nTown", 1.0, 2.0, 50))
            }
            waitUntil { adapter.itemCount == 1 }
            settle()
            assertEquals(2, changes)
        }
    }

    private fun notifications() =
        shadowOf(activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
}
