/*
 * Checks whether any builtWithList entry contains appPref, case-sensitively. An empty list yields
 * false.
 */
package com.syvebex.installed_apps

internal class BuiltWithUtil {
    companion object {
        fun contains(appPref: String, builtWithList: ArrayList<String>): Boolean {
            return builtWithList.firstOrNull { item -> item.contains(appPref, false) } != null
        }
    }
}
