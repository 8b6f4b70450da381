package testsupport

import android.content.Context
import java.io.File
import java.nio.file.Files
import stubs.ShoppingBackendStub

/**
 * The backend stand-in of stubs/, started once in this JVM on a free loopback port, and the
 * main app's stored login that the native parts read.
 */
object TestBackend {
    val dataDir: File = Files.createTempDirectory("shopping-backend").toFile()

    val stub: ShoppingBackendStub by lazy { ShoppingBackendStub(dataDir).start() }

    /** Points the app at the stand-in (the setting Environment reads), with the given data. */
    fun use(shoppingNoteEnabled: Boolean = true, campaigns: String = "[]") {
        File(dataDir, "land-press-config.json").writeText("""{"items":[{"shopping_note":{"enabled":$shoppingNoteEnabled}}]}""")
        File(dataDir, "bonus-calendar-campaigns.json").writeText(campaigns)
        System.setProperty("shopping.environment.baseUri", stub.baseUri)
    }

    /** Points the app at a loopback port where nothing answers. */
    fun useUnreachable() {
        val closed = ShoppingBackendStub(dataDir).start()
        closed.stop()
        System.setProperty("shopping.environment.baseUri", closed.baseUri)
    }

    /** What the main app stores at login, and its push token. */
    fun logIn(context: Context, sessionId: String) {
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.authentication_cookie",
                """{"sessionId":"$sessionId","userId":"user-$sessionId","expirationDateTime":"2099-01-01T00:00:00Z"}""")
            .putString("flutter.device_push_token", "push-token-$sessionId")
            .commit()
    }
}
