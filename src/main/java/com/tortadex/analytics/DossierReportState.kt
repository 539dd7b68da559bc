/*
 * Keeps the state of a dossier report viewer as Compose MutableState values, with lookup tables
 * and text helpers for rendering the report. Small get/set wrappers read and write each state
 * holder. load opens the cached PDF for a record on the IO dispatcher and then copies the record's
 * fields into those holders. onSaveResult hands a chosen destination Uri and the loaded PDF file
 * to saveReport in a coroutine.
 */
package com.tortadex.analytics

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

data class SheetInfo(val number: Int, val score: Int? = null, val sheet: String = "")

data class AliasInfo(val alias: String, val vendor: String, val score: Int? = null)

private const val EMPTY_IPC_DOMAINS_MESSAGE = "В мультисканере нет IPC-протоколов для домена. Проверьте IP-адреса в блоке IOC и результаты DNS-резолвера."

/**
 * The letters T, B, N and R are all keys of SECTION_NAMES, so a source's letter can be used to
 * look up its section title.
 */
private val LEGACY_SOURCES = listOf(
    ReportSource(1, 'T', "THREAT", "VirusTotal v3"),
    ReportSource(2, 'B', "BEHAVIOR", "Песочница VT"),
    ReportSource(3, 'N', "NETWORK", "Gemini + DuckDuckGo"),
    ReportSource(4, 'R', "REPUTATION", "VT v3 + BGPView")
)

/**
 * Section titles are keyed by a single letter, so a lookup with any other letter returns null.
 */
private val SECTION_NAMES = mapOf('S' to "PRIORITY SIGNALS", 'T' to "THREAT INTELLIGENCE", 'B' to "DYNAMIC BEHAVIOR", 'R' to "REPUTATION & OWNERSHIP", 'N' to "PASSIVE INTEL", 'X' to "INFRASTRUCTURE SUMMARY", 'W' to "RECOMMENDED ACTIONS")

/**
 * Matches the whole string: one to three digits, a dot, whitespace, then the rest. For example,
 * "3. Network" gives group 1 "3" and group 2 "Network".
 */
private val HEADING_RE = Regex("^(\\d{1,3})\\.\\s+(.+)$")

/**
 * Strips the number only when it equals expected. "2. Foo" with expected 2 gives "Foo", but with
 * expected 3 it comes back unchanged. Text that does not match is also returned as is. At most
 * three digits are captured, so toInt cannot overflow.
 */
private fun String.stripHeadingNumber(expected: Int): String {
    val match = HEADING_RE.matchEntire(this)
    return if (match != null && match.groupValues[1].toInt() == expected) match.groupValues[2] else this
}

/**
 * Keys are uppercase because tone uppercases its receiver before the lookup.
 */
private val RISK_COLORS = mapOf("LOW" to 6601526350L, "MEDIUM" to 6259484306L, "HIGH" to 5509001252L, "UNKNOWN" to 4967983746L)

/**
 * The lookup ignores case, so "high" finds the "HIGH" entry. An unknown level falls back to the
 * default constant. OR-ing with 0xFF000000 sets bits 24 to 31, which is full alpha in a packed
 * ARGB color.
 */
private fun String.tone(): Long = (RISK_COLORS[uppercase()] ?: 5397281094L) or 0xFF000000L

private data class ReportSource(val number: Int, val letter: Char, val group: String, val name: String)

/**
 * Each get/set helper below reads or writes .value of the holder it is given. A write notifies
 * Compose readers of that state, which then recompose.
 */
private fun setReceived(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getVersion(state: MutableState<Int>): Int {
    return state.value
}

private fun setVersion(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun getLegacy(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLegacy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getDossier(state: MutableState<JSONObject>): JSONObject {
    return state.value
}

private fun setDossier(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}

private fun getFile(state: MutableState<File?>): File? {
    return state.value
}

private fun setFile(state: MutableState<File?>, file: File) {
    state.value = file
}

private fun getReceived(state: MutableState<String>): String {
    return state.value
}

fun getWithSheet(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setWithSheet(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getViewedWithSheet(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setViewedWithSheet(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getReportPages(state: MutableState<Int>): Int {
    return state.value
}

private fun setReportPages(state: MutableState<Int>, value: Int) {
    state.value = value
}

fun getHighQuality(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setHighQuality(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getRetry(state: MutableState<Int>): Int {
    return state.value
}

private fun setRetry(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun getBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getError(state: MutableState<String>): String {
    return state.value
}

fun setError(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getMessage(state: MutableState<String>): String {
    return state.value
}

fun setMessage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getApproval(state: MutableState<JSONObject>): JSONObject {
    return state.value
}

private fun setApproval(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}

private fun getZoom(state: MutableState<Float>): Float {
    return state.value
}

private fun setZoom(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun getPan(state: MutableState<Offset>): Offset {
    return state.value
}

private fun setPan(state: MutableState<Offset>, offset: Offset) {
    state.value = offset
}

fun getNumber(state: MutableState<Int>): Int {
    return state.value
}

private fun setNumber(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun getCount(state: MutableState<Int>): Int {
    return state.value
}

private fun setCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun getImage(state: MutableState<Bitmap>): Bitmap {
    return state.value
}

private fun setImage(state: MutableState<Bitmap>, bitmap: Bitmap) {
    state.value = bitmap
}

fun getSources(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSources(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The PDF is opened before any state is written. If the cache has no file, error throws an
 * IllegalStateException, so none of these holders is changed.
 */
private suspend fun load(context: Context, client: PlatformClient, file: MutableState<File?>, viewedWithSheet: MutableState<Boolean>, reportPages: MutableState<Int>, received: MutableState<String>, version: MutableState<Int>, legacy: MutableState<Boolean>, dossier: MutableState<JSONObject>, number: MutableState<Int>, record: JSONObject, keepPage: Boolean = false) {
    val local = withContext(Dispatchers.IO) {
        // PdfCache works with files, so it runs on Dispatchers.IO. The assignments that follow run
        // after withContext returns, back on the caller's dispatcher.
        PdfCache(context).open(client.identity, record) ?: error("Сохранённый PDF отсутствует. Подключитесь к серверу для повторной загрузки.")
    }
    setFile(file, local)
    setViewedWithSheet(viewedWithSheet, record.optBoolean("with_sheet"))
    // Missing optional keys fall back to defaults: with_sheet becomes false, and report_pages and
    // version become 0.
    setReportPages(reportPages, record.optInt("report_pages", 0))
    // received and dossier are required, because getString and getJSONObject throw JSONException
    // when the key is absent.
    setReceived(received, record.getString("received"))
    setVersion(version, record.optInt("version", 0))
    // optString returns an empty string for a missing origin, so legacy is true only when origin
    // is exactly "legacy".
    setLegacy(legacy, record.optString("origin") == "legacy")
    setDossier(dossier, record.getJSONObject("dossier"))
    // With keepPage true the current page number stays as it is. Otherwise the viewer goes back to
    // page 1.
    if (!keepPage) setNumber(number, 1)
}

/**
 * Returns without doing anything when uri is null or no PDF has been loaded. Otherwise it launches
 * saveReport and returns at once. The file is read before the launch, so a later change to the
 * file state does not affect this save.
 */
private fun onSaveResult(scope: CoroutineScope, file: MutableState<File?>, busy: MutableState<Boolean>, context: Context, message: MutableState<String>, error: MutableState<String>, uri: Uri?) {
    val pdf = getFile(file)
    if (uri == null || pdf == null) return
    scope.launch {
        saveReport(busy, context, uri, pdf, message, error)
    }
}
