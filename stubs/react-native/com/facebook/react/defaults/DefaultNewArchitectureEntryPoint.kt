// Stand-in for React Native's host (see ../ReactPackage.kt).
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
    /** Set by React Native's native start-up, which this stand-in does not run. */
    var fabricEnabled: Boolean = false
        private set
}
