/*
 * Runs DaylineNativePlugin inside a Robolectric activity and drives it one text line at a time,
 * printing what it answers and emits. Host turns each line into one action: a permission answer, a
 * callback on the newest fake SpeechRecognizer, a clock advance, a lifecycle step, a device
 * snapshot, or a reflective call of a PluginMethod with JSON options. After every line the main
 * looper is idled, so work the plugin posts for now runs before the next line. RecognizerShadow
 * replaces SpeechRecognizerImpl so that a stopListening call leaves a visible flag.
 */
package com.renremex.dayline

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionSupport
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.WindowManager
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowSpeechRecognizerImpl
import org.robolectric.util.ReflectionHelpers

/**
 * The start: does the part of Capacitor's bridge and of a phone for DaylineNative, and runs the
 * session script named by -Dscript, printing each answer and event (see README).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecognizerShadow::class])
class DaylineHost {
    @Test
    fun run() {
        // Every output line goes to standard output; a missing script property makes File throw
        // before any line runs.
        val host = Host(::println)
        File(System.getProperty("script")).forEachLine(action = host::line)
    }
}

/** Robolectric's recognizer shadow, which also records stopListening. */
@Implements(className = "android.speech.SpeechRecognizerImpl", isInAndroidSdk = false)
class RecognizerShadow : ShadowSpeechRecognizerImpl() {
    /**
     * Starts false on each new shadow, so it describes one recognizer; nothing resets it once
     * stopListening has run.
     */
    var stopped = false

    /**
     * Replaces the real stopListening, so the call only sets the flag and fires no callback.
     */
    @Implementation
    protected fun stopListening() {
        stopped = true
    }
}

/**
 * One activity with DaylineNativePlugin in it: line runs one script line, out gets each answer and
 * event, and sleep lets the wall clock run at a wait.
 */
class Host(private val out: (String) -> Unit, private val sleep: (Long) -> Unit = Thread::sleep) {
    /**
     * setup takes the activity through create, start and resume, so the later pause and destroy
     * lines have a running activity to move on from.
     */
    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    private val activity = controller.get()
    private val plugin = DaylineNativePlugin().also { it.activity = activity }
    /**
     * Language of the last model-download request seen; it outlives the recognizer that made it
     * and stays null until one is seen.
     */
    private var downloadLang: String? = null

    /**
     * Null until the plugin makes its first recognizer; the trigger lines use !! on it, so firing
     * a callback before any start or download throws.
     */
    private val latest: ShadowSpeechRecognizer?
        get() = ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { Shadow.extract(it) }

    /** Whether the latest recognizer was told to stop: its proxy hands stopListening to its SpeechRecognizerImpl. */
    private val stopped: Boolean?
        get() = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
            ?.let { Shadow.extract<RecognizerShadow>(ReflectionHelpers.getField(it, "mDelegate")).stopped }

    /**
     * On-device recognition starts as available until an ondevice off line; each of the five
     * events prints as "event name json".
     */
    init {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        for (event in listOf("partial", "final", "error", "end", "level")) {
            plugin.addListener(event) { out("event $event $it") }
        }
    }

