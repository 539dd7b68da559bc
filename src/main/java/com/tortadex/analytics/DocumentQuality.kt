/*
 * Builds and shows a per-file quality passport from stored processing data. documentQuality turns
 * one ingestion entry's page count and page results into a status per page, plus counts of
 * recorded, missing, duplicate and out-of-range entries. qualityLabel maps each status to a
 * Russian label. DocumentQualityCard looks up the entry by file name, renders the totals and, when
 * expanded, a page list with source links. The expanded flag lives in the page's qualityExpanded
 * map, keyed by file name.
 */
package com.tortadex.analytics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Totals for one file. total is null when the page count is absent or outside 1..200, and in that
 * case pages is empty.
 */
data class DocumentQuality(val total: Int?, val recorded: Int, val missing: Int, val duplicate: Int, val invalid: Int, val pages: List<QualityPage>)

/** One page of the quality passport: its status, the OCR engine score and the image count, when known. */
data class QualityPage(val number: Int, val status: String, val engineScore: Double?, val images: Int?)

fun documentQuality(document: JSONObject?): DocumentQuality {
    /**
     * A count of 0, an absent count or a count of 250 all give null, which turns off per-page
     * coverage.
     */
    val total = document?.optInt("pages", 0)?.takeIf { it in 1..200 }
    val results = document?.optJSONArray("page_results")?.let { it.objects() }.orEmpty()
    /**
     * Entries without a page number go under key 0, which is never in range.
     */
    val byPage = results.groupBy { it.optInt("page", 0) }
    /**
     * With no known total, every entry counts as out of range. With total 3, entries for pages 0,
     * 2 and 5 give invalid = 2.
     */
    val invalid = results.count { total == null || it.optInt("page", 0) !in 1..total }
    /**
     * Counts the entries beyond the first for each in-range page: three entries for page 2 add 2.
     */
    val duplicate = byPage.filterKeys { total != null && it in 1..total }.values.sumOf { (it.size - 1).coerceAtLeast(0) }
    // Each page from 1 to total gets a status from its single result entry.
    val pages = if (total == null) emptyList() else (1..total).map { number ->
        val entries = byPage[number].orEmpty()
        // Null both for missing pages and for repeated pages, so score and image count come only
        // from a page with exactly one entry.
        val entry = entries.singleOrNull()
        // Checks run in order. Method ocr with quality low gives low; method mixed with quality
        // unreadable gives mixed_unreadable; native with any quality other than text falls through
        // to unknown.
        val quality = when {
            entries.isEmpty() -> "missing"
            entries.size > 1 -> "duplicate"
            entry?.optString("method") == "native" && entry.optString("quality") == "text" -> "native"
            entry?.optString("method") in setOf("ocr", "mixed") &&
                entry?.optString("quality") in setOf("unreadable", "low", "review") ->
                (if (entry!!.optString("method") == "mixed") "mixed_" else "") + entry.getString("quality")
            else -> "unknown"
        }
        // The engine score is kept only for ocr or mixed pages whose confidence is a finite number
        // in 0..100. A negative image count becomes 0.
        QualityPage(
            number,
            quality,
            entry?.takeIf { it.optString("method") in setOf("ocr", "mixed") && it.has("confidence") }?.optDouble("confidence", Double.NaN)?.takeIf { it.isFinite() && it in 0.0..100.0 },
            entry?.takeIf { it.has("image_instances") }?.optInt("image_instances")?.coerceAtLeast(0)
        )
    }
    /**
     * Counts native, plain ocr and mixed_ statuses, which means every page with a known method and
     * quality.
     */
    val recorded = pages.count { it.status !in setOf("missing", "duplicate", "unknown") }
    val missing = pages.count { it.status == "missing" }
    return DocumentQuality(total, recorded, missing, duplicate, invalid, pages)
}

/**
 * Any status not listed, unknown included, gets the generic unknown-method label.
 */
