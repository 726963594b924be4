package co.dalnorex.terra

/*
* NativeLib class is needed for JNI implementation
*/
class NativeLib {

    /**
     * A native method that is implemented by the 'terra' native library.
     */
    external fun stringFromJNI(): String

    companion object {
        // Loads the 'terra' library when this class is initialised.
        init {
            // A missing 'terra' library throws UnsatisfiedLinkError and fails class
            // initialisation.
            System.loadLibrary("terra")
        }
    }
}