    /**
     * The first word picks the action and the rest is its argument, e.g. "rms 3.5" fires
     * onRmsChanged(3.5f), and start {"primary":"en-US"} calls start with that JSON.
     */
    fun line(text: String) {
        val line = text.trim()
        // Blank and # lines return before the looper is idled, so they have no effect at all.
        if (line.isEmpty() || line.startsWith("#")) {
            return
        }
        val word = line.substringBefore(' ')
        // With no space the rest is empty: "voiceStatus" gives rest "", which the default branch
        // turns into {}.
        val rest = line.substringAfter(' ', "")
        when (word) {
            "ondevice" -> ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(rest == "on")
            "grant", "deny" -> {
                val app = shadowOf(activity.application)
                if (word == "grant") app.grantPermissions(RECORD_AUDIO) else app.denyPermissions(RECORD_AUDIO)
                // Passes the new state on to the open permission request; with none open it does
                // nothing.
                plugin.handlePermissionResult()
            }
            "support" -> latest!!.triggerSupportResult(support(JSONObject(rest)))
            "support-error" -> latest!!.triggerSupportError(rest.toInt())
            "partial" -> latest!!.triggerOnPartialResults(results(listOf(rest), null))
            "rms" -> latest!!.triggerOnRmsChanged(rest.toFloat())
            "results" -> JSONObject(rest).let {
                // lang is optional; when it is absent, null is stored under DETECTED_LANGUAGE.
                latest!!.triggerOnResults(results(strings(it.getJSONArray("matches")), it.optString("lang", null)))
            }
            "error" -> latest!!.triggerOnError(rest.toInt())
            "wait" -> {
                // Both clocks move by the same n ms: the thread sleeps for code that reads the
                // wall clock, and idleFor runs Handler posts that fall due within n ms.
                sleep(rest.toLong())
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(rest.toLong()))
            }
            "pause" -> {
                controller.pause()
                // The activity and the plugin are not linked, so each lifecycle line drives both
                // by hand.
                plugin.handleOnPause()
            }
            "destroy" -> {
                // Robolectric needs pause and stop before destroy.
                controller.pause().stop().destroy()
                plugin.handleOnDestroy()
            }
            "device" -> out(device())
            else -> call(word, JSONObject(rest.ifEmpty { "{}" }))
        }
        // Runs what the line posted for now, so answers and events the plugin posts print before
        // the next line.
        shadowOf(Looper.getMainLooper()).idle()
        // Checked after every line because a later recognizer replaces latest, and with it this
        // download intent.
        latest?.latestModelDownloadIntent?.let { downloadLang = it.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE) }
    }

    /** Calls the plugin method of that name, as the bridge finds it. */
    private fun call(name: String, options: JSONObject) {
        // Only public methods carrying PluginMethod count, so a helper of the same name is never
        // called.
        val method = plugin.javaClass.methods.find { it.name == name && it.isAnnotationPresent(PluginMethod::class.java) }
        if (method == null) {
            out("$name reject No such method")
            return
        }
        method.invoke(plugin, PluginCall(options, { out("$name resolve $it") }, { out("$name reject $it") }))
    }

    private fun device(): String {
        // and binds tighter than !=, so this reads (flags and FLAG_KEEP_SCREEN_ON) != 0.
        val screenOn = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        // The intent of the last startListening on the newest recognizer; null values print as the
        // text null.
        val intent = latest?.lastRecognizerIntent
        return "device screenOn=$screenOn lang=${intent?.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE)}" +
            " switch=${intent?.getStringArrayListExtra(RecognizerIntent.EXTRA_LANGUAGE_SWITCH_ALLOWED_LANGUAGES)}" +
            " stopped=$stopped destroyed=${latest?.isDestroyed} download=$downloadLang"
    }

    /**
     * A missing key gives null and so an empty list; the !! only runs when the length is above
     * zero.
     */
    private fun strings(array: JSONArray?): List<String> = (0 until (array?.length() ?: 0)).map { array!!.getString(it) }

    private fun support(json: JSONObject): RecognitionSupport = RecognitionSupport.Builder()
        .setInstalledOnDeviceLanguages(strings(json.optJSONArray("installed")))
        .setPendingOnDeviceLanguages(strings(json.optJSONArray("pending")))
        .setSupportedOnDeviceLanguages(strings(json.optJSONArray("supported")))
        .build()

    /**
     * Wraps matches and the detected language the way a recognizer hands them to onResults and
     * onPartialResults.
     */
    private fun results(matches: List<String>, lang: String?) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, ArrayList(matches))
        putString(SpeechRecognizer.DETECTED_LANGUAGE, lang)
    }
}
