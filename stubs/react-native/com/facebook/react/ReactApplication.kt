// Stand-in for React Native's host (see ReactPackage.kt).
package com.facebook.react

interface ReactApplication {
    val reactNativeHost: ReactNativeHost
    val reactHost: ReactHost?
}
