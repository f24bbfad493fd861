/*
 * Bridges a web layer to Android's on-device SpeechRecognizer. Plugin methods check their
 * arguments on the calling thread, then post the real work to the main looper. A start call ends
 * any earlier session, creates a fresh recognizer tagged with a new session id, and arms a time
 * limit that calls stopListening. The per-session Listener turns recognizer callbacks into
 * "partial", "level", "final", "error" and "end" events, and ignores any callback whose id no
 * longer matches the counter. Status and download calls use short-lived probe recognizers that are
 * destroyed separately.
 */
package com.renremex.dayline

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognitionSupport
import android.speech.RecognitionSupportCallback
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.WindowManager

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

import java.util.concurrent.Executor

import org.json.JSONException

/**
 * Dayline's voice engine (Android): confirm microphone permission, check
 * support, create the recognizer, listen, finalize, destroy. Only on-device
 * speech is used: `EXTRA_PREFER_OFFLINE` is only advisory.
 */
@CapacitorPlugin(
    name = "DaylineNative",
    permissions = [Permission(strings = ["android.permission.RECORD_AUDIO"], alias = "microphone")],
)
class DaylineNativePlugin : Plugin() {
    /**
     * Recognizer work and every delayed task (time limit, probe timeout, download cleanup) are
     * posted through this main-looper handler, so removeCallbacks on it can cancel them.
     */
    private val main = Handler(Looper.getMainLooper())
    private var recognizer: SpeechRecognizer? = null
    /** Bumped at every session end and start; late callbacks from a destroyed recognizer compare-and-drop. */
    private var session = 0
    /**
     * Most recent non-blank partial of the current session; endSession clears it, and onResults or
     * onError fall back to it when the recognizer gives no usable final text.
     */
    private var lastPartial = ""
    /**
     * Time of the last "level" event; endSession does not reset it, and onRmsChanged uses it to
     * throttle level events.
     */
    private var lastLevelAt = 0L

    /**
     * Armed by startNow with the session's maxMs. Stopping rather than destroying lets the
     * recognizer still report results for the audio heard so far; endSession removes it so a stale
     * limit cannot stop a later session.
     */
    private val stopAtLimit = Runnable {
        recognizer?.stopListening()
    }

    @PluginMethod
    fun voiceStatus(call: PluginCall) {
        main.post { voiceStatusNow(call) }
    }

    @PluginMethod
    fun download(call: PluginCall) {
        // Only the two supported tags pass; a missing lang is null and is rejected too.
        val lang = call.getString("lang", null)
        if (lang != "bn-BD" && lang != "en-US") {
            call.reject("Unknown language")
            return
        }
        main.post { downloadNow(lang, call) }
    }

