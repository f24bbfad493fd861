// Stand-in for Capacitor's bridge classes, under the short names that DaylineNativePlugin calls:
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
enum class d0_2 { GRANTED, DENIED, PROMPT }

/** A JSON object, the data of an answer or an event. */
class z_2 : JSONObject() {
    fun j(key: String, value: String?) = apply { put(key, value) }
    fun k(key: String, value: Boolean) = apply { put(key, value) }
    fun i(key: String, value: Any?) = apply { put(key, value) }

    /** The sound level, the payload of the "level" event. */
    fun f(rms: Float) = apply { put("rms", rms.toDouble()) }
}

/** A JSON array made from a collection. */
class x_2(items: Collection<*>) : JSONArray(items) {
    /** The items as a List<T>; throws JSONException when an item is not a T. */
    inline fun <reified T> a(): List<T> =
        (0 until length()).map { get(it) as? T ?: throw JSONException("Item $it is not a ${T::class.simpleName}") }
}

/** One call from the web layer: its options, and where its answer goes. */
class g0_2(
    private val data: JSONObject,
    private val resolve: (JSONObject) -> Unit,
    private val reject: (String) -> Unit,
) {
    fun f(key: String, default: String?): String? = data.opt(key) as? String ?: default
    fun d(key: String, default: Int?): Int? = data.opt(key) as? Int ?: default
    fun c(key: String, default: Boolean?): Boolean? = data.opt(key) as? Boolean ?: default
    fun b(key: String): x_2? = data.optJSONArray(key)?.let { a -> x_2((0 until a.length()).map(a::get)) }

    fun i(data: z_2) = resolve(data)
    fun h() = resolve(JSONObject())
    fun g(message: String, code: String?, exception: Exception?) = reject(message)
}
