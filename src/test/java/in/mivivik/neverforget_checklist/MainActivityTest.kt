/*
 * Robolectric tests of the launcher, MainActivity. One test checks that saved lists appear as rows
 * in their stored order. The other checks that an empty database brings up a PromptView on the
 * window.
 */
package `in`.mivivik.neverforget_checklist

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import `in`.mivivik.neverforget_checklist.views.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() {
        freshDatabase()
    }

    @Test
    fun launcherShowsTheSavedLists() {
        val activity = startWithLists(freshDatabase(), "Groceries", "Trip")
        val list = activity.findViewById<RecyclerView>(R.id.listRecyclerView)
        assertEquals(listOf("Groceries", "Trip"), rowTexts(list, R.id.nameText))
    }

    @Test
    fun noListsShowsTheCreateListPrompt() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val decor = activity.window.decorView as ViewGroup
        // The prompt is searched for only among the decor view's direct children, by class simple
        // name. waitUntil gives it about five seconds to appear.
        waitUntil { (0 until decor.childCount).any { decor.getChildAt(it).javaClass.simpleName == "PromptView" } }
    }
}