fun qualityLabel(status: String) = when (status) {
    "native" -> "Извлечён текстовый слой · сверить макет и изображения"
    "review" -> "Текст распознан · нужна сверка с оригиналом"
    "low" -> "Низкое качество распознавания · нужна сверка"
    "unreadable" -> "Текст не распознан"
    "mixed_low" -> "Смешанная страница · низкое качество распознавания"
    "missing" -> "Нет результата обработки страницы"
    "duplicate" -> "Противоречивые данные: несколько результатов страницы"
    "mixed_unreadable" -> "Текстовый слой сохранён · распознавание страницы не дало текста"
    "mixed_review" -> "Текстовый слой и распознавание страницы · нужна сверка изображений"
    else -> "Способ или качество обработки неизвестны"
}

@Composable
fun DocumentQualityCard(page: NativePage, name: String, onSource: (JSONObject) -> Unit) {
    // A missing result, a missing ingestion list or no matching name yields null, which
    // documentQuality treats as an unknown page count.
    val result = page.data.optJSONObject("result")?.optJSONArray("ingestion")?.let { it.objects() }?.find { it.optString("name") == name }
    val quality = documentQuality(result)
    val expanded = page.qualityExpanded[name] == true
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Паспорт качества · $name", style = MaterialTheme.typography.titleMedium)
            if (quality.total == null) {
                Text("Число страниц не установлено. Постраничное покрытие неизвестно; для этого формата или прежнего анализа паспорт может отсутствовать.")
            } else {
                Text("Страниц в сохранённых данных: ${quality.total}. Результат известного типа: ${quality.recorded}.")
                // endsWith also matches the mixed_ variants, so mixed_unreadable counts as
                // unreadable and mixed_low counts as low quality.
                val unreadable = quality.pages.count { it.status.endsWith("unreadable") }
                val lowQuality = quality.pages.count { it.status.endsWith("low") }
                val unknown = quality.pages.count { it.status == "unknown" }
                Text("Не распознано: $unreadable · низкое качество: $lowQuality · неизвестный способ/качество: $unknown")
                if (quality.missing > 0) Text("Страниц без результата: ${quality.missing}", color = MaterialTheme.colorScheme.error)
                if (quality.duplicate > 0 || quality.invalid > 0) {
                    Text(
                        "Ошибки метаданных: повторов ${quality.duplicate}, записей вне диапазона ${quality.invalid}",
                        color = MaterialTheme.colorScheme.error
                    )
                }
                // Toggles only this file's entry in qualityExpanded, so other cards keep their own
                // state.
                TextButton(onClick = { page.qualityExpanded[name] = !expanded }) {
                    Text(if (expanded) "Скрыть страницы" else "Показать страницы и качество")
                }
                // The page list scrolls inside a box at most 360 dp tall. Page numbers work as
                // keys because they come from 1..total and are unique.
                if (expanded) LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(quality.pages, key = { it.number }) {
                        Column {
                            Text("Страница ${it.number} · ${qualityLabel(it.status)}")
                            val images = it.images
                            if (images != null) Text(
                                "Объектов изображений по метаданным: $images",
                                style = MaterialTheme.typography.bodySmall
                            )
                            if (it.status.startsWith("mixed_")) Text(
                                "Текстовый слой сохранён отдельно. Выполнена попытка распознавания всей страницы; полноту изображений проверяет специалист.",
                                style = MaterialTheme.typography.bodySmall
                            )
                            // engineScore is null for native, missing and duplicate pages, so
                            // those pages show no score line.
                            if (it.engineScore != null) Text(
                                "Показатель движка: ${it.engineScore} из 100. Это не вероятность правильности.",
                                style = MaterialTheme.typography.bodySmall
                            )
                            // The link carries the file name and page number as its reference.
                            SourceLink(page.data, JSONObject().put("file", name).put("page", it.number), onSource)
                        }
                    }
                }
            }
            // This disclaimer is shown even when the page count is unknown.
            Text(
                "Извлечение текста не подтверждает полноту проверки изображений, таблиц, рукописи и формул. Паспорт описывает сохранённую обработку, а не утверждение эксперта.",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
