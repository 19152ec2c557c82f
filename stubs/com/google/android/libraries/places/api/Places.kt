// Stand-in for the Google Places SDK entry point (the Places web service is unreachable here):
// search goes through Android's Geocoder instead.
package com.google.android.libraries.places.api

import android.content.Context
import com.google.android.libraries.places.api.net.PlacesClient

object Places {
    private var apiKey: String? = null

    @JvmStatic fun initialize(context: Context, apiKey: String) {
        this.apiKey = apiKey
    }

    @JvmStatic fun createClient(context: Context): PlacesClient {
        checkNotNull(apiKey) { "Places must be initialized first" }
        return PlacesClient()
    }
}
