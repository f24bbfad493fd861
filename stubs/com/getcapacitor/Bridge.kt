// Stand-in for Capacitor's bridge classes, under the names that DaylineNativePlugin calls:
// only those members, plus what a host needs to hand in an activity, calls and listeners.
package com.getcapacitor

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Marks a method that the web layer may call. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class PluginMethod

/** A permission's state. */
enum class PermissionState { GRANTED, DENIED, PROMPT }

/** A JSON object, the data of an answer or an event. */
class JSObject : JSONObject()

/** A JSON array made from a collection. */
class JSArray(items: Collection<*>) : JSONArray(items) {
    /** The items as a List<T>; throws JSONException when an item is not a T. */
    inline fun <reified T> toList(): List<T> =
        (0 until length()).map { get(it) as? T ?: throw JSONException("Item $it is not a ${T::class.simpleName}") }
}

/** One call from the web layer: its options, and where its answer goes. */
class PluginCall(
    private val data: JSONObject,
    private val onResolve: (JSONObject) -> Unit,
    private val onReject: (String) -> Unit,
) {
    fun getString(key: String, default: String?): String? = data.opt(key) as? String ?: default
    fun getInt(key: String, default: Int?): Int? = data.opt(key) as? Int ?: default
    fun getBoolean(key: String, default: Boolean?): Boolean? = data.opt(key) as? Boolean ?: default
    fun getArray(key: String): JSArray? = data.optJSONArray(key)?.let { a -> JSArray((0 until a.length()).map(a::get)) }

    /**
     * Answers go straight to the host's lambda in this stub, at once and on the calling thread,
     * unlike Capacitor, which sends them through its bridge to the web view.
     */
    fun resolve(data: JSObject) = onResolve(data)
    fun resolve() = onResolve(JSONObject())
    fun reject(message: String) = onReject(message)
}
