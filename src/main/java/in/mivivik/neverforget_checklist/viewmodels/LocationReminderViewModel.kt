/*
 * Gives the UI access to location reminders through LocationReminderRepository. Writes and deletes
 * are launched in viewModelScope, so each call returns at once and any pending work is cancelled
 * when the ViewModel is cleared. Reads return the repository's LiveData directly, with no
 * coroutine. Because the mutating calls return nothing, callers see their effects only through
 * observed data.
 */
package `in`.mivivik.neverforget_checklist.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope

import `in`.mivivik.neverforget_checklist.models.LocationReminder
import `in`.mivivik.neverforget_checklist.repositories.LocationReminderRepository

import kotlinx.coroutines.launch

class LocationReminderViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * One repository per ViewModel, built from the application context so it does not hold an
     * Activity.
     */
    private val locationReminderRepository = LocationReminderRepository(application)

    fun insertLocationReminder(locationReminder: LocationReminder) {
        viewModelScope.launch {
            locationReminderRepository.insertLocationReminder(locationReminder)
        }
    }

    //getters
    fun getLocationReminders(): LiveData<List<LocationReminder>> {
        // Passed straight through without launching anything.
        return locationReminderRepository.getLocationReminders()
    }

    fun deleteLocationReminder(locationReminder: LocationReminder) {
        viewModelScope.launch {
            locationReminderRepository.deleteLocationReminder(locationReminder)
        }
    }

    /**
     * Deletes only the reminders of the list with this locationNameId.
     */
    fun deleteParticularLocationReminders(locationNameId: Int) {
        viewModelScope.launch {
            locationReminderRepository.deleteParticularLocationReminders(locationNameId)
        }
    }

    /**
     * Unlike deleteParticularLocationReminders, this takes no filter and removes every location
     * reminder.
     */
    fun deleteAllLocationReminders() {
        viewModelScope.launch {
            locationReminderRepository.deleteAllLocationReminders()
        }
    }

}
