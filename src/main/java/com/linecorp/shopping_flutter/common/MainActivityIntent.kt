package com.linecorp.shopping_flutter.common

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * The main app's (Flutter host) activity, which opens the app on the intent's URI.
 */
const val MAIN_ACTIVITY_CLASS_NAME = "com.linecorp.twshopping.MainActivity"

fun Context.mainActivityIntent(uri: Uri?): Intent =
    Intent(Intent.ACTION_VIEW, uri).setClassName(packageName, MAIN_ACTIVITY_CLASS_NAME)
