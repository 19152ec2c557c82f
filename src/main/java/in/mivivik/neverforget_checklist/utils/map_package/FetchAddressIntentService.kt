package `in`.mivivik.neverforget_checklist.utils.map_package

import android.app.IntentService
import android.content.Intent
import android.location.Geocoder
import android.os.Bundle
import android.os.ResultReceiver

import java.util.Locale

/**
 * Expects extras "mReceiver", "resultCode", "currentLatitude" and "currentLongitude". Requests are
 * handled one at a time on a worker thread.
 */
class FetchAddressIntentService : IntentService(null) {
    private var mReceiver: ResultReceiver? = null

    override fun onHandleIntent(intent: Intent?) {
        mReceiver = intent!!.getParcelableExtra("mReceiver")
        //Get the result code whether it is success or failure, initialize at zero
        val resultCode = intent.getIntExtra("resultCode", 0)

        //get the current latitude and longitude from the intent
        val currentLatitude = intent.getDoubleExtra("currentLatitude", 0.0)
        // Missing coordinates default to 0.0 and are still geocoded.
        val currentLongitude = intent.getDoubleExtra("currentLongitude", 0.0)

        try {
            val geocoder = Geocoder(this, Locale.getDefault())
            // An empty result makes addresses[0] throw. A null featureName or locality fails the
            // String assignment. Both end in the catch and are sent as code 3.
            val addresses = geocoder.getFromLocation(currentLatitude, currentLongitude, 1)
            val locationName: String = addresses[0].featureName
            val locationAddress: String = addresses[0].locality
            deliverResultToReceiver(resultCode, locationName, locationAddress)
        } catch (e: Exception) {
            e.printStackTrace()
            //If exception occurs, return the failure result code
            deliverResultToReceiver(3, "exception", "exception")
        }
    }

    /**
     * This is used to send result back to the receiver passed in the intent
     */
    private fun deliverResultToReceiver(
        resultCode: Int,
        locationName: String,
        locationAddress: String
    ) {
        val bundle = Bundle()
        bundle.putString("locationName", locationName)
        bundle.putString("locationAddress", locationAddress)
        // Throws if the intent carried no receiver.
        mReceiver!!.send(resultCode, bundle)
    }
}
