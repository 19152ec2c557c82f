/*
 * Defines a Room entity stored as rows of CheckListItemsTable, with the checked state kept as a
 * string.
 */
package `in`.mivivik.neverforget_checklist.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Passing id 0 on insert lets Room generate the key.
 */
@Entity(tableName = "CheckListItemsTable")
data class CheckListItem(
    @PrimaryKey(autoGenerate = true)
    var id: Int,
    var name: String,
    var checked: String,
    var nameId: Int
)
