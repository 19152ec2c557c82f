/*
 * Shows time and location reminders as two tabbed pages, with menu actions that clear either kind
 * after the user confirms in a dialog. onCreate builds a ViewPagerAdapter that holds both
 * fragments and links it to the TabLayout. The menu leads to the two clear methods, and each one
 * asks a view model to delete, then sends a local "ForgetEvents" broadcast with the message
 * "reminderDeleted". Clearing time reminders also cancels each reminder's scheduled alarm before
 * the rows are deleted.
 */
package `in`.mivivik.neverforget_checklist.views

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import `in`.mivivik.neverforget_checklist.R
import `in`.mivivik.neverforget_checklist.models.Reminder
import `in`.mivivik.neverforget_checklist.receivers_and_activities.TimeReminderReceiver
import `in`.mivivik.neverforget_checklist.viewmodels.LocationReminderViewModel
import `in`.mivivik.neverforget_checklist.viewmodels.ReminderViewModel

class AllRemindersActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_reminders)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val pager = findViewById<ViewPager>(R.id.viewPager)
        // The adapter must be on the pager before setupWithViewPager, because the tabs take their
        // count and titles from it.
        setupViewPager(pager)
        val tab = findViewById<TabLayout>(R.id.tabLayout)
        tab.setupWithViewPager(pager)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.clear_reminders_menu, menu)
        return true
    }

    private fun deleteAllLocationReminders() {
        // ViewModelProvider scoped to this activity returns the same LocationReminderViewModel
        // instance on each call while the activity lives.
        val viewModel = ViewModelProvider(this).get(LocationReminderViewModel::class.java)
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Are you sure want to delete all the Location Reminders?")
        builder.setMessage("These items will be deleted immediately." +
                " You can't undo this action.")
        builder.setPositiveButton("OK")
        { _, _ ->
            viewModel.deleteAllLocationReminders()
            // Sent as soon as deleteAllLocationReminders returns. It goes through
            // LocalBroadcastManager, so only receivers in this app that are registered for the
            // "ForgetEvents" action get it.
            Intent("ForgetEvents").apply {
                putExtra("message", "reminderDeleted")
                LocalBroadcastManager.getInstance(this@AllRemindersActivity).sendBroadcast(this)
            }

        }
        builder.setNegativeButton("Cancel")
        { dialog, _ -> dialog.cancel() }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Time reminders have alarms in AlarmManager, so the saved list is read first to cancel each
     * alarm, and then the rows are deleted.
     */
    private fun deleteAllTimeReminders() {
        val viewModel = ViewModelProvider(this).get(ReminderViewModel::class.java)
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Are you sure want to delete all the Time Reminders?")
        builder.setMessage("These items will be deleted immediately." +
                " You can't undo this action.")
        builder.setPositiveButton("OK")
        { _, _ ->
            val reminders = viewModel.reminders
            // Inside the button lambda, this is the activity, so the observer is tied to its
            // lifecycle. Inside the object below, this is the observer itself, which lets it
            // remove itself.
            reminders.observe(this, object : Observer<List<Reminder>> {
                override fun onChanged(list: List<Reminder>) {
                    // Only the reminders saved at the confirm are cleared; later ones stay.
                    reminders.removeObserver(this)
                    // On an empty list nothing is deleted and no broadcast is sent.
                    if (list.isNotEmpty()) {
                        for (reminder in list) {
                            // Each reminder has its own try, so an exception on one is swallowed
                            // and the remaining alarms are still cancelled.
                            try {
                                val alarmManager =
                                    this@AllRemindersActivity.getSystemService(ALARM_SERVICE) as AlarmManager
                                //For time Reminder
                                val intentReceiver = Intent(
                                    this@AllRemindersActivity,
                                    TimeReminderReceiver::class.java
                                )
                                // AlarmManager only cancels an alarm whose PendingIntent matches:
                                // the same receiver intent and the same request code, here the
                                // reminder id narrowed to Int. This has to mirror how the alarm
                                // was scheduled. With FLAG_UPDATE_CURRENT, an existing matching
                                // PendingIntent is returned instead of a new one.
                                val pendingReceiver = PendingIntent.getBroadcast(
                                    this@AllRemindersActivity,
                                    reminder.reminderId.toInt(),
                                    intentReceiver,
                                    PendingIntent.FLAG_UPDATE_CURRENT
                                )
                                alarmManager.cancel(pendingReceiver)
                                // Cancelling the PendingIntent as well invalidates it, so later
                                // lookups with the same key no longer find it.
                                pendingReceiver.cancel()
                            } catch (ex: Exception) {
                            }
                        }
                        // Comes after the loop, so the alarms are cancelled before their rows go
                        // away. The delete runs in a coroutine, so the broadcast below may go out
                        // before it finishes.
                        viewModel.deleteAllTimeReminders()
                        Intent("ForgetEvents").apply {
                            putExtra("message", "reminderDeleted")
                            LocalBroadcastManager.getInstance(this@AllRemindersActivity)
                                .sendBroadcast(
                                    this
                                )
                        }

                    }
                }
            })
        }
        builder.setNegativeButton("Cancel")
        { dialog, _ -> dialog.cancel() }
        val dialog = builder.create()
        dialog.show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handled items fall through to return true; any other item goes to the superclass.
        when (item.itemId) {
            R.id.timeClear -> {
                deleteAllTimeReminders()
            }
            R.id.locationClear -> {
                deleteAllLocationReminders()
            }
            android.R.id.home -> {
                // The toolbar up arrow acts like back, which here closes the activity.
                onBackPressed()
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
        return true
    }

    private fun setupViewPager(viewPager: ViewPager) {
        val adapter = ViewPagerAdapter(supportFragmentManager)
        // Pages show in the order added: TIME at position 0 and LOCATION at 1.
        adapter.addFragment(TimeRemindersFragment(), "TIME")
        adapter.addFragment(LocationRemindersFragment(), "LOCATION")
        viewPager.adapter = adapter
    }

    override fun onBackPressed() {
        // Closes the activity directly; both the system back and the toolbar up arrow end here.
        finish()
    }

    /**
     * Only the current page is resumed; pages that are off screen are not.
     */
    class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * Fragments and titles sit in two parallel lists, where position n in one matches position
         * n in the other. addFragment keeps them matched by appending to both together.
         */
        private val mFragmentList: MutableList<Fragment> =
            ArrayList()
        private val mFragmentTitleList: MutableList<String> =
            ArrayList()

        override fun getCount(): Int {
            // The count comes from the fragment list, so every fragment must be added before the
            // adapter goes on the pager.
            return mFragmentList.size
        }

        override fun getItem(position: Int): Fragment {
            // The FragmentManager calls this only for a page whose fragment it has not already
            // restored by tag.
            return mFragmentList[position]
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitleList[position]
        }

        fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }
    }
}
