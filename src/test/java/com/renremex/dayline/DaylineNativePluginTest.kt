/*
 * Runs short scripts through Host and checks the exact lines it prints, one test per plugin
 * behaviour: voice status, download, microphone permission, session events, stop, cancel,
 * lifecycle, language tags, time limits, result clean-up, error codes and level throttling. run
 * builds a fresh Host, so each test starts with a new activity, plugin and permission state. Its
 * default sleep does nothing, so wait lines move only the looper clock unless a test passes
 * Thread::sleep. status and device rebuild answers in the exact text and key order Host prints.
 */
package com.renremex.dayline

import android.os.Bundle
import android.speech.SpeechRecognizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecognizerShadow::class])
class DaylineNativePluginTest {
    private fun run(vararg script: String, sleep: (Long) -> Unit = {}): List<String> {
        val out = mutableListOf<String>()
        val host = Host(out::add, sleep)
        script.forEach(host::line)
        return out
    }

    /**
     * Arguments are raw JSON fragments set between the brackets: installed "\"en-US\"" gives
     * "installed":["en-US"].
     */
    private fun status(
        installed: String = "",
        downloadable: String = "",
        pending: String = "",
        switch: Boolean = false,
        mic: String = "prompt",
        supported: Boolean = true,
    ) = "voiceStatus resolve {\"supported\":$supported,\"installed\":[$installed],\"downloadable\":[$downloadable]," +
            "\"pending\":[$pending],\"languageSwitch\":$switch,\"micPermission\":\"$mic\"}"

    /**
     * switch is fixed to null; the test that needs the switch extra cuts it out of the line
     * instead.
     */
    private fun device(lang: String?, stopped: Boolean?, destroyed: Boolean?, screenOn: Boolean = false, download: String? = null) =
        "device screenOn=$screenOn lang=$lang switch=null stopped=$stopped destroyed=$destroyed download=$download"

    private val granted = "requestMic resolve {\"granted\":true}"
    private val started = "start resolve {}"
    private val end = "event end {}"
    private val start = "start {\"primary\":\"en-US\"}"

    @Test
    fun voiceStatusReportsTheSupportAnswer() {
        // voiceStatus prints nothing until the support line answers it; downloadable is supported
        // minus installed: [bn-BD, en-US] minus [en-US] gives [bn-BD].
        assertEquals(
            listOf(status("\"en-US\"", "\"bn-BD\"")),
            run("voiceStatus", "support {\"installed\":[\"en-US\"],\"pending\":[],\"supported\":[\"bn-BD\",\"en-US\"]}"),
        )
    }

    @Test
    fun downloadStartsAModelDownloadAndDestroysItsRecognizerLater() {
        // The download recognizer is still alive at 9999 ms and destroyed by 10000 ms; the
        // language comes from the download intent that Host notes.
        assertEquals(
            listOf(
                "download resolve {\"started\":true}",
                device(lang = null, stopped = false, destroyed = false, download = "bn-BD"),
                device(lang = null, stopped = false, destroyed = true, download = "bn-BD"),
            ),
            run("download {\"lang\":\"bn-BD\"}", "wait 9999", "device", "wait 1", "device"),
        )
    }

    @Test
    fun requestMicAnswersWithThePermission() {
        // The first request stays open until deny answers it, the second until grant; the third
        // resolves at once, as the permission is already granted.
        assertEquals(
            listOf("requestMic resolve {\"granted\":false}", granted, granted),
            run("requestMic", "deny", "requestMic", "grant", "requestMic"),
        )
    }

    @Test
    fun aSessionGivesPartialLevelFinalAndEnd() {
        // The primary becomes the recognizer's language extra; the final event carries every match
        // as alternatives plus the detected lang, and end follows.
        assertEquals(
            listOf(
                started,
                device(lang = "bn-BD", stopped = false, destroyed = false),
                "event partial {\"text\":\"ami\"}",
                "event level {\"rms\":3.5}",
                "event final {\"text\":\"ami jabo\",\"alternatives\":[\"ami jabo\",\"ami jai\"],\"lang\":\"bn-BD\"}",
                end,
            ),
            run(
                "grant", "start {\"primary\":\"bn-BD\"}", "device", "partial ami", "rms 3.5",
                "results {\"matches\":[\"ami jabo\",\"ami jai\"],\"lang\":\"bn-BD\"}",
            ),
        )
    }

    @Test
    fun stopStopsListeningAndTheResultsStillEndTheSession() {
        // stop only calls stopListening and leaves the recognizer alive, so later results still
        // give final and end.
        assertEquals(
            listOf(
                started, "stop resolve {}", device(lang = "en-US", stopped = true, destroyed = false),
                "event final {\"text\":\"hi\",\"alternatives\":[\"hi\"]}", end,
            ),
            run("grant", start, "stop", "device", "results {\"matches\":[\"hi\"]}"),
        )
    }

