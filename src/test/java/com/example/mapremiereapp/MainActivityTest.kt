/*
 * Runs MainActivity under Robolectric against a real HTTPS server process that PosStandIn starts
 * for each test on a three-product catalogue in a temporary file. Each test launches the activity,
 * waits through waitUntil, taps buttons, then checks the ticket and total texts, the latest toast
 * and the sale lines the server printed. The server rereads the catalogue file on each request, so
 * a test can delete or rewrite it midway to make the next answer fail.
 */
package com.example.mapremiereapp

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.Button
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var catalogue: File
    private lateinit var server: PosStandIn

    /**
     * Water has no color and tea an unparseable one, and both must show the same grey; water's
     * whole price 2 must read CHF 2.00.
     */
    private val coffee = """{"id": 1, "name": "Café", "price": 3.5, "color": "#6D4C41"}"""
    private val water = """{"id": 3, "name": "Eau", "price": 2}"""
    private val tea = """{"id": 5, "name": "Thé", "price": 3.1, "color": "pas une couleur"}"""

    @Before
    fun startServer() {
        catalogue = folder.newFile("products.json")
        catalogue.writeText("[$coffee, $water, $tea]")
        // Returns only once the server has printed that it listens, so the app's first request
        // finds it up.
        server = PosStandIn(catalogue.path)
    }

    @After
    fun stopServer() = server.close()

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun launchWithProducts() = launch().also { activity -> waitUntil { activity.products().isNotEmpty() } }

    /**
     * Counting toasts before the action keeps an earlier toast from ending the wait; if none
     * appears within 10 s, waitUntil throws.
     */
    private fun toastAfter(action: () -> Unit): String {
        val shown = ShadowToast.shownToastCount()
        action()
        waitUntil { ShadowToast.shownToastCount() > shown }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun startShowsAnEmptyTicketThenTheCatalogue() {
        val activity = launch()
        assertEquals("Aucun article", activity.ticket())
        assertEquals("Total : CHF 0.00", activity.total())

        waitUntil { activity.products().isNotEmpty() }
        val buttons = activity.products()
        assertEquals(listOf("Café\nCHF 3.50", "Eau\nCHF 2.00", "Thé\nCHF 3.10"), buttons.map { it.text.toString() })
        // Café keeps its own color, while the missing and the invalid color both fall back to
        // #607D8B.
        assertEquals(
            listOf(Color.parseColor("#6D4C41"), Color.parseColor("#607D8B"), Color.parseColor("#607D8B")),
            buttons.map { (it.background as ColorDrawable).color }
        )
    }

    @Test
    fun eachTapAddsALineAndTheTotal() {
        val activity = launchWithProducts()
        activity.products()[0].performClick()
        activity.products()[0].performClick()
        // Each tap adds its own line rather than a quantity, and the total is 3.50 + 3.50 = 7.00.
        assertEquals("Café - CHF 3.50\nCafé - CHF 3.50", activity.ticket())
        assertEquals("Total : CHF 7.00", activity.total())
    }

    @Test
    fun resetEmptiesTheTicketAndSendsNothing() {
        val activity = launchWithProducts()
        activity.products()[1].performClick()
        activity.findViewById<Button>(R.id.buttonReset).performClick()
        assertEquals("Aucun article", activity.ticket())
        assertEquals("Total : CHF 0.00", activity.total())
        assertFalse(server.output.contains("sale"))
    }

    @Test
    fun payingByCardRecordsTheSaleAndEmptiesTheTicket() {
        val activity = launchWithProducts()
        activity.products()[0].performClick()
        activity.products()[1].performClick()
        val pay = activity.findViewById<Button>(R.id.buttonCarte)
        // A second tap and an article added while the sale is sent.
        val toast = toastAfter { pay.performClick(); pay.performClick(); activity.products()[1].performClick() }
        // 5.50 is Café 3.50 plus Eau 2.00; the Eau added while sending stays on the ticket for the
        // next sale.
        assertEquals("Vente enregistrée (card) : CHF 5.50", toast)
        assertEquals("Eau - CHF 2.00", activity.ticket())
        waitUntil { server.output.contains("sale 1: device android-1, card") }
        assertTrue(server.output.contains("total 5.50"))
        assertEquals("Vente enregistrée (card) : CHF 2.00", toastAfter { pay.performClick() })
        waitUntil { server.output.contains("total 2.00") }
        // Only two sales were printed, so the second tap made while sending sent nothing.
        assertFalse(server.output.contains("sale 3"))
    }

    @Test
    fun catalogueErrorsAreToasted() {
        catalogue.delete()
        // With the file gone, the server's read fails and it answers 500.
        assertEquals("Erreur serveur (500)", toastAfter { launch() })

        catalogue.writeText("<html>WordPress</html>")
        // A 200 answer that is not JSON gets the same message as a failed connection.
        assertEquals("Erreur de connexion au serveur", toastAfter { launch() })
    }

    @Test
    fun failedSalesKeepTheTicket() {
        val activity = launchWithProducts()
        val pay = activity.findViewById<Button>(R.id.buttonEspece)
        assertEquals("Aucun article à encaisser", toastAfter { pay.performClick() })

        activity.products()[0].performClick()
        // Café, id 1, is no longer in the catalogue, so the server refuses the sale with 400.
        catalogue.writeText("[$water]")
        assertEquals("Erreur enregistrement vente (400)", toastAfter { pay.performClick() })
        assertEquals("Café - CHF 3.50", activity.ticket())

        server.close()
        assertEquals("Erreur de connexion en envoyant la vente", toastAfter { pay.performClick() })
        assertEquals("Café - CHF 3.50", activity.ticket())
        assertFalse(server.output.contains("sale"))
    }
}
