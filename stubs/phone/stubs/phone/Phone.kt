// Stand-in for the phone the app runs on, over Robolectric's device: what a phone gives the app
// and Robolectric does not (an NFC reader, a step counter, the Health Connect service, the Samsung
// Health app), made ready before a run or test starts the app.
package stubs.phone

import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.provider.Settings
import com.facebook.soloader.SoLoader
import com.samsung.android.sdk.healthdata.SamsungHealthApp
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowSensor
import stubs.healthconnect.HealthConnectService

object Phone {
    /** The device's ANDROID_ID, the base of every identifier the SDK sends to its backend. */
    const val ANDROID_ID = "5b1f3c9d2e7a4f60"

    /** Starts the app named in the manifest (Robolectric's lazy application) on this phone. */
    fun start(): Application {
        // Robolectric's device gives the app no native library folder, which SoLoader.init reads;
        // SoLoader's own test mode stands for it.
        SoLoader.setInTestMode()
        HealthConnectService.install()
        SamsungHealthApp.reset()
        ShadowNfcAdapter.setNfcHardwareExists(true)
        val app = RuntimeEnvironment.getApplication()
        // A fixed ANDROID_ID; on a phone it differs from device to device.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))
        // Android creates the providers of the manifest (WorkManager's start-up among them) as it
        // starts the app; Robolectric leaves that to the run.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
        return app
    }

    /** Waits until the condition holds, running meanwhile what is posted to the main thread. */
    fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