    @Test
    fun cancelEndsTheSessionAndIgnoresLaterCallbacks() {
        // cancel destroys the recognizer at once, and none of the later lines prints anything, not
        // even end.
        assertEquals(
            listOf(started, "cancel resolve {}", device(lang = "en-US", stopped = false, destroyed = true)),
            run(
                "grant", start, "cancel", "partial hi", "rms 2", "results {\"matches\":[\"hi\"]}",
                "error 7", "device",
            ),
        )
    }

    @Test
    fun keepAwakeSetsAndClearsKeepScreenOn() {
        // With no recognizer made, lang, stopped and destroyed all print null.
        assertEquals(
            listOf(
                "keepAwake resolve {}", device(screenOn = true, lang = null, stopped = null, destroyed = null),
                "keepAwake resolve {}", device(screenOn = false, lang = null, stopped = null, destroyed = null),
            ),
            run("keepAwake {\"on\":true}", "device", "keepAwake {\"on\":false}", "device"),
        )
    }

    @Test
    fun pauseStopsListeningAndDestroyEndsTheSession() {
        assertEquals(
            listOf(
                started,
                device(lang = "en-US", stopped = true, destroyed = false),
                device(lang = "en-US", stopped = true, destroyed = true),
            ),
            run("grant", start, "pause", "device", "destroy", "device"),
        )
    }

    @Test
    fun voiceStatusFoldsTagsAndReportsEachInOneSet() {
        // Tags fold by language part, ignoring case: EN-gb and en-AU become en-US, bn-IN, bn and
        // BN-bd become bn-BD, and fr-FR and de drop out. Each tag lands in one set only: installed
        // bn-BD is not also pending, and pending bn-BD is not also downloadable. languageSwitch is
        // true only in the first answer, where both tags are installed.
        assertEquals(
            listOf(status("\"en-US\",\"bn-BD\"", switch = true), status("\"en-US\"", pending = "\"bn-BD\"")),
            run(
                "voiceStatus", "support {\"installed\":[\"EN-gb\",\"bn-IN\"],\"pending\":[\"bn\"],\"supported\":[\"en\",\"fr-FR\"]}",
                "voiceStatus", "support {\"installed\":[\"en-AU\"],\"pending\":[\"BN-bd\"],\"supported\":[\"bn-BD\",\"de\"]}",
            ),
        )
    }

    @Test
    fun voiceStatusWithoutASupportAnswerOrOnDeviceRecognition() {
        // The first voiceStatus is answered by support-error 3 with empty lists and supported
        // still true; with on-device recognition off the third answers at once with supported
        // false; at 3999 + 1 = 4000 ms the waiting second gives the empty answer. micPermission
        // reads denied after a refused request and granted after grant, though no request is open
        // then.
        assertEquals(
            listOf(
                status(), status(supported = false), status(), "requestMic resolve {\"granted\":false}",
                status(mic = "denied", supported = false), status(mic = "granted", supported = false),
            ),
            run(
                "voiceStatus", "support-error 3", "voiceStatus", "wait 3999", "ondevice off", "voiceStatus", "wait 1",
                "requestMic", "deny", "voiceStatus", "grant", "voiceStatus",
            ),
        )
    }

    @Test
    fun unknownLanguagesAreRejectedAndDownloadNeedsOnDeviceRecognition() {
        // Only en-US and bn-BD are known: fr-FR and even en-GB are rejected rather than folded.
        // With on-device recognition off, download resolves with started false instead.
        assertEquals(
            listOf("download reject Unknown language", "start reject Unknown language", "download resolve {\"started\":false}"),
            run("download {\"lang\":\"fr-FR\"}", "start {\"primary\":\"en-GB\"}", "ondevice off", "download {\"lang\":\"en-US\"}"),
        )
    }

    @Test
    fun startWithoutMicrophoneOrOnDeviceRecognitionGivesAnError() {
        // Each start still resolves; its failure comes as an error event printed before the
        // resolve and with no end event: first a missing microphone permission, then on-device
        // recognition being off.
        assertEquals(
            listOf("event error {\"code\":\"permission\"}", started, "event error {\"code\":\"language_unavailable\"}", started),
            run(start, "grant", "ondevice off", start),
        )
    }

