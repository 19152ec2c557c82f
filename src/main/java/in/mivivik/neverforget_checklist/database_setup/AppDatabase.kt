/*
 * Defines the Room database over four entity tables and hands out one shared instance. getDatabase
 * uses double-checked locking on a @Volatile field, so concurrent first callers build the database
 * only once, from the application context. Opening a version-3 file runs the single registered
 * migration. It rebuilds each old table under a new name, copies the rows and renames two item
 * columns.
 */
package `in`.mivivik.neverforget_checklist.database_setup

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import `in`.mivivik.neverforget_checklist.models.CheckListItem
import `in`.mivivik.neverforget_checklist.models.CheckListName
import `in`.mivivik.neverforget_checklist.models.LocationReminder
import `in`.mivivik.neverforget_checklist.models.Reminder
import `in`.mivivik.neverforget_checklist.utils.Constants

@Database(entities = [CheckListName::class, CheckListItem::class, LocationReminder::class, Reminder::class], version = Constants.DATABASE_VERSION)
abstract class AppDatabase: RoomDatabase() {

    abstract fun checkListNameDao(): CheckListNameDao
    abstract fun checkListItemDao(): CheckListItemDao
    abstract fun locationReminderDao(): LocationReminderDao
    abstract fun reminderDao(): ReminderDao




    companion object{
        @Volatile
        private var INSTANCE : AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase{
            // Fast path: once the instance is built, callers skip the lock.
            if(INSTANCE!= null){
                return INSTANCE as AppDatabase
            }
            else{
                synchronized(this){
                    // Another thread may have built the instance while this one waited; without
                    // this recheck, two databases would be opened.
                    INSTANCE?.let { return it }
                    // The application context keeps the singleton from holding an Activity. The
                    // name is the database file, so changing it opens a new, empty database.
                    val instance: AppDatabase = Room.databaseBuilder(
                        context.applicationContext,
                        AppDatabase::class.java,
                        "NeverForgetDataBase"
                    ).addMigrations(migration3To4()).build()

                    INSTANCE = instance
                    return instance
                }
            }
        }

        private fun migration3To4(): Migration {
            // Room calls migrate only when upgrading a file from version 3 to 4. The new tables
            // must match the entity schemas, or Room's check after migration throws.
            return object : Migration(3, 4) {
                override fun migrate(database: SupportSQLiteDatabase) {
                    // Create new tables without old table

                    // get data from old table & allocate it to new table

                    // delete old table

                    // rename new tables to their final names

                    database.execSQL("CREATE TABLE Checklistname_new (id INTEGER PRIMARY KEY ASC NOT NULL, name TEXT NOT NULL)")
                    // Each table goes through the same steps: create, copy by explicit column
                    // list, drop, rename. Copying keeps the id values, so nameId columns holding
                    // these ids still match.
                    database.execSQL("INSERT INTO Checklistname_new (id, name) SELECT id, name FROM Checklistname")
                    database.execSQL("DROP TABLE Checklistname")
                    database.execSQL("ALTER TABLE Checklistname_new RENAME TO CheckListNamesTable")

                    database.execSQL("CREATE TABLE Checklistitem_new (id INTEGER PRIMARY KEY ASC NOT NULL, name TEXT NOT NULL, checked TEXT NOT NULL, nameId INTEGER NOT NULL)")
                    // Values are matched by position: old check1 fills checked and lid1 fills
                    // nameId, so both column lists must keep the same order.
                    database.execSQL("INSERT INTO Checklistitem_new (id, name, checked, nameId) SELECT id, name, check1, lid1 FROM Checklistitems")
                    database.execSQL("DROP TABLE Checklistitems")
                    database.execSQL("ALTER TABLE Checklistitem_new RENAME TO CheckListItemsTable")

                    // All seven columns keep their names; only the table name changes, to
                    // LocationRemindersTable.
                    database.execSQL("CREATE TABLE locationReminders_new (locationReminderAutoId INTEGER PRIMARY KEY ASC NOT NULL, locationListName TEXT NOT NULL, locationNameId INTEGER NOT NULL, reminderLocation TEXT NOT NULL, reminderLatitude REAL NOT NULL, reminderLongitude REAL NOT NULL, reminderRadius INTEGER NOT NULL)")
                    database.execSQL("INSERT INTO locationReminders_new (locationReminderAutoId, locationListName, locationNameId, reminderLocation, reminderLatitude, reminderLongitude, reminderRadius) SELECT locationReminderAutoId, locationListName, locationNameId, reminderLocation, reminderLatitude, reminderLongitude, reminderRadius FROM LocationReminders")
                    database.execSQL("DROP TABLE LocationReminders")
                    database.execSQL("ALTER TABLE locationReminders_new RENAME TO LocationRemindersTable")

                    database.execSQL("CREATE TABLE reminders_new (reminderAutoId INTEGER PRIMARY KEY ASC NOT NULL, listName TEXT NOT NULL, nameId INTEGER NOT NULL, date TEXT NOT NULL, time TEXT NOT NULL, reminderId INTEGER NOT NULL)")
                    database.execSQL("INSERT INTO reminders_new (reminderAutoId, listName, nameId, date, time, reminderId) SELECT reminderAutoId, listName, nameId, date, time, reminderId FROM Reminders")
                    database.execSQL("DROP TABLE Reminders")
                    database.execSQL("ALTER TABLE reminders_new RENAME TO RemindersTable")
                }
            }
        }
    }
}
