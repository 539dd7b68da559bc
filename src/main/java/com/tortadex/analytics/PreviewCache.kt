/*
 * Supports a cached document viewer by hashing files and strings to SHA-256 hex, showing the cache
 * size with a button that clears it, and downloading pages into a local file. MemorySettings reads
 * the size once off the main thread and runs the clear in a coroutine, turning the button off
 * while that runs. cachedSource downloads only when forced or when the target is missing or empty.
 */
package com.tortadex.analytics

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import java.io.File
import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads the stream in 64 KiB chunks, so a file of any size never sits in memory whole.
 */
fun fileHash(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { source ->
        val buffer = ByteArray(65_536)
        while (true) {
            val read = source.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    // "%02x" gives each byte two lowercase hex digits, e.g. 0x0a becomes "0a" and -1 becomes "ff",
    // so the result is always 64 characters.
    return digest.digest().joinToString("") { "%02x".format(it) }
}

/**
 * Kotlin's toByteArray encodes the string as UTF-8, so equal strings always give the same id.
 */
fun cacheId(value: String): String =
    MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

@Composable
fun MemorySettings() {
    val context: Context = LocalContext.current
    var size by remember { mutableStateOf(0L) }
    var message by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The Unit key runs this load once, when the screen enters composition.
    LaunchedEffect(Unit) { size = withContext(Dispatchers.IO) { PdfCache(context).stats() } }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Память и кэш", style = MaterialTheme.typography.titleLarge)
        // Converts bytes to mebibytes with one decimal, e.g. 1,572,864 bytes shows as "1.5".
        val megabytes = "%.1f".format(size / 1_048_576.0)
        Text("Кэш просмотра PDF и страниц: $megabytes МБ")
        Text("Страницы загружаются по одной. Высокую чёткость можно включить в просмотрщике при необходимости.")
        Text("После очистки отчёты и страницы будут загружены с сервера. Черновики, фотографии, документы и решения сохраняются.")
        Button(
            onClick = {
                busy = true
                scope.launch {
                    // The finally turns the button back on even if clear throws, but size and
                    // message change only after a successful clear.
                    try {
                        withContext(Dispatchers.IO) { PdfCache(context).clear() }
                        size = 0L
                        message = "Кэш просмотра очищен."
                    } finally {
                        busy = false
                    }
                }
            },
            enabled = !busy,
        ) { Text("Очистить кэш просмотра") }
        if (message.isNotBlank()) Text(message)
    }
}

suspend fun cachedSource(
    client: PlatformClient,
    parts: List<String>,
    file: File,
    force: Boolean = false,
): File {
    // An empty file counts as missing, so a zero-length result is fetched again.
    if (!force && file.isFile && file.length() > 0) return file
    // The temp file is created next to the target, so the download becomes visible under the final
    // name only through the rename.
    val temporary = File.createTempFile("source-", ".tmp", file.parentFile)
    try {
        client.downloadTo(parts, temporary)
        if (!temporary.renameTo(file)) error("Не удалось сохранить страницу")
    } finally {
        // After a successful rename this temp path no longer exists, so the delete only removes a
        // partial download left by a failure.
        temporary.delete()
    }
    return file
}

fun displayBitmap(bitmap: Bitmap): Bitmap =
    bitmap
