/*
 * Runs one "check conditions" pass per button tap and shows whether the conditions suit flying. A
 * tap checks for a network, then for location permission, then asks for a single GPS fix. The fix
 * starts three background threads: one for a readable place name, one for weather and one for the
 * KP index. Each thread posts its result back to the main thread. The weather and KP results are
 * kept in latestWeather and latestKp, and FlightAssessment runs once both are present. checkNumber
 * and the two reset fields stop results from an earlier check from landing in a later one.
 */
package com.example.droneweather

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    private lateinit var statusText: TextView
    private lateinit var locationText: TextView
    private lateinit var tempText: TextView
    private lateinit var windGroundText: TextView
    private lateinit var wind120Text: TextView
    private lateinit var kpText: TextView
    private lateinit var updatedText: TextView
    private lateinit var refreshButton: Button

    private lateinit var locationService: LocationService
    private lateinit var weatherService: WeatherService
    private lateinit var kpService: KpService
    private lateinit var flightAssessment: FlightAssessment

    /**
     * Filled by the weather and KP fetches in whichever order they finish, and cleared at the
     * start of every check so that an assessment never mixes two checks.
     */
    private var latestWeather: WeatherData? = null
    private var latestKp: Int? = null

    /** Counts the checks, so a fetch from an earlier check that is still running is ignored. */
    private var checkNumber = 0

    /**
     * Lets onRequestPermissionsResult tell this activity's location request apart from any other
     * permission result.
     */
    private val locationPermissionCode = 1001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)

        // enableEdgeToEdge draws content behind the system bars, so the root view is padded by
        // their insets to keep the controls clear of them; the insets are returned so they still
        // pass on.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(
                systemBars.left,
                systemBars.top,
                systemBars.right,
                systemBars.bottom
            )
            insets
        }

        statusText = findViewById(R.id.statusText)
        locationText = findViewById(R.id.locationText)
        tempText = findViewById(R.id.tempText)
        windGroundText = findViewById(R.id.windGroundText)
        wind120Text = findViewById(R.id.wind120Text)
        kpText = findViewById(R.id.kpText)
        updatedText = findViewById(R.id.updatedText)
        refreshButton = findViewById(R.id.refreshButton)

        locationService = LocationService(this)
        weatherService = WeatherService()
        kpService = KpService()
        flightAssessment = FlightAssessment()

        // Idle banner shown until the first check; a check that starts later uses the same
        // colours.
        statusText.text = "⚪ SAFE TO FLY?\nTap Check Conditions"
        statusText.setTextColor(Color.WHITE)
        statusText.setBackgroundColor(Color.parseColor("#102A38"))

        updatedText.text = "🕒 Updated: --"

        refreshButton.setOnClickListener {
            checkLocationPermissionAndGetLocation()
        }
    }

    /**
     * Returns false when there is no active network or its capabilities can't be read; otherwise
     * it reports whether that network declares the internet capability.
     */
    private fun isInternetAvailable(): Boolean {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val network = connectivityManager.activeNetwork ?: return false
        val capabilities =
            connectivityManager.getNetworkCapabilities(network) ?: return false

        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Entry point for every button tap, and the order matters: the network is checked first, then
     * permission. When permission is missing, the flow continues in onRequestPermissionsResult
     * instead of here.
     */
    private fun checkLocationPermissionAndGetLocation() {
        if (!isInternetAvailable()) {
            statusText.text =
                "🟠 NO INTERNET CONNECTION\nConnect RC2 to a phone hotspot and tap Refresh Weather."
            // Same text and background colours as the CAUTION banner.
            statusText.setTextColor(Color.parseColor("#FFD166"))
            statusText.setBackgroundColor(Color.parseColor("#3A2F12"))
            updatedText.text = "🕒 No internet connection"
            // The button has not been disabled yet on this path; this call gives it the CHECK
            // AGAIN label so the user can retry once connected.
            setCheckingState(false)
            return
        }

        if (
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Both permissions are requested, but only the first result, fine location, is read
            // when the answer comes back.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                locationPermissionCode
            )
        } else {
            getFreshLocation()
        }
    }

    private fun getFreshLocation() {
        val locationManager =
            getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // requestSingleUpdate below needs fine location, so without it this returns and leaves the
        // display as it was.
        if (
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        // Bumping the counter makes every thread still running from the previous check fail its
        // equality test and drop its result.
        latestWeather = null
        latestKp = null
        checkNumber++

        setCheckingState(true)
        statusText.text = "🔄 CHECKING CONDITIONS"
        statusText.setTextColor(Color.WHITE)
        statusText.setBackgroundColor(Color.parseColor("#102A38"))

        locationText.text = "📍 Getting location..."
        updatedText.text = "🕒 Checking location..."

        // A null looper delivers the callback on the calling thread's looper, which is the main
        // thread here. That lets the handler update views directly; the geocoder's network lookup
        // runs on its own thread.
        var located = false
        // Fires at most once. It sets located so the one-minute timeout stands down, and it starts
        // the weather and KP fetches together so they run in parallel.
        val listener = LocationListener { location ->
            located = true
            val check = checkNumber
            Thread {
                val place = locationService.getReadableLocation(location)
                runOnUiThread { if (check == checkNumber) locationText.text = place }
            }.start()
            getWeatherForLocation(location.latitude, location.longitude)
            getKpIndex()
        }
        // Only the GPS provider is asked, so a network-based position never ends the wait.
        locationManager.requestSingleUpdate(
            LocationManager.GPS_PROVIDER,
            listener,
            null
        )

        // With GPS off or no fix to be had, as indoors, the check ends after a minute.
        refreshButton.postDelayed({
            if (!located) {
                // Unregistering stops a late fix from starting fetches after the check has been
                // reported as failed.
                locationManager.removeUpdates(listener)
                locationText.text = "📍 No GPS fix"
                setCheckingState(false)
            }
        }, 60_000)
    }

    /**
     * Shows placeholders, then fetches on a worker thread and touches views only inside
     * runOnUiThread, dropping the result if a newer check has started.
     */
    private fun getWeatherForLocation(latitude: Double, longitude: Double) {
        tempText.text = "🌡 Temperature: loading..."
        windGroundText.text = "💨 Wind @ 10m: loading..."
        wind120Text.text = "🛸 Wind @ 120m: loading..."
        updatedText.text = "🕒 Downloading weather..."
        val check = checkNumber

        Thread {
            try {
                val weatherData =
                    weatherService.getWeather(latitude, longitude)

                runOnUiThread {
                    if (check != checkNumber) return@runOnUiThread
                    // Stored before the assessment attempt; if KP has not arrived yet, that
                    // attempt returns at once and the KP callback completes it later.
                    latestWeather = weatherData

                    tempText.text = "🌡 ${weatherData.temperature}°C"
                    windGroundText.text = "💨 Wind @ 10m: ${weatherData.wind10m} mph"
                    wind120Text.text = "🛸 Wind @ 120m: ${weatherData.wind120m} mph"

                    tryUpdateFlightAssessment()
                }

            } catch (e: Exception) {
                // latestWeather stays null for this check, so a KP result that arrives afterwards
                // never triggers an assessment.
                runOnUiThread {
                    if (check != checkNumber) return@runOnUiThread
                    updatedText.text = "🕒 Weather update failed"
                    setCheckingState(false)
                }
            }
        }.start()
    }

    /**
     * Mirrors getWeatherForLocation: the same stale-check guard, with the result kept in latestKp.
     */
    private fun getKpIndex() {
        kpText.text = "⭐ KP: loading..."
        val check = checkNumber

        Thread {
            try {
                val kp = kpService.getCurrentKp()

                runOnUiThread {
                    if (check != checkNumber) return@runOnUiThread
                    latestKp = kp

                    kpText.text = "⭐ KP $kp"

                    tryUpdateFlightAssessment()
                }

            } catch (e: Exception) {
                runOnUiThread {
                    if (check != checkNumber) return@runOnUiThread
                    kpText.text = "⭐ KP unavailable"
                    // On failure the button is released but latestKp stays null, so no assessment
                    // runs for this check.
                    setCheckingState(false)
                }
            }
        }.start()
    }

    /**
     * Both fetch callbacks call this, and only the second to finish finds both values, so a
     * successful check assesses exactly once. For example, weather arrives, sees KP null and
     * returns; then KP arrives and the assessment runs.
     */
    private fun tryUpdateFlightAssessment() {
        val weather = latestWeather
        val kp = latestKp

        if (weather == null || kp == null) {
            return
        }

        updatedText.text = "🕒 Assessing conditions..."

        val result =
            flightAssessment.assess(weather, kp)

        statusText.text =
            "${result.title}\n${result.message}"

        // Each status level has its own pair of text and background colours.
        when (result.statusLevel) {
            FlightStatusLevel.READY -> {
                statusText.setTextColor(Color.parseColor("#00FF99"))
                statusText.setBackgroundColor(Color.parseColor("#102A38"))
            }

            FlightStatusLevel.CAUTION -> {
                statusText.setTextColor(Color.parseColor("#FFD166"))
                statusText.setBackgroundColor(Color.parseColor("#3A2F12"))
            }

            FlightStatusLevel.NOT_RECOMMENDED -> {
                statusText.setTextColor(Color.parseColor("#FF6B6B"))
                statusText.setBackgroundColor(Color.parseColor("#3A1010"))
            }
        }

        updatedText.text =
            "🕒 Updated: ${getCurrentTime()}"

        setCheckingState(false)
    }

    /**
     * Drives only the button: while a check runs it is disabled and dimmed so a tap can't start an
     * overlapping check.
     */
    private fun setCheckingState(isChecking: Boolean) {
        refreshButton.isEnabled = !isChecking

        if (isChecking) {
            refreshButton.text = "CHECKING..."
            refreshButton.alpha = 0.6f
        } else {
            refreshButton.text = "CHECK AGAIN"
            refreshButton.alpha = 1.0f
        }
    }

    /**
     * 24-hour local time, for example 14:05.
     */
    private fun getCurrentTime(): String {
        val timeFormat =
            SimpleDateFormat("HH:mm", Locale.getDefault())

        return timeFormat.format(Date())
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults
        )

        // If the permission dialog is cancelled, the results come back empty and are treated the
        // same as a denial.
        if (
            requestCode == locationPermissionCode &&
            grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            getFreshLocation()
        } else {
            locationText.text =
                "📍 Location permission denied"

            setCheckingState(false)
        }
    }
}
