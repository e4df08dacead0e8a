// Stand-in for Google Maps' LatLng (part of the not-served Places stand-in): a point in degrees.
package com.google.android.gms.maps.model

/**
 * Stores both values exactly as given, unlike Google's LatLng, which clamps latitude to -90..90
 * and wraps longitude into -180..180.
 */
class LatLng(val latitude: Double, val longitude: Double)
