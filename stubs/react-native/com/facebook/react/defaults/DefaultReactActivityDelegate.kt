// Stand-in for React Native's host (see ../ReactPackage.kt).
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

/**
 * fabricEnabled is ignored; React Native uses it to turn on Fabric rendering.
 */
class DefaultReactActivityDelegate(activity: ReactActivity, mainComponentName: String, @Suppress("unused") fabricEnabled: Boolean) :
    ReactActivityDelegate(activity, mainComponentName)
