// Stand-in for Google Play services geofencing (needs the Play services host, absent here):
// fences are kept in this process and checked against Android LocationManager fixes.
package com.google.android.gms.location

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** Fill-in extras sent with the caller's PendingIntent and read back by GeofencingEvent. */
internal const val EXTRA_TRANSITION = "gms.geofence.transition"
internal const val EXTRA_REQUEST_IDS = "gms.geofence.request_ids"

class Geofence internal constructor(
    val requestId: String,
    internal val latitude: Double = 0.0,
    internal val longitude: Double = 0.0,
    internal val radius: Float = 0f,
    internal val expiresAt: Long = -1L, // elapsedRealtime millis; negative: never
    internal val transitionTypes: Int = 0
) {
    companion object { const val GEOFENCE_TRANSITION_ENTER = 1 }

    class Builder {
        private var requestId: String? = null
        private var latitude = 0.0
        private var longitude = 0.0
        private var radius = 0f
        private var duration = -1L
        private var transitionTypes = 0

        fun setRequestId(requestId: String) = apply { this.requestId = requestId }
        fun setExpirationDuration(durationMillis: Long) = apply { duration = durationMillis }
        fun setTransitionTypes(transitionTypes: Int) = apply { this.transitionTypes = transitionTypes }
        fun setCircularRegion(latitude: Double, longitude: Double, radius: Float) = apply {
            this.latitude = latitude
            this.longitude = longitude
            this.radius = radius
        }

        fun build(): Geofence {
            val id = requestId ?: throw IllegalArgumentException("Request id not set")
            require(radius > 0f && transitionTypes != 0) { "Region or transition types not set" }
            val expiresAt = if (duration < 0) -1L else SystemClock.elapsedRealtime() + duration
            return Geofence(id, latitude, longitude, radius, expiresAt, transitionTypes)
        }
    }
}

class GeofencingRequest internal constructor(val geofences: List<Geofence>, val initialTrigger: Int) {
    companion object { const val INITIAL_TRIGGER_ENTER = 1 }

    class Builder {
        private val geofences = ArrayList<Geofence>()
        private var initialTrigger = INITIAL_TRIGGER_ENTER

        fun setInitialTrigger(initialTrigger: Int) = apply { this.initialTrigger = initialTrigger }
        fun addGeofence(geofence: Geofence) = apply { geofences.add(geofence) }
        fun build(): GeofencingRequest {
            require(geofences.isNotEmpty()) { "No geofence added" }
            return GeofencingRequest(geofences.toList(), initialTrigger)
        }
    }
}

private class Watched(val fence: Geofence, val target: PendingIntent, var inside: Boolean = false)

/** Process-wide fence store: fences outlive the activity that added them. */
private object FenceWatcher : LocationListener {
    val watched = ArrayList<Watched>()
    var manager: LocationManager? = null
    lateinit var context: Context

    override fun onLocationChanged(location: Location) = check(location, watched.toList(), true)

    fun check(fix: Location, candidates: List<Watched>, notify: Boolean) {
        val now = SystemClock.elapsedRealtime()
        // Expired fences are dropped only when a fix arrives or fences are added. Play services
        // removes a fence when its expiration duration runs out.
        watched.removeAll { it.fence.expiresAt in 0 until now }
        val entered = LinkedHashMap<PendingIntent, ArrayList<String>>()
        val distance = FloatArray(1)
        for (w in candidates.filter { it in watched }) {
            val f = w.fence
            Location.distanceBetween(fix.latitude, fix.longitude, f.latitude, f.longitude, distance)
            val inside = distance[0] <= f.radius
            val wantsEnter = (f.transitionTypes and Geofence.GEOFENCE_TRANSITION_ENTER) != 0
            // Only ENTER transitions are ever sent here, whereas Play services also reports EXIT
            // and, when asked, DWELL transitions.
            if (inside && !w.inside && notify && wantsEnter) {
                entered.getOrPut(w.target) { ArrayList() }.add(f.requestId)
            }
            w.inside = inside
        }
        for ((target, ids) in entered) {
            val fillIn = Intent().putExtra(EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putStringArrayListExtra(EXTRA_REQUEST_IDS, ids)
            try {
                target.send(context, 0, fillIn)
            } catch (e: PendingIntent.CanceledException) {
                watched.removeAll { it.target == target }
            }
        }
    }
}

class GeofencingClient internal constructor(context: Context) {
    private val appContext = context.applicationContext

    fun addGeofences(request: GeofencingRequest, pendingIntent: PendingIntent): Task<Void> {
        // As Play services does, fences need the fine location permission (status 1004 without it).
        if (appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return Tasks.forException(ApiException(Status(1004, "fine location permission not granted")))
        }
        val manager = locationManager(appContext)
        if (FenceWatcher.manager !== manager) {
            // First use in this process (or a new application, as between tests): start afresh.
            FenceWatcher.watched.clear()
            FenceWatcher.manager = manager
            for (provider in manager.allProviders) runCatching {
                manager.requestLocationUpdates(provider, 0L, 0f, FenceWatcher, Looper.getMainLooper())
            }
        }
        FenceWatcher.context = appContext
        val added = request.geofences.map { Watched(it, pendingIntent) }
        // A fence added again under the same request id replaces the old one.
        FenceWatcher.watched.removeAll { old -> added.any { it.fence.requestId == old.fence.requestId } }
        // Any number of fences is accepted here, unlike Play services, which refuses more than 100
        // active geofences per app.
        FenceWatcher.watched.addAll(added)
        // Without the initial ENTER trigger, being inside already is only noted, not reported.
        val initialEnter = (request.initialTrigger and GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0
        newestFix(manager)?.let { FenceWatcher.check(it, added, initialEnter) }
        // The Task is already complete when returned, whereas Play services completes it
        // asynchronously once the fences are registered.
        return Tasks.forResult<Void>(null)
    }
}

class GeofencingEvent private constructor(val geofenceTransition: Int, val triggeringGeofences: List<Geofence>) {
    /** True when the intent carries no geofence transition. */
    fun hasError() = geofenceTransition == -1

    companion object {
        @JvmStatic fun fromIntent(intent: Intent?): GeofencingEvent {
            val transition = intent?.getIntExtra(EXTRA_TRANSITION, -1) ?: -1
            val ids = intent?.getStringArrayListExtra(EXTRA_REQUEST_IDS)
            if (transition == -1 || ids == null) return GeofencingEvent(-1, emptyList())
            return GeofencingEvent(transition, ids.map { Geofence(it, transitionTypes = transition) })
        }
    }
}
