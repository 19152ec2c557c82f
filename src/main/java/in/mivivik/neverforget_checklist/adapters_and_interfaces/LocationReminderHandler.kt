/*
 * Callback by which a location reminder row asks its owner to delete it.
 */
package `in`.mivivik.neverforget_checklist.adapters_and_interfaces

import `in`.mivivik.neverforget_checklist.models.LocationReminder

interface LocationReminderHandler {
    fun onLocationReminderDeleted(locationReminder: LocationReminder)
}
