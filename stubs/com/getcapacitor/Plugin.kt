// Stand-in for Capacitor's plugin base class, under the name that DaylineNativePlugin extends:
// the activity, events, permissions and lifecycle hooks that it calls, and what a host hands in.
package com.getcapacitor

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONObject

/**
 * Keeps listeners, permission states and one open request in memory; a request's callback runs
 * only when the host calls handlePermissionResult, unlike Capacitor, which runs it once the system
 * answers the permission request.
 */
abstract class Plugin {
    /** The activity that the plugin runs in; the host hands it in. */
    lateinit var activity: Activity
    val context: Context get() = activity

    private val listeners = HashMap<String, MutableList<(JSONObject) -> Unit>>()
    private val asked = HashSet<String>()
    private var pending: Pair<PluginCall, String>? = null

    fun addListener(event: String, listener: (JSONObject) -> Unit) {
        listeners.getOrPut(event) { mutableListOf() }.add(listener)
    }

    protected fun notifyListeners(event: String, data: JSONObject) {
        listeners[event]?.forEach { it(data) }
    }

    /** The Android permissions that the class's @CapacitorPlugin lists under alias. */
    private fun permissions(alias: String): Array<String> =
        javaClass.getAnnotation(CapacitorPlugin::class.java)!!.permissions.first { it.alias == alias }.strings

    fun getPermissionState(alias: String): PermissionState = when {
        permissions(alias).all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED } -> PermissionState.GRANTED
        alias in asked -> PermissionState.DENIED
        else -> PermissionState.PROMPT
    }

    /** Asks the activity for alias's permissions; handlePermissionResult later runs callbackName with call. */
    fun requestPermissionForAlias(alias: String, call: PluginCall, callbackName: String) {
        asked += alias
        pending = call to callbackName
        activity.requestPermissions(permissions(alias), 1)
    }

    /** The host passes on the answer to the open request: runs the plugin's callback with its call. */
    fun handlePermissionResult() {
        val (call, callbackName) = pending ?: return
        pending = null
        javaClass.getMethod(callbackName, PluginCall::class.java).invoke(this, call)
    }

    open fun handleOnPause() {}

    open fun handleOnDestroy() {}
}
