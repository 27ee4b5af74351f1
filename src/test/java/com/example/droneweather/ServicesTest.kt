/*
 * Calls both services against loopback FakeServices and checks their parsing, their rounding and
 * the query they send.
 */
package com.example.droneweather

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val services = FakeServices()

    @After
    fun stopServices() = services.stop()

    @Test
    fun kpIsTheLastReadingRoundedAndAnEmptyFeedThrows() {
        // The newest reading, 4.67, gives 5; neither the first value nor the largest counts.
        services.kp = 200 to """[{"kp_index": 6}, {"kp_index": 2.5}, {"kp_index": 4.67}]"""
        assertEquals(5, KpService().getCurrentKp())
        services.kp = 200 to "[]"
        assertTrue(runCatching { KpService().getCurrentKp() }.isFailure)
    }

    @Test
    fun weatherIsTheCurrentValuesRoundedForThePlaceInMph() {
        services.forecast = 200 to """{"current": {"temperature_2m": -0.6, "wind_speed_10m": 14.5, "wind_speed_120m": 27.4}}"""
        // -0.6 gives -1, 14.5 gives 15 and 27.4 gives 27.
        assertEquals(WeatherData(-1, 15, 27), WeatherService().getWeather(54.6, -3.13))
        val query = services.forecastQuery!!
        // Both coordinates appear in the query as Kotlin prints the doubles, 54.6 and -3.13.
        assertTrue(query, query.contains("latitude=54.6&longitude=-3.13") && query.contains("wind_speed_unit=mph"))
        assertTrue(query, query.contains("current=temperature_2m,wind_speed_10m,wind_speed_120m"))
    }
}
