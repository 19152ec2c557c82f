// Stand-in for Google Maps model types (the Maps SDK needs Play services, absent here).
package com.google.android.gms.maps.model

data class LatLng(val latitude: Double, val longitude: Double)

data class CameraPosition(val target: LatLng, val zoom: Float)
