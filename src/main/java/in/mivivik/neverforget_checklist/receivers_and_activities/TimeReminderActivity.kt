/*
 * A full-screen alarm screen for a time reminder. onCreate rebuilds a Reminder from the launching
 * intent's extras and shows its list name and time. It pulses the Stop button and plays a default
 * tone on the alarm stream when that stream's volume is above zero. Stop clears the app's
 * notifications, stops the tone, finishes and opens ShowItemsActivity for the reminder's list. The
 * reminder and mediaPlayer fields are set in onCreate and read later by the Stop handler and
 * onDestroy.
 */
package `in`.mivivik.neverforget_checklist.receivers_and_activities

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import `in`.mivivik.neverforget_checklist.R
import `in`.mivivik.neverforget_checklist.models.Reminder
import `in`.mivivik.neverforget_checklist.views.ShowItemsActivity

class TimeReminderActivity : AppCompatActivity() {
    /**
     * Holds the extras so the Stop handler can pass nameId and listName on to ShowItemsActivity.
     */
    private lateinit var reminder: Reminder
    /**
     * Created before the try in playSound, so stop and release always find it assigned once
     * onCreate has run.
     */
    private lateinit var mediaPlayer: MediaPlayer

    // Alarm tone first, then the notification tone, then the ringtone
    private fun getUri(): Uri {
        var selectedUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        if(selectedUri == null) {
            selectedUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            if(selectedUri == null)
                selectedUri = RingtoneManager.getDefaultUri(
                    RingtoneManager.TYPE_RINGTONE)
        }
        return selectedUri
    }

    private fun playSound(alert: Uri) {
        mediaPlayer = MediaPlayer()
        // Exceptions from loading or starting the tone are swallowed, and the screen then shows
        // without sound.
        try {
            mediaPlayer.setDataSource(this, alert)
            val audioManager =
                getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // A muted alarm stream skips prepare and start, leaving the player idle.
            if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                mediaPlayer.setAudioAttributes(
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(
                        AudioAttributes.CONTENT_TYPE_MUSIC).build()
                )
                mediaPlayer.prepare()
                mediaPlayer.start()
            }
        } catch (e: Exception) {}

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_time_reminder)
        // Int and Long extras default to zero when absent, while listName, date and time are
        // required and throw at !! if missing.
        val reminderAutoId = intent.getIntExtra("reminderAutoId",0)
        val listName = intent.getStringExtra("listName")!!
        val reminderNameId = intent.getIntExtra("nameId",0)
        val reminderDate = intent.getStringExtra("date")!!
        val reminderTime = intent.getStringExtra("time")!!
        val reminderId = intent.getLongExtra("reminderId",0L)
        reminder = Reminder(reminderAutoId, listName, reminderNameId, reminderDate, reminderTime, reminderId)

        val reminderNameText = findViewById<TextView>(R.id.reminderNameText)
        reminderNameText.text = reminder.listName

        val timeText = findViewById<TextView>(R.id.timeText)
        timeText.text = reminder.time

        val stopButton = findViewById<Button>(R.id.stopButton)
        // Scales the button down to 90% over 2000 ms and back, repeating without end as a visual
        // cue.
        val scaleDown = ObjectAnimator.ofPropertyValuesHolder(stopButton,
            PropertyValuesHolder.ofFloat("scaleX", 0.9f),
            PropertyValuesHolder.ofFloat("scaleY", 0.9f))
        scaleDown.duration = 2000
        scaleDown.repeatMode = ObjectAnimator.REVERSE
        scaleDown.repeatCount = ObjectAnimator.INFINITE
        scaleDown.start()

        stopButton.setOnClickListener {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Removes all of this app's notifications, the alarm's own notification among them.
            notificationManager.cancelAll()
            mediaPlayer.stop()
            // Calling finish before starting the list keeps this alarm screen from coming back on
            // Back.
            finish()
            val intent = Intent(this, ShowItemsActivity::class.java)
            // The list is opened by the reminder's nameId, which ShowItemsActivity receives as
            // listId.
            intent.putExtra("listId",reminder.nameId)
            intent.putExtra("listName",reminder.listName)
            startActivity(intent)
        }

        // The tone starts only after the views and the Stop handler are in place.
        playSound(getUri())
    }

    // Back or Stop: the tone ends with the screen.
    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer.release()
    }
}
