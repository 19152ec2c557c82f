// Stand-in for Google Play services location settings (needs the Play services host, absent
// here): checks Android's LocationManager and offers the system location settings screen.
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationSettingsStatusCodes {
    const val RESOLUTION_REQUIRED = 6
    const val SETTINGS_CHANGE_UNAVAILABLE = 8502
}

class LocationSettingsResponse internal constructor()

class LocationSettingsRequest internal constructor(
    val locationRequests: List<LocationRequest>,
    val alwaysShow: Boolean
) {
    class Builder {
        private val requests = ArrayList<LocationRequest>()
        private var alwaysShow = false

        fun addLocationRequest(request: LocationRequest) = apply { requests.add(request) }
        fun setAlwaysShow(show: Boolean) = apply { alwaysShow = show }
        fun build() = LocationSettingsRequest(requests.toList(), alwaysShow)
    }
}

class SettingsClient internal constructor(private val context: Context) {
    /**
     * Ignores the request and its alwaysShow flag: only whether the GPS provider is on decides,
     * unlike Play services, which checks the settings that the request's location requests need.
     */
    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> {
        if (locationManager(context).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return Tasks.forResult(LocationSettingsResponse())
        }
        val resolution = PendingIntent.getActivity(
            context, 0, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val status = Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "GPS is off", resolution)
        return Tasks.forException<LocationSettingsResponse>(ResolvableApiException(status))
    }
}
