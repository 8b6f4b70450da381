package com.linecorp.shopping_flutter.common

import android.net.Uri
import java.time.LocalDate

/**
 * Where the app's servers are. The system property "shopping.environment.baseUri" sets the base
 * that the API, the config file, the image host and the app's own web links stand under.
 */
class Environment(baseUri: String) {
    val baseApiUri: Uri = Uri.parse(baseUri)

    val graphQLUri: Uri = baseApiUri.buildUpon().appendPath("graphql").build()

    val landPressConfigUri: Uri = baseApiUri.buildUpon().appendEncodedPath("land-press/config.json").build()

    val baseHomeUri: Uri = baseApiUri.buildUpon().appendPath("home").build()

    val baseObsUri: Uri = baseApiUri.buildUpon().appendPath("obs").build()

    fun partnerPageIntentUri(merchantId: Long): Uri =
        baseHomeUri.buildUpon().appendPath("partner").appendPath(merchantId.toString()).build()

    /**
     * Opens the bonus calendar on the given date, or on today when the date is null.
     */
    fun calendarModuleIntentUri(date: LocalDate?): Uri =
        baseHomeUri.buildUpon().appendPath("bonus-calendar").apply {
            date?.let { appendQueryParameter("date", it.toString()) }
        }.build()

    companion object {
        /**
         * Read at every use, so a change of the setting takes effect at once.
         */
        val instance: Environment
            get() = Environment(System.getProperty("shopping.environment.baseUri", "http://localhost:8080"))
    }
}
