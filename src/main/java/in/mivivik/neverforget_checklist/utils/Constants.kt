package `in`.mivivik.neverforget_checklist.utils

object Constants {

    const val DATABASE_NAME = "NeverForgetDataBase"
    const val DATABASE_VERSION = 4

    const val REMINDERS_TABLE = "RemindersTable"
    const val LOCATION_REMINDERS_TABLE = "LocationRemindersTable"
    const val CHECK_LIST_NAMES_TABLE = "CheckListNamesTable"
    const val CHECK_LIST_ITEMS_TABLE = "CheckListItemsTable"

    /**
     * Checked state is stored as text, so comparisons must use these exact strings, not Boolean
     * values.
     */
    const val ITEM_CHECKED = "true"
    const val ITEM_NOT_CHECKED = "false"

    // Request code used when asking the user to turn the GPS on
    const val GPS_REQUEST = 9182
    const val MAP_REQUEST_CODE = 824
}
