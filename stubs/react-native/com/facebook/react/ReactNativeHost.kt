// Stand-in for React Native's host (see ReactPackage.kt).
package com.facebook.react

import android.app.Application

/** What the app tells the host: its packages, its JavaScript entry module, its debug mode. */
abstract class ReactNativeHost(@Suppress("unused") application: Application) {
    abstract fun getPackages(): List<ReactPackage>
    open fun getJSMainModuleName(): String = "index.android"
    abstract fun getUseDeveloperSupport(): Boolean
}
