/*
 * Callback through which a checklist row reports a toggled item.
 */
package `in`.mivivik.neverforget_checklist.adapters_and_interfaces

import `in`.mivivik.neverforget_checklist.models.CheckListItem

interface CheckHandler {
    fun onChecked(checkListItem: CheckListItem)

}
