// Stand-in for the Google Places SDK client handle; the app only creates it.
package com.google.android.libraries.places.api.net

class PlacesClient internal constructor()
