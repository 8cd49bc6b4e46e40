// Stand-in for React Native's JNI-backed WritableNativeArray, whose native library cannot load on a
// desktop JVM: the same array, kept in Java.
package com.facebook.react.bridge;

public class WritableNativeArray extends JavaOnlyArray {
}
