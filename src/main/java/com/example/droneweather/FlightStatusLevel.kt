/*
 * Lists the three verdict levels, from ready to not recommended.
 */
package com.example.droneweather

enum class FlightStatusLevel {
    READY,
    CAUTION,
    NOT_RECOMMENDED
}
