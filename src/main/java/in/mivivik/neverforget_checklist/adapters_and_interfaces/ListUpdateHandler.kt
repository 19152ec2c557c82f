/*
 * Callbacks a checklist-name list uses to report edits, deletions with their row position, and
 * location choices.
 */
package `in`.mivivik.neverforget_checklist.adapters_and_interfaces

import `in`.mivivik.neverforget_checklist.models.CheckListName

interface ListUpdateHandler {
    fun onNameUpdated(checkListName: CheckListName)
    fun onNameDeleted(checkListName: CheckListName, position: Int)
    fun onLocationSelected(id: Int, name: String)
}
