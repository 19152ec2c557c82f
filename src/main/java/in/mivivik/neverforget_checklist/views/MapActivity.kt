/*
 * Lets the user pick a location on a map and returns it to the calling screen. The screen opens
 * with a name, address and coordinates in intent extras and shows them with the name in bold above
 * the address. The selection can change in three ways: the my-location button restores the opening
 * values, a place picked in the autocomplete screen arrives in onActivityResult, or a user-driven
 * camera move starts FetchAddressIntentService, whose answer comes back through
 * AddressResultReceiver. The confirm button returns the selected values with setResult. moveMap is
 * cleared before every camera move the code makes itself, so only user gestures start an address
 * lookup.
 */
package `in`.mivivik.neverforget_checklist.views

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode

import `in`.mivivik.neverforget_checklist.R
import `in`.mivivik.neverforget_checklist.utils.map_package.FetchAddressIntentService
import `in`.mivivik.neverforget_checklist.utils.map_package.TouchableWrapper

class MapActivity : AppCompatActivity(), OnMapReadyCallback,
    TouchableWrapper.UpdateMapAfterUserInteraction {

    private lateinit var mapFragment: SupportMapFragment
    private lateinit var mMap: GoogleMap

    private lateinit var context: Context
    /**
     * The location the screen was opened with; getDoubleExtra falls back to 0.0 when the extra is
     * absent.
     */
    private var currentLatitude: Double = 0.0
    private var currentLongitude: Double = 0.0
    /**
     * Sent to the service as "resultCode"; onReceiveResult treats only this code as success and
     * shows a toast for any other.
     */
    private val FETCH_ADDRESS_CODE = 125
    private val AUTO_COMPLETE_REQUEST_CODE: Int = 5421
    /**
     * True only between a user touch on the map and the next camera move the code starts itself;
     * onCameraIdle starts a lookup only while it is set.
     */
    private var moveMap = false

    private lateinit var locationName: String
    private lateinit var locationAddress: String
    /**
     * The selected fields are what the confirm button returns; they start as copies of the opening
     * values.
     */
    private var selectedLatitude: Double = 0.0
    private var selectedLongitude: Double = 0.0
    private lateinit var selectedName: String
    private lateinit var selectedAddress: String

    /**
     * Resets the selection to the opening location, shows it, and zooms the camera there at level
     * 15.
     */
    private fun getCurrentLocation() {
        selectedName = locationName
        selectedAddress = locationAddress
        selectedLatitude = currentLatitude
        selectedLongitude = currentLongitude
        moveMap = false

        val spannableStringBuilder: SpannableStringBuilder =
            SpannableStringBuilder("$locationName\n$locationAddress")
        val boldSpan: StyleSpan =
            StyleSpan(Typeface.BOLD)
        // The bold span covers indices 0 up to the name's length, so for a name of "Home" only
        // characters 0 to 3 are bold and the newline and address stay plain.
        spannableStringBuilder.setSpan(boldSpan, 0, locationName.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.locationView).text = spannableStringBuilder

        mMap.animateCamera(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(currentLatitude, currentLongitude),
                15f
            )
        )
    }

    /**
     * Only displays and flies to the selected values; callers must set them first.
     */
    private fun getLocation() {
        moveMap = false

        val spannableStringBuilder: SpannableStringBuilder =
            SpannableStringBuilder("$selectedName\n$selectedAddress")
        val boldSpan: StyleSpan =
            StyleSpan(Typeface.BOLD)
        spannableStringBuilder.setSpan(boldSpan, 0, selectedName.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.locationView).text = spannableStringBuilder

        mMap.animateCamera(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(selectedLatitude, selectedLongitude),
                15f
            )
        )
    }

    /**
     * Inner class so that it can write the activity's selected fields. It is built with Handler()
     * inside onCameraIdle, which runs on the main thread, so results are delivered there.
     */
    private inner class AddressResultReceiver(handler: Handler?) :
        ResultReceiver(handler) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            // The coordinates were already stored in onCameraIdle, so only the name and address
            // come back; getLocation then animates to the same target and clears moveMap.
            if (resultCode == FETCH_ADDRESS_CODE) {

                // The !! throws if the service omits either key.
                selectedName = resultData.getString("locationName")!!
                selectedAddress = resultData.getString("locationAddress")!!

                getLocation()
            } else
                Toast.makeText(context, "Cannot find location details", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reacts only to a successful autocomplete pick; a cancelled pick leaves the selection
     * unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // handle the place picked in the autocomplete screen
        if (requestCode == AUTO_COMPLETE_REQUEST_CODE && resultCode == RESULT_OK) {
            // Name, address and coordinates are among the fields requested when the picker is
            // launched.
            val place = Autocomplete.getPlaceFromIntent(data!!)

            selectedName = place.name!!
            selectedAddress = place.address!!
            selectedLatitude = place.latLng!!.latitude
            selectedLongitude = place.latLng!!.longitude

            getLocation()
        }
    }

    /**
     * Finishes without calling setResult, so the caller receives RESULT_CANCELED and no location.
     */
    override fun onBackPressed() {
        this.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)

        context = this

        // Setting Toolbar as Actionbar
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // for back button in toolbar
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Both string extras are required; the !! throws if either is missing.
        locationName = intent.getStringExtra("locationName")!!
        locationAddress = intent.getStringExtra("locationAddress")!!
        currentLatitude = intent.getDoubleExtra("currentLatitude", 0.0)
        currentLongitude = intent.getDoubleExtra("currentLongitude", 0.0)
        // Confirm before the map is ready returns the location the screen was opened with.
        selectedName = locationName
        selectedAddress = locationAddress
        selectedLatitude = currentLatitude
        selectedLongitude = currentLongitude

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        mapFragment =
            supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // onMapReady runs later, and mMap stays uninitialised until then.
        mapFragment.getMapAsync(this)

        findViewById<Button>(R.id.confirmButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Uses the same extra keys this screen reads on start, so the result can be passed
                // straight back in as input next time.
                val returnIntent: Intent = Intent()
                returnIntent.putExtra("locationName", selectedName)
                returnIntent.putExtra("locationAddress", selectedAddress)
                returnIntent.putExtra("currentLatitude", selectedLatitude)
                returnIntent.putExtra("currentLongitude", selectedLongitude)
                setResult(RESULT_OK, returnIntent)

                finish()
            }
        })

        findViewById<RelativeLayout>(R.id.locationLayout).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                // Cleared before leaving for the picker so that a camera idle event does not start
                // an address lookup while a pick is pending.
                moveMap = false

                val fields = listOf(
                    Place.Field.ID,
                    Place.Field.NAME,
                    Place.Field.ADDRESS,
                    Place.Field.LAT_LNG
                )

                val intent =
                    Autocomplete.IntentBuilder(
                        AutocompleteActivityMode.FULLSCREEN,
                        fields
                    ).build(context)
                startActivityForResult(intent, AUTO_COMPLETE_REQUEST_CODE)
            }
        })

    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Here the map gestures are configured, the camera is moved to the current location
     * and listeners for the location button and camera movement are added.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        mMap = googleMap!!

        mMap.uiSettings.isScrollGesturesEnabled = true
        mMap.uiSettings.isZoomControlsEnabled = false
        mMap.uiSettings.isZoomGesturesEnabled = true
        mMap.uiSettings.isRotateGesturesEnabled = false
        mMap.uiSettings.isMapToolbarEnabled = false
        mMap.uiSettings.isMyLocationButtonEnabled = true
        // The 80 pixels of top padding move the map's controls and its visible centre down by that
        // amount.
        mMap.setPadding(0, 80, 0, 0)

        // The my-location layer, and with it the my-location button, is enabled only when both
        // fine and coarse location permissions are granted.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {

            // Now check coarse location
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // you have permission go ahead

                mMap.isMyLocationEnabled = true
            }

        }

        // Shows the opening location as soon as the map exists.
        getCurrentLocation()

        mMap.setOnMyLocationButtonClickListener(object: GoogleMap.OnMyLocationButtonClickListener {
            override fun onMyLocationButtonClick(): Boolean {
                getCurrentLocation()
                // Returning true consumes the click, so instead of centring on the device, the map
                // goes back to the location the screen was opened with.
                return true
            }
        })

        mMap.setOnCameraIdleListener(object: GoogleMap.OnCameraIdleListener {
            override fun onCameraIdle() {
                // Idle fires after every movement, including the code's own animations, so moveMap
                // filters out everything except user moves.
                if(moveMap) {
                    selectedLatitude = mMap.cameraPosition.target.latitude
                    selectedLongitude = mMap.cameraPosition.target.longitude

                    val resultReceiver: AddressResultReceiver =
                        AddressResultReceiver(Handler())
                    val intent: Intent = Intent(context, FetchAddressIntentService::class.java)
                    // The service receives the receiver, the success code and the camera target;
                    // the receiver compares the code it gets back with FETCH_ADDRESS_CODE.
                    intent.putExtra("mReceiver", resultReceiver)
                    intent.putExtra("resultCode", FETCH_ADDRESS_CODE)
                    intent.putExtra("currentLatitude", selectedLatitude)
                    intent.putExtra("currentLongitude", selectedLongitude)

                    context.startService(intent)
                }
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow behaves like back, finishing without a result.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> {
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Implements TouchableWrapper.UpdateMapAfterUserInteraction; it marks the next camera idle as
     * user-driven so that an address lookup follows.
     */
    override fun onUpdateMapAfterUserInteraction() {
        moveMap = true
    }

}
