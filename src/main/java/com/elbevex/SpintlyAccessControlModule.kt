/*
 * Bridges a native smart-access SDK to React Native JavaScript. Each @ReactMethod forwards to one
 * manager of the service provider (access, permission, cloud sync, credential or environment) and
 * returns the outcome through a Promise or through a pair of Callbacks. The constructor gets the
 * default provider instance and attaches three listeners. Their SDK notifications become device
 * events through broadcastEvent: permission updates, token-refresh requests and proximity unlocks.
 * The permission observer added in init is removed again in invalidate.
 */
package com.elbevex

import android.content.Context
import android.util.Log

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.pelnetro.smartaccesssdk.SpintlyACServiceProvider
import com.pelnetro.smartaccesssdk.interfaces.CompletionCallback
import com.pelnetro.smartaccesssdk.interfaces.ProximityCallback
import com.pelnetro.smartaccesssdk.interfaces.TokenRefreshHandler
import com.pelnetro.smartaccesssdk.interfaces.UnlockCallback
import com.pelnetro.smartaccesssdk.models.AccessPoint

import java.util.Observer
import kotlin.jvm.JvmStatic

class SpintlyAccessControlModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * These are the event names that JavaScript subscribes to. Only the proximity event carries a
     * payload, a map with accessPointId and tag; the other two are emitted with null data.
     */
    private val EVENT_PERMISSIONS_UPDATED = "com.elbevex.EVENT_PERMISSIONS_UPDATED"
    private val EVENT_ACCESS_TOKEN_EXPIRED = "com.elbevex.EVENT_ACCESS_TOKEN_EXPIRED"
    private val EVENT_PROXIMITY_ACCESS_PERFORMED = "com.elbevex.EVENT_PROXIMITY_ACCESS_PERFORMED"

    private val serviceProvider: SpintlyACServiceProvider

    /**
     * Kept in a field so that invalidate can pass this same instance to deleteObserver. The
     * Observable and its argument are ignored, so JS gets a bare signal and must call
     * permissionManager_getAccessPoints to read the new list.
     */
    private val permissionsObserver = Observer { _, _ ->
        broadcastEvent(EVENT_PERMISSIONS_UPDATED)
    }

    init {
        serviceProvider = SpintlyACServiceProvider.getDefaultInstance(reactContext.applicationContext)
        // Every token request from the SDK is failed at once, and then EVENT_ACCESS_TOKEN_EXPIRED
        // is emitted. JS has to supply a new token with credentialManager_updateAccessToken.
        serviceProvider.credentialManager.setTokenRefreshHandler(object : TokenRefreshHandler {
            override fun refreshAuthentication(callback: CompletionCallback<String>) {
                // We have no way to automatically refresh the token just now so we return callback.failed()
                callback.failed(Exception("Immediate refresh not available for react native module"))

                // Notify JS that the token has expired so it can be refreshed manually
                broadcastEvent(EVENT_ACCESS_TOKEN_EXPIRED)
            }

            override fun onRefreshFailed() {
                //nothing to do here just now
            }
        })
        serviceProvider.permissionManager.accessPointsUpdateObservable
            .addObserver(permissionsObserver)

        // Proximity unlocks start without any JS call, so this event is the only way their result
        // reaches JS.
        serviceProvider.accessManager.setProximityCallback(object: ProximityCallback {
            override fun onSuccess(accessPointId: String?, tag: String?) {
                val eventData = WritableNativeMap()
                eventData.putString("accessPointId", accessPointId)
                eventData.putString("tag", tag)
                broadcastEvent(EVENT_PROXIMITY_ACCESS_PERFORMED, eventData)
            }
        })
    }

    // The shared SDK outlives this module when JS reloads, so the module's observer leaves with it.
    override fun invalidate() {
        serviceProvider.permissionManager.accessPointsUpdateObservable.deleteObserver(permissionsObserver)
        super.invalidate()
    }

    @ReactMethod
    fun multiply(a: Int, b: Int, promise: Promise) {
        // Kotlin Int multiplication wraps on overflow; for example, 65536 * 65536 resolves to 0.
        promise.resolve(a * b)
    }

    /**
     * Builds one JS object per access point. Tags are copied into a fresh array, so an access
     * point with no tags gives an empty deviceTags array rather than a missing key.
     */
    private fun convertAccessPointToMap(accessPoint: AccessPoint): WritableMap {
        val map = WritableNativeMap()
        map.putString("id", accessPoint.id)
        map.putString("name", accessPoint.name)
        map.putBoolean("hasRemoteAccessPermission", accessPoint.hasRemoteAccessPermission)
        val deviceTags = WritableNativeArray()
        for (tag in accessPoint.deviceTags) {
            deviceTags.pushString(tag)
        }
        map.putArray("deviceTags", deviceTags)
        return map
    }

    /**
     * JS may pass null for either callback, and that outcome is then dropped. Success sends
     * (accessPointId, tag). Failure sends the exception's simple class name and its message; for
     * example, an IllegalStateException arrives as ("IllegalStateException", message).
     */
    @ReactMethod
    fun accessManager_bleUnlockAccessPoint(accessPointId: String, onSuccess: Callback?, onFailure: Callback?) {
        serviceProvider.accessManager.bleUnlockAccessPoint(accessPointId, object : UnlockCallback {
            // Discovery notices are not forwarded, and neither is the customData byte on success;
            // only the final outcome reaches JS.
            override fun onDeviceFound(p0: String?, p1: String?) {
                //do nothing
            }

            override fun onSuccess(accessPointId: String?, tag: String?, customData: Byte) {
                onSuccess?.invoke(accessPointId, tag)
            }

            override fun onFailure(e: Exception) {
                onFailure?.invoke(e.javaClass.getSimpleName(), e.message)
            }
        })
    }

    @ReactMethod
    fun accessManager_bleUnlockAccessPointDevice(accessPointId: String, tag: String, onSuccess: Callback?, onFailure: Callback?) {
        // Uses the three-argument overload to aim at one device of the access point by its tag.
        // The results reach JS in the same shape as accessManager_bleUnlockAccessPoint.
        serviceProvider.accessManager.bleUnlockAccessPoint(accessPointId, tag, object : UnlockCallback {
            override fun onDeviceFound(p0: String?, p1: String?) {
                //do nothing
            }

            override fun onSuccess(accessPointId: String?, tag: String?, customData: Byte) {
                onSuccess?.invoke(accessPointId, tag)
            }

            override fun onFailure(e: Exception) {
                onFailure?.invoke(e.javaClass.getSimpleName(), e.message)
            }
        })
    }

    @ReactMethod
    fun accessManager_bleUnlockClosestAccessPoint(onSuccess: Callback?, onFailure: Callback?) {
        // The SDK picks the target here, so JS learns which access point and tag were opened only
        // from the success arguments.
        serviceProvider.accessManager.bleUnlockClosestAccessPoint(object : UnlockCallback {
            override fun onDeviceFound(p0: String?, p1: String?) {
                //do nothing
            }

            override fun onSuccess(accessPointId: String?, tag: String?, customData: Byte) {
                onSuccess?.invoke(accessPointId, tag)
            }

            override fun onFailure(e: Exception) {
                onFailure?.invoke(e.javaClass.getSimpleName(), e.message)
            }
        })
    }

    @ReactMethod
    fun accessManager_startBleScan(promise: Promise) {
        // Exceptions thrown while starting the scan become a rejection. stopBleScan has no
        // promise, so JS gets no confirmation or error from it.
        try {
            serviceProvider.accessManager.startBleScan()
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    @ReactMethod
    fun accessManager_stopBleScan() {
        serviceProvider.accessManager.stopBleScan()
    }

    @ReactMethod
    fun permissionManager_getAccessPoints(promise: Promise) {
        val array = WritableNativeArray()
        // An empty list from the SDK resolves as an empty JS array.
        serviceProvider.permissionManager.accessPoints.forEach { accessPoint: AccessPoint -> array.pushMap(convertAccessPointToMap(accessPoint)) }
        promise.resolve(array)
    }

    @ReactMethod
    fun cloudSyncManager_pollData(promise: Promise) {
        // The promise settles only when the SDK calls completed or failed, not when this method
        // returns.
        serviceProvider.cloudSyncManager.pollData(object : CompletionCallback<Void> {
            override fun completed(p1: Void?) {
                promise.resolve(null)
            }

            override fun failed(e: Throwable) {
                promise.reject(e)
            }
        })
    }

    @ReactMethod
    fun credentialManager_logIn(token: String, promise: Promise) {
        serviceProvider.credentialManager.logIn(token, object : CompletionCallback<Void?> {
            override fun completed(p: Void?) {
                promise.resolve(null)
            }

            // Failures reject the promise and are also logged, with the module name as the log
            // tag.
            override fun failed(e: Throwable) {
                promise.reject(e)
                Log.e(name, "credentialManager_logIn", e)
            }
        })
    }

    @ReactMethod
    fun credentialManager_logOut() {
        serviceProvider.credentialManager.logOut()
    }

    @ReactMethod
    fun credentialManager_isLoggedIn(promise: Promise) {
        promise.resolve(serviceProvider.credentialManager.isLoggedIn)
    }

    @ReactMethod
    fun credentialManager_updateAccessToken(token: String, promise: Promise) {
        try {
            // This is how JS answers EVENT_ACCESS_TOKEN_EXPIRED. Any Throwable, not only an
            // Exception, is turned into a rejection.
            serviceProvider.credentialManager.updateAccessToken(token)
            promise.resolve(null)
        } catch (t: Throwable) {
            promise.reject(t)
        }
    }

    @ReactMethod
    fun environmentManager_setEnvironment(environment: String, promise: Promise) {
        try {
            // The string goes to the SDK unchanged; anything the SDK throws becomes a rejection.
            serviceProvider.environmentManager.setEnvironment(environment)
            promise.resolve(null)
        } catch (t: Throwable) {
            promise.reject(t)
        }
    }

    @ReactMethod
    fun environmentManager_getEnvironment(promise: Promise) {
        promise.resolve(serviceProvider.environmentManager.environment)
    }

    /**
     * The event goes out through RCTDeviceEventEmitter, so every JS listener registered for
     * eventName receives it. Data defaults to null for events that have no payload.
     */
    private fun broadcastEvent(eventName: String, data: Any? = null) {
        this.reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, data)
    }

    /**
     * JavaScript looks the module up by this name among the native modules.
     */
    override fun getName(): String {
        return "SpintlyAccessControl"
    }

    companion object {
        /**
         * JvmStatic lets Java host code call this as a static method without going through
         * Companion. The returned instance is discarded, so the call only has effect through what
         * getDefaultInstance sets up.
         */
        @JvmStatic
        fun initialise(context: Context) {
            SpintlyACServiceProvider.getDefaultInstance(context)
        }
    }
}
