/*
 * Shows the activity's location reminders in a RecyclerView, or an empty-state text when there are
 * none. onCreateView builds the adapter with a delete handler that goes to the shared view model.
 * It then watches the view model's reminders for as long as the view lives, and registers a local
 * broadcast receiver for "ForgetEvents". onDestroyView unregisters that receiver, so each created
 * view registers it once and removes it once. Deletions made here and deletions announced by
 * broadcast both end in a full adapter refresh.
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
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar

import `in`.mivivik.neverforget_checklist.R
import `in`.mivivik.neverforget_checklist.adapters_and_interfaces.LocationReminderHandler
import `in`.mivivik.neverforget_checklist.adapters_and_interfaces.LocationRemindersAdapter
import `in`.mivivik.neverforget_checklist.models.LocationReminder
import `in`.mivivik.neverforget_checklist.viewmodels.LocationReminderViewModel

class LocationRemindersFragment : Fragment() {

    /**
     * Set in onCreateView; the delete handler and the broadcast receiver both use it, so neither
     * may run before the view is created.
     */
    private lateinit var locationRemindersAdapter: LocationRemindersAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_location_reminders, container, false)
        val activity: FragmentActivity? = activity
        // The view model is scoped to the activity, so fragments of the same activity share the
        // same reminder data; the !! throws if the fragment is not attached.
        val viewModel = ViewModelProvider(activity!!).get(LocationReminderViewModel::class.java)

        val handler = object : LocationReminderHandler {
            override fun onLocationReminderDeleted(locationReminder: LocationReminder) {
                viewModel.deleteLocationReminder(locationReminder)
                // After the view model deletes the reminder, the whole list is redrawn rather than
                // one row.
                locationRemindersAdapter.notifyDataSetChanged()
            }
        }
        locationRemindersAdapter = LocationRemindersAdapter(activity, handler)

        val remindersList = view.findViewById<RecyclerView>(R.id.remindersList)
        remindersList.layoutManager = LinearLayoutManager(activity)
        remindersList.itemAnimator = DefaultItemAnimator()
        remindersList.adapter = locationRemindersAdapter

        // Show the list when there are reminders, otherwise the empty-state text
        viewModel.getLocationReminders().observe(viewLifecycleOwner, Observer<List<LocationReminder>> { locationReminders: List<LocationReminder> ->
            if (locationReminders.isNotEmpty()) {
                view.findViewById<RecyclerView>(R.id.remindersList).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.textView).visibility = View.GONE
                // The adapter receives the new list and is then told that all of its data changed.
                locationRemindersAdapter.submitList(locationReminders)
                locationRemindersAdapter.notifyDataSetChanged()
            } else {
                // An empty list only hides the RecyclerView; the adapter keeps the items it was
                // last given.
                view.findViewById<RecyclerView>(R.id.remindersList).visibility = View.GONE
                view.findViewById<TextView>(R.id.textView).visibility = View.VISIBLE
            }
        })
        // Only intents with the action "ForgetEvents" reach the receiver.
        LocalBroadcastManager.getInstance(activity).registerReceiver(
                mMessageReceiver, IntentFilter("ForgetEvents"))
        return view
    }

    // The receiver goes with the view it was registered for.
    override fun onDestroyView() {
        super.onDestroyView()
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(mMessageReceiver)
    }

    // Refreshes the list when reminders are deleted elsewhere in the app
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent or a missing "message" extra throws here; any message other than
            // "reminderDeleted" is ignored.
            when (intent?.getStringExtra("message")!!) {
                "reminderDeleted" -> {
                    locationRemindersAdapter.notifyDataSetChanged()
                    try {
                        // requireView() throws once the view is gone, and the empty catch swallows
                        // that and any other failure, so the snackbar is skipped but the refresh
                        // above has already run.
                        Snackbar.make(requireView().findViewById<ConstraintLayout>(R.id.mainLayout), "Reminders Deleted", Snackbar.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }
}