    @Test
    fun alsoKeepsOtherKnownTagsAndGivesTheSwitchExtras() {
        // Only the switch part of each device line is kept: fr-FR is dropped from also, one
        // non-string item drops the whole list, and an also naming only the primary gives no
        // extra.
        assertEquals(
            listOf("[bn-BD, en-US]", "null", "null"),
            run(
                "grant", "start {\"primary\":\"bn-BD\",\"also\":[\"bn-BD\",\"en-US\",\"fr-FR\"]}", "device",
                "start {\"primary\":\"bn-BD\",\"also\":[1,\"en-US\"]}", "device", "start {\"primary\":\"bn-BD\",\"also\":[\"bn-BD\"]}", "device",
            ).filter { it.startsWith("device") }.map { it.substringAfter("switch=").substringBefore(" stopped") },
        )
    }

    @Test
    fun listeningStopsAtMaxMsAndANewStartDropsTheEarlierLimit() {
        // The limit runs from the latest start: a start without maxMs gives 30000 ms and drops the
        // earlier 60000; maxMs 500 stops at 1000 ms and 90000 at 60000.
        val stops = run(
            "grant", "start {\"primary\":\"en-US\",\"maxMs\":60000}", start, "wait 29999", "device", "wait 1", "device",
            "start {\"primary\":\"en-US\",\"maxMs\":500}", "wait 999", "device", "wait 1", "device",
            "start {\"primary\":\"en-US\",\"maxMs\":90000}", "wait 59999", "device", "wait 1", "device",
        ).filter { it.startsWith("device") }.map { "stopped=true" in it }
        assertEquals(listOf(false, true, false, true, false, true), stops)
    }

    @Test
    fun resultsDropBlankMatchesAndFallBackToTheLastPartial() {
        // [" ","hi"] gives text hi with alternatives [hi]; with no match left the last partial
        // becomes the final, and with no partial either the session ends with no_match and end.
        assertEquals(
            listOf(
                started, "event final {\"text\":\"hi\",\"alternatives\":[\"hi\"]}", end,
                started, "event partial {\"text\":\"so far\"}", "event final {\"text\":\"so far\",\"alternatives\":[\"so far\"]}", end,
                started, "event error {\"code\":\"no_match\"}", end,
            ),
            run(
                "grant", start, "results {\"matches\":[\" \",\"hi\"]}", start, "partial so far", "results {\"matches\":[]}",
                start, "results {\"matches\":[\"\"]}",
            ),
        )
    }

    @Test
    fun recognizerErrorsMapToCodesAndAPartialReplacesNoResult() {
        // Each error follows a fresh start; with a partial heard, errors 7, 6 and 5 give the
        // partial as the final, while 8 still reports busy.
        val errors = listOf(7, 6, 9, 12, 13, 8, 5).flatMap { listOf(start, "error $it") } +
            listOf(7, 6, 5, 8).flatMap { listOf(start, "partial hi", "error $it") }
        // In the order 7, 6, 9, 12, 13, 8, 5, so both 12 and 13 map to language_unavailable.
        val codes = listOf("no_match", "no_speech", "permission", "language_unavailable", "language_unavailable", "busy", "other")
        assertEquals(
            codes.map { "event error {\"code\":\"$it\"}" } +
                List(3) { "event final {\"text\":\"hi\",\"alternatives\":[\"hi\"]}" } + "event error {\"code\":\"busy\"}",
            run("grant", *errors.toTypedArray()).filter { it.startsWith("event error") || it.startsWith("event final") },
        )
    }

    @Test
    fun levelEventsAreThrottled() {
        // Sleeps for real because the throttle follows the wall clock: rms 2, right after rms 1,
        // is dropped, while rms 3, 70 ms later, gets through.
        assertEquals(
            listOf("event level {\"rms\":1}", "event level {\"rms\":3}"),
            run("grant", start, "rms 1", "rms 2", "wait 70", "rms 3", sleep = Thread::sleep).filter { it.startsWith("event level") },
        )
    }

    @Test
    fun aNewStartEndsTheEarlierSessionAndIgnoresItsCallbacks() {
        val out = mutableListOf<String>()
        // The trailing lambda is sleep, doing nothing.
        val host = Host(out::add) {}
        listOf("grant", start, "partial old").forEach(host::line)
        // Taken before the second start, which makes a new latest recognizer.
        val first = Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        host.line("start {\"primary\":\"bn-BD\"}")
        first.triggerOnResults(Bundle())
        first.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        // Goes to the new recognizer: no_match, since the old partial is not carried over; the
        // first session never printed end.
        host.line("results {\"matches\":[]}")
        assertTrue(first.isDestroyed)
        assertEquals(listOf(started, "event partial {\"text\":\"old\"}", started, "event error {\"code\":\"no_match\"}", end), out)
    }
}
