// Stand-in for React Native's host (see ../ReactPackage.kt). React Native merges its native
// libraries into one; no native library of it is shipped here, so names map to themselves.
package com.facebook.react.soloader

import com.facebook.soloader.ExternalSoMapping

object OpenSourceMergedSoMapping : ExternalSoMapping {
    override fun mapLibName(input: String): String = input

    /**
     * Empty; React Native's mapping calls each merged library's JNI_OnLoad here.
     */
    override fun invokeJniOnload(libraryName: String) {}
}
