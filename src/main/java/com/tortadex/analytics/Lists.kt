/*
 * Jetpack Compose pieces for the list screens: a search field, a module card, a generic clickable
 * list row and two case views that read values from org.json objects. CaseRow reads a case's
 * module, freshness, demo flag and creation time, picks an icon, caption and badge, and passes
 * them to ListRow. CaseStats reads the case's result object and shows three counts. A busy flag,
 * where passed, turns off every click on the card or row. The maps at the top give display text by
 * module id or section key.
 */
package com.tortadex.analytics

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** Названия направлений по `id` модуля. */
val moduleNames = mapOf(
    "evidence" to "Доказательная база",
    "claims" to "Строительный контроль",
    "expertos" to "Экспертный кабинет",
    "borderops" to "Проверка перевозок",
    "marginleak" to "Контроль потерь",
    "plantmemory" to "Память производства",
    "sentinel" to "Мониторинг контрагентов",
    "economics" to "Экономика проекта",
    "credit" to "Кредитное досье МСБ",
)

/**
 * Section headers by section key; "catalog" has no entry in sectionSubtitles, so a subtitle lookup
 * for it returns null.
 */
val sectionTitles = mapOf(
    "catalog" to "Направления",
    "cases" to "Мои дела",
    "context" to "Компании и проекты",
    "jobs" to "Обработка документов",
)

val sectionSubtitles = mapOf(
    "cases" to "Документы, проверки и решения по всем направлениям.",
    "context" to "Свяжите дела разных направлений в общее досье компании и проекта.",
    "jobs" to "Задачи сохраняются на сервере и продолжаются после перезапуска сервера.",
)

/**
 * Private to this file: the search field border and the colour of the module number on each card.
 */
private val searchFieldBorder = Color(0xFF263D5C)
private val moduleNumberColor = Color(0xFF829AB8)

