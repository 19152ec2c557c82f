/*
 * Lists location reminders in a RecyclerView, showing each one's list name, radius and location,
 * and routes deletion through a LocationReminderHandler. LOC_UTIL matches rows across submitted
 * lists by locationReminderAutoId. Each row's more button opens a popup whose delete entry passes
 * that row's reminder to the handler. The adapter never removes the row itself; it stays until a
 * new list is submitted.
 */
package `in`.mivivik.neverforget_checklist.adapters_and_interfaces

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import `in`.mivivik.neverforget_checklist.R
import `in`.mivivik.neverforget_checklist.models.LocationReminder

class LocationRemindersAdapter(
    val context: Context,
    val locationReminderHandler: LocationReminderHandler
) :
    ListAdapter<LocationReminder, LocationRemindersAdapter.LocationRemindersViewHolder>(LOC_UTIL) {

    class LocationRemindersViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameTextView: TextView = itemView.findViewById(R.id.nameTextView)
        val radiusText: TextView = itemView.findViewById(R.id.radiusText)
        val locationText: TextView = itemView.findViewById(R.id.locationText)
        val moreButton: ImageView = itemView.findViewById(R.id.moreButton)
    }

    companion object {
        val LOC_UTIL = object : DiffUtil.ItemCallback<LocationReminder>() {
            override fun areItemsTheSame(
                oldItem: LocationReminder,
                newItem: LocationReminder
            ): Boolean {
                // locationReminderAutoId is the identity key, so a reminder that keeps its id
                // across lists counts as changed or moved, not removed and re-added.
                return oldItem.locationReminderAutoId == newItem.locationReminderAutoId
            }

            override fun areContentsTheSame(
                oldItem: LocationReminder,
                newItem: LocationReminder
            ): Boolean {
                // Contents compare what the row shows, so an edit to name, radius or location under
                // an unchanged id makes DiffUtil rebind the row.
                return oldItem.locationListName == newItem.locationListName &&
                        oldItem.reminderRadius == newItem.reminderRadius &&
                        oldItem.reminderLocation == newItem.reminderLocation
            }
        }
    }

    override fun onBindViewHolder(holder: LocationRemindersViewHolder, position: Int) {
        holder.nameTextView.text = getItem(holder.adapterPosition).locationListName
        // reminderRadius is shown as its plain toString, with no unit or formatting added here.
        holder.radiusText.text = getItem(holder.adapterPosition).reminderRadius.toString()
        holder.locationText.text = getItem(holder.adapterPosition).reminderLocation
        holder.moreButton.setOnClickListener {
            // A new PopupMenu is built on every tap, anchored to the tapped button and filled from
            // menu_delete.
            val menu = PopupMenu(context, it)
            menu.menuInflater.inflate(R.menu.menu_delete, menu.menu)
            menu.setOnMenuItemClickListener {
                // Position is read when the entry is picked, so the handler gets the reminder now
                // in this row. If the row was removed while the menu was open, nothing is sent.
                // Returning true marks every menu click as handled.
                if (it.itemId == R.id.delete && holder.adapterPosition != RecyclerView.NO_POSITION)
                    locationReminderHandler.onLocationReminderDeleted(getItem(holder.adapterPosition))
                return@setOnMenuItemClickListener true
            }
            menu.show()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LocationRemindersViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.location_adapter_list_item, parent, false)
        return LocationRemindersViewHolder(view)
    }


}
