/*
 * Gives callers the checklist-item rows of the shared AppDatabase through its item DAO. Reads pass
 * straight through, and writes are suspend functions that must be called from a coroutine.
 */
package `in`.mivivik.neverforget_checklist.repositories

import android.app.Application

import `in`.mivivik.neverforget_checklist.database_setup.AppDatabase
import `in`.mivivik.neverforget_checklist.database_setup.CheckListItemDao
import `in`.mivivik.neverforget_checklist.models.CheckListItem

class ItemsRepository(application: Application) {

    private var itemDao: CheckListItemDao

    init {
        itemDao = AppDatabase.getDatabase(application.applicationContext).checkListItemDao()
    }

    fun getAllItems(id: Int) = itemDao.getAllItems(id)

    suspend fun insertItem(checkListItem: CheckListItem) { itemDao.insertItem(checkListItem) }

    suspend fun updateItem(checkListItem: CheckListItem) { itemDao.updateItem(checkListItem) }

    suspend fun deleteItem(checkListItem: CheckListItem) { itemDao.deleteItem(checkListItem) }

    /**
     * Bulk delete keyed by a list's nameId rather than by one item object.
     */
    suspend fun deleteParticularItems(nameId: Int) { itemDao.deleteParticularItems(nameId) }

}
