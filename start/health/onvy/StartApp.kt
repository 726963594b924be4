// The app's start command: launches the app as Android does, under Robolectric on the stand-in
// phone (stubs/), the Application named in the manifest and then the launcher activity, and prints
// what started. Run with: mvn -q test -Dtest=StartApp
package health.onvy

import com.facebook.react.ReactActivity
import com.facebook.react.ReactApplication
import com.facebook.react.common.assets.ReactFontManager
import com.zoontek.rnbootsplash.RNBootSplash
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.phone.Phone

@RunWith(RobolectricTestRunner::class)
class StartApp {
    /** Starts the app and tells what started. */
    fun start(): Map<String, String> {
        val app = Phone.start()
        // The launcher activity comes from the manifest's MAIN/LAUNCHER entry; the !! stops the
        // run when the package declares none.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<ReactActivity>, launch).setup().get()
        // This cast throws unless the manifest's Application implements ReactApplication.
        val host = (app as ReactApplication).reactNativeHost
        return linkedMapOf(
            "application" to app.javaClass.name,
            "launcher activity" to activity.javaClass.name,
            "fonts" to listOf("Be Vietnam Pro", "Inter").filter { ReactFontManager.getInstance().getTypeface(it) != null }.joinToString(),
            "boot theme" to app.resources.getResourceEntryName(RNBootSplash.themeResId),
            "main component" to activity.reactDelegate.mainComponentName!!,
            "JS main module" to host.getJSMainModuleName(),
            "packages" to host.getPackages().joinToString { it.javaClass.simpleName },
            "BuildConfig" to "DEBUG=${BuildConfig.DEBUG} IS_NEW_ARCHITECTURE_ENABLED=${BuildConfig.IS_NEW_ARCHITECTURE_ENABLED} " +
                "IS_HERMES_ENABLED=${BuildConfig.IS_HERMES_ENABLED}",
        )
    }

    @Test
    fun run() = start().forEach { (what, value) -> println("$what: $value") }
}
