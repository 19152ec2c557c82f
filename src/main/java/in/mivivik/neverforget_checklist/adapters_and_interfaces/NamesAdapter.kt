/*
 * Shows checklist names in a RecyclerView and routes each row's actions. A tap on the row or its
 * name opens ShowItemsActivity with the list's id and name, and the row's more icon opens a popup
 * menu. The edit, delete and location choices go straight to ListUpdateHandler, while the add
 * choice opens a date-and-time dialog. While that dialog is open, checkPastTimeFunction pulls an
 * earlier time forward; OK passes the picked values to dateTimeOk, which writes them as text,
 * closes the dialog and calls setAlarm, which builds a Calendar and hands a Reminder to
 * ReminderHandler. The position captured when the popup opens is carried all the way to the
 * Reminder.
 */
package `in`.mivivik.neverforget_checklist.adapters_and_interfaces

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityOptions
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.util.Pair
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.TimePicker

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import `in`.mivivik.neverforget_checklist.R
import `in`.mivivik.neverforget_checklist.models.CheckListName
import `in`.mivivik.neverforget_checklist.models.Reminder
import `in`.mivivik.neverforget_checklist.views.ShowItemsActivity

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * ListAdapter diffs submitted lists with NAME_UTIL, so rows are read through getItem rather than
 * from a list held here; the two handlers receive the changes that rows ask for.
 */
class NamesAdapter(private val context: Context, private val listUpdateHandler: ListUpdateHandler, private val reminderHandler: ReminderHandler) : ListAdapter<CheckListName, NamesAdapter.NamesAdapterViewHolder>(NAME_UTIL) {

    /**
     * Hours added to the current time to preset the picker's hour when the dialog opens; at 0 the
     * picker starts on the current hour.
     */
    private var addHour: Int = 0
    /**
     * Smallest allowed gap, in minutes, between now and the picked time; at 0 any time in the
     * current minute or later is kept.
     */
    private var differenceInTime: Int = 0
    /**
     * Parsed form of finalDate and finalTime, stored by dateTimeOk.
     */
    private var extraDate: Date? = null
    /**
     * Day/month/year and 12-hour time text from the last dateTimeOk call, passed on to setAlarm
     * and into the Reminder.
     */
    private var finalDate: String? = null
    private var finalTime: String? = null

    /**
     * Reads both pickers, writes the picked moment and the current moment as text in one pattern,
     * parses both and compares them in minutes. If the picked time is less than differenceInTime
     * minutes ahead, only the time picker is moved, to one hour from now; the date picker is left
     * as it is.
     */
    fun checkPastTimeFunction(datePickerNew: DatePicker, timePickerNew: TimePicker) {

        val dayNew = datePickerNew.dayOfMonth
        // DatePicker months start at 0, so March comes back as 2 and is written as 3.
        val monthNew = datePickerNew.month + 1
        val yearNew = datePickerNew.year
        val hourNew: Int
        val minuteNew: Int

        // The hour and minute properties exist on TimePicker from API 23; older devices use
        // currentHour and currentMinute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hourNew = timePickerNew.hour
            minuteNew = timePickerNew.minute
        } else {
            hourNew = timePickerNew.currentHour
            minuteNew = timePickerNew.currentMinute
        }
        val NEW_TIME_AM_PM: Int

        var railwayHourNew = hourNew

        // Picker hours run 0 to 23; 12 and above count as PM, and 13 to 23 drop to 1 to 11, so 15
        // becomes 3 while 12 stays 12.
        if (hourNew >= 12) {
            NEW_TIME_AM_PM = 1
        } else {
            NEW_TIME_AM_PM = 0
        }

        if (NEW_TIME_AM_PM == 1) {
            if (hourNew != 12) {
                railwayHourNew = hourNew - 12
            }
        }

        var finalDateNew: String
        var finalTimeNew: String

