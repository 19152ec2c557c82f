/*
 * Handles the geofence intents that Android delivers to this IntentService. onHandleIntent reads
 * the GeofencingEvent and stops early if it reports an error. Otherwise it rebuilds a
 * LocationReminder from the intent's extras, and on an enter transition calls sendNotification.
 * sendNotification reads only that shared locationReminder field, so the field must be set first.
 * It posts a high-priority alarm notification: a tap opens ShowItemsActivity, and its full-screen
 * intent opens LocationReminderActivity, both for the reminder's list.
 */
package `in`.mivivik.neverforget_checklist.receivers_and_activities

import android.app.IntentService
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent

import `in`.mivivik.neverforget_checklist.R
import `in`.mivivik.neverforget_checklist.models.LocationReminder
import `in`.mivivik.neverforget_checklist.views.ShowItemsActivity

import java.util.ArrayList
import java.util.Random

class GeoFenceTransitionService() : IntentService(TAG) {
    /**
     * Written by the second constructor or by onHandleIntent, and read by sendNotification; being
     * lateinit, reading it before either write throws.
     */
    private lateinit var locationReminder: LocationReminder

    /**
     * sendNotification reads locationReminder: this constructor sets it, and so does onHandleIntent
     * from the extras of the geofence's intent, for the instance that Android starts.
     */
    constructor(locationReminder: LocationReminder) : this() {
        this.locationReminder = locationReminder
    }

    /**
     * Collects the requestId of every triggering fence and puts a prefix before the last one. An
     * empty list gives index -1, so the lookup throws.
     */
    private fun getGeoFenceTransitionDetails(
        geoFenceTransition: Int,
        triggeringGeoFences: List<Geofence>): String {
        var transitionDetails: String? = null
        val triggeringGeofencesList = ArrayList<String>()
        for (geoFence in triggeringGeoFences) {
            triggeringGeofencesList.add(geoFence.requestId)
        }
        if (geoFenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            transitionDetails = "You are near to "
        }
        // Example: fences with ids "Home" then "Office" on an enter transition give "You are near
        // to Office".
        return transitionDetails + triggeringGeofencesList[triggeringGeofencesList.size - 1]
    }

    private fun sendNotification() {
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val fullScreenIntent = Intent(applicationContext, LocationReminderActivity::class.java)
        fullScreenIntent.putExtra("reminderLocation", locationReminder.reminderLocation)
        fullScreenIntent.putExtra("listId", locationReminder.locationNameId)
        fullScreenIntent.putExtra("listName", locationReminder.locationListName)
        // The request code comes from locationReminderAutoId, so each reminder gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT makes a match with the same code and intent take the
        // newest extras.
        val fullScreenPendingIntent = PendingIntent.getActivity(
            applicationContext,
            locationReminder.locationReminderAutoId, fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT
        )

        val contentIntent = Intent(applicationContext, ShowItemsActivity::class.java)
        contentIntent.putExtra("listId", locationReminder.locationNameId)
        contentIntent.putExtra("listName", locationReminder.locationListName)
        // Same request code as fullScreenPendingIntent, but a different target activity, so the
        // two stay separate PendingIntents.
        val contentPendingIntent = PendingIntent.getActivity(
            applicationContext,
            locationReminder.locationReminderAutoId, contentIntent, 0
        )

        // The collapsed view shows only the list name, while the expanded view adds the reminder's
        // location text.
        val contentViewCollapsed =
            RemoteViews(applicationContext.packageName, R.layout.notification_collapsed_time)
        contentViewCollapsed.setTextViewText(R.id.timeReminderNameView, locationReminder.locationListName)

        val contentViewExpanded =
            RemoteViews(applicationContext.packageName, R.layout.notification_expanded_time)
        contentViewExpanded.setTextViewText(R.id.notificationTextView, locationReminder.reminderLocation)
        contentViewExpanded.setTextViewText(R.id.notificationNameText, locationReminder.locationListName)


        // High priority and the alarm category, with the full-screen intent's second argument set
        // to true, let the system open LocationReminderActivity straight away. setAutoCancel
        // removes the notification once it is tapped.
        val builder =
            NotificationCompat.Builder(applicationContext, "AllNotifications")
                .setSmallIcon(R.drawable.location_icon)
                .setCustomContentView(contentViewCollapsed)
                .setCustomBigContentView(contentViewExpanded)
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setContentIntent(contentPendingIntent)
                .setFullScreenIntent(fullScreenPendingIntent, true)
                .setAutoCancel(true)

        // The id is drawn from 0 to 999, so a new notification usually sits beside earlier ones
        // rather than replacing them.
        notificationManager.notify(Random().nextInt(1000), builder.build())
    }

    /**
     * IntentService calls this on its worker thread, one intent at a time. An event with an error
     * posts nothing.
     */
    override fun onHandleIntent(intent: Intent?) {
        val geoFenceEvent = GeofencingEvent.fromIntent(intent)
        if (geoFenceEvent.hasError()) {
            return
        }

        // Int extras that are missing default to 0, and a missing string extra throws at !!.
        // sendNotification never reads the zero-filled coordinate and trailing fields.
        locationReminder = LocationReminder(intent!!.getIntExtra("locationReminderAutoId", 0),
            intent.getStringExtra("locationListName")!!, intent.getIntExtra("locationNameId", 0),
            intent.getStringExtra("reminderLocation")!!, 0.0, 0.0, 0)
        val geoFenceTransition = geoFenceEvent.geofenceTransition
        // Only entering a fence notifies.
        if (geoFenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            val triggeringGeofences = geoFenceEvent.triggeringGeofences
            getGeoFenceTransitionDetails(
                geoFenceTransition,
                triggeringGeofences
            )
            sendNotification()
        }
    }

    companion object {
        /**
         * Passed to IntentService as the name of its worker thread.
         */
        val TAG: String = GeoFenceTransitionService::class.java.simpleName
    }

}
