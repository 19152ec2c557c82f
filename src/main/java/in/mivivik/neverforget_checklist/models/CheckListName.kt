/*
 * Defines the Room entity for rows of CheckListNamesTable.
 */
package `in`.mivivik.neverforget_checklist.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 makes Room assign one on insert.
 */
@Entity(tableName = "CheckListNamesTable")
data class CheckListName(
    @PrimaryKey(autoGenerate = true)
    var id: Int,
    var name: String
)
