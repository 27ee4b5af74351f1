/*
 * Checks the rating given to wind and KP values that sit exactly on each threshold.
 */
package com.example.droneweather

import org.junit.Assert.assertEquals
import org.junit.Test

class FlightAssessmentTest {

    /**
     * Temperature is held at 10, and only the pair of level and message is compared.
     */
    private fun assess(wind10m: Int, wind120m: Int, kp: Int) =
        FlightAssessment().assess(WeatherData(10, wind10m, wind120m), kp).let { it.statusLevel to it.message }

    @Test
    fun firstMatchingRuleWinsAndThresholdsAreInclusive() {
        // Each row sits on one rule's threshold with every later rule also matching.
        assertEquals(FlightStatusLevel.NOT_RECOMMENDED to "Wind at 120m is high. Review conditions carefully before flying.", assess(22, 28, 5))
        // The 120m wind of 27 is one under the 28 above, so the ground rule at 22 decides.
        assertEquals(FlightStatusLevel.NOT_RECOMMENDED to "Ground wind is high. Flying is not recommended.", assess(22, 27, 5))
        assertEquals(FlightStatusLevel.NOT_RECOMMENDED to "KP Index is high. GPS accuracy may be affected.", assess(21, 27, 5))
        // With ground at 21 and KP at 4 every high rule fails, and the 120m caution rule at 18
        // wins.
        assertEquals(FlightStatusLevel.CAUTION to "Wind at 120m is approaching the caution range.", assess(21, 18, 4))
        assertEquals(FlightStatusLevel.CAUTION to "Ground wind is approaching the caution range.", assess(15, 17, 4))
        assertEquals(FlightStatusLevel.CAUTION to "KP Index is slightly elevated.", assess(14, 17, 4))
        // One under every caution threshold (15, 18 and 4) leaves READY.
        assertEquals(FlightStatusLevel.READY to "Weather and KP conditions are within current limits.", assess(14, 17, 3))
    }
}
