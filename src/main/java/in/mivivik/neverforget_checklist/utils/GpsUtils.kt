/*
 * Checks whether the GPS provider is on and, if it is not, asks Play services whether
 * high-accuracy location settings are met, reporting the outcome through OnGpsListener. The
 * constructor builds one LocationRequest and one LocationSettingsRequest, which every turnGPSOn
 * call reuses. When GPS is off, the context must be an Activity, because the listeners are bound
 * to it and the resolution dialog is launched from it. The listener hears only about success; if a
 * dialog is shown, the user's choice comes back to that Activity with Constants.GPS_REQUEST.
 */
package `in`.mivivik.neverforget_checklist.utils

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.IntentSender.SendIntentException
import android.location.LocationManager
import android.widget.Toast

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task

class GpsUtils(val context: Context) {

    /**
     * Declared without a value and assigned in init, which runs before anything can read it.
     */
    private var locationRequest: LocationRequest
    private val mSettingsClient: SettingsClient = LocationServices.getSettingsClient(context)
    private val mLocationSettingsRequest: LocationSettingsRequest
    private val locationManager: LocationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    init {
        locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // Ten seconds between updates (10 * 1000 = 10000 ms), with updates never faster than every
        // 2000 ms.
        locationRequest.interval = 10 * 1000.toLong()
        locationRequest.fastestInterval = 2 * 1000.toLong()

        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        // Asks Play services to always show the enable-location dialog when the settings can be
        // resolved.
        builder.setAlwaysShow(true)
        mLocationSettingsRequest = builder.build()
    }


    interface OnGpsListener {
        fun gpsStatus(isGPSEnable: Boolean)
    }


    fun turnGPSOn(onGpsListener: OnGpsListener) {
        // Fast path: with the GPS provider already enabled, no settings check is made.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // GPS is already enable, callback GPS status through listener
            onGpsListener.gpsStatus(true)
        } else {
            val task: Task<LocationSettingsResponse> =
                mSettingsClient.checkLocationSettings(mLocationSettingsRequest)

            // Both listeners are scoped to the Activity, so they are dropped when it stops. A
            // context that is not an Activity throws ClassCastException here.
            task.addOnSuccessListener(
                context as Activity,
                OnSuccessListener<LocationSettingsResponse?> { onGpsListener.gpsStatus(true) })
                .addOnFailureListener(
                    context,
                    object : OnFailureListener {
                        override fun onFailure(e: Exception) {
                            // The settings check reports failure as an ApiException. Status codes
                            // other than the two handled below do nothing, and the listener is not
                            // called.
                            val statusCode = (e as ApiException).statusCode
                            when (statusCode) {
                                LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
                                    // Show the dialog through the resolution's intent sender,
                                    // the result arrives in onActivityResult().
                                    // Ask to turn on GPS automatically
                                    val rae = e as ResolvableApiException
                                    val resolution: PendingIntent = rae.resolution
                                    // No fill-in intent, no flag changes and no options are
                                    // passed; the request code lets the Activity recognise the
                                    // result.
                                    context.startIntentSenderForResult(
                                        resolution.intentSender,
                                        Constants.GPS_REQUEST,
                                        null,
                                        0,
                                        0,
                                        0,
                                        null
                                    )
                                } catch (sie: SendIntentException) {
                                    println("PendingIntent unable to execute request.")
                                }
                                // No dialog can fix this case. The user sees only a toast, and the
                                // listener is not called.
                                LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                                    val errorMessage =
                                        "Location settings are inadequate, and cannot be fixed here. Fix in Settings."
                                    Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                    })
        }
    }
}
