/*
 * Sends a JSON body of query and variables over HttpURLConnection on the IO dispatcher and adds
 * the session cookie when one is present. It reads the whole reply as text. One shared instance is
 * reached through the companion.
 */
package com.linecorp.shopping_flutter.common

import com.linecorp.shopping_flutter.secure_information.domain.entity.AuthenticationCookie
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Posts one GraphQL operation to the environment's endpoint and returns the response body.
 * A status other than 2xx throws IOException.
 */
class GraphQLClient {
    suspend fun query(query: String, variables: JSONObject, cookie: AuthenticationCookie?): String =
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("query", query).put("variables", variables).toString()
            // The endpoint is read from Environment again on each call.
            val connection = URL(Environment.instance.graphQLUri.toString()).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                cookie?.let { connection.setRequestProperty("Cookie", it.headerValue) }
                // The body is written before responseCode is read, because reading the code
                // completes the request.
                connection.outputStream.use { it.write(body.toByteArray()) }
                if (connection.responseCode !in 200..299) {
                    throw IOException("GraphQL request failed with HTTP ${connection.responseCode}")
                }
                connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                // Runs after both success and a throw, so the connection is released either way.
                connection.disconnect()
            }
        }

    companion object {
        val instance = GraphQLClient()
    }
}
