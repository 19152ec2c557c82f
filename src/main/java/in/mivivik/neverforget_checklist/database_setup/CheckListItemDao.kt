/*
 * Room access to checklist items, each tied to a list by nameId. The read is a LiveData query that
 * re-runs when the table changes, and the writes are suspend calls made from coroutines.
 */
package `in`.mivivik.neverforget_checklist.database_setup

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import `in`.mivivik.neverforget_checklist.models.CheckListItem

@Dao
interface CheckListItemDao {
    /**
     * checked holds text, so only the exact string 'true' sorts first.
     */
    @Query("SELECT * FROM CheckListItemsTable WHERE nameId = :nameId ORDER BY CASE WHEN checked = 'true' THEN 0 ELSE 1 END")
    fun getAllItems(nameId: Int): LiveData<List<CheckListItem>>

    @Insert
    suspend fun insertItem(checkListItem: CheckListItem)

    @Delete
    suspend fun deleteItem(checkListItem: CheckListItem)

    @Update
    suspend fun updateItem(checkListItem: CheckListItem)

    @Query("DELETE FROM CheckListItemsTable WHERE nameId = :nameId")
    suspend fun deleteParticularItems(nameId: Int)



}
