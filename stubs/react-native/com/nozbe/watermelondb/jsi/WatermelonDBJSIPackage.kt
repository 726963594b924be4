// Stand-in for WatermelonDB's JSI package, a React Native module from npm that no Maven registry
// serves; its database runs in JavaScript, which no JavaScript does here.
package com.nozbe.watermelondb.jsi

import com.facebook.react.ReactPackage

class WatermelonDBJSIPackage : ReactPackage
