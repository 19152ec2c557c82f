/*
 * Gives callers location reminders through the location-reminder DAO of the shared AppDatabase.
 * The read passes through unchanged. The writes suspend and run on the caller's dispatcher, since
 * no context switch is made here.
 */
package `in`.mivivik.neverforget_checklist.repositories

import android.app.Application

import `in`.mivivik.neverforget_checklist.database_setup.AppDatabase
import `in`.mivivik.neverforget_checklist.database_setup.LocationReminderDao
import `in`.mivivik.neverforget_checklist.models.LocationReminder

class LocationReminderRepository(application: Application) {

    private val locationReminderDao: LocationReminderDao

    init {
        // The application context is passed, so the database object holds no Activity.
        locationReminderDao = AppDatabase.getDatabase(application.applicationContext).locationReminderDao()
    }

    fun getLocationReminders() = locationReminderDao.getAllLocationReminders()

    suspend fun insertLocationReminder(locationReminder: LocationReminder) {
        locationReminderDao.insertLocationReminder(locationReminder)
    }

    suspend fun deleteLocationReminder(locationReminder: LocationReminder) {
        locationReminderDao.deleteLocationReminder(locationReminder)
    }

    /**
     * Removes only the reminders tied to this location name id.
     */
    suspend fun deleteParticularLocationReminders(locationNameId: Int) {
        locationReminderDao.deleteParticularLocationReminders(locationNameId)
    }

    /**
     * Clears the whole location-reminder table through the DAO.
     */
    suspend fun deleteAllLocationReminders() { locationReminderDao.deleteAllLocationReminders() }

}
