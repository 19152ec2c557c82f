/*
 * Displays time reminders in a RecyclerView and lets the user delete one from a popup menu on each
 * row. Submitted lists are diffed through TIME_UTIL, and a bound row turns grey once reminderId,
 * compared as epoch milliseconds, is past. Deleting cancels the alarm broadcast keyed on that same
 * reminderId, then hands the reminder to timeReminderHandler. The adapter never edits its own
 * list, so a deleted row disappears only when a new list is submitted.
 */
package `in`.mivivik.neverforget_checklist.adapters_and_interfaces

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import `in`.mivivik.neverforget_checklist.R
import `in`.mivivik.neverforget_checklist.models.Reminder
import `in`.mivivik.neverforget_checklist.receivers_and_activities.TimeReminderReceiver

import java.util.Calendar

class TimeRemindersAdapter(val context: Context,
                           private val timeReminderHandler: TimeReminderHandler):
    ListAdapter<Reminder, TimeRemindersAdapter.TimeRemindersViewHolder>(TIME_UTIL) {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeRemindersViewHolder {
        val inflater = LayoutInflater.from(context)
        // attachToRoot is false because RecyclerView adds the row itself; parent only resolves
        // layout params.
        val view = inflater.inflate(R.layout.time_adapter_list_item, parent, false)
        return TimeRemindersViewHolder(view)
    }

    /**
     * Cancels by rebuilding a PendingIntent equal to the scheduled one, with the same receiver
     * class and request code reminderId.toInt(). toInt keeps only the low 32 bits of the Long, so
     * this matches only if scheduling derived the code the same way.
     */
    fun deleteAlarm(reminder: Reminder) {
        try {

            val alarmManager: AlarmManager =
                context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, TimeReminderReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                reminder.reminderId.toInt(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            alarmManager.cancel(pendingIntent)
            pendingIntent.cancel()
        }
        catch (e:Exception){

        }
        // Sits after the try/catch, so the handler hears of the deletion even when cancelling
        // threw.
        timeReminderHandler.onTimeReminderDeleted(reminder)
    }


    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: TimeRemindersViewHolder, position: Int) {
        holder.nameText.text = getItem(holder.adapterPosition).listName
        holder.dateTimeText.text = getItem(holder.adapterPosition).date+" "+getItem(holder.adapterPosition).time

        // Reminders whose time has already passed are greyed out
        if(Calendar.getInstance().timeInMillis>getItem(holder.adapterPosition).reminderId){
            // Checked only at bind time, so a row whose time passes while on screen stays white
            // until rebound.
            holder.mLayout.setBackgroundResource(R.color.veryLightGrey)
        }
        else {
            // Holders are recycled, so without this reset a row reused from a past reminder would
            // stay grey.
            holder.mLayout.setBackgroundResource(R.color.white)
        }

        holder.moreButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                val popup = PopupMenu(context, view)
                popup.menuInflater.inflate(R.menu.menu_delete, popup.menu)

                popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener{
                    override fun onMenuItemClick(item: MenuItem): Boolean {
                        // Position is read at click time, so the deleted reminder is the one the
                        // row shows now. NO_POSITION means the row is being removed, and the click
                        // is ignored.
                        if(item.itemId==R.id.delete && holder.adapterPosition != RecyclerView.NO_POSITION){
                            val current: Reminder = getItem(holder.adapterPosition)
                            deleteAlarm(current)
                        }
                        return true
                    }
                })

                popup.show()
            }
        })
    }

    companion object {
        /**
         * Items match by reminderAutoId; contents compare every field, so a reminder whose other
         * fields change under the same id is rebound.
         */
        val TIME_UTIL: DiffUtil.ItemCallback<Reminder> = object : DiffUtil.ItemCallback<Reminder>() {
            override fun areContentsTheSame(oldItem: Reminder, newItem: Reminder): Boolean {
                return oldItem == newItem
            }

            override fun areItemsTheSame(oldItem: Reminder, newItem: Reminder): Boolean {
                return oldItem.reminderAutoId == newItem.reminderAutoId
            }
        }
    }

    /**
     * Looks up the four child views once per holder, so each bind reuses them.
     */
    class TimeRemindersViewHolder(itemView : View): RecyclerView.ViewHolder(itemView){
        val mLayout: RelativeLayout = itemView.findViewById(R.id.lLayout)
        val nameText: TextView = itemView.findViewById(R.id.nameText)
        val dateTimeText: TextView = itemView.findViewById(R.id.dateTimeText)
        val moreButton: ImageView = itemView.findViewById(R.id.moreButton)
    }
}
