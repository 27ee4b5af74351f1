/*
 * Holds the heading, explanation and level that assess returns.
 */
package com.example.droneweather

data class FlightAssessmentResult(
    val title: String,
    val message: String,
    val statusLevel: FlightStatusLevel
)
