// Stand-in for React Native's host (see ReactPackage.kt).
package com.facebook.react

/** The host of the new architecture, made from the app's ReactNativeHost. */
interface ReactHost
