/*
 * Shows one cited source of a case: text files as numbered, scrollable lines, and PDFs or images
 * as one page bitmap with paging, a sharpness toggle, zoom, pan and an optional highlighted box.
 * SourceViewer keeps all view state in Compose state and builds a suspend load block that reads
 * the current page, reload and high values, then hands it to ForegroundWork with clear as its stop
 * action. Text is downloaded directly. PDFs without a page count go through renderPdf, which
 * renders from a cached copy of the whole file. Other pages go through renderImage, which fetches
 * a server page image. Both cache under sourcePageFolder and ask refetch for a refresh flag, which
 * is true once per file after each Retry.
 */
package com.tortadex.analytics

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CancellationException

@Composable
fun SourceViewer(source: JSONObject, client: PlatformClient) {
    val context = LocalContext.current
    val name = source.getString("name"); val cid = source.getString("case_id")
    val ext = name.substringAfterLast('.').lowercase()
    val isText = ext in listOf("txt", "md", "csv", "json")
    val isPdf = ext == "pdf"
    // A PDF whose source has no page count (optInt gives 0 when it is missing) is rendered from
    // the whole file, and its page total then comes from renderPdf.
    val lightPdf = isPdf && source.optInt("pages") == 0
    var page by remember { mutableStateOf(source.optInt("page", 1)) }
    // Text counts as one page. Other kinds start at 0 when the count is unknown, which keeps the
    // next button disabled and shows "…" until a render reports the total.
    var pages by remember { mutableStateOf(source.optInt("pages", if (isText) 1 else 0)) }
    var bmp by remember { mutableStateOf<Bitmap?>(null) }
    var high by remember { mutableStateOf(false) }; var body by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }; var loading by remember { mutableStateOf(false) }
    var reload by remember { mutableStateOf(0) }; var zoom by remember { mutableStateOf(1f) }
    var pan by remember { mutableStateOf(Offset.Zero) }; var typedPage by remember { mutableStateOf(page.toString()) }
    // Passed as onStop. It drops the bitmap and text body and ends the loading flag.
    fun clear() { bmp = null; body = ""; loading = false }
    // The keys are only values that change what is fetched or how. Page, reload and high are read
    // from state when the block runs, so they need no key.
    val load = remember<suspend CoroutineScope.() -> Unit>(isText, client, cid, name, lightPdf, context, ext) { {
        // Output, error and zoom are reset before each attempt, so a failed load never leaves the
        // previous page on screen, and the page field is resynced to the page being loaded.
        loading = true; error = ""; bmp = null; body = ""; zoom = 1f; pan = Offset.Zero; typedPage = page.toString()
        // Cancellation is rethrown so it ends the coroutine instead of showing as an error. Any
        // other exception's message becomes the error text, and loading is cleared in every case.
        try {
            if (page < 1) throw IllegalArgumentException("Номер страницы должен быть положительным.")
            if (isText) {
                val data = client.download(listOf("api","cases",cid,"sources",name))
                // Texts over 1,000,000 bytes are refused before decoding, because every line
                // becomes a list item below.
                if (data.size > 1_000_000) throw IllegalArgumentException("Текст слишком большой для просмотра.")
                body = data.toString(Charsets.UTF_8)
            } else {
                if (lightPdf) {
                    val (img, total) = withContext(Dispatchers.IO) {
                        renderPdf(context, client, cid, name, reload, page, high)
                    }
                    // The returned total replaces pages, which enables forward paging for these
                    // PDFs after the first render.
                    bmp = img; pages = total
                } else {
                    if (ext !in listOf("pdf", "jpg", "jpeg", "png", "tif", "tiff")) throw IllegalArgumentException("Предварительный просмотр этого формата пока не поддерживается.")
                    // Server page images need a known count: page 5 of a 3-page source fails here,
                    // and so does any page when pages is 0.
                    if (pages <= 0 || page > pages) throw IllegalArgumentException("Данные страниц отсутствуют. Для прежнего дела может потребоваться повторная проверка.")
                    bmp = withContext(Dispatchers.IO) { renderImage(context,client,cid,name,page,reload,high) }
                }
            }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message ?: "Не удалось открыть источник." } finally { loading = false }
    } }
    ForegroundWork(page, reload, PreviewMemory.reduced, high, onStop = ::clear, block = load)
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PageHeading(name, "", "TORTADEX / ИСТОЧНИК")
        val quote = source.optString("quote")
        // The label names the quoted line only for text sources with a positive line. Otherwise it
        // names the page, which defaults to 1.
        if (quote.isNotBlank()) ZCard(Modifier.fillMaxWidth(), Z.blueLight) { Column(Modifier.padding(start = 17.dp, top = 12.dp, end = 14.dp, bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { Eyebrow("Цитата из результата · " + (if (isText && source.optInt("line") > 0) "строка ${source.optInt("line")}" else "страница ${source.optInt("page", 1)}")); SelectionContainer { Text("«${source.optString("quote")}»", color = Color(0xFFC1CEE0), maxLines = 4, overflow = TextOverflow.Ellipsis) } } }
        if (!isText) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            TextButton(onClick={page--},enabled=!loading&&page>1){Text("←")}; Text("$page / ${if(pages>0) pages else "…"}"); TextButton(onClick={page++},enabled=!loading&&page<pages){Text("→")}; TextButton(onClick={high=!high},enabled=!loading){Text(if(high) "Обычно" else "Чётче")}
        }
        if (!isText) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Only digits are kept, at most five, so toIntOrNull below always fits an Int.
            OutlinedTextField(typedPage, { value -> typedPage = value.filter { it.isDigit() }.take(5) }, Modifier.weight(1f), label = { Text("Страница") }, singleLine = true)
            // Input outside the range sets an error and leaves page unchanged. For example, 12
            // with pages 10 gives "from 1 to 10".
            TextButton(onClick = { typedPage.toIntOrNull()?.takeIf { it in 1..pages }?.let { page = it } ?: run { error = "Укажите страницу от 1 до $pages." } }, enabled = !loading) { Text("Перейти") }
            // The buttons step zoom by 0.5 within 1 to 5, and returning to 1 also recenters the
            // pan.
            TextButton(onClick = { zoom = (zoom + 0.5f).coerceAtMost(5f) }) { Text("+") }; TextButton(onClick = { zoom = (zoom - 0.5f).coerceAtLeast(1f); if (zoom == 1f) pan = Offset.Zero }) { Text("-") }
        }
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Retry bumps reload, which the load block passes to the renderers, where refetch turns it
        // into a one-time refresh.
        if (error.isNotBlank()) { Text(error, color = MaterialTheme.colorScheme.error); TextButton(onClick={reload++}){Text("Повторить")} }
        bmp?.let { value ->
            Box(Modifier.weight(1f).fillMaxWidth().clipToBounds().pointerInput(page) {
                detectTransformGestures { _, gesturePan, gestureZoom, _ ->
                    zoom = (zoom * gestureZoom).coerceIn(1f, 5f)
                    // Pan accumulates only while zoomed in. At zoom 1 it snaps back to zero, so an
                    // unscaled page cannot be dragged away.
                    pan = if (zoom > 1f) pan + gesturePan else Offset.Zero
                }
            }) {
                // The graphics layer is added only while zoomed or panned. The bbox is drawn only
                // on the page the source cites and is clamped inside it: x 0.8 with width 0.5
                // gives a width of 0.2. It is filled translucently and outlined at 3 dp.
                Box(Modifier.fillMaxWidth().aspectRatio(value.width/value.height.toFloat()).then(if (zoom == 1f && pan == Offset.Zero) Modifier else Modifier.graphicsLayer(scaleX=zoom,scaleY=zoom,translationX=pan.x,translationY=pan.y))) {
                    // bbox coordinates are fractions of the page size
                    Image(value.asImageBitmap(), "Страница $page источника $name", Modifier.fillMaxSize()); source.optJSONObject("bbox")?.let { rect -> if (page == source.optInt("page", 1)) Canvas(Modifier.fillMaxSize()) { val x=rect.optDouble("x",0.0).toFloat().coerceIn(0f,1f); val y=rect.optDouble("y",0.0).toFloat().coerceIn(0f,1f); val width=rect.optDouble("width",0.0).toFloat().coerceIn(0f,1f-x); val height=rect.optDouble("height",0.0).toFloat().coerceIn(0f,1f-y); drawRect(Color(0x55D6B775),Offset(size.width*x,size.height*y),Size(size.width*width,size.height*height)); drawRect(Color(0xFFD6B775),Offset(size.width*x,size.height*y),Size(size.width*width,size.height*height),style=Stroke(3.dp.toPx())) } }
                }
            }
        }
        // target is the quoted line as a 0-based index clamped into the text, so a missing line
        // gives 0. The list state starts scrolled there only when it is first remembered.
        if (body.isNotEmpty()) { val lines = remember(body) { body.lines() }; val target = (source.optInt("line", 1) - 1).coerceIn(0, lines.lastIndex.coerceAtLeast(0)); val state = rememberLazyListState(target); ZCard(Modifier.weight(1f).fillMaxWidth()) { LazyColumn(Modifier.fillMaxSize(), state = state, contentPadding = PaddingValues(vertical = 8.dp)) { itemsIndexed(lines) { index, _ -> SourceLine(lines, target, source, index) } } } }
    }
}

