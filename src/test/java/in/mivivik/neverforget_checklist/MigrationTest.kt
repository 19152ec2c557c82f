/*
 * Builds a database file by hand in the version-3 layout, with the old table and column names. It
 * fills the file with two lists, two items, a location reminder and a time reminder. It then lets
 * the app's Room database open the file and checks that each row arrives under the version-4 names
 * with its values unchanged.
 */
package `in`.mivivik.neverforget_checklist

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A version-3 database file opens as version 4 with every row kept. */
@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    @Test
    fun version3FileOpensAsVersion4WithItsRows() {
        // Closes any database the singleton holds, so this file can be written directly and Room
        // opens it anew below.
        freshDatabase()
        val file = RuntimeEnvironment.getApplication().getDatabasePath("NeverForgetDataBase")
        file.parentFile!!.mkdirs()
        // Tables and columns here use their version-3 names. use closes this connection before
        // Room opens the same file.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE Checklistname (id INTEGER PRIMARY KEY, name TEXT)")
            old.execSQL("CREATE TABLE Checklistitems (id INTEGER PRIMARY KEY, name TEXT, check1 TEXT, lid1 INTEGER)")
            old.execSQL("CREATE TABLE LocationReminders (locationReminderAutoId INTEGER PRIMARY KEY, locationListName TEXT, " +
                "locationNameId INTEGER, reminderLocation TEXT, reminderLatitude REAL, reminderLongitude REAL, reminderRadius INTEGER)")
            old.execSQL("CREATE TABLE Reminders (reminderAutoId INTEGER PRIMARY KEY, listName TEXT, nameId INTEGER, " +
                "date TEXT, time TEXT, reminderId INTEGER)")
            for (name in listOf("Groceries", "Trip")) old.execSQL("INSERT INTO Checklistname (name) VALUES (?)", arrayOf(name))
            old.execSQL("INSERT INTO Checklistitems (name, check1, lid1) VALUES (?, ?, ?)", arrayOf("Milk", "true", 1))
            old.execSQL("INSERT INTO Checklistitems (name, check1, lid1) VALUES (?, ?, ?)", arrayOf("Tent", "false", 2))
            old.execSQL("INSERT INTO LocationReminders (locationListName, locationNameId, reminderLocation, reminderLatitude, " +
                "reminderLongitude, reminderRadius) VALUES (?, ?, ?, ?, ?, ?)", arrayOf("Trip", 2, "Park\nTown", 12.5, 77.25, 100))
            old.execSQL("INSERT INTO Reminders (listName, nameId, date, time, reminderId) VALUES (?, ?, ?, ?, ?)",
                arrayOf("Groceries", 1, "5/3/2030", "9:05 AM", 1899000000000L))
            // Sets SQLite's user_version, which Room reads to choose its upgrade from 3 to 4.
            old.version = 3
        }

        // Opening through the app runs its upgrade. rows reads every column as a string, so 12.5,
        // 100 and 1899000000000 are compared as text.
        val db = freshDatabase()
        assertEquals(listOf(listOf("1", "Groceries"), listOf("2", "Trip")), rows(db, "SELECT id, name FROM CheckListNamesTable"))
        // check1 and lid1 now read as checked and nameId, with their ids unchanged.
        assertEquals(listOf(listOf("1", "Milk", "true", "1"), listOf("2", "Tent", "false", "2")),
            rows(db, "SELECT id, name, checked, nameId FROM CheckListItemsTable"))
        assertEquals(listOf(listOf("1", "Trip", "2", "Park\nTown", "12.5", "77.25", "100")),
            rows(db, "SELECT * FROM LocationRemindersTable"))
        assertEquals(listOf(listOf("1", "Groceries", "1", "5/3/2030", "9:05 AM", "1899000000000")),
            rows(db, "SELECT * FROM RemindersTable"))
        assertEquals(4, db.openHelper.readableDatabase.version)
    }
}
