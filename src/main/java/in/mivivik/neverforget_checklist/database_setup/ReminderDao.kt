/*
 * Room access to time reminders in RemindersTable, with LiveData for reading and suspend calls for
 * the insert and deletes.
 */
package `in`.mivivik.neverforget_checklist.database_setup

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

import `in`.mivivik.neverforget_checklist.models.Reminder

@Dao
interface ReminderDao {
    @Query("SELECT * FROM RemindersTable")
    fun getAllReminders(): LiveData<List<Reminder>>

    /**
     * Returns the new row's rowid, which for this table is reminderAutoId.
     */
    @Insert
    suspend fun insertReminder(reminder: Reminder): Long

    @Delete
    suspend fun deleteReminder(reminder: Reminder)

    @Query("DELETE FROM RemindersTable WHERE nameId = :nameId")
    suspend fun deleteParticularReminders(nameId: Int)

    @Query("DELETE FROM RemindersTable")
    suspend fun deleteAllTimeReminders()

}
