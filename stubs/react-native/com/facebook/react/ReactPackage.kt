// Stand-in for React Native's host (react-android), which no Maven registry serves and whose
// runtime is native: the members the app's MainApplication and MainActivity use, enough to start
// them under Robolectric. No JavaScript runs.
package com.facebook.react

/** A bundle of native modules that the host hands to JavaScript. */
interface ReactPackage
