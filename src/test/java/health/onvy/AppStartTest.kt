/*
 * Starts the app through StartApp and checks each entry of its report except BuildConfig.
 */
package health.onvy

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun theAppStartsFromTheManifestWithItsHost() {
        val started = StartApp().start()
        assertEquals(MainApplication::class.java.name, started["application"])
        assertEquals(MainActivity::class.java.name, started["launcher activity"])
        assertEquals("Be Vietnam Pro, Inter", started["fonts"])
        assertEquals("BootTheme", started["boot theme"])
        assertEquals("ONVY", started["main component"])
        assertEquals("index", started["JS main module"])
        // Package names are joined with ", ", so this passes only when the host lists just this
        // one package.
        assertEquals("WatermelonDBJSIPackage", started["packages"])
    }
}
