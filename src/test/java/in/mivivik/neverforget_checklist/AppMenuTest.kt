/*
 * Starts the main screen on a fresh database and drives its options menu through Robolectric
 * shadows. The About check follows the started intent into a real AboutActivity and presses its Up
 * item. The rating checks register which VIEW URI some installed app can open, then read back the
 * URI the menu finally started.
 */
package `in`.mivivik.neverforget_checklist

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import `in`.mivivik.neverforget_checklist.views.AboutActivity
import `in`.mivivik.neverforget_checklist.views.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The main menu: About, and rate and review. */
@RunWith(RobolectricTestRunner::class)
class AppMenuTest {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        freshDatabase()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun aboutShowsTheAppsNameAndUpGoesBack() {
        shadowOf(activity).clickMenuItem(R.id.aboutSettings)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, intent.component!!.className)
        val about = Robolectric.buildActivity(AboutActivity::class.java, intent).setup().get()
        assertTrue(shownTexts(about.window.decorView).contains(about.getString(R.string.app_name)))
        shadowOf(about).clickMenuItem(android.R.id.home)
        assertTrue(about.isFinishing)
    }

    private fun rate(): Uri {
        // With activity checking on, starting an intent that no registered activity resolves
        // throws ActivityNotFoundException instead of being recorded, and that exception is what
        // lets the menu's fallback run.
        shadowOf(activity.application).checkActivities(true)
        shadowOf(activity).clickMenuItem(R.id.rateAndReview)
        return shadowOf(activity).nextStartedActivity.data!!
    }

    /**
     * Registers a resolver for ACTION_VIEW on exactly this URI, so any other URI stays
     * unresolvable.
     */
    private fun answer(uri: String) {
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "viewer"; name = "Viewer" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info)
    }

    @Test
    fun rateOpensTheStoreApp() {
        val store = "market://details?id=${activity.packageName}"
        answer(store)
        assertEquals(store, rate().toString())
    }

    @Test
    fun rateFallsBackToTheWebPageWithoutAStoreApp() {
        // Only the web URI resolves here, so the market launch fails and the recorded intent is
        // the second one the menu tried.
        val web = "https://play.google.com/store/apps/details?id=${activity.packageName}"
        answer(web)
        assertEquals(web, rate().toString())
    }
}
