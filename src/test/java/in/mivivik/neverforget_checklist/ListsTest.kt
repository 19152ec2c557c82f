/*
 * Tests MainActivity, started on a fresh database with two lists, Groceries as id 1 and Trip as id
 * 2. Rows are reached through their more menus and the dialogs these open, and results are read
 * both from the table and from the RecyclerView. Deletion is checked in two stages: the list row
 * leaves the table at once and Undo brings it back with its id. The list's items and reminders
 * stay until the main looper has advanced 5 s, or until another delete comes first.
 */
package `in`.mivivik.neverforget_checklist

import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import `in`.mivivik.neverforget_checklist.database_setup.AppDatabase
import `in`.mivivik.neverforget_checklist.models.CheckListItem
import `in`.mivivik.neverforget_checklist.models.LocationReminder
import `in`.mivivik.neverforget_checklist.models.Reminder
import `in`.mivivik.neverforget_checklist.views.MainActivity
import `in`.mivivik.neverforget_checklist.views.ShowItemsActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.os.Looper
import java.time.Duration

/** The main screen: create, rename, delete (Undo, timeout) and open a list. */
@RunWith(RobolectricTestRunner::class)
class ListsTest {
    private lateinit var db: AppDatabase
    private lateinit var activity: MainActivity
    private val list get() = activity.findViewById<RecyclerView>(R.id.listRecyclerView)

    @Before
    fun setUp() {
        db = freshDatabase()
        activity = startWithLists(db, "Groceries", "Trip")
    }

    /**
     * Returns [id, name] pairs in id order, for example [[1, Groceries], [2, Trip]] at the start.
     */
    private fun names() = rows(db, "SELECT id, name FROM CheckListNamesTable ORDER BY id")

    @Test
    fun createListRefusesAnEmptyName() {
        activity.findViewById<View>(R.id.addButton).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val nameText = dialog.findViewById<EditText>(R.id.nameText)
        dialog.findViewById<Button>(R.id.createButton).performClick()
        assertEquals("Name cannot be empty", nameText.error)
        // A refused name leaves the dialog open so the text can be corrected.
        assertTrue(dialog.isShowing)

        nameText.setText("Party")
        dialog.findViewById<Button>(R.id.createButton).performClick()
        waitUntil { list.adapter!!.itemCount == 3 }
        assertFalse(dialog.isShowing)
        assertEquals("List added successfully", snackbarText(activity))
        // A new list is appended after the existing ones.
        assertEquals(listOf("Groceries", "Trip", "Party"), rowTexts(list, R.id.nameText))
    }

    @Test
    fun renameKeepsTheId() {
        chooseRowMenuItem(list, 1, R.id.edit)
        val dialog = ShadowDialog.getLatestDialog()
        val nameText = dialog.findViewById<EditText>(R.id.nameText)
        // The rename dialog opens with the current name already filled in.
        assertEquals("Trip", nameText.text.toString())
        nameText.setText("Holiday")
        dialog.findViewById<Button>(R.id.createButton).performClick()
        // Id 2 is kept and only the name changes.
        waitUntil { names() == listOf(listOf("1", "Groceries"), listOf("2", "Holiday")) }
        waitUntil { rowTexts(list, R.id.nameText) == listOf("Groceries", "Holiday") }
    }

    @Test
    fun deleteUndoThenTimeoutDeletesTheListsItemsAndReminders() {
        // Each list gets one item, one time reminder and one location reminder, so the later
        // checks can tell whose rows were removed.
        runBlocking {
            for (listId in 1..2) {
                db.checkListItemDao().insertItem(CheckListItem(0, "item $listId", "false", listId))
                db.reminderDao().insertReminder(Reminder(0, "list $listId", listId, "1/1/2030", "9:00 AM", 1L + listId))
                db.locationReminderDao().insertLocationReminder(
                    LocationReminder(0, "list $listId", listId, "Park\nTown", 1.0, 2.0, 50))
            }
        }
        chooseRowMenuItem(list, 1, R.id.delete)
        waitUntil { names() == listOf(listOf("1", "Groceries")) }
        assertEquals("Item deleted", snackbarText(activity))
        activity.findViewById<View>(R.id.snackbar_action).performClick()
        waitUntil { names() == listOf(listOf("1", "Groceries"), listOf("2", "Trip")) }
        // After Undo, list 2's item is still there, so the delete had not yet touched the item
        // table.
        assertEquals(1, rows(db, "SELECT * FROM CheckListItemsTable WHERE nameId = 2").size)
        waitUntil { list.adapter!!.itemCount == 2 }

        chooseRowMenuItem(list, 1, R.id.delete)
        // Advancing the main looper 5 s lets the undo window run out. After that, list 2's items,
        // reminders and location reminders are gone, and list 1's remain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitUntil { rows(db, "SELECT nameId FROM CheckListItemsTable") == listOf(listOf("1")) }
        waitUntil { rows(db, "SELECT nameId FROM RemindersTable") == listOf(listOf("1")) }
        waitUntil { rows(db, "SELECT locationNameId FROM LocationRemindersTable") == listOf(listOf("1")) }
        assertEquals(listOf(listOf("1", "Groceries")), names())
    }

    @Test
    fun deletingASecondListBeforeTheTimeoutStillDeletesTheFirstListsItems() {
        // Trip is deleted first and Groceries second, with no time allowed to pass in between.
        // Afterwards Trip's item is gone while Groceries' item is still present, so the second
        // delete completes the first pending one.
        runBlocking { for (listId in 1..2) db.checkListItemDao().insertItem(CheckListItem(0, "item $listId", "false", listId)) }
        chooseRowMenuItem(list, 1, R.id.delete)
        waitUntil { list.adapter!!.itemCount == 1 }
        chooseRowMenuItem(list, 0, R.id.delete)
        waitUntil { rows(db, "SELECT nameId FROM CheckListItemsTable") == listOf(listOf("1")) }
        assertTrue(names().isEmpty())
        assertEquals("Item deleted", snackbarText(activity))
    }

    @Test
    fun tappingARowOpensThatList() {
        rowTexts(list, R.id.nameText)
        // Row 1 is Trip, so the started intent must carry id 2 and the name Trip.
        list.getChildAt(1).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ShowItemsActivity::class.java.name, intent.component!!.className)
        assertEquals(2, intent.getIntExtra("listId", 0))
        assertEquals("Trip", intent.getStringExtra("listName"))
    }
}
