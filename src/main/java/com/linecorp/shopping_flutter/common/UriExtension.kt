/*
 * Adds every entry of the map to the Uri builder as a query parameter, in the map's iteration
 * order.
 */
package com.linecorp.shopping_flutter.common

import android.net.Uri

fun Uri.Builder.appendAllQueryParameters(params: Map<String, String>) {
    params.forEach { appendQueryParameter(it.key, it.value) }
}
