/*
 * Fetches a JSON array over HTTP GET and returns the last entry's kp_index as an integer. The
 * kp.url system property, when set, replaces the default address.
 */
package com.example.droneweather

import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.roundToInt
import org.json.JSONArray

class KpService {

    fun getCurrentKp(): Int {
        val urlString = System.getProperty("kp.url", "https://services.swpc.noaa.gov/json/planetary_k_index_1m.json")

        val connection = URL(urlString).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"

        val response = connection.inputStream.bufferedReader().use { reader ->
            reader.readText()
        }

        // The last entry holds the most recent reading
        val jsonArray = JSONArray(response)
        val latestKp = jsonArray.getJSONObject(jsonArray.length() - 1)

        // Rounding to the nearest integer turns 4.67 into 5, which assess then treats as
        // NOT_RECOMMENDED. Network and parse errors are not caught here and reach the caller.
        return latestKp.getDouble("kp_index").roundToInt()
    }
}
