/*
 * Room access to location reminders: a LiveData list of all rows, a suspend insert, and three ways
 * to delete: by entity primary key, for one list, or all rows.
 */
package `in`.mivivik.neverforget_checklist.database_setup

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

import `in`.mivivik.neverforget_checklist.models.LocationReminder

@Dao
interface LocationReminderDao {
    @Query("SELECT * FROM LocationRemindersTable")
    fun getAllLocationReminders(): LiveData<List<LocationReminder>>

    @Insert
    suspend fun insertLocationReminder(locationReminder: LocationReminder)

    @Delete
    suspend fun deleteLocationReminder(locationReminder: LocationReminder)

    @Query("DELETE FROM LocationRemindersTable")
    suspend fun deleteAllLocationReminders()

    /**
     * Removes only rows whose locationNameId matches; if none match, nothing is deleted.
     */
    @Query("DELETE FROM LocationRemindersTable WHERE locationNameId = :locationNameId")
    suspend fun deleteParticularLocationReminders(locationNameId: Int)

}
