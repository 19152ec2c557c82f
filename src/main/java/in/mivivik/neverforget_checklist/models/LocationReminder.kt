/*
 * Room entity for LocationRemindersTable, holding a location with latitude, longitude and an
 * integer radius.
 */
package `in`.mivivik.neverforget_checklist.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Not a data class, so equality compares references rather than field values.
 */
@Entity(tableName = "LocationRemindersTable")
class LocationReminder(
    @PrimaryKey(autoGenerate = true)
    var locationReminderAutoId: Int,
    var locationListName: String,
    var locationNameId: Int,
    var reminderLocation: String,
    var reminderLatitude: Double,
    var reminderLongitude: Double,
    var reminderRadius: Int
)
