/*
 * Callback that hands a reminder together with the Calendar moment chosen for it.
 */
package `in`.mivivik.neverforget_checklist.adapters_and_interfaces

import `in`.mivivik.neverforget_checklist.models.Reminder

import java.util.Calendar

interface ReminderHandler {
    fun onReminderSet(reminder: Reminder, calendar: Calendar)
}
