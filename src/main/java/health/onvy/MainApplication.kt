/*
 * Sets up the React Native application: its host supplies the autolinked packages plus
 * WatermelonDB's JSI package, loads the JS entry module "index", and reads the developer support,
 * New Architecture and Hermes flags from BuildConfig. At process start it registers two bundled
 * fonts and initializes SoLoader, and reactHost is built from that same reactNativeHost.
 */
package health.onvy

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.common.assets.ReactFontManager
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.nozbe.watermelondb.jsi.WatermelonDBJSIPackage

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> {
          val packages = PackageList(this).packages
          // The autolinked package list can be added to, so the WatermelonDB JSI package is
          // appended by hand next to the discovered ones.
          packages.add(WatermelonDBJSIPackage())
          return packages
        }

        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = BuildConfig.DEBUG

        override val isNewArchEnabled: Boolean = BuildConfig.IS_NEW_ARCHITECTURE_ENABLED
        override val isHermesEnabled: Boolean = BuildConfig.IS_HERMES_ENABLED
      }

  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // JS styles refer to these fonts by the family names given here.
    ReactFontManager.getInstance().addCustomFont(this, "Be Vietnam Pro", R.font.bevietnampro)
    ReactFontManager.getInstance().addCustomFont(this, "Inter", R.font.inter)
    // Sets up native library loading with the merged-library mapping.
    SoLoader.init(this, OpenSourceMergedSoMapping)
  }
}
