// Plain stand-in for Google's place-detection service (play-services-places is not served here):
// it reports the device's own last known location as one place, named and addressed by
// android.location.Geocoder where that gives an address. Only the members the app calls.
package com.google.android.gms.location.places

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import android.support.v4.content.ContextCompat
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Places {
    @JvmStatic
    fun getPlaceDetectionClient(context: Context): PlaceDetectionClient = PlaceDetectionClient(context)
}

class Place(val latLng: LatLng, val name: CharSequence, val address: CharSequence)

/**
 * Holds only the place: Google's PlaceLikelihood also carries a likelihood score, which this stub
 * leaves out.
 */
class PlaceLikelihood(val place: Place)

class PlaceLikelihoodBufferResponse(private val places: List<PlaceLikelihood>) : Iterable<PlaceLikelihood> {
    private var released = false

    override fun iterator(): Iterator<PlaceLikelihood> {
        check(!released) { "Buffer already released" }
        return places.iterator()
    }

    fun release() {
        released = true
    }
}

class PlaceDetectionClient(private val context: Context) {

    /** The filter is not used: the device location is the only place there is. */
    @SuppressLint("MissingPermission")
    fun getCurrentPlace(filter: Any?): Task<PlaceLikelihoodBufferResponse> {
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        if (!granted) return Tasks.forException(SecurityException("Location permission missing"))
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val location = manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
            ?: return Tasks.forResult(PlaceLikelihoodBufferResponse(emptyList()))
        val found = try {
            Geocoder(context).getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()
        } catch (e: Exception) {
            null
        }
        val name = found?.featureName ?: ""
        val address = found?.let { a -> (0..a.maxAddressLineIndex).joinToString(", ") { a.getAddressLine(it) } } ?: ""
        val place = Place(LatLng(location.latitude, location.longitude), name, address)
        return Tasks.forResult(PlaceLikelihoodBufferResponse(listOf(PlaceLikelihood(place))))
    }
}
