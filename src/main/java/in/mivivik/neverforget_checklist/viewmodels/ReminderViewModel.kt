/*
 * Gives the UI access to stored reminders by passing each call on to one ReminderRepository built
 * from the application. Writes run in viewModelScope, so they are cancelled when the view model is
 * cleared.
 */
package `in`.mivivik.neverforget_checklist.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import `in`.mivivik.neverforget_checklist.models.Reminder
import `in`.mivivik.neverforget_checklist.repositories.ReminderRepository

import kotlinx.coroutines.launch

class ReminderViewModel(application: Application) : AndroidViewModel(application) {
    private val reminderRepository =
        ReminderRepository(application)

    /**
     * A new LiveData comes back at once and stays empty until the insert coroutine sets the id. It
     * gets that id only once, on the main thread, and each call gets its own LiveData.
     */
    fun insertReminder(reminder: Reminder): LiveData<Long> {
        val insertedIdData = MutableLiveData<Long>()
        viewModelScope.launch {
            val insertedId = reminderRepository.insertReminder(reminder)
            insertedIdData.value = insertedId
        }
        return insertedIdData
    }

    /**
     * The getter calls the repository on every read; it does not keep one cached LiveData.
     */
    val reminders: LiveData<List<Reminder>>
        get() = reminderRepository.getReminders()

    fun deleteAllTimeReminders() {
        viewModelScope.launch {
            reminderRepository.deleteAllTimeReminders()
        }
    }

    fun deleteParticularReminders(nameId: Int) {
        viewModelScope.launch {
            reminderRepository.deleteParticularReminders(nameId)
        }
    }

    fun deleteReminder(reminder: Reminder) {
        viewModelScope.launch {
            reminderRepository.deleteReminder(reminder)
        }
    }
}
