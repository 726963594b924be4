// Stand-in for react-native-bootsplash, a React Native module from npm that no Maven registry
// serves: it shows the boot theme until JavaScript hides the splash, which no JavaScript does here.
package com.zoontek.rnbootsplash

import android.app.Activity

object RNBootSplash {
    /** The theme the last init set. */
    var themeResId: Int = 0
        private set

    fun init(activity: Activity, themeResId: Int) {
        this.themeResId = themeResId
        activity.setTheme(themeResId)
    }
}
