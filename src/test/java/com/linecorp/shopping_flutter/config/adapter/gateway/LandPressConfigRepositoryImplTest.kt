/*
 * Tests LandPressConfigRepositoryImpl's fallbacks for the shopping-note toggle. Each read builds a
 * fresh repository over the real API service and the preference storage, so state carries over
 * between reads only through the SharedPreferences file. The backend's config file or reachability
 * is changed between reads.
 */
package com.linecorp.shopping_flutter.config.adapter.gateway

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.linecorp.shopping_flutter.config.framework.api.LandPressConfigApiServiceImpl
import com.linecorp.shopping_flutter.config.framework.preference.LandPressPreferenceStorageImpl
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.TestBackend

@RunWith(RobolectricTestRunner::class)
class LandPressConfigRepositoryImplTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The same preferences file backs every repository built here; clearing it at the end of the
     * first test removes the stored config.
     */
    private val preferences = app.getSharedPreferences("native_land_press_config_prefs", Context.MODE_PRIVATE)

    private fun shoppingNoteEnabled() = runBlocking {
        LandPressConfigRepositoryImpl(LandPressConfigApiServiceImpl(), LandPressPreferenceStorageImpl(preferences))
            .getLandPressConfig().shoppingNoteConfig.isEnabled
    }

    @Test
    fun lastDownloadedConfigIsUsedWhileTheDownloadFailsAndWithoutOneTheToggleIsOff() {
        TestBackend.use(shoppingNoteEnabled = true)
        assertTrue(shoppingNoteEnabled())

        TestBackend.useUnreachable()
        // The server is unreachable, so the value stored after the earlier successful download is
        // used.
        assertTrue(shoppingNoteEnabled())

        preferences.edit().clear().commit()
        // With no download and no stored config, the toggle reads as off.
        assertFalse(shoppingNoteEnabled())
    }

    @Test
    fun configWithoutTheShoppingNoteItemTurnsTheToggleOff() {
        TestBackend.use(shoppingNoteEnabled = true)
        assertTrue(shoppingNoteEnabled())
        // The config file is written directly, with an item list that lacks "shopping_note".
        File(TestBackend.dataDir, "land-press-config.json").writeText("""{"items":[{"other_feature":{"enabled":true}}]}""")
        assertFalse(shoppingNoteEnabled())
    }
}
