// Stand-in for React Native's host (see ReactPackage.kt). The real class is written by the React
// Native CLI from the npm modules it autolinks; no module is autolinked here.
package com.facebook.react

class PackageList(@Suppress("unused") private val host: ReactNativeHost) {
    /**
     * Empty here; React Native's generated list always starts with MainReactPackage.
     */
    val packages: ArrayList<ReactPackage> = ArrayList()
}
