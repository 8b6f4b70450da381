package com.linecorp.twshopping.live_activity

/**
 * Base class of the app's custom-drawn notifications, such as CountDownNotification.
 */
abstract class CustomizedNotification