/** Строка поиска: скруглённое поле с лупой и подсказкой, пока поле пустое. */
@Composable
fun SearchField(value: String, onChange: (String) -> Unit, placeholder: String) {
    // One shape is used for both the background and the border, so their rounded corners line up.
    val shape = RoundedCornerShape(9.dp)
    BasicTextField(
        value = value,
        onValueChange = onChange,
        singleLine = true,
        textStyle = TextStyle(color = Z.text, fontSize = 15.sp),
        cursorBrush = SolidColor(Z.blueLight),
        modifier = Modifier
            .fillMaxWidth()
            .background(Z.panelDeep, shape)
            .border(1.dp, searchFieldBorder, shape),
        decorationBox = { inner ->
            Row(
                Modifier.padding(horizontal = 12.dp, vertical = 13.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ZIcon("search", Z.muted2, 18.dp)
                // The weight gives the text area all the width left after the icon.
                Box(Modifier.weight(1f)) {
                    // The placeholder is drawn before inner() in the same Box, so the input sits
                    // on top of it; it disappears as soon as the first character is typed.
                    if (value.isEmpty()) Text(placeholder, color = Z.muted2, fontSize = 15.sp)
                    inner()
                }
            }
        },
    )
}

/**
 * Карточка направления: иконка с номером и тегом, название, описание, строка входных
 * данных и кнопки — открыть направление и, если разрешено, запустить пример.
 */
@Composable
fun ModuleCard(
    row: JSONObject,
    number: Int,
    busy: Boolean,
    canCreate: Boolean,
    onOpen: () -> Unit,
    onDemo: () -> Unit,
) {
    ZCard(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // If moduleIcon has no entry for the row's id, including a missing id read as an
                // empty string, the "file" icon is used.
                IconTile(moduleIcon[row.optString("id")] ?: "file")
                // Pads the number to two digits: 3 shows as "03", 12 as "12", and 123 stays "123".
                Text(
                    text = number.toString().padStart(2, '0'),
                    color = moduleNumberColor,
                    fontSize = 11.sp,
                )
                // The spacer takes up the free width, which pushes the tag to the right edge.
                Spacer(Modifier.weight(1f))
                Text(
                    text = row.optString("tag").uppercase(),
                    color = Z.tag,
                    fontSize = 10.sp,
                    letterSpacing = 0.7.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
            }
            // optString returns an empty string for a missing key, so an absent field shows as
            // empty text instead of throwing.
            Text(
                row.optString("name"),
                style = MaterialTheme.typography.headlineSmall.copy(fontSize = 21.sp, lineHeight = 26.sp),
            )
            Text(
                row.optString("description"),
                color = Z.text,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
            HorizontalDivider(color = Z.line)
            Text(
                row.optString("input"),
                color = Z.muted,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // While busy, both buttons are disabled; the open button fills the width the demo
                // button leaves.
                Button(
                    onClick = onOpen,
                    enabled = !busy,
                    modifier = Modifier.weight(1f),
                ) {
                    Text("Открыть")
                }
                // Without canCreate there is no demo button, and the open button takes the whole
                // row.
                if (canCreate) {
                    OutlinedButton(onClick = onDemo, enabled = !busy) {
                        Text("Пример")
                    }
                }
            }
        }
    }
}

/** Строка списка: иконка, заголовок, подпись и бейдж. */
@Composable
fun ListRow(
    icon: String,
    title: String,
    meta: String,
    badge: String?,
    busy: Boolean,
    onOpen: () -> Unit,
) {
    // The whole card is the tap target, and clicks are ignored while busy.
    ZCard(Modifier.fillMaxWidth().clickable(enabled = !busy, onClick = onOpen)) {
        Row(
            Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconTile(icon, 40.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                // A blank caption is skipped, so no empty line is left under the title.
                if (meta.isNotBlank()) {
                    Text(meta, color = Z.muted2, fontSize = 12.sp, lineHeight = 16.sp)
                }
                if (badge != null) Badge(badge)
            }
            ZIcon("arrow", Z.secondaryText, 18.dp)
        }
    }
}

/** Строка списка дел: направление и дата; бейдж — повторная проверка, демо или свои материалы. */
@Composable
fun CaseRow(row: JSONObject, busy: Boolean, onOpen: () -> Unit) {
    val module = row.optString("module")
    val fresh = row.optJSONObject("freshness")
    val stale = fresh != null && fresh.optBoolean("requires_recheck")
    // The caption is the module name and the formatted creation time, joined by " · " with blank
    // parts left out; for an unknown module only the time is shown.
    ListRow(
        moduleIcon[module] ?: "file",
        displayTitle(row),
        listOf(moduleNames[module].orEmpty(), reviewTime(row.optString("created"))).filter { it.isNotBlank() }.joinToString(" · "),
        when {
            // The when branches are checked in order, so a case that needs a recheck shows that
            // badge even when it is a demo.
            stale -> "Нужна повторная проверка"
            // org.json optBoolean is true only for a boolean true or the string "true"; the optInt
            // check also accepts a numeric 1.
            row.optBoolean("demo") || row.optInt("demo") == 1 -> "Демо"
            else -> "Ваши материалы"
        },
        busy,
        onOpen,
    )
}

/** Показатели дела: источники, извлечённые факты и замечания, ждущие проверки. */
@Composable
fun CaseStats(case: JSONObject) {
    // A missing result becomes an empty object, so all three counts show 0.
    val result = case.optJSONObject("result") ?: JSONObject()
    // замечание без отметки review или с отметкой open ещё ждёт проверки
    val findings = result.optJSONArray("findings")
    // A missing findings array gives an empty range. Any entry that is not an object gives a null
    // review and is counted too. For example, reviews "open", "accepted" and an entry with no
    // review field give 2.
    val waiting = (0 until (findings?.length() ?: 0)).count { i ->
        val review = findings?.optJSONObject(i)?.optString("review", "open")
        review.isNullOrBlank() || review == "open"
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The counts are plain array lengths, with 0 for a missing array; equal weights give the
        // three tiles the same width.
        StatTile((result.optJSONArray("sources")?.length() ?: 0).toString(), "Источников", Modifier.weight(1f))
        StatTile((result.optJSONArray("facts")?.length() ?: 0).toString(), "Извлечённых фактов", Modifier.weight(1f))
        StatTile(waiting.toString(), "Замечаний ждут проверки", Modifier.weight(1f))
    }
}
