// Stand-in for Google Play services location (needs the Play services host, absent here):
// the fused client is built on Android's own LocationManager.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
    @JvmStatic fun getSettingsClient(context: Context) = SettingsClient(context)
    @JvmStatic fun getGeofencingClient(context: Context) = GeofencingClient(context)
}

class LocationRequest private constructor() {
    var priority: Int = 102 // balanced power
    var interval: Long = 60_000L
    var fastestInterval: Long = 60_000L

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        @JvmStatic fun create() = LocationRequest()
    }
}

class LocationResult(val locations: List<Location>)

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult?) {}
}

internal fun locationManager(context: Context) =
    context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

/** The newest last known fix over all of the manager's providers, or null. */
internal fun newestFix(manager: LocationManager): Location? =
    manager.allProviders.mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
        .maxByOrNull { it.time }

private val activeCallbacks = HashMap<LocationCallback, LocationListener>()

class FusedLocationProviderClient internal constructor(context: Context) {
    private val manager = locationManager(context)

    val lastLocation: Task<Location?>
        get() = Tasks.forResult(newestFix(manager))

    fun requestLocationUpdates(
        request: LocationRequest,
        callback: LocationCallback,
        looper: Looper?
    ): Task<Void> {
        removeLocationUpdates(callback)
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Several providers may report; only a still-registered callback hears them.
                if (activeCallbacks[callback] === this) {
                    callback.onLocationResult(LocationResult(listOf(location)))
                }
            }
        }
        activeCallbacks[callback] = listener
        val target = looper ?: Looper.myLooper() ?: Looper.getMainLooper()
        for (provider in manager.allProviders) runCatching {
            // priority and fastestInterval are ignored here: every LocationManager provider is
            // asked at the request's interval, whereas the fused client chooses its sources by
            // priority.
            manager.requestLocationUpdates(provider, request.interval, 0f, listener, target)
        }
        return Tasks.forResult<Void>(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        activeCallbacks.remove(callback)?.let { manager.removeUpdates(it) }
        return Tasks.forResult<Void>(null)
    }
}
