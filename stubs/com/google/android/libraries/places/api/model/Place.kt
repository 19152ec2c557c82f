// Stand-in for the Google Places SDK place model: only the fields the app asks for.
package com.google.android.libraries.places.api.model

import com.google.android.gms.maps.model.LatLng

class Place internal constructor(
    val id: String?,
    val name: String?,
    val address: String?,
    val latLng: LatLng?
) {
    enum class Field { ID, NAME, ADDRESS, LAT_LNG }
}
