/*
 * Shows a dossier's saved report versions and a comparison of two of them, both fetched as JSON
 * through PlatformClient.request. ReportHistory reads the dossier id from the page data and loads
 * the newest page of versions with loadReports. It lets the user pick exactly two non-legacy
 * versions and passes them to compare with the older one first, while open receives a single
 * version. loadReports shares the busy, error, items and cursor state with the screen, so the
 * buttons stay disabled while a request runs. ReportComparison fetches the diff for the
 * older/newer pair in its data object and lays out summary tiles, per-finding changes, and case,
 * document and metadata changes.
 */
package com.tortadex.analytics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

@Composable fun ReportHistory(
  page: NativePage,
  client: PlatformClient,
  open: (Int) -> Unit,
  compare: (Int, Int) -> Unit
) {
  // getJSONObject and getString throw JSONException if the dossier object or its id is missing, so
  // the page data must carry both.
  val id = page.data.getJSONObject("dossier").getString("id")
  val items = remember { mutableStateOf(listOf<JSONObject>()) }
  // Cursor for the next older page; null means no older page exists, which hides the button for
  // earlier versions.
  val before = remember { mutableStateOf<Int?>(null) }
  // Holds at most two version numbers; the checkboxes below enforce that cap.
  val selected = remember { mutableStateOf(listOf<Int>()) }
  val busy = remember { mutableStateOf(false) }; val error = remember { mutableStateOf("") }
  // Bumping this counter restarts the LaunchedEffect below. That cancels any running load and
  // fetches the first page again, which replaces the list instead of appending to it.
  val retry = remember { mutableStateOf(0) }
  val scope = rememberCoroutineScope()
  // Called without a cursor, so the first page replaces items; it runs on first composition and on
  // each retry.
  LaunchedEffect(retry.value) { loadReports(client,id,busy,error,items,before) }
  Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    PageHeading("История отчётов","Каждая версия сохраняет свой PDF и состояние решений. Выберите две версии со снимками для сравнения.","TORTADEX / ДОСЬЕ")
    if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    if (error.value.isNotBlank()) Text(error.value, color=MaterialTheme.colorScheme.error)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
      // Selection order does not matter: picking 7 then 3 calls compare(3, 7). The button is
      // enabled only with exactly two picks, so min and max never see an empty list.
      Button(onClick={compare(selected.value.min(),selected.value.max())}, enabled=selected.value.size==2&&!busy.value) { Text("Сравнить") }
      TextButton(onClick={retry.value++}, enabled=!busy.value) { Text("Повторить") }
    }
    if (selected.value.isNotEmpty()) Text("Выбраны версии: ${selected.value.sorted().joinToString(", ")}")
    Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
      // The empty notice waits until no load is running, so it does not flash during the first
      // request.
      if (items.value.isEmpty() && !busy.value) Text("Сохранённых версий пока нет. Сформируйте первый отчёт.")
      items.value.forEach { row ->
        val version = row.getInt("version")
        // Legacy rows have a PDF but no decision snapshot, so they can be opened but never
        // selected.
        val legacy = row.optString("origin") == "legacy"
        Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
          Text("Версия $version", style = MaterialTheme.typography.titleMedium)
          Text(reviewTime(row.optString("created")))
          Text(row.optString("creator_display"))
          row.optJSONObject("approval")?.let { approval ->
            Badge("Согласование: ${approvalStatus(approval.optString("status"))}")
            // isNull is true for both a missing key and a JSON null, so the approver line appears
            // only once an approval time exists.
            if (!approval.isNull("approved_at")) {
              Text("${approval.optString("approved_by")} · ${reviewTime(approval.optString("approved_at"))}")
            }
          }
          if (legacy) Text("Ранее сохранённый PDF. Снимка решений нет; сравнение недоступно.")
          Row(verticalAlignment = Alignment.Top) {
            // A box is enabled when its version is already chosen or fewer than two are chosen.
            // With versions 3 and 7 selected, every other box stays disabled until one is cleared.
            // distinct keeps a version from being added twice.
            Checkbox(selected.value.contains(version),{v->selected.value=if(v)(selected.value+version).distinct()else selected.value-version},enabled=!legacy&&!busy.value&&(selected.value.contains(version)||selected.value.size<2))
            Text(if(legacy)"Только просмотр" else "Выбрать для сравнения", Modifier.padding(top=12.dp))
          }
          OutlinedButton({open(version)}, enabled=!busy.value) { Text("Открыть PDF · версия $version") }
        } }
      }
      // Launched in the composable's scope rather than in the effect, so a retry does not cancel
      // it. The current cursor is passed, so the older page is appended.
      if (before.value != null) OutlinedButton({scope.launch{loadReports(client,id,busy,error,items,before,before.value)}}, enabled=!busy.value) { Text("Показать более ранние") }
    }
  }
}

// With a cursor the older page is appended, dropping versions already listed.
private suspend fun loadReports(client: PlatformClient, id: String, busy: MutableState<Boolean>, error: MutableState<String>, items: MutableState<List<JSONObject>>, next: MutableState<Int?>, before: Int?=null) {
  // busy is set before the request and cleared in finally, so it resets on success, failure and
  // cancellation. Cancellation is rethrown so a restarted effect stops quietly instead of showing
  // an error. Any other exception shows its message, or a fallback text when the message is null.
  busy.value=true; error.value=""
  // The path gains "/before/<cursor>" only when a cursor is given; for example, cursor 12 requests
  // api/dossiers/<id>/reports/before/12. A missing items array is treated as empty, and a null
  // next_before clears the cursor.
  try { val response=client.request("api/dossiers/$id/reports"+if(before!=null)"/before/$before"else"")as JSONObject; val fresh=(response.optJSONArray("items")?:JSONArray()).objects(); items.value=if(before!=null)(items.value+fresh).distinctBy{it.getInt("version")}else fresh; next.value=if(response.isNull("next_before"))null else response.getInt("next_before") }
  catch(e:CancellationException){throw e}catch(e:Exception){error.value=e.message?:"Не удалось загрузить историю"}finally{busy.value=false}
}

