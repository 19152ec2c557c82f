/*
 * Opens the time alarm screen and then the location alarm screen, and checks the media player each
 * one creates. A create listener collects every shadow player, so the last player after setup
 * belongs to the screen just built. The test checks that this player is playing with alarm usage,
 * presses Back, and runs the rest of the lifecycle to see the player reach its end state.
 */
package `in`.mivivik.neverforget_checklist

import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import `in`.mivivik.neverforget_checklist.receivers_and_activities.LocationReminderActivity
import `in`.mivivik.neverforget_checklist.receivers_and_activities.TimeReminderActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer

/** The alarm screens of both reminder kinds: their tone rings as an alarm, and ends when the screen is left. */
@RunWith(RobolectricTestRunner::class)
class AlarmScreensTest {
    @Test
    fun eachAlarmScreenRingsAsAnAlarmWithMediaMutedUntilBackLeavesIt() {
        val volumes = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)
        // The alarm stream gets volume 5 and the media stream 0, so a tone routed as media rather
        // than as alarm would be silent.
        volumes.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0)
        volumes.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        // Every data source the screens set reports a 60 s length and prepares with no delay, so a
        // player can reach STARTED within setup().
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val players = ArrayList<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, player -> players.add(player) }
        for (screen in listOf(TimeReminderActivity::class.java, LocationReminderActivity::class.java)) {
            // One intent carries the extras both screens read: list name, date, time and a
            // two-line place.
            val intent = Intent(RuntimeEnvironment.getApplication(), screen).putExtra("listName", "Trip")
                .putExtra("date", "1/1/2030").putExtra("time", "9:00 AM").putExtra("reminderLocation", "Park\nTown")
            val alarm = Robolectric.buildActivity(screen, intent).setup()
            // The listener fills players in creation order, so the last entry is this screen's
            // player and not one left from the previous pass.
            val player = players.last()
            assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
            assertEquals(AudioAttributes.USAGE_ALARM, player.audioAttributes.usage)

            alarm.get().onBackPressed()
            assertTrue(alarm.get().isFinishing)
            // The player is checked only after pause, stop and destroy have all run.
            alarm.pause().stop().destroy()
            assertEquals(ShadowMediaPlayer.State.END, player.state)
        }
    }
}
