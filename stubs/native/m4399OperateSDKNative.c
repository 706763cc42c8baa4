/* Stand-in for the SDK's native library libm4399OperateSDKNative.so, which can't be had.
 * Start-up only loads it (System.loadLibrary); no Java code declares a native method. */
