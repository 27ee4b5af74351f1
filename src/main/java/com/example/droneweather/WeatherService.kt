/*
 * Builds a forecast query for one coordinate pair, reads the whole reply on the calling thread and
 * keeps only the three current readings, each rounded to a whole number.
 */
package com.example.droneweather

import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.roundToInt
import org.json.JSONObject

class WeatherService {

    /**
     * Blocks until the response arrives, so call it off the main thread; throws on network
     * failure or bad JSON.
     */
    fun getWeather(latitude: Double, longitude: Double): WeatherData {
        // When the weather.url property is set, it replaces the base URL, which lets tests aim at
        // a loopback server; wind_speed_unit=mph makes both winds arrive in mph.
        val urlString = System.getProperty("weather.url", "https://api.open-meteo.com/v1/forecast") +
                "?latitude=$latitude&longitude=$longitude" +
                "&current=temperature_2m,wind_speed_10m,wind_speed_120m&wind_speed_unit=mph"

        val connection = URL(urlString).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"

        val response = connection.inputStream.bufferedReader().use { reader ->
            reader.readText()
        }

        val current = JSONObject(response).getJSONObject("current")

        // roundToInt goes to the nearest whole number, with halves going upward, so 14.5 gives 15
        // and -0.6 gives -1; a missing field makes getDouble throw.
        return WeatherData(
            temperature = current.getDouble("temperature_2m").roundToInt(),
            wind10m = current.getDouble("wind_speed_10m").roundToInt(),
            wind120m = current.getDouble("wind_speed_120m").roundToInt()
        )
    }
}
