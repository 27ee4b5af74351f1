/*
 * Runs the real activity under Robolectric and prints its screen before and after one full check,
 * with Device supplying every outside event. The wait on the two placeholder texts makes the
 * second print happen only after both the weather line and the location line have changed, or
 * after ten seconds.
 */
package com.example.droneweather

import android.graphics.drawable.ColorDrawable
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: Robolectric hosts MainActivity as Android would, and this plays the device and the
 * user. It prints the screen, taps the button, allows location, delivers one GPS fix at -Dlat and
 * -Dlon and prints the screen again once the fetches are done. Not a test: README says how to run it.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun start() {
        // setup takes the activity through create, start and resume, as a launch would.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        printScreen(activity, "Opened")

        // Without -Dlat and -Dlon, the location lands at 51.507, -0.128.
        Device.checkConditions(activity, System.getProperty("lat", "51.507").toDouble(), System.getProperty("lon", "-0.128").toDouble())
        val updated = activity.findViewById<TextView>(R.id.updatedText)
        val location = activity.findViewById<TextView>(R.id.locationText)
        Device.idleUntil { updated.text.toString() != "🕒 Downloading weather..." && location.text.toString() != "📍 Getting location..." }
        printScreen(activity, "After the check")
    }

    private fun printScreen(activity: MainActivity, heading: String) {
        fun text(id: Int) = activity.findViewById<TextView>(id).text
        val status = activity.findViewById<TextView>(R.id.statusText)
        val button = activity.findViewById<Button>(R.id.refreshButton)
        println("== $heading")
        println(status.text)
        // Masking with 0xFFFFFF drops the alpha byte, so each color prints as six hex digits; the
        // cast requires the status background to be a ColorDrawable.
        println("(text #%06X on #%06X)".format(status.currentTextColor and 0xFFFFFF, (status.background as ColorDrawable).color and 0xFFFFFF))
        listOf(R.id.updatedText, R.id.locationText, R.id.tempText, R.id.windGroundText, R.id.wind120Text, R.id.kpText)
            .forEach { println(text(it)) }
        println("[${button.text}] " + if (button.isEnabled) "enabled" else "disabled")
    }
}