    @PluginMethod
    fun requestMic(call: PluginCall) {
        // Resolves at once when already granted; otherwise Capacitor shows the prompt and later
        // calls micResult with this same call.
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            call.resolve(JSObject().also { it.put("granted", true) })
        } else {
            requestPermissionForAlias("microphone", call, "micResult")
        }
    }

    @PermissionCallback
    fun micResult(call: PluginCall) {
        // Reports the state after the prompt, so a denied or dismissed dialog resolves with
        // granted false instead of rejecting.
        call.resolve(JSObject().also { it.put("granted", getPermissionState("microphone") == PermissionState.GRANTED) })
    }

    @PluginMethod
    fun start(call: PluginCall) {
        val primary = call.getString("primary", null)
        if (primary != "bn-BD" && primary != "en-US") {
            call.reject("Unknown language")
            return
        }
        // Keeps only supported tags other than primary: for primary en-US and also [en-US, bn-BD,
        // fr-FR] the list becomes [bn-BD]. A malformed array falls back to empty.
        val also: List<String> = try {
            (call.getArray("also")?.toList<String>() ?: emptyList())
                .filter { (it == "bn-BD" || it == "en-US") && it != primary }
        } catch (e: JSONException) {
            emptyList()
        }
        // Defaults to 30000 ms and is clamped to 1 to 60 seconds, so 500 becomes 1000 and 90000
        // becomes 60000.
        val maxMs = (call.getInt("maxMs", null) ?: 30000).coerceIn(1000, 60000).toLong()
        main.post { startNow(primary, also, maxMs, call) }
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        main.post { stopNow(call) }
    }

    @PluginMethod
    fun cancel(call: PluginCall) {
        main.post {
            // endSession bumps the session before destroying, so no final or end event follows a
            // cancel.
            endSession()
            call.resolve()
        }
    }

    @PluginMethod
    fun keepAwake(call: PluginCall) {
        // A missing flag counts as off, so the screen-on flag is cleared.
        val on = call.getBoolean("on", null) ?: false
        main.post {
            val window = activity.window
            if (on) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            call.resolve()
        }
    }

    /** Backgrounding stops listening in an active session. */
    override fun handleOnPause() {
        // The session stays live here, so its results or error still arrive through the Listener.
        recognizer?.stopListening()
    }

    override fun handleOnDestroy() {
        // Destroys any recognizer so it does not outlive the plugin.
        endSession()
    }

    /**
     * On-device recognition needs API 31 (S) or newer; the availability query is skipped on older
     * versions.
     */
    private fun onDeviceAvailable(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            SpeechRecognizer.isOnDeviceRecognitionAvailable(context)

    private fun baseIntent(lang: String): Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)

    /** Maps recognizer language tags to the supported tags (bn-BD, en-US). */
    private fun known(tags: List<String>): Set<String> = tags.mapNotNull {
        when {
            // Matching is case-insensitive, and any bn variant counts as bn-BD and any en variant
            // as en-US, so [en-GB, en-US, fr] becomes {en-US}.
            it.lowercase().let { l -> l == "bn" || l.startsWith("bn-") } -> "bn-BD"
            it.lowercase().let { l -> l == "en" || l.startsWith("en-") } -> "en-US"
            else -> null
        }
    }.toSet()

    private fun checkSupport(call: PluginCall) {
        // A separate probe recognizer, so a status check never touches a live session's
        // recognizer.
        val probe = SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
        var done = false
        var timeout: Runnable? = null
        // Reports once, whichever of the support callback or the time limit comes first.
        val finish = { result: JSObject ->
            if (!done) {
                done = true
                timeout?.let { main.removeCallbacks(it) }
                probe.destroy()
                call.resolve(result)
            }
        }
        // If no callback arrives within 4 seconds, the call reports supported with empty language
        // lists.
        val limit = Runnable { finish(status(true)) }
        main.postDelayed(limit, 4_000L)
        timeout = limit
        // Support callbacks run on the main thread, the same thread as the time limit, so done and
        // finish need no locking.
        val executor: Executor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            context.mainExecutor
        } else {
            val h = Handler(context.mainLooper)
            Executor { h.post(it) }
        }
        probe.checkRecognitionSupport(
            baseIntent("en-US"),
            executor,
            object : RecognitionSupportCallback {
                override fun onSupportResult(recognitionSupport: RecognitionSupport) {
                    // Each language lands in one bucket: installed first, then pending, then
                    // downloadable. Installed [en-US], pending [bn-BD] and supported [en-US,
                    // bn-BD] give downloadable empty.
                    val installed = known(recognitionSupport.installedOnDeviceLanguages)
                    val pending = known(recognitionSupport.pendingOnDeviceLanguages) - installed
                    val downloadable = known(recognitionSupport.supportedOnDeviceLanguages) - installed - pending
                    finish(status(true, installed, downloadable, pending))
                }

                override fun onError(error: Int) {
                    // onDeviceAvailable already passed, so a probe error still reports supported,
                    // only without language lists.
                    finish(status(true))
                }
            },
        )
    }

    private fun voiceStatusNow(call: PluginCall) {
        // Three tiers: no on-device recognition gives unsupported; API 31 to 32 gives supported
        // with no language detail, since checkRecognitionSupport needs API 33; newer versions ask
        // the probe.
        if (!onDeviceAvailable()) {
            call.resolve(status(false))
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            call.resolve(status(true))
        } else {
            checkSupport(call)
        }
    }

    private fun downloadNow(lang: String, call: PluginCall) {
        var started = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && onDeviceAvailable()) {
            val dl = SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
            try {
                // started means the download request was accepted, not that the model is
                // installed.
                dl.triggerModelDownload(baseIntent(lang))
                started = true
            } catch (e: RuntimeException) {
                // Reported as not started.
            }
            // The download recognizer is destroyed 10 seconds later, whether or not the trigger
            // threw.
            main.postDelayed({ dl.destroy() }, 10_000L)
        }
        call.resolve(JSObject().also { it.put("started", started) })
    }

    /**
     * Partials feed lastPartial, up to 3 alternatives feed the final event, and 1.8 s of silence
     * ends the utterance.
     */
    private fun listenIntent(primary: String, also: List<String>): Intent = baseIntent(primary)
        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
        .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1_800L)
        .also { intent ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && also.isNotEmpty()) {
                // Requested only on API 34+ and only with at least one extra language; the allowed
                // list puts primary first, as in [bn-BD, en-US].
                intent.putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_SWITCH, "balanced")
                intent.putStringArrayListExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_SWITCH_ALLOWED_LANGUAGES,
                    ArrayList(listOf(primary) + also),
                )
            }
        }

    private fun startNow(primary: String, also: List<String>, maxMs: Long, call: PluginCall) {
        // Any earlier session ends first, so at most one recognizer exists and its late callbacks
        // are dropped.
        endSession()
        // Failures are sent as error events, not rejections; the call still resolves below.
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            emitError("permission")
        } else if (!onDeviceAvailable()) {
            emitError("language_unavailable")
        } else {
            val rec = SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
            // Taken after endSession's bump, so this id differs from every earlier listener's id.
            val id = ++session
            rec.setRecognitionListener(Listener(id))
            recognizer = rec
            rec.startListening(listenIntent(primary, also))
            main.postDelayed(stopAtLimit, maxMs)
        }
        // Resolving only means the attempt was made; the outcome arrives as events.
        call.resolve()
    }

    private fun stopNow(call: PluginCall) {
        // The session stays live, so the Listener still emits final or error and then end; with no
        // recognizer this does nothing.
        recognizer?.stopListening()
        call.resolve()
    }

    /** Ends the current session: cancels the time limit, invalidates late callbacks, destroys the recognizer. */
    private fun endSession() {
        main.removeCallbacks(stopAtLimit)
        session++
        recognizer?.destroy()
        recognizer = null
        lastPartial = ""
    }

    private fun emitFinal(text: String, alternatives: List<String>, lang: String?) {
        val data = JSObject()
        data.put("text", text)
        data.put("alternatives", JSArray(alternatives))
        if (lang != null) {
            data.put("lang", lang)
        }
        notifyListeners("final", data)
    }

    private fun emitError(code: String) {
        val data = JSObject()
        data.put("code", code)
        notifyListeners("error", data)
    }

    private fun status(
        supported: Boolean,
        installed: Set<String> = emptySet(),
        downloadable: Set<String> = emptySet(),
        pending: Set<String> = emptySet(),
    ): JSObject {
        val micState = getPermissionState("microphone")
        // Any state other than granted or denied maps to prompt.
        val micString = if (micState == PermissionState.GRANTED) "granted" else if (micState == PermissionState.DENIED) "denied" else "prompt"
        return JSObject().also {
            it.put("supported", supported)
            it.put("installed", JSArray(installed))
            it.put("downloadable", JSArray(downloadable))
            it.put("pending", JSArray(pending))
            // known yields at most bn-BD and en-US, so a size of 2 means both languages are
            // installed.
            it.put("languageSwitch", Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && installed.size == 2)
            it.put("micPermission", micString)
        }
    }

    inner class Listener(private val id: Int) : RecognitionListener {
        /** Ends the session and notifies "end". */
        private fun finish() {
            endSession()
            notifyListeners("end", JSObject())
        }

        /**
         * True only while this listener's id equals the current session; after any endSession it
         * stays false.
         */
        private val live: Boolean get() = id == session

        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}

        override fun onResults(results: Bundle?) {
            if (!live) {
                return
            }
            // Blank matches are dropped; the first remaining match becomes the text, and all
            // remaining matches become the alternatives.
            val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.filter { it.isNotBlank() }.orEmpty()
            // Read only on API 34+; this is the recognizer's own tag and is not mapped through
            // known.
            val detected = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                results?.getString(SpeechRecognizer.DETECTED_LANGUAGE)
            } else {
                null
            }
            when {
                matches.isNotEmpty() -> emitFinal(matches.first(), matches, detected)
                // With no matches, the last partial becomes the final, with itself as the only
                // alternative.
                lastPartial.isNotBlank() -> emitFinal(lastPartial, listOf(lastPartial), detected)
                else -> emitError("no_match")
            }
            // finish runs after emitting, so listeners see final or error before end.
            finish()
        }

        override fun onPartialResults(partial: Bundle?) {
            if (!live) {
                return
            }
            val text = partial?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull().orEmpty()
            if (text.isNotBlank()) {
                lastPartial = text
                val data = JSObject()
                data.put("text", text)
                notifyListeners("partial", data)
            }
        }

        override fun onRmsChanged(rmsdB: Float) {
            val now = System.currentTimeMillis()
            // Drops level events for stale sessions and those within 66 ms of the previous one,
            // which caps them at about 15 per second.
            if (!live || now - lastLevelAt < 66) {
                return
            }
            lastLevelAt = now
            notifyListeners("level", JSObject().also { it.put("rms", rmsdB) })
        }

        override fun onError(error: Int) {
            if (!live) {
                return
            }
            // Error codes not listed here map to other.
            val code = when (error) {
                SpeechRecognizer.ERROR_NO_MATCH -> "no_match"
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "no_speech"
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "permission"
                SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE,
                SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
                -> "language_unavailable"
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "busy"
                else -> "other"
            }
            // A partial on hand is delivered as the final result instead of a no-result error.
            if (lastPartial.isNotBlank() && code in setOf("no_match", "no_speech", "other")) {
                // No detected language is read on errors, so lang is left out.
                emitFinal(lastPartial, listOf(lastPartial), null)
            } else {
                emitError(code)
            }
            finish()
        }
    }
}
