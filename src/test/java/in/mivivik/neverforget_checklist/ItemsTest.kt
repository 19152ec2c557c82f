/*
 * Tests a list's items screen: each test seeds rows into a fresh database and then starts
 * ShowItemsActivity with listId and listName. Assertions read two sides, the table rows in id
 * order and the row texts in display order from the RecyclerView, where checked items sort before
 * unchecked ones. A swipe is driven by calling the ItemTouchHelper callback directly, and the add
 * dialog and the share action are reached through the screen's own buttons and menus.
 */
package `in`.mivivik.neverforget_checklist

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import `in`.mivivik.neverforget_checklist.adapters_and_interfaces.ItemsAdapter
import `in`.mivivik.neverforget_checklist.database_setup.AppDatabase
import `in`.mivivik.neverforget_checklist.models.CheckListItem
import `in`.mivivik.neverforget_checklist.views.ShowItemsActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A list's screen: its items, checked first; add, check, swipe away, share. */
@RunWith(RobolectricTestRunner::class)
class ItemsTest {
    private lateinit var db: AppDatabase
    private lateinit var activity: ShowItemsActivity
    /**
     * Looked up on each access because every open call replaces activity.
     */
    private val list get() = activity.findViewById<RecyclerView>(R.id.itemsList)

    @Before
    fun setUp() {
        db = freshDatabase()
    }

    /**
     * Items go in before the screen starts, so its first load sees them. The wait counts only
     * items of listId: Milk and Eggs in list 1 plus one item in list 2 means waiting for 2 rows.
     */
    private fun open(listId: Int, vararg items: CheckListItem) {
        runBlocking { items.forEach { db.checkListItemDao().insertItem(it) } }
        val intent = Intent(RuntimeEnvironment.getApplication(), ShowItemsActivity::class.java)
            .putExtra("listId", listId).putExtra("listName", "Groceries")
        activity = Robolectric.buildActivity(ShowItemsActivity::class.java, intent).setup().get()
        waitUntil { list.adapter!!.itemCount == items.count { it.nameId == listId } }
    }

    /**
     * Id order is insertion order and does not depend on how the screen sorts; only list 1 is
     * read.
     */
    private fun items() = rows(db, "SELECT name, checked FROM CheckListItemsTable WHERE nameId = 1 ORDER BY id")

    @Test
    fun checkedItemsComeFirstAndChecksAreSaved() {
        open(1, CheckListItem(0, "Milk", "false", 1), CheckListItem(0, "Eggs", "true", 1),
            CheckListItem(0, "Other list", "false", 2))
        // Eggs is checked, so it shows first even though Milk was inserted first.
        assertEquals(listOf("Eggs", "Milk"), rowTexts(list, R.id.nameText))

        // Row 1 is Milk, so this click checks Milk in the table.
        list.getChildAt(1).findViewById<CheckBox>(R.id.checkbox).performClick()
        waitUntil { items() == listOf(listOf("Milk", "true"), listOf("Eggs", "true")) }
        // Rows may have moved after the first check, so Eggs is found by its text rather than by a
        // fixed position.
        list.getChildAt(rowTexts(list, R.id.nameText).indexOf("Eggs")).findViewById<CheckBox>(R.id.checkbox).performClick()
        waitUntil { items() == listOf(listOf("Milk", "true"), listOf("Eggs", "false")) }
        // With Eggs unchecked, Milk is the only checked item and moves to the top.
        waitUntil { rowTexts(list, R.id.nameText) == listOf("Milk", "Eggs") }
    }

    @Test
    fun addItemRefusesAnEmptyName() {
        open(1, CheckListItem(0, "Milk", "false", 1))
        activity.findViewById<View>(R.id.addItem).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<Button>(R.id.createButton).performClick()
        assertEquals("Name cannot be empty", dialog.findViewById<EditText>(R.id.nameText).error)

        dialog.findViewById<EditText>(R.id.nameText).setText("Bread")
        dialog.findViewById<Button>(R.id.createButton).performClick()
        waitUntil { items() == listOf(listOf("Milk", "false"), listOf("Bread", "false")) }
        assertEquals("New item created", snackbarText(activity))
    }

    @Test
    fun swipeLeftDeletesAndUndoBringsBack() {
        open(1, CheckListItem(0, "Milk", "false", 1), CheckListItem(0, "Eggs", "false", 1))
        rowTexts(list, R.id.nameText)
        // The swipe helper is attached as the first item decoration. Its callback sits in
        // ItemTouchHelper's private field mCallback and is read by reflection, so onSwiped can be
        // called without a touch gesture.
        val helper = list.getItemDecorationAt(0) as ItemTouchHelper
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback")
            .apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        // Position 0 holds Milk here, which is the item the table then loses.
        callback.onSwiped(list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        waitUntil { items() == listOf(listOf("Eggs", "false")) }
        assertEquals("Item deleted", snackbarText(activity))

        activity.findViewById<View>(R.id.snackbar_action).performClick()
        // Undo puts Milk back ahead of Eggs in id order.
        waitUntil { items() == listOf(listOf("Milk", "false"), listOf("Eggs", "false")) }
    }

    @Test
    fun shareSendsOneLinePerItemWithItsMark() {
        open(1, CheckListItem(0, "Milk", "false", 1), CheckListItem(0, "Eggs", "true", 1))
        activity.findViewById<View>(R.id.moreView).performClick()
        choosePopupItem(R.id.share)
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("text/plain", intent.type)
        // Checked items come first, and each line is the name, a space, and then a check mark if
        // the item is checked or a cross mark if it is not.
        assertEquals("Eggs \u2714\nMilk \u2716", intent.getStringExtra(Intent.EXTRA_TEXT))

        // A later change to the list starts no second share.
        list.getChildAt(1).findViewById<CheckBox>(R.id.checkbox).performClick()
        waitUntil { items() == listOf(listOf("Milk", "true"), listOf("Eggs", "true")) }
        waitUntil { (list.adapter as ItemsAdapter).currentList.all { it.checked == "true" } }
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun shareOfAnEmptyListSaysSo() {
        open(1)
        activity.findViewById<View>(R.id.moreView).performClick()
        choosePopupItem(R.id.share)
        waitUntil { snackbarText(activity) == "List is empty" }
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
