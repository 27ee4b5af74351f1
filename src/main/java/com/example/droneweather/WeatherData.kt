/*
 * One fetch's temperature and winds, as whole numbers.
 */
package com.example.droneweather

data class WeatherData(
    val temperature: Int,
    val wind10m: Int,
    val wind120m: Int
)
