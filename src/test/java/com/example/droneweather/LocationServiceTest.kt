/*
 * Feeds LocationService fixed geocoder answers and checks the label it makes from them. One shadow
 * replaces every Geocoder's lookup with a shared list, so the Geocoder that the service builds for
 * itself sees what the test set.
 */
package com.example.droneweather

import android.location.Address
import android.location.Geocoder
import android.location.Location
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Robolectric's own Geocoder answers per object, and LocationService makes its own: this one answers for all. */
@Implements(Geocoder::class)
class ShadowAnsweringGeocoder {
    /**
     * These statics survive from one test to the next, so each test sets addresses before any
     * lookup.
     */
    companion object {
        var addresses: List<Address> = emptyList()
        var lookupThread: Thread? = null
    }

    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> {
        // This is kept so MainActivityTest can check that the lookup ran on a thread other than
        // the test's.
        lookupThread = Thread.currentThread()
        return addresses.take(maxResults)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAnsweringGeocoder::class])
class LocationServiceTest {

    private fun address(locality: String?, subAdminArea: String?, adminArea: String?, country: String? = "United Kingdom") =
        Address(Locale.UK).apply {
            this.locality = locality
            this.subAdminArea = subAdminArea
            this.adminArea = adminArea
            countryName = country
        }

    private fun name(vararg addresses: Address): String {
        ShadowAnsweringGeocoder.addresses = addresses.toList()
        val location = Location("gps").apply { latitude = 54.60042; longitude = -3.13456 }
        return LocationService(RuntimeEnvironment.getApplication()).getReadableLocation(location)
    }

    @Test
    fun namesTheFirstUsablePlaceWithItsRegionWhenItDiffers() {
        assertEquals("📍 Keswick\nCumbria", name(address("Keswick", "Cumbria", "England")))
        // Whitespace around the locality is trimmed, and a numeric sub-area such as 1234 is not
        // used as the region.
        assertEquals("📍 Keswick", name(address(" Keswick ", "1234", "England")))
        assertEquals("📍 Wales", name(address(null, null, "Wales", null)))
        // A locality holding the text null is unusable, so the second address names the place.
        assertEquals("📍 Penrith\nCumbria", name(address("null", "42", "England"), address("Penrith", "Cumbria", "England")))
    }

    @Test
    fun fallsBackToCoordinatesWithinFiveAddresses() {
        val unusable = address(null, null, "England")
        assertEquals("📍 GPS locked\n54.600, -3.135", name())
        // The sixth address is never reached, because at most five are looked at; the coordinates
        // show three decimals, so 54.60042 becomes 54.600 and -3.13456 becomes -3.135.
        assertEquals("📍 GPS locked\n54.600, -3.135", name(unusable, unusable, unusable, unusable, unusable, address("Keswick", null, null)))
    }
}
