/*
 * Lets the user choose a place for a checklist's location reminder and registers a geofence for
 * it. The device's last known fix is used, or else one fresh update, and the fix is sent to an
 * address service whose reply comes back through AddressResultReceiver. The map screen can then
 * replace the name, address and coordinates. currentLocation, locationName and locationAddress are
 * shared state filled by that path, and displayDetails must run before the map image or Add button
 * is used, since both read them. Add builds a LocationReminder from the place and slider radius,
 * then setupReminder registers an enter geofence and stores the reminder once the fence is
 * accepted.
 */
package `in`.mivivik.neverforget_checklist.views

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.MenuItem
import android.view.Window
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.libraries.places.api.Places
import com.google.android.material.snackbar.Snackbar

import `in`.mivivik.neverforget_checklist.R
import `in`.mivivik.neverforget_checklist.models.LocationReminder
import `in`.mivivik.neverforget_checklist.receivers_and_activities.GeoFenceTransitionService
import `in`.mivivik.neverforget_checklist.utils.Constants
import `in`.mivivik.neverforget_checklist.utils.GpsUtils
import `in`.mivivik.neverforget_checklist.utils.map_package.FetchAddressIntentService
import `in`.mivivik.neverforget_checklist.viewmodels.LocationReminderViewModel

import kotlinx.android.synthetic.main.activity_set_location_reminder.*

class SetLocationReminderActivity : AppCompatActivity() {

    // Holds the activity itself, assigned first in onCreate; dialogs, intents, the address service
    // and toasts use it.
    private lateinit var context: Context
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationRequest: LocationRequest
    private lateinit var locationCallback: LocationCallback
    private lateinit var currentLocation: Location
    private lateinit var locationReminderViewModel: LocationReminderViewModel
    // Written by the GpsUtils listener and by an OK result for Constants.GPS_REQUEST.
    private var isGPSOn: Boolean = false
    // Copied into every reminder this screen creates.
    private var listId = 0
    private lateinit var name: String
    private var locationListener: LocationListener? = null
    // Sent to the address service as "resultCode"; AddressResultReceiver treats only a reply with
    // this same code as a found address.
    private val FETCH_ADDRESS_CODE = 125
    // Geofence expiration in milliseconds: 360000000 / 3600000 = 100 hours.
    private var GEO_DURATION: Long = 360000000L
    // Set to the reminder's hashCode and used both as the PendingIntent request code and as the
    // "locationReminderAutoId" extra.
    private var GEOFENCE_REQ_CODE = 0
    // When non-null, createGeoFencePendingIntent returns it as is and builds no new intent.
    private var geoFencePendingIntent: PendingIntent? = null
    private lateinit var locationName: String
    private lateinit var locationAddress: String


    private lateinit var geofencingClient: GeofencingClient

    // Only records the state GpsUtils reports; the location fetch in onCreate runs straight after
    // and does not wait for this answer.
    private fun checkGpsOn() {
        val gpsUtils = GpsUtils(context)
        gpsUtils.turnGPSOn(object : GpsUtils.OnGpsListener {
            override fun gpsStatus(isGPSEnable: Boolean) {
                this@SetLocationReminderActivity.isGPSOn = isGPSEnable
            }
        })
    }

