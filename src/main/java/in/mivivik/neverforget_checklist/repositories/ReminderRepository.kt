/*
 * Gives callers time reminders through the reminder DAO of the shared AppDatabase. The read and
 * most writes pass straight through. Only the insert switches threads and returns a value.
 */
package `in`.mivivik.neverforget_checklist.repositories

import android.app.Application

import `in`.mivivik.neverforget_checklist.database_setup.AppDatabase
import `in`.mivivik.neverforget_checklist.database_setup.ReminderDao
import `in`.mivivik.neverforget_checklist.models.Reminder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ReminderRepository(application: Application) {

    private val reminderDao: ReminderDao

    init {
        reminderDao = AppDatabase.getDatabase(application.applicationContext).reminderDao()
    }

    fun getReminders() = reminderDao.getAllReminders()

    /**
     * Switches to Dispatchers.IO and returns the DAO's insert result. The other writes here return
     * nothing and stay on the caller's dispatcher.
     */
    suspend fun insertReminder(reminder: Reminder) = withContext(Dispatchers.IO) {
        return@withContext reminderDao.insertReminder(reminder)
    }

    suspend fun deleteReminder(reminder: Reminder) {
        reminderDao.deleteReminder(reminder)
    }

    /**
     * Deletes the reminders that belong to one list's nameId.
     */
    suspend fun deleteParticularReminders(nameId: Int) {
        reminderDao.deleteParticularReminders(nameId)
    }

    suspend fun deleteAllTimeReminders() { reminderDao.deleteAllTimeReminders() }
}
