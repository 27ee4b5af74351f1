/*
 * Turns wind at 10 m and 120 m plus a KP index into one of three verdicts with a title and
 * message. The rules are tested top to bottom and the first match wins.
 */
package com.example.droneweather

class FlightAssessment {

    fun assess(
        weather: WeatherData,
        kpIndex: Int
    ): FlightAssessmentResult {

        // All NOT_RECOMMENDED checks come before any CAUTION check, so the harshest matching level
        // is returned. For example, wind120m 20 with kpIndex 5 reports high KP, not caution for
        // wind. Only one cause is ever named, with 120 m wind checked before ground wind and
        // ground wind before KP.
        return when {
            weather.wind120m >= 28 -> FlightAssessmentResult(
                title = "🔴 NOT RECOMMENDED",
                message = "Wind at 120m is high. Review conditions carefully before flying.",
                statusLevel = FlightStatusLevel.NOT_RECOMMENDED
            )

            weather.wind10m >= 22 -> FlightAssessmentResult(
                title = "🔴 NOT RECOMMENDED",
                message = "Ground wind is high. Flying is not recommended.",
                statusLevel = FlightStatusLevel.NOT_RECOMMENDED
            )

            kpIndex >= 5 -> FlightAssessmentResult(
                title = "🔴 NOT RECOMMENDED",
                message = "KP Index is high. GPS accuracy may be affected.",
                statusLevel = FlightStatusLevel.NOT_RECOMMENDED
            )

            // This is reached only when wind120m is below 28, so it covers 18 up to just under 28.
            weather.wind120m >= 18 -> FlightAssessmentResult(
                title = "🟡 USE CAUTION",
                message = "Wind at 120m is approaching the caution range.",
                statusLevel = FlightStatusLevel.CAUTION
            )

            weather.wind10m >= 15 -> FlightAssessmentResult(
                title = "🟡 USE CAUTION",
                message = "Ground wind is approaching the caution range.",
                statusLevel = FlightStatusLevel.CAUTION
            )

            // Only kpIndex 4 lands here, because 5 and above were caught earlier.
            kpIndex >= 4 -> FlightAssessmentResult(
                title = "🟡 USE CAUTION",
                message = "KP Index is slightly elevated.",
                statusLevel = FlightStatusLevel.CAUTION
            )

            else -> FlightAssessmentResult(
                title = "🟢 READY TO FLY",
                message = "Weather and KP conditions are within current limits.",
                statusLevel = FlightStatusLevel.READY
            )
        }
    }
}
