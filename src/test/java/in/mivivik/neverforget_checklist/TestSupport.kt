package `in`.mivivik.neverforget_checklist

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import `in`.mivivik.neverforget_checklist.database_setup.AppDatabase
import `in`.mivivik.neverforget_checklist.models.CheckListName
import `in`.mivivik.neverforget_checklist.views.MainActivity
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

/** A new, empty database for this test: the app's singleton is closed and dropped first. */
fun freshDatabase(): AppDatabase {
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE")
    field.isAccessible = true
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
    return AppDatabase.getDatabase(RuntimeEnvironment.getApplication())
}

/** Runs the main looper until [condition] holds; Room's queries finish on its own threads. */
fun waitUntil(condition: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not met in time")
}

/** Runs the main looper a while longer, so that any late answer from Room's threads arrives too. */
fun settle() = repeat(30) {
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(10)
}

/** The texts of the view [id] in each row of [list], top to bottom, after a layout pass. */
fun rowTexts(list: RecyclerView, id: Int): List<String> {
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 1920)
    return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id).text.toString() }
}

/** Every row of [sql] run on the app's database, each as the texts of its columns. */
fun rows(db: AppDatabase, sql: String): List<List<String>> =
    db.openHelper.readableDatabase.query(sql).use { c ->
        generateSequence { if (c.moveToNext()) (0 until c.columnCount).map { c.getString(it) } else null }.toList()
    }

/** The text of the Snackbar now shown in [activity], if any. */
fun snackbarText(activity: Activity): String? =
    activity.findViewById<TextView>(R.id.snackbar_text)?.text?.toString()

/** Saves the lists [names], then starts the launcher, MainActivity, once it shows them all. */
fun startWithLists(db: AppDatabase, vararg names: String): MainActivity {
    runBlocking { names.forEach { db.checkListNameDao().insertName(CheckListName(0, it)) } }
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    waitUntil { activity.findViewById<RecyclerView>(R.id.listRecyclerView).adapter!!.itemCount == names.size }
    return activity
}

/** Opens the more menu of the list in [row] of [list] and picks its item [id]. */
fun chooseRowMenuItem(list: RecyclerView, row: Int, id: Int) {
    rowTexts(list, R.id.nameText)
    list.getChildAt(row).findViewById<View>(R.id.moreView).performClick()
    choosePopupItem(id)
}

/** Picks the item [id] of the popup menu opened last. */
fun choosePopupItem(id: Int) {
    ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(id, 0)
    shadowOf(Looper.getMainLooper()).idle()
}

/** The texts of every TextView under [view]. */
fun shownTexts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptyList()
}
