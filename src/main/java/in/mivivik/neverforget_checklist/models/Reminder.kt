/*
 * Room entity for RemindersTable, keeping date and time as strings.
 */
package `in`.mivivik.neverforget_checklist.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The table keys on reminderAutoId, while reminderId is just another stored column.
 */
@Entity(tableName = "RemindersTable")
data class Reminder(
    @PrimaryKey(autoGenerate = true)
    var reminderAutoId: Int,
    var listName: String,
    var nameId: Int,
    var date: String,
    var time: String,
    var reminderId: Long
)
