/*
 * Starts MainActivity under Robolectric against a PosStandIn server on the catalogue named by a
 * system property. It prints the product buttons, ticket, total and latest toast, then taps each
 * name listed in "taps" and prints the screen again. use closes the server when run ends,
 * including on failure.
 */
package com.example.mapremiereapp

import android.widget.Button
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app as its host would, against the server stand-in, prints the screen and taps buttons by their text:
 * mvn -q test -Dtest=PosLauncher -Dcatalogue=stubs/products.json -Dtaps="Café,Eau,Twint"
 */
@RunWith(RobolectricTestRunner::class)
class PosLauncher {
    @Test
    fun run() = PosStandIn(System.getProperty("catalogue") ?: "stubs/products.json").use {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val payments = listOf(R.id.buttonEspece, R.id.buttonCarte, R.id.buttonTwint).map { activity.findViewById<Button>(it) }
        val show = {
            println("Produits : " + activity.products().joinToString(" | ") { it.text.toString().replace('\n', ' ') })
            println(activity.ticket() + "\n" + activity.total())
            println("Toast : " + (ShadowToast.getTextOfLatestToast() ?: "-") + "\n")
        }
        // An error toast also ends the wait, so a catalogue that fails to load still gets printed.
        waitUntil { activity.products().isNotEmpty() || ShadowToast.shownToastCount() > 0 }
        show()
        for (tap in System.getProperty("taps", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            val toasts = ShadowToast.shownToastCount()
            // Compares the text before the newline, so "Café" matches "Café\nCHF 3.50"; products
            // are searched first, and a name that matches no button throws NoSuchElementException.
            val button = (activity.products() + payments + activity.findViewById<Button>(R.id.buttonReset))
                .first { it.text.toString().substringBefore('\n') == tap }
            button.performClick()
            // A payment shows its toast once the server has answered.
            waitUntil { button !in payments || ShadowToast.shownToastCount() > toasts }
            println("> $tap")
            show()
        }
    }
}
