/*
 * A full-screen alarm screen opened from the geofence notification. It shows the reminder's
 * location and list name, pulses the Stop button and plays a default tone on the alarm stream.
 * Stop clears the app's notifications, stops the tone, closes this screen and opens
 * ShowItemsActivity for the same list. playSound creates mediaPlayer at the end of onCreate, and
 * onDestroy releases it.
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
import `in`.mivivik.neverforget_checklist.views.ShowItemsActivity

class LocationReminderActivity : AppCompatActivity() {
    private lateinit var location: String
    private lateinit var listName: String
    private var listId: Int = 0
    /**
     * Assigned before playSound's try block, so Stop and onDestroy find it set even when the tone
     * fails to load.
     */
    private lateinit var mediaPlayer: MediaPlayer

    // Alarm tone first, then the notification tone, then the ringtone
    private fun getUri(): Uri {
        var selectedUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        if (selectedUri == null) {
            selectedUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            if (selectedUri == null) {
                selectedUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            }
        }
        return selectedUri
    }

    private fun playSound(alert: Uri) {
        mediaPlayer = MediaPlayer()
        // Any failure in setting up or starting playback is caught and ignored. The screen then
        // stays up with no sound.
        try {
            mediaPlayer.setDataSource(this, alert)
            val audioManager =
                getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // If the alarm volume is zero, the player is never prepared or started, so the screen
            // stays silent.
            if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                mediaPlayer.setAudioAttributes(
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(
                    AudioAttributes.CONTENT_TYPE_MUSIC).build()
                )
                mediaPlayer.prepare()
                mediaPlayer.start()
            }
        } catch (e: Exception) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_reminder)

        // Both string extras are required, and a missing one throws at !!. listId falls back to 0.
        location = intent.getStringExtra("reminderLocation")!!
        listName = intent.getStringExtra("listName")!!
        listId = intent.getIntExtra("listId", 0)

        val stopButton = findViewById<Button>(R.id.stopButton)
        // Shrinks the button to 90% over 2000 ms, then reverses, repeating until the activity
        // goes.
        val scaleDown = ObjectAnimator.ofPropertyValuesHolder(
            stopButton,
            PropertyValuesHolder.ofFloat("scaleX", 0.9f),
            PropertyValuesHolder.ofFloat("scaleY", 0.9f)
        )
        scaleDown.duration = 2000
        scaleDown.repeatMode = ObjectAnimator.REVERSE
        scaleDown.repeatCount = ObjectAnimator.INFINITE
        scaleDown.start()

        val listNameText = findViewById<TextView>(R.id.closeText)
        listNameText.text = listName

        val locationText = findViewById<TextView>(R.id.reminderNameText)
        locationText.text = location

        stopButton.setOnClickListener {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Clears every notification this app has posted, the one that opened this screen
            // included.
            notificationManager.cancelAll()
            mediaPlayer.stop()
            // Finishing first keeps this alarm screen out of the back stack behind the list
            // screen.
            finish()
            val intent = Intent(this, ShowItemsActivity::class.java)
            intent.putExtra("listId",listId)
            intent.putExtra("listName", listName)
            startActivity(intent)
        }

        playSound(getUri())
    }

    // Back or Stop: the tone ends with the screen.
    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer.release()
    }
}
