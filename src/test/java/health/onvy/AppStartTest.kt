package health.onvy

import com.facebook.react.ReactApplication
import com.facebook.soloader.SoLoader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherActivityStartsWithTheAppFromTheManifest() {
        SoLoader.setInTestMode()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertEquals("ONVY", activity.reactDelegate.mainComponentName)
        assertEquals("index", (app as ReactApplication).reactNativeHost.getJSMainModuleName())
    }
}
