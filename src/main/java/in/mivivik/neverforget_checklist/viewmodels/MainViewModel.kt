/*
 * Connects callers to two repositories, one for list names and one for list items, both built from
 * the same Application. Reads return the repositories' LiveData as is, while every write runs as a
 * coroutine in viewModelScope and returns before it finishes, so callers see results only through
 * that LiveData.
 */
package `in`.mivivik.neverforget_checklist.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import `in`.mivivik.neverforget_checklist.models.CheckListItem
import `in`.mivivik.neverforget_checklist.models.CheckListName
import `in`.mivivik.neverforget_checklist.repositories.ItemsRepository
import `in`.mivivik.neverforget_checklist.repositories.MainRepository
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private var mainRepository = MainRepository(application)
    private var itemRepository = ItemsRepository(application)

    fun getAllNames(): LiveData<List<CheckListName>> {
        return mainRepository.getAllNames()
    }

    fun deleteListNameItem(checkListName: CheckListName) {
        // Writes are tied to viewModelScope and are cancelled if the ViewModel is cleared before
        // they complete.
        viewModelScope.launch {
            mainRepository.deleteListNameItem(checkListName)
        }
    }

    fun setNewListName(id: Int, name: String) {
        viewModelScope.launch {
            // The model is built here from the raw id and name, so callers pass plain values
            // instead of a CheckListName.
            val checkListName = CheckListName(id, name)
            mainRepository.setNewListName(checkListName)
        }
    }

    fun updateListNameItem(checkListName: CheckListName) {
        viewModelScope.launch {
            mainRepository.updateListNameItem(checkListName)
        }
    }

    /**
     * No LiveData is cached here; each call asks the repository again for this id.
     */
    fun getAllItems(id: Int): LiveData<List<CheckListItem>> {
        return itemRepository.getAllItems(id)
    }

    fun insertItem(checkListItem: CheckListItem) {
        viewModelScope.launch {
            itemRepository.insertItem(checkListItem)
        }
    }

    fun updateItem(checkListItem: CheckListItem) {
        viewModelScope.launch {
            itemRepository.updateItem(checkListItem)
        }
    }

    fun deleteItem(checkListItem: CheckListItem) {
        viewModelScope.launch {
            itemRepository.deleteItem(checkListItem)
        }
    }

    fun deleteParticularItems(listId: Int) {
        viewModelScope.launch {
            itemRepository.deleteParticularItems(listId)
        }
    }

}