    private fun createGeoFencePendingIntent(locationReminder: LocationReminder): PendingIntent {
        if (geoFencePendingIntent != null) return geoFencePendingIntent!!
        // The service that Android starts reads the reminder back from these extras. A request
        // code of its own per reminder keeps one PendingIntent, with its own extras, per fence.
        GEOFENCE_REQ_CODE = locationReminder.hashCode()
        val intent = Intent(this, GeoFenceTransitionService::class.java)
        intent.putExtra("locationReminderAutoId", GEOFENCE_REQ_CODE)
        intent.putExtra("locationListName", locationReminder.locationListName)
        intent.putExtra("locationNameId", locationReminder.locationNameId)
        intent.putExtra("reminderLocation", locationReminder.reminderLocation)
        // With FLAG_UPDATE_CURRENT, a PendingIntent that already exists under this request code
        // takes the extras just set.
        return PendingIntent.getService(
            this, GEOFENCE_REQ_CODE, intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    @SuppressLint("SetTextI18n")
    private fun displayDetails() {
        val display = "${locationName}\n${locationAddress}"
        val modifiedDisplay: Spannable = SpannableStringBuilder(display)
        val boldSpan = StyleSpan(Typeface.BOLD)
        // Only the first line is bold: for a name "Park" the span covers indices 0 to 4, and the
        // address after the newline keeps normal style.
        modifiedDisplay.setSpan(boldSpan, 0, locationName.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        locationView.text = modifiedDisplay
        coordinatesView.text = "${currentLocation.latitude} \n ${currentLocation.longitude}"
        // The map and Add read the place's name, address and location: all are known from here.
        mapImage.isEnabled = true
        mapImage.alpha = 1F
        addButton.isEnabled = true
    }

    // Returns quietly when neither fine nor coarse location is granted; no permission is requested
    // here.
    @SuppressLint("MissingPermission")
    private fun getCurrentLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
            && (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED)
        ) {
            return
        }
        fusedLocationClient.lastLocation.addOnSuccessListener(
            this
        ) { location ->
            // Got last known location. In some rare situations this can be null.
            if (location != null) {
                getLocationDetails(location)
            } else {
                // Runs only when no fix is cached; the callback built in onCreate handles the
                // first fix that arrives and then removes the updates.
                fusedLocationClient.requestLocationUpdates(
                    locationRequest, locationCallback,
                    null /* Looper */
                )
            }
        }
    }

    // Reverse geocoding happens in FetchAddressIntentService; this method only hands it the
    // coordinates and a receiver to answer through.
    private fun getLocationDetails(location: Location) {
        // currentLocation must be set before the map image is enabled in displayDetails, because
        // its click handler reads currentLocation.
        currentLocation = location
        // A Handler built with no arguments uses the current thread's looper, and onReceiveResult
        // is posted there. displayDetails, which touches views, runs on that thread.
        val handler = Handler()
        val resultReceiver = AddressResultReceiver(handler)
        val intent = Intent(context, FetchAddressIntentService::class.java)
        intent.putExtra("mReceiver", resultReceiver)
        intent.putExtra("resultCode", FETCH_ADDRESS_CODE)
        intent.putExtra("currentLatitude", currentLocation.latitude)
        intent.putExtra("currentLongitude", currentLocation.longitude)
        context.startService(intent)
    }

    private fun setupReminder(locationReminder: LocationReminder) {
        // Read from the slider again here, so it matches the radius stored in the reminder built
        // just before, within 10 to 500 metres.
        val radius = radiusSlider.progress
        val geoFence = Geofence.Builder()
            // An id per reminder: a fence added under an id in use replaces the old fence.
            .setRequestId("$name ${locationReminder.hashCode()}")
            .setCircularRegion(currentLocation.latitude, currentLocation.longitude, radius.toFloat())
            .setExpirationDuration(GEO_DURATION)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
            .build()
        val geofencingRequest = GeofencingRequest.Builder()
            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            .addGeofence(geoFence)
            .build()
        // The reminder is stored once its geofence is registered; a refusal is shown instead.
        geofencingClient.addGeofences(geofencingRequest, createGeoFencePendingIntent(locationReminder))
            .addOnSuccessListener { locationReminderViewModel.insertLocationReminder(locationReminder) }
            .addOnFailureListener {
                Snackbar.make(mLayout, "Location reminder not set: ${it.message}", Snackbar.LENGTH_LONG).show()
            }
    }

    // Handles two request codes: the GPS prompt and the map screen.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Constants.GPS_REQUEST) {
            if (resultCode == RESULT_OK) {
                isGPSOn = true
                getCurrentLocation()
            } else {
                // When GPS is refused, a dialog offers a switchOn button that closes it and asks
                // again through checkGpsOn.
                val dialog = Dialog(context)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.layout_location)
                dialog.show()
                val button = dialog.findViewById<Button>(R.id.switchOn)
                button.setOnClickListener {
                    dialog.cancel()
                    checkGpsOn()
                }
            }
        }

        // The map image opens MapActivity with this request code.
        if(requestCode == Constants.MAP_REQUEST_CODE) {
            // Only reachable after displayDetails has enabled the map image, so currentLocation is
            // already set and is changed in place here. Missing coordinate extras fall back to
            // 0.0.
            if(resultCode == Activity.RESULT_OK) {
                locationName = data!!.getStringExtra("locationName")!!
                locationAddress = data.getStringExtra("locationAddress")!!
                currentLocation.latitude = data.getDoubleExtra("currentLatitude", 0.0)
                currentLocation.longitude = data.getDoubleExtra("currentLongitude", 0.0)
                displayDetails()
            }
        }
    }

    // Inner so that it can write the activity's name and address fields. Any other result code
    // shows a toast and leaves the map and Add controls as they were.
    private inner class AddressResultReceiver(handler: Handler) : ResultReceiver(handler) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            if (resultCode == FETCH_ADDRESS_CODE) {
                locationName = resultData!!.getString("locationName")!!
                locationAddress = resultData.getString("locationAddress")!!
                displayDetails()
            } else {
                Toast.makeText(context, "Cannot Find Location", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // The toolbar's up arrow takes the same path as the back key.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        // Closes the screen without passing a result back.
        finish()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_location_reminder)
        context = this
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        geofencingClient = LocationServices.getGeofencingClient(this)
        locationReminderViewModel = ViewModelProvider(this).get(LocationReminderViewModel::class.java)
        // Kept disabled until displayDetails runs, because both handlers read currentLocation and
        // the place text.
        mapImage.isEnabled = false
        addButton.isEnabled = false

        // With no "id" extra the list id is 0. "name" is required, and a missing one throws
        // here.
        listId = intent.getIntExtra("id", 0)
        name = intent.getStringExtra("name")!!

        // A SeekBar's default maximum is 100, so a progress of 10 fits before max is raised to
        // 500.
        radiusSlider.progress = 10 // default
        radiusSlider.max = 500 // default

        radiusSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            @SuppressLint("SetTextI18n")
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Clamps the lower end to 10 metres: dragging to 3 sets progress to 10, which
                // calls this listener again and shows "10 m".
                if(radiusSlider.progress < 10) {
                    radiusSlider.progress = 10
                }
                radiusText.text = "${radiusSlider.progress} m"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) { }

            override fun onStopTrackingTouch(seekBar: SeekBar?) { }

        })

        //Place API Implementation
        Places.initialize(this@SetLocationReminderActivity, resources.getString(R.string.google_maps_key))
        Places.createClient(this)

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        locationRequest = LocationRequest.create()
        // High accuracy, with updates every 10 s and no faster than every 5 s.
        locationRequest.apply {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            interval = 10000 // ten second interval
            fastestInterval = 5000
        }
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                if (locationResult == null) {
                    return
                }
                // Each non-null location in a batch starts an address lookup; updates are removed
                // after the first, so one batch is the last.
                for (location in locationResult.locations) {
                    if (location != null) {
                        getLocationDetails(location)
                        fusedLocationClient.removeLocationUpdates(locationCallback)
                    }
                }
            }
        }
        // After an OK result for the GPS prompt, onActivityResult calls getCurrentLocation again.
        checkGpsOn()
        getCurrentLocation()


        //Select Location on Map
        mapImage.setOnClickListener {
            // The current place goes out under the same keys that onActivityResult reads back from
            // MapActivity.
            val intent = Intent(context, MapActivity::class.java)
            intent.putExtra("locationName", locationName)
            intent.putExtra("locationAddress", locationAddress)
            intent.putExtra("currentLatitude", currentLocation.latitude)
            intent.putExtra("currentLongitude", currentLocation.longitude)
            startActivityForResult(intent, Constants.MAP_REQUEST_CODE)
        }


        //Add Button
        addButton.setOnClickListener {
            // Same two-line name and address text that displayDetails shows.
            val reminderLocation = "${locationName}\n${locationAddress}"
            val reminderLatitude = currentLocation.latitude
            val reminderLongitude = currentLocation.longitude
            val radius = radiusSlider.progress
            val locationReminder = LocationReminder(0, name, listId, reminderLocation, reminderLatitude, reminderLongitude, radius)
            // The geofence is registered from the same location and radius, and the reminder is
            // stored once it is.
            setupReminder(locationReminder)
            // Shown right after setupReminder starts, before the geofence result is known. It
            // stays up until OK is pressed, and OK closes the screen.
            val messageSnackBar = Snackbar.make(mLayout, resources.getString(R.string.loc_reminder_message), Snackbar.LENGTH_INDEFINITE)
            val snackbarText = messageSnackBar.view.findViewById<TextView>(R.id.snackbar_text)
            // Lets the long message wrap over up to five lines.
            snackbarText.maxLines = 5
            messageSnackBar.setAction(
                "OK"
            ) {
                finish()
            }
            messageSnackBar.show()
        }
    }

    // Updates asked for while no fix was cached stop with the screen.
    override fun onDestroy() {
        super.onDestroy()
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }
}
