/*
 * Holds one process-wide land-press config API service, created on first use of the object.
 */
package com.linecorp.shopping_flutter.common

import com.linecorp.shopping_flutter.config.framework.api.LandPressConfigApiServiceImpl

object ApiServiceProvider {
    val landPressConfigApiService = LandPressConfigApiServiceImpl()
}
