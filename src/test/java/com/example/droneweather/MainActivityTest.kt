/*
 * Exercises MainActivity under Robolectric, giving each test a fresh activity and its own loopback
 * FakeServices, with Device playing the phone and its user. Results are read back through the text
 * views and status colors. Tests that fetch wait with idleUntil, because the fetches run on their
 * own threads and post their results back to the main looper.
 */
package com.example.droneweather

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Address
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import java.time.Duration
import java.util.Locale
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a freshly set-up activity and
     * its own server.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val services = FakeServices()
    /**
     * This is a getter, so each use looks the button up again.
     */
    private val button get() = activity.findViewById<Button>(R.id.refreshButton)

    @After
    fun stopServices() = services.stop()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Color.parseColor of a #RRGGBB string gives an opaque color, so the view colors match only if
     * fully opaque.
     */
    private fun assertStatusColors(text: String, background: String) {
        val status = activity.findViewById<TextView>(R.id.statusText)
        assertEquals(Color.parseColor(text), status.currentTextColor)
        assertEquals(Color.parseColor(background), (status.background as ColorDrawable).color)
    }

    @Test
    fun opensWithItsFirstScreen() {
        assertEquals("⚪ SAFE TO FLY?\nTap Check Conditions", text(R.id.statusText))
        assertStatusColors("#FFFFFF", "#102A38")
        assertEquals("🕒 Updated: --", text(R.id.updatedText))
        assertTrue(button.isEnabled)
    }

    @Test
    fun offlineTapShowsNoInternetAndAsksNoPermission() {
        // goOnline is not called, so Robolectric's default network counts as offline.
        button.performClick()
        assertTrue(text(R.id.statusText).startsWith("🟠 NO INTERNET CONNECTION\n"))
        assertStatusColors("#FFD166", "#3A2F12")
        assertEquals("🕒 No internet connection", text(R.id.updatedText))
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertTrue(button.isEnabled)
    }

    @Test
    fun deniedOrCoarseOnlyLocationShowsPermissionDenied() {
        Device.goOnline(activity)
        for (granted in listOf(arrayOf(), arrayOf(Device.COARSE))) {
            // The text is cleared so each round checks a message written by that round.
            activity.findViewById<TextView>(R.id.locationText).text = ""
            button.performClick()
            // Both location permissions are asked for together on every round.
            assertArrayEquals(arrayOf(Device.FINE, Device.COARSE), shadowOf(activity).lastRequestedPermission.requestedPermissions)
            Device.answerPermissionPrompt(activity, *granted)
            assertEquals("📍 Location permission denied", text(R.id.locationText))
            assertTrue(button.isEnabled)
        }
    }

    @Test
    @Config(shadows = [ShadowAnsweringGeocoder::class])
    fun checkShowsTheFetchedConditionsAndTheirRating() {
        ShadowAnsweringGeocoder.addresses = listOf(Address(Locale.UK).apply { locality = "Westminster"; adminArea = "London" })
        services.kp = 200 to """[{"kp_index": 2}, {"kp_index": 3.6}]"""
        services.forecast = 200 to """{"current": {"temperature_2m": 7.6, "wind_speed_10m": 9.2, "wind_speed_120m": 18.4}}"""
        Device.goOnline(activity)
        button.performClick()
        Device.answerPermissionPrompt(activity, Device.FINE, Device.COARSE)
        assertEquals("🔄 CHECKING CONDITIONS", text(R.id.statusText))
        assertEquals("CHECKING...", button.text)
        Device.gpsFix(activity, 51.5, -0.12)
        Device.idleUntil { button.isEnabled && text(R.id.locationText) != "📍 Getting location..." }

        // The 120m wind of 18.4 rounds to 18, which meets the 120m caution threshold; that rule
        // outranks the KP 4 caution, so its message shows.
        assertEquals("🟡 USE CAUTION\nWind at 120m is approaching the caution range.", text(R.id.statusText))
        assertStatusColors("#FFD166", "#3A2F12")
        assertEquals("📍 Westminster\nLondon", text(R.id.locationText))
        assertNotEquals(Thread.currentThread(), ShadowAnsweringGeocoder.lookupThread)
        assertEquals("🌡 8°C", text(R.id.tempText))
        assertEquals("💨 Wind @ 10m: 9 mph", text(R.id.windGroundText))
        assertEquals("🛸 Wind @ 120m: 18 mph", text(R.id.wind120Text))
        // The KP shown is the last reading, 3.6, rounded to 4.
        assertEquals("⭐ KP 4", text(R.id.kpText))
        assertTrue(text(R.id.updatedText).matches(Regex("🕒 Updated: \\d\\d:\\d\\d")))
        assertEquals("CHECK AGAIN", button.text)
    }

    @Test
    fun failedFetchShowsItsLineAndNoRating() {
        services.kp = 500 to "down"
        services.forecast = 200 to """{"current": {"temperature_2m": 5, "wind_speed_10m": 3, "wind_speed_120m": 6}}"""
        Device.checkConditions(activity, 51.5, -0.12)
        Device.idleUntil { button.isEnabled && text(R.id.tempText) == "🌡 5°C" }
        assertEquals("⭐ KP unavailable", text(R.id.kpText))
        // With KP missing, no rating is made, so the status keeps its checking text while the
        // weather lines still fill in.
        assertEquals("🔄 CHECKING CONDITIONS", text(R.id.statusText))
        assertTrue(button.isEnabled)

        services.kp = 200 to """[{"kp_index": 1}]"""
        // A body that is not JSON fails only the weather fetch; KP still updates.
        services.forecast = 200 to "not json"
        Device.checkConditions(activity, 51.5, -0.12)
        Device.idleUntil { button.isEnabled && text(R.id.kpText) == "⭐ KP 1" }
        assertEquals("🕒 Weather update failed", text(R.id.updatedText))
        assertEquals("🔄 CHECKING CONDITIONS", text(R.id.statusText))
        assertTrue(button.isEnabled)
    }

    @Test
    fun noGpsFixEndsTheCheckAfterAMinute() {
        shadowOf(activity.application).grantPermissions(Device.FINE)
        Device.goOnline(activity)
        button.performClick()
        // Advancing the looper clock by a minute without any location lets the location timeout
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals("📍 No GPS fix", text(R.id.locationText))
        assertTrue(button.isEnabled)
    }
}