        try {
            finalDateNew = "$dayNew/$monthNew/$yearNew"
            finalTimeNew = "$railwayHourNew:$minuteNew"

            finalTimeNew += if (NEW_TIME_AM_PM == 0)
                " AM"
            else
                " PM"
            // Minutes under 10 get a leading zero: hour 15 and minute 5 end as "3:05 PM", not "3:5
            // PM".
            if (minuteNew < 10) {
                finalTimeNew = "$railwayHourNew:0$minuteNew"
                if (NEW_TIME_AM_PM == 0) {
                    finalTimeNew += " AM"
                } else {
                    finalTimeNew += " PM"
                }
            }

        } catch (e: Exception) {

            finalDateNew = "$dayNew/$monthNew/$yearNew"
            finalTimeNew = "$railwayHourNew:$minuteNew"

            finalTimeNew += if (NEW_TIME_AM_PM == 0)
                " a.m."
            else
                " p.m."
            if (minuteNew < 10) {
                finalTimeNew = "$railwayHourNew:0$minuteNew"
                if (NEW_TIME_AM_PM == 0) {
                    finalTimeNew += " a.m."
                } else {
                    finalTimeNew += " p.m."
                }
            }

        }

        val myDateTimeNew = "$finalDateNew $finalTimeNew"

        // Both moments go through the same pattern and zone, so any offset the zone carries
        // cancels out in their difference.
        val formatNew = SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US)
        formatNew.timeZone = TimeZone.getTimeZone("IST")
        val calNew = Calendar.getInstance()
        val dateNew = formatNew.parse(myDateTimeNew)

        val mDateNew = SimpleDateFormat("dd/MM/yyyy", Locale.US)
        // Formatting now to the minute drops its seconds, so a time picked in the current minute
        // differs by 0 and is kept.
        val currentDateTodayNew = mDateNew.format(calNew.time) //date
        val mTimeNew = SimpleDateFormat("hh:mm a", Locale.US)
        val currentTimeTodayNew = mTimeNew.format(calNew.time) //time
        val formatTodayNew = SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US)

        formatTodayNew.timeZone = TimeZone.getTimeZone("IST")
        val dateTodayNew = formatTodayNew.parse("$currentDateTodayNew $currentTimeTodayNew")

        val milliNew = dateNew!!.time
        val milliCurrentNew = dateTodayNew!!.time

        // Whole minutes between the two, negative when the picked time is earlier: picking 10:04
        // at 10:05 gives -60 seconds and -1 minute.
        val seconds = (milliNew - milliCurrentNew) / 1000
        val minutes = seconds / 60


        if (minutes < differenceInTime) {

            // The reset uses the real clock plus one hour, so at 10:05 the picker shows 11:05 on
            // whatever date is selected.
            val cc = Calendar.getInstance()
            cc.add(Calendar.HOUR_OF_DAY, 1)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                timePickerNew.hour = cc.get(Calendar.HOUR_OF_DAY)
                timePickerNew.minute = cc.get(Calendar.MINUTE)
            } else {
                timePickerNew.currentHour = cc.get(Calendar.HOUR_OF_DAY)
                timePickerNew.currentMinute = cc.get(Calendar.MINUTE)
            }

        }

    }

    /**
     * Builds the day/month/year and 12-hour time text for the picked moment, parses it into
     * extraDate, closes the dialog and schedules through setAlarm. hour is 0 to 23 and is turned
     * into the 12-hour form only for the text, while railwayHour goes to setAlarm unchanged; am_pm
     * is 1 for PM, and month is already 1-based.
     */
    @Throws(ParseException::class)
    fun dateTimeOk(year: Int, month: Int, day: Int, hour: Int, railwayHour: Int, min: Int, am_pm: Int, dateTimePickerDialog: Dialog, position: Int) {

        var railwayHourNew = hour

        if (am_pm == 1) {
            if (hour != 12) {
                railwayHourNew = hour - 12
            }
        }

        // An exception raised inside the catch block below leaves this method, and the OK handler
        // catches it only when it is a ParseException.
        try {
            this.finalDate = "$day/$month/$year"
            this.finalTime = "$railwayHourNew:$min"

            this.finalTime += if (am_pm == 0)
                " AM"
            else
                " PM"
            if (min < 10) {
                this.finalTime = "$railwayHourNew:0$min"
                if (am_pm == 0) {
                    this.finalTime += " AM"
                } else {
                    this.finalTime += " PM"
                }
            }

            val myDateTime = "$finalDate $finalTime"

            val format = SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US)
            format.timeZone = TimeZone.getTimeZone("IST")
            this.extraDate = format.parse(myDateTime)

            // The dialog closes only once one of the two spellings has parsed; if both fail it
            // stays open.
            dateTimePickerDialog.cancel()

            setAlarm(year, month, day, railwayHour, min, finalDate!!, finalTime!!, position)

        } catch (e: Exception) {
            // Retry with the "a.m."/"p.m." spelling of the day period
            this.finalDate = "$day/$month/$year"
            this.finalTime = "$railwayHourNew:$min"

            this.finalTime += if (am_pm == 0)
                " a.m."
            else
                " p.m."
            if (min < 10) {
                this.finalTime = "$railwayHourNew:0$min"
                if (am_pm == 0) {
                    this.finalTime += " a.m."
                } else {
                    this.finalTime += " p.m."
                }
            }

            val myDateTime = "$finalDate $finalTime"

            val format = SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US)
            format.timeZone = TimeZone.getTimeZone("IST")
            this.extraDate = format.parse(myDateTime)

            dateTimePickerDialog.cancel()

            setAlarm(year, month, day, railwayHour, min, finalDate!!, finalTime!!, position)
        }


    }

    /**
     * Deletion itself is left to listUpdateHandler, which also receives the row's position.
     */
    private fun deleteListFunction(checkListName: CheckListName, position: Int) {
        listUpdateHandler.onNameDeleted(checkListName,position)
    }

    /**
     * Builds and shows the date-and-time dialog for the row at position; the OK handler keeps that
     * position and passes it through dateTimeOk to setAlarm.
     */
    @SuppressLint("NewApi")
    private fun getDateTimeFunction(position: Int) {
        val dateTimePickerDialog = Dialog(context)
        dateTimePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dateTimePickerDialog.setContentView(R.layout.dialog_date_time_picker)
        // Not cancelable, so touches outside do nothing; the back key is handled by the key
        // listener below instead.
        dateTimePickerDialog.setCancelable(false)

        val window = dateTimePickerDialog.window
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dateTimePickerDialog.show()
        val reminderDatePicker = dateTimePickerDialog.findViewById<DatePicker>(R.id.reminderDatePicker)
        // Days before today cannot be picked, so only a time on today's date can lie in the past.
        reminderDatePicker.minDate = System.currentTimeMillis() - 1000

        dateTimePickerDialog.findViewById<ScrollView>(R.id.dialogScrollView).isScrollbarFadingEnabled = false

        dateTimePickerDialog.setOnKeyListener(object : DialogInterface.OnKeyListener {
            // Returns true for every key, so all key events stop here; only back does anything,
            // closing the dialog.
            override fun onKey(dialogInterface: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dateTimePickerDialog.cancel()
                }
                return true
            }
        })


        // Blocking descendant focus keeps the pickers' inner text fields from taking focus.
        dateTimePickerDialog.findViewById<DatePicker>(R.id.reminderDatePicker).descendantFocusability = DatePicker.FOCUS_BLOCK_DESCENDANTS

        dateTimePickerDialog.findViewById<TimePicker>(R.id.reminderTimePicker).descendantFocusability = TimePicker.FOCUS_BLOCK_DESCENDANTS

        // Each time change is checked against now, so an earlier time is replaced as soon as it is
        // chosen.
        dateTimePickerDialog.findViewById<TimePicker>(R.id.reminderTimePicker).setOnTimeChangedListener(object : TimePicker.OnTimeChangedListener{
            override fun onTimeChanged(view: TimePicker?, hourOfDay: Int, minute: Int) {
                checkPastTimeFunction(dateTimePickerDialog.findViewById(R.id.reminderDatePicker), dateTimePickerDialog.findViewById(R.id.reminderTimePicker))
            }
        })

        val cc = Calendar.getInstance()
        cc.add(Calendar.HOUR_OF_DAY, addHour)


        // Only the hour is preset, to now plus addHour; a NoSuchMethodError marks devices without
        // the hour setter, which fall back to currentHour.
        try {
            dateTimePickerDialog.findViewById<TimePicker>(R.id.reminderTimePicker).hour = cc.get(Calendar.HOUR_OF_DAY)
        } catch (e: NoSuchMethodError) {
            dateTimePickerDialog.findViewById<TimePicker>(R.id.reminderTimePicker).currentHour = cc.get(Calendar.HOUR_OF_DAY)
        }


        dateTimePickerDialog.findViewById<Button>(R.id.pickerCancelButton).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                dateTimePickerDialog.cancel()
            }

        })

        dateTimePickerDialog.findViewById<Button>(R.id.pickerOkButton).setOnClickListener(object : View.OnClickListener{
            @SuppressLint("NewApi")
            override fun onClick(v: View?) {
                // A date moved back to today can make the picked time past: check once more.
                checkPastTimeFunction(dateTimePickerDialog.findViewById(R.id.reminderDatePicker), dateTimePickerDialog.findViewById(R.id.reminderTimePicker))
                val day = dateTimePickerDialog.findViewById<DatePicker>(R.id.reminderDatePicker).dayOfMonth
                val month = dateTimePickerDialog.findViewById<DatePicker>(R.id.reminderDatePicker).month + 1
                val year = dateTimePickerDialog.findViewById<DatePicker>(R.id.reminderDatePicker).year
                val hour: Int
                val min: Int

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    hour = dateTimePickerDialog.findViewById<TimePicker>(R.id.reminderTimePicker).hour
                    min = dateTimePickerDialog.findViewById<TimePicker>(R.id.reminderTimePicker).minute
                } else {
                    hour = dateTimePickerDialog.findViewById<TimePicker>(R.id.reminderTimePicker).currentHour
                    min = dateTimePickerDialog.findViewById<TimePicker>(R.id.reminderTimePicker).currentMinute
                }
                val NEW_TIME_AM_PM: Int

                // The 24-hour value goes on to setAlarm for the Calendar; dateTimeOk uses hour to
                // build the 12-hour text.
                val railwayHour = hour

                if (hour >= 12) {
                    NEW_TIME_AM_PM = 1
                } else {
                    NEW_TIME_AM_PM = 0
                }

                // A ParseException is only logged, and the dialog stays open.
                try {
                    dateTimeOk(year, month, day, hour, railwayHour, min, NEW_TIME_AM_PM, dateTimePickerDialog,position)
                } catch (e: java.text.ParseException) {
                    e.printStackTrace()
                }
            }
        })

    }

    /**
     * Opens the row's menu anchored on its more icon; each action looks the row up with
     * getItem(position) when chosen, so it acts on whatever item sits at that position at that
     * moment.
     */
    private fun popupFunction(context: Context, moreView: ImageView, position: Int) {
        val popup = PopupMenu(context, moreView)
        popup.menuInflater.inflate(R.menu.menu_list, popup.menu)

        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener{
        override fun onMenuItemClick(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.add -> {
                    getDateTimeFunction(position)

                }
                R.id.edit -> {
                    updateListFunction(getItem(position))
                }

                R.id.delete -> {
                    deleteListFunction(getItem(position),position)
                }
                R.id.addLocation -> {
                    listUpdateHandler.onLocationSelected(getItem(position).id, getItem(position).name)
                }
            }


            // Returning true marks every click as handled, including ids that match no branch.
            return true
        }
    })

        popup.show()
    }


    /**
     * Builds the reminder time from the picked fields and hands it to reminderHandler along with
     * the Calendar. Calendar months are 0-based, hence month - 1, and HOUR_OF_DAY takes the
     * 24-hour value. Seconds are set to 1 while milliseconds keep their value from now, so picking
     * 15:05 gives 15:05:01 plus under a second.
     */
    private fun setAlarm(year: Int, month: Int, day: Int, railwayHour: Int, min: Int, finalDate: String, finalTime: String, position: Int) {



        val cal = Calendar.getInstance()

        cal.set(Calendar.YEAR, year)
        cal.set(Calendar.MONTH, month - 1)
        cal.set(Calendar.DAY_OF_MONTH, day)
        cal.set(Calendar.HOUR_OF_DAY, railwayHour)
        cal.set(Calendar.MINUTE, min)
        cal.set(Calendar.SECOND, 1)
        val timeInMillis = cal.timeInMillis

        // The Reminder carries the name and id of the row at position, both text forms and the
        // millisecond time.
        reminderHandler.onReminderSet(Reminder(0,getItem(position).name,getItem(position).id,finalDate,finalTime,timeInMillis),cal)


    }

    private fun updateListFunction(checkListName: CheckListName) {
        listUpdateHandler.onNameUpdated(checkListName)
    }

    /**
     * Listeners are set again on every bind and read holder.adapterPosition at click time, so they
     * follow the row if it moves without a rebind.
     */
    override fun onBindViewHolder(holder: NamesAdapterViewHolder, position: Int) {
        holder.nameText.text = getItem(holder.adapterPosition).name

        holder.mLayout.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // A row already on its way out has no position and opens nothing.
                if (holder.adapterPosition == RecyclerView.NO_POSITION) return
                val openShowItemsActivity = Intent(context, ShowItemsActivity::class.java)
                openShowItemsActivity.putExtra("listId", getItem(holder.adapterPosition).id)
                openShowItemsActivity.putExtra("listName", getItem(holder.adapterPosition).name)


                // From API 21 the name and more icon are shared with ShowItemsActivity through
                // their transition names; the cast means context must be an Activity on this path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    val p1 = Pair.create<View, String>(holder.nameText, ViewCompat.getTransitionName(holder.nameText))
                    val p2 = Pair.create<View, String>(holder.moreView, ViewCompat.getTransitionName(holder.moreView))
                    val transitionActivityOptions = ActivityOptions.makeSceneTransitionAnimation(
                            context as Activity, p1, p2)
                    context.startActivity(openShowItemsActivity, transitionActivityOptions.toBundle())

                } else {
                    context.startActivity(openShowItemsActivity)
                }

            }

        })


        // A tap on the name acts the same as a tap on the row.
        holder.nameText.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                holder.mLayout.callOnClick()
            }

        })

        holder.moreView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // The popup keeps this position from when it opened; its menu actions use it
                // later. A row already on its way out has none, and opens no popup.
                if (holder.adapterPosition == RecyclerView.NO_POSITION) return
                popupFunction(context,holder.moreView,holder.adapterPosition)
            }

        })

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NamesAdapterViewHolder {
        // The row is inflated with parent for its layout params but not attached, since
        // RecyclerView attaches it itself.
        val view = LayoutInflater.from(context).inflate(R.layout.item_names, parent, false)

        return NamesAdapterViewHolder(view)
    }

    /**
     * Holds the row's views, looked up once when the holder is created.
     */
    class NamesAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mLayout: RelativeLayout = itemView.findViewById(R.id.mLayout)
        val nameText: TextView = itemView.findViewById(R.id.nameText)
        val moreView: ImageView = itemView.findViewById(R.id.moreView)
    }

    companion object {

        /**
         * Rows match by id, and their content counts as unchanged while id and name are equal, so
         * a change to any other CheckListName field does not rebind the row.
         */
        val NAME_UTIL: DiffUtil.ItemCallback<CheckListName> = object : DiffUtil.ItemCallback<CheckListName>() {
            override fun areItemsTheSame(oldItem: CheckListName, newItem: CheckListName): Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: CheckListName, newItem: CheckListName): Boolean {
                return (oldItem.id == newItem.id
                        && oldItem.name == newItem.name)
            }
        }
    }

}
