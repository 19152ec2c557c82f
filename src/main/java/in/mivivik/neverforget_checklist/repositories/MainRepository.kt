/*
 * Gives callers the checklist names of the shared AppDatabase through its name DAO. Reads pass
 * straight through, and inserts, updates and deletes suspend without switching dispatchers.
 */
package `in`.mivivik.neverforget_checklist.repositories

import android.app.Application

import `in`.mivivik.neverforget_checklist.database_setup.AppDatabase
import `in`.mivivik.neverforget_checklist.database_setup.CheckListNameDao
import `in`.mivivik.neverforget_checklist.models.CheckListName

class MainRepository(application: Application) {

    private var nameDao : CheckListNameDao

    init {
        nameDao = AppDatabase.getDatabase(application.applicationContext).checkListNameDao()
    }

    /**
     * Returns the DAO's result unchanged, so any observable type the DAO declares reaches callers
     * as is.
     */
    fun getAllNames() = nameDao.getAllNames()

    suspend fun setNewListName(checkListName: CheckListName) { nameDao.insertName(checkListName) }

    suspend fun updateListNameItem(checkListName: CheckListName) { nameDao.updateName(checkListName) }

    suspend fun deleteListNameItem(checkListName: CheckListName) { nameDao.deleteName(checkListName) }

}
