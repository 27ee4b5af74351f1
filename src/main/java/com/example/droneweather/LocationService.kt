/*
 * Builds a short location label by reverse geocoding up to five addresses. It returns the first
 * address that yields a usable place name and falls back to rounded coordinates when there are no
 * results, no usable name or an exception.
 */
package com.example.droneweather

import android.content.Context
import android.location.Geocoder
import android.location.Location
import java.util.Locale

class LocationService(private val context: Context) {

    fun getReadableLocation(location: Location): String {
        return try {
            val geocoder = Geocoder(
                context,
                Locale.getDefault()
            )

            val addresses = geocoder.getFromLocation(
                location.latitude,
                location.longitude,
                5
            )

            if (addresses.isNullOrEmpty()) {
                return gpsFallback(location)
            }

            // Because forEach is inline, a return inside it exits getReadableLocation itself. The
            // first address that gives a place therefore ends the search.
            addresses.forEach { address ->
                val place = firstUseful(
                    address.locality,
                    address.subLocality,
                    address.subAdminArea,
                    address.adminArea
                )

                // Place prefers locality and region prefers subAdminArea. If only adminArea is
                // usable, both resolve to it and become equal.
                val region = firstUseful(
                    address.subAdminArea,
                    address.adminArea,
                    address.countryName
                )

                // Equal place and region would show the same name twice, so those cases fall
                // through to the one-line form.
                if (
                    place.isNotBlank() &&
                    region.isNotBlank() &&
                    place != region
                ) {
                    return "📍 $place\n$region"
                }

                if (place.isNotBlank()) {
                    return "📍 $place"
                }
            }

            gpsFallback(location)

        } catch (e: Exception) {
            gpsFallback(location)
        }
    }

    private fun gpsFallback(location: Location): String {
        // Three decimals turn 51.5074 into 51.507.
        val lat = "%.3f".format(location.latitude)
        val lon = "%.3f".format(location.longitude)

        return "📍 GPS locked\n$lat, $lon"
    }

    // Returns the first trimmed value that is not blank, a country-level name, purely numeric or "null"
    private fun firstUseful(vararg values: String?): String {
        // Values are trimmed before testing, so whitespace-only entries are skipped. For example,
        // ("England", "Leeds") gives "Leeds", while ("12345") gives "". Callers treat "" as no
        // usable name through isNotBlank.
        return values
            .filterNotNull()
            .map { it.trim() }
            .firstOrNull { value ->
                value.isNotBlank() &&
                        !value.equals("England", ignoreCase = true) &&
                        !value.equals("United Kingdom", ignoreCase = true) &&
                        !value.matches(Regex("^\\d+$")) &&
                        !value.equals("null", ignoreCase = true)
            }
            ?: ""
    }
}
