/*
 * Drives a hosted activity the way the phone and its user would. It marks the network online, taps
 * the check button, answers the location prompt that the tap raises and delivers one GPS location.
 * It then pumps the main looper so the app's posted work runs. checkConditions fixes this order,
 * since the prompt only appears after an online tap and the location comes last.
 */
package com.example.droneweather

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.widget.Button
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The device's and the user's part, for the launcher and the tests: network, permission prompt, GPS. */
object Device {
    const val FINE = Manifest.permission.ACCESS_FINE_LOCATION
    const val COARSE = Manifest.permission.ACCESS_COARSE_LOCATION

    /** A tap on the check button while online, Allow when location is asked for, then one GPS fix. */
    fun checkConditions(activity: Activity, latitude: Double, longitude: Double) {
        // This is read before the tap: if permission is already granted, no prompt is raised, and
        // answering would act on an earlier request or on none.
        val asked = activity.checkSelfPermission(FINE) != PackageManager.PERMISSION_GRANTED
        goOnline(activity)
        activity.findViewById<Button>(R.id.refreshButton).performClick()
        if (asked) answerPermissionPrompt(activity, FINE, COARSE)
        gpsFix(activity, latitude, longitude)
    }

    /** Robolectric's default network lacks NET_CAPABILITY_INTERNET, so the app sees it as offline. */
    fun goOnline(activity: Activity) {
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** Answers the last permission prompt, allowing only [granted]. */
    fun answerPermissionPrompt(activity: Activity, vararg granted: String) {
        val request = shadowOf(activity).lastRequestedPermission
        // Granting in the shadow first keeps later checkSelfPermission calls in agreement with the
        // result array.
        shadowOf(activity.application).grantPermissions(*granted)
        // Results line up with the requested list; with FINE and COARSE requested and only COARSE
        // granted, the array is DENIED, GRANTED.
        activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { i ->
                if (request.requestedPermissions[i] in granted) PackageManager.PERMISSION_GRANTED
                else PackageManager.PERMISSION_DENIED
            }
        )
    }

    fun gpsFix(activity: Activity, latitude: Double, longitude: Double) {
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = latitude
        location.longitude = longitude
        location.time = System.currentTimeMillis()
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(location)
        // Idling runs whatever the simulated location posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until [done] holds or ten seconds pass, so the fetch threads can post back. */
    fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            // Sleeping lets the background fetch threads finish, and each idle then runs what they
            // posted; the deadline ends the loop even if done never holds.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
