/*
 * Lists the time reminders held by a ReminderViewModel scoped to the activity, so that instance is
 * shared with anything else in the activity that asks for it. Deleting from the adapter goes to
 * deleteReminder. The observed reminders LiveData then refills the adapter and switches between
 * the list and an empty-state text. A local broadcast on the ForgetEvents action with the message
 * reminderDeleted also refreshes the adapter and shows a Snackbar. The receiver is registered in
 * onCreateView and unregistered in onDestroyView, so it only listens while the view exists.
 */
package `in`.mivivik.neverforget_checklist.views

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.snackbar.Snackbar

import `in`.mivivik.neverforget_checklist.R
import `in`.mivivik.neverforget_checklist.adapters_and_interfaces.TimeReminderHandler
import `in`.mivivik.neverforget_checklist.adapters_and_interfaces.TimeRemindersAdapter
import `in`.mivivik.neverforget_checklist.models.Reminder
import `in`.mivivik.neverforget_checklist.viewmodels.ReminderViewModel

import kotlinx.android.synthetic.main.fragment_time_reminders.view.*

class TimeRemindersFragment : Fragment() {

    private lateinit var remindersViewModel: ReminderViewModel
    private lateinit var timeRemindersAdapter: TimeRemindersAdapter
    // Holds a copy of the last non-empty list delivered by the observer.
    private val timeReminders = mutableListOf<Reminder>()

    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Extract data included in the Intent
            val message = intent?.getStringExtra("message")!!
            // Messages other than reminderDeleted are ignored.
            if (message == "reminderDeleted") {
                timeRemindersAdapter.notifyDataSetChanged()
                // Any exception while building the Snackbar is caught and ignored, for example
                // view!! throwing when the view is already gone. Only the adapter refresh is
                // certain to happen.
                try {
                    Snackbar.make(
                        view!!.findViewById<ConstraintLayout>(R.id.mainLayout),
                        "Reminders Deleted",
                        Snackbar.LENGTH_SHORT
                    ).show()
                } catch (e: Exception) {
                }
            }
        }
    }

    // Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
    // attached.
    private var mContext: Context? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_time_reminders, container, false)

        // Scoped to requireActivity rather than the fragment, so the view model outlives this view
        // and survives the fragment being recreated within the same activity.
        remindersViewModel = ViewModelProvider(requireActivity()).get(ReminderViewModel::class.java)

        timeRemindersAdapter =
            TimeRemindersAdapter(requireActivity(), object : TimeReminderHandler {
                // The delete is passed to the view model, and the adapter is refreshed at once.
                // The new list then also arrives through the reminders observer.
                override fun onTimeReminderDeleted(reminder: Reminder) {
                    remindersViewModel.deleteReminder(reminder)
                    timeRemindersAdapter.notifyDataSetChanged()
                }
            })

        rootView.remindersList.layoutManager = LinearLayoutManager(requireActivity())
        rootView.remindersList.itemAnimator = DefaultItemAnimator()
        rootView.remindersList.adapter = timeRemindersAdapter

        // The view is the lifecycle owner, so updates stop when this view is destroyed. An empty
        // list only toggles visibility and leaves timeReminders unchanged.
        remindersViewModel.reminders.observe(viewLifecycleOwner, Observer { list ->
            if (list.isNotEmpty()) {
                rootView.remindersList.visibility = View.VISIBLE
                rootView.textView.visibility = View.GONE
                timeReminders.clear()
                timeReminders.addAll(list)
                // Both submitList and notifyDataSetChanged run, so the whole list is redrawn even
                // when the list diff finds no change.
                timeRemindersAdapter.submitList(list)
                timeRemindersAdapter.notifyDataSetChanged()
            } else {
                rootView.remindersList.visibility = View.GONE
                rootView.textView.visibility = View.VISIBLE
            }
        })

        // The receiver is registered each time the view is created, and unregistered with it.
        LocalBroadcastManager.getInstance(requireActivity())
            .registerReceiver(mMessageReceiver, IntentFilter("ForgetEvents"))


        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregistering here pairs with the registration in onCreateView, so a recreated view
        // never leaves two registrations of the same receiver.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(mMessageReceiver)
    }

    override fun onDetach() {
        super.onDetach()
        mContext = null
    }
}
