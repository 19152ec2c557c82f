/*
 * Turns a fired time-reminder broadcast into a high-priority alarm notification. onReceive copies
 * the reminder's extras into an intent for TimeReminderActivity, which is shown full screen. It
 * builds a second intent that opens ShowItemsActivity for the list when the notification is
 * tapped. The list name, and in the expanded layout the time, fill custom views before the
 * notification is posted.
 */
package `in`.mivivik.neverforget_checklist.receivers_and_activities

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import `in`.mivivik.neverforget_checklist.R
import `in`.mivivik.neverforget_checklist.views.ShowItemsActivity

import java.util.Random

class TimeReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, receivedIntent: Intent?) {
        // A null intent throws here. A present bundle with a missing key yields 0 for the Int and
        // Long keys and null for the Strings.
        val receivedBundle = receivedIntent!!.extras
        val reminderAutoId = receivedBundle?.getInt("reminderAutoId")
        val listName = receivedBundle?.getString("listName")
        val nameId = receivedBundle?.getInt("nameId")
        val listDate = receivedBundle?.getString("date")
        val listTime = receivedBundle?.getString("time")
        val reminderId = receivedBundle?.getLong("reminderId")

        val fullScreenIntent = Intent(context, TimeReminderActivity::class.java)
        fullScreenIntent.putExtra("reminderAutoId", reminderAutoId)
        fullScreenIntent.putExtra("listName", listName)
        fullScreenIntent.putExtra("nameId", nameId)
        fullScreenIntent.putExtra("date", listDate)
        fullScreenIntent.putExtra("time", listTime)
        fullScreenIntent.putExtra("reminderId", reminderId)

        // Throws if the extras were missing. Using reminderId, narrowed to Int as when the alarm
        // was set, as the request code keeps one PendingIntent per reminder, and
        // FLAG_UPDATE_CURRENT makes a reused one carry these new extras.
        val fullScreenPendingIntent = PendingIntent.getActivity(context, reminderId!!.toInt(), fullScreenIntent,
            PendingIntent.FLAG_UPDATE_CURRENT)

        val contentIntent = Intent(context, ShowItemsActivity::class.java)
        contentIntent.putExtra("listId", nameId)
        contentIntent.putExtra("listName", listName)
        // Same request code as the full-screen intent, but a different target activity, so the two
        // PendingIntents stay separate.
        val contentPendingIntent = PendingIntent.getActivity(context, reminderId.toInt(), contentIntent, 0)

        // The collapsed layout shows only the list name, and the expanded one adds the reminder
        // time.
        val collapsedViews = RemoteViews(context!!.packageName, R.layout.notification_collapsed_time)
        collapsedViews.setTextViewText(R.id.goToChecklistTextView, listName)

        val expandedViews = RemoteViews(context.packageName,R.layout.notification_expanded_time)
        expandedViews.setTextViewText(R.id.goToChecklistTextExpanded, listName)
        expandedViews.setTextViewText(R.id.timeReminderText, listTime)

        // NotificationCompat uses this channel id on Android 8 and above, so it must match a
        // registered channel.
        val notification = NotificationCompat.Builder(context,
            "AllNotifications")
            .setSmallIcon(R.drawable.time_icon)
            .setCustomContentView(collapsedViews)
            .setCustomBigContentView(expandedViews)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setContentIntent(contentPendingIntent)
            .setFullScreenIntent(fullScreenPendingIntent, true)
            .setAutoCancel(true)

        with(NotificationManagerCompat.from(context)) {
            // The id is random in 0 to 999, so reminders usually post separate notifications, and
            // a repeated id replaces the one already shown.
            notify(Random().nextInt(1000) /* Any number */, notification.build())
        }
    }
}
