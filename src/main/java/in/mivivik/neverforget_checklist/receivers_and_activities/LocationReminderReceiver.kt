/*
 * A broadcast receiver whose onReceive does nothing with the context or intent it is given.
 */
package `in`.mivivik.neverforget_checklist.receivers_and_activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class LocationReminderReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, receivedIntent: Intent?) {
    }

}
