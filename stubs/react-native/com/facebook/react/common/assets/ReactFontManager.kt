// Stand-in for React Native's host (see ../../ReactPackage.kt).
package com.facebook.react.common.assets

import android.content.Context
import android.graphics.Typeface

/** Fonts that JavaScript styles name by fontFamily, loaded from the app's font resources. */
class ReactFontManager private constructor() {
    private val fonts = HashMap<String, Typeface>()

    fun addCustomFont(context: Context, fontFamily: String, fontId: Int) {
        fonts[fontFamily] = context.resources.getFont(fontId)
    }

    fun getTypeface(fontFamily: String): Typeface? = fonts[fontFamily]

    companion object {
        private val instance = ReactFontManager()

        fun getInstance() = instance
    }
}
