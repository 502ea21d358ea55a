/*
 * Runs a point-of-sale screen. A background thread loads a JSON product list over HTTPS, and back
 * on the UI thread each product becomes a button in a grid. Tapping a product appends one Article
 * to ticketItems and redraws the ticket text and total. A payment button snapshots the ticket,
 * posts it as JSON on another thread, and uses venteEnCours to block further sends until the UI
 * thread clears it. ticketItems and venteEnCours are only changed on the UI thread, and worker
 * threads hand results back through runOnUiThread.
 */
package com.example.mapremiereapp

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.GridLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.BufferedOutputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Both requests build their URL by appending a path to this value, so they go to the same
         * host.
         */
        private const val BASE_URL = "https://pos.shop.example/"

        /**
         * Tag shared by the error and debug log lines.
         */
        private const val TAG = "POS_APP"
    }

    private lateinit var textTicket: TextView
    private lateinit var textTotal: TextView
    private lateinit var gridArticles: GridLayout
    private lateinit var buttonEspece: Button
    private lateinit var buttonCarte: Button
    private lateinit var buttonTwint: Button
    private lateinit var buttonReset: Button

    /**
     * Holds the ticket lines in tap order, one entry per tap. Tapping the same product twice gives
     * two equal Article entries, and the display and the sale payload are both derived from this
     * list.
     */
    private val ticketItems = ArrayList<Article>()
    // Set while a sale is sent: payment taps then do nothing.
    private var venteEnCours = false

    /**
     * One product as parsed from the server list. color is null when the JSON key is absent or
     * holds JSON null.
     */
    data class Product(
        val id: Int,
        val name: String,
        val price: Double,
        val color: String?
    )

    /**
     * Views are bound before the listeners and the first redraw run, since both read these
     * lateinit fields and would throw UninitializedPropertyAccessException if they were still
     * unset.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Liaison des views
        textTicket = findViewById(R.id.textTicket)
        textTotal = findViewById(R.id.textTotal)
        gridArticles = findViewById(R.id.gridArticles)
        buttonEspece = findViewById(R.id.buttonEspece)
        buttonCarte = findViewById(R.id.buttonCarte)
        buttonTwint = findViewById(R.id.buttonTwint)
        buttonReset = findViewById(R.id.buttonReset)

        // Actions paiement
        buttonEspece.setOnClickListener { envoyerVente("cash") }
        buttonCarte.setOnClickListener { envoyerVente("card") }
        buttonTwint.setOnClickListener { envoyerVente("twint") }

        /**
         * Reset also works while a sale is being sent. The removal after a successful send then
         * finds none of the sent lines, because they have already been cleared.
         */
        buttonReset.setOnClickListener {
            ticketItems.clear()
            mettreAJourAffichage()
        }

        /**
         * Shows the empty state, "Aucun article" with a total of 0.00, before the products arrive.
         */
        mettreAJourAffichage()

        // Chargement des produits
        chargerProduitsDepuisWordPress()
    }

    /**
     * Récupère la liste des produits depuis le plugin WordPress (HTTPS)
     */
    private fun chargerProduitsDepuisWordPress() {
        // Network I/O runs off the main thread, and every view change made from here goes through
        // runOnUiThread.
        Thread {
            try {
                val url = URL("${BASE_URL}/wp-json/pos/v1/products")
                val conn = url.openConnection() as HttpsURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                // Reading responseCode performs the request. Any status other than exactly 200
                // shows a toast with the code and returns without touching the grid.
                val code = conn.responseCode
                if (code != HttpsURLConnection.HTTP_OK) {
                    Log.e(TAG, "Erreur HTTP produits: $code")
                    conn.disconnect()
                    runOnUiThread {
                        Toast.makeText(
                            this,
                            "Erreur serveur ($code)",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    return@Thread
                }

                // Les lignes sont concaténées sans séparateur
                val response = conn.inputStream.bufferedReader().use { it.lineSequence().joinToString("") }
                // The body must be a top-level JSON array. An object or malformed text throws, and
                // the catch below turns it into the connection-error toast.
                val jsonArray = JSONArray(response)

                val list = mutableListOf<Product>()
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)
                    // getInt, getString and getDouble throw when a key is missing or has the wrong
                    // type, so one bad entry aborts the whole list and no buttons are shown.
                    val id = obj.getInt("id")
                    val name = obj.getString("name")
                    val price = obj.getDouble("price")
                    val color = if (obj.has("color") && !obj.isNull("color")) {
                        obj.getString("color")
                    } else null

                    list.add(Product(id, name, price, color))
                }

                // Buttons are created on the UI thread because views may only be changed there.
                runOnUiThread {
                    creerBoutonsProduits(list)
                }

            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, "Exception produits: ${e.message}")
                runOnUiThread {
                    Toast.makeText(
                        this,
                        "Erreur de connexion au serveur",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }.start()
    }

    /**
     * Crée les boutons produits dans la GridLayout
     */
    private fun creerBoutonsProduits(liste: List<Product>) {
        // Clearing first makes a second load replace the existing buttons instead of adding to
        // them.
        gridArticles.removeAllViews()

        for (prod in liste) {
            val btn = Button(this)
            // Each label has two lines, the name and then the price with two decimals; a price of
            // 4.5 shows as "CHF 4.50".
            btn.text = "${prod.name}\nCHF ${"%.2f".format(prod.price)}"

            // A null or empty color and a string that parseColor rejects both end in the same
            // fallback color, so one bad value never stops the grid from being built.
            val colorInt = try {
                if (!prod.color.isNullOrEmpty()) {
                    Color.parseColor(prod.color)
                } else {
                    Color.parseColor("#607D8B") // couleur par défaut
                }
            } catch (e: Exception) {
                Color.parseColor("#607D8B")
            }

            btn.setBackgroundColor(colorInt)
            btn.setTextColor(Color.WHITE)
            btn.textSize = 16f

            // Click = ajouter au ticket
            btn.setOnClickListener {
                // Each listener captures its own prod, so every button adds its own product.
                ajouterArticle(prod)
            }

            // Layout flexible dans la grille
            val params = GridLayout.LayoutParams().apply {
                // A width and height of 0 combined with weight 1 on both specs lets GridLayout
                // share the free space equally. UNDEFINED places each button in the next free
                // cell.
                width = 0
                height = 0
                rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                setMargins(8, 8, 8, 8)
            }

            gridArticles.addView(btn, params)
        }
    }

    // =================== LOGIQUE TICKET ===================

    data class Article(
        val productId: Int,
        val name: String,
        val unitPrice: Double
    )

    private fun ajouterArticle(p: Product) {
        ticketItems.add(Article(p.id, p.name, p.price))
        mettreAJourAffichage()
    }

    /**
     * Rebuilds both texts from scratch. The total sums unitPrice, so 3.50 + 2.00 shows "Total :
     * CHF 5.50", and an empty list sums to 0.0.
     */
    private fun mettreAJourAffichage() {
        if (ticketItems.isEmpty()) {
            textTicket.text = "Aucun article"
        } else {
            textTicket.text = ticketItems.joinToString("\n") { a ->
                "${a.name} - CHF ${"%.2f".format(a.unitPrice)}"
            }
        }

        val total = ticketItems.sumOf { it.unitPrice }
        textTotal.text = "Total : CHF ${"%.2f".format(total)}"
    }

    // =================== ENVOI VENTE ===================

    private fun envoyerVente(mode: String) {
        // The in-flight check comes first, so a tap during a send is silent and shows no toast.
        if (venteEnCours) return
        if (ticketItems.isEmpty()) {
            Toast.makeText(this, "Aucun article à encaisser", Toast.LENGTH_SHORT).show()
            return
        }

        // This shallow copy is taken before the send. Lines tapped during the send are new Article
        // objects that are not in it, and the removal compares by identity because data-class
        // equality would also match those equal new lines.
        val vendus = ArrayList(ticketItems)
        // The total is computed now so the success toast reports the amount that was actually
        // sent.
        val total = ticketItems.sumOf { it.unitPrice }

        // Construction du JSON pour /wp-json/pos/v1/sale
        val payload = JSONObject().apply {
            put("device_id", "android-1")
            put("payment_method", mode)       // "cash", "card", "twint"

            val arr = JSONArray()
            for (a in ticketItems) {
                val obj = JSONObject().apply {
                    put("product_id", a.productId)
                    put("quantity", 1)         // 1 unité par ligne
                    put("unit_price", a.unitPrice)
                }
                arr.put(obj)
            }
            put("items", arr)
        }

        // Set before the thread starts, and cleared on the UI thread in both the response path and
        // the exception path.
        venteEnCours = true
        Thread {
            try {
                val url = URL("${BASE_URL}/wp-json/pos/v1/sale")
                val conn = url.openConnection() as HttpsURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")

                // The body is written and the stream closed before responseCode is read, so the
                // request is complete when the response is requested.
                val os = BufferedOutputStream(conn.outputStream)
                os.write(payload.toString().toByteArray(Charsets.UTF_8))
                os.flush()
                os.close()

                val code = conn.responseCode
                // Any 2xx status counts as success here, unlike the product load, which requires
                // exactly 200.
                val isOk = code in 200..299

                val response = if (isOk) {
                    // Error statuses deliver their body through errorStream, while inputStream
                    // throws for them. A null stream yields an empty string.
                    conn.inputStream?.bufferedReader()?.use { it.lineSequence().joinToString("") } ?: ""
                } else {
                    conn.errorStream?.bufferedReader()?.use { it.lineSequence().joinToString("") } ?: ""
                }

                Log.d(TAG, "Réponse vente ($code): $response")

                runOnUiThread {
                    venteEnCours = false
                    if (isOk) {
                        Toast.makeText(
                            this,
                            "Vente enregistrée ($mode) : CHF " + "%.2f".format(total),
                            Toast.LENGTH_LONG
                        ).show()
                        // Only the lines sent leave the ticket, and only after a 2xx. On an error status
                        // or an exception the ticket stays for another attempt.
                        ticketItems.removeAll { a -> vendus.any { it === a } }
                        mettreAJourAffichage()
                    } else {
                        Toast.makeText(
                            this,
                            "Erreur enregistrement vente ($code)",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

            } catch (e: Exception) {
                // Timeouts and I/O failures land here. The ticket is left unchanged and payment is
                // enabled again.
                e.printStackTrace()
                Log.e(TAG, "Exception vente: ${e.message}")
                runOnUiThread {
                    venteEnCours = false
                    Toast.makeText(
                        this,
                        "Erreur de connexion en envoyant la vente",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }.start()
    }
}