/** One numbered line of a text source; the quoted line is marked. */
@Composable
fun SourceLine(lines: List<String>, target: Int, source: JSONObject, index: Int) {
    // The target row is highlighted only when the source names a positive line, so the clamped
    // fallback row 0 stays unmarked.
    val marked = index == target && source.optInt("line") > 0
    Row(
        Modifier.fillMaxWidth().background(if (marked) Color(0x55D6B775) else Color.Transparent).padding(horizontal = 12.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("${index + 1}", color = Z.muted2, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        Text(lines[index], fontSize = 13.sp, fontFamily = FontFamily.Monospace)
    }
}

// The reload count last honoured per cached file: a retry ("Повторить") downloads the file once
// more, later pages reuse that copy.
private val reloaded = HashMap<String, Int>()

/**
 * Returns true when a path is seen with a reload higher than the last one stored, and records the
 * new value. A path never seen counts as 0, so before any retry the result is false. The map is
 * synchronized because the renderers call this on IO threads.
 */
private fun refetch(file: File, reload: Int) = synchronized(reloaded) { (reloaded.put(file.path, reload) ?: 0) < reload }

/** Downloads the whole PDF once and renders one page of it here; returns the page and the page count. */
internal suspend fun renderPdf(context: Context, client: PlatformClient, cid: String, name: String, reload: Int, page: Int, high: Boolean): Pair<Bitmap, Int> {
    // The cache name is built from client identity, case and source name only, so all pages of one
    // PDF share one file.
    val file = File(sourcePageFolder(context), cacheId("${client.identity}|$cid|$name") + ".pdf")
    // refetch supplies the refresh flag, which is true once for this file after each retry.
    cachedSource(client, listOf("api", "cases", cid, "sources", name), file, refetch(file, reload))
    return renderPreviewPage(file, page, high)
}

/** Downloads the server's image of one page and decodes it no larger than the preview needs. */
internal suspend fun renderImage(context: Context, client: PlatformClient, cid: String, name: String, page: Int, reload: Int, high: Boolean): Bitmap {
    // The page number is part of the cache name, so each page image is cached and refreshed
    // separately.
    val file = File(sourcePageFolder(context), cacheId("${client.identity}|$cid|$name|$page") + ".page")
    cachedSource(client, listOf("api", "cases", cid, "sources", name, "pages", page.toString()), file, refetch(file, reload))
    // A bounds-only decode reads the dimensions without allocating pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    // Halved while the image stays at least as large as the preview edge.
    var sample = 1
    // The sample doubles while the next halving still reaches the edge. With a 4000 px side and an
    // edge of 1000, 2000 and 1000 both pass and 500 fails, so sample is 4. If the bounds can't be
    // read, the sizes are -1 and sample stays 1.
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= PreviewMemory.edge(high)) sample *= 2
    // A null decode is turned into an exception, whose message the viewer shows as its error.
    val bitmap = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
        ?: error("Не удалось показать страницу")
    return displayBitmap(bitmap)
}
