/*
 * Tests BuiltWithUtil.contains, which matches a case-sensitive substring of any entry: "react"
 * matches "react_native", "Flutter" does not, and an empty list matches nothing.
 */
package com.syvebex.installed_apps

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BuiltWithUtilTest {
    @Test
    fun containsMatchesASubstringOfAnEntryWithCase() {
        val builtWith = arrayListOf("flutter", "react_native")
        assertTrue(BuiltWithUtil.contains("flutter", builtWith))
        assertTrue(BuiltWithUtil.contains("react", builtWith))
        assertFalse(BuiltWithUtil.contains("Flutter", builtWith))
        assertFalse(BuiltWithUtil.contains("xamarin", builtWith))
        assertFalse(BuiltWithUtil.contains("flutter", arrayListOf()))
    }
}
