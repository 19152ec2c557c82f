/*
 * Room access to checklist names: LiveData of every row, plus suspend insert, delete and update,
 * where delete and update find the row by primary key.
 */
package `in`.mivivik.neverforget_checklist.database_setup

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import `in`.mivivik.neverforget_checklist.models.CheckListName

@Dao
interface CheckListNameDao{
    /**
     * There is no ORDER BY, so row order is left to SQLite.
     */
    @Query("SELECT * FROM CheckListNamesTable")
    fun getAllNames() : LiveData<List<CheckListName>>

    @Insert
    suspend fun insertName(checkListName: CheckListName)

    @Delete
    suspend fun deleteName(checkListName: CheckListName)

    @Update
    suspend fun updateName(checkListName: CheckListName)

}
