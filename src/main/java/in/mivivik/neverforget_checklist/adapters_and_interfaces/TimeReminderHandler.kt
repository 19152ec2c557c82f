/*
 * Callback by which a timed reminder asks its owner to delete it.
 */
package `in`.mivivik.neverforget_checklist.adapters_and_interfaces

import `in`.mivivik.neverforget_checklist.models.Reminder

interface TimeReminderHandler {
    fun onTimeReminderDeleted(reminder: Reminder)
}
