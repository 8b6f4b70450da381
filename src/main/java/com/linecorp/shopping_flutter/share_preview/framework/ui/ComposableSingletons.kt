/*
 * Holds one shared composable lambda that draws a white close icon, reused instead of rebuilt.
 */
package com.linecorp.shopping_flutter.share_preview.framework.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource

import com.linecorp.twshopping.R

internal object ComposableSingletons {
    /**
     * No modifier is set, so size and click handling come from where it is placed.
     */
    val closeIcon: @Composable (() -> Unit) = {
        Icon(
            painter = painterResource(id = R.drawable.icon_close),
            contentDescription = "Close",
            tint = colorResource(id = R.color.white),
        )
    }
}
