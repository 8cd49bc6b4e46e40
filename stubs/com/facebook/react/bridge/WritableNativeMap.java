// Stand-in for React Native's JNI-backed WritableNativeMap, whose native library cannot load on a
// desktop JVM: the same map, kept in Java.
package com.facebook.react.bridge;

public class WritableNativeMap extends JavaOnlyMap {
}
