// Stand-in for the Google Places SDK autocomplete widget (the Places web service is unreachable
// here): a plain search screen that looks the typed text up with Android's Geocoder.
package com.google.android.libraries.places.widget

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode

// Result extras: one per Place.Field name (ID, NAME, ADDRESS), LAT_LNG as two doubles.
private const val FIELDS = "place.fields"
private const val LATITUDE = "place.latitude"
private const val LONGITUDE = "place.longitude"

object Autocomplete {
    class IntentBuilder(mode: AutocompleteActivityMode, private val fields: List<Place.Field>) {
        // Both modes open the same plain screen.
        fun build(context: Context): Intent = Intent(context, PlaceSearchActivity::class.java)
            .putExtra(FIELDS, fields.map { it.name }.toTypedArray())
    }

    @JvmStatic fun getPlaceFromIntent(intent: Intent): Place {
        val latLng = if (intent.hasExtra(LATITUDE)) {
            LatLng(intent.getDoubleExtra(LATITUDE, 0.0), intent.getDoubleExtra(LONGITUDE, 0.0))
        } else null
        return Place(
            intent.getStringExtra(Place.Field.ID.name),
            intent.getStringExtra(Place.Field.NAME.name),
            intent.getStringExtra(Place.Field.ADDRESS.name),
            latLng
        )
    }
}

/** Declared in the app manifest; answers RESULT_OK with only the requested place fields. */
class PlaceSearchActivity : Activity() {
    private lateinit var input: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        input = EditText(this).apply { hint = "Search a place"; setSingleLine() }
        val button = Button(this).apply { text = "Search" }
        button.setOnClickListener { search() }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(input)
            addView(button)
        })
    }

    private fun search() {
        val text = input.text.toString().trim()
        if (text.isEmpty()) return answer(null, text)
        val geocoder = Geocoder(this)
        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(text, 1, object : Geocoder.GeocodeListener {
                override fun onGeocode(addresses: MutableList<Address>) =
                    runOnUiThread { answer(addresses.firstOrNull(), text) }
                override fun onError(errorMessage: String?) = runOnUiThread { answer(null, text) }
            })
        } else {
            answer(runCatching { geocoder.getFromLocationName(text, 1)?.firstOrNull() }.getOrNull(), text)
        }
    }

    private fun answer(found: Address?, text: String) {
        // A geocoder error also ends here, as a toast with the screen left open, unlike the Places
        // widget, which finishes with AutocompleteActivity.RESULT_ERROR when an error occurs.
        if (found == null || !found.hasLatitude() || !found.hasLongitude()) {
            Toast.makeText(this, "No place found", Toast.LENGTH_SHORT).show()
            return
        }
        val wanted = intent.getStringArrayExtra(FIELDS)?.toSet()
        fun wants(field: Place.Field) = wanted == null || field.name in wanted
        val data = Intent()
        // The ID is the coordinates as text, unlike the Places SDK, whose place IDs are opaque
        // identifiers that other Places calls can look up.
        if (wants(Place.Field.ID)) data.putExtra(Place.Field.ID.name, "${found.latitude},${found.longitude}")
        if (wants(Place.Field.NAME)) data.putExtra(Place.Field.NAME.name, found.featureName ?: text)
        if (wants(Place.Field.ADDRESS)) {
            data.putExtra(Place.Field.ADDRESS.name, found.getAddressLine(0) ?: found.locality ?: "")
        }
        if (wants(Place.Field.LAT_LNG)) data.putExtra(LATITUDE, found.latitude).putExtra(LONGITUDE, found.longitude)
        setResult(RESULT_OK, data)
        finish()
    }
}
