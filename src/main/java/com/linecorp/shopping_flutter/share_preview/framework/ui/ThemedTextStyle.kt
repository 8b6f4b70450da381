/*
 * Fixed Compose text styles in sp. Each one pairs a font size with its line height: two regular
 * body sizes (12/18 and 16/24) and one bold headline (18/26).
 */
package com.linecorp.shopping_flutter.share_preview.framework.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The design system's text styles used by the share preview sheet.
 */
object ThemedTextStyle {
    val bodyXsComfortableRegular = TextStyle(fontSize = 12.sp, lineHeight = 18.sp, fontWeight = FontWeight.Normal)

    val bodyMdComfortableRegular = TextStyle(fontSize = 16.sp, lineHeight = 24.sp, fontWeight = FontWeight.Normal)

    val headlineSmComfortable = TextStyle(fontSize = 18.sp, lineHeight = 26.sp, fontWeight = FontWeight.Bold)
}