/**
 * Expects data to hold dossier_id, older and newer; the diff is fetched once per retry value.
 */
@Composable fun ReportComparison(data: JSONObject, client: PlatformClient) {
  val diff = remember { mutableStateOf<JSONObject?>(null) }
  val error = remember { mutableStateOf("") }
  val retry = remember { mutableStateOf(0) }
  // error is cleared before each attempt, but an earlier diff is kept, so a failed retry still
  // shows the last result beside the error.
  LaunchedEffect(retry.value) { error.value=""; try { diff.value=client.request("api/dossiers/${data.getString("dossier_id")}/reports/compare/${data.getInt("older")}/${data.getInt("newer")}")as JSONObject } catch(e:CancellationException){throw e}catch(e:Exception){error.value=e.message?:"Не удалось сравнить версии"} }
  Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
    PageHeading("Сравнение версий ${data.getInt("older")} и ${data.getInt("newer")}","Сравниваются сохранённые отчёты. Изменение состава досье не означает удаления замечания из исходного дела.","TORTADEX / ОТЧЁТЫ")
    if (error.value.isNotBlank()) { Text(error.value,color=MaterialTheme.colorScheme.error); TextButton({retry.value++}){Text("Повторить")} }
    // The progress bar shows only while there is neither a result nor an error.
    if (diff.value==null&&error.value.isBlank()) LinearProgressIndicator(Modifier.fillMaxWidth())
    diff.value?.let { result ->
      val summary=result.getJSONObject("summary")
      // optInt yields 0 for missing counts, so absent summary fields show as zero; summary itself
      // must exist or getJSONObject throws.
      Row(Modifier.fillMaxWidth(), horizontalArrangement=Arrangement.spacedBy(8.dp), verticalAlignment=Alignment.Top){StatTile(summary.optInt("findings_changed").toString(),"Изменено замечаний",Modifier.weight(1f));StatTile(summary.optInt("decisions_added").toString(),"Новых решений",Modifier.weight(1f))}
      Row(Modifier.fillMaxWidth(), horizontalArrangement=Arrangement.spacedBy(8.dp), verticalAlignment=Alignment.Top){StatTile(summary.optInt("comments_added").toString(),"Добавлено комментариев",Modifier.weight(1f));StatTile(summary.optInt("comments_removed").toString(),"Комментариев нет в поздней версии",Modifier.weight(1f))}
      // Per-finding changes come first. Case, document and metadata change lists follow, each
      // treated as empty when absent, and any unrecognised case-change kind is shown as a change
      // in source state.
      val changes=(result.optJSONArray("changes")?:JSONArray()).objects()
      if(changes.isEmpty()) Text("Решения и комментарии не изменились.")
      changes.forEach { change -> Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp),verticalArrangement=Arrangement.spacedBy(8.dp)){
        Text(change.optString("case_title"),style=MaterialTheme.typography.titleSmall); Text(change.optString("title"),style=MaterialTheme.typography.titleMedium)
        // A missing before or after object means the finding exists on only one side of the
        // comparison.
        Note("Ранее",change.optJSONObject("before")?.let{"${findingStatus(it.optString("status"))}\n${it.optString("note")}"}?:"Замечания нет в ранней версии")
        Note("Позднее",change.optJSONObject("after")?.let{"${findingStatus(it.optString("status"))}\n${it.optString("note")}"}?:"Замечания нет в поздней версии")
        // Each of the three arrays yields one note per entry. Only new decisions add the entry's
        // status to the label, and a blank actor falls back to a generic user label.
        listOf("comments_added" to "Добавлен комментарий","comments_removed" to "Нет в поздней версии","decisions_added" to "Новое решение").forEach{(key,label)->(change.optJSONArray(key)?:JSONArray()).objects().forEach{item->Note("$label${if(key=="decisions_added")" · ${findingStatus(item.optString("status"))}" else""}","${item.optString("note")}\n${item.optString("actor_display").ifBlank{"Пользователь"}} · ${reviewTime(item.optString("at"))}")}}
      } } }
      (result.optJSONArray("case_changes")?:JSONArray()).objects().forEach{change->val kind=change.optString("kind");val text=when(kind){"added"->"Дело добавлено в позднюю версию";"comparison_reviews_changed"->"Изменилась история пересмотра прежних решений";"removed"->"Дела нет в поздней версии";else->"Изменилось состояние источников"};Note("Изменения дела","${change.optString("title")}\n$text")}
      (result.optJSONArray("document_changes")?:JSONArray()).objects().forEach{change->Note("Версии источника","${change.optString("name")}\nРанее: ${change.optString("before").replace("null","нет")} · позднее: ${change.optString("after").replace("null","нет")}")}
      (result.optJSONArray("metadata_changes")?:JSONArray()).objects().forEach{change->Note(change.optString("field"),"Ранее: ${change.optString("before")}\nПозднее: ${change.optString("after")}")}
    }
  }
}
